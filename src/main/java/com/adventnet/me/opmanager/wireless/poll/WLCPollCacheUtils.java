package com.adventnet.me.opmanager.wireless.poll;

import com.adventnet.me.opmanager.wireless.topoobject.WLCAPDetails;
import com.adventnet.me.opmanager.wireless.utils.WLCDBUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, for the polls of access points reported through a controller, the MAC address in decimal
 * (".a.b.c.d.e.f") that indexes the access point's rows in the controller's tables.
 */
public class WLCPollCacheUtils {

    private static WLCPollCacheUtils pollCacheUtils = null;

    private final Map<String, String> apMacInDecimal = new ConcurrentHashMap<String, String>();

    public static synchronized WLCPollCacheUtils getInstance() {
        if (pollCacheUtils == null) {
            pollCacheUtils = new WLCPollCacheUtils();
        }
        return pollCacheUtils;
    }

    private WLCPollCacheUtils() {
    }

    /** The access point's MAC in decimal, from APDetails; empty when it is not an access point. */
    public String getAPMacInDecimal(String apMoName) {
        if (apMoName == null) {
            return "";
        }
        // A miss reads APDetails; an empty result is not kept, so a name without a MAC there is
        // read again on every call.
        String mac = apMacInDecimal.get(apMoName);
        if (mac == null) {
            WLCAPDetails details = WLCDBUtils.getAPDetails(apMoName);
            if (details == null || details.getMacInDecimal() == null) {
                return "";
            }
            mac = details.getMacInDecimal();
            // Only non-null MACs are kept, and nothing in this class removes an entry.
            apMacInDecimal.put(apMoName, mac);
        }
        return mac;
    }
}
