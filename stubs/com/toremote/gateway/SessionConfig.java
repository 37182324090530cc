/* Stand-in for the remote-desktop gateway's session settings: the server the session goes to. */
package com.toremote.gateway;

public class SessionConfig {
    public String server;
}
