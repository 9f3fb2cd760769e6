/*
 * Connects CountryCodeSelectActivity's toolbar, list and search box fields to their views. It
 * wires list item clicks to onSelectCountry and search text changes to onSearch. unbind nulls only
 * the three fields.
 */
package com.qihoo.safe.common.account.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qihoo.safe.remotecontrol.R;

public class CountryCodeSelectActivity$$ViewBinder<T extends CountryCodeSelectActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.actionbar, "field 'mToolbar'");
        target.mToolbar = finder.castView(view, R.id.actionbar, "field 'mToolbar'");
        // A single lookup of the list both fills mList and attaches the click listener, which
        // passes only the position.
        view = finder.findRequiredView(source, R.id.list, "field 'mList' and method 'onSelectCountry'");
        target.mList = finder.castView(view, R.id.list, "field 'mList'");
        ((AdapterView<?>) view).setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        target.onSelectCountry(position);
                    }
                });
        // As with the list, the search box lookup fills the field and hooks up text changes.
        view = finder.findRequiredView(source, R.id.searchBox, "field 'mSearchBox' and method 'onSearch'");
        target.mSearchBox = finder.castView(view, R.id.searchBox, "field 'mSearchBox'");
        ((TextView) view).addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence text, int start, int before, int count) {
                        // Only onTextChanged forwards; the other two TextWatcher callbacks are
                        // empty.
                        target.onSearch(text);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });
    }

    @Override
    public void unbind(T target) {
        target.mToolbar = null;
        target.mList = null;
        target.mSearchBox = null;
    }
}
