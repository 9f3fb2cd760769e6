/*
 * Butter Knife binder for PhoneRegisterFragment. bind finds each required view in source, casts it
 * into the fragment's field, and attaches listeners that forward clicks, check changes and editor
 * actions to the fragment's methods. unbind nulls the fields again. findRequiredView fails when an
 * id is missing from the layout, and each description string names the field or method in that
 * failure message.
 */
package com.qihoo.safe.common.account.ui;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.qihoo.safe.remotecontrol.R;

public class PhoneRegisterFragment$$ViewBinder<T extends com.qihoo.safe.common.account.ui.PhoneRegisterFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // castView converts the found view to the field's declared type, here PhoneNumberInput.
    view = finder.findRequiredView(source, R.id.phoneNumber, "field 'mPhoneNumber'");
    target.mPhoneNumber = finder.castView(view, R.id.phoneNumber, "field 'mPhoneNumber'");
    view = finder.findRequiredView(source, R.id.otpWrapper, "field 'mOtp'");
    target.mOtp = finder.castView(view, R.id.otpWrapper, "field 'mOtp'");
    view = finder.findRequiredView(source, R.id.submit, "field 'mSubmit' and method 'submit'");
    target.mSubmit = finder.castView(view, R.id.submit, "field 'mSubmit'");
    ((View) view).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.submit();
      }
    })
;
    view = finder.findRequiredView(source, R.id.requestOtp, "field 'mRequest' and method 'request'");
    target.mRequest = finder.castView(view, R.id.requestOtp, "field 'mRequest'");
    ((View) view).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.request();
      }
    })
;
    view = finder.findRequiredView(source, R.id.progress, "field 'mProgress'");
    // mProgress is declared as a plain View, so no cast is needed.
    target.mProgress = view;
    view = finder.findRequiredView(source, R.id.privacy, "field 'mPrivacy'");
    target.mPrivacy = finder.castView(view, R.id.privacy, "field 'mPrivacy'");
    view = finder.findRequiredView(source, R.id.feedbackPlan, "field 'mFeedbackPlan' and method 'enableFeedbackPlan'");
    target.mFeedbackPlan = finder.castView(view, R.id.feedbackPlan, "field 'mFeedbackPlan'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(
        android.widget.CompoundButton p0,
        boolean p1
      ) {
        target.enableFeedbackPlan(p1);
      }
    })
;
    // countryCode has no field of its own, only a click handler, but it also appears in mControls
    // below.
    view = finder.findRequiredView(source, R.id.countryCode, "method 'pickCountryCode'");
    ((View) view).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.pickCountryCode();
      }
    })
;
    view = finder.findRequiredView(source, R.id.nationalNumber, "method 'onEditorAction'");
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(
        android.widget.TextView p0,
        int p1,
        android.view.KeyEvent p2
      ) {
        // The fragment's return value decides whether the editor action counts as consumed.
        return target.onEditorAction(p0, p1, p2);
      }
    })
;
    // mControls holds countryCode, nationalNumber and otp in that order. The fragment toggles them
    // together; note that otp is a different id from otpWrapper, which backs mOtp.
    target.mControls = ButterKnife.Finder.listOf(
      finder.<View>findRequiredView(source, R.id.countryCode, "field 'mControls'"),
      finder.<View>findRequiredView(source, R.id.nationalNumber, "field 'mControls'"),
      finder.<View>findRequiredView(source, R.id.otp, "field 'mControls'")
    );
  }

  /**
   * Only the fields are cleared; the listeners attached in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.mPhoneNumber = null;
    target.mOtp = null;
    target.mSubmit = null;
    target.mRequest = null;
    target.mProgress = null;
    target.mPrivacy = null;
    target.mFeedbackPlan = null;
    target.mControls = null;
  }
}
