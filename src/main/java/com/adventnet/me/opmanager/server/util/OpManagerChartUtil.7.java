package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.chart.StackedBarChart;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.report.ReportingAPI;
import com.adventnet.nms.util.NmsUtil;
import java.awt.Font;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.servlet.http.HttpSession;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.data.CategoryDataset;
import org.jfree.text.TextBlockAnchor;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

/**
 * Builds report chart settings, turns report time-range names into start and end times in epoch
 * milliseconds, and looks up polled-data names and device names in the database.
 */
public class OpManagerChartUtil
{
	private static ReportUtil rep = ReportUtil.getInstance();
	/**
	 * One formatter shared by every caller and every thread; SimpleDateFormat keeps state while it
	 * formats, so calls from two threads at once can garble a report title.
	 */
	private static SimpleDateFormat sdf = rep.getDefaultDateTimeformat();
    
	public static String generateLeastAvailabilityGraph(String[] seriesNames,List dataList,HttpSession session,PrintWriter out,String urlPrefix,int WIDTH,int HEIGHT){
		// Colours are RGB strings and match seriesNames by position: the first series is green and
		// the second is red.
		String[] colors = { "25,225,30","226,7,0"};
		
		HashMap linkMap = new HashMap();
        CategoryDataset dataset = createLeastAvailCategoryDataset(new Properties(), seriesNames, dataList, linkMap, urlPrefix);
		
        String catName = "";
		CategoryAxis catAxis = new CategoryAxis(catName);
        catAxis.setTickLabelFont(new Font("Verdana",Font.PLAIN,9));
        catAxis.setLabelFont(new Font("Verdana",Font.PLAIN,9));
        catAxis.setCategoryMargin( 0.30 );
        // Category labels are turned 30 degrees (-PI/6) and anchored at their top right, so long
        // names slope down to the left instead of overlapping their neighbours.
        CategoryLabelPosition newLabPos=new CategoryLabelPosition(RectangleAnchor.TOP,TextBlockAnchor.TOP_RIGHT,TextAnchor.TOP_RIGHT, -Math.PI / 6.0);
        catAxis.setBottomCategoryLabelPosition(newLabPos);
        
        StackedBarChart stBarChart = new StackedBarChart(null, "Availability(%)", null);
		stBarChart.set3DEffect(true, true);
		stBarChart.setSeriesNames(seriesNames);
		stBarChart.setColors(colors);
		stBarChart.setLegend(null);
		return stBarChart.createChart(session, out, linkMap, dataset, catAxis, WIDTH, HEIGHT);
	}
	/**
	 * Names shorter than 18 characters come back unchanged. Longer ones keep 15 characters plus
	 * "...", so the result is always at most 18 characters.
	 */
	public String getShortName(String name){
		if(name.length()<18)
			return name;
		return name.substring(0,15)+"...";
	}
	
	/**
	 * This writes into reqProp directly rather than into a copy, so the caller's Properties gain
	 * StartTime, EndTime, Instance and PollDataKey. Any exception is printed and the method
	 * returns null.
	 */
	public Properties getChartInfoProperties(String nameOfTheMO,String Instance,Properties reqProp,String domainRange,Properties timeProp){
		try{
			
			String MOname = nameOfTheMO.toLowerCase().trim();
		Properties nProps = reqProp;
		Date startDateSel = new Date();
		Date endDateSel = new Date();
		if(domainRange != null && domainRange.equalsIgnoreCase("CUSTOM")){
		// NewPeriodRanges means startTime and endTime already hold epoch milliseconds and are
		// copied as they are; otherwise they are date strings that have to be parsed.
		if(timeProp.getProperty("NewPeriodRanges") != null)
		{
			nProps.setProperty("StartTime",timeProp.getProperty("startTime"));
			nProps.setProperty("EndTime",timeProp.getProperty("endTime"));
		}else{
			startDateSel = parseAndSetDate(startDateSel,(String)timeProp.getProperty("startTime"));
			endDateSel = parseAndSetDate(endDateSel,(String)timeProp.getProperty("endTime"));
			nProps.setProperty("StartTime",startDateSel.getTime()+"");
			nProps.setProperty("EndTime",endDateSel.getTime()+"");
		}

		}else{
			Properties timeGraph = getTimeForGraph(domainRange);
			nProps.setProperty("StartTime",timeGraph.getProperty("startTime"));
			nProps.setProperty("EndTime",timeGraph.getProperty("endTime"));
		}
		
		String info = nProps.getProperty("name");
		String PollDataKey = "";
		// The "stat" entry gets a fixed OID. Every other entry takes its OID from the "oid"
		// property. PollDataKey is name, managed object and OID joined by tabs.
		if(info.equals("stat")){
			nProps.setProperty("Instance",Instance);
			PollDataKey = info+"\t"+MOname+"\t2.2.1.16";
			nProps.setProperty("PollDataKey",PollDataKey);
		}else
		{
			if (Instance != null) {
				if (Instance.equals("CPUUSAGE") || Instance.equals("RAMUSAGE") || Instance.equals("DISKUSAGE")) {
					nProps.setProperty("Instance", Instance);
				} else {
					nProps.setProperty("Instance", Instance);
				}
			}
			
			
			PollDataKey = info+"\t"+MOname+"\t"+nProps.getProperty("oid");
			nProps.setProperty("PollDataKey",PollDataKey);
		}
		
		
		return nProps;
		}catch(Exception e){e.printStackTrace();}
		return null;
	}
	
