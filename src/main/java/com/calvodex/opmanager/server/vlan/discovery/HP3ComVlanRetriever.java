package com.calvodex.opmanager.server.vlan.discovery;

/**
 * Reads the VLANs of an HP or 3Com switch, which answers the standard Q-BRIDGE-MIB.
 */
public class HP3ComVlanRetriever extends DefaultVlanRetriever {

    /**
     * Nothing is overridden, so the reading is DefaultVlanRetriever's unchanged.
     */
    public HP3ComVlanRetriever(VlanDiscoveryParams params) {
        super(params);
    }
}
