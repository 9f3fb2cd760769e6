package com.qihoo.safe.remotecontrol.data.model;

/**
 * A pinged server and its round-trip time in ms.
 */
public class ServerEntry {
    public String url;
    public float rtt;
}
