/*
 * Sets up the recent-alarm widget to list all alarms in the chosen time window, with opClear set
 * and the editAllAlarms edit page.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;

public class AllAlarmsView extends RecentAlarmWidget {

    public AllAlarmsView() {
        all = true;
        editPage = "editAllAlarms";
        opClear = "true";
    }

    @Override
    protected String getCriteria(WidgetParams params) {
        // The time block on MODTIME is always present; the product filter for alias AL is added
        // with AND only when it is not empty.
        String criteria = " WHERE "
                + ReportUtil.getTimeBlock(params, "MODTIME");

		String productFilter = AlarmApiUtil.getInstance().getProductFilterAlertQuery("AL");
		if (!productFilter.equals("")) {
			criteria += " AND " + productFilter;
		}

        return criteria;
    }
}
