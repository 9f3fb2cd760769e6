/*
 * Collects a feedback message and a contact email and sends them through the injected AccountApi.
 * Text watchers keep hasMessage and hasValidEmail current, and updateSubmitState enables the send
 * icon only when both hold. A send click re-checks the email and the message characters in
 * submitFeedback, then either shows errors or starts sendFeedback. sendFeedback shows a blocking
 * progress dialog, calls the API off the main thread, toasts the outcome and closes the screen
 * through hideKeyboardAndBack. accountManager must be injected in onCreateView before any send,
 * and the host must be RemoteControlActivity.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.regex.Matcher;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.error.ApiException;
import com.qihoo.safe.common.account.error.AuthException;
import com.qihoo.safe.common.account.error.ApiException2;
import com.qihoo.safe.common.account.error.AuthException2;
import com.qihoo.safe.common.text.TextDrawable;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;
import com.qihoo.safe.remotecontrol.util.ListenerEditText;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.sdk.report.StatAgent;

public class FeedbackFragment extends Fragment {
    /** long type of millisecond **/
    private static long lastClickTime = System.currentTimeMillis();

    /**
     * Protected so the injector in this package can set it; it stays null until onCreateView calls
     * inject.
     */
    protected AccountApi accountManager;

    private EditText messageEdit = null;
    private ListenerEditText emailEdit = null;
    private ImageView submitButton = null;

    /**
     * Set only by the text watchers and read only by updateSubmitState.
     */
    private boolean hasMessage = false;
    private boolean hasValidEmail = false;

    private ProgressDialog waitingDialog = null;

    public static FeedbackFragment newInstance() {
        FeedbackFragment fragment = new FeedbackFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Injection runs first, so accountManager is set before any submit path can use it.
        RemoteControlApplication.component(getContext()).inject(this);

        View root = inflater.inflate(R.layout.fragment_profile_feedback,
                container, false);
        // Changes the activity's window, which outlives this fragment; hideKeyboardAndBack sets it
        // back to unspecified.
        getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);

        Toolbar iActionBar = (Toolbar) root.findViewById(R.id.actionbar);
        // 设置iActionBar的标题内容
        iActionBar.setTitle(R.string.subtitle_tab_profile_feedback);

        // 设置导航图标
        iActionBar.setNavigationIcon(R.drawable.ic_back);
        // 设置导航的点击监听
        iActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardAndBack();
            }
        });

        messageEdit = (EditText) root.findViewById(R.id.etFeedbackMessage);
        // An empty, unfocused field shows its hint centred; focus or text switches it to start
        // alignment.
        messageEdit.setGravity(Gravity.CENTER);
        messageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    messageEdit.setGravity(Gravity.START);
                    messageEdit.setHint(null);
                } else {
                    // Centring returns on focus loss only if the field is empty, and the hint is
                    // restored either way.
                    if (messageEdit.getText() == null
                            || messageEdit.getText().length() == 0) {
                        messageEdit.setGravity(Gravity.CENTER);
                    }
                    messageEdit
                            .setHint(getText(R.string.profile_setting_aboutme_feedback_message_hint));
                }
            }
        });
        messageEdit.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Any non-empty text counts, so a message of only spaces enables submit;
                // submitFeedback does not trim it.
                if (s != null && s.length() != 0) {
                    hasMessage = true;
                    updateSubmitState();
                    messageEdit.setGravity(Gravity.START);
                } else {
                    hasMessage = false;
                    updateSubmitState();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        emailEdit = (ListenerEditText) root.findViewById(R.id.etFeedbackEmail);
        emailEdit.setGravity(Gravity.CENTER);
        emailEdit
                .setKeyImeChangeListener(new ListenerEditText.KeyImeListener() {
                    @Override
                    public void onKeyPreIme2(int key,
                            android.view.KeyEvent event) {
                        // Back pressed while the email field shows an error clears its focus,
                        // which runs the focus listener below and restores the hint and centring
                        // when empty.
                        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK
                                && emailEdit != null) {
                            CharSequence error = emailEdit.getError();
                            if (error != null && !error.equals("")) {
                                emailEdit.clearFocus();
                            }
                        }
                    }
                });
        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The email field uses left rather than start gravity, unlike the message
                    // field.
                    emailEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    emailEdit.setHint(null);
                } else {
                    if (emailEdit.getText() == null
                            || emailEdit.getText().length() == 0) {
                        emailEdit.setGravity(Gravity.CENTER);
                    }
                    emailEdit
                            .setHint(getText(R.string.profile_setting_aboutme_feedback_email_hint));
                }
            }
        });
        emailEdit.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (s != null && s.length() != 0) {
                    emailEdit.setGravity(Gravity.CENTER_VERTICAL
                            | Gravity.LEFT);
                    String email = s.toString().trim();
                    Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email);
                    if (matcher.matches()) {
                        hasValidEmail = true;
                    } else {
                        hasValidEmail = false;
                    }
                } else {
                    hasValidEmail = false;
                }

                // Runs on every change, so deleting the last character disables submit at once.
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        submitButton = (ImageView) root.findViewById(R.id.btFeedbackSubmit);
        // The icon colour follows the button's enabled state: white when enabled, the disabled
        // inverse colour otherwise.
        StateListDrawable states = new StateListDrawable();
        TextDrawable drawableOnEnabled = IconFontUtil
                .createSmallIconDrawable(getContext(), R.string.ic_send,
                        Color.WHITE);
        TextDrawable drawableOnDisabled = IconFontUtil
                .createSmallIconDrawable(
                        getContext(),
                        R.string.ic_send,
                        getContext()
                                .getResources()
                                .getColor(R.color.colorTextDisabledInverse));
        states.addState(new int[] { android.R.attr.state_enabled },
                drawableOnEnabled);
        // A state list uses the first matching entry, and the empty set matches any state, so it
        // must come after the enabled entry.
        states.addState(new int[] {}, drawableOnDisabled);

        // Bounds come from the enabled icon, on the assumption that both icons share one size.
        states.setBounds(new Rect(0, 0, drawableOnEnabled.getIntrinsicWidth(),
                drawableOnEnabled.getIntrinsicHeight()));

        submitButton.setImageDrawable(states);

        // Starts disabled until both text watchers report valid input.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks less than 800 ms after the last accepted one are ignored, so one tap
                // cannot start two requests.
                if (!isDoubleClick()) {
                    submitFeedback();
                }
            }
        });

        // Not cancelable, so the user cannot dismiss it while the request runs; only
        // showWaiting(false) closes it.
        waitingDialog = new ProgressDialog(getActivity());
        waitingDialog.setCancelable(false);
        waitingDialog
                .setMessage(getString(R.string.profile_setting_aboutme_feedback_waiting));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatAgent.onResume(getContext());
        StatAgent.onPageStart(getContext(), "page1");
    }

    @Override
    public void onPause() {
        super.onPause();
        StatAgent.onPause(getContext());
        StatAgent.onPageEnd(getContext(), "page1");
    }

    /**
     * Used both by the toolbar back button and after every send attempt; it also restores the
     * window mode set in onCreateView.
     */
    private void hideKeyboardAndBack() {
        Activity activity = getActivity();
        if (activity != null) {
            try {
                activity.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
                InputMethodManager inputMethodManager = (InputMethodManager) activity
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Any view in the window gives the needed token; the email field is used only if
                // it exists.
                if (emailEdit != null) {
                    inputMethodManager.hideSoftInputFromWindow(
                            emailEdit.getWindowToken(), 0);
                }
            } catch (Exception e) {
                LogUtil.logWarning("Profile.Feedback",
                        "exception occurred when hide input method!");
                e.printStackTrace();
            }
            ((RemoteControlActivity) activity).popFragment();
        } else {
            // With no activity, nothing is popped and the call only logs.
            LogUtil.logError("Profile.Feedback", "getActivity() == null");
        }
    }

    /**
     * Called from both text watchers; needs submitButton to be set already.
     */
    private void updateSubmitState() {
        if (hasMessage && hasValidEmail) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * Static, so after one setError failure every later invalid submit in the process uses toasts
     * instead of field errors.
     */
    private static boolean validationFallback = false;

    /**
     * Checks the email again and scans the message for characters outside the accepted ranges
     * before sending.
     */
    private void submitFeedback() {
        String email = emailEdit.getText().toString().trim();
        // The message is sent untrimmed, as typed.
        String message = messageEdit.getText().toString();

        boolean isValidEmail = isValidEmail(email);
        boolean isValidMessage = !hasInvalidCharacters(message);

        if (isValidEmail && isValidMessage) {
            sendFeedback(message, email);
        } else {
            // First tries inline errors. If the email and message are both invalid, both get
            // errors and the message field ends with focus, since it is asked last.
            if (!validationFallback) {
                try {
                    if (!isValidEmail) {
                        emailEdit.requestFocus();
                        emailEdit
                                .setError(getText(R.string.profile_setting_aboutme_invalid_email));
                    }
                    if (!isValidMessage) {
                        messageEdit.requestFocus();
                        messageEdit
                                .setError(getText(R.string.profile_setting_aboutme_invalid_message));
                    }
                } catch (Exception e) {
                    // Clears any half-set errors and switches to the toast path, which runs in the
                    // same call below.
                    LogUtil.logWarning("Profile.Feedback",
                            "Exception occurred in editText.setError: "
                                    + e.getMessage());
                    e.printStackTrace();
                    emailEdit.setError(null);
                    messageEdit.setError(null);
                    validationFallback = true;
                }
            }

            // Picks one toast: both-invalid, email-only or message-only; the final else means only
            // the message failed.
            if (validationFallback) {
                if (!isValidEmail && !isValidMessage) {
                    Toast.makeText(
                            getContext(),
                            getString(R.string.profile_setting_aboutme_invalid_input),
                            Toast.LENGTH_SHORT).show();
                } else if (!isValidEmail) {
                    Toast.makeText(
                            getContext(),
                            getString(R.string.profile_setting_aboutme_invalid_email),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(
                            getContext(),
                            getString(R.string.profile_setting_aboutme_invalid_message),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Each call starts a new task; the fragment's double-click filter is the only guard against
     * overlapping sends.
     */
    private void sendFeedback(final String message, final String email) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Stays false if any of the caught exceptions occurs, so every failure shows a
                // toast in onPostExecute.
                boolean result = false;
                try {
                    result = accountManager.sendFeedback(message, email);
                } catch (AuthException2 e) {
                    LogUtil.logWarning("Profile.Feedback",
                            "NotLoggedInException occurred");
                } catch (ApiException2 e) {
                    LogUtil.logWarning("Profile.Feedback",
                            "NetworkErrorException occurred: " + e);
                    // Only the too-frequent reason sets the flag; other network reasons fall
                    // through to the generic network error toast.
                    if (e.reason == ApiException2.NetworkErrorReason.TOO_FREQUENTLY) {
                        submitTooFrequent = true;
                    }
                } catch (AuthException e) {
                    LogUtil.logWarning("Profile.Feedback",
                            "LoginFailException occurred");
                } catch (ApiException e) {
                    LogUtil.logWarning("Profile.Feedback",
                            "InvalidTokenException occurred");
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before doInBackground, so the dialog is up before the
                // request starts.
                showWaiting(true);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                showWaiting(false);
                try {
                    // Never null, since doInBackground always returns a boxed primitive.
                    if (result) {
                        Toast.makeText(
                                getContext(),
                                getString(R.string.profile_setting_aboutme_feedback_submit_done),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (submitTooFrequent) {
                            Toast.makeText(
                                    getContext(),
                                    getString(R.string.profile_setting_aboutme_feedback_submit_too_frequently),
                                    Toast.LENGTH_SHORT).show();
                            // Reset after use so a later failure of another kind shows the generic
                            // message.
                            submitTooFrequent = false;
                        } else {
                            Toast.makeText(
                                    getContext(),
                                    getString(R.string.error_response_network),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (IllegalStateException e) {
                    // getString throws this when the fragment is no longer attached, so the toast
                    // is skipped.
                    LogUtil.logWarning("Profile.Feedback",
                            "the fragment was detached, ignoring to show toast");
                }
                super.onPostExecute(result);

                // Runs after success and failure alike, so the screen closes after every attempt.
                hideKeyboardAndBack();
            }

        }.execute();
    }

    /**
     * Exceptions from showing or dismissing the dialog are swallowed, for example if its window is
     * already gone.
     */
    private void showWaiting(boolean isShow) {
        try {
            if (waitingDialog != null) {
                if (isShow) {
                    waitingDialog.show();
                } else {
                    waitingDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isValidEmail(String email) {
        // Null and empty are rejected before the pattern runs.
        if (email == null || email.length() == 0) {
            return false;
        }
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns true at the first character isValidXmlChar rejects, e.g. a U+0001 anywhere in the
     * message.
     */
    private static boolean hasInvalidCharacters(String string) {
        final int length = string.length();
        for (int i = 0; i < length; i++) {
            if (!isValidXmlChar(string.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts 0x00, tab, line feed, carriage return, 0x20–0xD7FF and 0xE000–0xFFFD. Chars
     * 0xD800–0xDFFF, 0xFFFE, 0xFFFF and other controls below 0x20 fail.
     */
    private static boolean isValidXmlChar(char ch) {
        return (ch == 0x00) || (ch == 0x09) || (ch == 0x0A) || (ch == 0x0D)
                || (ch >= 0x20 && ch <= 0xD7FF)
                || (ch >= 0xE000 && ch <= 0xFFFD)
                || (ch >= 0x10000 && ch <= 0x10FFFF);
    }

    /**
     * Written in doInBackground and read and cleared in onPostExecute.
     */
    private static boolean submitTooFrequent = false;

    /** 判断是否快速点击 */
    private static boolean isDoubleClick() {
        // Same scheme as the about screen, but with an 800 ms window and its own lastClickTime. A
        // click at 1500 after an accepted one at 1000 is dropped; one at 1900 is accepted.
        boolean flag = true;

        /** 取得当前millisecond **/
        long currentTime = System.currentTimeMillis();

        /** 或者2次点击的时间差 **/
        long timeD = currentTime - lastClickTime;

        /** 判断动作的时间差是否有效 **/
        if (0 < timeD && timeD < 800L) {
            flag = true;
        } else {
            lastClickTime = currentTime;
            flag = false;
        }
        return flag;
    }
}
