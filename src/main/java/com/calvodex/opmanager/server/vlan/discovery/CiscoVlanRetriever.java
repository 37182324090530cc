/*
 * Reads a Cisco switch's VLANs by walking three columns over one SNMP target: the VTP VLAN names,
 * the VTP VLAN states and the per-interface VLAN membership. A VLAN's ports are the interfaces
 * whose membership value equals its index. The inherited newVlan builds each object, and the
 * target is released afterwards.
 */
package com.calvodex.opmanager.server.vlan.discovery;

import com.adventnet.snmp.beans.SnmpTarget;
import com.calvodex.opmanager.server.vlan.VlanObject;
import com.calvodex.opmanager.server.vlan.util.VlanUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads the VLANs of a Cisco switch from CISCO-VTP-MIB's vtpVlanTable (each VLAN's name and
 * state, indexed by management domain and VLAN), with as its ports the ifIndexes whose
 * CISCO-VLAN-MEMBERSHIP-MIB vmVlan is the VLAN. A switch without the VTP table is read from
 * Q-BRIDGE-MIB.
 */
public class CiscoVlanRetriever extends DefaultVlanRetriever {

    static final String VTP_VLAN_STATE = ".1.3.6.1.4.1.9.9.46.1.3.1.1.2";
    static final String VTP_VLAN_NAME = ".1.3.6.1.4.1.9.9.46.1.3.1.1.4";
    static final String VM_VLAN = ".1.3.6.1.4.1.9.9.68.1.2.2.1.2";

    public CiscoVlanRetriever(VlanDiscoveryParams params) {
        super(params);
    }

    @Override
    public List<VlanObject> retrieveVlans() throws Exception {
        VlanUtil util = VlanUtil.getInstance();
        // Without the VTP name column, the parent class's Q-BRIDGE reading is used instead.
        if (!util.isVlanMibImplemented(params.getSnmpDevice(), VTP_VLAN_NAME)) {
            return super.retrieveVlans();
        }
        List<VlanObject> vlans = new ArrayList<VlanObject>();
        SnmpTarget snmpTarget = util.getVlanSnmpTarget(params.getSnmpDevice());
        try {
            Map<String, String> names = util.getOidResultMap(snmpTarget, VTP_VLAN_NAME);
            Map<String, String> states = util.getOidResultMap(snmpTarget, VTP_VLAN_STATE);
            Map<String, String> portVlans = util.getOidResultMap(snmpTarget, VM_VLAN);
            for (Map.Entry<String, String> vlan : names.entrySet()) {
                // The VLAN index is the last dot-separated part of the key, e.g. 20 from a key
                // ending in .1.20; the state is looked up under the same full key, and a missing
                // state leaves the status unknown.
                String vlanIndex = vlan.getKey().substring(vlan.getKey().lastIndexOf('.') + 1);
                Set<Integer> ifIndexes = new TreeSet<Integer>();
                for (Map.Entry<String, String> port : portVlans.entrySet()) {
                    if (vlanIndex.equals(port.getValue())) {
                        // Membership rows are keyed by ifIndex, so the same set serves as both
                        // ports and ifIndexes below; a non-numeric key throws out of the method.
                        ifIndexes.add(Integer.valueOf(port.getKey()));
                    }
                }
                vlans.add(newVlan(Integer.parseInt(vlanIndex), vlan.getValue(), states.get(vlan.getKey()), ifIndexes, ifIndexes));
            }
        } finally {
            // Released even when a walk or a parse throws.
            snmpTarget.releaseResources();
        }
        return vlans;
    }
}
