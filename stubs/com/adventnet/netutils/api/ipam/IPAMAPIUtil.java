/* Stand-in for the IP-address add-on's API: the add-on is not installed, so it has no subnets, no IP requests and no directory domains. */
package com.adventnet.netutils.api.ipam;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class IPAMAPIUtil {
    public static long getScannedSubnetCount() {
        return 0L;
    }

    public static void deleteAdDomainInfo(HttpServletRequest request, String domainName) {
    }

    /** No subnet is scanned, so nothing is added to the map. */
    public void getIPv4NodesWithSubnetCount(LinkedHashMap subnets) {
    }

    public int getPendingIPrequestCount() {
        return 0;
    }

    public List getPendingIPRequestForAdmin() {
        return new ArrayList();
    }
}
