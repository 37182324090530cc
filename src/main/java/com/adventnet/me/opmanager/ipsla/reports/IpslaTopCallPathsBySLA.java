package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

/**
 * This is the table report of the Echo call paths ranked by the share of their operations over the
 * RTT threshold (SLA violations), with at most "limit" rows, 10 by default.
 */
public class IpslaTopCallPathsBySLA extends IpslaReportObject {
	/**
	 * The no-argument constructor keeps this default of 10; the other constructor replaces it with
	 * rowLimit as given.
	 */
	int limit=10;
	public IpslaTopCallPathsBySLA(TimeObject timeRange,int rowLimit) {
		super(timeRange);
		limit=rowLimit;
	}

	public IpslaTopCallPathsBySLA() {
		reportId=TOP_CALLPATHS_BY_SLA;
	}

	/**
	 * reportId is set again here because the other constructor never sets it, and the PDF name
	 * follows it.
	 */
	public void initQueries() {
		reportId = TOP_CALLPATHS_BY_SLA;
		pdfName= reportId;
		IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();
		tableDataQueryMap = queryGenerator.getTopCallPathsBySLA(timeObject,limit,null,this);
	}

	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title= NmsUtil.GetString("ipsla.reports.rttThresholdVoilation");
		tableObj.subTitle=timeObject.subTitle;
		tableObj.dataIntervalTitle=NmsUtil.GetString("ipsla.wan.dataIntervalTitle");
		// The status is 3 when some operations were over the threshold and 1 when none were.
		tableObj.columnNames = new String[]{NmsUtil.GetString("webclient.ipsla.voipDashboard.Source"),NmsUtil.GetString("webclient.ipsla.rttDashboard.Destination"),NmsUtil.GetString("webclient.ipsla.allnodes.avg.rtt"),NmsUtil.GetString("webclient.ipsla.reports.slaviol")};
		// columnNames, columnKeys, columnUnits and colStatusKeys are parallel arrays of four
		// entries in this order, so all four must change together.
		tableObj.columnKeys = new String[]{"SOURCENAME","TARGETNAME","AVERAGE","OVERTHRESHOLDPERC"};

		String msec = NmsUtil.GetString("webclient.ipsla.rttDashboard.msec");
		// OVERTHRESHOLDPERC is a percentage, so its unit is "%" and not msec.
		tableObj.columnUnits=new String[]{"","",msec,"%"};
		tableObj.colStatusKeys=new String[] {"Status","","","Status"};
	}
}
