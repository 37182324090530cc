/*
 * Shows a one-line summary of the business view linked to a widget's report ID. generateWidget
 * runs a single SQL query that joins the map, managed-object and default-BV tables and reads the
 * device count, map name, label and zoom from its first row. The edit methods hand form filling
 * and saving to WidgetUtil, and saving also updates the business-view legend view.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BusinessView extends DefaultWidgetDataSource {

    /**
     * Held as a field, so every generateWidget call on one instance changes and returns this same
     * object. forward is reset on each call, but reportData and additionalRespData are replaced
     * only when a row is found.
     */
    WidgetResponse response = new WidgetResponse();

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        String query;
        try {
            String dbType = PureServerUtils.getDatabaseName();
            String mapName = params.bview;
            String displayName = null;
            query = "";
            // MSSQL trims with LTRIM(RTRIM()) and other databases with TRIM; otherwise the two
            // queries are the same. The right join keeps a map with no symbols, so its device
            // count comes out as 0.
            if (dbType.equals("MSSQL")) {
                query = "select count(OpManagerObject.NAME),MapDetails.NAME,MapDetails.DISPLAYNAME,bv.ZOOM from MapSymbol right join (select MapDB.NAME as NAME,MapDB.LABEL as DISPLAYNAME from MapDB inner join ManagedObject on LTRIM(RTRIM(ManagedObject.DISPLAYNAME))=MapDB.LABEL inner join ReportDefaultBV on ReportDefaultBV.BVNAME=ManagedObject.NAME and ReportDefaultBV.REPORTID=? ) as MapDetails on MapDetails.NAME=MapSymbol.MAPNAME left join BVIEWZOOM  bv on bv.ASSOCIATIONID=? left join OpManagerObject on OpManagerObject.NAME=MapSymbol.NAME group by MapDetails.name, MapDetails.DISPLAYNAME , bv.ZOOM";
            } else {
                query = "select count(OpManagerObject.NAME),MapDetails.NAME,MapDetails.DISPLAYNAME,bv.ZOOM from MapSymbol right join (select MapDB.NAME as NAME,MapDB.LABEL as DISPLAYNAME from MapDB inner join ManagedObject on TRIM(ManagedObject.DISPLAYNAME)=MapDB.LABEL inner join ReportDefaultBV on ReportDefaultBV.BVNAME=ManagedObject.NAME and ReportDefaultBV.REPORTID=? ) as MapDetails on MapDetails.NAME=MapSymbol.MAPNAME left join BVIEWZOOM  bv on bv.ASSOCIATIONID=? left join OpManagerObject on OpManagerObject.NAME=MapSymbol.NAME group by MapDetails.name, MapDetails.DISPLAYNAME , bv.ZOOM";
            }
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            // Both placeholders take the report ID: the first picks the default BV mapping and the
            // second picks the BVIEWZOOM row.
            ps.setLong(1, params.reportID);
            ps.setLong(2, params.reportID);
            rs = NmsUtil.relapi.executeQuery(ps);
            OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
            // "sampleBusinessView" stays as the forward when no row comes back; only the first row
            // is read.
            response.forward = "sampleBusinessView";
            if (rs.next()) {
                Map bvDetails = new HashMap();
                bvDetails.put("totalDevices", rs.getString(1));
                bvDetails.put("mapName", rs.getString(2));
                // The label carries the device count in parentheses, e.g. label "Servers" with
                // count 4 gives "Servers (4)".
                bvDetails.put("displayName", rs.getString(3) + " (" + rs.getString(1) + ")");
                bvDetails.put("bvLegend", WidgetUtil.getLegendViewForBVWidget(params.reportID));
                bvDetails.put("widgetZoom", rs.getString(4));
                response.reportData = bvDetails;
                // reportData and additionalRespData point to the same map, so the "type" entry
                // added next also shows up in reportData.
                response.additionalRespData = bvDetails;
                response.additionalRespData.put("type", "BV");
                response.forward = "BusinessView";
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, and the response goes back with whatever
            // forward and data it held at that point.
            e.printStackTrace();
        } finally {
            // Errors while closing the result set or statement are ignored so they cannot replace
            // the response.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {

            }
        }
        return response;
    }

    /**
     * Fills the request with the widget's saved values and selects the "editBusiness" page.
     * DataAccessException is wrapped in WidgetException.
     */
    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            WidgetUtil.setValuesInRequest(widgetAssocID, request, widgetResponse);
            widgetResponse.setPage("editBusiness");
            return widgetResponse;
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    /**
     * The legend view update runs only after DataAccess.update succeeds, because any
     * DataAccessException leaves the method before it.
     */
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setValuesinDO(toUpdate, request);
            DataAccess.update(toUpdate);
            WidgetUtil.updateBVLegendView(request);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }
}
