/*
 * Checks that CallSide.reverse swaps the two sides, and what RequestEvent reports for each side
 * and each role of a room.
 */
package com.qihoo.safe.remotecontrol.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qihoo.safe.remotecontrol.data.model.CallSide;
import com.qihoo.safe.remotecontrol.data.model.ParticipantRole;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;

import org.junit.Test;

/** Which side of a room shares its screen: the room's side is its creator's, the answering side has the other. */
public class CallRolesTest {
    /**
     * Worked cases: a Requester in a Server room is server-directed, and so is a Responder in a
     * Client room; the other two pairs are not.
     */
    @Test
    public void theCreatorsSideServesForTheCreatorAndTheOtherSideForTheResponder() {
        assertEquals(CallSide.Client, CallSide.Server.reverse());
        assertEquals(CallSide.Server, CallSide.Client.reverse());
        for (CallSide side : CallSide.values()) {
            RoomInfo room = new RoomInfo();
            room.callSide = side;
            room.role = ParticipantRole.Requester;
            RequestEvent creator = new RequestEvent(room);
            assertTrue(creator.isRequester());
            assertEquals(side == CallSide.Server, creator.isServerDirected());
            // The same RoomInfo is reused with only its role changed.
            room.role = ParticipantRole.Responder;
            RequestEvent responder = new RequestEvent(room);
            assertFalse(responder.isRequester());
            assertEquals(side == CallSide.Client, responder.isServerDirected());
        }
    }
}
