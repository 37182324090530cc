/*
 * Sets up a table report of call paths ranked by MOS. initQueries names the report and PDF and
 * fetches the table query from IpslaQueryGenerator, capped at limit rows. initTableProps lays out
 * source, destination and min, max and average columns without units.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

public class IpslaTopCallPathsByMOS extends IpslaReportObject {
	/**
	 * Row cap handed to the query; the no-argument constructor keeps 10.
	 */
	int limit=10;
	public IpslaTopCallPathsByMOS(TimeObject timeRange,int rowLimit) {
		super(timeRange);
		limit=rowLimit;
	}
	
	public IpslaTopCallPathsByMOS() {
		reportId=TOP_CALLPATHS_BY_MOS;
	}
	
	public void initQueries() {
		reportId = TOP_CALLPATHS_BY_MOS;
		pdfName= reportId;
		IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();
		tableDataQueryMap = queryGenerator.getTopCallPathsByMOS(timeObject,limit,null,this);
	}

	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title= NmsUtil.GetString("webclient.ipsla.reports.topmos");
		// timeObject must be set before this runs.
		tableObj.subTitle=timeObject.subTitle;
		
		tableObj.columnNames =new String[]{NmsUtil.GetString("webclient.ipsla.voipDashboard.Source"),NmsUtil.GetString("webclient.ipsla.rttDashboard.Destination"),NmsUtil.GetString("ipsla.reports.min"),NmsUtil.GetString("ipsla.reports.max"),NmsUtil.GetString("ipsla.reports.avg")};
		tableObj.columnKeys = new String[]{"SOURCENAME","TARGETNAME","minVal","maxVal","avgVal"};
		// No columnUnits are set, so the table attributes carry a null unit array. Status goes on
		// the minimum column here rather than the maximum.
		tableObj.colStatusKeys=new String[] {"Status","","minValStatus","","Status"};
	}
}
