/*
 * Turns the interface utilization report into a threshold-filtered widget. getThresholdValue reads
 * the widget's stored threshold type and value and builds a WHERE clause on AVGG, falling back to
 * above 30 percent. showEdit fills the edit form with the stored or default threshold type, value
 * and unit. saveEdit writes the submitted values back, creating the threshold row when the left
 * join finds none. Values are compared as stored, with no unit conversion.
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
import com.adventnet.me.opmanager.server.reports.IntfUtilisation;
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

public class OverNIntfUtilization extends IntfUtilisation
{

    /**
     * Default clause used when no threshold row exists or the lookup fails; it matches
     * DEF_THRESH_TYPE "1" and DEF_THRESH_VAL "30".
     */
    protected  String DEFAULT_THRESHOLD = " where AVGG>30";
    protected  String DEF_THRESH_TYPE = "1";
    protected String DEF_THRESH_VAL = "30";
    /**
     * Unit shown next to the threshold field on the edit page.
     */
    protected String UNIT = "%";

    protected String getThresholdValue(ReportParams params)
    {
        ResultSet rs = null;
        PreparedStatement ps=null;
        try
        {
            // Looks up the threshold by the report ID, which is the same ID that saveEdit writes.
            String query="select THRESHOLDTYPE,THRESHOLDVALUE from WidgetThresholdDetails where ID=?";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            ps.setLong(1, params.reportID);
            // Only the first matching row is used.
            rs = NmsUtil.relapi.executeQuery(ps);
            if(rs.next())
            {
                // Type 1 means greater-than; any other stored type gives less-than.
                if(rs.getInt(1) == 1){
                // Example: a stored 75.5 gives " where AVGG>75.5".
                return " where AVGG>"+rs.getFloat(2);
                }
                else{
                // Example: a stored 10 gives " where AVGG<10.0", because the float prints with a
                // decimal point.
                return " where AVGG<"+rs.getFloat(2); 
                }
            }
        }
        catch(Exception e)
        {
            // Any exception is only printed and the method returns the default clause.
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

        // Reached when no row matched or when the lookup threw.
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
            // Shared widget fields and the threshold type choices are set before the threshold
            // itself.
            WidgetUtil.setValuesInRequest(widgetAssocID, request, widgetResponse);
            widgetResponse.setResponse("threshTypeDisp", WidgetUtil.threshTypeDisp);
            widgetResponse.setResponse("threshTypeVal", WidgetUtil.threshTypeVal);
            SelectQuery sq = new SelectQueryImpl(new Table("WidgetThresholdDetails"));
            sq.addSelectColumn(new Column("WidgetThresholdDetails","*"));
            sq.setCriteria(new Criteria(new Column("WidgetThresholdDetails","ID"),widgetAssocID,QueryConstants.EQUAL));
            DataObject widgetThreshDO = DataAccess.get(sq);
            // With no stored row, the form falls back to greater-than 30.
            Row widgetThreshRow = widgetThreshDO.getRow("WidgetThresholdDetails");
            if(widgetThreshRow != null)
            {
                // The stored type and value are shown as strings exactly as persisted.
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
        // This edit page differs from the traffic widget's page.
        widgetResponse.setPage("editOverNUtilColor");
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
            // A left join, so a widget without a threshold row still loads and takes the add
            // branch below.
            sq.addJoin(new Join("WidgetAssociation", "WidgetThresholdDetails", new String[] { "ASSOCIATIONID" }, new String[] { "ID" }, Join.LEFT_JOIN));
            DataObject toUpdate = DataAccess.get(sq);
            // Generic widget fields from the request are applied to the same DataObject, so one
            // update saves everything.
            WidgetUtil.setValuesinDO(toUpdate, request);
            // Picks the threshold row tied to this association row, or null when none exists.
            Row widThreshDetRow = toUpdate.getRow("WidgetThresholdDetails", toUpdate.getRow("WidgetAssociation"));
            if(widThreshDetRow != null)
            {
                widThreshDetRow.set("THRESHOLDTYPE", Integer.valueOf(request.getParameter("threshType")));
                // Reads the form field thresh, whereas the traffic widget reads trafficThresh; a
                // missing or non-numeric value throws NumberFormatException, which is not caught
                // here.
                widThreshDetRow.set("THRESHOLDVALUE", Float.valueOf(request.getParameter("thresh")));
                toUpdate.updateRow(widThreshDetRow);
            }
            else
            {
                widThreshDetRow = new Row("WidgetThresholdDetails");
                // A new row's ID comes from the widgetID request parameter, not from
                // widgetAssocID.
                widThreshDetRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
                widThreshDetRow.set("THRESHOLDTYPE", Integer.valueOf(request.getParameter("threshType")));
                widThreshDetRow.set("THRESHOLDVALUE", Float.valueOf(request.getParameter("thresh")));
                toUpdate.addRow(widThreshDetRow);
            }
            // Persists both the updated widget fields and the added or changed threshold row.
            DataAccess.update(toUpdate);
        }
        catch (DataAccessException e)
        {
            throw new WidgetException(e);
        }
    }    
}
