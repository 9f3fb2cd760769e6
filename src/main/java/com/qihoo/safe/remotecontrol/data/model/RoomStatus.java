package com.qihoo.safe.remotecontrol.data.model;

/**
 * State of a room on the server. Waiting lasts until the callee answers or the call times out.
 */
public enum RoomStatus {
    Waiting, Accepted, Timeout, Rejected, Canceled, Blocked, InvalidToken
}
