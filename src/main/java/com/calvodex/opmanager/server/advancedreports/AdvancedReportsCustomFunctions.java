/*
 * Formats a raw column value for display by function name. TIMESTAMP becomes a formatted time,
 * MAPPOSITION an "x,y" pair passed to getCancatValue, and READABLETIMEFORMAT readable text. Values
 * of zero or less give "NA", and unknown names return the value unchanged.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;

public class AdvancedReportsCustomFunctions {

	public static Object customFunctions(String functionName, Object columnValue) {
		switch (functionName) {
			case "TIMESTAMP": {
				if (Long.parseLong(columnValue.toString()) <= 0) {
					return "NA";
				} else {
					return ReportUtil.getInstance().formatDefaultTime(Long.parseLong(columnValue.toString()));
				}
			}
			case "MAPPOSITION": {
				String posArr[] = null;
				posArr = columnValue.toString().split(",");
				if (posArr != null) {
					return String.valueOf(APIDBUtil.getInstance().getCancatValue(Integer.valueOf(posArr[0]), Integer.valueOf(posArr[1])));
				}
			}
			case "READABLETIMEFORMAT": {
				long columnValueInLong = Long.parseLong(columnValue.toString());
				if(columnValueInLong <= 0l) {
					return "NA";
				} else {
					// The value is in milliseconds, so 90000 becomes 90 seconds before formatting.
					return AdvReportsMonitorsDataUtil.convertSecondsToReadableFormat(columnValueInLong/1000);
				}
			}
		}
		return columnValue;
	}	
}
