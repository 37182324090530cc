/*
 * Sets up a table report of call paths ranked by packet loss. initQueries names the report and PDF
 * and fetches the table query from IpslaQueryGenerator, capped at limit rows. initTableProps lays
 * out source, destination and min, max and average columns shown as percentages.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

public class IpslaTopCallPathsByPacketLoss extends IpslaReportObject {
	/**
	 * Row cap handed to the query; the no-argument constructor keeps 10.
	 */
	int limit=10;
	public IpslaTopCallPathsByPacketLoss(TimeObject timeRange,int rowLimit) {
		super(timeRange);
		limit=rowLimit;
	}
	
	public IpslaTopCallPathsByPacketLoss() {
		reportId=TOP_CALLPATHS_BY_PACKETLOSS;
	}
	
	public void initQueries() {
		reportId = TOP_CALLPATHS_BY_PACKETLOSS;
		pdfName= reportId;
		IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();
		tableDataQueryMap = queryGenerator.getTopCallPathsByPacketLoss(timeObject,limit,null,this);		
	}

	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title= NmsUtil.GetString("webclient.ipsla.reports.toppl");
		// timeObject must be set before this runs; dataIntervalTitle stays empty.
		tableObj.subTitle=timeObject.subTitle;
		
		tableObj.columnNames =new String[]{NmsUtil.GetString("webclient.ipsla.voipDashboard.Source"),NmsUtil.GetString("webclient.ipsla.rttDashboard.Destination"),NmsUtil.GetString("ipsla.reports.min"),NmsUtil.GetString("ipsla.reports.max"),NmsUtil.GetString("ipsla.reports.avg")};
		tableObj.columnKeys = new String[]{"SOURCENAME","TARGETNAME","minVal","maxVal","avgVal"};
		tableObj.columnUnits=new String[]{"","","%","%","%"};
		// Five status keys match the five column keys; the source, maximum and average columns are
		// the ones that get a status.
		tableObj.colStatusKeys=new String[] {"Status","","","maxValStatus","Status"};
	}
}
