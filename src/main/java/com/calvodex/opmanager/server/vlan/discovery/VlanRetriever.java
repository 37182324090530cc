package com.calvodex.opmanager.server.vlan.discovery;

import com.calvodex.opmanager.server.vlan.VlanObject;

import java.util.List;

/**
 * Reads the VLANs of one switch over SNMP. One subclass per vendor MIB (see
 * VlanUtil.VLANRETRIERVERS); each has a public constructor taking the {@link VlanDiscoveryParams}
 * of the switch.
 */
public abstract class VlanRetriever {

    /**
     * Final and set once by the constructor; subclasses read the switch and its SNMP device from
     * it.
     */
    protected final VlanDiscoveryParams params;

    protected VlanRetriever(VlanDiscoveryParams params) {
        this.params = params;
    }

    /**
     * @return the switch's VLANs, each named and with its switch, index, status, parent id and
     *         member interfaces set
     */
    public abstract List<VlanObject> retrieveVlans() throws Exception;
}
