/*
 * Serializable base for bus events; it carries an enabled flag that starts true and an empty
 * onAttach hook that takes a Context.
 */
package com.qihoo.safe.remotecontrol.events;

import android.content.Context;

import java.io.Serializable;

public abstract class BaseConfig implements Serializable {
    private boolean enabled;

    public void onAttach(Context context) {
    }

    public BaseConfig() {
        this.enabled = true;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
