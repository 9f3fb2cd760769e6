package com.qihoo.safe.remotecontrol.data.model;

import java.io.Serializable;

/**
 * A STUN or TURN server, url "stun:host:port" or "turn:host:port".
 */
public class IceServer implements Serializable {
    public String url;
    public String username;
    public String credential;

    @Override
    public String toString() {
        return url;
    }
}
