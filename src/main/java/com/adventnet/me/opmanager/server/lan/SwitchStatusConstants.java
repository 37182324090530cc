package com.adventnet.me.opmanager.server.lan;

/**
 * Status codes of switch ports: the state of a port (1 to 4) and the change that
 * PortStatusHandler.checkPortStatus finds between two polls (5 to 9).
 */
public interface SwitchStatusConstants {

    public static final int PORT_UP = 1;
    public static final int PORT_DOWN = 2;
    public static final int PORT_ATTENTION = 3;
    public static final int PORT_UNKNOWN = 4;

    /**
     * The change codes 5 to 9 never overlap the port states 1 to 4, so one int can hold either
     * kind.
     */
    public static final int PORT_CAME_UP = 5;
    public static final int PORT_WENT_DOWN = 6;
    public static final int PORT_STILL_DOWN = 7;
    public static final int PORT_UNCHANGED = 8;
    public static final int PORT_RECOVERED = 9;
}
