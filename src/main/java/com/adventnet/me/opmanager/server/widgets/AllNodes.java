/*
 * Builds the per-vendor device summary for the all-nodes widget. generateWidget assembles one SQL
 * statement with two per-vendor subqueries, binds the filter values in placeholder order, and
 * turns each result row into a Properties entry keyed by vendor name. The customer and category
 * filters, plus one of the business view, logical group or user filters, are appended to both
 * subqueries. The same filter values are saved in the session under the report id. groupIdList and
 * getQueryFilterIfBVUser supply SQL fragments to that builder, while showEdit and saveEdit load
 * and persist the edit form through WidgetUtil.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Widget data source whose results go to the AllNodes forward and whose edit form is the
 * editAllNodes page.
 */
public class AllNodes extends DefaultWidgetDataSource{

    /**
     * Returns a map from vendor name to that vendor's counts and puts the map, its size and the
     * association id on the request. Any failure while building, running or reading the query is
     * rethrown as DataNotFoundException. The statement and result set are closed in every case.
     */
    @Override
    public WidgetResponse generateWidget(WidgetParams params)throws DataNotFoundException{
        WidgetResponse response = new WidgetResponse();

        // Both start null so the finally block can close whatever was opened before a failure.
        PreparedStatement ps = null;
        ResultSet rs = null;
        // The report id as a string is both the session key for the filter values and the value of
        // the assocID request attribute.
        String assocID = params.reportID+"";
        // Collects the filter values by name for the session; nothing here is bound to the
        // statement.
        Properties prop = new Properties();
        String customerId = params.customerId != null ? params.customerId.toString() : null;
        try{
        	StringBuffer query = new StringBuffer();
            
            // MasterV gives one row per vendor id, with a null vendor mapped to -1, holding the
            // lowest device status, the number of distinct devices and the number of matched
            // alerts. The Alert join adds one row per alert, so a device with 3 alerts gives 3
            // rows: count(distinct MOID) still counts it once while count(al.ID) counts 3.
            query.append("select case when vd.NAME IS NULL then 'Others' else vd.NAME end as vendorname,MasterV.vendorid1,total,case when error IS NULL then 0 else error end as error,alerts,status from "
            		+ "(select case when VENDORID IS NULL then -1 else VENDORID end as vendorid1,min(status) as status,count(distinct(mo.MOID)) as total,count(al.ID) as alerts from "
            		+ "ManagedObject mo INNER JOIN OpManagerObject oo ON mo.NAME=oo.NAME ");
            // This placeholder comes first in each subquery, so the customer id is bound before
            // the other values of that subquery.
            if(customerId != null) {
                query.append("and mo.SITEID in (?) ");
                if (params.customerId != null) {
                    prop.put("customerId", params.customerId);
                }
            }
            if (params.category != null) {
                query.append("and oo.CATEGORY = ? ");
                prop.put("category", params.category);
            }
            // Only one of the business view, logical group and user filters is applied, in that
            // order of precedence. The ErrV subquery and the binding code below repeat the same
            // choice.
            if(params.bview!=null){
                query.append("INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME=? ");
                prop.put("bview", params.bview);
            }
            else if (params.logicalGroupId != 0) { 
                // The group ids are written into the SQL text after groupIdList checks them, so
                // this branch adds no placeholder and nothing is bound for it.
                query.append(" and mo.NAME in (SELECT DISTINCT MO.NAME FROM MANAGEDOBJECT MO INNER JOIN LOGICALGROUPTODEVICE LGD ON LGD.MOID=MO.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID WHERE LG.GROUPID IN (" + groupIdList(params.selectedGroupIds) + "))");
                // The session receives the group's name from LogicalGroupUtil, not the selected id
                // list used in the query.
                prop.put("logicalgroup", LogicalGroupUtil.getInstance().getMoName(params.logicalGroupId));
            }
            else if(params.userName!=null){
                // Appends the business view join chain, which ends in one placeholder for the
                // login name.
                query.append(getQueryFilterIfBVUser("mo.NAME") + " ");
                prop.put("userName", params.userName);
            }
            // Only alerts with severity below 5 are joined and counted.
            query.append("LEFT JOIN Alert al ON oo.NAME=al.SOURCE and severity<5 ");
            // ErrV counts, per vendor id, the devices whose status is below 5 under the same
            // filters; it has no Alert join, so count(*) counts devices, not alerts.
            query.append("group by oo.vendorid) as MasterV left join (select case when VENDORID IS NULL then -1 else VENDORID end as vendorid1,count(*) as error from ManagedObject mo INNER JOIN OpManagerObject oo ON mo.NAME=oo.NAME and status<5 ");
            if(customerId != null) {
                query.append("and mo.SITEID in (?) ");
            }
            if (params.category != null) {
                query.append("and oo.CATEGORY = ? ");
            }
            if(params.bview!=null){
                query.append("INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME=? ");
            } else if (params.logicalGroupId != 0) {
                query.append(" and mo.NAME in (SELECT DISTINCT MO.NAME FROM MANAGEDOBJECT MO INNER JOIN LOGICALGROUPTODEVICE LGD ON LGD.MOID=MO.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID WHERE LG.GROUPID IN (" + groupIdList(params.selectedGroupIds) + "))");
            }
            else if(params.userName!=null){
                query.append(getQueryFilterIfBVUser("mo.NAME") + " ");
            }
            // A vendor with no device below status 5 has no ErrV row; the left join leaves its
            // error NULL, and the outer CASE turns that into 0.
            query.append("group by oo.vendorid) as ErrV on MasterV.vendorid1=ErrV.vendorid1 ");
            // A vendor id of -1, or one missing from VENDORDETAILS, gets the name 'Others'; rows
            // are sorted by that name.
            query.append("left join VENDORDETAILS vd on vd.VENDORID=MasterV.vendorid1 order by vendorname");
            OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query.toString());
            // bind values in the same order as the placeholders appended above
            int i = 1;
            if (customerId != null) {
                // A customer id that is not numeric makes Long.valueOf throw, and the catch below
                // wraps that as DataNotFoundException.
                ps.setLong(i++, Long.valueOf(customerId));
            }
            if (params.category != null) {
                ps.setString(i++, params.category);
            }
            if(params.bview!=null){
                ps.setString(i++, params.bview);
            } else if(params.logicalGroupId == 0 && params.userName!=null){
                ps.setString(i++, params.userName);
            }
            // Second pass binds the same filters again for the ErrV subquery, customer id first.
            if (customerId != null) {
                ps.setLong(i++, Long.valueOf(customerId));
            }
            if (params.category != null) {
                ps.setString(i++, params.category);
            }
            if(params.bview!=null){
                ps.setString(i++, params.bview);
            } else if(params.logicalGroupId == 0 && params.userName!=null){
                ps.setString(i++, params.userName);
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            // Insertion order keeps the query's sorting by vendor name.
            LinkedHashMap deviceMap = new LinkedHashMap();
            while (rs.next()) {
                Properties deviceProps = new Properties();
                // Columns are read by position: 1 vendor name, 2 vendor id, 3 total, 4 error, 5
                // alerts, 6 status.
                deviceProps.put("vendorId",rs.getObject(2));

                Object total = rs.getObject(3);
                deviceProps.put("total", total);

                Object temp = rs.getObject(4);
                if(temp != null){
                    deviceProps.put("error", temp.toString());
                    // The pattern is looked up through NmsUtil.GetString and then filled by
                    // MessageFormat; with total 12 and error 3, the untranslated pattern gives
                    // "Total devices 12, 3 in error".
                    deviceProps.put("title",MessageFormat.format(NmsUtil.GetString("Total devices {0}, {1} in error"), total, temp));
                }
                else{
                    deviceProps.put("error", "0");
                    deviceProps.put("title",MessageFormat.format(NmsUtil.GetString("Total devices {0}, none in error"),total));
                }

                deviceProps.put("alerts", rs.getObject(5));
                deviceProps.put("status", rs.getObject(6));
                // Entries are keyed by vendor name, so two vendor ids sharing a name leave only
                // the later row in the map.
                deviceMap.put(rs.getObject(1),deviceProps);
            }
            response.reportData = deviceMap;
            params.request.getSession().setAttribute(assocID, prop);
            params.request.setAttribute("assocID", assocID);
            params.request.setAttribute("deviceMap", deviceMap);
            // deviceCount is the number of vendor rows, not the number of devices.
            params.request.setAttribute("deviceCount", deviceMap.size() + "");

        }catch(Exception e){
            throw new DataNotFoundException(e);
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        // Reached only when the try block completed, since every exception is rethrown.
        response.forward = "AllNodes";
        return response;
    }

    /**
     * Returns String.valueOf of the ids after checking that it is a comma-separated list of
     * integers with optional minus signs and whitespace, such as "3, -1,7". A null yields "null",
     * which fails the check and throws IllegalArgumentException. Only text that passes reaches the
     * SQL.
     */
    private String groupIdList(Object ids)
    {
        String list = String.valueOf(ids);
        if (!list.matches("\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*")) {
            throw new IllegalArgumentException("Group IDs should be a comma separated list of integers");
        }
        return list;
    }

    /**
     * Returns the join chain GroupTable, BusinessViewDetails, USERTOBUSINESSVIEWMAPPINGS,
     * AaaLogin, which keeps devices in a business view mapped to the login named by its single
     * placeholder. Each use needs one user-name binding.
     */
    private String getQueryFilterIfBVUser(String columnName)
    {
        return " inner join GroupTable on "+columnName+"=GroupTable.MEMBERNAME"
        +" inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME"
        +" inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID"
        +" inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ";
    }

    /**
     * Fills the edit form from the stored widget values through WidgetUtil and selects the
     * editAllNodes page; a DataAccessException becomes a WidgetException.
     */
    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException{
        try{
            WidgetUtil.setValuesInRequest(widgetAssocID,request,widgetResponse);
            widgetResponse.setPage("editAllNodes");
            return widgetResponse;
        }catch(DataAccessException e){
            throw new WidgetException(e);
        }
    }

    /**
     * Loads the widget's DataObject, copies the submitted values into it and persists it with
     * DataAccess.update.
     */
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)throws WidgetException{
        try{
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setValuesinDO(toUpdate,request);
            DataAccess.update(toUpdate);
        }catch(DataAccessException e){
            throw new WidgetException(e);
        }
    }

}
