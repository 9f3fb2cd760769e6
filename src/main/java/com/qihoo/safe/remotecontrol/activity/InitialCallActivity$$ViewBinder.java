/*
 * Binds the views of InitialCallActivity's layout into its fields, on top of the fields the base
 * call binder handles. bind looks up each required view by resource id and casts it to the field's
 * type, passing a label that names the field for the lookup's error text. unbind lets the base
 * clear its fields and then nulls every field set here, so the activity keeps no view references
 * after unbinding.
 */
package com.qihoo.safe.remotecontrol.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qihoo.safe.remotecontrol.R;

public class InitialCallActivity$$ViewBinder<T extends InitialCallActivity> extends BaseCallActivity$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // The base binder runs first, so its fields are set before this subclass adds its own.
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.friend_thumbnail, "field 'thumbnailImage'");
    target.thumbnailImage = finder.castView(view, R.id.friend_thumbnail, "field 'thumbnailImage'");
    view = finder.findRequiredView(source, R.id.call_name, "field 'textName'");
    target.textName = finder.castView(view, R.id.call_name, "field 'textName'");
    view = finder.findRequiredView(source, R.id.call_waiting, "field 'textCall'");
    target.textCall = finder.castView(view, R.id.call_waiting, "field 'textCall'");
    view = finder.findRequiredView(source, R.id.call_number, "field 'textPhoneNumber'");
    target.textPhoneNumber = finder.castView(view, R.id.call_number, "field 'textPhoneNumber'");
    view = finder.findRequiredView(source, R.id.button_call_cancel, "field 'buttonCancel'");
    target.buttonCancel = finder.castView(view, R.id.button_call_cancel, "field 'buttonCancel'");
    view = finder.findRequiredView(source, R.id.background, "field 'background'");
    target.background = finder.castView(view, R.id.background, "field 'background'");
    view = finder.findRequiredView(source, R.id.main_content, "field 'mMainContent'");
    target.mMainContent = finder.castView(view, R.id.main_content, "field 'mMainContent'");
  }

  @Override public void unbind(T target) {
    // Clearing mirrors bind: base fields first, then the seven fields assigned above.
    super.unbind(target);

    target.thumbnailImage = null;
    target.textName = null;
    target.textCall = null;
    target.textPhoneNumber = null;
    target.buttonCancel = null;
    target.background = null;
    target.mMainContent = null;
  }
}
