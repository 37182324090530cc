package com.calvodex.opmanager.server.vlan.discovery;

import com.adventnet.snmp.beans.SnmpTarget;
import com.calvodex.opmanager.server.util.SnmpDevice;
import com.calvodex.opmanager.server.vlan.VlanObject;
import com.calvodex.opmanager.server.vlan.util.VlanConstants;
import com.calvodex.opmanager.server.vlan.util.VlanUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads the VLANs of a switch from the standard Q-BRIDGE-MIB: the static VLAN table's names and
 * row status, and as the VLAN's ports the bridge ports whose port VLAN id (dot1qPvid) is the VLAN,
 * each with its ifIndex (dot1dBasePortIfIndex). A switch without the static VLAN table has none.
 */
public class DefaultVlanRetriever extends VlanRetriever {

    static final String DOT1Q_VLAN_STATIC_NAME = ".1.3.6.1.2.1.17.7.1.4.3.1.1";
    static final String DOT1Q_VLAN_STATIC_ROW_STATUS = ".1.3.6.1.2.1.17.7.1.4.3.1.5";
    static final String DOT1Q_PVID = ".1.3.6.1.2.1.17.7.1.4.5.1.1";
    static final String DOT1D_BASE_PORT_IFINDEX = ".1.3.6.1.2.1.17.1.4.1.2";

    public DefaultVlanRetriever(VlanDiscoveryParams params) {
        super(params);
    }

    @Override
    public List<VlanObject> retrieveVlans() throws Exception {
        VlanUtil util = VlanUtil.getInstance();
        SnmpDevice snmpDevice = params.getSnmpDevice();
        List<VlanObject> vlans = new ArrayList<VlanObject>();
        // A switch without the table gives an empty list, and no SNMP target is made.
        if (!util.isVlanMibImplemented(snmpDevice, DOT1Q_VLAN_STATIC_NAME)) {
            return vlans;
        }
        SnmpTarget snmpTarget = util.getVlanSnmpTarget(snmpDevice);
        try {
            // Keys are the row index after the column OID: the VLAN id here, and the bridge port
            // in the PVID and ifIndex maps.
            Map<String, String> names = util.getOidResultMap(snmpTarget, DOT1Q_VLAN_STATIC_NAME);
            Map<String, String> status = util.getOidResultMap(snmpTarget, DOT1Q_VLAN_STATIC_ROW_STATUS);
            Map<String, String> pvids = util.getOidResultMap(snmpTarget, DOT1Q_PVID);
            Map<String, String> portIfIndexes = util.getOidResultMap(snmpTarget, DOT1D_BASE_PORT_IFINDEX);
            // Each VLAN scans every PVID row, so 100 VLANs on 48 ports make 4800 comparisons.
            for (Map.Entry<String, String> vlan : names.entrySet()) {
                Set<Integer> ports = new TreeSet<Integer>();
                Set<Integer> ifIndexes = new TreeSet<Integer>();
                for (Map.Entry<String, String> pvid : pvids.entrySet()) {
                    // The PVID value is a VLAN id, compared as text with the VLAN key.
                    if (vlan.getKey().equals(pvid.getValue())) {
                        ports.add(Integer.valueOf(pvid.getKey()));
                        String ifIndex = portIfIndexes.get(pvid.getKey());
                        // A port with no ifIndex row is kept as a port but adds no interface.
                        if (ifIndex != null) {
                            ifIndexes.add(Integer.valueOf(ifIndex));
                        }
                    }
                }
                vlans.add(newVlan(Integer.parseInt(vlan.getKey()), vlan.getValue(), status.get(vlan.getKey()), ports, ifIndexes));
            }
        } finally {
            // The target is released even when a walk throws.
            snmpTarget.releaseResources();
        }
        return vlans;
    }

    /** A VLAN of the switch, named after the switch and its index; an unknown status when none is given. */
    protected VlanObject newVlan(int vlanIndex, String vlanName, String status, Set<Integer> ports, Set<Integer> ifIndexes) {
        VlanObject vlan = new VlanObject();
        // Switch "sw1" and index 10 give "sw1_VLAN_10". The name is the same on every discovery,
        // which is how VlanDiscoveryServer finds VLANs that went away.
        vlan.setName(params.getSwitchName() + "_VLAN_" + vlanIndex);
        vlan.setSwitchName(params.getSwitchName());
        vlan.setVlanIndex(vlanIndex);
        vlan.setVlanName(vlanName);
        // A non-numeric status throws NumberFormatException and ends the discovery of this switch.
        vlan.setVlanStatus(status != null ? Integer.valueOf(status) : VlanConstants.UNKNOWN_VLANSTATUS);
        vlan.setParentMoId(params.getSwitchMoId());
        vlan.setVlanPorts(ports);
        vlan.setIfIndexes(ifIndexes);
        return vlan;
    }
}
