/* Stand-in for the flow-analyser add-on's collector service: the add-on is not installed, so no router has an SNMP credential in it. */
package com.adventnet.netflow.flow.collector;

public class NetFlowService {
    public Long getSNMPID(long routerID) {
        return null;
    }
}
