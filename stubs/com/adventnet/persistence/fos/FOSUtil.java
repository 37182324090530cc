/* Stand-in for the persistence framework's FOSUtil: helpers of the failover service (settings values,
 * replication directory lists, the failover address and reachability of the peer). */
package com.adventnet.persistence.fos;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FOSUtil
{
    private static final FOSUtil INSTANCE = new FOSUtil();

    public static FOSUtil getInst()
    {
        return INSTANCE;
    }

    /** A required setting: FOSException when it is missing or empty. */
    public static String getValue(Properties props, String key) throws FOSException
    {
        String v = props.getProperty(key);
        if (v == null || v.trim().isEmpty()) {
            throw new FOSException(FOSErrorCode.ERROR_MISC, "No value for " + key);
        }
        return v.trim();
    }

    /** A comma separated directory list as index (from 1) to directory. */
    public static Map<Integer, String> getIndexVsDirMap(String list)
    {
        Map<Integer, String> map = new LinkedHashMap<Integer, String>();
        int i = 1;
        for (String d : list.split(",")) {
            if (!d.trim().isEmpty()) {
                map.put(i++, d.trim());
            }
        }
        return map;
    }

    /**
     * The exclusions per directory index: entries "index:name" separated by commas; each name is
     * given under the prefix (the other node's installation folder).
     */
    public static Map<Integer, List<String>> getIndexVsExcludeDirMap(String prefix, Map<Integer, String> dirMap, String list)
    {
        Map<Integer, List<String>> map = new LinkedHashMap<Integer, List<String>>();
        for (String entry : list.split(",")) {
            int colon = entry.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            try {
                Integer i = Integer.valueOf(entry.substring(0, colon).trim());
                if (dirMap.containsKey(i)) {
                    List<String> l = map.get(i);
                    if (l == null) {
                        l = new ArrayList<String>();
                        map.put(i, l);
                    }
                    l.add((prefix == null ? "" : prefix) + entry.substring(colon + 1).trim());
                }
            }
            catch (NumberFormatException e) {
                // not an index: skipped
            }
        }
        return map;
    }

    /** Adding the failover address is not done on a single server: non-zero (failed). */
    public int addIP(String ip, String ifName, String netMask)
    {
        return 1;
    }

    /** Deleting the failover address is not done on a single server: non-zero (failed). */
    public int deleteIP(String ip)
    {
        return 1;
    }

    public boolean ping(String ip)
    {
        return IPHandler.ping(ip);
    }

    static boolean reachable(String ip)
    {
        try {
            return ip != null && InetAddress.getByName(ip).isReachable(3000);
        }
        catch (Exception e) {
            return false;
        }
    }
}
