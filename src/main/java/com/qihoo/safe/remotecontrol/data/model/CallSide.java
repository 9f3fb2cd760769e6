package com.qihoo.safe.remotecontrol.data.model;

/**
 * Side of the room creator: Server shares its screen, Client views and controls it.
 */
public enum CallSide {
    Server, Client;

    public CallSide reverse() {
        return this == Server ? Client : Server;
    }
}
