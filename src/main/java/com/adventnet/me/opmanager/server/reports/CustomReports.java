/*
 * Report data source whose data is a map loaded by CustomReportUtil for the report ID and user
 * name; copying needs no extra work.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.persistence.DataObject;

import java.util.Map;

public class CustomReports implements ReportDataSource {
	/**
	 * Builds the report response for the given input parameters
	 */
	@Override
	public ReportResponse generateReport(ReportParams params) {
		ReportResponse toRet = new ReportResponse();
		toRet.reportData = generateReport(params, toRet);;
		return toRet;
	}
	public Object generateReport(ReportParams params, ReportResponse toRet) {
		// params.reportID must be non-null, since toString is called on it.
		Map map = CustomReportUtil.getInstance().getdata(params.reportID.toString(), params.userName);
		return map;
	}
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
		return true;
	}
}
