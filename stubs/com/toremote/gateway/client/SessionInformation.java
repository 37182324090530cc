/* Stand-in for the remote-desktop gateway's view of one session. */
package com.toremote.gateway.client;

import com.toremote.gateway.SessionConfig;
import com.toremote.gateway.connection.User;

import java.util.Map;

public interface SessionInformation {
    String getSessionId();

    int getNumericId();

    int getJoinMode();

    boolean hasControl();

    User getUser();

    SessionConfig getConfig();

    InputInterface getInput();

    String getRecordingFile();

    Map getProperties();

    String toJson();
}
