package com.adventnet.me.opmanager.server.remotespark;

/**
 * The commands of the remote session socket, sent as two hex digits before the callback id.
 */
public class Command {

    public static final int LIST_SESSIONS = 0;
    public static final int TERMINATE_SESSION = 1;

    /**
     * The command as it starts a message: 0 gives "00", 26 gives "1a".
     */
    public static String stringCommand(int cmd) {
        // The & 0xff keeps it to two digits: 256 gives "00" and -1 gives "ff".
        return String.format("%02x", cmd & 0xff);
    }
}
