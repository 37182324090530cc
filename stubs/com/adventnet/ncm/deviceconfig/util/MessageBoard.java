/* Stand-in for the configuration-manager add-on's device register: the add-on is not installed, so no resource has an address. */
package com.adventnet.ncm.deviceconfig.util;

public class MessageBoard {
    private static final MessageBoard INSTANCE = new MessageBoard();

    public static MessageBoard getInstance() {
        return INSTANCE;
    }

    public String getIpAddress(Long resourceID) {
        return null;
    }
}
