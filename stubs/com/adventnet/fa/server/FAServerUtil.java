/* Stand-in for the firewall-analyser add-on's server helper: the add-on is not installed, so it has no firewall resources. */
package com.adventnet.fa.server;

import java.util.HashMap;
import java.util.Map;

public class FAServerUtil {
    /** Resource id to resource name: none. */
    public static Map<Long, String> getIdResNameMap() {
        return new HashMap<Long, String>();
    }
}
