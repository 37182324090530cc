/*
 * Turns the interface utilisation report into a traffic report: values are shown as formatted
 * speeds, and the SQL template's column placeholders become bit-rate expressions. The constructor
 * clears trafficUtil, while getPageDef, getHeaders and getInitialPart supply this report's page,
 * columns and query text.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class IntfTraffic extends IntfUtilisation {
	OpManagerUtil opmUtil = OpManagerUtil.getInstance();

	public IntfTraffic() {
		this.trafficUtil = false;
	}

	@Override
	protected Object round(float utilVal) {
		return opmUtil.getFormattedIfSpeed(utilVal);
	}

	@Override
	protected String getPageDef() {
		return "intfTraffic";
	}
	
	/**
	 * Replaces $rcvColumn and $transColumn with octets*8*1000/DELTATIME expressions and $avgColumn
	 * with their sum; $startTime and $endTime become the report bounds as timestamps. For example,
	 * 500 INOCTETS with a DELTATIME of 1000 gives 500*8*1000/1000 = 4000. MSSQL casts to
	 * decimal(19,0), other databases to numeric.
	 */
	@Override
	protected String getInitialPart(ReportParams params, String initBlock){
    	if(DBTYPE.equalsIgnoreCase("MSSQL")){
			return  opmUtil.findAndReplaceAll(
					opmUtil.findAndReplaceAll(
					opmUtil.findAndReplaceAll(
					opmUtil.findAndReplaceAll(
					opmUtil.findAndReplaceAll(initBlock, "\\$avgColumn", "CAST(INOCTETS As decimal(19,0))*8*1000/(DELTATIME)+CAST(OUTOCTETS As decimal(19,0))*8*1000/(DELTATIME)"), 
					"\\$rcvColumn", "CAST(INOCTETS As decimal(19,0))*8*1000/(DELTATIME)"), 
					"\\$transColumn", "CAST(OUTOCTETS As decimal(19,0))*8*1000/(DELTATIME)"), 
					"\\$startTime", new OpManagerTimeStamp(params.time.startTime).toString()), 
					"\\$endTime", new OpManagerTimeStamp(params.time.endTime).toString());
		}
		
    	return opmUtil.findAndReplaceAll(
				opmUtil.findAndReplaceAll(
				opmUtil.findAndReplaceAll(
				opmUtil.findAndReplaceAll(
				opmUtil.findAndReplaceAll(initBlock, "\\$avgColumn", "CAST(INOCTETS As numeric)*8*1000/(DELTATIME)+CAST(OUTOCTETS As numeric)*8*1000/(DELTATIME)"), 
				"\\$rcvColumn", "CAST(INOCTETS As numeric)*8*1000/(DELTATIME)"), 
				"\\$transColumn", "CAST(OUTOCTETS As numeric)*8*1000/(DELTATIME)"), 
				"\\$startTime", new OpManagerTimeStamp(params.time.startTime).toString()), 
				"\\$endTime", new OpManagerTimeStamp(params.time.endTime).toString());
    }

	@Override
	protected ArrayList getHeaders() {
		return new ArrayList<String>(
			Arrays.asList(
				new String[] {
					NmsUtil.GetString("webclient.reports.tags.DeviceName"),
					NmsUtil.GetString("webclient.topo.interfaceName"),
					NmsUtil.GetString("webclient.devices.details.inSpeed"),
					NmsUtil.GetString("webclient.reports.tags.rxtraffic"),
					NmsUtil.GetString("webclient.devices.intftypes.outSpeed"),
					NmsUtil.GetString("webclient.reports.tags.txtraffic"),
				}
			)
		);
	}

}