	private Properties getDataForPlot(Properties reqProp,int requestid,int temp){
		
			String instance = OpManagerUtil.getInstance().encodeString(reqProp.getProperty("Instance"));
			String startTime = reqProp.getProperty("StartTime");
			String endTime = reqProp.getProperty("EndTime");
			String pollDataKey = reqProp.getProperty("PollDataKey");
		try{
			
 			// StartTime and EndTime must be decimal epoch milliseconds, or Long.parseLong throws
 			// and this returns null.
 			Properties toReturn = ReportingAPI.getInstance().getDataForAgent(instance,pollDataKey, Long.parseLong(startTime), Long.parseLong(endTime), reqProp);
			return toReturn;
		}catch(Exception e){e.printStackTrace();}
		return null;
	}
	
	/**
	 * The result goes back only through chartInfoProps, and only when the second lookup finds a
	 * different name. A first-query match with the expected name changes nothing.
	 */
	public void getPolledDataName(String deviceName, Properties chartInfoProps, String instance)
	{
		String retStr = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		ResultSet rs1 = null;
		PreparedStatement stmt1 = null;
		
		try
		{
			String name = chartInfoProps.getProperty("PolledDataName");
			String oid = chartInfoProps.getProperty("oid");//it will return without appending the instance oid..
			
			String polledData = null;
			String query = "SELECT NAME FROM PolledData where AGENT=? AND OID=?";
			stmt = NmsUtil.relapi.getConnection().prepareStatement(query);
			stmt.setString(1, deviceName);
			stmt.setString(2, oid);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				polledData = rs.getString(1);
			}
			
			if(polledData != null && polledData.equals(name))
			{
				retStr = polledData;
			}
			
			// The first query uses the bare OID. The retry needs the OID with the instance
			// appended, matched together with the policy name.
			oid = OIDDataUtil.getInstance().getInstanceAppendedOID(oid, instance);
			if(retStr == null){//SO WE'LL CHECK ONE MORE TIME WITH oid appended...
				
				query = "SELECT NAME FROM PolledData where AGENT=? AND POLICYNAME=? AND OID=?";
				stmt1 = NmsUtil.relapi.getConnection().prepareStatement(query);
				stmt1.setString(1, deviceName);
				stmt1.setString(2, name);
				stmt1.setString(3, oid);
				rs1 = stmt1.executeQuery();
				if(rs1.next())
				{
					retStr = rs1.getString(1);
					// The retry can match another poll when the requested instance does not exist.
					// In that case the name it found and the appended OID are stored under
					// separate "ForMultiple" keys.
					if(!name.equals(retStr))//CHECK IF RESULTSET IS RETURNING SOME OTHER POLL NAME WHEN THE INPUT INSTANCE JUST DOESN'T EXIST
					{
						chartInfoProps.setProperty("PolledDataNameForMultiple", retStr);
						chartInfoProps.setProperty("oidForMultiple", oid);
					}
					
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally
		{
			// Each close has its own try because any of these can still be null when a query was
			// skipped or failed.
			try{rs.close();}catch(Exception e){}
			try{stmt.close();}catch(Exception e){}
			try{rs1.close();}catch(Exception e){}
			try{stmt1.close();}catch(Exception e){}
		}
		
	}
	
	/**
	 * Returns startTime and endTime in epoch milliseconds, along with the Date strings and a
	 * localized title. A null, empty or "Today" range means midnight today up to now. A range name
	 * that is not recognised keeps start and end both at now, with an empty title.
	 */
	public Properties getTimeForGraph(String domainRange){
		Calendar cal = Calendar.getInstance();
		Properties timeProp = new Properties();
		Date startDate = new Date(System.currentTimeMillis());
		Date endDate = new Date(System.currentTimeMillis());
		String title ="";
		if(domainRange != null && !domainRange.equals("") && !domainRange.equalsIgnoreCase("Today")){
		if(domainRange.equals("onehour")){
			startDate = new Date(endDate.getTime() - 3600L*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.last1hr"), startDate, endDate, sdf);
		}else if(domainRange.equals("twohours")){
			startDate = new Date(endDate.getTime() - 2*3600L*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.last2hrs"), startDate, endDate, sdf);
		}else if(domainRange.equals("fourhours")){
			startDate = new Date(endDate.getTime() -4*3600L*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.last4hrs"), startDate, endDate, sdf);
		}else if(domainRange.equals("sixhours") ){
			startDate = new Date(endDate.getTime() -6*3600L*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.last6hrs"), startDate, endDate, sdf);
        }else if(domainRange.equals("eighthours")){
            startDate = new Date(endDate.getTime() -8*3600L*1000);
            title = getReportTitle(NmsUtil.GetString("webclient.fault.alarmlist.filter.eighthours"), startDate, endDate, sdf);
        }else if(domainRange.equals("twelvehours") || "LAST_12_HOURS".equalsIgnoreCase(domainRange) || "Last 12 hours".equalsIgnoreCase(domainRange)){
			startDate = new Date(endDate.getTime() -12*3600L*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.last12hrs"), startDate, endDate, sdf);
		}else if(domainRange.equals("twfourhours") || "LAST_24_HOURS".equalsIgnoreCase(domainRange) || "Last 24 hours".equalsIgnoreCase(domainRange)){
			startDate = new Date(endDate.getTime() - 24*3600L*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.last24hrs"), startDate, endDate, sdf);
		}else if(domainRange.equalsIgnoreCase("Last_7_Days") || domainRange.equals("WEEK") || "Last 7 days".equalsIgnoreCase(domainRange)){
			startDate = new Date(endDate.getTime() -7L*24*3600*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.topN.last7days"), startDate, endDate, sdf);
		}else if(domainRange.equalsIgnoreCase("Last_30_Days") || domainRange.equals("MONTH") || "Last 30 days".equalsIgnoreCase(domainRange)){
			startDate = new Date(endDate.getTime() -30L*24*3600*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.topN.last30days"), startDate, endDate, sdf);
		}else if(domainRange.equals("Last_60_Days")){
			startDate = new Date(endDate.getTime() -60L*24*3600*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.last60days"), startDate, endDate, sdf);
		}else if(domainRange.equals("Last_90_Days")){
			startDate = new Date(endDate.getTime() -90L*24*3600*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.last90days"), startDate, endDate, sdf);
		}else if(domainRange.equalsIgnoreCase("Yesterday")){
			// Date.setDate with 0 rolls back to the last day of the previous month, so this also
			// works on the 1st.
			int day = startDate.getDate();
			startDate.setDate(day-1);
			startDate = setDate(startDate, 00, 00, 00);
			endDate.setDate(day-1);
			endDate = setDate(endDate, 23, 59, 59);
			title = NmsUtil.GetString("webclient.reports.topN.yesterday")+"("+sdf.format(startDate)+")";
		}else if(domainRange.equals("thisweek") || "THIS_WEEK".equalsIgnoreCase(domainRange) || "This week".equalsIgnoreCase(domainRange)){
			int d = startDate.getDay();
			// d*24*60*60*1000 is done in int arithmetic. It peaks at 6*86,400,000 = 518,400,000 on
			// Saturday, which still fits below Integer.MAX_VALUE.
			long l = d*24*60*60*1000;
			long sTime = startDate.getTime();
			startDate = new Date(sTime - l);
			// setDate's return value is ignored here, so this relies on it changing startDate in
			// place. The Yesterday branch uses the value it returns instead.
			setDate(startDate, 00, 00, 00);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.thisweek"), startDate, endDate, sdf);
		}else if(domainRange.equals("lastweek") || "LAST_WEEK".equalsIgnoreCase(domainRange) || "Last week".equalsIgnoreCase(domainRange)){
			// getDay() is 0 on Sunday, so this moves back to the Saturday before the current week.
			// On Wednesday the 10th it gives 10-3-1 = the 6th.
			endDate.setDate(endDate.getDate()-endDate.getDay()-1);
			// six days before the end date, normalized across month and year boundaries
			startDate = new Date(endDate.getYear(), endDate.getMonth(), endDate.getDate()-6);
			startDate.setHours(00);
			startDate.setMinutes(00);
			startDate.setSeconds(00);
			endDate.setHours(23);
			endDate.setMinutes(59);
			endDate.setSeconds(59);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.lastweek"), startDate, endDate, sdf);
		}else if(domainRange.equals("thismonth")|| "THIS_MONTH".equalsIgnoreCase(domainRange) || "This month".equalsIgnoreCase(domainRange)){
			startDate.setDate(1);
			setDate(startDate,00,00,00);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.thismonth"), startDate, endDate, sdf);
		}else if(domainRange.equalsIgnoreCase("Last_Month") || "Last month".equalsIgnoreCase(domainRange)){
			cal.get(Calendar.MONTH) ;
			// Month -1 in January rolls back to December of the previous year, because Calendar is
			// lenient. The day is set to 1 before the maximum is read, so the next line gets the
			// length of last month.
			cal.set(cal.get( Calendar.YEAR ), cal.get(Calendar.MONTH) - 1, 1, 0, 0 ,0);
			startDate = cal.getTime();
			// After the set above, cal's YEAR and MONTH already refer to last month, so this lands
			// on that month's last day at 23:59:59.
			cal.set(cal.get( Calendar.YEAR ), cal.get(Calendar.MONTH) , cal.getActualMaximum( Calendar.DAY_OF_MONTH ), 23 , 59 , 59);
			endDate = cal.getTime();
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.lastmonth"), startDate, endDate, sdf);
			
		}
		}else{
			startDate.setHours(00);
			startDate.setMinutes(00);
			startDate.setSeconds(00);
			title = NmsUtil.GetString("webclient.reports.topN.today" ) +"("+rep.formatDefaultTime(startDate)+")";
		}
		timeProp.setProperty("startDate", startDate.toString());
		timeProp.setProperty("endDate", endDate.toString());
		timeProp.setProperty("startTime", startDate.getTime()+"");
		timeProp.setProperty("endTime", endDate.getTime()+"");
		timeProp.setProperty("title", title);
		return timeProp;
	}
	
	/**
	 * Fills graphProps "start" and "end" as epoch-millisecond strings, using the same CUSTOM and
	 * NewPeriodRanges rules as getChartInfoProperties.
	 */
	private void setTimeInChartProps(String domainRange,Properties prop,Map graphProps){
		
		if(domainRange!=null && domainRange.equalsIgnoreCase("CUSTOM")){
		if(prop.getProperty("NewPeriodRanges") != null)
		{
			graphProps.put("start", prop.getProperty("startTime"));
			graphProps.put("end", prop.getProperty("endTime"));
		}else{
			Date stDate = new Date();Date endDate = new Date();
			stDate = parseAndSetDate(stDate, prop.getProperty("startTime"));
			endDate = parseAndSetDate(endDate, prop.getProperty("endTime"));
			graphProps.put("start", stDate.getTime()+"");
			graphProps.put("end", endDate.getTime()+"");
		}

		}else{
			
			Properties timeProp = getTimeForGraph(domainRange);
			graphProps.put("start", timeProp.getProperty("startTime"));
			graphProps.put("end", timeProp.getProperty("endTime"));
		}
		
	}
	
	
	public String getDeviceNameFromProcId(Long procId){
		String deviceName = "";
		
		Statement stmt = null;
        ResultSet rs = null;
		try{
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
		 
			// procId is joined straight into the SQL text; a null gives "pd.ID=null", which
			// matches no row.
			rs = stmt.executeQuery("SELECT mo.DISPLAYNAME FROM ManagedObject AS mo INNER JOIN ProcessDetails AS pd ON pd.DEVICEID=mo.MOID where pd.ID="+procId);
			if(rs.next()){
				deviceName = (rs.getString(1));
			}
			System.out.println("deviceName in getDeviceNameFromProcId :"+deviceName);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,stmt);
		}

		// Returns an empty string when no row matches or the query fails.
		return deviceName;
	}
	
	
	
}
