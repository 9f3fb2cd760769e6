/*
 * Fragment for logging in by phone number and one-time password. The user enters a number,
 * requests an OTP, then submits the code, and the resulting token goes to the parent
 * AccountFragment. onCreateView binds views, injects accountService, sets up two validation groups
 * and prefills the calling code from the locale. requestOtp and submitOtp each run a
 * BetterAsyncTask on a new thread, with callbacks that toggle the loading state and show errors in
 * a Snackbar. A 60-second CountDownTimer locks the request button after a send, and any edit to
 * the number cancels it.
 */
package com.qihoo.safe.common.account.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import com.google.common.base.Strings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.qihoo.safe.common.task.BetterAsyncTask;
import com.qihoo.safe.common.task.TaskFragment;
import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.error.ApiException2;
import com.qihoo.safe.common.account.error.AuthException;
import com.qihoo.safe.common.account.error.InvalidPhoneException;
import com.qihoo.safe.common.account.error.OtpException;
import com.qihoo.safe.common.account.ui.validation.OtpValidator;
import com.qihoo.safe.common.account.ui.validation.ValidationField;
import com.qihoo.safe.common.account.ui.validation.ValidationGroup;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.util.FeedbackReporter;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.sdk.report.StatAgent;
import com.qihoo.safe.remotecontrol.util.PrefUtils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import javax.inject.Inject;

public class PhoneRegisterFragment extends TaskFragment {

  private static final String TAG = "PhoneRegisterFragment";

  public static PhoneRegisterFragment newInstance() {
    return new PhoneRegisterFragment();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager attaches the returned view itself.
    View root = inflater.inflate(R.layout.qihoo_account_fragment_register_by_phone, container,
      false);
    // Binding must come before setupViews, which uses the bound fields.
    ButterKnife.bind(this, root);
    RemoteControlApplication
      .component(getContext())
      .inject(this);

    setupViews();

    String country = AccountErrors.getLocaleCountry(getContext());
    // Maps the locale region to its calling code; for example "US" gives 1. libphonenumber returns
    // 0 for an unknown region.
    int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(country);
    // Only the country code is set, so the national number starts empty.
    Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber()
      .setCountryCode(code);
    setPhoneNumber(phoneNumber);

    ((AccountFragment) getParentFragment())
      .setToolbarTitle(R.string.qihoo_account_title_login);

    return root;
  }

  @Override public void onResume() {
    super.onResume();
    // Paired with onPageEnd in onPause, using the class simple name as the page key.
    StatAgent.onPageStart(getContext(), getClass().getSimpleName());
  }

  @Override public void onPause() {
    super.onPause();
    StatAgent.onPageEnd(getContext(), getClass().getSimpleName());
  }

