/*
 * Serves availability reports and dashboard widgets for a stored availability report definition,
 * and keeps that definition's rows in the AvailabilityReport table and the optional
 * ServiceAvailabilityReport table. A report request flows from generateReport into getData, which
 * builds a TimeObject and overlays the stored report type and any logical-group, business-view or
 * user scope. getData then picks headers, page and skipped columns for that type and hands the
 * generated query to getAvailDetails. getAvailDetails runs under a lock on AvailabilityStatistics
 * because it sets that class's static business-hour and time-window fields for the run and clears
 * them afterwards. getOverviewData takes a separate path that runs the query from getLeastQuery
 * directly over JDBC, while the widget edit, save, copy and association methods read and clone the
 * same two tables keyed by REPORTID.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.AvailabilityQueryGenerator;
import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.AvailabilityStatistics;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.EditWidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Acts as both a report data source and a widget data source; generateWidget reuses the report
 * generation, so both share the same header arrays and query path.
 */
public class AvailabilityReports extends DefaultWidgetDataSource implements ReportDataSource, AvailabilityReportConstants{            
    /**
     * Shared generator that builds the TimeObject, switches daily tables to hourly ones and
     * computes the availability rows.
     */
    AvailRepGenerator availRepGen = AvailRepGenerator.getInstance();
    /**
     * Shared generator for the SQL, returned as Properties, and for binding its parameters.
     */
    AvailabilityQueryGenerator queryGen = AvailabilityQueryGenerator.getInstance();
    
    /**
     * Default column titles, resolved through NmsUtil.GetString when the instance is built.
     * generateReport puts a copy on every response, and getData replaces it only for the URL,
     * access-point and interface cases.
     */
    protected String[] headers = { 
        NmsUtil.GetString("webclient.widget.name"),
        NmsUtil.GetString("webclient.map.devcie.ipaddress"), 
        NmsUtil.GetString("webclient.devices.intftypes.up"), 
        NmsUtil.GetString("webclient.devices.intftypes.onhold"), 
        NmsUtil.GetString("webclient.devices.intftypes.maintenance"), 
        NmsUtil.GetString("webclient.reports.tags.dependentUnavailable"), 
        NmsUtil.GetString("webclient.widget.down"), 
        NmsUtil.GetString("webclient.reports.tags.notmonitored"), 
        NmsUtil.GetString("webclient.reports.tags.percentageavailability") 
                                                 }; 
        /**
         * Ten titles used for interface-style results (WAN, all-interface and service types with a
         * non-zero range type); it has a parent-down column that the other sets lack.
         */
        protected String[] intfHeaders = { 
            NmsUtil.GetString("webclient.common.widgets.devicename"),
            NmsUtil.GetString("webclient.widget.name"), 
            NmsUtil.GetString("webclient.devices.intftypes.up"), 
            NmsUtil.GetString("webclient.devices.intftypes.onhold"), 
            NmsUtil.GetString("webclient.devices.intftypes.maintenance"), 
            NmsUtil.GetString("webclient.devices.intftypes.dependentdown"), 
            NmsUtil.GetString("webclient.reports.tags.parentdown"),
            NmsUtil.GetString("webclient.widget.down"), 
            NmsUtil.GetString("webclient.reports.tags.notmonitored"), 
            NmsUtil.GetString("webclient.reports.tags.percentageavailability") 
        }; 
        
        /**
         * Titles for URL reports: the same layout as headers, but with the device name in the
         * second column instead of the IP address.
         */
        protected String[] urlHeaders = { 
            NmsUtil.GetString("webclient.widget.name"),
            NmsUtil.GetString("webclient.common.widgets.devicename"), 
            NmsUtil.GetString("webclient.devices.intftypes.up"), 
            NmsUtil.GetString("webclient.devices.intftypes.onhold"), 
            NmsUtil.GetString("webclient.devices.intftypes.maintenance"), 
            NmsUtil.GetString("webclient.reports.tags.dependentUnavailable"), 
            NmsUtil.GetString("webclient.widget.down"), 
            NmsUtil.GetString("webclient.reports.tags.notmonitored"), 
            NmsUtil.GetString("webclient.reports.tags.percentageavailability") 
        }; 
        
