/*
 * Binds the views of an inflated pick-friend layout to the target fragment's fields, wires two
 * click handlers, and clears those fields again on unbind. bind looks up each view by id in source
 * through the Finder, casts it to the field's type and assigns it to target. unbind nulls the same
 * ten fields so the fragment holds no view references once its view is gone. bind must run before
 * the fragment touches any of these fields.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.qihoo.safe.remotecontrol.R;

@SuppressWarnings("unchecked,unused")
public class PickFriendFragment$$ViewBinder<T extends com.qihoo.safe.remotecontrol.ui.PickFriendFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is missing from source, and
    // castView reports the same text when the view has the wrong type.
    target.toolbar = (android.support.v7.widget.Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.actionbar, "field 'toolbar'"), R.id.actionbar, "field 'toolbar'");
    target.recentLayout = (android.widget.LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.recent_contacts_layout, "field 'recentLayout'"), R.id.recent_contacts_layout, "field 'recentLayout'");
    target.noRecent = (android.view.View) finder.findRequiredView(source, R.id.no_recent_contacts, "field 'noRecent'");
    // The view is kept in a local so the same lookup serves both the field assignment and the
    // click listener below.
    view = finder.findRequiredView(source, R.id.pickcontact, "field 'buttonPickContact' and method 'onPickContact'");
    target.buttonPickContact = (android.view.View) view;
    // DebouncingOnClickListener drops quick repeat clicks, so a double tap calls onPickContact
    // only once.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onPickContact();
        }
      });
    target.buttonPickContactText = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.pickcontactText, "field 'buttonPickContactText'"), R.id.pickcontactText, "field 'buttonPickContactText'");
    view = finder.findRequiredView(source, R.id.picknumber, "field 'buttonPickNumber' and method 'onPickNumber'");
    target.buttonPickNumber = (android.view.View) view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onPickNumber();
        }
      });
    target.buttonPickNumberText = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.picknumberText, "field 'buttonPickNumberText'"), R.id.picknumberText, "field 'buttonPickNumberText'");
    target.descPickfriend = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.picfriend_desc, "field 'descPickfriend'"), R.id.picfriend_desc, "field 'descPickfriend'");
    target.orDivider = (android.view.View) finder.findRequiredView(source, R.id.orDivider, "field 'orDivider'");
    // The three ids form recentContacts in this order, and the fragment fills slots by index, so
    // recent_contact1 always receives the first entry.
    target.recentContacts = ButterKnife.Finder.listOf(
        finder.<android.widget.LinearLayout>findRequiredView(source, R.id.recent_contact1, "field 'recentContacts'"),
        finder.<android.widget.LinearLayout>findRequiredView(source, R.id.recent_contact2, "field 'recentContacts'"),
        finder.<android.widget.LinearLayout>findRequiredView(source, R.id.recent_contact3, "field 'recentContacts'")
    );
  }

  /**
   * Nulls every field set in bind, including the list, so none of them may be used after unbind.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.recentLayout = null;
    target.noRecent = null;
    target.buttonPickContact = null;
    target.buttonPickContactText = null;
    target.buttonPickNumber = null;
    target.buttonPickNumberText = null;
    target.descPickfriend = null;
    target.orDivider = null;
    target.recentContacts = null;
  }
}
