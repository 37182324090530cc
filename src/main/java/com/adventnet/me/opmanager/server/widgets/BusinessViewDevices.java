/*
 * Lists the devices in the business view configured for a widget. A single query finds the view's
 * map through nested subqueries (report ID to default BV, then to the managed object's display
 * name, then to the MapDB label) and returns each mapped device with its status and vendor. Each
 * row becomes a Properties object with status text and image paths. An empty result ends in
 * DataNotFoundException. The view's label is then read separately by params.bview. The edit
 * methods hand their work to WidgetUtil.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BusinessViewDevices extends DefaultWidgetDataSource {

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Vector v = new Vector();
            // The nested subqueries are compared with "=", so more than one matching BV or map row
            // makes the database raise an error. The left join on VENDORDETAILS keeps devices that
            // have no vendor, with a null vendor name. Rows are sorted by display name.
            String query = "select mo1.DISPLAYNAME,mo1.STATUS,mo1.NAME,mo1.TYPE,vd.NAME from MapSymbol ms inner join ManagedObject mo1 on ms.NAME=mo1.NAME inner join OpManagerObject oo ON mo1.NAME=oo.NAME left join VENDORDETAILS vd on oo.VENDORID=vd.VENDORID where ms.MAPNAME=(select NAME from MapDB where MapDB.LABEL = (select DISPLAYNAME from ManagedObject mo,ReportDefaultBV rdv where mo.NAME=rdv.BVNAME and rdv.REPORTID=?)) order by mo1.DISPLAYNAME";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            ps.setLong(1, params.reportID);
            rs = NmsUtil.relapi.executeQuery(ps);
            OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + ps);
            while (rs.next()) {
                Properties devProps = new Properties();
                devProps.setProperty("displayname", rs.getString(1));
                // The numeric status is turned into a severity name; "status" and "statusStr" hold
                // the same text. The image path embeds the number, e.g. status 3 gives
                // ".../status3.gif".
                int status = rs.getInt(2);
                String str = SeverityInfo.getInstance().getName(status);
                devProps.setProperty("status", str);
                devProps.setProperty("statusNum", String.valueOf(status));
                devProps.setProperty("statusStr", str);
                devProps.setProperty("statusimage", "/webclient/devices/images/status" + status + ".gif");
                devProps.setProperty("name", rs.getString(3));
                String type = rs.getString(4);
                devProps.setProperty("type", type);
                // The icon comes from the device type together with the vendor name from column 5.
                devProps.setProperty("typeimage", "webclient/common/images/" + OpManagerUtil.getInstance().getTypeSmallIcon(type, rs.getString(5)));
                v.add(devProps);
            }
            // An empty result is reported as a missing-data condition instead of an empty list.
            if (v.isEmpty()) {
                throw new DataNotFoundException("Empty vector.");
            } else {
                params.request.setAttribute("devList", v);
                response.reportData = v;
                ArrayList values = new ArrayList();
                values.add(params.bview);
                ArrayList<Integer> types = new ArrayList<>();
                types.add(TopoDBUtil.STRING);
                // The label is looked up by matching MapSymbol.OBJNAME against params.bview, bound
                // as a string. This lookup is separate from the report-ID lookup in the main
                // query.
                String bvLabel = TopoDBUtil.getInstance().getDataAsString("SELECT LABEL FROM MapSymbol WHERE OBJNAME=?", values, types);
                response.additionalRespData = new HashMap();
                response.additionalRespData.put("mapName", params.bview);
                response.additionalRespData.put("displayName", bvLabel);
                response.additionalRespData.put("type", "BV");
            }
        } catch (Exception e) {
            // Every failure, the empty-result exception included, reaches the caller wrapped in a
            // new DataNotFoundException. The finally block closes the result set and statement in
            // every case.
            throw new DataNotFoundException(e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        // This line is reached only when no exception was thrown.
        response.forward = "BusinessViewDevices";
        return response;
    }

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
     * Copies the request values into the widget's DataObject and saves it. Unlike BusinessView, it
     * does not update a legend view.
     */
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setValuesinDO(toUpdate, request);
            DataAccess.update(toUpdate);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }
}