        /**
         * Titles for the access-point view when the range type is non-zero; the first two columns
         * are the controller and access-point names.
         */
        protected String[] wlcTopHeaders = { 
            NmsUtil.GetString("webclient.reports.tags.wlcName"),
            NmsUtil.GetString("webclient.reports.tags.apName"), 
            NmsUtil.GetString("webclient.devices.intftypes.up"), 
            NmsUtil.GetString("webclient.devices.intftypes.onhold"), 
            NmsUtil.GetString("webclient.devices.intftypes.maintenance"), 
            NmsUtil.GetString("webclient.devices.intftypes.dependentdown"),
            NmsUtil.GetString("webclient.widget.down"), 
            NmsUtil.GetString("webclient.reports.tags.notmonitored"), 
            NmsUtil.GetString("webclient.reports.tags.percentageavailability") 
        }; 
        
        /**
         * Titles for the access-point view when the range type is 0; it has only one identifying
         * column, so it has eight titles.
         */
        protected String[] wlcHeaders = { 
            NmsUtil.GetString("webclient.widget.name"), 
            NmsUtil.GetString("webclient.devices.intftypes.up"), 
            NmsUtil.GetString("webclient.devices.intftypes.onhold"), 
            NmsUtil.GetString("webclient.devices.intftypes.maintenance"), 
            NmsUtil.GetString("webclient.reports.tags.dependentUnavailable"), 
            NmsUtil.GetString("webclient.widget.down"), 
            NmsUtil.GetString("webclient.reports.tags.notmonitored"), 
            NmsUtil.GetString("webclient.reports.tags.percentageavailability") 
        };
        
        /**
         * Copied into each response before getData runs, so getData can replace it with a page
         * that fits the report type.
         */
        protected String pageDef = "availDetails";
        /**
         * Report entry point; it creates the response and lets the private overload fill it.
         */
        public ReportResponse generateReport(ReportParams params) {
            ReportResponse toRet = new ReportResponse();
            generateReport(params,toRet);
            return toRet;
        }
        
        /**
         * Fills pageDef, headers and data in that order, so the defaults set here are only
         * fallbacks that getData may overwrite.
         */
        private void generateReport(ReportParams params, ReportResponse toRet) {
            toRet.pageDef = pageDef;
            toRet.headers = new ArrayList(Arrays.asList(headers));
            toRet.reportData = getData(params,toRet);
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "AvailabilityReports : All Interfaces Availability : reportData : "+toRet.reportData);
            
            // Tags the response type for URL and service availability reports
            int avlType = getAvailabilityType(params);
            
