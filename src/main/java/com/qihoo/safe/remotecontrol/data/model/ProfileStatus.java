package com.qihoo.safe.remotecontrol.data.model;

/**
 * Whether a phone number belongs to a user: ActiveUser has the app, UninstalledUser had it,
 * NotUser never registered.
 */
public class ProfileStatus {
    public enum State {
        ActiveUser, UninstalledUser, NotUser
    }

    public State state;
}
