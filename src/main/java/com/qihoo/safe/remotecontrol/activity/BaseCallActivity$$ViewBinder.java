/*
 * Connects the five view fields of BaseCallActivity to the views with matching ids in the given
 * source, and clears them again on unbind.
 */
package com.qihoo.safe.remotecontrol.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.ui.WaitingForConnectionView;

// Generated code from Butter Knife. Do not modify!
public class BaseCallActivity$$ViewBinder<T extends BaseCallActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each field is looked up as a required view, so a missing id fails here with the quoted field
   * name, and the view is then cast to the field's declared type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image_dot_1, "field 'imageDot1'");
    target.imageDot1 = finder.castView(view, R.id.image_dot_1, "field 'imageDot1'");
    view = finder.findRequiredView(source, R.id.image_dot_2, "field 'imageDot2'");
    target.imageDot2 = finder.castView(view, R.id.image_dot_2, "field 'imageDot2'");
    view = finder.findRequiredView(source, R.id.image_dot_3, "field 'imageDot3'");
    target.imageDot3 = finder.castView(view, R.id.image_dot_3, "field 'imageDot3'");
    view = finder.findRequiredView(source, R.id.dot_layout, "field 'dotLayout'");
    target.dotLayout = finder.castView(view, R.id.dot_layout, "field 'dotLayout'");
    view = finder.findRequiredView(source, R.id.connecting_view, "field 'connectingView'");
    target.connectingView = finder.castView(view, R.id.connecting_view, "field 'connectingView'");
  }

  /**
   * Drops every view reference so the views can be collected once the activity is gone; all five
   * fields are null afterwards.
   */
  @Override public void unbind(T target) {
    target.imageDot1 = null;
    target.imageDot2 = null;
    target.imageDot3 = null;
    target.dotLayout = null;
    target.connectingView = null;
  }
}
