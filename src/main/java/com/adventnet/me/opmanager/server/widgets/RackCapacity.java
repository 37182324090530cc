/*
 * Builds the rack-capacity widget by totalling, over every rack joined to its managed object, the
 * rack length and the units left free once the unit sizes of mapped devices are subtracted.
 * generateWidget picks the output shape from the API version. v2 callers get three labelled value
 * maps from getV2RackCapacity. Other callers get one keyed map from getRackCapacity, which is also
 * stored as the request attribute viewData. Both builders run the same query, print any failure
 * and return the list as built so far.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.nms.util.NmsUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class RackCapacity extends DefaultWidgetDataSource {

    protected String type = "racks";

    /**
     * Page name set as the response's forward target on every call outside standard edition.
     */
    protected String showPage = "RackCapacity";

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        // Standard edition returns an empty response with no forward page, so no query runs.
        if (NmsUtil.isOPMStandardEdition) {
                return response;    
            }
        try {
            // The constant comes first in equals, so a null apiVersion takes the legacy path.
            if("v2".equals(params.apiVersion)) {
                response.reportData = getV2RackCapacity();
            }else{
                List viewData = getRackCapacity();
                // An empty list means the builder failed before adding its map. Then neither the
                // attribute nor reportData is set, but the forward page still is.
                if (!viewData.isEmpty()) {
                    params.request.setAttribute("viewData", viewData);
                    response.reportData = viewData;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        response.forward = showPage;

        return response;
    }

    public List getV2RackCapacity(){
        
        List data = new ArrayList();
        ResultSet rs = null;
        try {
        	// Per rack, column 1 is RACKLENGTH and column 2 is RACKLENGTH minus the summed
        	// UNITSIZE of its mapped devices. The LEFT JOIN keeps racks that have no devices, and
        	// COALESCE turns their null sum into 0, so an empty rack counts as fully available.
        	String query = "select RackObject.RACKLENGTH,RackObject.RACKLENGTH - COALESCE(SUM(UNITSIZE),0) as availablecapacity "+" FROM "+" RackObject INNER JOIN ManagedObject ON ManagedObject.NAME=RackObject.NAME LEFT JOIN RackToDeviceMap ON RackToDeviceMap.RACKMOID=ManagedObject .MOID GROUP BY RackObject.NAME,RackObject.RACKLENGTH,RackObject.RACKBREADTH, RackObject.RACKNUMBERING, RackObject.RACKORIENTATION, RackObject.POWERCAPACITY, RackObject.TEMPERATURECAPACITY, ManagedObject.DISPLAYNAME order by RackObject.NAME";
            rs = APIDBUtil.getInstance().getResultSet(query);;
            int totalCapacity = 0;
            int availableCapacity = 0;
            // Example: a 42-unit rack holding 2- and 4-unit devices gives 42 and 36, and an empty
            // 24-unit rack gives 24 and 24, so the totals are 66 and 60. With no racks both totals
            // stay 0.
            while (rs.next()) {
                totalCapacity += rs.getInt(1);
                availableCapacity += rs.getInt(2);
            }
            HashMap tc = new HashMap();
            tc.put("value",totalCapacity);
            tc.put("displayName",NmsUtil.GetString("webclient.rackbuilder.maps.totalcapacity"));
            tc.put("unit",NmsUtil.GetString("webclient.rackbuilder.capacity.unit"));
            data.add(tc);
            HashMap ac = new HashMap();
            ac.put("value",availableCapacity);
            ac.put("displayName",NmsUtil.GetString("webclient.rackbuilder.maps.availablecapacity"));
            ac.put("unit",NmsUtil.GetString("webclient.rackbuilder.capacity.unit"));
            data.add(ac);
            HashMap uc = new HashMap();
            // Utilized is derived rather than queried: 66 - 60 = 6 in the example above.
            uc.put("value",(totalCapacity-availableCapacity));
            uc.put("displayName",NmsUtil.GetString("webclient.rackbuilder.maps.utilizedcapacity"));
            uc.put("unit",NmsUtil.GetString("webclient.rackbuilder.capacity.unit"));
            data.add(uc);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The close runs in finally, so the result set is released whether the query succeeds
            // or fails.
            try {
                if(rs!=null)
                {
                    rs.close();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return data;
    }
    public List getRackCapacity()
    {
        List data = new ArrayList();
        ResultSet rs = null;
        try {
            LinkedHashMap viewData = new LinkedHashMap();
            String query = "select RackObject.RACKLENGTH,RackObject.RACKLENGTH - COALESCE(SUM(UNITSIZE),0) as availablecapacity "+" FROM "+" RackObject INNER JOIN ManagedObject ON ManagedObject.NAME=RackObject.NAME LEFT JOIN RackToDeviceMap ON RackToDeviceMap.RACKMOID=ManagedObject .MOID GROUP BY RackObject.NAME,RackObject.RACKLENGTH,RackObject.RACKBREADTH, RackObject.RACKNUMBERING, RackObject.RACKORIENTATION, RackObject.POWERCAPACITY, RackObject.TEMPERATURECAPACITY, ManagedObject.DISPLAYNAME order by RackObject.NAME";
            rs = APIDBUtil.getInstance().getResultSet(query);;
            int totalCapacity = 0;
            int availableCapacity = 0;
            while (rs.next()) {
                totalCapacity += rs.getInt(1);
                availableCapacity += rs.getInt(2);                
            }
            // LinkedHashMap insertion order fixes the key order Total, Available, Utilized for the
            // view.
            viewData.put("TotalCapacity",totalCapacity);
            viewData.put("AvailableCapacity",availableCapacity);
            viewData.put("UtilizedCapacity",totalCapacity-availableCapacity);
            data.add(viewData);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(rs!=null)
                {
                    rs.close();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return data;
    }

}
