/* Stand-in for the storage add-on's summary report helper. */
package com.me.opstor.integration.helper.report;

import java.util.List;
import java.util.Map;

public interface SummaryReportHelper {
    List<List> getSwitchSummary(String userName);

    List getDiskSummaryList(String userName);

    Map<String, Integer> getDiskSummaryListForOverview(String userName);
}
