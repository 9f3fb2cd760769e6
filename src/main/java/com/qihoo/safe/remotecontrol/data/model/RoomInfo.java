package com.qihoo.safe.remotecontrol.data.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A room as the room API returns it, and as it is handed between activities and processes.
 */
public class RoomInfo implements Serializable {
    public int roomId;
    public RoomStatus status;
    public ParticipantRole role;
    public CallSide callSide;
    public List<IceServer> iceServers = new ArrayList<IceServer>();
    public String deviceId;
    public String signalServer;
    public String signalServerAuth;

    /**
     * The room is still open: waiting for an answer or accepted.
     */
    public boolean isActive() {
        return status == RoomStatus.Waiting || status == RoomStatus.Accepted;
    }

    /**
     * The room has its answer: any status past Waiting.
     */
    public boolean isAccepted() {
        return status != null && status != RoomStatus.Waiting;
    }
}
