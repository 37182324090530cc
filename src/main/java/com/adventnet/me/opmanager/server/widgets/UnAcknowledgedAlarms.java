/*
 * Lists alarms that are still unacknowledged by reusing RecentAlarmWidget with all set and
 * replacing only its WHERE clause.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;

public class UnAcknowledgedAlarms extends RecentAlarmWidget {

	public UnAcknowledgedAlarms() {
		this.all = true;
		editPage = "editAllAlarms";
	}

	@Override
	protected String getCriteria(WidgetParams params) {
		StringBuffer criteriaBuf = new StringBuffer();
		// The time block on MODTIME comes first, so the fixed conditions and the product filter
		// join it with AND.
		criteriaBuf.append(" WHERE ").append(ReportUtil.getTimeBlock(params, "MODTIME"));
		criteriaBuf.append(" AND AL.WHO='Unacknowledge' AND  AL.SEVERITY !=5");
		String productFilter = AlarmApiUtil.getInstance().getProductFilterAlertQuery("AL");
		// An empty product filter adds nothing, which avoids a dangling AND.
		if(!productFilter.equals("")) {
			criteriaBuf.append(" AND ").append(productFilter);
		}
		return criteriaBuf.toString();
	}

}
