/*
 * Builds the chassis power-consumption chart for UCS reports. getChassisPowerConsumptionChart gets
 * power rows from getChassisVoltage, stores them back into the caller's props map under "data",
 * wraps them in an IpslaReportChartObject together with the session and response writer, and
 * applies display settings before returning the chart's attributes. getChassisVoltage takes the
 * chassis from the "chassisDO" entry and reads every dynamic ChassisPowerStats table covering the
 * "timeObject" window. The private setters configure line, area or stacked-area layouts, mainly
 * differing in chartType; initSnapshotChartProps applies the area layout. Report windows come from
 * a ReportParams or from a period code.
 */
package com.adventnet.me.opmanager.server.ucs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.ipsla.reports.IpslaReportChartObject;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.awt.Color;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UCSReportUtil {
	
	private UCSDeviceUtil util = null;
	/**
	 * Period code read by getIimeObject; any other value currently produces the same window.
	 */
	public static final int LAST_12_HOURS = 0;
	
	public UCSReportUtil() {
		util = UCSDeviceUtil.getInstance();
	}
	
	/**
	 * props must already hold a TimeObject under "timeObject" and a DataObject under "chassisDO";
	 * the map is changed in place by adding the fetched list under "data".
	 */
	public Map getChassisPowerConsumptionChart(HttpServletRequest request,HttpServletResponse response, Map props) throws Exception{
		HttpSession session = request.getSession();
		List data = getChassisVoltage(props);
		props.put("data",data);
		IpslaReportChartObject chartObjSD= new IpslaReportChartObject(data,(TimeObject)props.get("timeObject"),session,response.getWriter());
		initSnapshotChartProps(chartObjSD);
		
		return chartObjSD.getAttributes();
	}
	
	
	/**
	 * Returns one Properties per stats row, or an empty list when the DataObject has no
	 * ChassisDetails row. Only the first chassis row is used, even if several are present.
	 */
	public List getChassisVoltage(Map props) throws DataAccessException {
		List data = new ArrayList();
		DataObject dataObj = (DataObject)props.get("chassisDO");
		
		Iterator<Row> ite = dataObj.getRows("ChassisDetails");
		if(!ite.hasNext()) {
			return data;
		}
		Row chassis = ite.next();
		Long chassisID = (Long)chassis.get("CHASSIS_ID");
		String chassisName = chassis.get("NAME").toString();
		TimeObject timeObject = (TimeObject)props.get("timeObject");
		
		// Start and end are passed as epoch milliseconds so the handler can pick the per-period
		// tables that overlap the window.
		List<String> tablesList = DynamicTableHandler.getInstance().getTables("ChassisPowerStats", timeObject.startTime.getTime(), timeObject.endTime.getTime());
		
		// Rows are appended table by table in the order the handler returns them; no sorting is
		// done here.
		for (String chassisPowerStats : tablesList) {
			SelectQueryImpl selQuery = new SelectQueryImpl(new Table(chassisPowerStats));
			selQuery.addSelectColumn(new Column(chassisPowerStats,"*"));
			
			Criteria crit = new Criteria(new Column(chassisPowerStats, "CHASSIS_ID"), chassisID, QueryConstants.EQUAL);
			// Both time bounds are strict, so a sample stamped exactly at startTime or endTime is
			// left out; with a 10:00 to 22:00 window, a 10:00 sample is skipped.
			crit = crit.and(new Criteria(new Column(chassisPowerStats, "COLLECTIONTIME"), timeObject.endTime, QueryConstants.LESS_THAN));
			crit = crit.and(new Criteria(new Column(chassisPowerStats, "COLLECTIONTIME"), timeObject.startTime, QueryConstants.GREATER_THAN));
			
			selQuery.setCriteria(crit);
			DataObject powerStatsDO = DataAccess.get(selQuery);
			
			// The iterator variable is reused for the stats rows; the chassis row was already
			// consumed above.
			ite = powerStatsDO.getRows(chassisPowerStats);
			while(ite.hasNext()){
					Row row = ite.next();
					Properties props1 = new Properties();
		  			props1.put("collectionTime",row.get("COLLECTIONTIME"));
		  			// Each float reading is truncated toward zero by longValue, so 245.9 watts is
		  			// stored as 245. A null in any of these columns fails the unboxing with a
		  			// NullPointerException.
		  			props1.put("inputPower", ((Float) row.get("INPUTPOWER")).longValue());
		  			props1.put("inputPowerMin", ((Float) row.get("INPUTPOWERMIN")).longValue());
		  			props1.put("inputPowerMax", ((Float) row.get("INPUTPOWERMAX")).longValue());
		  			props1.put("inputPowerAvg", ((Float) row.get("INPUTPOWERAVG")).longValue());
		  			props1.put("outputPower", ((Float) row.get("OUTPUTPOWER")).longValue());
		  			props1.put("outputPowerMin", ((Float) row.get("OUTPUTPOWERMIN")).longValue());
		  			props1.put("outputPowerMax", ((Float) row.get("OUTPUTPOWERMAX")).longValue());
		  			props1.put("outputPowerAvg", ((Float) row.get("OUTPUTPOWERAVG")).longValue());
		  			data.add(props1);
			}
		}
		return data;
	}
	
	/**
	 * Only the area layout is applied; the line and stacked-area setters are not called from here.
	 */
	public void initSnapshotChartProps(IpslaReportChartObject chart) {
		
		setAreaChartDetails(chart);
	}
	
	/**
	 * Line layout (chartType 0): same keys, labels and size as the area layout, but no title,
	 * subtitle or series colors.
	 */
	private void setLineChartDetails(IpslaReportChartObject chart) {
		chart.xAxisKey 			= NmsUtil.GetString("webclient.devices.ucs.chassis.collectiontime");
		chart.yAxisKey 			= NmsUtil.GetString("webclient.devices.ucs.chassis.inputpower");
		chart.xAxisLabel 		= NmsUtil.GetString("webclient.devices.ucs.chassis.timeinminutes");
		chart.yAxisLabel 		= NmsUtil.GetString("webclient.devices.ucs.chassis.powerconsumptioninwatts");
		chart.width 			= 550;
		chart.height 			= 300;
		chart.yAxisKeys = new String[]{"inputPower","outputPower"};//Y-axis
		chart.yAxisDispNames = new String[]{"INPUTPOWER","OUTPOWER"};
		chart.chartType = 0;
	}
	
	/**
	 * Area layout (chartType 1) with title, subtitle, axis text from resource keys, a 550x300 size
	 * and one series each for inputPower and outputPower.
	 */
	private void setAreaChartDetails(IpslaReportChartObject chart){
		chart.title 			= NmsUtil.GetString("webclient.devices.ucs.chassis.powerconsumption");
		chart.subTitle 			= NmsUtil.GetString("webclient.devices.ucs.chassis.voltagegraph");
		chart.xAxisKey 			= NmsUtil.GetString("webclient.devices.ucs.chassis.collectiontime");
		chart.yAxisKey 			= NmsUtil.GetString("webclient.devices.ucs.chassis.inputpower");
		chart.xAxisLabel 		= NmsUtil.GetString("webclient.devices.ucs.chassis.timeinminutes");
		chart.yAxisLabel 		= NmsUtil.GetString("webclient.devices.ucs.chassis.powerconsumptioninwatts");
		chart.width 			= 550;
		chart.height 			= 300;
		chart.yAxisKeys = new String[]{"inputPower","outputPower"};//Y-axis
		chart.yAxisDispNames = new String[]{"INPUTPOWER","OUTPOWER"};
		chart.chartType = 1;
		
		Color[] yAxisColors = new Color[2];
		int red = 12;
		int green = 78;
		int blue=165;
		Color cAxis1 = new Color(red, green, blue);
		
		red = 15;
		green = 138;
		blue=73;
		Color cAxis2 = new Color(red, green, blue);
		
		red = 246;
		green = 95;
		blue=40;
		Color cAxis3 = new Color(red, green, blue);
		
		red = 250;
		green = 27;
		blue=20;
		Color cAxis4 = new Color(red, green, blue);
		
		red = 23;
		green = 105;
		blue=101;
		Color cAxis5 = new Color(red, green, blue);
		
		red = 156;
		green = 0;
		blue=0;
		Color cAxis6 = new Color(red, green, blue);
		
		red = 225;
		green = 18;
		blue=96;
		Color cAxis7 = new Color(red, green, blue);
		
		red = 255;
		green = 143;
		blue=24;
		Color cAxis8 = new Color(red, green, blue);
		
		// Only two colors are stored, matched by index to yAxisKeys: orange for inputPower, blue
		// for outputPower.
		yAxisColors[0] = cAxis8;
		yAxisColors[1] = new Color(48, 118, 214);
		
		chart.yAxisSeriesColors = yAxisColors;
		
	}
	/**
	 * Stacked-area layout (chartType 7); legendName and stackedChartId both point at the
	 * inputPower key.
	 */
	private void setStackedAreaChartDetails(IpslaReportChartObject chart){
		chart.title 			= NmsUtil.GetString("webclient.devices.ucs.chassis.powerconsumption");
		chart.subTitle 			= NmsUtil.GetString("webclient.devices.ucs.chassis.voltagegraph");
		chart.xAxisKey 			= NmsUtil.GetString("webclient.devices.ucs.chassis.collectiontime");
		chart.yAxisKey 			= NmsUtil.GetString("webclient.devices.ucs.chassis.inputpower");
		chart.xAxisLabel 		= NmsUtil.GetString("webclient.devices.ucs.chassis.timeinminutes");
		chart.yAxisLabel 		= NmsUtil.GetString("webclient.devices.ucs.chassis.powerconsumptioninwatts");
		chart.width 			= 550;
		chart.height 			= 300;
		chart.yAxisKeys = new String[]{"inputPower","outputPower"};//Y-axis
		chart.yAxisDispNames = new String[]{"INPUTPOWER","OUTPOWER"};
		chart.chartType = 7;
		chart.legendName = "inputPower";
		chart.stackedChartId = "inputPower";
	}
	
	/**
	 * Converts the millisecond start and end held in params.time into Timestamps for the queries
	 * above.
	 */
	TimeObject getTimeObject(ReportParams params) {
	
		TimeObject timeObj = new TimeObject();
		timeObj.startTime = new Timestamp(params.time.startTime);
		timeObj.endTime = new Timestamp(params.time.endTime);
		return timeObj;
	}

	/**
	 * Every period value, including LAST_12_HOURS, yields IPSLAUtil's last-12-hours window that
	 * includes the current hour.
	 */
	public TimeObject getIimeObject(int period) {
		switch (period) {
			case UCSReportUtil.LAST_12_HOURS:
					IPSLAUtil ipslaUtil = IPSLAUtil.getInstance();
		    		TimeObject timeObject = ipslaUtil.getLast12HrsWithCurrHr();
		    	return timeObject;
			default:
					IPSLAUtil ipslaUtil2 = IPSLAUtil.getInstance();
		    		timeObject = ipslaUtil2.getLast12HrsWithCurrHr();
		    	return timeObject;
		}
		
	}
}
