/*
 * Sets up a table report of call paths ranked by availability. initQueries names the report and
 * asks IpslaQueryGenerator for the table query, using the time range and row limit. initTableProps
 * gives the table three columns (source, destination, availability in percent), and a status for
 * the first and third.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

public class IpslaTopCallPathsByAvailability extends IpslaReportObject {
	/**
	 * Row cap handed to the query; the no-argument constructor keeps 10.
	 */
	int limit=10;
	public IpslaTopCallPathsByAvailability(TimeObject timeRange,int rowLimit) {
		super(timeRange);
		limit=rowLimit;
	}
	
	public IpslaTopCallPathsByAvailability() {
		reportId=TOP_CALLPATHS_BY_AVAILABILITY;
	}
	
	public void initQueries() {
		reportId = TOP_CALLPATHS_BY_AVAILABILITY;
		pdfName= reportId;
		IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();
		tableDataQueryMap = queryGenerator.getRTTTopAvailabilityQry(timeObject,limit,null,this);		
	}

	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title= NmsUtil.GetString("webclient.ipsla.reports.topAvail");
		// Reads timeObject.subTitle, so the inherited time range must be set before this runs.
		tableObj.subTitle=timeObject.subTitle;
		tableObj.dataIntervalTitle=NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

		tableObj.columnNames = new String[]{NmsUtil.GetString("webclient.ipsla.voipDashboard.Source"),NmsUtil.GetString("webclient.ipsla.rttDashboard.Destination"),NmsUtil.GetString("webclient.ipsla.allnodes.availability")};
		tableObj.columnKeys = new String[]{"SOURCENAME","TARGETNAME","Availability"};
		tableObj.columnUnits=new String[]{"","","%"};
		// The empty middle key gives the destination column a blank status; this report uses
		// lowercase "status" where the other reports use "Status".
		tableObj.colStatusKeys=new String[] {"status","","status"};
	}
}
