/*
 * Binds PickNumberFragment's seven view fields to views found by id in the given source, and
 * clears them again on unbind. bind must run before the fragment touches those fields, and unbind
 * leaves all seven null.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qihoo.safe.common.account.ui.PhoneNumberInput;
import com.qihoo.safe.remotecontrol.R;

/**
 * Finder Binding
 */
public class PickNumberFragment$$ViewBinder<T extends PickNumberFragment> implements ButterKnife.ViewBinder<T> {

		/**
		 * findRequiredView throws if an id is missing, naming the field in its message; castView
		 * checks the type. countryCode and warningMesasge are plain Views, so they skip the cast.
		 */
		@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		target.toolbar = (Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.actionbar, "field 'toolbar'"), R.id.actionbar, "field 'toolbar'");
		target.phoneNumberInput = (PhoneNumberInput) finder.castView((View) finder.findRequiredView(source, R.id.phoneNumber, "field 'phoneNumberInput'"), R.id.phoneNumber, "field 'phoneNumberInput'");
		target.sendRequest = (Button) finder.castView((View) finder.findRequiredView(source, R.id.sendRequest, "field 'sendRequest'"), R.id.sendRequest, "field 'sendRequest'");
		target.contactName = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.contactName, "field 'contactName'"), R.id.contactName, "field 'contactName'");
		target.contactAvatar = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.contactAvatar, "field 'contactAvatar'"), R.id.contactAvatar, "field 'contactAvatar'");
		target.countryCode = (View) finder.findRequiredView(source, R.id.countryCode, "field 'countryCode'");
		target.warningMesasge = (View) finder.findRequiredView(source, R.id.warningMessage, "field 'warningMesasge'");
		}

		/**
		 * Nulls every bound field so the fragment keeps no references to views from a destroyed
		 * layout.
		 */
		@Override public void unbind(T target) {
		target.toolbar = null;
		target.phoneNumberInput = null;
		target.sendRequest = null;
		target.contactName = null;
		target.contactAvatar = null;
		target.countryCode = null;
		target.warningMesasge = null;
		}
		}
