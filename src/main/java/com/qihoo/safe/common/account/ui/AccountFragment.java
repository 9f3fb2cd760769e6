/*
 * Container fragment for the sign-in flow. onCreateView binds the toolbar and shows the intro
 * panel. Later panels are swapped into fragmentContainer by showPanel, on the child fragment
 * manager's back stack. Child panels call hideToolbar or setToolbarTitle to control the shared
 * toolbar and call onLoggedIn when done, which forwards the code to the host activity.
 * shouldConfirmExit tracks back-press timing so that leaving takes two presses within four
 * seconds.
 */
package com.qihoo.safe.common.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.util.LogUtil;

import java.util.List;

public class AccountFragment extends Fragment {
  /**
   * Window in milliseconds within which a second back press counts as confirming exit.
   */
  private final long backPressIntervalMs = 4000;

  /**
   * Uptime of the last press that showed the confirmation toast; reset to 0 whenever the view is
   * recreated.
   */
  private long lastBackPressTime;

  @Bind(R.id.actionbar)
  Toolbar mToolbar;

  public static AccountFragment newInstance() {
    Bundle bundle = new Bundle();
    AccountFragment fragment = new AccountFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.qihoo_account_fragment, container, false);
    ButterKnife.bind(this, view);

    setupViews();

    showIntroPanel();

    // swallow touches so they don't reach views underneath
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch event on this root view.
        return true;
      }
    });

    lastBackPressTime = 0;

    return view;
  }

  private void setupViews(){
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    ButterKnife.unbind(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    List<Fragment> fragments = getChildFragmentManager().getFragments();
    // Forwards results to every non-null child panel, so a panel that started an activity sees the
    // outcome through this parent.
    if (fragments != null) {
      for (Fragment fragment : fragments) {
        if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  protected void showIntroPanel() {
    showPanel(IntroFragment.newInstance());
  }

  protected void showPanel(Fragment fragment) {
    LogUtil.logDebugf("AccountFragment", "showPanel: %s", fragment);
    // The simple class name is the tag, so at most one panel of each class is looked up.
    final String fragmentClass = fragment.getClass().getSimpleName();
    FragmentManager fm = getChildFragmentManager();
    Fragment existing = fm.findFragmentByTag(fragmentClass);
    // If a panel of the same class is already attached, the call does nothing and the passed
    // instance is discarded.
    if (existing == null) {
      FragmentTransaction transaction = fm.beginTransaction();
      transaction.replace(R.id.fragmentContainer, fragment, fragmentClass);
      transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      // Each shown panel is pushed onto the child back stack, so it can be popped back to the
      // previous panel.
      transaction.addToBackStack(null);
      transaction.commit();
    }
  }

  public boolean shouldConfirmExit() {
    long now = SystemClock.uptimeMillis();
    // Example: last press at 0 and now 10000 gives 10000 > 4000, so the toast shows, the time is
    // stored and true is returned. A press at 12000 gives 2000, not over 4000, so false is
    // returned.
    if (now - lastBackPressTime > backPressIntervalMs) {
      Toast.makeText(getContext(), R.string.message_back_again_confirm, Toast.LENGTH_SHORT).show();
      lastBackPressTime = now;
      return true;
    }
    return false;
  }

  public void onLoggedIn(String otp) {
    LogUtil.logDebugf("AccountFragment", "onLoggedIn");
    notifyLoggedIn(otp);
  }

  private void notifyLoggedIn(String otp) {
    FragmentActivity activity = getActivity();
    // Hosts that do not implement OnCodeSelectedListener never receive the code; AccountActivity
    // does.
    if (activity instanceof OnCodeSelectedListener) {
      ((OnCodeSelectedListener) activity).onCodeSelected(otp);
    }
  }

  /**
   * Also makes the toolbar visible again after hideToolbar.
   */
  void setToolbarTitle(int title) {
    mToolbar.setTitle(title);
    mToolbar.setVisibility(View.VISIBLE);
  }

  /**
   * GONE also releases the toolbar's layout space.
   */
  void hideToolbar() {
    mToolbar.setTitle("");
    mToolbar.setVisibility(View.GONE);
  }
}
