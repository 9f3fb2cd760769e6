package com.qihoo.safe.remotecontrol.data.model;

import java.io.Serializable;

/**
 * An incoming call: who calls (countryCode, nationalNumber), and the caller's side and role.
 */
public class CallRequest implements Serializable {
    public int callId;
    public int countryCode;
    public long nationalNumber;
    public CallSide side;
    public ParticipantRole role;
}
