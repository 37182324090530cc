/* Stand-in for the storage add-on's summary report data: the add-on is not installed, so there are no arrays or libraries. */
package com.me.opstor.integration.dao.report;

import java.util.ArrayList;
import java.util.List;

public class SummaryReportDaoImpl implements SummaryReportDao {
    public List<List> getRaidDetails(String userName) {
        return new ArrayList<List>();
    }

    public List<List> getLibraryDetails(String userName) {
        return new ArrayList<List>();
    }
}
