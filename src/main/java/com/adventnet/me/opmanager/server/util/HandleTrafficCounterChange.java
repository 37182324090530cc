package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Interface traffic counters: the 32 bit counters of MIB-II wrap within minutes on fast links, so
 * a device polled with SNMP v2c or v3 has its traffic monitors collected from the 64 bit
 * counters of IF-MIB (ifXTable) instead.
 */
public class HandleTrafficCounterChange {

    private static HandleTrafficCounterChange instance = null;

    /** Policy name (lower case) vs the 64 bit counter that replaces its 32 bit one. */
    private static final Map<String, String> HC_OIDS = new HashMap<String, String>();

    static {
        // Keys are lower case because getHCOidIfPresent lowers the policy name before the lookup.
        HC_OIDS.put("interfaceinoctets", ".1.3.6.1.2.1.31.1.1.1.6");
        HC_OIDS.put("interfaceoutoctets", ".1.3.6.1.2.1.31.1.1.1.10");
        HC_OIDS.put("interfaceinucastpkts", ".1.3.6.1.2.1.31.1.1.1.7");
        HC_OIDS.put("interfaceoutucastpkts", ".1.3.6.1.2.1.31.1.1.1.11");
        HC_OIDS.put("interfaceinmulticastpkts", ".1.3.6.1.2.1.31.1.1.1.8");
        HC_OIDS.put("interfaceoutmulticastpkts", ".1.3.6.1.2.1.31.1.1.1.12");
        HC_OIDS.put("interfaceinbroadcastpkts", ".1.3.6.1.2.1.31.1.1.1.9");
        HC_OIDS.put("interfaceoutbroadcastpkts", ".1.3.6.1.2.1.31.1.1.1.13");
    }

    public static synchronized HandleTrafficCounterChange getInstance() {
        if (instance == null) {
            instance = new HandleTrafficCounterChange();
        }
        return instance;
    }

    /** The 64 bit counter of a traffic monitor for a device that has them, else null. */
    public String getHCOidIfPresent(String policyName, OpManagerObject mo) {
        // A device with no version counts as v1. Only a device with a version other than v1 gets a
        // 64 bit counter.
        if (policyName == null || mo == null || mo.getVersion() == null || "v1".equalsIgnoreCase(mo.getVersion())) {
            return null;
        }
        // A policy that is not a traffic counter gives null, and its 32 bit counter stays in use.
        return HC_OIDS.get(policyName.toLowerCase());
    }
}
