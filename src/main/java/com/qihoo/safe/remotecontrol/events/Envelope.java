/*
 * Wraps one RoomInfo that is set at construction and returned unchanged by getPacket.
 */
package com.qihoo.safe.remotecontrol.events;

import com.qihoo.safe.remotecontrol.data.model.RoomInfo;

public class Envelope {
    private RoomInfo packet;
    public Envelope(RoomInfo packet){
        this.packet=packet;
    }
    public RoomInfo getPacket(){
        return this.packet;
    }
}
