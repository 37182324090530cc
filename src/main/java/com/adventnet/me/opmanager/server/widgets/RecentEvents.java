/*
 * Reuses the alarm widget for the EventTable, switching in the events page, type and opClear
 * value. Its one-argument getQuery builds a count query and a data query with getSQLQuery and
 * hands both, with a row cap, to ReportUtil.getDynamicEventTableQuery. Filter values are written
 * straight into the SQL text rather than bound: ids are parsed as numbers and names have their
 * single quotes doubled.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.dynamictables.EventTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.Iterator;

public class RecentEvents extends RecentAlarmWidget
{
    /**
     * Sets the fields that the inherited generateWidget and showEdit read.
     */
    public RecentEvents()
    {
        this.showPage = "RecentEvents";
        this.type = "events";
        this.opClear="true";
    }
    
    /**
     * Caps rows at showOnly when it is set, else at 10. This one-argument form is separate from
     * the three-argument getQuery that the parent's view methods call.
     */
    protected String getQuery(WidgetParams params){
        int range = 10;
        if (params.range.showOnly != 0)
            range = params.range.showOnly;
        String countQry = getSQLQuery(true,params);
        String dataQry = getSQLQuery(false,params);
        
        return ReportUtil.getDynamicEventTableQuery(countQry, EventTableHandler.TABLE_COUNT_FOR_REPORY_QRY, 0, range, params, dataQry, null, null);        
    }
    
    /**
     * Builds either the count(*) query or the data query over EventTable with the same joins and
     * filters, so the count and the rows cover the same events. Unlike the alarm query, it adds no
     * severity 5 exclusion and no ordering.
     */
    protected String getSQLQuery(boolean isCountQry,WidgetParams params){
        StringBuffer queryBuf = new StringBuffer("select ");
        String range = "";
        String dbType = PureServerUtils.getDatabaseName();
        if(dbType.equals("MSSQL")  && !isCountQry ){
            queryBuf.append("limitPrefix");
        }
        if(isCountQry){
            queryBuf.append(" count(*) from EventTable ev ");
        }else{
            queryBuf.append(" SOURCE,CATEGORY,ENTITY,ev.DISPLAYNAME,ev.SEVERITY,TEXT, TTIME from EventTable ev");
        }
        if (params.customerId != null || (IT360Util.isSPEdition && params.siteIds != null)) {
            String tempSiteId = params.customerId+"";
            if(IT360Util.isSPEdition) {
                tempSiteId = params.siteIds;
            }
            queryBuf.append(" INNER JOIN ManagedObject as MO ON ev.SOURCE=MO.NAME AND MO.SITEID in (" + toIdList(tempSiteId)+") ");
        }
        // Doubling each single quote keeps the group name inside its quoted literal.
        if(params.bview !=null){
            queryBuf.append(" INNER JOIN GroupTable GT ON ev.SOURCE=GT.MEMBERNAME AND GT.NAME='").append(params.bview.replace("'", "''")).append("'");
        }
        if (params.logicalGroupId != 0) {
            queryBuf.append(" INNER JOIN ManagedObject LMO ON LMO.NAME=ev.SOURCE INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject").append(" INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID ").append(" INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN (").append(toIdList(params.selectedGroupIds)).append(")) as GroupMO ON LMO.MOID=GroupMO.MANAGEDID");
        }else if(params.userName != null){
                queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ev.SOURCE",params.userName)+ " ");
        }
        // Restrict to the severities selected for this widget, if any
        try{
            DataObject dObj = getDataObject(params.reportID);
            Iterator it = dObj.getRows("WidgetAlarmSeverity",dObj.getRow("WidgetAssociation"));
            if(it.hasNext()){
                // reportID is a Long, so it is written directly into the join text.
                queryBuf.append(" INNER JOIN WidgetAlarmSeverity ws ON ev.SEVERITY=ws.SEVERITY AND ws.ID=").append(params.reportID);
            }
        }
        catch(DataAccessException dae){
            dae.printStackTrace();
        }
        if(params.category != null) {
            // This is the only WHERE clause in the events query, so the category filter opens it.
            queryBuf.append(" where ev.CATEGORY='").append(params.category.replace("'", "''")).append("' ");
        }
        return queryBuf.toString();
    }

    /**
     * Turns a comma-separated id string into parsed longs for an IN clause. A null input becomes
     * the word null, giving IN (null), which matches no row. Example: " 3, 7" gives "3,7". An
     * empty or non-numeric entry makes Long.parseLong throw NumberFormatException.
     */
    private static String toIdList(String ids){
        if(ids == null){
            return "null";
        }
        StringBuilder idList = new StringBuilder();
        for(String id : ids.split(",")){
            if(idList.length() > 0){
                idList.append(',');
            }
            idList.append(Long.parseLong(id.trim()));
        }
        return idList.toString();
    }
}
