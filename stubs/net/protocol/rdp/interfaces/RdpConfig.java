/* Stand-in for the remote-desktop protocol library's session settings: the server and the login details. */
package net.protocol.rdp.interfaces;

import com.toremote.gateway.SessionConfig;

public class RdpConfig extends SessionConfig {
    public SessionInfo session;
}
