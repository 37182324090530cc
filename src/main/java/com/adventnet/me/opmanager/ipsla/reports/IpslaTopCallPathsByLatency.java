/*
 * Sets up a table report of call paths ranked by latency. initQueries names the report, reuses the
 * name for the PDF and asks IpslaQueryGenerator for the table query, capped at limit rows.
 * initTableProps lays out source, destination and min, max and average columns in milliseconds.
 * Status colouring is set for the source, maximum and average columns.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

public class IpslaTopCallPathsByLatency extends IpslaReportObject {
	/**
	 * Row cap handed to the query; the no-argument constructor keeps 10.
	 */
	int limit=10;
	public IpslaTopCallPathsByLatency(TimeObject timeRange,int rowLimit) {
		super(timeRange);
		limit=rowLimit;
	}
	
	public IpslaTopCallPathsByLatency() {
		reportId=TOP_CALLPATHS_BY_LATENCY;
	}
	
	public void initQueries() {
		reportId = TOP_CALLPATHS_BY_LATENCY;
		pdfName= reportId;
		IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();
		tableDataQueryMap = queryGenerator.getTopCallPathsByLatency(timeObject,limit,null,this);		
	}

	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title= NmsUtil.GetString("webclient.ipsla.reports.toplatency");
		// timeObject must be set before this runs. dataIntervalTitle is not set and stays empty.
		tableObj.subTitle=timeObject.subTitle;
		tableObj.columnNames = new String[]{NmsUtil.GetString("webclient.ipsla.voipDashboard.Source"),NmsUtil.GetString("webclient.ipsla.rttDashboard.Destination"),NmsUtil.GetString("ipsla.reports.min"),NmsUtil.GetString("ipsla.reports.max"),NmsUtil.GetString("ipsla.reports.avg")};
		tableObj.columnKeys = new String[]{"SOURCENAME","TARGETNAME","minVal","maxVal","avgVal"};

		String msec = NmsUtil.GetString("webclient.ipsla.rttDashboard.msec");
		tableObj.columnUnits=new String[]{"","",msec,msec,msec};
		// Five status keys match the five column keys, which getColumnStatus requires; empty
		// entries give destination and minimum no status.
		tableObj.colStatusKeys=new String[] {"Status","","","maxValStatus","Status"};
	}
}
