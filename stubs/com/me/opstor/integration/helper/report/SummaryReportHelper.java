/* Stand-in for the storage add-on's summary report helper. */
package com.me.opstor.integration.helper.report;

import java.util.List;
import java.util.Map;

public interface SummaryReportHelper {
    List<List> getSwitchSummary(String userName);

    List getDiskSummaryList(String userName);

    Map<String, Integer> getDiskSummaryListForOverview(String userName);

    /** The user's disks counted by severity, as the entries of a pie chart. */
    List getDiskCountBySeverity(String userName);
}
