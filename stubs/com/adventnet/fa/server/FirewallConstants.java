/* Stand-in for the firewall-analyser add-on's constants: the add-on is not installed, so no device licence is exceeded. */
package com.adventnet.fa.server;

public class FirewallConstants {
    public static String getFwDELicStatus() {
        return "false";
    }
}
