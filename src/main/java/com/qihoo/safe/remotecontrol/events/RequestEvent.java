/*
 * Event carrying a RoomInfo packet; isAllowed always returns true, and the packet's role and
 * callSide answer the requester and server-direction queries.
 */
package com.qihoo.safe.remotecontrol.events;

import com.qihoo.safe.remotecontrol.data.model.CallSide;
import com.qihoo.safe.remotecontrol.data.model.ParticipantRole;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;

public class RequestEvent extends BaseConfig {
    private RoomInfo packet;

    public RequestEvent(RoomInfo packet) {
        this.packet=packet;
    }

    public boolean isAllowed(){
        return true;
    }
    public RoomInfo getPacket() {
        return this.packet;
    }
    public boolean isRequester(){
        return packet.role.equals(ParticipantRole.Requester);
    }
    public boolean isServerDirected() {
        // Any role other than Requester compares callSide.reverse() instead; a null role or
        // callSide in the packet throws NullPointerException.
        return isRequester() ? packet.callSide.equals(CallSide.Server) : packet.callSide.reverse().equals(CallSide.Server);
    }

}
