/*
 * Toolbar that keeps its own title and shows it in a child TextView with id android.R.id.title,
 * making the built-in title fully transparent with color 0x00000000. getTitle returns the stored
 * text.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.widget.TextView;

public class CenterAlignedToolBar extends Toolbar {
    private CharSequence title;

    public CenterAlignedToolBar(Context context) {
        super(context);
    }

    public CenterAlignedToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterAlignedToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        setTitleTextColor(0x00000000);
        // Needs the layout to contain that TextView; without it findViewById returns null and
        // setText throws.
        TextView textView = (TextView) findViewById(android.R.id.title);
        textView.setText(title);

    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

}
