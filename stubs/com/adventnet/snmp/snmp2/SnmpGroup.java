/* Stand-in for the SNMP library's SnmpGroup: the out-going request counters of one session (the
 * snmpOutGetRequests and snmpOutGetNexts of the SNMP group), counted as the session sends. */
package com.adventnet.snmp.snmp2;

import java.util.concurrent.atomic.AtomicLong;

public class SnmpGroup {

    final AtomicLong outGetRequests = new AtomicLong();
    final AtomicLong outGetNexts = new AtomicLong();

    public long getSnmpOutGetRequests() {
        return outGetRequests.get();
    }

    public long getSnmpOutGetNexts() {
        return outGetNexts.get();
    }
}
