/* Stand-in for the IP-address and switch-port add-on's audit trail: the add-on is not installed, so nothing is recorded in it. */
package com.adventnet.netutils.fw;

public class Audit {
    public void addAuditData(String module, int level, String resource, String description, String operation, String argument) {
    }
}