  private void setupViews() {

    // A tapped link whose target cannot be opened would throw here. The exception is caught and
    // shown as a toast, and the touch is reported as unhandled.
    LinkMovementMethod mm = new LinkMovementMethod() {
      @Override public boolean onTouchEvent(TextView widget, Spannable buffer,
                                            MotionEvent event) {
        boolean result = false;
        try {
          result = super.onTouchEvent(widget, buffer, event);
        } catch (Exception e) {
          Toast.makeText(getContext(), R.string.error_activity_not_found, Toast.LENGTH_SHORT).show();
        }
        return result;
      }
    };

    mPrivacy.setMovementMethod(mm);

    // The same method lets links inside the checkbox label be tapped.
    mFeedbackPlan.setMovementMethod(mm);

    // The feedback plan defaults to enabled until the user unchecks it.
    mFeedbackPlan.setChecked(
      PrefUtils.getBooleanPref(getContext(), "pref_b_enable_feedback_plan",
        true
      )
    );

    mFeedbackPlan.setButtonDrawable(
      IconFontUtil.createCheckableIconDrawable(getContext(),
        R.string.ic_checkbox_checked,
        R.string.ic_checkbox_unchecked
      )
    );

    // The request button is attached to a group holding only the phone field. The submit button is
    // attached to a group holding both the OTP and phone fields.
    phoneValidator = new ValidationGroup();
    phoneValidator.addValidatable(mPhoneNumber);
    phoneValidator.addView(mRequest);

    mOtp.setValidator(new OtpValidator());
    otpValidator = new ValidationGroup();
    otpValidator.addValidatable(mOtp);
    otpValidator.addValidatable(mPhoneNumber);
    otpValidator.addView(mSubmit);

    mPhoneNumber.addTextWatcher(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Editing the number cancels any countdown, so a changed number can request a new OTP at
        // once.
        stopCountDown();
      }
    });

    // With null this never starts a countdown, so a fresh view begins with the request button
    // unlocked.
    startCountDownIfNeeded(null);
  }

  private void startCountDownIfNeeded(Phonenumber.PhoneNumber phoneNumber) {
    // A non-null number means SendOtpTask finished without error; it returns null on failure, and
    // then no countdown starts.
    boolean countDown = phoneNumber != null;
    if (countDown) {
      startCountDown();
    }
  }

  private void setPhoneNumber(Phonenumber.PhoneNumber phoneNumber) {
    // Guards against calls made before binding or after unbind.
    if (mPhoneNumber != null) {
      mPhoneNumber.setPhoneNumber(phoneNumber);
    }
  }

  private void setCountry(Locale country) {
    if (mPhoneNumber != null) {
      mPhoneNumber.setCountry(country);
    }
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // stopCountDown runs before unbind, while mRequest is still bound and can be reset.
    hideKeyboard();
    stopCountDown();
    reportLoginResult();
    ButterKnife.unbind(this);
  }

  private void hideKeyboard() {
    View view = getView();
    // With no view there is no window token to hide the keyboard from.
    if (view != null) {
      InputMethodManager inputMethodManager = (InputMethodManager) getContext()
        .getSystemService(
          Context.INPUT_METHOD_SERVICE);
      inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  @OnCheckedChanged(R.id.feedbackPlan) protected void enableFeedbackPlan(boolean checked) {
    LogUtil.logDebugf(TAG, "enable Feedback? %b", checked);
    // Writes the same key that setupViews reads to restore the checkbox.
    PrefUtils.setBooleanPref(getContext(), "pref_b_enable_feedback_plan",
      checked
    );
  }

  private ValidationGroup phoneValidator;

  @Bind(R.id.phoneNumber) PhoneNumberInput mPhoneNumber;

  @OnClick(R.id.requestOtp) protected void request() {
    requestOtp();
  }

  private ValidationGroup otpValidator;

  @Bind(R.id.otpWrapper) ValidationField mOtp;

  @Bind(R.id.submit) Button mSubmit;

  @OnClick(R.id.submit) protected void submit() {
    submitOtp();
  }

  @OnClick(R.id.countryCode) protected void pickCountryCode() {
    Intent intent = new Intent(getContext(), CountryCodeSelectActivity.class);

    // Started from the parent fragment; 1 is the request code that onActivityResult checks.
    getParentFragment()
      .startActivityForResult(intent, 1);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == 1) {
      if (resultCode == Activity.RESULT_OK) {
        // On RESULT_OK the picker is expected to return a Locale in the "country" extra.
        Locale country = (Locale) data.getSerializableExtra("country");
        setCountry(country);
      }
    }
  }

  private Phonenumber.PhoneNumber getPhoneNumber() {
    return mPhoneNumber.getPhoneNumber();
  }

  private String getOtp() {
    return mOtp.getText()
      .toString();
  }

  @Bind(R.id.requestOtp) Button mRequest;
  private CountDownTimer countDownTimer;

  protected void requestOtp() {

    Executor executor = new Executor() {
      @Override public void execute(Runnable command) {
        // Each request gets its own new thread named "requestOtp", not a shared pool.
        new Thread(command, "requestOtp").start();
      }
    };
    try {
      // The number is read on the UI thread before the task starts, so later edits do not change
      // an in-flight request.
      new SendOtpTask(accountService, getPhoneNumber()).setCallback(new BetterAsyncTask.EmptyCallback<Void,
        Phonenumber.PhoneNumber>() {

        @Override public void onPreExecute2() {
          showLoading(true);
        }

        @Override public void onPostExecute2() {
          showLoading(false);
        }

        @Override public void onResult(Phonenumber.PhoneNumber result) {
          // result is the requested number even when the OTP was already pending, and null on
          // error.
          startCountDownIfNeeded(result);
        }

        @Override public void onError(Throwable e) {
          // Errors that handleApiIncompatible does not consume are shown as a long Snackbar.
          if (!AccountErrors.handleApiIncompatible(e, getContext())) {
            Snackbar
              .make(getView(), AccountErrors.getErrorText(getContext(), e), Snackbar.LENGTH_LONG)
              .show();
          }
        }
      })
        .executeWithListener(this, executor, new Void[0]);
    } catch (Exception e) {
      // Only failures while building or starting the task land here; task errors reach onError.
      e.printStackTrace();
    }
  }

  private void submitOtp() {
    try {
      String otp = getOtp();
      // An empty OTP ends the method before any task is created.
      if (Strings.isNullOrEmpty(otp)) {
        LogUtil.logWarningf(TAG, "invalid otp: %s", otp);
        return;
      }

      Phonenumber.PhoneNumber phoneNumber = getPhoneNumber();
      // Validity comes from the input widget, not from the phoneNumber value just read.
      if (!mPhoneNumber.isValid()) {
        LogUtil.logWarningf(TAG, "invalid phone input", phoneNumber);
        return;
      }

      Executor executor = new Executor() {
        @Override public void execute(Runnable command) {
          new Thread(command, "verifyOtp").start();
        }
      };

      new VerifyOtpTask(getContext(), accountService, phoneNumber, otp)
        .setCallback(new BetterAsyncTask.EmptyCallback<Void, String>() {

          @Override public void onPreExecute2() {

            // Each attempt gets a fresh LoginStat with success false. onDestroyView reports only
            // the latest attempt; for example, a failure followed by a success reports
            // LOGIN_SUCCESS once.
            loginStat = new LoginStat();

            showLoading(true);
          }

          @Override public void onPostExecute2() {
            showLoading(false);
          }

          @Override public void onResult(String token) {
            if (loginStat != null) {
              loginStat.success = true;
            }
            ((AccountFragment) getParentFragment()).onLoggedIn(token);
          }

          @Override public void onError(Throwable e) {
            if (!AccountErrors.handleApiIncompatible(e, getContext())) {
              Snackbar
                .make(getView(), AccountErrors.getErrorText(getContext(), e),
                  Snackbar.LENGTH_LONG
                )
                .show();
            }
          }
        })
        .executeWithListener(this, executor, new Void[0]);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void showLoading(boolean show) {
    // Callbacks can arrive after the fragment is detached; this guard keeps them from touching
    // unbound views.
    if (!isAdded()) {
      return;
    }

    // While loading, the country code, national number and OTP views are all disabled.
    ButterKnife.apply(mControls, enabledSetter, !show);

    // Progress and submit swap places. INVISIBLE keeps each view's layout space, so nothing
    // shifts.
    mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    mSubmit.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

    // Request stays disabled during a countdown even with a valid number. For example, 30 seconds
    // after a send it is off whatever the input.
    mRequest.setEnabled(!isCountingDown() && !show && mPhoneNumber.isValid());
    mSubmit.setEnabled(!show && mOtp.isValid() && mPhoneNumber.isValid());
  }

  @Bind(R.id.progress) View mProgress;
  @Bind(R.id.privacy) TextView mPrivacy;
  @Bind(R.id.feedbackPlan) CheckBox mFeedbackPlan;

  /**
   * The binder replaces this initial list with the three bound views.
   */
  @Bind({ R.id.countryCode, R.id.nationalNumber, R.id.otp }) List<View> mControls = com.google.common.collect.Lists.newArrayList();
  /**
   * A single shared setter that applies the Boolean to each view's enabled state.
   */
  private static final ButterKnife.Setter<View, Boolean> enabledSetter = new ButterKnife.Setter<View, Boolean>() {
    @Override public void set(View view, Boolean value, int index) {
      applyEnabled(view, value, index);
    }

    public void applyEnabled(View view, Boolean value, int index) {
      view.setEnabled(value);
    }
  };

  @OnEditorAction(R.id.nationalNumber) protected boolean onEditorAction(TextView view, int actionId,
                                                                        KeyEvent event) {
    boolean handled = false;
    // Masking keeps only the action bits and drops flags such as IME_FLAG_NO_ENTER_ACTION.
    int id = (actionId & EditorInfo.IME_MASK_ACTION);
    switch (id) {
      case EditorInfo.IME_ACTION_DONE: {
        // Done requests an OTP only when the phone group is valid and the button is enabled, so
        // not during a countdown.
        if (phoneValidator.allValid()) {
          if (mRequest.isEnabled()) {
            requestOtp();
          }
        }
        handled = false;
      }
      break;
      case EditorInfo.IME_ACTION_UNSPECIFIED:
        //EnterKeyPress
        handled = false;
        break;
      case EditorInfo.IME_ACTION_GO:
        handled = false;
        break;
      case EditorInfo.IME_ACTION_NEXT:
        handled = false;
        break;
      case EditorInfo.IME_ACTION_NONE:
        handled = false;
        break;
      case EditorInfo.IME_ACTION_PREVIOUS:
        handled = false;
        break;
      case EditorInfo.IME_ACTION_SEARCH:
        handled = false;
        break;
      case EditorInfo.IME_ACTION_SEND:
        handled = false;
        break;
      default:
        break;
    }
    // false is returned in every case, so the keyboard's default handling still runs.
    return handled;
  }

  private void startCountDown() {
    LogUtil.logDebug(TAG, "startCountDown");
    // If the fragment is not added, no timer starts and the button is left as it is.
    if (!isAdded()) {
      return;
    }
    mRequest.setEnabled(false);
    // 60 seconds with one-second ticks. A tick at 42500 ms shows "(42s)" because of integer
    // division.
    countDownTimer = new CountDownTimer(60000L, 1000L) {
      @Override public void onTick(long millisUntilFinished) {
        if (isAdded()) {
          updateCountDownText(millisUntilFinished);
        }
      }

      @Override public void onFinish() {
        // onFinish goes through stopCountDown so the timer is cleared and the label reset.
        stopCountDown();
      }
    };

    countDownTimer.start();
  }

  private void stopCountDown() {
    LogUtil.logDebug(TAG, "stopCountDown");
    if (countDownTimer != null) {
      countDownTimer.cancel();
      // Nulling the timer makes isCountingDown false again.
      countDownTimer = null;
    }
    if (mRequest != null) {
      updateCountDownText(0);
      // Once no countdown is running, only the number's validity decides the button.
      mRequest.setEnabled(mPhoneNumber.isValid());
    }
  }

  private boolean isCountingDown() {
    return countDownTimer != null;
  }

  private void updateCountDownText(long millisUntilFinished) {
    if (mRequest != null) {
      String text;
      // A value of 0, as passed by stopCountDown, shows the plain label with no seconds.
      if (millisUntilFinished > 0) {
        text = String.format("%s (%ds)", getString(R.string.qihoo_account_action_request_otp),
          millisUntilFinished / 1000
        );
      } else {
        text = getString(R.string.qihoo_account_action_request_otp);
      }

      mRequest.setText(text);
    }
  }

  /**
   * Stays null until the first submit, so no login event is reported if the user never submits.
   */
  private LoginStat loginStat;

  private static class LoginStat {
    boolean success;

    @Override public String toString() {
      final StringBuilder sb = new StringBuilder("LoginStat{");
      sb.append("success=")
        .append(success);
      sb.append('}');
      return sb.toString();
    }
  }

  private void reportLoginResult() {
    LogUtil.logDebugf(TAG, "submitLoginResult: %s", loginStat);
    if (loginStat != null) {
      boolean success = loginStat.success;
      // One event with a count of 1 is sent per report.
      FeedbackReporter.onEvent(getContext(), success ? "LOGIN_SUCCESS" : "LOGIN_FAILED",
        1
      );
    }
  }

  @Override public void onStop() {
    super.onStop();
  }

  /**
   * Set by injection in onCreateView and passed into each task.
   */
  @Inject AccountApi accountService;

  /**
   * The static nested task holds no hidden reference to the fragment; everything it needs comes
   * through the constructor.
   */
  private static class VerifyOtpTask extends BetterAsyncTask {

    @Override protected Object doInBackground(Object[] params) {
      // BetterAsyncTask is used raw, so params arrive as Object[] and are cast.
      return verifyOtp((Void[]) params);
    }

    private final AccountApi accountService;
    private Phonenumber.PhoneNumber phoneNumber;
    private String otp;
    private Context context;

    public VerifyOtpTask(Context context, AccountApi accountService,
                         Phonenumber.PhoneNumber phoneNumber, String otp) {
      LogUtil.logDebugf(TAG, "VerifyOtpTask: %s, %s", phoneNumber, otp);
      this.context = context;
      this.phoneNumber = phoneNumber;
      this.accountService = accountService;
      this.otp = otp;
    }

    protected String verifyOtp(Void... params) {
      String token;
      try {

        // For +44 7911123456, code is 44 and number is 7911123456.
        int code = phoneNumber.getCountryCode();
        long number = phoneNumber.getNationalNumber();
        token = accountService.login(code, number, otp);
      } catch (InvalidPhoneException | ApiException2
        | AuthException e) {
        e.printStackTrace();
        LogUtil.logErrorWithThrowable(TAG, "verify otp fail", e);
        // The listed exceptions are recorded with setError, and null is returned as the token.
        setError(e);
        token = null;
      }

      return token;
    }
  }

  private static class SendOtpTask extends BetterAsyncTask {

    @Override protected Object doInBackground(Object[] params) {
      return sendOtpRequest((Void[]) params);
    }

    private final AccountApi accountService;
    private Phonenumber.PhoneNumber phoneNumber;

    public SendOtpTask(AccountApi accountService, Phonenumber.PhoneNumber phoneNumber) {
      this.phoneNumber = phoneNumber;
      this.accountService = accountService;
    }

    /**
     * Returns the same number on success so that onResult starts the countdown.
     */
    protected Phonenumber.PhoneNumber sendOtpRequest(Void... params) {
      try {
        int code = phoneNumber.getCountryCode();
        long number = phoneNumber.getNationalNumber();

        try {

          // Because OtpException is caught here, a pending OTP still returns the number and the
          // countdown starts.
          accountService.requestOtp(code, number);
        } catch (OtpException e) {
          // an OTP that is still pending counts as sent
          LogUtil.logWarningWithThrowable(TAG, "ignore otp pending", e);
        }
        return phoneNumber;
      } catch (InvalidPhoneException | ApiException2 e) {
        e.printStackTrace();
        setError(e);
        return null;
      }
    }
  }
}
