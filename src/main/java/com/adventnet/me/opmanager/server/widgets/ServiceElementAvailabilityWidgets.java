/*
 * Builds an availability chart or table for one non-device element: a service, NT service, MSSQL,
 * MSEXCHANGE or AD service, or a process. The element's type comes from the widget's
 * AvailabilityReport row and defaults to SERVICE. generateWidget calls getMoID first, which runs a
 * type-specific query and stores the element's names and type as request attributes.
 * getElementAvailability then reads those attributes, so it depends on getMoID having run.
 * showEdit, checkUserAccess and setMOIDsInRequest prefill the edit form, limited to the user's
 * visible devices for customer users. associateWidget carries the type row over to a new
 * association.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.AvailabilityStatistics;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Every lookup keys on the widget or association ID, joined through WidgetMOIDDetails to the
 * single element saved for it.
 */
public class ServiceElementAvailabilityWidgets extends ElementAvailabilityWidgets implements AvailabilityReportConstants	
    {
	@Override
	public WidgetResponse generateWidget(WidgetParams params)
			throws DataNotFoundException {
		WidgetResponse toRet = new WidgetResponse();

		// Both API versions forward to the same view name; only reportData differs.
		toRet.forward = "elementAvailability";

		try {
			params.response.setContentType("text/html; charset=utf-8");
			// getMoID is evaluated first as the argument. Before getElementAvailability runs, it
			// sets the availConst, childDispName and deviceName request attributes that
			// getElementAvailability reads.
			String availImagePath = getElementAvailability(
					getMoID(params, toRet), params);
			// The v2 API returns label/value pairs built from the availProps attribute that
			// getElementAvailability left in the request, instead of an image path.
			if ("v2".equals(params.apiVersion)) {
				ArrayList<String[]> dataList = new ArrayList<>();
				Properties tempProp = (Properties) params.request
						.getAttribute("availProps");
				Iterator listItr = tempProp.keySet().iterator();
				while (listItr.hasNext()) {
					String key = (String) listItr.next();
					// Values are rounded to whole numbers, for example "99.6" becomes 100 and
					// "12.4" becomes 12; a non-numeric value throws and ends up as
					// DataNotFoundException.
					long value = Math.round(new Float(tempProp.get(key)
							.toString()).floatValue());
					String[] t = new String[2];
					// Each property key is a resource key and is translated into the display
					// label.
					t[0] = NmsUtil.GetString(key);
					t[1] = String.valueOf(value);
					dataList.add(t);
				}
				toRet.reportData = dataList;
			} else {

				// A null image path is replaced by the "NODATA" marker, both in the response and
				// in the request attribute.
				toRet.reportData = availImagePath != null ? availImagePath
						: "NODATA";
				params.request.setAttribute("AvailabilityImagePath",
						availImagePath != null ? availImagePath : "NODATA");

			}

		} catch (Exception e) {

			// Every failure is wrapped, including a DataNotFoundException already thrown by
			// getMoID.
			throw new DataNotFoundException(e);
		}

		return toRet;
	}
    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException
    {
    	try
		{
    		// Associations without an AvailabilityReport row are treated as SERVICE.
    		int availConst = SERVICE;
    		Row availTypeRow = getAvailTypeRow(widgetAssocID);
    		if(availTypeRow != null)
    		{
    			availConst = (Integer)availTypeRow.get("TYPE");
    		}
    		widgetResponse.setResponse("availConst", availConst);
    		// A non-null name marks a customer user, whose device list is restricted to what that
    		// user may see.
    		String userName = WidgetUtil.getUserNameIfCustomer(request);
        	if(userName != null)
        	{
        		widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getDevicesWithServices(availConst, userName));
        	}
        	else
        	{
        		widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getDevicesWithServices(availConst));
        	}
        	// The saved device and element are preselected only for non-customer users or when the
        	// customer may access that element.
        	if(userName == null || checkUserAccess(widgetAssocID,userName))
        	{
        		setMOIDsInRequest(widgetAssocID, availConst,widgetResponse);
        	}
        	// The time range saved with the widget is loaded so the form shows it.
        	WidgetUtil.setTimeRangeInRequest(DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID)), widgetResponse);
		}
		catch (DataAccessException dae)
		{
			throw new WidgetException(dae);
		}
        widgetResponse.setPage("editSvcElementAvail");
        return widgetResponse;
    }
    
    @Override
    public boolean checkUserAccess(final Long widgetAssocID, final String userName)
    {
    	try
    	{
    		Row idRow = DataAccess.get("WidgetMOIDDetails", new Criteria(new Column("WidgetMOIDDetails", "ID"), widgetAssocID, QueryConstants.EQUAL)).getRow("WidgetMOIDDetails");
    		// With no saved element there is nothing to restrict, so access is granted.
    		if(idRow == null)
    		{
    			return true;
    		}
    		String moID = idRow.get("MOID").toString();
    		String query = new String();
    		int availType = SERVICE;
    		Row availTypeRow = getAvailTypeRow(widgetAssocID);
    		if(availTypeRow != null)
    		{
    			availType = (Integer)availTypeRow.get("TYPE");
    		}
    		// Each type checks a different table, filtering on the column that holds the owning
    		// device's name or key. The appended " and ..." relies on the filter fragment
    		// supplying the WHERE clause.
    		switch(availType)
    		{
    		case SERVICE:
    				query = "select * from ManagedObject "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.PARENTKEY",userName) +" and ManagedObject.MOID="+moID;
    				break;
    		case NTSERVICE:
    				query = "select NTServices.*,GroupTable.* from NTServices inner join ManagedObject mo on mo.MOID=NTServices.deviceMoid "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME",userName)+" and NTServices.MOID="+moID;
    				break;
    		case MSSQL:
    		case MSEXCHANGE:
    		case AD:
    				query = "select * from Services "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("Services.PARENTDEVICENAME",userName)+" and Services.MOID="+moID;
    				break;
    		case PROCESS:
    				query = "select * from ProcessDetails inner join ManagedObject on ManagedObject.MOID=ProcessDetails.DEVICEID "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",userName)+" and ProcessDetails.ID="+moID;
    				break;
    		}
    		// Access is granted whenever executeQuery returns a non-null result; any exception
    		// denies it.
    		if(OpManagerDBUtil.getInstance().executeQuery(query) != null)
    		{
    			return true;
    		}
    		return false;
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return false;	
    	}
    }

	private void setMOIDsInRequest(Long widgetAssocID, int availConst, EditWidgetResponse widgetResponse) 
    {
		// -1 means no row was found, so the service list for a device is loaded only after a
		// device is found.
		long devID = -1;
		ResultSet rs = null;
		try
		{			
			// The edit query returns the parent device ID in column 1 and the saved element ID in
			// column 2.
			rs = NmsUtil.relapi.query(getEditQuery(availConst, widgetAssocID));
			if(rs.next()) 
			{
				widgetResponse.setResponse("selectedDevice", new Long(devID = rs.getLong(1)));
				widgetResponse.setResponse("selectedService", rs.getObject(2));
			}
			if(devID != -1)
			{
				 widgetResponse.setResponse("svcList", OpManagerDBUtil.getInstance().getServicesMOIDMap(devID, availConst));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					// Ignore
				}
			}
		}
	}
	
	/**
	 * Returns the element ID. As side effects it fills additionalRespData and sets the subTitle,
	 * availConst, childDispName and deviceName request attributes.
	 */
	private long getMoID(WidgetParams params, WidgetResponse toRet) throws DataNotFoundException 
	{
		int availType = SERVICE;
		ResultSet rs = null;
		long moID;
		String deviceName;
		String parentKey;
		String displayName;
		try
		{
			Row availRow = getAvailTypeRow(params.reportID);
			if(availRow != null)
			{
				availType = (Integer)availRow.get("TYPE");
			}
			String query = getQuery(availType, params.reportID);
			NmsLogMgr.OPMMISC.log("Availability Widget query for Non-MO elements :"+query,4);
			rs = NmsUtil.relapi.query(query);
			// No row means no element was chosen for this widget; the exception is rewrapped by
			// the catch below.
			if(!rs.next())
			{
				throw new DataNotFoundException("Element not selected to show availability details.");
			}
			// Column order: element ID, parent device NAME, parent device DISPLAYNAME, then the
			// element label. For SERVICE, the fourth column is the child's TYPE.
			moID = rs.getLong(1);
			deviceName = rs.getString(2);
			parentKey = rs.getString(3);
			displayName = rs.getString(4);
		}
		catch(Exception e)
		{
			throw new DataNotFoundException(e);
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					//Ignore
				}
			}
		}
		// Both names are HTML-escaped. Argument 0 is the element label; argument 1 links to the
		// device snapshot by its NAME but shows its DISPLAYNAME.
		Object args[] = {escapeHtml(displayName),"<a title=\"View Details\" href=\"/devices/objectdetails.do?requestid=SNAPSHOT&name="+escapeHtml(deviceName)+"\"><b>"+escapeHtml(parentKey)+"</b></a>"};
		String subtitle = MessageFormat.format(NmsUtil.GetString("webclient.widget.serviceavail.title"), args);
		toRet.additionalRespData = new HashMap<String, Object>();
		toRet.additionalRespData.put("source",deviceName);
		// For example, parentKey "Web01" and displayName "HTTP" give "Web01 (HTTP)".
		toRet.additionalRespData.put("displayName",parentKey+" ("+displayName+")");
		toRet.additionalRespData.put("type","Device");
		params.request.setAttribute("subTitle", subtitle);
		params.request.setAttribute("availConst", availType);
		params.request.setAttribute("childDispName", displayName);
		// The deviceName attribute receives the device's DISPLAYNAME (parentKey), not its NAME.
		params.request.setAttribute("deviceName", parentKey);
		return moID;
	}
	/**
	 * Every branch selects the same four columns in the order getMoID reads them.
	 */
	private String getQuery(int availType, Long widgetID) 
	{
		String query = new String();
		switch(availType)
		{
		case SERVICE:
					query = "SELECT childId,NAME,DISPLAYNAME,childType FROM ManagedObject mo, (SELECT mo.MOID as childId, PARENTKEY as parentname, TYPE as childType FROM ManagedObject mo INNER JOIN WidgetMOIDDetails wmd ON mo.MOID=wmd.MOID AND wmd.ID="+widgetID+") as ChildTable WHERE NAME=parentname";
					break;
		case NTSERVICE:
			// The string concatenation operator depends on the database: "+" for MSSQL and "||"
			// otherwise.
			String sqlConcat = "MSSQL".equalsIgnoreCase(PureServerUtils.getDatabaseName()) ? "+" : "||";
			// When a device has two or more NT services with the same name, ignoring case, the
			// label gets the service name in brackets, for example "Agent[AgentSvc]". Otherwise it
			// is the plain name.
			query = "SELECT nt.MOID,mo.NAME,mo.DISPLAYNAME,CASE WHEN dnts.dupname IS null THEN nts.name ELSE " +
	 				"(nts.name"+sqlConcat+"'['"+sqlConcat+"nts.servicename"+sqlConcat+"']') END AS name FROM NTServices nt INNER JOIN " +
	 				"NTServicesDefinition nts ON nts.ID=nt.ntServiceID LEFT JOIN (SELECT nt1.devicemoid,LOWER(name) AS dupname FROM " +
	 				"ntServicesDefinition nts1 INNER JOIN ntservices nt1 ON nts1.id=nt1.ntserviceid GROUP BY " +
	 				"nt1.devicemoid,LOWER(name) HAVING COUNT(*)>1) AS dnts ON dnts.devicemoid = nt.deviceMoid AND LOWER(nts.name)=dnts.dupname " +
	 				"INNER JOIN ManagedObject mo ON nt.deviceMoid=mo.MOID INNER JOIN WidgetMOIDDetails wmd ON nt.MOID=wmd.MOID AND wmd.ID="+widgetID;
			break;
		case MSSQL:
		case MSEXCHANGE:
		case AD:		
				query = "SELECT ser.MOID,mo.NAME,mo.DISPLAYNAME,sd.DISPLAYNAME FROM Services ser INNER JOIN ServicesDefinition sd ON ser.SERVICEDEFINITIONID=sd.SERVICEDEFINITIONID INNER JOIN ManagedObject mo ON ser.PARENTDEVICENAME=mo.NAME INNER JOIN WidgetMOIDDetails wmd ON ser.MOID=wmd.MOID AND wmd.ID="+widgetID;
				break;
		case PROCESS:
				query = "SELECT pd.ID,mo.NAME,mo.DISPLAYNAME,pd.DISPLAYNAME FROM ProcessDetails pd INNER JOIN ManagedObject mo ON pd.DEVICEID=mo.MOID INNER JOIN WidgetMOIDDetails wmd ON pd.ID=wmd.MOID AND wmd.ID="+widgetID;
				break;
		}
		return query;	
	}

	public String getElementAvailability(long moId, WidgetParams params) throws Exception
	{
		HttpSession session = params.request.getSession();
		String userName = (String) session.getAttribute("userName");
		PrintWriter out = null;
		// The response writer is opened only when there is no apiKey parameter; API calls pass a
		// null writer to the image step.
		if(params.request.getParameter("apiKey") == null) {
			out = params.response.getWriter();
		}

		TimeObject tObj = availRepGen.constructTimeQuery(params);
		
		// Time window requests read the hourly table instead of the daily one
		if (params.time.timeWindow
				&& tObj.tableName == "ElementAvailabilityDaily") {
			// Switching tables gives finer-grained rows for the narrower window.
			tObj = availRepGen.changeDailyToHourlyTable(tObj);
		}

		java.util.Properties graphProps = new java.util.Properties();
		graphProps.put("legend", new java.util.HashMap());
		// deviceName first holds the numeric ID; for non-SERVICE types it is replaced below with
		// the device display name.
		graphProps.setProperty("deviceName", String.valueOf(moId));
		graphProps.put("moId", new Long(moId));
		graphProps.setProperty("Width", "300");
		graphProps.setProperty("Height", "200");
		graphProps.setProperty("3D", "true");
		graphProps.setProperty("Alapha", "1.0");
		graphProps.setProperty("LabelType", "0");

		// The same properties feed both the chart and the v2 table in generateWidget.
		Properties availProps = availRepGen.getAvailData(moId, tObj);
		
		params.request.setAttribute("availProps", availProps);	
		// This attribute comes from getMoID; without it the unboxing fails.
		int availConst = ((Integer)params.request.getAttribute("availConst")).intValue();
		// SERVICE charts are marked as snapshot; the other types are labelled with the element and
		// device names instead.
		if(availConst == SERVICE)
		{
			graphProps.setProperty("snapshot", "yes");
		}
		else
		{
			graphProps.setProperty("childDispName", (String)params.request.getAttribute("childDispName"));
			graphProps.setProperty("deviceName", (String)params.request.getAttribute("deviceName"));
		}
		graphProps.setProperty("timeRange", tObj.timeRange);
		AvailabilityStatistics.getInstance();
		// The returned path may be null, which generateWidget turns into "NODATA".
		return AvailabilityStatistics.storeAvailAsImage(availProps, graphProps, userName, "", session, out, "");

	}	
	@Override
    public void associateWidget (Object widgetAssocID, Long widgetID, DataObject associationDO) throws WidgetException
    {
		// The source widget's type row is cloned and re-keyed to the new association. Without a
		// row nothing is added, and the association is later read as SERVICE.
		try
		{
			Row availRow = getAvailTypeRow(widgetID);
			if(availRow != null)
			{
				Row newAvailRow = (Row)availRow.clone();
				newAvailRow.set("REPORTID", widgetAssocID);
				associationDO.addRow(newAvailRow);
			}
		}
		catch (DataAccessException dae)
		{
			throw new WidgetException(dae);
		}
    }
	/**
	 * Returns null when the widget has no AvailabilityReport row; callers then fall back to
	 * SERVICE.
	 */
	private Row getAvailTypeRow(Long widgetID)throws DataAccessException
	{
		return DataAccess.get("AvailabilityReport",new Criteria(new Column("AvailabilityReport", "REPORTID"), widgetID, QueryConstants.EQUAL)).getRow("AvailabilityReport");
	}
	/**
	 * Selects device ID then element ID. SERVICE finds the parent through the child's PARENTKEY,
	 * and PROCESS reads DEVICEID straight from ProcessDetails.
	 */
	private String getEditQuery(int availConst, Long widgetAssocID) 
	{
		String query = "";
		switch(availConst)
		{
		case SERVICE:
				query = "select MOID,childid from ManagedObject mo, (select mo.MOID as childid,PARENTKEY as parentname from ManagedObject mo INNER JOIN WidgetMOIDDetails wmd on mo.MOID=wmd.MOID and ID="+widgetAssocID+") as ChildTable where NAME=parentname";
				break;
		case NTSERVICE:
				query = "SELECT mo.MOID,wmd.MOID FROM ManagedObject mo INNER JOIN NTServices nt ON mo.MOID=nt.deviceMoid INNER JOIN WidgetMOIDDetails wmd ON nt.MOID=wmd.MOID where wmd.ID="+widgetAssocID;
				break;
		case MSSQL:
		case MSEXCHANGE:
		case AD:
				query = "SELECT mo.MOID,wmd.MOID FROM ManagedObject mo INNER JOIN Services s ON mo.NAME=s.PARENTDEVICENAME INNER JOIN WidgetMOIDDetails wmd ON s.MOID=wmd.MOID where wmd.ID="+widgetAssocID;
				break;
		case PROCESS:
				query = "SELECT DEVICEID,wmd.MOID FROM ProcessDetails pd INNER JOIN WidgetMOIDDetails wmd ON pd.ID=wmd.MOID where wmd.ID="+widgetAssocID;
				break;
		}
		return query;
	}
}
