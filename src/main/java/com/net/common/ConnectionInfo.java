/*
 * Plain mutable record with public fields and no behavior; code that uses it reads and writes the
 * fields directly.
 */
package com.net.common;

import com.c.election.ServerNodeCallback;

public class ConnectionInfo {
    public boolean enabled;
    public ServerNodeCallback address;
    public String token;
    public String name;
    public String value;
    public long lastHeartbeatTime;
    
}
