package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

/**
 * This is the table report of the Echo call paths ranked by their average round-trip time, with at
 * most "limit" rows, 10 by default.
 */
public class IpslaTopCallPathsByRTT extends IpslaReportObject {
	/**
	 * The no-argument constructor keeps this default of 10; the other constructor replaces it with
	 * rowLimit as given.
	 */
	int limit=10;
	public IpslaTopCallPathsByRTT(TimeObject timeRange,int rowLimit) {
		super(timeRange);
		limit=rowLimit;
	}

	public IpslaTopCallPathsByRTT() {
		reportId=TOP_CALLPATHS_BY_RTT;
	}

	/**
	 * reportId is set again here because the other constructor never sets it, and the PDF name
	 * follows it.
	 */
	public void initQueries() {
		reportId = TOP_CALLPATHS_BY_RTT;
		pdfName= reportId;
		IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();
		tableDataQueryMap = queryGenerator.getTopCallPathsByRTT(timeObject,limit,null,this);
	}

	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title= NmsUtil.GetString("webclient.ipsla.allnodes.rttime");
		tableObj.subTitle=timeObject.subTitle;
		tableObj.dataIntervalTitle=NmsUtil.GetString("ipsla.wan.dataIntervalTitle");
		// The query names the columns MINLATENCY, MAXLATENCY and AVERAGE; the row status is the
		// average against the RTT thresholds of the path.
		tableObj.columnNames = new String[]{NmsUtil.GetString("webclient.ipsla.voipDashboard.Source"),NmsUtil.GetString("webclient.ipsla.rttDashboard.Destination"),NmsUtil.GetString("webclient.ipsla.allnodes.min.rtt"),NmsUtil.GetString("webclient.ipsla.allnodes.max.rtt"),NmsUtil.GetString("webclient.ipsla.allnodes.avg.rtt")};
		// columnNames, columnKeys, columnUnits and colStatusKeys are parallel arrays, one entry
		// per column in this order, so all four must change together.
		tableObj.columnKeys = new String[]{"SOURCENAME","TARGETNAME","MINLATENCY","MAXLATENCY","AVERAGE"};

		String msec = NmsUtil.GetString("webclient.ipsla.rttDashboard.msec");
		tableObj.columnUnits=new String[]{"","",msec,msec,msec};
		// The status is shown on the Source and average columns; an empty key gives that column no
		// status.
		tableObj.colStatusKeys=new String[] {"status","","","","status"};
	}
}
