/*
 * Shows the latest polled value of one monitor as a dial or pie widget, and lets the user pick
 * which monitor a widget association shows. The monitor ID is kept in a WidgetMonitorDetails row
 * keyed by ASSOCIATIONID. saveEdit writes that row, showEdit reads it back as the current
 * selection, and generateWidget reads it through getMonitor, getMonitorID and getMonitorDO to
 * build its SQL. generateWidget takes the value either from the polled data cache or by averaging
 * rows of today's raw table. It then stores request attributes, renders a chart and fills the
 * widget response. getMonitorInstance returns an empty fragment here, so neither query filters by
 * instance.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.chart.ChartGenerator;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.cache.PolledDataCache;
import com.me.opmanager.server.cache.PolledDataCacheHandler;
import com.me.opmanager.server.cache.PolledDataCacheUtil;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

public class MonitorsPolledValues extends DefaultWidgetDataSource {

	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response        = new WidgetResponse();
        Long           widgetAssocID   = params.reportID;
        Statement      stmt            = null;
        ResultSet      rs              = null;
        String         value           = null;
        String         monitorName     = null;
        String         parentObj       = null;
        String         RxFilename      = null;
        Object         instance        = null;
        PrintWriter out = null;
        HttpServletRequest request = params.request;
        
        try {
            // The writer is only obtained when the request has no apiKey parameter; for API calls
            // out stays null and is passed to the chart generator as null.
            if(params.request.getParameter("apiKey") == null){
                out = params.response.getWriter();
            }
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            String query = null;
            if (PolledDataCacheUtil.isCacheEnabled()) {
                // With the cache enabled, no value column is read from the database; PolledData.ID
                // comes back as column 1 so the value can be looked up in the cache. getMonitor
                // begins with a space, so this becomes "where ID=<monitorID>".
                query = "select ID,GRAPHDETAILS.DISPLAYNAME,PARENTOBJ,ManagedObject.DISPLAYNAME,WidgetMonitorDetails.INSTANCE,GRAPHDETAILS.GRAPHNAME,PolledData.POLICYNAME from PolledData,WidgetMonitorDetails,ManagedObject,GRAPHDETAILS where"+getMonitor(widgetAssocID)+getMonitorInstance(widgetAssocID)+" and GRAPHDETAILS.GRAPHNAME=PolledData.POLICYNAME and ManagedObject.NAME=PolledData.PARENTOBJ and ASSOCIATIONID="+widgetAssocID;
            } else {
                String pollIDCrit = getMonitor(widgetAssocID);
                String instanceCrit = getMonitorInstance(widgetAssocID);
                // "POLL" + pollIDCrit.trim() turns " ID=42" into "POLLID=42", so the subquery
                // finds the latest TTIME for that poll ID in today's raw table.
                String subQuery = "Select POLLID, MAX(TTIME) as MAXTIME from " + ReportUtil.getInstance().getTodayRawTableName() + " where POLL" + pollIDCrit.trim() + instanceCrit + " group by POLLID";
                // The query deliberately ends in "and " so that one of the two time conditions
                // below can be appended to it.
                query = "select AVG(VAL) as VAL,GRAPHDETAILS.DISPLAYNAME,PARENTOBJ,ManagedObject.DISPLAYNAME,WidgetMonitorDetails.INSTANCE,GRAPHDETAILS.GRAPHNAME,PolledData.POLICYNAME,NUMERICTYPE from " + ReportUtil.getInstance().getTodayRawTableName() + " as st,PolledData,(" + subQuery + ") as maxTimes,WidgetMonitorDetails,ManagedObject,GRAPHDETAILS where" + pollIDCrit + instanceCrit + " and GRAPHDETAILS.GRAPHNAME=PolledData.POLICYNAME and ManagedObject.NAME=PolledData.PARENTOBJ and ID=maxTimes.POLLID and ID=st.POLLID and ";
                // Server role 1 does not use the latest-timestamp subquery; it averages every
                // saved row in the previous whole hour.
                if(NmsUtil.getServerRole()==1){
                	query = "select AVG(VAL) as VAL,GRAPHDETAILS.DISPLAYNAME,PARENTOBJ,ManagedObject.DISPLAYNAME,WidgetMonitorDetails.INSTANCE,GRAPHDETAILS.GRAPHNAME,PolledData.POLICYNAME,NUMERICTYPE from " + ReportUtil.getInstance().getTodayRawTableName() + ",PolledData,WidgetMonitorDetails,ManagedObject,GRAPHDETAILS where" + pollIDCrit + instanceCrit + " and GRAPHDETAILS.GRAPHNAME=PolledData.POLICYNAME and ManagedObject.NAME=PolledData.PARENTOBJ and ID=POLLID and ";
                	Calendar cal = Calendar.getInstance();
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					// Example: at 10:37:12 the calendar is truncated to 10:00:00.000,
					// previousHourTime is 09:00:00.000, and rows with TTIME between those two
					// instants, inclusive, are averaged.
					long millis = cal.getTimeInMillis();
					long previousHourTime = millis - (3600 * 1000);
                	query += " TTIME>= "+previousHourTime+" and TTIME <= "+millis+" and ASSOCIATIONID= "+widgetAssocID+" and SSAVE='true'";
                }
                else {
                	query += " TTIME=maxTimes.MAXTIME and ASSOCIATIONID="+widgetAssocID+" and SSAVE='true'";
                }
                // Every non-aggregated column is grouped so that AVG(VAL) yields one value per
                // monitor row; NUMERICTYPE stays as column 8 for the formatting choice further
                // down.
                query += "  group by GRAPHDETAILS.DISPLAYNAME,PARENTOBJ,ManagedObject.DISPLAYNAME,WidgetMonitorDetails.INSTANCE,GRAPHDETAILS.GRAPHNAME,PolledData.POLICYNAME,NUMERICTYPE";
            }
            OpManagerLogger.printLog(4, "WidgetID : " + widgetAssocID + " : " + params.name + " Widget Query : \n" + query);
            rs = stmt.executeQuery(query);
            // With no rows, the response carries only the device display name and no forward
            // target, because forward is set after the try block. If getAgentDisplayName also
            // finds nothing, its exception is rethrown below as DataNotFoundException.
            if (!rs.next()) {
				response.additionalRespData = new HashMap<>();
                HashMap addionalMap = this.getAgentDisplayName(params);
				response.additionalRespData.putAll(addionalMap);
				return response;
			}
            
            // Only the first result row is used; column 5 is the instance, which is null for
            // monitors without one.
            instance = rs.getObject(5);
            if(PolledDataCacheUtil.isCacheEnabled()) {
                long pollId = rs.getLong(1);
                // A missing cache entry or a null last value leaves value null, and the chart is
                // then drawn with a null value.
                PolledDataCache pdc = PolledDataCacheHandler.getInstance().getPolledData(pollId);
                if(pdc != null) {
                    // The entry's lock is held while its last value is read several times and its
                    // numeric type is checked.
                    synchronized (pdc) {
                        if(pdc.getLastCollectedValue() != null) {
                            // Without an instance, a Map value is reduced to the average of its
                            // entries and any other value is used as its string form. With an
                            // instance, only a Map value is read, for that instance's key.
                            if (instance == null) {
                                if (pdc.getLastCollectedValue() instanceof Map) {
                                    value = PolledDataCacheUtil.getDoubleAverageFromMap((Map) pdc.getLastCollectedValue()) + "";
                                }
                                else {
                                    value = pdc.getLastCollectedValue().toString();
                                }
                            } else {
                                if (pdc.getLastCollectedValue() instanceof Map) {
                                    value = PolledDataCacheUtil.getIntanceValueAsString(pdc, instance.toString());
                                }
                            }
                        }
                        if (value != null) {
                            // Numeric type 3 keeps a decimal graph format; any other type is
                            // truncated toward zero, so "87.9" becomes "87".
                            if (pdc.getNumericType() == 3) {
                                value = ReportUtil.getGraphDecimalFormat(Double.parseDouble(value));
                            } else {
                                value = (long) Double.parseDouble(value) + "";
                            }
                        }
                    }
                }
            }
            else if (rs.getInt(8) == 3) {
                value = ReportUtil.getGraphDecimalFormat(rs.getDouble(1));
            }
            else {
                value = (long) rs.getDouble(1) + "";
            }

            monitorName = rs.getObject(2).toString();
            parentObj = rs.getObject(3).toString();
			
            // Customer users may only view objects under their selected customer site.
            if (IT360Util.isSPEdition && !CustomerSiteHandler.isObjectUnderSelectedCustomerSite(parentObj)) {
                throw new DataNotFoundException();
            }

            
            if(instance != null){
            	// Example: monitor "CPU" with instance "2" becomes "CPU(2)". The suffixed name is
            	// what the title, the response and the chart choice below all use.
            	monitorName = monitorName + "(" + instance.toString() + ")";
            }
            request.setAttribute("parentObj", parentObj);
            request.setAttribute("graphName", rs.getObject(6).toString());
            // parentObj is URL-encoded in the link, and the names shown are HTML-escaped.
            Object[] args = {StringEscapeUtils.escapeHtml4(NmsUtil.GetString(monitorName)), "<a title=\"View Details\" href=\"/devices/objectdetails.do?requestid=SNAPSHOT&name=" + StringEscapeUtils.escapeHtml4(URLEncoder.encode(parentObj, "UTF-8")) + "\"><b>" + StringEscapeUtils.escapeHtml4(rs.getObject(4).toString()) + "</b></a>"};
            request.setAttribute("title", MessageFormat.format(NmsUtil.GetString("webclient.devices.realtime.chartTitle"), args));
			response.additionalRespData = new HashMap<>();
			response.additionalRespData.put("source", parentObj);
			response.additionalRespData.put("displayName", rs.getObject(4).toString());
			response.additionalRespData.put("type", "Device");
			response.additionalRespData.put("monitorName", NmsUtil.GetString(monitorName));
			response.additionalRespData.put("policyName", rs.getString(7));

            params.response.setContentType("text/html; charset=utf-8");
            // The comparison uses the name after the instance suffix is added, so "Disk
            // Utilization(C:)" gets a meter chart and only the bare name gets a pie chart.
            if(monitorName.equalsIgnoreCase("Disk Utilization") ) {
                RxFilename = ChartGenerator.createPieChart(parentObj, value, "", "", params.request.getSession(),out);
            }
            else{
                RxFilename = ChartGenerator.createCustomMeterChart(parentObj, value, "", "", params.request.getSession(),out);
            }

            request.setAttribute("chartImageLocation", RxFilename);
            request.setAttribute("value", value);
            
            // API version v2 receives a one-element list holding a map, with the unit fixed as
            // "%". Other callers receive the formatted value string itself.
            if ("v2".equals(params.apiVersion)) {
                List dataList = new ArrayList();
                HashMap dialMap = new HashMap();
                dialMap.put("value", request.getAttribute("value"));
                dialMap.put("displayName", response.additionalRespData.get("displayName"));
                dialMap.put("unit", "%");
                dialMap.put("policyName", response.additionalRespData.get("policyName"));
                dialMap.put("source", response.additionalRespData.get("source"));
                dataList.add(dialMap);
                response.reportData = dataList;
            }
            else {
                response.reportData = value;
            }
        }
        catch (Exception e) {
            // Every failure, including the customer-site denial, is wrapped into a
            // DataNotFoundException.
            e.printStackTrace();
            throw new DataNotFoundException(e);
        }
        finally {
            closeStatement(stmt);
        }
        
        response.forward = "MonPollVal";

		return response;
	}

	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
		try
        {
            StringBuffer query = new StringBuffer();
            // Server role 1 also joins CustomerInfo, so each listed monitor carries its customer
            // name as a fourth column.
            if(NmsUtil.getServerRole()==1){
            	query.append("select PolledData.ID,DISPLAYNAME,PolledData.PROTOCOL,CUSTOMERNAME from ManagedObject mo inner join CustomerInfo on mo.SITEID=CustomerInfo.CUSTOMERID inner join PolledData on mo.NAME=PolledData.PARENTOBJ and ");
            }
            else {
            	query.append("select PolledData.ID,DISPLAYNAME,PolledData.PROTOCOL from ManagedObject mo inner join PolledData on mo.NAME=PolledData.PARENTOBJ and ");
            }
			// The join clause ends in "and ", so the fragment from getAdditionalCriteria completes
			// the PolledData join condition.
			query.append(WidgetUtil.getAdditionalCriteria(widgetAssocID));
			String userName = WidgetUtil.getUserNameIfCustomer(request);
			if (userName != null) { 
	            // For a user returned by getUserNameIfCustomer, the filter from
	            // getQueryFilterIfBVUser on mo.NAME is appended before the ordering.
	            query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName));
			}
            query.append(" order by DISPLAYNAME");

            widgetResponse.setResponse("devices", WidgetUtil.getDeviceComboMap(query.toString()));
            // selectedDevice is null when the association has no WidgetMonitorDetails row yet.
            widgetResponse.setResponse("selectedDevice", getMonitorID(widgetAssocID));

        }
        catch (Exception e) {
            throw new WidgetException(e);
        }
		widgetResponse.setPage("editMonPolVal");
		return widgetResponse;
	}

	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		// The deviceID parameter is parsed outside the try block, so a missing or non-numeric
		// value throws NumberFormatException rather than WidgetException.
		Long monitorID = Long.valueOf(request.getParameter("deviceID"));

        DataObject monitorDO;
        Row monitorRow;
        try
        {
            monitorDO = getMonitorDO(widgetAssocID);
            monitorRow = monitorDO.getRow("WidgetMonitorDetails");
            // Updates the association's first WidgetMonitorDetails row if one exists and otherwise
            // inserts a new one; the change is persisted by DataAccess.update below.
            if (monitorRow != null) {
                monitorRow.set("MONITORID", monitorID);
                monitorDO.updateRow(monitorRow);
            }
            else {
                monitorRow = new Row("WidgetMonitorDetails");
                monitorRow.set("ASSOCIATIONID", widgetAssocID);
                monitorRow.set("MONITORID", monitorID);
                monitorDO.addRow(monitorRow);
            }

            DataAccess.update(monitorDO);
        }
        catch (DataAccessException dae) {
            throw new WidgetException(dae);
        }
	}
	
	@Override
	public boolean checkUserAccess(Long widgetAssocID, String userName) {
		return WidgetUtil.isPollIDAccessible(widgetAssocID, userName);
	}

    /**
     * Errors while closing are ignored, so cleanup in finally blocks never replaces the original
     * exception.
     */
    protected void closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Returns null when the association has no WidgetMonitorDetails row.
     */
    protected Long getMonitorID(Long widgetAssocID) throws DataAccessException {
        DataObject addiCriDO;
        Row addiCriRow;
        addiCriDO = getMonitorDO(widgetAssocID);
        addiCriRow = addiCriDO.getRow("WidgetMonitorDetails");
        if (addiCriRow != null) {
            return Long.valueOf(addiCriRow.get("MONITORID").toString());
        }
        return null;
    }

    protected String getMonitor(Long widgetAssocID) throws DataAccessException {
    	return " ID=" + getMonitorID(widgetAssocID);
	}
    
    protected DataObject getMonitorDO(Long widgetAssocID) throws DataAccessException {
        DataObject addiCriDO;
        // Selects all WidgetMonitorDetails columns for the association; saveEdit and getMonitorID
        // both read the first row of this result.
        SelectQuery sq = new SelectQueryImpl(new Table("WidgetMonitorDetails"));
        sq.addSelectColumn(new Column("WidgetMonitorDetails","*"));
        sq.setCriteria(new Criteria(new Column("WidgetMonitorDetails", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        addiCriDO = DataAccess.get(sq);
        return addiCriDO;
    }
    
    /**
     * Same lookup as the single-argument version, but left-joins RealTimeWidgetDetails on
     * ASSOCIATIONID, so the associated RealTimeWidgetDetails columns are included when a row
     * exists.
     */
    protected DataObject getMonitorDO(Long widgetAssocID, HttpServletRequest request) throws DataAccessException {
        DataObject addiCriDO;
        SelectQuery sq = new SelectQueryImpl(new Table("WidgetMonitorDetails"));
        sq.addSelectColumn(new Column("WidgetMonitorDetails","*"));
        sq.addSelectColumn(new Column("RealTimeWidgetDetails","*"));
        sq.addJoin(new Join("WidgetMonitorDetails","RealTimeWidgetDetails",new String[] {"ASSOCIATIONID"},new String[] {"ASSOCIATIONID"},Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("WidgetMonitorDetails", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        addiCriDO = DataAccess.get(sq);
        return addiCriDO;

    }
    
    protected String getMonitorInstance(Long widgetAssocID) throws DataAccessException {
    	return "";
    }
    
    /**
     * Used only when generateWidget finds no polled value. It resolves the display name of the
     * device that owns the selected monitor, and throws WidgetException when no monitor is linked
     * to the association.
     */
    private HashMap getAgentDisplayName(WidgetParams params) throws Exception{
    	HashMap toRet=new HashMap();
    	ResultSet rs=  null;
        Statement stmt = null;
        try{
        	stmt=ConnectionPool.getInstance().getConnection().createStatement();
        	String query="select ManagedObject.DISPLAYNAME from WidgetMonitorDetails "
                    +" inner join PolledData on WidgetMonitorDetails.MONITORID=PolledData.ID  "
                    +" Join ManagedObject on  ManagedObject.NAME=PolledData.PARENTOBJ  where  ASSOCIATIONID="+params.reportID;
            OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Display Query : \n" + query);
            rs=stmt.executeQuery(query);
            if(!rs.next())
                throw new DataNotFoundException("Element not selected to show DisplayName.");
            else
                toRet.put("displayName", rs.getObject(1).toString());

        }catch(Exception e){
            throw new WidgetException(e);
        }
        finally{
             rs.close();
             closeStatement(stmt);
        }
        return toRet;
    }


}
