package com.calvodex.opmanager.server.vlan.discovery;

/**
 * Reads the VLANs of a Force10 switch, which answers the standard Q-BRIDGE-MIB.
 */
public class Force10VlanRetriever extends DefaultVlanRetriever {

    /**
     * Nothing is overridden, so the reading is DefaultVlanRetriever's unchanged.
     */
    public Force10VlanRetriever(VlanDiscoveryParams params) {
        super(params);
    }
}
