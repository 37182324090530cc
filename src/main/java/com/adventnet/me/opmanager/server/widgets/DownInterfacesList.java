/*
 * Builds a widget table of one device's SNMP interfaces that have STATE 2 and STATUS 1 or 2,
 * matched through their IpAddress rows whose PARENTNODE is the device. generateWidget takes the
 * device from WidgetUtil.getMO and gets the SQL from getQuery. It binds the device name as the
 * only parameter and turns each row into a Hashtable of names and status values. The list goes
 * both into the WidgetResponse and onto the request, together with getHeaderList, for the
 * "DownInterfaces" page. showEdit and saveEdit read and store the device chosen for a widget
 * association, and checkUserAccess defers to the MOID access check.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownInterfacesList extends DefaultWidgetDataSource {
	
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		
		try {
			Properties prop = WidgetUtil.getMO(params);
			// In the SP edition, a device outside the selected customer site raises
			// DataNotFoundException, which the outer catch wraps again.
			if(IT360Util.isSPEdition && !CustomerSiteHandler.isObjectUnderSelectedCustomerSite(prop.getProperty("source"))) {
				throw new DataNotFoundException();
			}
			
			Vector data = new Vector();
			Hashtable viewData = null;
			ResultSet rs = null;
			PreparedStatement ps = null;

			//create query, and process for input fields
			String query=getQuery(params,prop);
			OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query );

			String desc=null;
		
			if(query!=null){
				try{
					//execute and store the prepared statement and resultset
					NmsUtil.relapi.getConnectionPool();
					ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
					// The query's single placeholder is ip.PARENTNODE, so interfaces are found by
					// the device name their IP rows point to.
					ps.setString(1, prop.getProperty("source") );				    
					rs = NmsUtil.relapi.executeQuery(ps);

					while (rs.next()) {
						viewData = new Hashtable();

						viewData.put("name",rs.getObject(1));        //name
						viewData.put("displayName",rs.getObject(2));        //displayname
						String ifName = rs.getString(3);
						String ifDesc = rs.getString(4);

						// IFNAME is preferred, and IFDESCR is used when IFNAME is null or empty.
						// Both a 28-character trimmed label and the full text are stored.
						if(ifName!=null && !ifName.equals(""))
						{
							viewData.put("ifDescTrim",OpManagerDBUtil.getInstance().trimName(ifName, 28));
							viewData.put("ifDesc",ifName);         // interface description
						}
						else
						{

							viewData.put("ifDescTrim",OpManagerDBUtil.getInstance().trimName(ifDesc, 28));
							viewData.put("ifDesc",ifDesc);        // interface description
						}

						// The casts assume the driver returns Integer for the status columns. A
						// null column passes null on to getIntfStatusString.
						Integer adminStatus = (Integer)rs.getObject(5);
						Integer operStatus = (Integer)rs.getObject(6);

						viewData.put("adminStatus", adminStatus);          //adminstatus,operstatus
						viewData.put("operStatus", operStatus);	
						viewData.put("adminState",IntfTemplatesDBUtil.getInstance().getIntfStatusString(adminStatus) );          //adminstatus,operstatus
						viewData.put("operState", IntfTemplatesDBUtil.getInstance().getIntfStatusString(operStatus) );		


						data.add(viewData);
					}
					Vector headerVec=null;
					headerVec=getHeaderList();

					response.reportData = data;
					// All MO properties are copied into the response, and "type" is then set to
					// Device after the copy.
					response.additionalRespData = new HashMap(prop);
					response.additionalRespData.put("type", "Device");

					params.request.setAttribute( "viewData",data);
					params.request.setAttribute( "headerList",headerVec);
						
					

				} catch (SQLException e) {
					// The WidgetException is itself caught by the outer catch(Exception), so
					// callers only ever see DataNotFoundException. The finally block closes the
					// statement first.
					throw new WidgetException(e);
				}finally{
					OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
				}
			}
		} catch (Exception e) {
			 throw new DataNotFoundException(e);
		}
		
		response.forward = "DownInterfaces";
		return response;
	}
	
	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID,
			HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse)
			throws WidgetException {
		try {
			widgetResponse.setResponse("show", "1");
			String userName = WidgetUtil.getUserNameIfCustomer(request);
			if(userName != null) {
				widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllSNMPDevicesAndID(userName));
			} else {
				widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllSNMPDevicesAndID());
			}
			DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
			WidgetUtil.setMoIDInRequest(widgetAssocID, widgetResponse);
			WidgetUtil.setTimeRangeInRequest(widgetDO, widgetResponse);
			widgetResponse.setPage("editDownInterfaces");
			return widgetResponse;
		}catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}

	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request,
			HttpServletResponse response) throws WidgetException {
		try {
			DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
			// A missing or non-numeric deviceID throws NumberFormatException, which is not a
			// DataAccessException and so passes through unwrapped.
			WidgetUtil.setMoIDInDO(widgetDO,widgetAssocID,new Long(request.getParameter("deviceID")));
			DataAccess.update(widgetDO);
		}catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}
	
	@Override
	public boolean checkUserAccess(Long widgetAssocID, String userName) {
		return WidgetUtil.isMOIDAccessible(widgetAssocID, userName);
	}
	
	private String getQuery(WidgetParams params, Properties data) throws WidgetException{
		try {
			String source = data.getProperty("source");
			String displayName = data.getProperty("displayName");
			params.request.setAttribute("source", source);
			params.request.setAttribute("displayName", displayName);

			StringBuffer queryBuf = new StringBuffer("select ");
			// SnmpInterface, ManagedObject and IpAddress are joined on NAME, so an interface with
			// several IpAddress rows can appear more than once.
			queryBuf.append(" mo.NAME,DISPLAYNAME,IFNAME,IFDESCR,IFADMINSTATUS,IFOPERSTATUS from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME INNER JOIN IpAddress ip ON si.NAME=ip.NAME where ip.PARENTNODE=? AND STATE=2 AND (STATUS=1 OR STATUS=2) ");
						  
			return queryBuf.toString();
		} catch (Exception e) {
			throw new WidgetException(e);
		}
	}
	
	
	/**
	 * The order of these keys is the column order of the rendered table, matching the fields put
	 * in each row map.
	 */
	public static Vector getHeaderList(){  

		Vector headers = new Vector();

		headers.add("displayname");
		headers.add("description");
		headers.add("adminstatus");
		headers.add("operstatus");

		return headers;
	}
}
