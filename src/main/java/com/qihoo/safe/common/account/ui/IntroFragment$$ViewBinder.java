/*
 * Connects IntroFragment's logo, animated image and start button. It wires a click on the start
 * button to showLoginPanel, and unbind nulls the three fields.
 */
package com.qihoo.safe.common.account.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.qihoo.safe.remotecontrol.R;

public class IntroFragment$$ViewBinder<T extends com.qihoo.safe.common.account.ui.IntroFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.logo, "field 'mLogo'");
        target.mLogo = finder.castView(view, R.id.logo, "field 'mLogo'");
        view = finder.findRequiredView(source, R.id.doll, "field 'mDoll'");
        target.mDoll = finder.castView(view, R.id.doll, "field 'mDoll'");
        // The start view is kept as a plain View, so no cast is needed.
        view = finder.findRequiredView(source, R.id.start, "field 'mStart' and method 'showLoginPanel'");
        target.mStart = view;
        // The debouncing listener guards against a rapid double tap, which would otherwise call
        // showLoginPanel more than once.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View clicked) {
                        target.showLoginPanel();
                    }
                }
        );
    }

    @Override
    public void unbind(T target) {
        target.mLogo = null;
        target.mDoll = null;
        target.mStart = null;
    }
}
