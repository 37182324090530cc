package com.adventnet.me.opmanager.server;

/**
 * Constants shared by the status pollers of interfaces and ports: the prefixes of the alarm codes
 * of an interface that comes up or goes down (the interface's type follows them).
 */
public interface StatusPollConstants {

    /**
     * The full alarm code is this prefix followed by the interface's type.
     */
    String UP_AC = "IF-UP_";

    String DOWN_AC = "IF-DOWN_";
}
