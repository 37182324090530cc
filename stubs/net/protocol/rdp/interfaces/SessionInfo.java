/* Stand-in for the remote-desktop protocol library's login details of a session. */
package net.protocol.rdp.interfaces;

public class SessionInfo {
    public String domain;
    public String userName;
    public int logId;
}
