/* Stand-in for the remote-desktop gateway's remote application plug-in. */
package com.toremote.gateway.plugin;

public interface RemoteAppInterface {
    void beforeExecute(String[] arguments, String sessionId);

    void onClose(String exe, String args, String sessionId);
}
