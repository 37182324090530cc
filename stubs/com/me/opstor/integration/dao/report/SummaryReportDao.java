/* Stand-in for the storage add-on's summary report data. */
package com.me.opstor.integration.dao.report;

import java.util.List;

public interface SummaryReportDao {
    List<List> getRaidDetails(String userName);

    List<List> getLibraryDetails(String userName);
}
