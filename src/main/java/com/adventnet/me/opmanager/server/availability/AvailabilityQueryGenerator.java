package com.adventnet.me.opmanager.server.availability;

import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.nms.util.PureServerUtils;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class AvailabilityQueryGenerator {
    private static String wanInterfaceIds;

    static {
        wanInterfaceIds = null;
        wanInterfaceIds = IntfTemplatesDBUtil.getInstance().getAllWANTypes();
    }

    /**
     * The MSSQL subclass is chosen by database name; every other database uses this class.
     */
    public static AvailabilityQueryGenerator getInstance() {
        if (PureServerUtils.getDatabaseName().equals("MSSQL")) {
            return new MSSQLAvailabilityQueryGenerator();
        }
        return new AvailabilityQueryGenerator();
    }

    protected AvailabilityQueryGenerator() {
    }

    public String getWanInterfaceIds() {
        return wanInterfaceIds;
    }

    public Properties getAvailDetailsQuery(TimeObject tObj) {
        List tablesList = tObj.tablesList;
        Properties p = new Properties();
        // With no tables there is nothing to union, so an empty Properties is returned with no
        // Count or Query keys; callers must handle their absence.
        if (tablesList.isEmpty()) {
            return p;
        }
        String criteria = getTableAndCriteriaWithPS(tObj.groupID, tObj.reportGroup, tObj.additionalGroups, tObj.userName, tObj);
        p.setProperty("Count", "" + tObj.tablesList.size());
        p.setProperty("TempTable", "NO");
        p.setProperty("Query", getDetailsQuery(tObj, tablesList, criteria));
        return p;
    }

    protected String getPgsqlDetailsQuery(final TimeObject tObj, final List tablesList, final String criteria) {
        final Iterator it = tablesList.iterator();
        final StringBuffer sb = new StringBuffer();
        String selectPrefix = "";
        String qryPrefix = "";
        String groupByAddedColumns = "";
        String groupByAddedTempColumns = "";
        String maingroupByAddedColumns = "";
        String ipCriteria = "";
        String selCols = "";
        String ipAddrCol = "";
        // Each group ID picks the column sets for the three query levels. The select list, the
        // per-table group-by, the TEMP group-by and the outer group-by must name matching columns,
        // or the SQL will be rejected for ungrouped columns.
        if (tObj.groupID == 24) {
            selectPrefix = "select TYPE,mo.NAME,mo.PARENTKEY";
            qryPrefix = "select TYPE,NAME,PARENTKEY";
            groupByAddedColumns = ",TYPE,mo.PARENTKEY,PARENTDOWN,ELEMENTDOWN,DEPENDENTUNAVAILABLE,UPTIME";
            groupByAddedTempColumns = ",TYPE,PARENTKEY";
            maingroupByAddedColumns = ",TYPE,PARENTKEY,UPTIME,ONHOLD,ONMAINTENANCE,DEPENDENTUNAVAILABLE,PARENTDOWN,ELEMENTDOWN,NOTMONITORED,TOTALTIME";
        }
        else if (tObj.groupID != 20 && tObj.groupID != 22 && tObj.groupID != 53) {
            if (tObj.groupID == 23) {
                selectPrefix = "select DISPLAYNAME,mo.NAME,mo.PARENTKEY,URL";
                qryPrefix = "select DISPLAYNAME,NAME,PARENTKEY";
                groupByAddedColumns = ",mo.DISPLAYNAME,mo.PARENTKEY,PARENTDOWN,ELEMENTDOWN,DEPENDENTUNAVAILABLE,UPTIME,URL";
                groupByAddedTempColumns = ",DISPLAYNAME,PARENTKEY,URL";
                maingroupByAddedColumns = ",DISPLAYNAME,PARENTKEY,UPTIME,ONHOLD,ONMAINTENANCE,DEPENDENTUNAVAILABLE,PARENTDOWN,ELEMENTDOWN,NOTMONITORED,URL,TEMPTOTALTIME";
            }
            else if (tObj.groupID == 25) {
                selectPrefix = "select DISPLAYNAME,mo.NAME,ipA.PARENTNODE";
                selCols = "select DISPLAYNAME,finalBlock.NAME,PARENTNODE";
                qryPrefix = "select DISPLAYNAME,NAME,PARENTNODE";
                groupByAddedColumns = ",DISPLAYNAME,ipA.PARENTNODE,ELEMENTDOWN,PARENTDOWN,DEPENDENTUNAVAILABLE,UPTIME";
                groupByAddedTempColumns = ",DISPLAYNAME,PARENTNODE";
                maingroupByAddedColumns = ",IPADDRESS,DISPLAYNAME,PARENTNODE,UPTIME,ONHOLD,ONMAINTENANCE,DEPENDENTUNAVAILABLE,PARENTDOWN,ELEMENTDOWN,NOTMONITORED,TOTALTIME";
                ipCriteria = ", TopoObject tp where tp.NAME=parentnode";
                ipAddrCol = ",IPADDRESS";
            }
            else if (tObj.groupID == 17 || tObj.groupID == 21 || tObj.groupID == 52) {
                selectPrefix = "select DISPLAYNAME,mo.NAME,mo.PARENTKEY";
                selCols = "select DISPLAYNAME,finalBlock.NAME,PARENTKEY";
                qryPrefix = "select DISPLAYNAME,NAME,PARENTKEY";
                groupByAddedColumns = ",mo.DISPLAYNAME,mo.PARENTKEY,PARENTDOWN,ELEMENTDOWN,DEPENDENTUNAVAILABLE,UPTIME";
                groupByAddedTempColumns = ",DISPLAYNAME,PARENTKEY";
                maingroupByAddedColumns = ",IPADDRESS,DISPLAYNAME,PARENTKEY,UPTIME,ONHOLD,ONMAINTENANCE,DEPENDENTUNAVAILABLE,PARENTDOWN,ELEMENTDOWN,NOTMONITORED,TEMPTOTALTIME";
                ipCriteria = ", TopoObject tp where tp.NAME=finalBlock.NAME";
                ipAddrCol = ",IPADDRESS";
            }
            else if (tObj.groupID == 28) {
                selectPrefix = "select DISPLAYNAME,mo.NAME,ap.REPORTSERVER";
                selCols = "select DISPLAYNAME,finalBlock.NAME,REPORTSERVER";
                qryPrefix = "select DISPLAYNAME,NAME,REPORTSERVER";
                groupByAddedColumns = ",mo.DISPLAYNAME,ap.REPORTSERVER,PARENTDOWN,ELEMENTDOWN,DEPENDENTUNAVAILABLE,UPTIME";
                groupByAddedTempColumns = ",DISPLAYNAME,REPORTSERVER";
                maingroupByAddedColumns = ",IPADDRESS,DISPLAYNAME,REPORTSERVER,UPTIME,ONHOLD,ONMAINTENANCE,DEPENDENTUNAVAILABLE,PARENTDOWN,ELEMENTDOWN,NOTMONITORED,TEMPTOTALTIME";
                ipCriteria = ", TopoObject tp where tp.NAME=finalBlock.NAME";
                ipAddrCol = ",IPADDRESS";
            }
            else {
                selectPrefix = "select DISPLAYNAME,mo.NAME,mo.PARENTKEY";
                qryPrefix = "select DISPLAYNAME,NAME,PARENTKEY";
                groupByAddedColumns = ",mo.DISPLAYNAME,mo.PARENTKEY,PARENTDOWN,ELEMENTDOWN,DEPENDENTUNAVAILABLE,UPTIME";
                groupByAddedTempColumns = ",DISPLAYNAME,PARENTKEY";
                maingroupByAddedColumns = ",DISPLAYNAME,PARENTKEY,UPTIME,ONHOLD,ONMAINTENANCE,DEPENDENTUNAVAILABLE,PARENTDOWN,ELEMENTDOWN,NOTMONITORED,TEMPTOTALTIME";
            }
        }
        else {
            selectPrefix = "select DISPLAYNAME,mo.NAME,ipA.PARENTNODE";
            qryPrefix = "select DISPLAYNAME,NAME,PARENTNODE";
            groupByAddedColumns = ",DISPLAYNAME,ipA.PARENTNODE,ELEMENTDOWN,PARENTDOWN,DEPENDENTUNAVAILABLE,UPTIME";
            groupByAddedTempColumns = ",DISPLAYNAME,PARENTNODE";
            maingroupByAddedColumns = ",DISPLAYNAME,PARENTNODE,UPTIME,ONHOLD,ONMAINTENANCE,DEPENDENTUNAVAILABLE,PARENTDOWN,ELEMENTDOWN,NOTMONITORED,TOTALTIME";
        }
        final StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(tObj.params, "COLLECTIONTIME", "POSTGRESQL");
        // The first table is emitted without the UNION ALL prefix, and each later table is
        // prefixed by it, so n tables give n-1 separators.
        if (it.hasNext()) {
            sb.append(selectPrefix);
            // The +.0001 in the divisor keeps the availability percentage from dividing by zero
            // when a row has no uptime and no down time. Such a row yields 100.000 rather than an
            // error. Example: ELEMENTDOWN=60, UPTIME=540 gives ROUND((1-60/600.0001)*100,3) =
            // 90.000.
            sb.append(",SUM(UPTIME) AS UPTIME,SUM(ONHOLD) AS ONHOLD,SUM(ONMAINTENANCE) AS ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(ELEMENTDOWN) AS ELEMENTDOWN,SUM(NOTMONITORED) AS  NOTMONITORED,ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime from ");
            sb.append(it.next());
            sb.append(criteria);
            // Start is exclusive and end inclusive. Adjacent periods therefore never count a
            // sample twice.
            sb.append(" AND COLLECTIONTIME > '");
            sb.append(tObj.startTime);
            sb.append("' AND COLLECTIONTIME <= '");
            sb.append(tObj.endTime);
            sb.append("' ");
            // The time-window clause is added only when ReportUtil returned something, so an empty
            // block leaves the WHERE clause unchanged.
            if (timeWindowBlock.length() > 0) {
                sb.append(" AND ").append(timeWindowBlock);
            }
            // The SITEID filter is appended only to the first table's SELECT; the UNION ALL
            // branches below never add it. Any change to customer filtering has to account for
            // that difference between branches.
            if (tObj.customerId != null && tObj.customerId != 0L) {
                sb.append(" AND mo.SITEID=").append(tObj.customerId);
            }
            sb.append(" group by mo.NAME");
            sb.append(groupByAddedColumns);
        }
        while (it.hasNext()) {
            sb.append(" UNION ALL ");
            sb.append(selectPrefix);
            sb.append(",SUM(UPTIME) AS UPTIME,SUM(ONHOLD) AS ONHOLD,SUM(ONMAINTENANCE) AS ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(ELEMENTDOWN) AS ELEMENTDOWN,SUM(NOTMONITORED) AS  NOTMONITORED,ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime from ");
            sb.append(it.next());
            sb.append(criteria);
            sb.append(" AND COLLECTIONTIME > '");
            sb.append(tObj.startTime);
            sb.append("' AND COLLECTIONTIME <= '");
            sb.append(tObj.endTime);
            sb.append("' ");
            if (timeWindowBlock.length() > 0) {
                sb.append(" AND ").append(timeWindowBlock);
            }
            sb.append(" group by mo.NAME ");
            sb.append(groupByAddedColumns);
        }
        String orderByCol = "DISPLAYNAME";
        if (tObj.groupID == 24) {
            orderByCol = "TYPE";
        }
        // Only groups 17, 21, 25, 28 and 52 set their own selCols; all others fall back to
        // qryPrefix.
        if ("".equals(selCols) || selCols.isEmpty()) {
            selCols = qryPrefix;
        }
        // Query has three levels: per-table sums in sb, then TEMP regrouped by NAME to merge rows
        // for one object across tables, then finalBlock, which recomputes avail from the merged
        // sums. A per-table avail cannot simply be added up. Every non-aggregated column selected
        // at each level must appear in the matching group-by string set above.
        String finalQry = qryPrefix + " ,TEMPUPTIME AS UPTIME,TEMPONHOLD AS ONHOLD,TEMPONMAINTENANCE AS ONMAINTENANCE,TEMPDEPENDENTUNAVAILABLE AS DEPENDENTUNAVAILABLE,TEMPPARENTDOWN AS PARENTDOWN,TEMPELEMENTDOWN AS ELEMENTDOWN,NOTMONITORED,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,TEMPTOTALTIME AS TOTALTIME from (" + qryPrefix + ",SUM(UPTIME) AS TEMPUPTIME,SUM(ONHOLD) AS TEMPONHOLD,SUM(ONMAINTENANCE) AS TEMPONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(TOTALTIME) as TEMPTOTALTIME,SUM(NOTMONITORED) AS NOTMONITORED from (" + sb.toString() + " ) as TEMP group by NAME" + groupByAddedTempColumns + " ) as finalBlock group by NAME" + maingroupByAddedColumns + " " + this.getOrderBy(tObj.params, orderByCol);
        // For these groups the outer SELECT uses selCols, qualified with finalBlock, and joins
        // TopoObject through ipCriteria so IPADDRESS can be selected and grouped. The
        // maingroupByAddedColumns strings for 17, 21, 52, 25 and 28 already begin with IPADDRESS,
        // and ipAddrCol appends it once more.
        if (tObj.groupID == 25 || tObj.groupID == 17 || tObj.groupID == 21 || tObj.groupID == 52 || tObj.groupID == 28) {
            finalQry = selCols + " ,TEMPUPTIME AS UPTIME,TEMPONHOLD AS ONHOLD,TEMPONMAINTENANCE AS ONMAINTENANCE,TEMPDEPENDENTUNAVAILABLE AS DEPENDENTUNAVAILABLE,TEMPPARENTDOWN AS PARENTDOWN,TEMPELEMENTDOWN AS ELEMENTDOWN,NOTMONITORED,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,TEMPTOTALTIME AS TOTALTIME " + ipAddrCol + " from (" + qryPrefix + ",SUM(UPTIME) AS TEMPUPTIME,SUM(ONHOLD) AS TEMPONHOLD,SUM(ONMAINTENANCE) AS TEMPONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(TOTALTIME) as TEMPTOTALTIME,SUM(NOTMONITORED) AS NOTMONITORED from (" + sb.toString() + " ) as TEMP group by NAME" + groupByAddedTempColumns + " ) as finalBlock" + ipCriteria + " group by finalBlock.NAME" + maingroupByAddedColumns + "" + ipAddrCol + " " + this.getOrderBy(tObj.params, orderByCol);
        }
        // Only for group 24 with a report group and range type 0: this re-sorts the finished rows
        // by the display name of the parent object, joining PARENTKEY to ManagedObject.NAME. Outer
        // ORDER BY replaces the ordering built inside finalQry.
        if (tObj.groupID == 24 && tObj.reportGroup != null && tObj.params.range.type == 0) {
            finalQry = "select availTables.* from (" + finalQry + ") as availTables,ManagedObject where availTables.PARENTKEY=ManagedObject.NAME order by ManagedObject.DISPLAYNAME";
        }
        if (tObj.groupID == 23) {
            // Group 23 builds a different outer query that left joins Node on PARENTKEY so DNSNAME
            // is returned; rows with no matching Node are kept. Ordering adds PARENTKEY after
            // DISPLAYNAME.
            finalQry = "select DISPLAYNAME,finalBlock.NAME,DNSNAME,TEMPUPTIME AS UPTIME,TEMPONHOLD AS ONHOLD,TEMPONMAINTENANCE AS ONMAINTENANCE,TEMPDEPENDENTUNAVAILABLE AS DEPENDENTUNAVAILABLE,TEMPPARENTDOWN AS PARENTDOWN,TEMPELEMENTDOWN AS ELEMENTDOWN,NOTMONITORED,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,TEMPTOTALTIME AS TOTALTIME,URL from (" + qryPrefix + ",SUM(UPTIME) AS TEMPUPTIME,SUM(ONHOLD) AS TEMPONHOLD,SUM(ONMAINTENANCE) AS TEMPONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(TOTALTIME) as TEMPTOTALTIME,SUM(NOTMONITORED) AS NOTMONITORED,URL from (" + sb.toString() + " ) as TEMP group by NAME" + groupByAddedTempColumns + " ) as finalBlock left join Node on finalBlock.PARENTKEY=Node.NAME group by finalBlock.NAME,DNSNAME " + maingroupByAddedColumns + " " + this.getOrderBy(tObj.params, orderByCol + ",PARENTKEY");
        }
        if (tObj.groupID == 28) {
            // Group 28 wraps the result to add the REPORTSERVER's own display name and name as
            // DEVICEDISPLAYNAME and DEVICENAME. The inner JOIN drops rows whose REPORTSERVER has
            // no ManagedObject.
            finalQry = "select mo.DISPLAYNAME as DEVICEDISPLAYNAME,mo.NAME as DEVICENAME,t1.* from (" + finalQry + ") t1 JOIN ManagedObject mo ON mo.NAME=t1.REPORTSERVER order by mo.NAME,mo.DISPLAYNAME,t1.DISPLAYNAME";
        }
        return finalQry;
    }

}
