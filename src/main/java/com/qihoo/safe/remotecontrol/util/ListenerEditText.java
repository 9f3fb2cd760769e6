/*
 * An EditText that reports each key event to an optional listener before the input method sees it,
 * then lets normal handling continue.
 */
package com.qihoo.safe.remotecontrol.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ListenerEditText extends EditText {

    /**
     * Holds at most one listener; setting another replaces it, and null turns reporting off.
     */
    private KeyImeListener keyImeListener;

    public ListenerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyImeChangeListener(KeyImeListener listener) {
        keyImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyImeListener != null) {
            keyImeListener.onKeyPreIme2(keyCode,event);
        }
        // Returning false never consumes the key, so Back, for example, still closes the soft
        // keyboard after the listener runs.
        return false;
    }
    public interface KeyImeListener {
        void onKeyPreIme2(int keyCode, KeyEvent event);
    }
}
