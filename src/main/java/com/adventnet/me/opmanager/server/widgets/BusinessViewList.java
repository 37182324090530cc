/*
 * Builds a status summary of business views: total devices, failed devices, status and alert count
 * for each one. The SQL is put together in a StringBuffer with optional joins, and a running index
 * binds the placeholders in the same order they were appended. A customer user sees only the views
 * mapped to their login, and a widget with configured default views sees only those. Each row
 * becomes a Properties object. The edit methods load and save the view selection through
 * WidgetUtil's BV-summary query.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.BusinessViewDBUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BusinessViewList extends DefaultWidgetDataSource {

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        ResultSet rs = null;
        PreparedStatement ps = null;
        String query;
        Properties prop;
        // The report ID as text, set on the request as "assocID" for each row read.
        String assocID = params.reportID + "";
        try {
            ArrayList bvList = new ArrayList();
            StringBuffer query1 = new StringBuffer();
            String dbType = PureServerUtils.getDatabaseName();
            // Counts the bound placeholders. The user-name placeholder is appended and bound first
            // and the report ID second, so the two orders must stay the same.
            int index = 0;
            // A view's MapDB name must equal its group name followed by "iew.netmap". MSSQL joins
            // strings with +, other databases use concat. Null failed and alert counts become 0.
            query1.append("select DISTINCT(mdb.NAME),mgo.NAME as MAPNAME,mdb.LABEL as DISPLAYNAME,TOTALDEV,case when FAILEDDEV is NULL then 0 else FAILEDDEV end as FAILEDDEV,STATUS,case when ALERT is NULL then 0 else ALERT end as ALERT from ManagedGroupObject mgo inner join MapDB mdb on mdb.NAME=");
            if (dbType.equals("MSSQL")) {
                query1.append("mgo.NAME+'iew.netmap'");
            } else {
                query1.append("concat(mgo.NAME,'iew.netmap')");
            }
            String userName = WidgetUtil.getUserNameIfCustomer(params.request);
            Long widgetId = params.reportID;
            // For a customer user, joins restrict the list to views mapped to that login name.
            if (userName != null) {
                query1.append(" inner join GroupTable on mgo.NAME=GroupTable.NAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
            }
            String custCondition = "";
            // TotalDevices counts group members that are OpManagerObject rows. FailedDevices
            // counts only members whose ManagedObject STATUS is below 5.
            query1.append(" inner join ManagedObject mo on mgo.NAME=mo.NAME left join (select gt.NAME as NAME,count(oo.NAME) as TOTALDEV from GroupTable gt,OpManagerObject oo where gt.MEMBERNAME=oo.NAME group by gt.NAME) as TotalDevices on mgo.NAME=TotalDevices.NAME  left join (select gt.NAME as NAME,count(oo.NAME) as FAILEDDEV from GroupTable gt,OpManagerObject oo,ManagedObject mo where gt.MEMBERNAME=oo.NAME and oo.NAME=mo.NAME and mo.STATUS <5 group by gt.NAME) as FailedDevices on mgo.NAME=FailedDevices.NAME");
            DataObject dObj = BusinessViewDBUtil.getInstance().getReportDefaultBVDetails(widgetId);
            // The ReportDefaultBV filter is added only for a nonzero widget ID that has default BV
            // details; otherwise all views are listed. The binding check further down repeats this
            // condition exactly, so the placeholder count matches.
            if (widgetId != 0L && dObj != null && !dObj.isEmpty()) {
                query1.append(" inner join ReportDefaultBV on ReportDefaultBV.BVNAME=mo.NAME and ReportDefaultBV.REPORTID=? ");
            }
            // ALERT counts alerts with SEVERITY below 5 whose source is a group member.
            query1.append(" left join (select gt.NAME, count(al.ID) as ALERT from GroupTable gt, Alert al, ManagedGroupObject mgo where gt.MEMBERNAME = al.SOURCE and gt.NAME = mgo.NAME and SEVERITY<5 group by gt.NAME) as AT on mgo.NAME = AT.NAME");
            // The customer path and the other path add different central-BV clauses, and the other
            // path filters on mgo.NAME.
            query1.append(userName != null ? BusinessViewUtil.getInstance().getCentralBVSkipWhereClause() : BusinessViewUtil.getInstance().getCentralBVSkipFilter("mgo.NAME"));
            // Rows are sorted by STATUS first and then by display name.
            query1.append(" order by STATUS, DISPLAYNAME");
            query = query1.toString();
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            if (userName != null) {
                ps.setString(++index, params.userName);
            }
            if (widgetId != 0L && dObj != null && !dObj.isEmpty()) {
                ps.setLong(++index, widgetId);
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
            while (rs.next()) {
                prop = new Properties();
                String bvLabel = rs.getString(3);
                params.request.setAttribute("assocID", assocID);
                prop.setProperty("bvLabel", bvLabel);
                // Column 6 is STATUS, so status 2 gives ".../status2.gif". The tooltip puts the
                // failed-device count before localized text.
                prop.setProperty("statusNum", rs.getString(6));
                prop.setProperty("statusImage", "/webclient/devices/images/status" + rs.getInt(6) + ".gif");
                prop.setProperty("tooltip", rs.getString(5) + " " + NmsUtil.GetString("webclient.common.widgets.bvlisttooltip"));
                prop.setProperty("bvName", rs.getString(2));
                prop.setProperty("totalCount", rs.getInt(4) + "");
                prop.setProperty("alertVal", rs.getInt(7) + "");
                prop.setProperty("failedcount", rs.getInt(5) + "");
                bvList.add(prop);
            }
            // Set only when the query finishes; after a printed exception the response still goes
            // back with forward "BusinessViewList".
            response.reportData = bvList;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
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
        response.forward = "BusinessViewList";
        return response;
    }

    /**
     * Loads the widget through the BV-summary query, puts the selected views into the request, and
     * selects the "editBusinessViewList" page.
     */
    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQForBVSummary(widgetAssocID));
            WidgetUtil.setSelectedBVInRequest(widgetDO, request, widgetResponse);
            widgetResponse.setPage("editBusinessViewList");
            return widgetResponse;
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    /**
     * Copies the selected views from the request into the loaded DataObject and saves it;
     * DataAccessException becomes WidgetException.
     */
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQForBVSummary(widgetAssocID));
            WidgetUtil.setSelectedBVInDO(toUpdate, request);
            DataAccess.update(toUpdate);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }
}
