package com.adventnet.me.opmanager.server.util.spm;

/**
 * The data collection context of a switch whose ports are read over SNMP.
 */
public class SNMPDCContextOPM extends DataCollectionContext {

    /**
     * Adds nothing to the base context. Only the type differs.
     */
    public SNMPDCContextOPM(String ipOrHost) {
        super(ipOrHost);
    }
}
