/* Stand-in for the IP-address add-on's directory lookup of computers: the lookup is not installed, so reading computers from a domain fails and credentials cannot be verified. */
package com.adventnet.netutils.fw.util;

import java.util.HashMap;

public class ADComputer {
    /** Set while the host program runs a directory discovery. */
    public static boolean isOpmADDiscovery = false;

    /** Would read the domain's computers; returns their count. */
    public int getADComputers(long domainID, String domainName, String domainController, String userName, String password) throws Exception {
        throw new Exception("The directory lookup of computers is not installed; " + domainName + " cannot be read");
    }

    /** "KEY" is "SUCCESS" when the credentials are verified; here "FAILURE", with the reason in "MESSAGE". */
    public HashMap validateDomainCredentials(String domainName, String domainController, String userName, String password) {
        HashMap result = new HashMap();
        result.put("KEY", "FAILURE");
        result.put("MESSAGE", "The directory lookup is not installed; the credentials for " + domainName + " cannot be verified");
        return result;
    }
}
