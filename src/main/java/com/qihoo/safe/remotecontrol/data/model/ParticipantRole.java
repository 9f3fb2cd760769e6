package com.qihoo.safe.remotecontrol.data.model;

/**
 * Role in a room: the Requester created the room (and starts the WebRTC session), the Responder
 * answered it.
 */
public enum ParticipantRole {
    Requester, Responder
}
