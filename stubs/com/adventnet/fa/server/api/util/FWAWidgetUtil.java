/* Stand-in for the firewall-analyser add-on's widgets: the add-on is not installed, so its overviews hold no data. */
package com.adventnet.fa.server.api.util;

import java.util.HashMap;
import java.util.Map;

public class FWAWidgetUtil {
    private static final FWAWidgetUtil INSTANCE = new FWAWidgetUtil();

    public static FWAWidgetUtil getInstance() {
        return INSTANCE;
    }

    public Map getFWAOverviewMap(long userID) {
        return new HashMap();
    }

    /** "devCount": no firewall's logs are analysed (the caller shows its sample page for 0); no blocked URLs. */
    public Map getOPMTabDetails(Long loginID) {
        Map details = new HashMap();
        details.put("devCount", 0);
        return details;
    }
}
