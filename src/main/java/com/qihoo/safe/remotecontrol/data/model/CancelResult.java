/*
 * Reply to /room/cancel and /call/cancel: Canceled or NotFound.
 */
package com.qihoo.safe.remotecontrol.data.model;

public class CancelResult {
    public enum Result {
        Canceled, NotFound
    }

    public Result result;
}
