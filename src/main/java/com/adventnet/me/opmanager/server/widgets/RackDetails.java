/*
 * Lists every rack with its dimensions, numbering, orientation, power and temperature capacity,
 * free units, device count and managed-object identity, as one string-valued map per rack ordered
 * by rack name. generateWidget calls getViewData and publishes a non-empty result both as the
 * request attribute viewData and as reportData. Outside standard edition it always forwards to the
 * rack builder page.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class RackDetails extends DefaultWidgetDataSource {

    protected String type = "racks";

    protected String showPage = "RackBuilder";

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
    	// Standard edition gets an empty response without a forward page.
    	if (NmsUtil.isOPMStandardEdition) {
    		return response; 	
    	}
        try {
            ArrayList viewData = getViewData(params);
            if (!viewData.isEmpty()) {
                params.request.setAttribute("viewData", viewData);
                response.reportData = viewData;
            }
        }
        catch (Exception e) {
            // A WidgetException from getViewData is only printed, and the response still forwards
            // with no data.
            e.printStackTrace();
        }
        response.forward = showPage;

        return response;
    }

    @SuppressWarnings("resource")
    public ArrayList getViewData(WidgetParams params) throws WidgetException {

        ArrayList data = new ArrayList();
        LinkedHashMap viewData = null;
        ResultSet rs = null;
        Statement stmt = null;
        try {
            // Free units per rack are RACKLENGTH minus the summed UNITSIZE of mapped devices, with
            // COALESCE giving 0 for racks that have no devices. devicecount counts only non-null
            // DEVICEMOID values, so an empty rack reports 0.
            String query = "select RackObject.NAME,RackObject.RACKLENGTH,RackObject.RACKBREADTH, RackObject.RACKNUMBERING, RackObject.RACKORIENTATION, RackObject.POWERCAPACITY, RackObject.TEMPERATURECAPACITY,RackObject.RACKLENGTH - COALESCE(SUM(UNITSIZE),0) as availablecapacity,count(RackToDeviceMap.DEVICEMOID) as devicecount,ManagedObject.DISPLAYNAME,ManagedObject.MOID "+" FROM "+" RackObject INNER JOIN ManagedObject ON ManagedObject.NAME=RackObject.NAME LEFT JOIN RackToDeviceMap ON RackToDeviceMap.RACKMOID=ManagedObject .MOID GROUP BY RackObject.NAME,RackObject.RACKLENGTH,RackObject.RACKBREADTH, RackObject.RACKNUMBERING, RackObject.RACKORIENTATION, RackObject.POWERCAPACITY, RackObject.TEMPERATURECAPACITY, ManagedObject.DISPLAYNAME, ManagedObject.MOID order by RackObject.NAME";
            OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);                       
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);            
            while (rs.next()) {
                viewData = new LinkedHashMap();
                viewData.put("name", rs.getString(1));
                // Appending an empty string stores every value as text. getLong yields 0 for a SQL
                // null, so those columns show "0", while getString and getObject on a null yield
                // the text "null".
                viewData.put("unitSize", rs.getLong(2)+"");
                viewData.put("breadth", rs.getString(3)+"");
                viewData.put("numbering", rs.getString(4));
                viewData.put("orientation", rs.getString(5));
                viewData.put("capacityPower",rs.getLong(6)+"");
                viewData.put("capacityTemperature", rs.getLong(7)+"");
                viewData.put("AvailableCapacity", rs.getObject(8)+"");
                viewData.put("DevicesCount", rs.getObject(9)+"");
                viewData.put("displayName", rs.getString(10));
                viewData.put("moid", rs.getLong(11)+"");
                data.add(viewData);
            }
        }
        catch (SQLException e) {
            // SQL failures are wrapped so callers see one exception type, and rows read before the
            // failure are discarded.
            throw new WidgetException(e);
        }
        finally {
            // The result set and statement go to the closing helper in finally, whether the query
            // succeeds or throws.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }

        return data;
    }

}
