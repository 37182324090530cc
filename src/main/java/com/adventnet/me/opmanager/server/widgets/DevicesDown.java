/*
 * Lists devices whose ManagedObject state is 2 and that have a DownTimeStart row, together with
 * when that downtime began, for both a dashboard widget and a report. generateWidget and
 * generateReport route API version "v2" to getV2Data, which builds one map per row, and any other
 * version to getData, which builds one list per row and stores it on the response and request.
 * Both build the SQL with getQuery, which chains overridable hooks (columns, joins, criteria,
 * category), and both bind parameters in the same order the placeholders were added. Start times
 * from today are shown as elapsed time; older ones are shown as a formatted date.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportDataSource;
import com.adventnet.me.opmanager.server.reports.ReportException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DevicesDown extends DefaultWidgetDataSource implements ReportDataSource {
       /**
        * Protected so that subclasses reuse the same flow with their own request "type" attribute
        * and forward page.
        */
       protected String type = "devicesdown";
       protected String forwardStr = "DevicesDownPage";
	
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		
		WidgetResponse response = new WidgetResponse();
		try{
			if("v2".equals(params.apiVersion)){
				response.reportData = getV2Data(params);
			}else{
				// The "type" and "widgetid" request attributes are set only on the non-v2 path.
				getData(params, response);
                params.request.setAttribute("type", type);
                params.request.setAttribute("widgetid", params.reportID+"");
			}
		}catch(Exception e){
			throw new DataNotFoundException(e);
		}
		response.forward=forwardStr;
		return response;
	}

    @Override
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException{
        ReportResponse resp = new ReportResponse();
        // The two headers, device name and down since, line up with the columns left visible after
        // SKIPCOLUMNS.
        String[] localisedColumnNames = {NmsUtil.GetString("webclient.widget.devicename"), NmsUtil.GetString("webclient.widget.downsince")};
        resp.headers = new ArrayList<String>(Arrays.asList(localisedColumnNames));
        resp.pageDef = "deviceDownList";

        Map additionalMap = new HashMap();
		   	// With the default columns, getData emits [name, displayName, startLong,
		   	// formattedTime] when the start time is read as a Long. Skipping indexes 0 and 2
		   	// leaves displayName and formattedTime, which matches the two headers.
		   	List skipColumn= new ArrayList();
		    skipColumn.add(new Integer(0));
			 skipColumn.add(new Integer(2));
			additionalMap.put("SKIPCOLUMNS",skipColumn);		  		  
			resp.additionalRespData=additionalMap;

        try {
            if("v2".equals(params.apiVersion)){
                    resp.reportData = getV2Data(params);
            }else{
            	getData(params, resp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resp;
    }

    protected List getV2Data(ReportParams params) {
        List data = new ArrayList();
        ResultSet rs = null;
        PreparedStatement ps = null;

         try {
             String query = getQuery(params);
             // Only the exact value "true" sorts ascending; null or any other value gives newest
             // first, which is also the fixed order in getData.
             String sortByAscending = NmsUtil.getParameter("DEVICES_DOWN_SORT");
                if(sortByAscending!=null && sortByAscending.equals("true")) {
                 query = query + " ORDER BY starttime";
                 }
             else {
             query = query + " ORDER BY starttime desc";
             }

             OpManagerLogger.printLog(4,"WidgetID : "+params.reportID +" : "+ params.name + " Widget Query : \n" + query);
                 NmsUtil.relapi.getConnectionPool();
             Connection conn = ConnectionPool.getInstance().getRestAPIConnection();
             ps = conn.prepareStatement(query);
                 // Binding mirrors the else-if chain in getQuery: a bview or user-name placeholder
                 // exists only when logicalGroupId is 0, and the category placeholder comes last.
                 // For example, with group 0, bview null, user "u" and category "c", index 1 gets
                 // "u" and index 2 gets "c".
                 int i = 1;
                 if (params.logicalGroupId == 0 && params.bview != null) {
                     ps.setString(i++, params.bview);
                 }
                 if (params.logicalGroupId == 0 && params.bview == null && params.userName != null) {
                     ps.setString(i++, params.userName);
                 }
                 if (params.category != null) {
                     ps.setString(i++, params.category);
                 }
				rs = APIDBUtil.getInstance().getResultSet(ps);

             ResultSetMetaData rsmd = rs.getMetaData();
             int columnCount = rsmd.getColumnCount();

             HashMap row = null;
             while (rs.next()) {
                 row = new HashMap();
                 row.put("deviceName", rs.getString(1));
                 row.put("displayName", rs.getString(2));
                 // Three columns is the default column set; any other count is read as name,
                 // display name, service name and then time at column 4.
                 if (columnCount ==3) {
                     row.put("time", getDowntimeInDateFormat(rs.getLong(3)));
                     row.put("modTimeLong", rs.getLong(3));
                 } else {
                     row.put("serviceName", rs.getString(3));
                     row.put("time", getDowntimeInDateFormat(rs.getLong(4)));
                     row.put("modTimeLong", rs.getLong(4));
                 }
                 data.add(row);
             }

         } catch (Exception e) {
                 e.printStackTrace();
                 return data;
         } finally {
             OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
         }
         return data;
    }
	
	protected void getData(ReportParams params, ReportResponse response) throws WidgetException {
		List data = new ArrayList();
		ResultSet rs= null;
		PreparedStatement ps = null;
		String query = getQuery(params);
		
                query = query + " ORDER BY starttime desc";

        
		
		OpManagerLogger.printLog(4,"WidgetID : "+params.reportID +" : "+ params.name + " Widget Query : \n" + query);
		try {
            NmsUtil.relapi.getConnectionPool();
            Connection conn = ConnectionPool.getInstance().getRestAPIConnection();
			ps = conn.prepareStatement(query);
			int k=1;
			if(params.logicalGroupId == 0 && params.bview!=null){
				ps.setString(k++, params.bview);
         	}
			if(params.logicalGroupId == 0 && params.bview==null && params.userName!=null){
				ps.setString(k++, params.userName);
         	}
     		if(params.category!=null){
        		ps.setString(k++, params.category);
         	}
     		rs = APIDBUtil.getInstance().getResultSet(ps);
			
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			
			List row = null;
			while (rs.next()) {
				row = new ArrayList(); 
				// Each Long column is followed by its formatted downtime string, so a row can be
				// longer than columnCount.
				for(int i = 1; i <= columnCount; i++) {
					Object obj = rs.getObject(i);
					row.add(obj);
					if(obj instanceof Long){
						row.add(getDowntimeInDateFormat((Long)obj));
					}
				}
				data.add(row);
			}
			
			response.reportData = data;
			params.request.setAttribute("viewData", data);
		} catch (SQLException e) {
			throw new WidgetException(e);
		}catch(Exception e){
			e.printStackTrace();
		}
		finally {
        	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
	}
	
	/**
	 * Assembles, in order: the SELECT columns (which include FROM ManagedObject MO), at most one
	 * restriction join (logical groups inlined as numbers, a business view placeholder or a
	 * user-name placeholder), joinQuery, getCriteria and the optional category condition.
	 */
	protected String getQuery(ReportParams params) throws WidgetException{
		StringBuffer queryBuf = new StringBuffer("select ");
		queryBuf.append(getColumnsToQuery());
		if(params.logicalGroupId != 0){
            // Group IDs are written into the SQL as text, so toIdList reparses each one as a long
            // first.
            queryBuf.append(" INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN (").append(toIdList(params.selectedGroupIds)).append(")) as GroupMO ON MO.MOID=GroupMO.MANAGEDID");
            
        }else if(params.bview!=null){
            queryBuf.append(" INNER JOIN GroupTable GT ON MO.NAME=GT.MEMBERNAME AND GT.NAME=? ");
        }else if(params.userName!=null){
			queryBuf.append(" inner join GroupTable on MO.NAME=GroupTable.MEMBERNAME "
							+"inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME "
							+"inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID "
							+"inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
		}
		queryBuf.append(joinQuery(params));
		String criteria = getCriteria(params);
		queryBuf.append(criteria);
		appendCategoryinQuery(params,queryBuf);
							
		return queryBuf.toString();
	}

	/**
	 * Splits String.valueOf(ids) on commas, trims each part, skips empty parts and re-emits each
	 * part through Long.parseLong, so " 12, ,7" becomes "12,7". Null gives the literal "null", and
	 * any non-numeric part throws WidgetException.
	 */
	private String toIdList(Object ids) throws WidgetException {
		if (ids == null) {
			return "null";
		}
		StringBuilder buf = new StringBuilder();
		try {
			for (String part : String.valueOf(ids).split(",")) {
				String id = part.trim();
				if (id.length() == 0) {
					continue;
				}
				if (buf.length() > 0) {
					buf.append(',');
				}
				buf.append(Long.parseLong(id));
			}
		} catch (NumberFormatException nfe) {
			throw new WidgetException(nfe);
		}
		return buf.toString();
	}
	
	/**
	 * Errors are printed, and the response is returned whether or not the page was set.
	 */
	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException{
		try{
			WidgetUtil.setValuesInRequest(widgetAssocID,request, widgetResponse);	
			widgetResponse.setPage("editDevicesDownView");
		}catch(Exception e){
			e.printStackTrace();
		}
		return widgetResponse;
	}

	/**
	 * Loads the widget's DataObject, copies the request values into it and writes it back;
	 * data-access failures become WidgetException.
	 */
	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try{
			DataObject dObj = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setValuesinDO(dObj,request);
			DataAccess.update(dObj);
		}catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}
	/**
	 * getV2Data reads columns by position, so an override has to keep name and display name first
	 * and the start time last.
	 */
	protected String getColumnsToQuery(){
		return " MO.NAME,MO.DISPLAYNAME,DTS.STARTTIME AS starttime FROM ManagedObject MO";
	}
	
	protected String joinQuery(ReportParams params) {
		return " INNER JOIN OpManagerObject OPMOBJ ON MO.NAME=OPMOBJ.NAME INNER JOIN DownTimeStart DTS ON MO.MOID=DTS.ELEMENTID";
	}
	
	protected String getCriteria(ReportParams params){
		return " WHERE MO.STATE=2";
	}
	
	 /**
	  * The condition begins with AND, so it relies on getCriteria having already opened a WHERE
	  * clause; getQuery ignores the returned string.
	  */
	 protected String appendCategoryinQuery(ReportParams params,StringBuffer queryBuf){
		if(params.category!=null){
			queryBuf.append(" AND OPMOBJ.CATEGORY=? ");
		}
		return queryBuf.toString();
	 }
	
	
	/**
	 * When the start is later than today's local midnight, this returns the elapsed time in at
	 * most two units, preferring hours and minutes. For example, 3,725,000 ms gives 1 h, 2 min and
	 * 5 s, which renders as "1 Hour 2 Minutes" with the seconds dropped. Older starts go to
	 * formatDefaultTime.
	 */
	public String getDowntimeInDateFormat(Long downtimestart){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(downtimestart);
		Calendar cal = Calendar.getInstance();
		cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),0,0,0); 
		if((cal.getTimeInMillis()) < (c.getTimeInMillis())){
			long diffInMillisSeconds = System.currentTimeMillis() - downtimestart;
			long hrs = diffInMillisSeconds / (60*60*1000);
			long min = (diffInMillisSeconds % (60*60*1000)) / (60*1000);
			long sec = ((diffInMillisSeconds % (60*60*1000)) % (60*1000)) / 1000;
			if(hrs>0){
				if(min>0) return hrs+ (hrs == 1 ? " "+NmsUtil.GetString("Hour")+" " : " "+NmsUtil.GetString("Hours")+" ") + min + (min == 1 ? " "+NmsUtil.GetString("Minute")+" " : " "+NmsUtil.GetString("Minutes"));
				else if(sec>0) return hrs+ (hrs == 1 ? " "+NmsUtil.GetString("Hour")+" " : " "+NmsUtil.GetString("Hours")+" ") + sec + (sec == 1 ? " "+NmsUtil.GetString("Second")+" " : " "+NmsUtil.GetString("Seconds"));
				else return hrs+(hrs == 1 ? " "+NmsUtil.GetString("Hour")+" " : " "+NmsUtil.GetString("Hours"));
			}else{
				if(min>0){
					if(sec>0) return min+ (min == 1 ? " "+NmsUtil.GetString("Minute")+" " : " "+NmsUtil.GetString("Minutes")+" ") + sec + (sec == 1 ? " "+NmsUtil.GetString("Second")+" " : " "+NmsUtil.GetString("Seconds"));
					else return min+(min == 1 ? " "+NmsUtil.GetString("Minute")+" " : " "+NmsUtil.GetString("Minutes"));
				}
				else{
					if(sec>0) return sec+(sec == 1 ? " "+NmsUtil.GetString("Second")+" " : " "+NmsUtil.GetString("Seconds"));
					else return sec+" "+NmsUtil.GetString("Second");
				}
			}
		}
		else return ReportUtil.getInstance().formatDefaultTime(new Date(downtimestart));
		
	}

	/**
	 * Copying is not offered for this source; it always returns false.
	 */
	@Override
	public boolean copyAs(final Object source, final Object target, final DataObject dataObject) throws ReportException {
		return false;
	}
}
