/* Stand-in for the remote-desktop gateway's session shadowing plug-in. */
package com.toremote.gateway.plugin;

import com.toremote.gateway.client.SessionInformation;

import java.util.Map;

public interface ShadowingInterface {
    void onHandshake(Map<String, String> properties);

    void onJoin(SessionInformation si);

    void onExit(SessionInformation si);
}
