/*
 * Turns the interface traffic report into a threshold-filtered widget. getThresholdValue reads the
 * widget's stored threshold and builds a WHERE clause on AVGG, falling back to a default when
 * there is no row or the lookup fails. showEdit fills the edit form with the stored or default
 * threshold type, value and unit. saveEdit writes the submitted values back and creates the
 * threshold row when none exists yet. Thresholds are entered and stored as entered, in the
 * displayed unit, and are multiplied by CONVERSTION_FACTOR only when the clause is built.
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
import com.adventnet.me.opmanager.server.reports.IntfTraffic;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OverNIntfTraffic extends IntfTraffic
{
	/**
	 * Multiplier applied to the stored threshold before it is compared with AVGG; it is static and
	 * not final.
	 */
	static int CONVERSTION_FACTOR = 1000000;
	/**
	 * Built when the instance is created: 0.5 * 1000000 gives " where AVGG>500000.0".
	 */
	protected  String DEFAULT_THRESHOLD = " where AVGG>"+(0.5*CONVERSTION_FACTOR);
	/**
	 * Type "1" is the greater-than case in getThresholdValue.
	 */
	protected  String DEF_THRESH_TYPE = "1";
	protected String DEF_THRESH_VAL = "0.5";
	protected String UNIT = "Mbps";

	protected String getThresholdValue(ReportParams params)
	{
		ResultSet rs = null;
		PreparedStatement ps =null;
		try
		{
			// The widget's report ID is looked up as the ID of WidgetThresholdDetails, the same
			// key that showEdit and saveEdit use.
			String query="select THRESHOLDTYPE,THRESHOLDVALUE from WidgetThresholdDetails where ID=?";
			NmsUtil.relapi.getConnectionPool();
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			ps.setLong(1, params.reportID);
			rs = NmsUtil.relapi.executeQuery(ps);
			if(rs.next())
			{
				// Type 1 means greater-than; any other stored type gives less-than.
				if(rs.getInt(1) == 1)
				{
					// Example: a stored 2.5 becomes 2.5f * 1000000, giving " where
					// AVGG>2500000.0".
					return " where AVGG>"+(rs.getFloat(2) * CONVERSTION_FACTOR);
				}
				else
				{
					return " where AVGG<"+(rs.getFloat(2) * CONVERSTION_FACTOR);
				}
			}
		}
		catch(Exception e)
		{
			// The error is only printed, and control falls through to the default clause.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(rs != null) rs.close();
				if(ps != null) ps.close();
			}
			catch(Exception e){}
		}

		// Reached when no threshold row exists or when anything above failed.
		return DEFAULT_THRESHOLD;
	}

	/**
	 * This function is used to render data for the Edit widget JSP. When a edit widget link is clicked, this page will be shown.
	 * @param widgetAssocID Long value representing the Association ID of the widget
	 * @param request the HttpServletRequest object
	 * @param response the HttpServletResponse object
	 * @param widgetResponse the EditWidgetResponse object
	 * @return An EditWidgetResponse object with the required data
	 * @throws WidgetException
	 */
	public EditWidgetResponse showEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException
	{
		try
		{
			// Shared widget fields go into the response first, then the threshold type choices for
			// the form.
			WidgetUtil.setValuesInRequest(widgetAssocID, request, widgetResponse);
			widgetResponse.setResponse("threshTypeDisp", WidgetUtil.threshTypeDisp);
			widgetResponse.setResponse("threshTypeVal", WidgetUtil.threshTypeVal);
			SelectQuery sq = new SelectQueryImpl(new Table("WidgetThresholdDetails"));
			sq.addSelectColumn(new Column("WidgetThresholdDetails","*"));
			sq.setCriteria(new Criteria(new Column("WidgetThresholdDetails","ID"),widgetAssocID,QueryConstants.EQUAL));
			DataObject widgetThreshDO = DataAccess.get(sq);
			Row widgetThreshRow = widgetThreshDO.getRow("WidgetThresholdDetails");
			if(widgetThreshRow != null)
			{
				// A stored row takes priority; its values are shown as entered, without the
				// conversion factor.
				widgetResponse.setResponse("threshType", widgetThreshRow.get("THRESHOLDTYPE").toString());
				widgetResponse.setResponse("thresh", widgetThreshRow.get("THRESHOLDVALUE").toString());
			}
			else
			{
				widgetResponse.setResponse("threshType", DEF_THRESH_TYPE);
				widgetResponse.setResponse("thresh", DEF_THRESH_VAL);
			}
			widgetResponse.setResponse("unit", UNIT);
		}
		catch (DataAccessException e)
		{
			throw new WidgetException(e);
		}
		// The traffic and utilization widgets use different edit pages.
		widgetResponse.setPage("editOverNUtil");
		return widgetResponse;
	}

	/**
	 * This function is used to save the edit widget data.
	 * @param widgetAssocID Long value representing the Association ID of the widget
	 * @param request the HttpServletRequest object
	 * @param response the HttpServletResponse object
	 * @throws WidgetException
	 */
	public void saveEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response) throws WidgetException
	{
		try
		{
			SelectQuery sq =  WidgetUtil.getWidgetSQ(widgetAssocID);
			sq.addSelectColumn(new Column("WidgetThresholdDetails","*"));
			// A left join, so the association still loads when no threshold row exists yet.
			sq.addJoin(new Join("WidgetAssociation", "WidgetThresholdDetails", new String[] { "ASSOCIATIONID" }, new String[] { "ID" }, Join.LEFT_JOIN));
			DataObject toUpdate = DataAccess.get(sq);
			// Generic widget fields from the request are applied before the threshold row is
			// handled.
			WidgetUtil.setValuesinDO(toUpdate, request);
			Row widThreshDetRow = toUpdate.getRow("WidgetThresholdDetails", toUpdate.getRow("WidgetAssociation"));
			if(widThreshDetRow != null)
			{
				// Reads the form fields threshType and trafficThresh; a missing or non-numeric
				// value makes valueOf throw NumberFormatException, which is not caught here.
				widThreshDetRow.set("THRESHOLDTYPE", Integer.valueOf(request.getParameter("threshType")));
				widThreshDetRow.set("THRESHOLDVALUE", Float.valueOf(request.getParameter("trafficThresh")));
				toUpdate.updateRow(widThreshDetRow);
			}
			else
			{
				widThreshDetRow = new Row("WidgetThresholdDetails");
				// A new row's ID comes from the widgetID request parameter, not from
				// widgetAssocID.
				widThreshDetRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
				widThreshDetRow.set("THRESHOLDTYPE", Integer.valueOf(request.getParameter("threshType")));
				widThreshDetRow.set("THRESHOLDVALUE", Float.valueOf(request.getParameter("trafficThresh")));
				toUpdate.addRow(widThreshDetRow);
			}
			// A single update persists both the widget fields and the threshold row.
			DataAccess.update(toUpdate);
		}
		catch (DataAccessException e)
		{
			throw new WidgetException(e);
		}
	}
}
