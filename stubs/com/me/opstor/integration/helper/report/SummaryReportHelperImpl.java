/* Stand-in for the storage add-on's summary report helper: the add-on is not installed, so there are no switches and no disks. */
package com.me.opstor.integration.helper.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SummaryReportHelperImpl implements SummaryReportHelper {
    public List<List> getSwitchSummary(String userName) {
        return new ArrayList<List>();
    }

    public List getDiskSummaryList(String userName) {
        return new ArrayList();
    }

    /** "totalDisks": none. */
    public Map<String, Integer> getDiskSummaryListForOverview(String userName) {
        Map<String, Integer> info = new HashMap<String, Integer>();
        info.put("totalDisks", 0);
        return info;
    }

    /** No disks, so no severity has any. */
    public List getDiskCountBySeverity(String userName) {
        return new ArrayList();
    }
}
