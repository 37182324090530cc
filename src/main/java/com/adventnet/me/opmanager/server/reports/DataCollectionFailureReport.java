/*
 * Builds the list of data-collection failures that backs both a report and a dashboard widget. It
 * writes SQL over the per-period log tables returned by DataCollectionAudit, binds positional
 * parameters and runs the statement. generateReport and the non-v2 widget path go through getData,
 * which picks constructQuery or constructWidgetQuery by the isWidget flag and passes the statement
 * to ReportUtil.getResult. The v2 widget path runs constructWidgetQuery itself and turns each row
 * into a Properties map. The query text and the parameter maps are built side by side, so each
 * helper that appends "?" placeholders must be matched, in the same order, by code that stores
 * values under the next parameter index. showEdit and saveEdit read and write the widget's stored
 * top limit and time period.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.sm.SelfMonitoringUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.EditWidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataCollectionFailureReport extends DefaultWidgetDataSource implements ReportDataSource {

    /**
     * Header labels for the report, in the same order as the columns constructQuery selects:
     * DeviceName, PollingObject, polltime, failurereason.
     */
    private String[] localisedColumnNames = new String[] {
            com.adventnet.nms.util.NmsUtil.GetString("webclient.widget.devicename"),
            com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.tags.pollingObject"),
            com.adventnet.nms.util.NmsUtil.GetString("webclient.ipsla.reports.detentime"),
            com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.tags.failurereason") };

    /**
     * Set to true only by the non-v2 branch of generateWidget, just before getData runs. getData
     * then takes the widget query and casts its params to WidgetParams.
     */
    private boolean isWidget = false;
    /**
     * Built lazily by updateReportIdMap with the single key "DCReportId" and returned to the
     * widget caller as additionalRespData.
     */
    private HashMap reportIdMap = null;

    @Override
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        ReportResponse toRet = new ReportResponse();
        toRet.pageDef = "dataCollectionLog";
        // getData builds the report query here unless an earlier generateWidget call on this
        // instance has set isWidget.
        toRet.reportData = getData(params);
        // Arrays.asList gives a fixed-size view, so the headers are copied into an ArrayList the
        // response can change.
        toRet.headers = new ArrayList<String>(Arrays.asList(this.localisedColumnNames));
        return toRet;
    }
    
    @Override
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
		// Nothing is written to toWrite, because this data source stores no per-report rows that
		// would need copying.
		return true;
	}

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse toRet = new WidgetResponse();
        // The v2 branch returns a List of Properties, one per aggregated row. The other branch
        // returns ReportUtil's raw result and also puts it on the request as "ReportObject" for
        // the forwarded page.
        if("v2".equals(params.apiVersion)){
            toRet.reportData = getV2Data(params);
        }
        else {
            this.isWidget = true;
            toRet.reportData = getData(params);
            params.request.setAttribute("ReportObject", toRet.reportData);
        }
        toRet.forward = "dataCollectionLog";
        updateReportIdMap();
        if(this.reportIdMap != null) {
            toRet.additionalRespData = this.reportIdMap;
        }
        return toRet;
    }

    private void updateReportIdMap() {
        // Only the first call builds the map, so the data-collection report id is looked up once
        // per instance and reused afterwards.
        if ( this.reportIdMap == null ) {
            this.reportIdMap = new HashMap();
            this.reportIdMap.put("DCReportId",SelfMonitoringUtil.getInstance().getDataCollectionReportId());
        }
    }

    private Object getData(ReportParams params) {
        PreparedStatement stmt = null;
        if(isWidget) {
            stmt = constructWidgetQuery((WidgetParams)params);
        }
        else {
            stmt = constructQuery(params);
        }
        // The statement can be null here if preparing it threw, because the query builders catch
        // the exception and return whatever they had.
        return ReportUtil.getResult(stmt);
    }

    /**
     * Reads the aggregate rows of constructWidgetQuery by position. Column 1 is the grouped AGENT
     * or POLICYNAME value, 2 is the summed fail count and 3 is DISPLAYNAME. Column 4 is PDNAME,
     * which only the POLICYNAME query selects.
     */
    private List getV2Data(WidgetParams params) {
        List dataList = new ArrayList();
        ResultSet rs=null;
        PreparedStatement stmt=null;
        Properties prop =null;
        try{
            stmt = constructWidgetQuery(params);
            OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : " + "\n" + stmt.toString());
            
            if(stmt != null) {
                rs = stmt.executeQuery();
                
                // getWidgetKind returns "" for a widget whose name matches neither kind. Such rows
                // get only Fail_Count and Period, with no name properties.
                String nameOption = getWidgetKind(params.widgetName);
                while(rs.next()){
                    prop = new Properties();
                    String pdKey = rs.getString(1);
                    String dispName = rs.getString(3);
                    // Falls back to the raw key when no display name was joined in. For example, a
                    // device whose DISPLAYNAME is null is shown by its managed object name.
                    if(dispName == null || dispName.isEmpty()) {
                    	dispName = pdKey;
                    }
                    if(nameOption.equals("AGENT")){
                        prop.setProperty("Device_Name", dispName);
                    	prop.setProperty("Agent", pdKey);
                    }
                    else if(nameOption.equals("POLICYNAME")){
                        prop.setProperty("Monitors", dispName);
                        // For policy rows, Name carries the policy name alone when it equals the
                        // polled-data name, and "policy#name" otherwise. For example, policy
                        // "CPUUtilization" with PDNAME "cpu0" gives "CPUUtilization#cpu0". This is
                        // the same "#" form that updateQueryParamsMapFromCriteria splits into the
                        // two pd placeholders.
                        if(pdKey.equalsIgnoreCase(rs.getString(4))) {
                            prop.setProperty("Name", pdKey);
                        } else {
                            prop.setProperty("Name", pdKey + "#" + rs.getString(4));
                        }
                    }
                    prop.put("Fail_Count", rs.getString(2));
                    // Period echoes the selected time period key from the request parameters, so
                    // each row carries the range it was counted over.
                    prop.put("Period", params.parameterMap.get("time"));
                    dataList.add(prop);
                }
            }
        }catch (Exception e){
            // Any failure ends the loop, and the rows collected so far are returned. The result
            // may be an empty list.
            e.printStackTrace();
        }
        finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dataList;
    }

    /**
     * When params.time is null, the range 0 to now is used only to choose which log tables to
     * read. In that case no POLLTIME placeholders are written or bound.
     */
    private PreparedStatement constructQuery(ReportParams params) {
        long startTime = 0, endTime = System.currentTimeMillis();
        if (params.time != null) {
            startTime = params.time.startTime;
            endTime = params.time.endTime;
        }
        // Each period is stored in its own physical table. One subquery is emitted per table name
        // and the subqueries are joined with UNION ALL. The interface list is fetched even for
        // non-interface reports because the device-widget branch further down may use it.
        List tableList = DataCollectionAudit.getInstance().getTableList("DataCollectionLog", params.parameterMap.get("time").toString(), startTime, endTime);
        List intfTableList = DataCollectionAudit.getInstance().getTableList("IntfDataCollectionLog", params.parameterMap.get("time").toString(), startTime, endTime);
        String dbType = PureServerUtils.getDatabaseName();
        // Extra POLLTIME restriction from ReportUtil. getTimeRange appends it after " and "
        // whenever it is non-empty.
        StringBuffer timeWindowBlock = ReportUtil.getTimeWindowBlock(params, "POLLTIME", dbType);
        StringBuffer queryBuf = new StringBuffer();
        StringBuffer qry = new StringBuffer();
        // Both maps are keyed by JDBC parameter index starting at 1. Every placeholder appended to
        // the SQL must receive the next key in text order, whichever map it goes into.
        LinkedHashMap<Integer,String> stringQueryParams = new LinkedHashMap<Integer, String>();
        LinkedHashMap<Integer,Timestamp> timestampQueryParams = new LinkedHashMap<Integer, Timestamp>();
        int queryParamsKey = 1;
        // PostgreSQL needs no outer wrapper. queryBuf stays empty, qry supplies the whole text and
        // getOrderBy adds any LIMIT.
        if (dbType.equals("POSTGRESQL")) {
            // IntfStats reads the interface log tables and joins through IPADDRESS so that each
            // interface row is reported under its parent device.
            if(params.pollingObject != null && params.pollingObject.equalsIgnoreCase("IntfStats")) {
            	if(intfTableList.size() > 0) {
            		Iterator it = intfTableList.iterator();
	                qry.append("(");
	                while(it.hasNext())
	                {
	                	// The buffer equals "(" only before the first subquery, which is how the
	                	// first table gets "select" and later ones get "UNION ALL select". Two
	                	// tables T1 and T2 yield "( select ... from T1 ... UNION ALL select ...
	                	// from T2 ...)".
	                	if(qry.toString().equals("(")) {
	                		qry.append(" select ");
	                	}else {
	                		qry.append(" UNION ALL select ");
	                	}
	                	qry.append(" ip.parentnode as DeviceName, ManagedObject.displayname as PollingObject,polltime,failurereason from "+it.next() +" idc left join ManagedObject on idc.MOID=ManagedObject.MOID inner join IPADDRESS ip on ip.name=ManagedObject.name inner join OpManagerObject opmObj on opmObj.NAME = ip.parentnode");
						qry.append(" where ManagedObject.type = 'Interface'");
						// Criteria and their values are added again for every table, because each
						// subquery repeats the same placeholders. For example, with category,
						// device and time set, each table uses four indexes, so two tables use 1
						// to 8.
						StringBuffer addcritBuf = getCriteria(params, dbType, timeWindowBlock);
	                	qry.append(addcritBuf);
	                	queryParamsKey = updateQueryParamsMapFromCriteria(params, stringQueryParams, timestampQueryParams, queryParamsKey);
	                	// Adds no placeholders, so it does not move queryParamsKey. It keeps only
	                	// managed objects whose names pass the filter OpManagerDBUtil returns for
	                	// the current user.
	                	qry.append(getBVFilterCriteria());
	                }
	                qry.append(")");
            	}
            }else {
                if (tableList.size() > 0) {
                	Iterator iter = tableList.iterator();
	                qry.append("(");
	                while (iter.hasNext()) {
		                if(qry.toString().equals("(")) {
	                		qry.append(" select ");
	                	}else {
	                		qry.append(" UNION ALL select ");
	                	}
	                	// Network path rows get the fixed label 'Network Path' as the polling
	                	// object and skip the graphdetails, OpManagerObject and GRAPHTOPOLLMAP
	                	// joins used for other monitors.
	                	if("NetworkPath".equals(params.pollingObject)) {
	                		qry.append(" ManagedObject.displayname as DeviceName,'Network Path' as PollingObject,polltime,failurereason from "+iter.next() +" dc left join polleddata pd on dc.pollid = pd.id inner join ManagedObject on ManagedObject.NAME = pd.agent ");
	                	}else {
	                		qry.append(" ManagedObject.displayname as DeviceName,gd.displayname as PollingObject,polltime,failurereason from "+iter.next() +" dc left join polleddata pd on dc.pollid = pd.id left join graphdetails gd on pd.policyname = gd.graphname inner join ManagedObject on ManagedObject.NAME = pd.agent inner join OpManagerObject on OpManagerObject.NAME = ManagedObject.NAME inner join GRAPHTOPOLLMAP gm on gm.pollid = pd.id ");
	                	}
	                	// Only failures from the listed polling protocols count. A fixed set of
	                	// storage and hardware helper entries is excluded by pd.NAME.
	                	qry.append("where pd.PROTOCOL in('SNMP','WMI','SNMP_BULK','SPOLL','CLI','VIWMI','XenService','VIWebService','PrismAPI','NetworkPath') AND pd.NAME not in ('hrStorageAllocationUnits', 'hrStorageType', 'hrStorageAllocationUnits_RAM', 'hrStorageType_RAM', 'hrStorageUsed_RAM', 'VMware_HardwareMonitoring') ");
	                    StringBuffer adCritBuf = getCriteria(params, dbType, timeWindowBlock);
	                    qry.append(adCritBuf);
	                    queryParamsKey = updateQueryParamsMapFromCriteria(params, stringQueryParams, timestampQueryParams, queryParamsKey);
	                    qry.append(getBVFilterCriteria());
	                }
	                qry.append(")");
                }
            }
        } else if (dbType.equals("MSSQL")) {
            // On MSSQL, range type 1 or 2 caps rows with TOP. For example, showOnly 50 gives
            // "select Top 50 * from (" around the union. Type 0 wraps the union without a cap.
            if (1 == params.range.type || 2 == params.range.type) {
                queryBuf.append("select Top " + params.range.showOnly + " * from (");
            } else {
                queryBuf.append("select * from (");
            }
            if(params.pollingObject != null && params.pollingObject.equalsIgnoreCase("IntfStats")) {
				if(intfTableList.size() > 0) {
					Iterator ite = intfTableList.iterator();
	                qry.append("(");
					while(ite.hasNext())
	                {
	                	if(qry.toString().equals("(")) {
	                		qry.append(" select ");
	                	}else {
	                		qry.append(" UNION ALL select ");
	                	}
	                	qry.append(" ip.parentnode as DeviceName,ManagedObject.displayname as PollingObject,polltime,failurereason from "+ite.next() +" idc left join ManagedObject on idc.MOID=ManagedObject.MOID inner join IPADDRESS ip on ip.name=ManagedObject.name inner join OpManagerObject opmObj on opmObj.NAME = ip.parentnode");
						qry.append(" where ManagedObject.type = 'Interface'");
						StringBuffer addcritBuf = getCriteria(params, dbType, timeWindowBlock);
	                	qry.append(addcritBuf);
	                	queryParamsKey = updateQueryParamsMapFromCriteria(params, stringQueryParams, timestampQueryParams, queryParamsKey);
	                	qry.append(getBVFilterCriteria());
	                }
		            // The second parenthesis closes the "select ... from (" wrapper opened in
		            // queryBuf, and the derived table is named dataTable.
		            qry.append(")) as dataTable ");
				}
			}else {
				if (tableList.size() > 0) {
		            Iterator itr = tableList.iterator();
	                qry.append("(");
	                while (itr.hasNext()) {
	                	if(qry.toString().equals("(")) {
	                		qry.append(" select ");
	                	}else {
	                		qry.append(" UNION ALL select ");
	                	}
	                	if("NetworkPath".equals(params.pollingObject)) {
	                		qry.append(" ManagedObject.displayname as DeviceName,'Network Path' as PollingObject,polltime,failurereason from "+itr.next() +" dc left join polleddata pd on dc.pollid = pd.id inner join ManagedObject on ManagedObject.NAME = pd.agent ");
	                	}else {
	                		qry.append(" ManagedObject.displayname as DeviceName,gd.displayname as PollingObject,polltime,failurereason from "+itr.next() +" dc left join polleddata pd on dc.pollid = pd.id left join graphdetails gd on pd.policyname = gd.graphname inner join ManagedObject on ManagedObject.NAME = pd.agent inner join OpManagerObject on OpManagerObject.NAME = ManagedObject.NAME inner join GRAPHTOPOLLMAP gm on gm.pollid = pd.id ");
	                	}
	                	qry.append("where pd.PROTOCOL in('SNMP','WMI','SNMP_BULK','SPOLL','CLI','VIWMI','XenService','VIWebService','PrismAPI','NetworkPath') AND pd.NAME not in ('hrStorageAllocationUnits', 'hrStorageType', 'hrStorageAllocationUnits_RAM', 'hrStorageType_RAM', 'hrStorageUsed_RAM', 'VMware_HardwareMonitoring') ");
	                    StringBuffer addCritBuff = getCriteria(params, dbType, timeWindowBlock);
	                    qry.append(addCritBuff);
	                    queryParamsKey = updateQueryParamsMapFromCriteria(params, stringQueryParams, timestampQueryParams, queryParamsKey);
	                    qry.append(getBVFilterCriteria());
	                }
	                qry.append(")) as dataTable ");
	            }
			}
        }
        if(qry != null && qry.toString() != null || qry.toString() != "") {
            String isFromDeviceWidget = params.request.getParameter("fromDevWidget");
            // Interface failures are added to the result when the call comes from a device widget
            // or when the polling object is "None".
            if(((isFromDeviceWidget != null) && (isFromDeviceWidget.equals("true"))) || ("None".equals(params.pollingObject))) {
            	if(intfTableList.size() > 0) {
            		Iterator it = intfTableList.iterator();
                    StringBuffer infQry = new StringBuffer();
                    infQry.append("(");
                    while(it.hasNext())
                    {
                    	if(infQry.toString().equals("(")) {
                    	    infQry.append(" select ");
                        }else {
                    	    infQry.append(" UNION ALL select ");
                        }
                    	// The inner select returns the parent node as Agent. The outer select
                    	// below joins Agent back to ManagedObject to get the device's display
                    	// name.
                    	infQry.append("ip.parentnode as Agent,ManagedObject.displayName as PollingObject,polltime,failurereason from "+it.next() +" idc left join ManagedObject on idc.MOID=ManagedObject.MOID left join IPADDRESS ip on ManagedObject.name=ip.name where ");
    					String timeRangeCrit = getTimeRange(params, timeWindowBlock);
    					if(params.deviceName != null){
    						// Interface managed objects are matched by name prefix. For example,
    						// device "router1" binds "IF-router1%".
    						infQry.append("ManagedObject.name like ?");
    						stringQueryParams.put(queryParamsKey, "IF-"+params.deviceName+"%");
    		        		queryParamsKey+=1;
    					}else{
    						// With no device condition, the time criteria would open the where
    						// clause. Their leading " and " is therefore removed, and replaceFirst
    						// removes only that first occurrence.
    						timeRangeCrit = timeRangeCrit.replaceFirst(" and ","");
    					}
    					infQry.append(timeRangeCrit);
    					// The time values are bound after the device value, because getTimeRange's
    					// two placeholders come after "like ?" in the text.
    					if (params.time != null) {
    		        		timestampQueryParams.put(queryParamsKey,new Timestamp(params.time.startTime));
    		        		queryParamsKey+=1;
    		        		timestampQueryParams.put(queryParamsKey,new Timestamp(params.time.endTime));
    		        		queryParamsKey+=1;
    					}
    					infQry.append(getBVFilterCriteria());
                	}
                	infQry.append(")");
                	qry.append(" UNION ALL (SELECT ManagedObject.displayname as DeviceName,PollingObject,polltime,failurereason from ("+infQry+") as INTFTABLE left join ManagedObject on INTFTABLE.Agent = ManagedObject.Name)");
				}
			}
            queryBuf.append(qry);
            // Report ordering follows the range type. Type 0 falls back to "polltime DESC", and no
            // top-limit ordering is used here.
            queryBuf.append(getOrderBy(params, dbType, "polltime", "polltime DESC", false));
        }
   
        PreparedStatement stmt = null;
		try {
			// The two maps hold disjoint keys, so each placeholder index is set exactly once from
			// whichever map holds it.
			stmt = ConnectionPool.getInstance().getPreparedStatement(queryBuf.toString());
			for (Map.Entry<Integer, String> entry : stringQueryParams.entrySet()) {
	        	stmt.setString(entry.getKey(), entry.getValue());
	        }
	        for (Map.Entry<Integer, Timestamp> entry : timestampQueryParams.entrySet()) {
	        	stmt.setTimestamp(entry.getKey(), entry.getValue());
	        }
	        OpManagerLogger.DAIO_ERR.log("DataCollectionFailureReport:: DataCollectionFailure : query to execute : "+stmt.toString(),4);
		} catch (Exception e) {
			// On failure the method still returns the statement, which is null if preparing failed
			// and may be partly bound if a set call failed.
			e.printStackTrace();
		} 
        return stmt;
    }
    
    /**
     * Stores the values for the placeholders getCriteria writes, in the same order: policy, name,
     * category, device, then start and end time. It returns the next free index. For example,
     * "CPUUtilization#cpu0" with category "Server", no device and a time range, starting at 1,
     * fills keys 1 to 5 and returns 6. A value without "#" is bound as both policy and name.
     */
    private int updateQueryParamsMapFromCriteria(ReportParams params, LinkedHashMap<Integer,String> stringQueryParams,LinkedHashMap<Integer,Timestamp> timestampQueryParams, int queryParamsKey) {
    	 if (params.pollingObject != null && !params.pollingObject.equalsIgnoreCase("IntfStats") && !params.pollingObject.equalsIgnoreCase("All") && !params.pollingObject.equalsIgnoreCase("None")) {
    		 String policyName = params.pollingObject;
    		 String name = params.pollingObject;
    		 if(policyName.contains("#")) {
    			 String nameArr[] = policyName.split("#");
    			 policyName = nameArr[0];
    			 name = nameArr[1];
    		 }
    		 stringQueryParams.put(queryParamsKey, policyName);
    		 queryParamsKey+=1;
    		 stringQueryParams.put(queryParamsKey, name);
    		 queryParamsKey+=1;
    	}
    	if (params.category != null) {
    		stringQueryParams.put(queryParamsKey, params.category);
    		queryParamsKey+=1;
		}
		if(params.deviceName != null){
			stringQueryParams.put(queryParamsKey, params.deviceName);
    		queryParamsKey+=1;
		} 
		if (params.time != null) {
			timestampQueryParams.put(queryParamsKey,new Timestamp(params.time.startTime));
    		queryParamsKey+=1;
    		timestampQueryParams.put(queryParamsKey,new Timestamp(params.time.endTime));
    		queryParamsKey+=1;
		}
		return queryParamsKey;
    }

    /**
     * Writes only placeholder text. Its values come from updateQueryParamsMapFromCriteria, which
     * tests the same conditions, so the two methods must change together. The policy/name pair is
     * skipped for IntfStats, All and None, compared case-insensitively.
     */
    private StringBuffer getCriteria(ReportParams params, String dbType, StringBuffer timeWindowBlock) {
    	StringBuffer critBuf = new StringBuffer();
		if (params.pollingObject != null && !params.pollingObject.equalsIgnoreCase("IntfStats") && !params.pollingObject.equalsIgnoreCase("All") && !params.pollingObject.equalsIgnoreCase("None")) {
			critBuf.append(" AND pd.policyname = ? AND pd.name = ?");
		}
		if(params.pollingObject != null && (params.pollingObject.equalsIgnoreCase("IntfStats"))) {
			if (params.category != null) {
				critBuf.append(" AND OpManagerObject.CATEGORY=?");
			}
			if(params.deviceName != null) {
				critBuf.append(" AND ip.parentnode = ?");
			}
		}else {
			critBuf.append(getCategoryAndAgent(params));
		}
		critBuf.append(getTimeRange(params,timeWindowBlock));
		return critBuf;
	}

	/**
	 * Builds the top-N aggregate for widgets. Failures are counted per agent or per policy/name
	 * inside each log table, then summed across tables by an outer query and capped by the top
	 * limit.
	 */
	private PreparedStatement constructWidgetQuery(WidgetParams params) {
      
        String dbType = PureServerUtils.getDatabaseName();
        StringBuffer timeWindowBlock = ReportUtil.getTimeWindowBlock(params, "POLLTIME", dbType);
        StringBuffer qryBuf = new StringBuffer();
        LinkedHashMap<Integer,String> stringQueryParams = new LinkedHashMap<Integer, String>();
        LinkedHashMap<Integer,Timestamp> timestampQueryParams = new LinkedHashMap<Integer, Timestamp>();
        int queryParamsKey = 1;

        // A widget with no additional parameters gets a top limit of "10", which both the MSSQL
        // TOP and the PostgreSQL LIMIT read.
        if(params.addnlParams == null) {
            params.addnlParams = new HashMap();
            params.addnlParams.put("toplimit", "10");
        }
        String nameOption = getWidgetKind(params.widgetName);
        if ( nameOption != null ) {
            StringBuffer failcountQry = new StringBuffer();
            // params.time must be non-null here, because its fields are read directly to pick the
            // log tables.
            List tableList = DataCollectionAudit.getInstance().getTableList("DataCollectionLog", params.time.timePeriod, params.time.startTime, params.time.endTime);
            if (tableList.size() > 0) {
                Iterator itr = tableList.iterator();
                failcountQry.append("(");
                while(itr.hasNext())
                {
                	if(failcountQry.toString().equals("(")) {
                		failcountQry.append(" select ");
                    }else {
                		failcountQry.append(" UNION ALL select ");
                    }
                    if(nameOption.equals("POLICYNAME")) {
                    	// nameOption is used as the grouping column (AGENT or POLICYNAME) and is
                    	// aliased DispName. Each table yields its own counts, which the outer
                    	// query sums.
                    	failcountQry.append(nameOption).append(" as DispName, count(dc.POLLID) as failcount, gd.DISPLAYNAME, pd.name as PDNAME from ").append(itr.next()).append(" dc LEFT JOIN POLLEDDATA pd on dc.POLLID = pd.ID LEFT JOIN GRAPHDETAILS gd on pd.POLICYNAME = gd.GRAPHNAME inner join GRAPHTOPOLLMAP gm on gm.pollid = pd.id inner join ManagedObject on ManagedObject.name = pd.agent where pd.NAME not in ('hrStorageAllocationUnits', 'hrStorageType', 'hrStorageAllocationUnits_RAM', 'hrStorageType_RAM', 'hrStorageUsed_RAM', 'VMware_HardwareMonitoring') and  ");
                	} else {
                		failcountQry.append(nameOption).append(" as DispName, count(dc.POLLID) as failcount from ").append(itr.next()).append(" dc LEFT JOIN POLLEDDATA pd on dc.POLLID = pd.ID inner join GRAPHTOPOLLMAP gm on gm.pollid = pd.id inner join ManagedObject on ManagedObject.name = pd.agent where pd.NAME not in ('hrStorageAllocationUnits', 'hrStorageType', 'hrStorageAllocationUnits_RAM', 'hrStorageType_RAM', 'hrStorageUsed_RAM', 'VMware_HardwareMonitoring') and ");
                	}
					failcountQry.append("pd.PROTOCOL in('SNMP','WMI','SNMP_BULK','SPOLL','CLI','VIWMI','XenService','VIWebService','PrismAPI')");
					failcountQry.append(getTimeRange(params, timeWindowBlock));
					// Each device-table subquery uses one start/end pair, bound in the order the
					// subqueries are appended.
					if(params.time != null){
	                	timestampQueryParams.put(queryParamsKey, new Timestamp(params.time.startTime));
						queryParamsKey+=1;
						timestampQueryParams.put(queryParamsKey, new Timestamp(params.time.endTime));
						queryParamsKey+=1;
                    }
					failcountQry.append(getBVFilterCriteria());
					failcountQry.append(" GROUP BY ").append(nameOption);
					if(nameOption.equals("POLICYNAME")) {
						failcountQry.append(",gd.DISPLAYNAME,pd.name");
					}
                }
                failcountQry.append(" ) ");
            }
            
            StringBuffer intfFailCountQry = new StringBuffer();
            List intfTableList = DataCollectionAudit.getInstance().getTableList("IntfDataCollectionLog", params.time.timePeriod, params.time.startTime, params.time.endTime);
            // Interface failures are counted only for device (AGENT) widgets, and only when the
            // device-table query was built.
            if(intfTableList.size() > 0 && nameOption.equals("AGENT") && !(failcountQry.toString().equals(""))){
                Iterator ite = intfTableList.iterator();
                intfFailCountQry.append("(");
                while(ite.hasNext()) {
                    if(intfFailCountQry.toString().equals("(")) {
                        intfFailCountQry.append(" select ");
                    }else {
                        intfFailCountQry.append(" UNION ALL select ");
                    }
                    // Counts interface failures per parent device. The alias DispName matches the
                    // device subqueries so the outer query can union and sum them.
                    intfFailCountQry.append(" ip.parentnode as DispName,count(idc.MOID) as failcount from ").append(ite.next()).append(" idc left join ManagedObject on idc.MOID=ManagedObject.MOID left join IPADDRESS ip on ManagedObject.name=ip.name");
                    intfFailCountQry.append(" where ManagedObject.type='Interface'");
                    intfFailCountQry.append(getTimeRange(params, timeWindowBlock));
                    if(params.time != null){
                        // These indexes continue after the device-table ones, because the
                        // interface union is appended after failcountQry in the final text.
                        timestampQueryParams.put(queryParamsKey, new Timestamp(params.time.startTime));
                        queryParamsKey+=1;
                        timestampQueryParams.put(queryParamsKey, new Timestamp(params.time.endTime));
                        queryParamsKey+=1;
                    }
                    intfFailCountQry.append(getBVFilterCriteria());
                    intfFailCountQry.append(" GROUP BY ip.parentnode ");
                }
                intfFailCountQry.append(" )");
            }

            // PostgreSQL gets a bare select and takes its LIMIT from getOrderBy. MSSQL applies the
            // top limit directly with TOP.
            if (dbType.equals("POSTGRESQL")) {
                qryBuf.append("select");
            } else if (dbType.equals("MSSQL")) {
                qryBuf.append("select Top "+params.addnlParams.get("toplimit"));
            }
            // The selected columns line up with the positions getV2Data reads: name, summed count,
            // graph display name and polled-data name.
            if ( nameOption.equals("POLICYNAME") && !(failcountQry.toString().equals("")) ) {
                qryBuf.append(" DispName as Polling_Object, sum(failcount) as failcount,DISPLAYNAME,PDNAME from ").append(failcountQry).append(" as failcountTable GROUP BY DispName,DISPLAYNAME,PDNAME");
            } else if ( nameOption.equals("AGENT") && (!(failcountQry.toString().equals("")) ||  !(intfFailCountQry.toString().equals("")))) {
                qryBuf.append(" DispName as Device_Name, sum(temp.failcount) as failcount,DISPLAYNAME from ( ");
                if(!(failcountQry.toString().equals(""))){
    				qryBuf.append(failcountQry);
    			}
                if(!(failcountQry.toString().equals("")) && !(intfFailCountQry.toString().equals(""))){
    				qryBuf.append(" UNION ALL ");
    			}
                if(!(intfFailCountQry.toString().equals(""))){
    				qryBuf.append(intfFailCountQry);
    			}
    			qryBuf.append(" )as temp INNER JOIN ManagedObject on ManagedObject.NAME = temp.DispName GROUP BY DispName,DISPLAYNAME");
            }
        // With toplimit set, rows are ordered by failcount descending regardless of range type, so
        // the busiest devices or monitors come first.
        qryBuf.append(getOrderBy(params, dbType, "failcount", "DISPLAYNAME", true)); 
        PreparedStatement stmt = null;
        try
        {
        	stmt = ConnectionPool.getInstance().getPreparedStatement(qryBuf.toString());
        	for (Map.Entry<Integer, String> entry : stringQueryParams.entrySet()) {
	        	stmt.setString(entry.getKey(), entry.getValue());
	        }
	        for (Map.Entry<Integer, Timestamp> entry : timestampQueryParams.entrySet()) {
	        	stmt.setTimestamp(entry.getKey(), entry.getValue());
	        }
	        OpManagerLogger.DAIO_ERR.log("SystemPerformanceWidgets:: DataCollectionFailure : query to execute : "+stmt.toString(),4);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return stmt;
        }
        return null;
    }

    /**
     * Returns the ORDER BY clause, plus the row limit on PostgreSQL. The MSSQL row cap is written
     * by the caller as TOP, so only ordering is returned for it. Range type 0 orders by
     * defOrderVar, type 1 by orderVar descending and type 2 by orderVar ascending. Any other type
     * or database gives "". For example, type 2 with showOnly 25 on PostgreSQL gives " order by
     * polltime LIMIT 25 OFFSET 0".
     */
    protected String getOrderBy(ReportParams params, String dbType, String orderVar, String defOrderVar, boolean toplimit) {
        if (dbType.equals("MSSQL")) {
            if(toplimit)
                return " order by " + orderVar + " DESC ";

            switch (params.range.type) {
                case 0 :
                    return " order by " + defOrderVar;
                case 1 :
                    return " order by " + orderVar + " DESC ";
                case 2 :
                    return " order by " + orderVar;
            }
        } else if (dbType.equals("POSTGRESQL")) {
            if(toplimit)
                return " order by " + orderVar + " DESC LIMIT " + params.addnlParams.get("toplimit") + " OFFSET 0";

            switch (params.range.type) {
                case 0 :
                    return " order by " + defOrderVar;
                case 1 :
                    return " order by " + orderVar + " DESC LIMIT " + params.range.showOnly + " OFFSET 0";
                case 2 :
                    return " order by " + orderVar + " LIMIT " + params.range.showOnly + " OFFSET 0";
            }
        }
        return "";
    }

    /**
     * Adds two placeholders only when params.time is set. Every caller must then bind start and
     * end, in that order, at the next two indexes. The text starts with " and ", so a condition
     * must already precede it.
     */
    private String getTimeRange(ReportParams params, StringBuffer timeWindowBlock) {
        String timeCriteria = "";

        if (params.time != null) {
            timeCriteria = " and POLLTIME >= ? and POLLTIME <= ? ";
        }
        if (timeWindowBlock.length() > 0) {
            timeCriteria += " and " + timeWindowBlock;
        }
        return timeCriteria;
    }

    private String getBVFilterCriteria() {
    	return " and ManagedObject.NAME IN (Select ManagedObject.NAME from ManagedObject "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName())+") ";
    }

    /**
     * Category comes before agent, matching the order in which updateQueryParamsMapFromCriteria
     * binds their values.
     */
    private StringBuffer getCategoryAndAgent(ReportParams params) {
        StringBuffer toRet = new StringBuffer();
        if (params.category != null) {
            toRet.append(" AND OpManagerObject.CATEGORY=?");
        }
        if(params.deviceName != null) {
            toRet.append(" AND pd.AGENT = ?");
        }
        return toRet;
    }

    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            setTimeInRequest(toUpdate, widgetResponse);
            setTopListsInRequest(toUpdate, widgetResponse);
        }catch(DataAccessException e) {
            throw new WidgetException(e);
        }
        widgetResponse.setPage("editRange");
        return widgetResponse;
    }

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            setTopListsInDO(toUpdate, request);
            setTimeInDO(toUpdate, request);

            DataAccess.update(toUpdate);
        }catch(DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    /**
     * Offers the fixed limits 10, 25, 50, 100 and 500. The default "10" is replaced by the stored
     * value when an AddnlReportParams row with key "toplimit" exists.
     */
    private void setTopListsInRequest(DataObject widgetDo, EditWidgetResponse widgetResponse) throws DataAccessException {
        List typeList = new ArrayList();
        typeList.add("10");
        typeList.add("25");
        typeList.add("50");
        typeList.add("100");
        typeList.add("500");

        widgetResponse.setResponse("toplimit","10");

        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams","KEYCOLUMN"), "toplimit", QueryConstants.EQUAL));
        if(typeItr.hasNext()) {
            Row typeValRow = (Row) typeItr.next();
            widgetResponse.setResponse("toplimit", typeValRow.get("VALUECOLUMN").toString());
        }

        widgetResponse.setResponse("toplimitList",typeList);
    }

    private void setTopListsInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
        String toplimit = request.getParameter("toplimit");
        // toplimit ends up concatenated into SQL, so only plain numbers are stored
        if(toplimit !=null && ! "".equals(toplimit) && toplimit.matches("\\d+")) {
            // Updates the existing toplimit row if there is one. Otherwise it adds a row keyed by
            // the request's widgetID, which must parse as a Long or NumberFormatException
            // propagates.
            Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams","KEYCOLUMN"), "toplimit", QueryConstants.EQUAL));
            if(typeItr.hasNext()) {
                Row typeRow = (Row) typeItr.next();
                typeRow.set("VALUECOLUMN", toplimit);
                widgetDo.updateRow(typeRow);
            }else {
                Row typeRow = new Row("AddnlReportParams");
                typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
                typeRow.set("KEYCOLUMN", "toplimit");
                typeRow.set("VALUECOLUMN",toplimit);
                widgetDo.addRow(typeRow);
            }
        }
    }

    /**
     * Only time-based widgets get time choices. timeList and timeListValue are parallel arrays:
     * the key at each index is shown with the label at the same index. With no stored period,
     * "twfourhours" is preselected.
     */
    private void setTimeInRequest(DataObject widgetDO, EditWidgetResponse widgetResponse) throws DataAccessException {
        Row widgetRow = widgetDO.getRow("Widget");
        Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
        Row tempRow = null;
        String[] timeList = new String[] { "onehour", "twohours", "fourhours", "sixhours", "twelvehours", "twfourhours","Today", "Yesterday", "thisweek", "Last_7_Days" };
        String[] timeListValue = new String[] {
                com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.timeframe.last1hr"),
                com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.timeframe.last2hrs"),
                com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.timeframe.last4hrs"),
                com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.timeframe.last6hrs"),
                com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.timeframe.last12hrs"),
                com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.timeframe.last24hrs"),
                com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.topN.today"),
                com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.topN.yesterday"),
                com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.timeframe.thisweek"),
                com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.topN.last7days") };

        // The row's Object value is cast to boolean and unboxed, so the Widget row must hold a
        // non-null TIMEBASED value.
        if ( ((boolean)widgetRow.get("TIMEBASED"))) {
            if(NmsUtil.isVMManagerPlus && NmsUtil.isFreeEdition) {
                widgetResponse.setResponse("timeLists",WidgetUtil.timeListForVMManagerPlus);
                widgetResponse.setResponse("timeListValues",WidgetUtil.timeListValueForVMManagerPlus);
            }else {
                widgetResponse.setResponse("timeLists",timeList);
                widgetResponse.setResponse("timeListValues",timeListValue);
            }
            if((tempRow = widgetDO.getRow("ReportDefaultTimePeriod", widgetAssocRow)) != null) {
                widgetResponse.setResponse("time",tempRow.get("TIMEPERIOD").toString());
            }else {
                widgetResponse.setResponse("time","twfourhours");
            }
        }
    }

    /**
     * For time-based widgets, stores the requested time period with a fixed window of "0-24". It
     * updates the existing row, or adds one whose REPORTID comes from the widgetID parameter.
     */
    private static void setTimeInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        Row widgetRow = widgetDO.getRow("Widget");
        Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
        if ( (boolean)widgetRow.get("TIMEBASED")) {
            Row repDefTimeRow = widgetDO.getRow("ReportDefaultTimePeriod", widgetAssocRow);
            if ( repDefTimeRow != null ) {
                repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
                repDefTimeRow.set("TIMEWINDOW","0-24");
                widgetDO.updateRow(repDefTimeRow);
            } else {
                repDefTimeRow = new Row("ReportDefaultTimePeriod");
                repDefTimeRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
                repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
                repDefTimeRow.set("TIMEWINDOW","0-24");
                widgetDO.addRow(repDefTimeRow);
            }
        }
    }

    /**
     * Maps the widget name, by substring, to the column that constructWidgetQuery groups on:
     * "AGENT" for device widgets and "POLICYNAME" for monitor widgets. Any other name gives "".
     */
    private String getWidgetKind(String name) {
        String widgetOption = "";
        if(name.contains("deviceDataCollectionLog")) {
            widgetOption = "AGENT";
        }else if(name.contains("monitorDataCollectionLog")) {
            widgetOption = "POLICYNAME";
        }

        return widgetOption;
    }
}
