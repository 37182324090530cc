/* Stand-in for the remote-desktop gateway's session input: keys sent into a session. */
package com.toremote.gateway.client;

public interface InputInterface {
    void sendScancode(int flags, int scancode);
}
