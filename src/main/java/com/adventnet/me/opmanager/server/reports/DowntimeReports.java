/*
 * Turns availability query results into downtime report rows for devices or their child elements.
 * It reuses the parent's availability report flow: updateOtherParams reverses top and bottom
 * ranking, and getAvailDetails runs the prepared query, binds table and criteria parameters when a
 * count is given, and picks a row reader by group id. Downtime is the sum of columns 7, 8 and 9,
 * taken as seconds, converted to milliseconds and formatted by the shared AvailabilityStatistics.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.availability.AvailabilityQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.AvailabilityStatistics;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class DowntimeReports extends AvailabilityReports {

  /**
   * Shared formatter that renders downtime milliseconds as display text for every row reader.
   */
  AvailabilityStatistics availStat = AvailabilityStatistics.getInstance();
  
  /**
   * After the parent's updates, swaps top (1) and bottom (2) so the inherited ranking runs in
   * reverse for downtime; other range types pass through unchanged.
   */
  protected void updateOtherParams( TimeObject timeObj , ReportParams params){
  	super.updateOtherParams(timeObj , params);
    switch(params.range.type) {
    case 1 : // top
    	params.range.type=2;
    	break;
    case 2 : // bottom
    	params.range.type=1;
    	break;
    default :
    	break;
    }
  }
  
  /**
   * Returns null for a missing or blank query or on any failure; the error is printed, and the
   * result set and statement are closed either way.
   */
  protected Object getAvailDetails(ReportParams params, ReportResponse resp, Properties query , TimeObject timeObj){
    resp.pageDef = "downtime";
    
    Object toRet = null;
    ResultSet rs = null;
	PreparedStatement ps = null;
    
    try{
    	String queryStr = query.getProperty("Query");
		OpManagerLogger.printLog(4, "WidgetID/ReportID : "+params.reportID+" : "+params.name+" Widget/Report Query : \n"+query.getProperty("Query"));
    	if(queryStr == null || queryStr.trim().equals(""))return toRet;
    	
    	NmsUtil.relapi.getConnectionPool();
    	Connection con= ConnectionPool.getInstance().getConnection();
    	ps = con.prepareStatement(queryStr);
    	
    	// Count, when present, is passed to the query generator to bind the table and criteria
    	// parameters.
    	String count = query.getProperty("Count");
    	if(count != null){
    		AvailabilityQueryGenerator.getInstance().setTableAndCriteriaParams(ps , timeObj , Integer.valueOf(count));
    	}
    	
    	rs=ps.executeQuery();
    	NumberFormat nf=NumberFormat.getInstance(Locale.US);
    	nf.setMaximumFractionDigits(2);
    	// group ids whose rows are child elements rather than devices
    	if( timeObj.groupID == 24 
    	 || timeObj.groupID == 20
    	 || timeObj.groupID == 22
    	 || timeObj.groupID == 53 )
    	{
    		toRet = retrieveTopAvailForChildElms(rs, nf);
    	}
    	else {
    		toRet = retrieveAndUpdateForDevs(rs,nf);
    	}
      return toRet;
    }
    catch (Exception ee)
    {
      ee.printStackTrace();
    }
    finally
    {      
    	try{
    		if(rs!=null){rs.close();}	
      }catch(Exception e){}
    	try{
    		if(ps!=null){ps.close();}	
      }catch(Exception e){}
    }
    return toRet;
  }

  /**
   * Keeps only rows with some downtime: 120 + 0 + 30 seconds gives 150000 ms and is kept, while a
   * device with zero downtime is left out.
   */
  private Object retrieveAndUpdateForDevs(ResultSet rs, NumberFormat nf) throws Exception {
    List toRet = new ArrayList();
    Map toPut = null;
		while(rs.next()) {
    	long downtime = ( rs.getLong(7)+rs.getLong(8)+rs.getLong(9) ) * 1000l;
    	if(downtime > 0) {
	      toPut = new HashMap();
	      toPut.put("displayName", rs.getString(1) );
	      toPut.put("deviceName", rs.getString(2) );
	      toPut.put("parentKey", rs.getString(3) );
	      toPut.put("down",availStat.getCorrectFormat(downtime));
	      toRet.add(toPut);
    	}
    }
    return toRet;
  }
  
  /**
   * Unlike the device and top readers, keeps rows with zero downtime; the device name in column 3
   * is mapped to its display name, falling back to the raw name.
   */
  private Object retrieveForSingleChildElm(ResultSet rs, NumberFormat nf) throws Exception{
		List toRet = new ArrayList();
	  Properties nameVsDisp = OpManagerDBUtil.getInstance().getNameVsDisplayName();
	  Map toPut = null;
	  while(rs.next()) {
	    toPut = new HashMap();
	    String devName;
	    toPut.put("displayName", nameVsDisp.getProperty( devName = rs.getString(3) , devName ) );
	    toPut.put("deviceName", devName );
	    toPut.put("down", availStat.getCorrectFormat( ( rs.getLong(7)+rs.getLong(8)+rs.getLong(9)) * 1000l));
	    toRet.add(toPut);
	  }
		return toRet;
	}
  
  /**
   * Groups rows into a TreeMap sorted by device display name; each entry holds the device name and
   * a repList of [column 1, column 2, formatted downtime] rows. Devices sharing a display name
   * fall into one entry that keeps the first device name.
   */
  private Object retrieveForChildElms(ResultSet rs, NumberFormat nf) throws Exception{
	  Map reportData =  new TreeMap();
	  Properties nameVsDisp = OpManagerDBUtil.getInstance().getNameVsDisplayName();
	  List dataList = null;
	  List repList =null;
	  Map dataForDev=null;
		while(rs.next()) {
			String name;
			String devName = nameVsDisp.getProperty( name = rs.getString(3) , name );
			dataForDev = (Map) reportData.get(devName);
			if(dataForDev == null){
				dataForDev = new HashMap();
				repList = new ArrayList();
				dataForDev.put("repList",repList);
				reportData.put(devName,dataForDev);
				dataForDev.put("deviceName",name); 
			}
			else{
				repList = (List)dataForDev.get("repList");
			}
			dataList = new ArrayList();
			repList.add(dataList);
			dataList.add(rs.getString(1));
			dataList.add(rs.getString(2));
			dataList.add(availStat.getCorrectFormat( ( rs.getLong(7)+rs.getLong(8)+rs.getLong(9)) * 1000l) ); 
	  }
	  return reportData;
  }
  
  /**
   * Used for child element groups: one map per element with downtime above zero, carrying the
   * element name from column 1, its type from column 2 and the device from column 3.
   */
  private Object retrieveTopAvailForChildElms(ResultSet rs, NumberFormat nf) throws Exception {
    List toRet = new ArrayList();
    Properties nameVsDisp = OpManagerDBUtil.getInstance().getNameVsDisplayName();
    List dataList = null;
    List repList =null;
    Map toPut = null;
		while(rs.next()) {
    	double totalTime = ((double)rs.getLong(11)*1.0)/100.0; 
			long downtime = ( rs.getLong(7)+rs.getLong(8)+rs.getLong(9) ) * 1000l;
			if(downtime > 0) {
		      toPut = new HashMap();
		      String devName;
		      toPut.put("displayName", nameVsDisp.getProperty( devName = rs.getString(3) , devName  ));
		      toPut.put("deviceName", devName);
		      toPut.put("intfName", rs.getString(1) );
		      toPut.put("type", rs.getString(2) );
		      toPut.put("down",availStat.getCorrectFormat( downtime ));
		      toRet.add(toPut);
	    }
	  }
    return toRet;    
  }
}