            // This runs after getData, so ResponseType goes into whatever extra-data map getData
            // installed and is not lost when getData replaces that map. The type comes from a
            // second read of AvailabilityReport and is 0 when no row exists.
            if(avlType == URL) {
                Map addtnlMap = toRet.additionalRespData;
                if(addtnlMap == null) {
                    toRet.additionalRespData = addtnlMap = new HashMap();
                }
                addtnlMap.put("ResponseType", "URL");
            }
            if(avlType == SERVICE) {
                Map addtnlMap = toRet.additionalRespData;
                if(addtnlMap == null) {
                    toRet.additionalRespData = addtnlMap = new HashMap();
                }
                addtnlMap.put("ResponseType", "SERVICE");
            }
        }
        
        /**
         * Stages a copy of the report's type row, and its service row if there is one, under the
         * new ID into toWrite. Nothing is written here, so the caller must persist toWrite. It
         * returns true even when the original report has no row and nothing is staged.
         */
        public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException{
            SelectQuery sqi = new SelectQueryImpl(new Table("AvailabilityReport"));
            sqi.addSelectColumn(new Column("AvailabilityReport", "*"));
            sqi.addSelectColumn(new Column("ServiceAvailabilityReport", "*"));
            // A left join, so a report without a service row still comes back.
            sqi.addJoin(new Join("AvailabilityReport", "ServiceAvailabilityReport", new String[]{"REPORTID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
            sqi.setCriteria(new Criteria(new Column("AvailabilityReport", "REPORTID"), originalID, QueryConstants.EQUAL));
            
            try {
                DataObject reportDO = DataAccess.get(sqi);
                Row typeRow = reportDO.getRow("AvailabilityReport");
                if(typeRow != null){
                    // Cloned before REPORTID changes, so the row that was read is left as it was.
                    Row copyTypeRow = (Row)typeRow.clone();
                    copyTypeRow.set("REPORTID", toCopyID);
                    toWrite.addRow(copyTypeRow);
                    
                    Row serviceRow = reportDO.getRow("ServiceAvailabilityReport",typeRow);
                    if(serviceRow != null){
                        Row copyServiceRow = (Row)serviceRow.clone();
                        copyServiceRow.set("REPORTID", toCopyID);
                        toWrite.addRow(copyServiceRow);
                    }
                }
            } catch (DataAccessException dae) {
                throw new ReportException(dae);
            }
            return true;
        }
        
        /**
         * Builds the TimeObject, applies the stored type and scope through updateOtherParams, then
         * chooses the layout by groupID. Branch order matters because SERVICE is tested twice:
         * with a stored service it takes the service layout, and without one it may reach the
         * interface layout.
         */
        private Object getData(ReportParams params,ReportResponse resp) {
            TimeObject timeObj = null;
            timeObj = availRepGen.constructTimeQuery(params);
            this.updateOtherParams(timeObj, params);        
            
            if(timeObj.groupID == URL) {
                resp.headers = new ArrayList(Arrays.asList(urlHeaders));
                resp.pageDef = "availDetails";// NO I18N
                Map addtnlMap = new HashMap();
                ArrayList skipCol = new ArrayList();
                // URL reports use urlHeaders and put the value 6 in SKIPHEADERS for whatever
                // consumes the response.
                skipCol.add(new Integer(6));
                addtnlMap.put("SKIPHEADERS", skipCol);
                resp.additionalRespData = addtnlMap;
                                                
            }else if(timeObj.groupID == SERVICE && timeObj.reportGroup != null){
                // Service reports bound to a stored service keep the default headers and skip the
                // value 1. ResponseType SERVICE is set here, and generateReport sets it again for
                // the SERVICE type.
                Map addtnlMap = new HashMap();
                addtnlMap.put("ResponseType", "SERVICE");
                resp.pageDef = "availDetails";
                ArrayList skipCol = new ArrayList();
                skipCol.add(new Integer(1));
                addtnlMap.put("SKIPHEADERS", skipCol);
                resp.additionalRespData = addtnlMap;
            }
            else if(timeObj.groupID == ACCESS_POINT){
                
                // Range type 0 gets the plain controller view; any other range type gets the top
                // view tagged WLC.
                if(params.range.type == 0){
                    resp.pageDef="wlcAvailDetails";
                    resp.headers=new ArrayList(Arrays.asList(wlcHeaders));
                }else{
                    resp.pageDef = "wlcTopAvailDetails";
                    resp.headers=new ArrayList(Arrays.asList(wlcTopHeaders));
                    Map addtnlMap = new HashMap();
                    addtnlMap.put("ResponseType", "WLC");
                    resp.additionalRespData = addtnlMap;
                }
                
            }
             else if((timeObj.groupID == SERVICE || timeObj.groupID == WAN
             || timeObj.groupID == BV_WAN || timeObj.groupID == LOGICALGROUP_WAN
                ||timeObj.groupID == ALL_INTF)
                    && params.range.type != 0){
            	// Reached for the WAN-style, all-interface and service-without-stored-service
            	// types only when the range type is non-zero. With range type 0 these types fall
            	// to the default branch; for example, ALL_INTF with range type 0 keeps the default
            	// headers and skips 1 and 7.
            	resp.pageDef = "intfAvailDetails";
    			resp.headers = new ArrayList(Arrays.asList(intfHeaders));
            }
             else{
            // Default layout: keeps the headers set by generateReport and skips the values 1 and
            // 7.
            Map addtnlMap = new HashMap();
            ArrayList skipCol = new ArrayList();
            skipCol.add(new Integer(1));
            skipCol.add(new Integer(7));
            addtnlMap.put("SKIPHEADERS", skipCol);//NO i18N
            resp.additionalRespData = addtnlMap;
            }
            // Time-window reports read the hourly tables, so the table switch must happen before
            // the query is generated from timeObj.
            if(timeObj.params.time.timeWindow)
           		timeObj = availRepGen.changeDailyToHourlyTable(timeObj);
           Properties query = queryGen.getAvailDetailsQuery(timeObj);
            return getAvailDetails(params,resp,query,timeObj);
        }
        
        /**
         * Runs the generator in one of three modes: business hours, time window or plain. Business
         * hours is checked first, so it wins when a request asks for both modes. Each mode logs
         * the query at level 4 before running.
         */
        protected Object getAvailDetails(ReportParams params,ReportResponse resp,Properties query, TimeObject timeObj){
        	synchronized(AvailabilityStatistics.class){
        	if(params.parameterMap.get("isBusinessHour") != null && params.parameterMap.get("isBusinessHour").equals("true")){
				String businessRuleID=null;
				// A business rule ID on the params takes priority over the businessRuleID request
				// parameter.
				if(params.businessRuleID!=null){
					 businessRuleID=params.businessRuleID;
				}else{
					businessRuleID=params.request.getParameter("businessRuleID");
				}
				// These AvailabilityStatistics fields are static, so reports run one at a time
				// under a lock on AvailabilityStatistics and the setting is reset to 0 afterwards,
				// even when an exception is thrown.
				try{
				// The rule's per-entry hours are reduced to one average daily length by
				// checkBusinessHourtime.
				AvailabilityStatistics.businessHourTime=checkBusinessHourtime(ReportUtil.businessHour.get(businessRuleID));
                OpManagerLogger.printLog(4,"WidgetID/ReportID : "+params.reportID+" : " +params.name+" Widget/Report Query : \n"+query.getProperty("Query"));//NO I18N
        		Object availRep = availRepGen.getAvailDetails(query,timeObj,resp);
				return availRep;
				}finally{
				AvailabilityStatistics.businessHourTime=0;
				}
			}
    	else if(timeObj.params.time.timeWindow){
    		int startHour=params.time.startHour;
    		int endHour=params.time.endHour;
    		// For a window inside one day, the length is end minus start; for example, 9 to 17
    		// gives 8 hours.
    		if(startHour<endHour){
    			try{
    			AvailabilityStatistics.windowHour=endHour-startHour;
    			AvailabilityStatistics.enableTimeWindow=true;
    			OpManagerLogger.printLog(4,"WidgetID/ReportID : "+params.reportID+" : " +params.name+" Widget/Report Query : \n"+query.getProperty("Query"));//NO I18N
    			Object availRep = availRepGen.getAvailDetails(query,timeObj,resp);
    			return availRep;
    			}finally{
    			AvailabilityStatistics.windowHour=0;
    			AvailabilityStatistics.enableTimeWindow=false;
    			}
    		}else{
    			try{
    			// For a window that wraps past midnight, start 22 and end 6 give 24-(22-6)=8
    			// hours; equal start and end hours give 24.
    			AvailabilityStatistics.windowHour=24-(startHour-endHour);
    			AvailabilityStatistics.enableTimeWindow=true;
    			OpManagerLogger.printLog(4,"WidgetID/ReportID : "+params.reportID+" : " +params.name+" Widget/Report Query : \n"+query.getProperty("Query"));//NO I18N
    			Object availRep = availRepGen.getAvailDetails(query,timeObj,resp);
    			return availRep;
    			}finally{
    			AvailabilityStatistics.windowHour=0;
    			AvailabilityStatistics.enableTimeWindow=false;
    			}
    		}
    	}else{
           	   OpManagerLogger.printLog(4,"WidgetID/ReportID : "+params.reportID+" : " +params.name+" Widget/Report Query : \n"+query.getProperty("Query"));//NO I18N
    		 // Without business hours or a time window, the static fields are left untouched.
    		 return availRepGen.getAvailDetails(query,timeObj,resp);
    	}
    	}
    }
        /**
         * Averages the daily lengths of a business rule's entries. Only non-empty values that
         * contain '-' count, each read as start-end with both parts parsed as integers, so '9-17'
         * adds 8. A part that is not a number throws NumberFormatException. If no value qualifies,
         * count stays 0 and the division throws ArithmeticException.
         */
        public int checkBusinessHourtime(Map<String, String> businessRule) {
			int sumBusinessHourTime = 0;
			int count = 0;
			for (String  name : businessRule.keySet()) {

				if(businessRule.get(name) != null && !businessRule.get(name).equals("") && businessRule.get(name).indexOf("-") != -1) // no i18n
				{
					count++;
					int startTime = Integer.parseInt(businessRule.get(name).substring(0, businessRule.get(name).indexOf("-")));// no i18n
					int endTime = Integer.parseInt(businessRule.get(name).substring(businessRule.get(name).indexOf("-") + 1));// no i18n
					sumBusinessHourTime += (endTime - startTime);
				}

			}

			// Integer division truncates. The check below rounds up only when the remainder is
			// more than half of count, since count/remainder equals 1 only then. Lengths 8, 9, 9
			// give 26/3=8 remainder 2, and 3/2=1, so the result is 9. Lengths 8, 8, 9 give
			// remainder 1, and 3/1=3, so it stays 8. Lengths 8 and 9 give remainder 1 with count
			// 2, and 2/1=2, so it stays 8.
			int BusinessHourTime = sumBusinessHourTime / count;

			int checkRemainingTime = sumBusinessHourTime % count;
			if(checkRemainingTime != 0) {
				if(count / checkRemainingTime == 1) {
					BusinessHourTime += 1;
				}			
			}
			return BusinessHourTime;
		}
        
        /**
         * Builds overview data from the query that getLeastQuery returns. Unlike getData, it does
         * not read the stored report type. It sets scope directly: a logical group first, then a
         * business view, then a user name. For a logical group it uses params.selectedGroupIds as
         * it stands instead of resolving child groups.
         */
        public Map getOverviewData(ReportParams params) {
            TimeObject timeObj = availRepGen.constructTimeQuery(params);
            // The hourly-table switch happens before the scope is applied and before the query is
            // built.
            if(timeObj.params.time.timeWindow)
               timeObj = availRepGen.changeDailyToHourlyTable(timeObj);
            if(params.logicalGroupId != 0L){
                timeObj.groupID = LOGICALGROUP_INFRASTRUCTURE;
                timeObj.additionalGroups = new String[] {params.selectedGroupIds};
            }
			else if(params.bview != null){
                timeObj.groupID = BV_INFRASTRUCTURE;
                timeObj.additionalGroups = new String[] {params.bview};
            }
            else if(params.userName != null){
                timeObj.userName = params.userName;
            }
            return getDataForAvailability(queryGen.getLeastQuery(timeObj),timeObj);
        }
        
        /**
         * Runs the query over JDBC and maps each row's fourth column to a table holding the
         * shortened second column as displayName and the third column as a Float value.
         * LinkedHashMap keeps result order; a repeated key overwrites the value but keeps its
         * first position. Any exception is printed and the rows read so far are returned, so an
         * empty map can mean failure, no rows or an empty Query.
         */
        private Map getDataForAvailability(Properties query,TimeObject timeObj){
            
            ResultSet rs = null;
            PreparedStatement ps = null;
            LinkedHashMap toPut = new LinkedHashMap();
            try{
                NmsUtil.relapi.getConnectionPool();
                // The connection comes from the shared pool and is not closed in this method; only
                // the statement and the result set are.
                Connection con = ConnectionPool.getInstance().getConnection();
                String count;
                float value;
                Hashtable keyVsVal = null;
                
                if(query.getProperty("Query") != null && !query.getProperty("Query").equals("")){
                    // TempTable must be present whenever Query is set; if the key is missing this
                    // throws, and the catch turns that into an empty result.
                    if(query.getProperty("TempTable").equals("NO")){
                        ps = con.prepareStatement(query.getProperty("Query"));//NO I18N
                        count = query.getProperty("Count");
                        // Parameters are bound only when the query carries a Count value and a
                        // TimeObject exists; the count is passed on as an int.
                        if(count != null && timeObj != null){
                            queryGen.setTableAndCriteriaParams(ps,timeObj,Integer.valueOf(count).intValue());
                        }
                        rs = ps.executeQuery();
                    }
                    else{
                        // Temp-table mode runs the build statement, then reads from SubQuery, then
                        // drops the table; each earlier statement is closed before it is replaced.
                        ps = con.prepareStatement(query.getProperty("Query"));
                        ps.executeUpdate();
                        ps.close();
                        ps = con.prepareStatement(query.getProperty("SubQuery"));
                        rs = ps.executeQuery();
                    }
                    
                    while(rs.next()){
                        keyVsVal = new Hashtable();
                        keyVsVal.put("displayName",getShortName(rs.getString(2)));
                        keyVsVal.put("value",new Float(value = rs.getFloat(3)));
                        toPut.put(rs.getString(4),keyVsVal);
                    }
                    // The drop runs only after every row has been read, because the result set
                    // reads from the temporary table.
                    if(query.getProperty("TempTable").equals("YES")){
                        ps.close();
                        ps = con.prepareStatement(query.getProperty("dropQuery"));
                        ps.executeUpdate();
                    }
                }
                
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(ps != null){
                    try{ps.close();}catch(SQLException sql){}
                }
                if(rs != null){
                    try{rs.close();}catch(SQLException sq){}
                }
            }
            return toPut;
        }
        
        /**
         * Names shorter than 18 characters are kept. Longer ones become their first 15 characters
         * plus '...', so a 20-character name becomes 18 characters.
         */
        private String getShortName(String name){
            if(name.length() < 18){
                return name;
            }
            return name.substring(0,15)+"...";
        }
        
        
        /**
         * Reads the stored TYPE for the report. It returns 0 when the report has no row or the
         * read fails, and then neither response tag is added.
         */
        private int getAvailabilityType(ReportParams params) {
            int avlType = 0;
            SelectQuery sqi = new SelectQueryImpl(new Table("AvailabilityReport")); // NO I18N
            sqi.addSelectColumn(new Column("AvailabilityReport", "*")); // NO I18N
            sqi.setCriteria(new Criteria(new Column("AvailabilityReport", "REPORTID"), params.reportID, QueryConstants.EQUAL));
            
            try {
                DataObject reportDO = DataAccess.get(sqi);
                Row typeRow = reportDO.getRow("AvailabilityReport");
                if(typeRow != null){
                    avlType =((Integer) typeRow.get("TYPE")).intValue();
                }
            } catch (DataAccessException dae) {
                dae.printStackTrace();
            }
            return avlType;  
        }
        
        /**
         * Left join of the type row with the optional service row for one REPORTID; callers find
         * the service row through the type row.
         */
        protected DataObject getAvailTypeData(Object reportID) throws DataAccessException{
            SelectQuery sqi = new SelectQueryImpl(new Table("AvailabilityReport"));
            sqi.addSelectColumn(new Column("AvailabilityReport", "*"));
            sqi.addSelectColumn(new Column("ServiceAvailabilityReport", "*"));
            sqi.addJoin(new Join("AvailabilityReport", "ServiceAvailabilityReport", new String[]{"REPORTID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
            sqi.setCriteria(new Criteria(new Column("AvailabilityReport", "REPORTID"), reportID, QueryConstants.EQUAL));
            
            return DataAccess.get(sqi);
        }
        
        /**
         * Overlays stored settings onto timeObj: TYPE replaces groupID and the service name fills
         * reportGroup. If the read fails or no row exists, groupID keeps the value
         * constructTimeQuery set. Then scope is applied: a logical group turns WAN and
         * INFRASTRUCTURE into their logical-group variants, a business view turns them into the BV
         * variants, and other types are kept. Failing both, the user name is attached.
         */
        protected void updateOtherParams(TimeObject timeObj, ReportParams params) {
            try {
                DataObject reportDO = getAvailTypeData(params.reportID);
                Row typeRow = reportDO.getRow("AvailabilityReport");
                if(typeRow != null){
                    timeObj.groupID =((Integer) typeRow.get("TYPE")).intValue();
                    Row serviceRow = reportDO.getRow("ServiceAvailabilityReport",typeRow);
                    if(serviceRow !=null){
                        timeObj.reportGroup = serviceRow.get("SERVICE").toString();
                    }
                    else {
                        // Set to null so that getData takes its service branch only when a service
                        // is stored.
                        timeObj.reportGroup = null;
                    }
                }
            } catch (DataAccessException dae) {
                dae.printStackTrace();
            }
            if(params.logicalGroupId != 0L){
                if(timeObj.groupID == WAN){
                    timeObj.groupID = LOGICALGROUP_WAN;
                }else if(timeObj.groupID == INFRASTRUCTURE){
                    timeObj.groupID = LOGICALGROUP_INFRASTRUCTURE;
                }
                // Also writes the resolved child group IDs back into params.selectedGroupIds. The
                // interface subcategory uses the interface child groups.
                if(params.groupSubCategory.equals("interface")){
                	params.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(params.logicalGroupId);
                } else {
                	params.selectedGroupIds = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(params.logicalGroupId);
                }
                timeObj.additionalGroups = new String[] {params.selectedGroupIds};
            }
            else if(params.bview != null){
                if(timeObj.groupID == WAN){
                    timeObj.groupID = BV_WAN;
                }else if(timeObj.groupID == INFRASTRUCTURE){
                    timeObj.groupID = BV_INFRASTRUCTURE;
                }
                timeObj.additionalGroups = new String[] {params.bview};
            }
            else if(params.userName != null){
                timeObj.userName = params.userName;
            }
        }
        
        
        /**
         * Widget entry point that shares the report path. The forward target is the page that
         * generateReport and getData settled on, for example intfAvailDetails for an all-interface
         * widget with a non-zero range type.
         */
        public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
            WidgetResponse toRet = new WidgetResponse();
            generateReport(params,toRet);
            toRet.forward = toRet.pageDef;
            return toRet;
            
        }
        
        
        /**
         * Chooses the edit page. Service-type widgets get editServiceAvail, with the current
         * service if one is stored and the list of all service names. Every other case, including
         * a missing row, gets editTimeRange. Any exception, including one from the request setup,
         * is wrapped in WidgetException.
         */
        public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
            try{
                WidgetUtil.setValuesInRequest(widgetAssocID,request ,widgetResponse);
                DataObject reportDO = getAvailTypeData(widgetAssocID);
                Row typeRow = reportDO.getRow("AvailabilityReport");
                if(typeRow != null){
                    if(((Integer) typeRow.get("TYPE")).intValue() == SERVICE){
                        Row serviceRow = reportDO.getRow("ServiceAvailabilityReport",typeRow);
                        if( serviceRow !=null){
                            widgetResponse.setResponse("selectedService", serviceRow.get("SERVICE"));
                        }
                        // The service names are the keys of the map from getServiceDetails.
                        widgetResponse.setResponse("Services", ServicesUtil.getInstance().getServiceDetails().keySet());
                        widgetResponse.setPage("editServiceAvail");
                        return widgetResponse;
                    }
                }
            } catch (Exception e) {
                throw new WidgetException(e);
            }
            
            widgetResponse.setPage("editTimeRange");
            return widgetResponse;
            
        }
        
        /**
         * Saves the generic widget settings first, then syncs the service row for service-type
         * widgets: '0' removes it, a new name adds or updates it, and an unchanged name writes
         * nothing.
         */
        public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
            try{
                
                DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
                WidgetUtil.setValuesinDO(toUpdate, request);
                DataAccess.update(toUpdate);
                DataObject reportDO = getAvailTypeData(widgetAssocID);
                Row typeRow = reportDO.getRow("AvailabilityReport");
                
                if(typeRow != null){
                    if(((Integer) typeRow.get("TYPE")).intValue() == SERVICE){
                        Row serviceRow = reportDO.getRow("ServiceAvailabilityReport",typeRow);
                        String selectedService = request.getParameter("selectedService");
                        System.out.println(" selectedService in saveEdit of AvailabilityReport "+selectedService);
                        // The value '0' means no service, so an existing row is deleted and no row
                        // is added.
                        if(selectedService.equals("0")){
                            if(serviceRow !=null){
                                deleteService(reportDO,serviceRow);
                            }
                        }
                        else{
                            if(serviceRow == null){
                                addService(widgetAssocID,selectedService);
                            }
                            else {
                                // Updated only when the stored name differs, so an unchanged
                                // selection causes no write.
                                if(!(serviceRow.get("SERVICE")).equals(selectedService))
                                    updateService(reportDO,serviceRow,selectedService);
                            }
                        }
                    }
                }
            } catch (DataAccessException e) {
                throw new WidgetException(e);
            }
        }
        
        /**
         * Inserts a new service row keyed by the widget association ID.
         */
        protected void addService(Long reportID, String selectedService) throws DataAccessException{
            
            Row svcRow = new Row("ServiceAvailabilityReport");// NO I18N
            svcRow.set("REPORTID",reportID); // NO I18N
            svcRow.set("SERVICE",selectedService); // NO I18N
            DataObject toWrite = new WritableDataObject();
            toWrite.addRow(svcRow);
            DataAccess.add(toWrite);
        }
        
        /**
         * Removes the row from the fetched DataObject and writes that object back, so the delete
         * goes through the same DataObject that held the row.
         */
        protected void deleteService(DataObject reportDO,Row serviceRow) throws DataAccessException{
            reportDO.deleteRow(serviceRow);
            DataAccess.update(reportDO);
        }
        
        /**
         * Changes the row in place, marks it updated in its DataObject and persists that
         * DataObject.
         */
        protected void updateService(DataObject reportDO,Row serviceRow,String selectedService) throws DataAccessException{
            serviceRow.set("SERVICE",selectedService);
            reportDO.updateRow(serviceRow);
            DataAccess.update(reportDO);
        }
        
        /**
         * Like copyAs, copies the template widget's type row and optional service row into
         * associationDO under the new association ID. The caller writes associationDO, and a
         * template without a type row adds nothing.
         */
        public void associateWidget(Object widgetAssocID, Long widgetID, DataObject associationDO) throws WidgetException {
            try{
                DataObject reportDO = getAvailTypeData(widgetID);
                Row typeRow = reportDO.getRow("AvailabilityReport");
                if(typeRow != null){
                    Row newTypeRow = (Row)typeRow.clone();
                    newTypeRow.set("REPORTID", widgetAssocID);
                    associationDO.addRow(newTypeRow);
                    
                    Row serviceRow = reportDO.getRow("ServiceAvailabilityReport",typeRow);
                    if(serviceRow != null ){
                        Row newServiceRow = (Row)serviceRow.clone();
                        newServiceRow.set("REPORTID", widgetAssocID);
                        associationDO.addRow(newServiceRow);
                    }
                }
            }
            catch (DataAccessException dae) {
                throw new WidgetException(dae);
            }
            
        }
    }
