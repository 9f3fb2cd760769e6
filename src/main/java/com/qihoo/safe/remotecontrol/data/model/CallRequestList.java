/*
 * Body of /call/list: the calls currently waiting for this user.
 */
package com.qihoo.safe.remotecontrol.data.model;

import java.util.List;

public class CallRequestList {
    public List<CallRequest> requests;
}
