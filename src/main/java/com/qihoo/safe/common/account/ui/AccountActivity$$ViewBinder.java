/*
 * Connects AccountActivity's root field to its view on bind and clears it on unbind.
 */
package com.qihoo.safe.common.account.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.qihoo.safe.remotecontrol.R;

public class AccountActivity$$ViewBinder<T extends com.qihoo.safe.common.account.ui.AccountActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The lookup fails if the layout lacks this id, so the activity layout must contain
        // accountFragment.
        view = finder.findRequiredView(source, R.id.accountFragment, "field 'mRoot'");
        target.mRoot = view;
    }

    @Override
    public void unbind(T target) {
        target.mRoot = null;
    }
}
