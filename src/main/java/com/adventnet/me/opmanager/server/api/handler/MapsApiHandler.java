package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.util.MapsDBUtil;
import com.adventnet.me.opmanager.server.util.RackViewUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.datacenter.DataCenterFactory;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * REST handler of the maps: racks and the properties of the world map.
 */
public class MapsApiHandler extends DefaultAPIHandler {

    /**
     * The rack given by rackId (or by rackName) with its devices and capacity. A customer user
     * sees only the devices of their own; a request without a user (an embedded widget) sees the
     * rack as an administrator would.
     */
    public void getRackDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // rackId wins when both parameters are given, and rackName is then ignored. The error
        // below names whichever parameter was used.
        String rackId = request.getParameter("rackId");
        String rackName = request.getParameter("rackName");
        if (rackId == null && rackName == null) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5003, MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "rackId")));
            return;
        }
        // -1 means "no rack". Either path yielding -1 skips the lookup and ends in the
        // invalid-value answer.
        long rackMoId = -1;
        if (rackId != null) {
            // A non-numeric rackId becomes -1. It is answered as an invalid value (5009), not as a
            // missing parameter.
            rackMoId = util.isNumber(rackId) ? Long.parseLong(rackId) : -1;
        } else {
            rackMoId = RackViewUtil.getInstance().getRackFloorMoId(rackName, "Rack");
        }
        Properties rackProps = new Properties();
        if (rackMoId != -1) {
            String userName = util.getUserName();
            // Three lookups: without a user, the (id, null, true) form; a customer gets the form
            // filtered by user name; any other user gets the plain form.
            if (userName == null) {
                rackProps = DataCenterFactory.getRackHandler().getRackDetails(rackMoId, null, true);
            } else if (UserUtil.getInstance().isCustomerLogin(userName)) {
                rackProps = DataCenterFactory.getRackHandler().getRackDetails(rackMoId, userName);
            } else {
                rackProps = DataCenterFactory.getRackHandler().getRackDetails(rackMoId);
            }
        }
        // An unknown rack, or one the user may not see, gives no properties.
        if (rackProps.isEmpty()) {
            // The parameter named here is the one used for the lookup, so rackId when both were
            // sent.
            params.resp.sendResponse(response, params.resp.getErrorResponse(5009, MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), rackId != null ? "rackId" : "rackName")));
            return;
        }
        params.resp.sendResponse(response, util.mapToJSON(rackProps));
    }

    /**
     * The properties of the world map (map mode, distance unit, centre and zoom) of the user, or
     * of the map widget given by widgetID; defaults around the stored map location when none are
     * stored yet, and for a request without a user.
     */
    public void getMapProperties(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String widgetId = request.getParameter("widgetID");
        // widgetID is optional, but when given it must be numeric, so Long.valueOf below cannot
        // throw.
        if (widgetId != null && !util.isNumber(widgetId)) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5009, MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), "widgetID")));
            return;
        }
        // The location stored for the widget (or for the world map) becomes the default centre;
        // the values are kept as text like every other map property.
        Properties storedLocation = dbUtil.getGMapWidgetLocDetails(widgetId == null ? null : Long.valueOf(widgetId));
        Properties location = new Properties();
        // MAPID is left out of the defaults. String.valueOf turns non-text values such as numbers
        // into the text every other map property uses.
        for (Enumeration keys = storedLocation.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            if (!"MAPID".equals(key) && storedLocation.get(key) != null) {
                location.setProperty((String) key, String.valueOf(storedLocation.get(key)));
            }
        }
        // The widget id also picks the table name: "MapProps" for the user's world map,
        // "MapWidgetProps" for a widget.
        Properties mapProps = MapsDBUtil.getInstance().getMapProperties(util.getUserId(), location, widgetId, widgetId == null ? "MapProps" : "MapWidgetProps");
        params.resp.sendResponse(response, util.mapToJSON(mapProps));
    }
}
