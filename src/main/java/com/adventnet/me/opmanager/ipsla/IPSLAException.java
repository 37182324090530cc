package com.adventnet.me.opmanager.ipsla;

/**
 * An IP SLA operation could not be configured on, or read from, the device.
 */
public class IPSLAException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause exception is attached.
     */
    public IPSLAException(String message) {
        super(message);
    }
}
