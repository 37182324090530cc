/*
 * Charts one chosen instance of one monitor over the last N hours, on top of LastNHoursValues. The
 * widget's choice lives in a WidgetMonitorDetails row (MONITORID, INSTANCE) keyed by association
 * ID, and its time period lives in ReportDefaultTimePeriod. saveEdit writes both rows, showEdit
 * reads them back to prefill the editor, and getMonitorInstance supplies the stored instance.
 * getChartVector turns the graph and polled-data names into a one-entry chart descriptor.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SpecificLastNHoursValues extends LastNHoursValues
{
	@Override
	protected String getMonitorInstance(Long widgetAssocID) throws DataAccessException 
	{
		// Reads the instance saved for this association; a stored null becomes the empty string.
		Object temp=DataAccess.get("WidgetMonitorDetails", new Criteria(new Column("WidgetMonitorDetails","ASSOCIATIONID"),widgetAssocID,QueryConstants.EQUAL)).getRow("WidgetMonitorDetails").get("INSTANCE");
		if(temp!=null) {
			return temp.toString();
		}
		return "";
	}

	@Override
	protected Vector getChartVector( Properties prop )
	{
		Vector toRet = new Vector();

		Properties p = new Properties();
		Properties instProp = new Properties();
		ResultSet rs=null;
		PreparedStatement stmt=null;
		try
		{
			// Finds the graph whose name is also the polled data's policy name, for the given
			// polled-data name and parent device; only the first matching row is read. The two
			// names are encoded before binding, while the device name is bound as given.
			String query="select DISPLAYNAME,YAXISTEXT,OID from GRAPHDETAILS,PolledData where GRAPHNAME=? and GRAPHNAME=POLICYNAME and NAME=? and PARENTOBJ=?";
			stmt = ConnectionPool.getInstance().getPreparedStatement(query);
			stmt.setString(1,OpManagerUtil.getInstance().encodeString(prop.getProperty("graphName")));
			stmt.setString(2,OpManagerUtil.getInstance().encodeString(prop.getProperty("polledDataName")));
			stmt.setString(3,prop.getProperty("nameOfTheMO"));
			rs=stmt.executeQuery();
			if(rs.next())
			{
				// Display name example: graphName 'G' with polledDataName 'P' and graph display
				// text 'Disk' yields 'Disk-P'; when both names are equal it is just 'Disk'.
				if(prop.getProperty("graphName").equals(prop.getProperty("polledDataName")))
					p.setProperty("DISPLAYNAME",rs.getObject(1).toString());
				else
					p.setProperty("DISPLAYNAME",rs.getObject(1).toString()+"-"+prop.getProperty("polledDataName"));
				p.setProperty("YAXISTEXT",rs.getObject(2).toString());
				instProp.setProperty("oid", rs.getObject(3).toString());
			}
			// These keys are set even when no row matched, so the vector still holds one entry,
			// then without DISPLAYNAME, YAXISTEXT and oid. An exception thrown before the entry is
			// added is printed, and the vector is returned empty.
			instProp.setProperty("instance", prop.getProperty("inst"));
			instProp.setProperty("DISPLAYNAME", prop.getProperty("inst"));
			instProp.setProperty("name",prop.getProperty("polledDataName"));
			Vector instVec = new Vector();
			instVec.addElement(instProp);
			p.put("Vector", instVec);
			toRet.addElement(p);
		}
		catch (Exception se)
		{
			se.printStackTrace();
		}
		finally
		{
			try {
				if(stmt != null) {
					stmt.close();
				}
				if(rs != null){
					rs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return toRet;
	}

	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response,EditWidgetResponse widgetResponse ) throws WidgetException 
	{
		PreparedStatement stmt=null;
		ResultSet rs=null;
		try
		{
			String userName = WidgetUtil.getUserNameIfCustomer(request);
			if(userName!=null)
				widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID(userName));
			else
				widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID());  
			// A customer without access to this widget still gets the device list, time lists and
			// period, but no saved monitor selection.
			if(userName == null || checkUserAccess(widgetAssocID, userName))
			{
				SelectQuery sq=new SelectQueryImpl(new Table("WidgetMonitorDetails"));
				sq.addSelectColumn(new Column("WidgetMonitorDetails","*"));
				sq.setCriteria(new Criteria(new Column("WidgetMonitorDetails","ASSOCIATIONID"),widgetAssocID,QueryConstants.EQUAL));
				DataObject monitorDO=DataAccess.get(sq);
				Row monRow=monitorDO.getRow("WidgetMonitorDetails");
				if(monRow!=null){
					String monitorID=monRow.get("MONITORID").toString();
					widgetResponse.setResponse("selMon",monitorID);
					widgetResponse.setResponse("selInst",monRow.get("INSTANCE"));
					widgetResponse.setResponse("selCat",WidgetUtil.getDisplayCategoryID(monitorID));

					// MONITORID is used as a PolledData ID; this maps it to the moid of the device
					// owning that polled data so the editor can preselect the device.
					String query="select moid from ManagedObject,PolledData where ManagedObject.NAME=PolledData.PARENTOBJ and PolledData.ID=?";
					stmt=ConnectionPool.getInstance().getPreparedStatement(query);
					stmt.setLong(1,Long.valueOf(monitorID));
					rs=stmt.executeQuery();
					if(rs.next()){
						widgetResponse.setResponse("selDev",rs.getObject(1).toString());
					}
				}
			}
			widgetResponse.setResponse("timeLists",WidgetUtil.timeList);
			widgetResponse.setResponse("timeListValues",WidgetUtil.timeListValue);
			DataObject widgetDO=getWidgetDO(widgetAssocID);
			Row tempRow=null;
			if((tempRow=widgetDO.getRow("ReportDefaultTimePeriod"))!=null){
				widgetResponse.setResponse("time",tempRow.get("TIMEPERIOD").toString());
			}
		}
		catch(Exception e)
		{
			throw new WidgetException(e);
		}
		finally{
			try{
				if(stmt!=null){
					stmt.close();
				}
				if(rs!=null){
					rs.close();
				}

			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		widgetResponse.setPage("editSpecificLastNHours");
		return widgetResponse;
	}

	@Override
	public void saveEdit(Long widgetAssocID,HttpServletRequest request,HttpServletResponse response) throws WidgetException 
	{
		// A missing or non-numeric monID throws NumberFormatException here, before the access
		// check or any write.
		Long monitorID=Long.valueOf(request.getParameter("monID"));
		String instance=request.getParameter("instID");
		String timePeriod=request.getParameter("time");

		// A customer may only pick a monitor of a device in the user's view.
		String userName = WidgetUtil.getUserNameIfCustomer(request);
		if(userName != null && !WidgetUtil.isMonitorAccessible(monitorID, userName))
		{
			throw new WidgetException("Access denied");
		}

		try
		{
			DataObject widgetDO=getWidgetDO(widgetAssocID);
			Row monitorRow=widgetDO.getRow("WidgetMonitorDetails");
			// An existing monitor row is changed in place; otherwise a new row keyed by the
			// association ID is added.
			if(monitorRow!=null){
				monitorRow.set("MONITORID",monitorID);
				monitorRow.set("INSTANCE",instance);
				widgetDO.updateRow(monitorRow);
			}
			else{
				monitorRow=new Row("WidgetMonitorDetails");
				monitorRow.set("ASSOCIATIONID",widgetAssocID);
				monitorRow.set("MONITORID",monitorID);
				monitorRow.set("INSTANCE",instance);
				widgetDO.addRow(monitorRow);
			}

			Row timeRow=widgetDO.getRow("ReportDefaultTimePeriod");
			if(timeRow != null){
				timeRow.set("TIMEPERIOD",timePeriod);
				widgetDO.updateRow(timeRow);
			}
			else {
				// A new time row takes the association ID as REPORTID and the window 0-24; an
				// existing row keeps its window and only its period changes.
				timeRow=new Row("ReportDefaultTimePeriod");
				timeRow.set("REPORTID",widgetAssocID);
				timeRow.set("TIMEPERIOD",timePeriod);
				timeRow.set("TIMEWINDOW","0-24");
				widgetDO.addRow(timeRow);
			}

			// Both row changes are written by this single update; a DataAccessException is
			// rethrown wrapped in WidgetException.
			DataAccess.update(widgetDO);
		}
		catch(DataAccessException dae)
		{
			throw new WidgetException(dae);
		}
	}
}
