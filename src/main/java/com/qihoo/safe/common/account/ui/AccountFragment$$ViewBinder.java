/*
 * Connects AccountFragment's toolbar field to the actionbar view and nulls it on unbind.
 */
package com.qihoo.safe.common.account.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.qihoo.safe.remotecontrol.R;

public class AccountFragment$$ViewBinder<T extends com.qihoo.safe.common.account.ui.AccountFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.actionbar, "field 'mToolbar'");
        // castView converts the found View to the field's Toolbar type, labelled for errors.
        target.mToolbar = finder.castView(view, R.id.actionbar, "field 'mToolbar'");
    }

    @Override
    public void unbind(T target) {
        target.mToolbar = null;
    }
}
