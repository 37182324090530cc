/* Stand-in for the remote-desktop gateway's extended session listener: also told of control, join and pause changes. */
package com.toremote.gateway.client;

public interface SessionListenerExt extends SessionListener {
    void onRequestControl(SessionInformation from, SessionInformation to);

    void onGiveControl(SessionInformation to);

    void onRefuseControl(SessionInformation from);

    void onRequestJoin(SessionInformation from, SessionInformation to);

    void onTakeBackControl(SessionInformation from);

    void onSessionPaused(SessionInformation si);

    void onJoinModeChange(int flag);

    void onJoinCloseModeChange(int flag);
}
