/*
 * First panel of the sign-in flow. It hides the parent's toolbar, plays a fade-in and an animated
 * GIF on resume, and opens the phone registration panel when start is tapped. It must be a child
 * of AccountFragment, since it casts its parent to that type. StatAgent records page start and end
 * around each resume and pause.
 */
package com.qihoo.safe.common.account.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.qihoo.safe.common.task.TaskFragment;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.sdk.report.StatAgent;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class IntroFragment extends TaskFragment {
  /**
   * Set once the gif starts, so later resumes of the same view skip all the intro animations.
   */
  private boolean gifLoaded = false;

  @Bind(R.id.logo)
  ImageView mLogo;
  @Bind(R.id.doll)
  ImageView mDoll;
  @Bind(R.id.start)
  View mStart;

  public static IntroFragment newInstance() {
    Bundle bundle = new Bundle();
    IntroFragment fragment = new IntroFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.qihoo_account_fragment_intro, container, false);
    ButterKnife.bind(this, view);

    AccountFragment parent = (AccountFragment) getParentFragment();
    // The intro screen shows no toolbar; later panels can restore it through setToolbarTitle.
    parent.hideToolbar();

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    ButterKnife.unbind(this);
    // Clearing the flag lets a recreated view replay the animations on its next resume.
    gifLoaded = false;
  }

  @OnClick(R.id.start)
  protected void showLoginPanel() {
    AccountFragment parent = (AccountFragment) getParentFragment();
    // showPanel skips the call if a PhoneRegisterFragment is already attached.
    parent.showPanel(PhoneRegisterFragment.newInstance());
  }

  @Override
  public void onResume() {
    super.onResume();
    StatAgent.onPageStart(getContext(), this.getClass().getSimpleName());
    // starts animations
    startAnimations();
  }

  @Override
  public void onPause() {
    super.onPause();
    StatAgent.onPageEnd(getContext(), this.getClass().getSimpleName());
  }
  void startAnimations() {
    // Runs on every resume but returns early once the GIF has started for this view.
    if (gifLoaded) return;

    mLogo.animate().alpha(1).setDuration(1000).start();
    // The start button begins fading 2500 ms in and is fully opaque at about 3500 ms, after the
    // logo finished at 1000 ms.
    mStart.animate().alpha(1).setStartDelay(2500).setDuration(1000).start();

    GifDrawable gifDrawable = null;
    try {
      gifDrawable = new GifDrawable(getResources(), R.raw.logo_animation);

      mDoll.setImageDrawable(gifDrawable);
      // Switches the image to a software layer before the GIF starts playing.
      mDoll.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

      gifDrawable.start();
      gifDrawable.canPause();

      // Set only after the GIF starts; if loading throws, the flag stays false and the next resume
      // retries everything.
      gifLoaded = true;
    } catch (IOException e) {
      LogUtil.logDebugf("IntroFragment", "load gif failed", e);
    }
  }
}
