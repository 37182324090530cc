/*
 * Sets up a table report of call paths ranked by jitter for a time range. initQueries names the
 * report, uses that name as the PDF name and asks IpslaQueryGenerator for the table query, capped
 * at limit rows. initTableProps gives the table source, destination and min, max and average
 * columns in milliseconds. Status colouring is set for the source, maximum and average columns.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

public class IpslaTopCallPathsByJitter extends IpslaReportObject {
	/**
	 * Row cap handed to the query; the no-argument constructor keeps 10.
	 */
	int limit=10;
	public IpslaTopCallPathsByJitter(TimeObject timeRange,int rowLimit) {
		super(timeRange);
		limit=rowLimit;
	}
	
	public IpslaTopCallPathsByJitter() {
		reportId=TOP_CALLPATHS_BY_JITTER;
	}
	
	public void initQueries() {
		reportId = TOP_CALLPATHS_BY_JITTER;		
		pdfName= reportId;
		IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();
		tableDataQueryMap = queryGenerator.getTopCallPathsByJitter(timeObject,limit,null,this);		
	}

	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = NmsUtil.GetString("webclient.ipsla.reoprts.topjitter");
		// timeObject must be set before this runs. No dataIntervalTitle is set here, so it stays
		// empty.
		tableObj.subTitle = timeObject.subTitle;
		
		tableObj.columnNames = new String[]{NmsUtil.GetString("webclient.ipsla.voipDashboard.Source"),NmsUtil.GetString("webclient.ipsla.rttDashboard.Destination"),NmsUtil.GetString("ipsla.reports.min"),NmsUtil.GetString("ipsla.reports.max"),NmsUtil.GetString("ipsla.reports.avg")};
		tableObj.columnKeys = new String[]{"SOURCENAME","TARGETNAME","minVal","maxVal","avgVal"};

		String msec = NmsUtil.GetString("webclient.ipsla.rttDashboard.msec");
		tableObj.columnUnits=new String[]{"","",msec,msec,msec};
		// Five status keys match the five column keys, so getColumnStatus yields a status per
		// cell; the empty entries leave destination and minimum without one.
		tableObj.colStatusKeys=new String[] {"Status","","","maxValStatus","Status"};
	}
}
