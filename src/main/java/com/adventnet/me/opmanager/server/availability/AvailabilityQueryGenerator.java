/*
 * Builds SQL text for availability reports over data tables that hold, per element and collection
 * time, how long it spent up, down, on hold, in maintenance and not monitored. Most builders read
 * the data tables from a TimeObject's tablesList. One table gives a single SELECT; several give
 * per-table blocks joined by UNION ALL and re-aggregated outside, returned in Properties under
 * Query, TempTable and Count. getTableAndCriteriaWithPS turns groupID and the report filters into
 * a join and WHERE tail with ? placeholders, which setTableAndCriteriaParams must bind in the same
 * order, once per repeated block. The SQL dialect follows the database name, and several builders
 * change the TimeObject they receive.
 */
package com.adventnet.me.opmanager.server.availability;

import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.nms.util.PureServerUtils;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.nms.util.NmsLogMgr;
import com.calvodex.opmanager.server.util.ExcludeDaysInReport;
import java.sql.Timestamp;
import java.util.Calendar;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import java.sql.PreparedStatement;
import java.util.StringTokenizer;
import java.util.ArrayList;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.nms.util.NmsUtil;
import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.calvodex.opmanager.server.util.BusinessHoursInReport;
import java.util.HashMap;

/**
 * Holds no per-instance state. getInstance creates a fresh object on each call, and only the
 * static WAN media list is shared across instances.
 */
public class AvailabilityQueryGenerator {
    /**
     * Comma-separated PHYSMEDIA values placed verbatim inside si.PHYSMEDIA in (...). The criteria
     * for groups 20, 22 and 53 use it, and so do the group 20 and 22 overrides in
     * getDetailsQueryFromMultipleTables. It is filled once during class initialisation, and
     * nothing in this class refreshes it.
     */
    private static String wanInterfaceIds;

    static {
        wanInterfaceIds = null;
        // Runs once at class initialisation, so every query built later embeds the media list as
        // it stood then.
        wanInterfaceIds = IntfTemplatesDBUtil.getInstance().getAllWANTypes();
    }

    /**
     * Returns a new generator on each call. It returns the MSSQL subclass when the database name
     * is exactly MSSQL and this class for every other database. PostgreSQL differences are handled
     * inside the methods, which check the name again.
     */
    public static AvailabilityQueryGenerator getInstance() {
        if (PureServerUtils.getDatabaseName().equals("MSSQL")) {
            return new MSSQLAvailabilityQueryGenerator();
        }
        return new AvailabilityQueryGenerator();
    }

    /**
     * Protected, so code outside the package reaches instances only through getInstance or a
     * subclass.
     */
    protected AvailabilityQueryGenerator() {
    }

    /**
     * Instance accessor for the shared static list; getDetailsQueryFromMultipleTables reads it
     * through here.
     */
    public String getWanInterfaceIds() {
        return wanInterfaceIds;
    }

    /**
     * Returns an empty Properties when tablesList is empty, so callers must test for a missing
     * Query. Otherwise the criteria are built once and repeated in every per-table block. Count
     * records the table count, which is how many copies of those placeholders the statement holds
     * and so the count setTableAndCriteriaParams needs.
     */
    public Properties getAvailDetailsQuery(TimeObject tObj) {
        List tablesList = tObj.tablesList;
        Properties p = new Properties();
        if (tablesList.isEmpty()) {
            return p;
        }
        String criteria = getTableAndCriteriaWithPS(tObj.groupID, tObj.reportGroup, tObj.additionalGroups, tObj.userName, tObj);
        p.setProperty("Count", "" + tObj.tablesList.size());
        p.setProperty("TempTable", "NO");
        p.setProperty("Query", getDetailsQuery(tObj, tablesList, criteria));
        return p;
    }

    /**
     * Builds the PostgreSQL details query in three levels. Level one is an aggregated block per
     * table, joined by UNION ALL (TEMP). Level two regroups per NAME and sums the per-table totals
     * (finalBlock). The outer level renames the sums and recomputes avail. The groupID picks the
     * label columns, and each groupBy string lists the plain columns selected at its level,
     * because PostgreSQL rejects a selected column that is neither grouped nor aggregated.
     */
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
        // Group 24 labels rows by TYPE rather than DISPLAYNAME and is later sorted by TYPE.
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
                // selCols qualifies NAME as finalBlock.NAME because the outer level for these
                // groups also joins TopoObject tp, whose NAME column would otherwise make the
                // reference ambiguous.
                selCols = "select DISPLAYNAME,finalBlock.NAME,PARENTNODE";
                qryPrefix = "select DISPLAYNAME,NAME,PARENTNODE";
                groupByAddedColumns = ",DISPLAYNAME,ipA.PARENTNODE,ELEMENTDOWN,PARENTDOWN,DEPENDENTUNAVAILABLE,UPTIME";
                groupByAddedTempColumns = ",DISPLAYNAME,PARENTNODE";
                maingroupByAddedColumns = ",IPADDRESS,DISPLAYNAME,PARENTNODE,UPTIME,ONHOLD,ONMAINTENANCE,DEPENDENTUNAVAILABLE,PARENTDOWN,ELEMENTDOWN,NOTMONITORED,TOTALTIME";
                // ipCriteria joins TopoObject on the parent node to pull IPADDRESS, and ipAddrCol
                // adds that column to the select and the final GROUP BY. Both take effect only in
                // the alternative final query built for groups 25, 17, 21, 52 and 28.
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
                // For these groups the TopoObject row is matched on the element's own NAME rather
                // than on a parent node.
                ipCriteria = ", TopoObject tp where tp.NAME=finalBlock.NAME";
                ipAddrCol = ",IPADDRESS";
            }
            else if (tObj.groupID == 28) {
                // Group 28 labels rows by ap.REPORTSERVER, so its criteria must join APDetails as
                // ap, which the group 28 case of getTableAndCriteriaWithPS does.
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
        // Optional extra condition on COLLECTIONTIME, in PostgreSQL syntax, from the report's time
        // window. An empty buffer means no window, and the AND is written only when the buffer is
        // non-empty.
        final StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(tObj.params, "COLLECTIONTIME", "POSTGRESQL");
        if (it.hasNext()) {
            sb.append(selectPrefix);
            // Per-block avail is (1 - down/(down + UPTIME + .0001)) * 100, where down =
            // ELEMENTDOWN + PARENTDOWN + DEPENDENTUNAVAILABLE; hold, maintenance and not-monitored
            // time count neither way. Example: down 300 and uptime 3300 give 1 - 300/3600.0001 =
            // 0.91667, rounded to 91.667. The .0001 keeps the divisor above zero, so an all-zero
            // row yields 100, and *1.0 forces decimal division. totaltime sums six states and
            // leaves out NOTMONITORED.
            sb.append(",SUM(UPTIME) AS UPTIME,SUM(ONHOLD) AS ONHOLD,SUM(ONMAINTENANCE) AS ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(ELEMENTDOWN) AS ELEMENTDOWN,SUM(NOTMONITORED) AS  NOTMONITORED,ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime from ");
            sb.append(it.next());
            sb.append(criteria);
            // The period is open at the start and closed at the end, (start, end], so two adjacent
            // periods sharing a boundary never count the same collection row twice. Bounds are
            // written through Timestamp.toString, fractional seconds included.
            sb.append(" AND COLLECTIONTIME > '");
            sb.append(tObj.startTime);
            sb.append("' AND COLLECTIONTIME <= '");
            sb.append(tObj.endTime);
            sb.append("' ");
            if (timeWindowBlock.length() > 0) {
                sb.append(" AND ").append(timeWindowBlock);
            }
            // A null customer id or 0 adds no site filter; any other id restricts this block to
            // that site.
            if (tObj.customerId != null && tObj.customerId != 0L) {
                sb.append(" AND mo.SITEID=").append(tObj.customerId);
            }
            // Grouping starts with mo.NAME and then adds the group-specific columns, so every
            // selected label is grouped.
            sb.append(" group by mo.NAME");
            sb.append(groupByAddedColumns);
        }
        // Each further table adds a block of the same shape. The first block is written separately
        // so that UNION ALL only ever appears between blocks.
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
        // Sort column passed to getOrderBy. It follows the availability ordering, or is used alone
        // when the range type asks for no availability ordering.
        String orderByCol = "DISPLAYNAME";
        if (tObj.groupID == 24) {
            orderByCol = "TYPE";
        }
        // Groups that did not set selCols reuse qryPrefix as their outer column list.
        if ("".equals(selCols) || selCols.isEmpty()) {
            selCols = qryPrefix;
        }
        // Default final query. TEMP holds one row per table per element, the middle level sums
        // those rows per NAME into TEMP* columns, and the outer level recomputes avail from the
        // sums. Availability is therefore a ratio over total time, not a mean of per-table
        // figures. Example: tables with down 0/up 3600 and down 900/up 2700 give 1 - 900/7200 =
        // 87.5. getOrderBy then appends the sort and, for range types 1 and 2, a row limit.
        String finalQry = qryPrefix + " ,TEMPUPTIME AS UPTIME,TEMPONHOLD AS ONHOLD,TEMPONMAINTENANCE AS ONMAINTENANCE,TEMPDEPENDENTUNAVAILABLE AS DEPENDENTUNAVAILABLE,TEMPPARENTDOWN AS PARENTDOWN,TEMPELEMENTDOWN AS ELEMENTDOWN,NOTMONITORED,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,TEMPTOTALTIME AS TOTALTIME from (" + qryPrefix + ",SUM(UPTIME) AS TEMPUPTIME,SUM(ONHOLD) AS TEMPONHOLD,SUM(ONMAINTENANCE) AS TEMPONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(TOTALTIME) as TEMPTOTALTIME,SUM(NOTMONITORED) AS NOTMONITORED from (" + sb.toString() + " ) as TEMP group by NAME" + groupByAddedTempColumns + " ) as finalBlock group by NAME" + maingroupByAddedColumns + " " + this.getOrderBy(tObj.params, orderByCol);
        // These groups select with selCols and join TopoObject after finalBlock to add IPADDRESS,
        // grouping by finalBlock.NAME plus that column.
        if (tObj.groupID == 25 || tObj.groupID == 17 || tObj.groupID == 21 || tObj.groupID == 52 || tObj.groupID == 28) {
            finalQry = selCols + " ,TEMPUPTIME AS UPTIME,TEMPONHOLD AS ONHOLD,TEMPONMAINTENANCE AS ONMAINTENANCE,TEMPDEPENDENTUNAVAILABLE AS DEPENDENTUNAVAILABLE,TEMPPARENTDOWN AS PARENTDOWN,TEMPELEMENTDOWN AS ELEMENTDOWN,NOTMONITORED,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,TEMPTOTALTIME AS TOTALTIME " + ipAddrCol + " from (" + qryPrefix + ",SUM(UPTIME) AS TEMPUPTIME,SUM(ONHOLD) AS TEMPONHOLD,SUM(ONMAINTENANCE) AS TEMPONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(TOTALTIME) as TEMPTOTALTIME,SUM(NOTMONITORED) AS NOTMONITORED from (" + sb.toString() + " ) as TEMP group by NAME" + groupByAddedTempColumns + " ) as finalBlock" + ipCriteria + " group by finalBlock.NAME" + maingroupByAddedColumns + "" + ipAddrCol + " " + this.getOrderBy(tObj.params, orderByCol);
        }
        // For group 24 with a reportGroup and range type 0, the query is wrapped and joined to
        // ManagedObject by PARENTKEY, so rows come out sorted by the parent's display name. Rows
        // whose PARENTKEY has no ManagedObject row are dropped by that join.
        if (tObj.groupID == 24 && tObj.reportGroup != null && tObj.params.range.type == 0) {
            finalQry = "select availTables.* from (" + finalQry + ") as availTables,ManagedObject where availTables.PARENTKEY=ManagedObject.NAME order by ManagedObject.DISPLAYNAME";
        }
        // Group 23 gets its own final query. URL is carried through every level, and Node is
        // left-joined on PARENTKEY to add DNSNAME, so rows whose parent has no Node row stay, with
        // a null DNSNAME. PARENTKEY is added after the sort column.
        if (tObj.groupID == 23) {
            finalQry = "select DISPLAYNAME,finalBlock.NAME,DNSNAME,TEMPUPTIME AS UPTIME,TEMPONHOLD AS ONHOLD,TEMPONMAINTENANCE AS ONMAINTENANCE,TEMPDEPENDENTUNAVAILABLE AS DEPENDENTUNAVAILABLE,TEMPPARENTDOWN AS PARENTDOWN,TEMPELEMENTDOWN AS ELEMENTDOWN,NOTMONITORED,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,TEMPTOTALTIME AS TOTALTIME,URL from (" + qryPrefix + ",SUM(UPTIME) AS TEMPUPTIME,SUM(ONHOLD) AS TEMPONHOLD,SUM(ONMAINTENANCE) AS TEMPONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(TOTALTIME) as TEMPTOTALTIME,SUM(NOTMONITORED) AS NOTMONITORED,URL from (" + sb.toString() + " ) as TEMP group by NAME" + groupByAddedTempColumns + " ) as finalBlock left join Node on finalBlock.PARENTKEY=Node.NAME group by finalBlock.NAME,DNSNAME " + maingroupByAddedColumns + " " + this.getOrderBy(tObj.params, orderByCol + ",PARENTKEY");
        }
        // Group 28 wraps the result and joins ManagedObject on REPORTSERVER to add the server's
        // display name and name as DEVICEDISPLAYNAME and DEVICENAME. It then sorts by server
        // before the element's display name, and this outer ORDER BY sets the final row order.
        if (tObj.groupID == 28) {
            finalQry = "select mo.DISPLAYNAME as DEVICEDISPLAYNAME,mo.NAME as DEVICENAME,t1.* from (" + finalQry + ") t1 JOIN ManagedObject mo ON mo.NAME=t1.REPORTSERVER order by mo.NAME,mo.DISPLAYNAME,t1.DISPLAYNAME";
        }
        return finalQry;
    }
	
	// Builds availability details, down time and ordering SQL for the report queries.
	protected String getDetailsQuery(TimeObject tObj, List tablesList,
            String criteria) {
        // PostgreSQL goes to its own builder with explicit GROUP BY lists; every other database
        // name gets the text below.
        String dbType = PureServerUtils.getDatabaseName();
        if (dbType.equals("POSTGRESQL")) {
            return getPgsqlDetailsQuery(tObj, tablesList, criteria);
        }
        Iterator it = tablesList.iterator();
        StringBuffer sb = new StringBuffer();
        String selectPrefix = "";
        String qryPrefix = "";
        String qryPrefix1 = "";

        // Kept as text so it can be dropped inside IN (...); 0 means no site filter.
        String customerId = (tObj != null && tObj.customerId != null) ? tObj.customerId.toString() : null;

        // Chooses the label columns per groupID. Unlike the PostgreSQL builder there are no extra
        // GROUP BY lists, and group 25 shares the PARENTNODE labels with 20, 22 and 53.
        if (tObj.groupID == 24) {
            selectPrefix = "select TYPE,mo.NAME,mo.PARENTKEY";
            qryPrefix = "select TYPE,NAME,PARENTKEY";
        } else if (tObj.groupID == 20
                || tObj.groupID == 22
                || tObj.groupID == 53
                || tObj.groupID == 25) {
            selectPrefix = "select DISPLAYNAME,mo.NAME,ipA.PARENTNODE";
            qryPrefix = "select DISPLAYNAME,NAME,PARENTNODE";
        } else if (tObj.groupID == 23) {
            // Group 23 also selects URL in each block. qryPrefix1 is the outer column list of its
            // final query, which adds DNSNAME from Node.
            selectPrefix = "select DISPLAYNAME,mo.NAME,mo.PARENTKEY,URL";
            qryPrefix1 = "select DISPLAYNAME,finalBlock.NAME,DNSNAME";
            qryPrefix = "select DISPLAYNAME,NAME,PARENTKEY";
        } else {
            selectPrefix = "select DISPLAYNAME,mo.NAME,mo.PARENTKEY";
            qryPrefix = "select DISPLAYNAME,NAME,PARENTKEY";
        }
        // Time-window condition in MySQL syntax; an empty buffer adds nothing.
        StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(tObj.params, "COLLECTIONTIME", "MYSQL");
        if (it.hasNext()) {
            sb.append(selectPrefix);
            sb
                    .append(",SUM(UPTIME) AS UPTIME,SUM(ONHOLD) AS ONHOLD,SUM(ONMAINTENANCE) AS ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(ELEMENTDOWN) AS ELEMENTDOWN,SUM(NOTMONITORED) AS  NOTMONITORED,ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime from ");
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
            // The site filter is written as IN (id), so id 7 gives mo.SITEID in (7); a null id or
            // 0 adds nothing.
            if (customerId != null && !customerId.equals("0")) {
                sb.append(" AND mo.SITEID in (" + customerId + ")");
            }
            // Grouped by mo.NAME alone; the other selected labels are not listed in the GROUP BY.
            sb.append(" group by mo.NAME");
        }
        // Later tables repeat the same block after UNION ALL, each carrying its own copy of the
        // criteria placeholders.
        while (it.hasNext()) {
            sb.append(" UNION ALL ");

            sb.append(selectPrefix);
            sb
                    .append(",SUM(UPTIME) AS UPTIME,SUM(ONHOLD) AS ONHOLD,SUM(ONMAINTENANCE) AS ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(ELEMENTDOWN) AS ELEMENTDOWN,SUM(NOTMONITORED) AS  NOTMONITORED,ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime from ");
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
        }

        // TYPE is the sort label for group 24 and DISPLAYNAME for all others.
        String orderByCol = "DISPLAYNAME";
        if (tObj.groupID == 24) {
            orderByCol = "TYPE";
        }

        // Same three-level shape as the PostgreSQL default: per-table blocks in TEMP, sums per
        // NAME in finalBlock, then avail recomputed from those sums and ordered by getOrderBy.
        String finalQry = qryPrefix
                + " ,TEMPUPTIME AS UPTIME,TEMPONHOLD AS ONHOLD,TEMPONMAINTENANCE AS ONMAINTENANCE,TEMPDEPENDENTUNAVAILABLE AS DEPENDENTUNAVAILABLE,TEMPPARENTDOWN AS PARENTDOWN,TEMPELEMENTDOWN AS ELEMENTDOWN,NOTMONITORED,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,TEMPTOTALTIME AS TOTALTIME from ("
                + qryPrefix
                + ",SUM(UPTIME) AS TEMPUPTIME,SUM(ONHOLD) AS TEMPONHOLD,SUM(ONMAINTENANCE) AS TEMPONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(TOTALTIME) as TEMPTOTALTIME,SUM(NOTMONITORED) AS NOTMONITORED from ("
                + sb.toString()
                + " ) as TEMP group by NAME ) as finalBlock group by NAME "
                + getOrderBy(tObj.params, orderByCol);

        // Group 24 with a reportGroup and range type 0 is re-sorted by the parent device's display
        // name through a join on PARENTKEY. Otherwise group 23 gets its own final query, and every
        // other group keeps the default.
        if (tObj.groupID == 24 && tObj.reportGroup != null
                && tObj.params.range.type == 0) {
            finalQry = "select availTables.* from"
                    + " ("
                    + finalQry
                    + ") as availTables,ManagedObject where availTables.PARENTKEY=ManagedObject.NAME order by ManagedObject.DISPLAYNAME";

        } else if (tObj.groupID == 23) {

            // Group 23 keeps URL through both levels and left-joins Node on PARENTKEY for DNSNAME.
            // The GROUP BY lists are spelled out here, and PARENTKEY follows the sort column.
            finalQry = qryPrefix1
                    + " ,TEMPUPTIME AS UPTIME,TEMPONHOLD AS ONHOLD,TEMPONMAINTENANCE AS ONMAINTENANCE,TEMPDEPENDENTUNAVAILABLE AS DEPENDENTUNAVAILABLE,TEMPPARENTDOWN AS PARENTDOWN,TEMPELEMENTDOWN AS ELEMENTDOWN,NOTMONITORED,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,TEMPTOTALTIME AS TOTALTIME,URL from ("
                    + qryPrefix
                    + ",SUM(UPTIME) AS TEMPUPTIME,SUM(ONHOLD) AS TEMPONHOLD,SUM(ONMAINTENANCE) AS TEMPONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(TOTALTIME) as TEMPTOTALTIME,SUM(NOTMONITORED) AS NOTMONITORED,URL from ("
                    + sb.toString()
                    + " ) as TEMP group by NAME,DISPLAYNAME,PARENTKEY,URL ) as finalBlock left join Node on finalBlock.PARENTKEY=Node.NAME group by finalBlock.NAME,DISPLAYNAME,DNSNAME,PARENTKEY,UPTIME,ONHOLD,ONMAINTENANCE,DEPENDENTUNAVAILABLE,PARENTDOWN,ELEMENTDOWN,NOTMONITORED,TEMPTOTALTIME "
                    + getOrderBy(tObj.params, orderByCol + ",PARENTKEY");
        }
        return finalQry;
    }
	
	/**
	 * Lists each down-time record that overlaps the period, from the down-time tables covering it.
	 * Each row carries the element's display name, the parent device's display name, the element's
	 * total down length over the period (t1.down) and the start of any down state still open
	 * (DownTimeStart). The ? placeholders appear in this order when present: business view name,
	 * login name, category. Logical group ids are written inline.
	 */
	public String downTimeQueryInterfaces(ReportParams params, TimeObject timeObj) {
        StringBuilder sb = new StringBuilder();
        // The $CATEGORY and $BVIEW markers become ? before use, and $LOGICALGROUP is replaced by
        // the id list from toGroupIdList.
        String categoryBlock = " inner join opmanagerobject on t1.parentnode=opmanagerobject.name";
        String categoryBlockCondition = " and category=$CATEGORY";
        String bvBlock =  " inner join GroupTable GT on t1.parentnode=GT.MEMBERNAME AND GT.NAME=$BVIEW ";
		String logicalGroupBlock = " INNER JOIN LOGICALGROUPTOINTERFACE ON LOGICALGROUPTOINTERFACE.MOID=t1.elementid INNER JOIN LOGICALGROUP ON LOGICALGROUPTOINTERFACE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN($LOGICALGROUP)";
        // Down-time tables whose time frame covers the period. The list is walked twice, once for
        // the individual records (tab1) and once for the per-element sums (t2), so both sides see
        // the same tables.
        List downDevList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(new Long(timeObj.startTime.getTime()), new Long(timeObj.endTime.getTime()), "DownTime");
        String dbType = PureServerUtils.getDatabaseName();
        Iterator it = downDevList.iterator();
        String stampMilSec = null;
        String conversion = null;
        // stampMilSec gives each record's length, and conversion turns the period end into a
        // number that can be compared with DownTimeStart.STARTTIME. The MySQL and PostgreSQL forms
        // multiply epoch seconds by 1000 to get milliseconds.
        if (dbType.equals("MYSQL")) {
            stampMilSec = "TIMESTAMPDIFF(second,STARTTIME,ENDTIME)*1000";
            conversion = "unix_timestamp('" + timeObj.endTime + "')*1000";
        } else if (dbType.equals("MSSQL")) {
            stampMilSec = "DATEDIFF(second,STARTTIME,ENDTIME)";
            conversion = "DATEPART(s,'" + timeObj.endTime + "')";
        } else if (dbType.equals("POSTGRESQL")) {
            stampMilSec = "EXTRACT(EPOCH FROM ENDTIME-STARTTIME) * 1000";
            conversion = "EXTRACT(EPOCH FROM TIMESTAMP '" + timeObj.endTime + "') * 1000";
        }
        // dispDev is a per-row correlated subquery that looks up the parent node's display name in
        // managedobject.
        sb
                .append("select DISPLAYNAME,(select displayname from managedobject where name=parentnode) as dispDev,STARTTIME,ENDTIME,REASON,t1.down,DownTimeStart,moname,parentnode from (select tab1.ELEMENTID,tab1.STARTTIME,ENDTIME,REASON,ds.STARTTIME as DownTimeStart from(select ELEMENTID,STARTTIME,ENDTIME,REASON from ");
        if (it.hasNext()) {
            sb.append(it.next());
            // A record overlaps the period when it starts no later than the period end and ends no
            // earlier than its start. Example: for 10:00 to 11:00, a record from 09:30 to 10:15 is
            // kept and one from 08:00 to 09:59 is not.
            sb.append(" where STARTTIME <='");
            sb.append(timeObj.endTime);
            sb.append("' and ENDTIME >='");
            sb.append(timeObj.startTime);
            sb.append("'");
        }
        while (it.hasNext()) {
            sb.append(" UNION ALL select ELEMENTID,STARTTIME,ENDTIME,REASON from ");
            sb.append(it.next());
            sb.append(" where STARTTIME <= '");
            sb.append(timeObj.endTime);
            sb.append("' and ENDTIME >='");
            sb.append(timeObj.startTime);
            sb.append("'");
        }
        // The left join attaches a down state opened before the period end. Records without one
        // keep a null DownTimeStart rather than being dropped.
        sb.append(" )as tab1 left join DownTimeStart ds on tab1.ELEMENTID=ds.ELEMENTID and ds.STARTTIME < ");
        sb.append(conversion);
        // t1 sums the record lengths per element, so an element with records of length 600 and 300
        // gets down 900, repeated on each of its rows in the result.
        sb.append(" )as tab,(select parentid,siteid,displayname,ELEMENTID,parentnode,sum(down)as down,moname from (");
        Iterator it1 = downDevList.iterator();
        if (it1.hasNext()) {
            // The inner joins keep only records whose elementid is a managedobject moid and whose
            // name has an ipaddress row; parentid is looked up per record by a subquery.
            sb.append("select ELEMENTID,siteid,ms.name as moname,displayname,(select moid from managedobject where name=parentnode) as parentid,parentnode,");
            sb.append(stampMilSec);
            sb.append(" as down from ");
            String tableName = "" +it1.next();
            sb.append(tableName);
            sb.append(" inner join managedobject ms on "+tableName+".elementid=ms.moid inner join ipaddress ipad on ipad.name=ms.name");
            sb.append(" where STARTTIME <= '");
            sb.append(timeObj.endTime);
            sb.append("' and ENDTIME >='");
            sb.append(timeObj.startTime);
            sb.append("'");
        }
        while (it1.hasNext()) {
            sb.append(" union all ");
            sb
                    .append("select ELEMENTID,siteid,ms.name as moname,displayname,(select moid from managedobject where name=parentnode) as parentid,parentnode,");
            sb.append(stampMilSec);
            sb.append(" as down from ");
            String tableName = "" +it1.next();
            sb.append(tableName);
            sb.append(" inner join managedobject ms on "+tableName+".elementid=ms.moid inner join ipaddress ipad on ipad.name=ms.name");
            sb.append(" where STARTTIME <= '");
            sb.append(timeObj.endTime);
            sb.append("' and ENDTIME >='");
            sb.append(timeObj.startTime);
            sb.append("'");
        }
        // Grouping by every label column leaves one t1 row per element.
        sb.append(")as t2 group by ELEMENTID,parentid,parentnode,displayname,siteid,moname)as t1");
        
        // The user restriction follows the API context's user name, not params, so it applies
        // whenever that call returns a name.
        String userName = APIUtil.getInstance().getUserName();
        if (params.bview != null) {
            sb.append(OpManagerUtil.getInstance().findAndReplaceAll(bvBlock, "\\$BVIEW", "?"));
        }
        // A logical group id of 0 means no logical group filter; otherwise the selected ids are
        // inlined after passing through toGroupIdList.
        if (params.logicalGroupId != 0) {
            sb.append(OpManagerUtil.getInstance().findAndReplaceAll(logicalGroupBlock, "\\$LOGICALGROUP", toGroupIdList(params.selectedGroupIds)));
        }
        if(userName != null) {
            sb.append(" inner join GroupTable on t1.parentnode=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
        }
        if (params.category != null){
        	sb.append(categoryBlock);
        }
        // tab and t1 are comma-joined, and this condition pairs each record with its element's
        // total, so the result has one row per overlapping record.
        sb.append(" where tab.ELEMENTID=t1.ELEMENTID");
        String customerId = params.customerId != null ? params.customerId.toString() : null;
		if (customerId != null) {
		    sb.append(" AND SITEID in (").append(customerId).append(") ");
		}
        if (params.category != null) {
            sb.append(OpManagerUtil.getInstance().findAndReplaceAll(categoryBlockCondition, "\\$CATEGORY", "?"));
        }
        // Range type 1 sorts the longest total down first; type 2 and every other value sort the
        // shortest first. Display name breaks ties, and no row limit is added here.
        switch (params.range.type) {
        case 1:
            sb.append(" order by down DESC,DISPLAYNAME");
            break;
        case 2:
            sb.append(" order by down,DISPLAYNAME");
            break;
        default:
            sb.append(" order by down,DISPLAYNAME");
            break;
        }
        String Qry = sb.toString();
        // Logged at level 4 through OpManagerLogger before being returned.
        OpManagerLogger.printLog(4, "Down time query for Interfaces : " + Qry);
        return Qry;
    }
	
	/**
	 * Device version of downTimeQueryInterfaces: the same records and totals, but labels come from
	 * ManagedObject and an IP address column is selected alongside. Placeholders appear in this
	 * order when present: business view name, login name, category. Logical group ids are inlined.
	 */
	public String downTimeQuery(ReportParams params, TimeObject timeObj) {
        StringBuilder sb = new StringBuilder();
        // The category test is added after the WHERE, so its ? follows any view or login name ?
        // from the joins.
        String categoryBlock = " and oo.CATEGORY=$CATEGORY ";
        String bvBlock = " inner join GroupTable GT on mo.NAME=GT.MEMBERNAME AND GT.NAME=$BVIEW ";
		String logicalGroupBlock = " INNER JOIN LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=mo.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUPTODEVICE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN($LOGICALGROUP)";
        List downtable = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(new Long(timeObj.startTime.getTime()), new Long(timeObj.endTime.getTime()), "DownTime");
        String dbType = PureServerUtils.getDatabaseName();
        Iterator it = downtable.iterator();
        String fun = null;
        String conv = null;
        if (dbType.equals("MYSQL")) {
            fun = "TIMESTAMPDIFF(second,STARTTIME,ENDTIME)*1000";
            conv = "unix_timestamp('" + timeObj.endTime + "')*1000";
        } else if (dbType.equals("MSSQL")) {
            fun = "DATEDIFF(second,STARTTIME,ENDTIME)";
            conv = "DATEPART(s,'" + timeObj.endTime + "')";
        } else if (dbType.equals("POSTGRESQL")) {
            fun = "EXTRACT(EPOCH FROM ENDTIME-STARTTIME) * 1000";
            conv = "EXTRACT(EPOCH FROM TIMESTAMP '" + timeObj.endTime + "') * 1000";
        }
        // The record selection and the left join to DownTimeStart work as in the interface query.
        sb
                .append("select DISPLAYNAME,mo.NAME,STARTTIME,ENDTIME,REASON,t1.down,DownTimeStart,ipaddress from (select tab1.ELEMENTID,tab1.STARTTIME,ENDTIME,REASON,ds.STARTTIME as DownTimeStart from(select ELEMENTID,STARTTIME,ENDTIME,REASON from ");
            if (it.hasNext()) {
                sb.append(it.next());
                sb.append(" where STARTTIME <='");
                sb.append(timeObj.endTime);
                sb.append("' and ENDTIME >='");
                sb.append(timeObj.startTime);
                sb.append("'");
            }
            while (it.hasNext()) {
                sb.append(" UNION ALL select ELEMENTID,STARTTIME,ENDTIME,REASON from ");
                sb.append(it.next());
                sb.append(" where STARTTIME <= '");
                sb.append(timeObj.endTime);
                sb.append("' and ENDTIME >='");
                sb.append(timeObj.startTime);
                sb.append("'");
            }
            sb.append(" )as tab1 left join DownTimeStart ds on tab1.ELEMENTID=ds.ELEMENTID and ds.STARTTIME < ");
            sb.append(conv);
            // tab, oo and tob are comma-joined ahead of mo, and the per-element total t1 is
            // inner-joined to mo, so elements without a summed row are left out. The optional
            // view, logical group and user joins that follow attach to mo.
            sb.append(" )as tab,OpManagerObject oo,topoobject tob,ManagedObject mo " );
            sb.append( "inner join (select ELEMENTID,sum(down)as down from (");
            Iterator it1 = downtable.iterator();
            if (it1.hasNext()) {
                sb.append("select ELEMENTID,");
                sb.append(fun);
                sb.append(" as down from ");
                sb.append(it1.next());
                sb.append(" where STARTTIME <= '");
                sb.append(timeObj.endTime);
                sb.append("' and ENDTIME >='");
                sb.append(timeObj.startTime);
                sb.append("'");
            }
            while (it1.hasNext()) {
                sb.append(" union all ");
                sb.append("select ELEMENTID,");
                sb.append(fun);
                sb.append(" as down from ");
                sb.append(it1.next());
                sb.append(" where STARTTIME <= '");
                sb.append(timeObj.endTime);
                sb.append("' and ENDTIME >='");
                sb.append(timeObj.startTime);
                sb.append("'");
            }
            // t1 holds one row per ELEMENTID with its summed down length.
            sb.append(")as t2 group by ELEMENTID)as t1 on t1.ELEMENTID=mo.MOID ");
        String userName = APIUtil.getInstance().getUserName();
        if (params.bview != null) {
            sb.append(OpManagerUtil.getInstance().findAndReplaceAll(bvBlock, "\\$BVIEW", "?"));
        }
        if (params.logicalGroupId != 0) {
            sb.append(OpManagerUtil.getInstance().findAndReplaceAll(logicalGroupBlock, "\\$LOGICALGROUP", toGroupIdList(params.selectedGroupIds)));
        }
        if(userName != null) {
            sb.append(" inner join GroupTable on mo.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
        }
        // Ties each record to mo and requires matching OpManagerObject and topoobject rows by
        // name.
        sb.append( " where tab.ELEMENTID=mo.MOID and mo.NAME=oo.NAME and oo.NAME=tob.name");
        if (params.category != null){
        	sb.append(OpManagerUtil.getInstance().findAndReplaceAll(categoryBlock, "\\$CATEGORY", "?"));
        }
        String customerId = (params.customerId != null) ? params.customerId.toString() : null;
        if (customerId != null) {
            // For a non-null id the filter is written as IN (id), for example mo.SITEID in (3).
            sb.append(" AND mo.SITEID in (").append(customerId).append(") ");
        }
        // Same ordering rules as the interface query: type 1 longest down first, anything else
        // shortest first, with no row limit.
        switch (params.range.type) {
        case 1:
            sb.append(" order by down DESC,DISPLAYNAME");
            break;
        case 2:
            sb.append(" order by down,DISPLAYNAME");
            break;
        default:
            sb.append(" order by down,DISPLAYNAME");
            break;
        }
        String Qry = sb.toString();
        OpManagerLogger.printLog(4, "Down time query : " + Qry);
        return Qry;
    }
	
	/**
	 * Rebuilds a comma-separated id list by parsing each piece as a long, so only numerals reach
	 * the SQL. Example: " 3, 7" becomes "3,7". An empty piece or a non-number throws
	 * NumberFormatException, and a null input comes back as null.
	 */
	private String toGroupIdList(String groupIds) {
		if (groupIds == null) {
			return groupIds;
		}
		StringBuilder ids = new StringBuilder();
		for (String id : groupIds.split(",")) {
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(Long.parseLong(id.trim()));
		}
		return ids.toString();
	}

	/**
	 * Returns the ORDER BY tail. Range type 1 sorts the highest avail first and type 2 the lowest
	 * first. On MySQL (LIMIT 0, n) and PostgreSQL (LIMIT n OFFSET 0) both are limited to
	 * params.range.showOnly rows; on MSSQL they are unlimited. Any other type sorts by the given
	 * column only, and an unknown database gets an empty string. Example: MySQL, type 2, showOnly
	 * 10, column DISPLAYNAME gives " order by avail,DISPLAYNAME LIMIT 0, 10".
	 */
	private String getOrderBy(ReportParams params, String orderByCol) {
		
        String dbType = PureServerUtils.getDatabaseName();
        if (dbType.equals("MYSQL")) {
            switch (params.range.type) {
            case 1:
                return " order by avail DESC," + orderByCol + " LIMIT 0, " + params.range.showOnly;
            case 2:
                return " order by avail," + orderByCol + " LIMIT 0, " + params.range.showOnly;
            default:
                return " order by " + orderByCol;
            }
        } else if (dbType.equals("MSSQL")) {
            switch (params.range.type) {
            case 1:
                return " order by avail DESC," + orderByCol;
            case 2:
                return " order by avail," + orderByCol;
            default:
                return " order by " + orderByCol;
            }
        } else if (dbType.equals("POSTGRESQL")) {
            switch (params.range.type) {
            case 1:
                return " order by avail DESC," + orderByCol + " LIMIT " + params.range.showOnly + " OFFSET 0";
            case 2:
                return " order by avail," + orderByCol + " LIMIT " + params.range.showOnly + " OFFSET 0";
            default:
                return " order by " + orderByCol;
            }
        }
        return "";
    }

    /**
     * Builds the least-availability query for the given time object.
     * @param tObj
     * @return Properties
     */
    public Properties getLeastQuery(TimeObject tObj)
    {
    	// getModifiedTime runs first and may switch the table, move both bounds and replace
    	// tablesList. Everything below sees the adjusted TimeObject, and so does the caller, since
    	// the same object is changed.
    	tObj=getModifiedTime(tObj);
        List tablesList=tObj.tablesList;
        Properties p= new Properties();
        // No tables means an empty Properties, without Query or Count.
        if (tablesList.isEmpty()){return p;}
        
        String criteria=getTableAndCriteriaWithPS(tObj.groupID,tObj.reportGroup,tObj.additionalGroups,tObj.userName,tObj);
        
        
        // One table gets a direct query; two or more go through the UNION ALL builder, which
        // returns its own Properties.
        if (tablesList.size()==1)
        {
            p.setProperty("TempTable","NO");
            p.setProperty("Query",getLeastQueryFromSingleTable(tObj,(String)tablesList.get(0),criteria));
        }
        else{
            p=getLeastQueryFromMultipleTables(tObj,criteria);
        }
        
        p.setProperty("Count",""+tObj.tablesList.size());
        // Logs the whole Properties at level 4.
        NmsLogMgr.OPMMISC.log("The query in AvailabilityQueryGenerator-getLeastQuery::"+p,4);
        return p;
    }

    /* For the hourly table, a span of up to one day stays hourly; a longer span switches
       to the daily table with both bounds moved to the end of the previous day.
     */
    public TimeObject getModifiedTime (TimeObject tObj) {
       	// Span in milliseconds. Only the hourly table is ever switched; any other tableName keeps
       	// its bounds and is used to reload the table list.
       	long timeDiff = tObj.endTime.getTime() - tObj.startTime.getTime();
       	if (tObj.tableName.equals("ElementAvailabilityHourly")){
       		 // Up to 86400000 ms, one day, the hourly table stays and timeUnit becomes
       		 // Calendar.HOUR_OF_DAY. Example: 10:00 to 10:00 the next day is exactly 86400000 and
       		 // stays hourly; one second more switches to daily.
       		 if (timeDiff <= 86400000L) {
           	  		tObj.tableName="ElementAvailabilityHourly";
           	  		tObj.timeUnit=Calendar.HOUR_OF_DAY;
  	        } else {
  	              // Both bounds move to 23:59:59 of the previous day, with nanos set to 99999999.
  	              // Example: a start at 10:00 on day 5 becomes 23:59:59 on day 4. setDate
  	              // normalises the date, so day 1 minus one rolls back into the previous month.
  	              tObj.tableName="ElementAvailabilityDaily";
  	              tObj.startTime.setDate(tObj.startTime.getDate() - 1);
                  tObj.startTime.setHours(23);
                  tObj.startTime.setMinutes(59);
                  tObj.startTime.setSeconds(59);
                  tObj.startTime.setNanos(99999999);
                  tObj.endTime.setDate(tObj.endTime.getDate() - 1);
                  tObj.endTime.setHours(23);
                  tObj.endTime.setMinutes(59);
                  tObj.endTime.setSeconds(59);
                  tObj.endTime.setNanos(99999999);
                  tObj.startTime= tObj.startTime;
                  tObj.endTime= tObj.endTime;
  	        }
       	  }
    	  // The table list is recomputed from the final table name and bounds, replacing whatever
    	  // tablesList held before.
    	  tObj.tablesList=AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(new Long(tObj.startTime.getTime()),new Long(tObj.endTime.getTime()),tObj.tableName);
    	  return tObj;
      }

    /**
     * Get the report Object
     * @param tObj,timeWindow,startTimeHour,endTimeHour
     * @return Properties
     */
    public Properties getAvailReportObject(TimeObject tObj,String timeWindow,String startTimeHour,String endTimeHour)
    {
        // tablesList is read before getCorrectTimeObject moves the bounds, so the table choice
        // reflects the period as passed in.
        List tablesList=tObj.tablesList;
        // May move the start forward an hour and the end forward a second; the same object is
        // changed, so the caller sees the new bounds too.
        tObj=getCorrectTimeObject(tObj);
        Properties p= new Properties();
        if (tablesList.isEmpty()){return p;}
        
        String criteria=getTableAndCriteriaWithPS(tObj.groupID,tObj.reportGroup,tObj.additionalGroups,tObj.userName,tObj);
        
         // Groups 20, 22, 53 and 25 always use the multi-table builder, even with one table,
         // because only that builder selects the per-interface labels and sets intfAvail. The
         // other groups choose by table count.
         if(tObj.groupID != 20 && tObj.groupID != 22 && tObj.groupID != 53 && tObj.groupID != 25)
     {
        if (tablesList.size()==1)
        {
            p.setProperty("TempTable","NO");
            p.setProperty("Query",getDetailsQueryFromSingleTable(tObj,(String)tablesList.get(0),criteria,startTimeHour,endTimeHour));
        }
        else{
            p=getDetailsQueryFromMultipleTables(tObj,criteria,startTimeHour,endTimeHour);
        }
     }else
     {
                    p=getDetailsQueryFromMultipleTables(tObj,criteria,startTimeHour,endTimeHour);
     }
        
        // Count is the size of the list read before the time adjustment.
        p.setProperty("Count",""+tablesList.size());
        NmsLogMgr.OPMMISC.log("The query in AvailabilityQueryGenerator-getAvailReportObject::"+p,4);
        return p;
    }

    /**
     * Get Correct time object
     * @param tObj
     * @return TimeObject
     */
    protected TimeObject getCorrectTimeObject(TimeObject tObj)
    {
        
        // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f...", so the second space-separated part
        // is the time of day.
        String []ar=(tObj.startTime.toString()).split(" ");
        long ONE_DAY_IN_MILLI_SECONDS = 86400000L;
        // A start in the midnight hour moves forward one hour. Example: 00:00:00 becomes 01:00:00,
        // and 00:59:00 becomes 01:59:00.
        if ((ar[1].toString()).startsWith("00:"))
        {
            Timestamp t = tObj.startTime;
            long n = t.getTime() + 3600000L;
            t= new OpManagerTimeStamp(n);
            tObj.startTime = t;
        }
        String []ar1=(tObj.endTime.toString()).split(" ");
        // An end in the 23rd hour moves forward one second. Example: 23:59:59 becomes 00:00:00 of
        // the next day.
        if ((ar1[1].toString()).startsWith("23:"))
        {
            Timestamp s = tObj.startTime;
            Timestamp e = tObj.endTime;
            long n = 1000L;
            e= new OpManagerTimeStamp(e.getTime()+n);
            tObj.endTime = e;
        }
        return tObj;
    }
    
    /**
     * Get Details Query from Single Table
     * @param tObj,tableName,criteria,startTimeHour,endTimeHour
     * @return String
     */
    protected String getDetailsQueryFromSingleTable(TimeObject tObj,String tableName,String criteria,String startTimeHour,String endTimeHour)
    {
        // Single-table detail query for the non-interface groups. It sums each state per element
        // and averages per-row availability with AVG, sorting the lowest availability first.
        StringBuffer sb= new StringBuffer();
        sb.append("select DISPLAYNAME,mo.NAME,mo.PARENTKEY");
        // AVG takes the mean of per-row percentages, so each collection row weighs the same
        // whatever its durations.
        sb.append(",SUM(UPTIME),SUM(ONHOLD),SUM(ONMAINTENANCE),SUM(DEPENDENTUNAVAILABLE),SUM(PARENTDOWN),SUM(ELEMENTDOWN)," + 
                "ROUND(AVG((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,"+
                "SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime,SUM(NOTMONITORED) from ");
        sb.append(tableName);
        sb.append(criteria);
        // ScheduleReportFor is placed as-is inside IN (...), so it must already be a
        // comma-separated list of SQL literals. A null or empty value adds no filter.
        if (tObj.get("ScheduleReportFor") != null && !((String)tObj.get("ScheduleReportFor")).equals("")) {
        	sb.append(" AND mo.NAME in (" + (String)tObj.get("ScheduleReportFor") + ")");
        }
        // the hour-of-day window applies only to tables that are not "Daily"
        if(tableName.indexOf("Daily")==-1) {
        	// Hour bounds are parsed after trimming, and a non-number throws
        	// NumberFormatException. The start is inclusive and the end exclusive: 9 and 17 keep
        	// hours 9 to 16, and equal bounds keep nothing.
        	int startHour=Integer.parseInt(startTimeHour.trim());
        	int endHour=Integer.parseInt(endTimeHour.trim());
        	String dbType=PureServerUtils.getDatabaseName();
			if(dbType.equals("POSTGRESQL"))
			{
			 sb.append(" AND EXTRACT (HOUR FROM COLLECTIONTIME) >= ").append(startHour).append(" AND EXTRACT (HOUR FROM COLLECTIONTIME) < ").append(endHour);
			}
			else
			{
			// HOUR() is used for every non-PostgreSQL database name.
			sb.append(" AND HOUR(COLLECTIONTIME) >= ").append(startHour).append(" AND HOUR(COLLECTIONTIME) < ").append(endHour);
			}
        }
        sb.append(" AND COLLECTIONTIME > '");
        // Splitting on the dot drops the fractional seconds, so 10:00:00.0 is written as 10:00:00.
        String [] s=tObj.startTime.toString().split("\\.");
        sb.append(s[0]);
        sb.append("' AND COLLECTIONTIME <= '");
        String [] e=tObj.endTime.toString().split("\\.");
        sb.append(e[0]);
        // Sorted lowest availability first, then by display name, with no row limit.
        sb.append("' group by mo.NAME,mo.DISPLAYNAME,mo.PARENTKEY order by avail,DISPLAYNAME");
        return sb.toString();
    }

    /**
     * Get the details query
     * @param tObj,criteria,startTimeHour,endTimeHour
     * @return Properties
     */
    protected Properties getDetailsQueryFromMultipleTables(TimeObject tObj,String criteria,String startTimeHour,String endTimeHour){
        // The iterator is taken from the list before getCorrectTimeObject runs. That call changes
        // only the bounds, so the tables stay those chosen for the original period.
        Iterator it=tObj.tablesList.iterator();
        tObj=getCorrectTimeObject(tObj);
        StringBuffer mainQuery = new StringBuffer();
        StringBuffer recurringPart = new StringBuffer();
        String[] additionalGroups=tObj.additionalGroups;
        String wanInterfaceIds=getWanInterfaceIds();
        // For groups 22, 20 and 25 the criteria from getTableAndCriteriaWithPS are replaced here,
        // which changes the placeholders. Group 22 then expects one ? for the group name, and
        // groups 20 and 25 with a user name expect one ? for the login name. Groups 20 and 25
        // without a user name keep the original criteria.
        if (tObj.groupID == 22)
        {
            criteria =" , ManagedObject mo, IpAddress ipa, OpManagerObject ob, SnmpInterface si , GroupTable gta where ELEMENTID=mo.MOID AND " +
                "mo.NAME=ipa.NAME AND ipa.PARENTNODE=ob.NAME AND ipa.PARENTNODE=gta.MEMBERNAME AND " +
                "mo.NAME=si.NAME AND si.PHYSMEDIA in ("+wanInterfaceIds+") AND gta.NAME=? ";
            
        }
        if (tObj.groupID == 20)
        {
	  	  String userName=tObj.userName;
	  	  if(userName!=null){
	        criteria =" , ManagedObject mo, IpAddress ipa, SnmpInterface si, GroupTable gta, BusinessViewDetails bv, USERTOBUSINESSVIEWMAPPINGS ubv, AaaLogin aaa where ELEMENTID=mo.MOID AND " +
            "mo.NAME=ipa.NAME AND ipa.PARENTNODE=gta.MEMBERNAME AND " +
            "mo.NAME=si.NAME AND si.PHYSMEDIA in ("+wanInterfaceIds+") AND gta.NAME=bv.GROUPNAME AND bv.ID=ubv.BV_ID AND ubv.LOGIN_ID=aaa.LOGIN_ID and aaa.NAME=? ";
	  	  }
            
        }
        if (tObj.groupID == 25)
        {
	  	  String userName=tObj.userName;
	  	  if(userName!=null){
	        criteria =" , ManagedObject mo, IpAddress ipa, SnmpInterface si, GroupTable gta, BusinessViewDetails bv, USERTOBUSINESSVIEWMAPPINGS ubv, AaaLogin aaa where ELEMENTID=mo.MOID AND " +
	            "mo.NAME=ipa.NAME AND ipa.PARENTNODE=gta.MEMBERNAME AND " +
	            "mo.NAME=si.NAME AND gta.NAME=bv.GROUPNAME AND bv.ID=ubv.BV_ID AND ubv.LOGIN_ID=aaa.LOGIN_ID AND aaa.NAME=? ";
				}
	        }
        
        if (tObj.groupID != 20 && tObj.groupID != 22 && tObj.groupID != 53 && tObj.groupID != 25)
        {
            // Outer availability is SUM(avail)/SUM(RECCOUNT), the mean of every per-row percentage
            // across all tables. Example: one table with rows at 100 and 90 (avail 190, count 2)
            // and another with one row at 100 give 290/3 = 96.667.
            mainQuery = new StringBuffer("select mo.DISPLAYNAME,mo.NAME,mo.PARENTKEY,SUM(uptime),SUM(onhold),SUM(onmaintenance),SUM(dependentunavailable),SUM(parentdown),SUM(downtime),ROUND((SUM(avail)/SUM(RECCOUNT)),3) as availability,SUM(totaltime),SUM(notmonitored) from (");
            recurringPart = new StringBuffer (" (select mo.MOID,count(*) as RECCOUNT," +
                    "SUM(UPTIME) as uptime,SUM(ONHOLD) as onhold,SUM(ONMAINTENANCE) as onmaintenance,SUM(DEPENDENTUNAVAILABLE) as dependentunavailable,SUM(PARENTDOWN) as parentdown,SUM(ELEMENTDOWN) as downtime," +
                    "SUM((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as avail," +
                    "SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime,SUM(NOTMONITORED) as notmonitored from $tableName ");
        }
        else
        {
            // Interface-style groups keep the device name, interface name and interface display
            // name from each block, and the outer level joins ManagedObject on DEVICENAME.
            mainQuery=new StringBuffer("select DISPNAME,SNAME,mo.MOID,SUM(uptime),SUM(onhold),SUM(onmaintenance),SUM(dependentunavailable),SUM(parentdown),SUM(downtime),ROUND((SUM(avail)/SUM(RECCOUNT)),3) as availability,SUM(totaltime),SUM(notmonitored),DEVICENAME,mo.DISPLAYNAME from (");
            recurringPart = new StringBuffer (" (select ipa.PARENTNODE DEVICENAME,si.NAME SNAME,mo.DISPLAYNAME DISPNAME,mo.MOID,count(*) as RECCOUNT," +
                    "SUM(UPTIME) as uptime,SUM(ONHOLD) as onhold,SUM(ONMAINTENANCE) as onmaintenance,SUM(DEPENDENTUNAVAILABLE) as dependentunavailable,SUM(PARENTDOWN) as parentdown,SUM(ELEMENTDOWN) as downtime," +
                    "SUM((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as avail," +
                    "SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime,SUM(NOTMONITORED) as notmonitored from $tableName ");
        }
        
        recurringPart.append(criteria);
        if (tObj.get("ScheduleReportFor") != null && !((String)tObj.get("ScheduleReportFor")).equals("")) {
        	recurringPart.append(" AND mo.NAME in (" + (String)tObj.get("ScheduleReportFor") + ")");
        }
        // Only the first table's name decides whether the hour-of-day window is added.
        // recurringPart, with or without the window, is then reused for every table.
        String tablename= (String)it.next();
        if(tablename.indexOf("Daily")==-1) {
	    int startHour=Integer.parseInt(startTimeHour.trim());
	    int endHour=Integer.parseInt(endTimeHour.trim());
	    String dbType=PureServerUtils.getDatabaseName();
			if(dbType.equals("POSTGRESQL"))
			{
			 recurringPart.append(" AND EXTRACT (HOUR FROM COLLECTIONTIME) >= ").append(startHour).append(" AND EXTRACT (HOUR FROM COLLECTIONTIME) < ").append(endHour);
			}
			else
			{
			recurringPart.append(" AND HOUR(COLLECTIONTIME) >= ").append(startHour).append(" AND HOUR(COLLECTIONTIME) < ").append(endHour);
			}
	}
        
        // Bounds are written without fractional seconds, after getCorrectTimeObject has moved
        // them.
        recurringPart.append(" AND COLLECTIONTIME > '");
        String [] s=tObj.startTime.toString().split("\\.");
        recurringPart.append(s[0]);
        recurringPart.append("' AND COLLECTIONTIME <= '");
        String [] e=tObj.endTime.toString().split("\\.");
        recurringPart.append(e[0]);
        // The closing GROUP BY lists the extra label columns for interface-style groups.
        if (tObj.groupID != 20 && tObj.groupID != 22 && tObj.groupID != 53 && tObj.groupID != 25)
        {
            recurringPart.append("' group by mo.MOID )");
        }
        else
        {
            recurringPart.append("' group by mo.MOID,si.NAME,ipa.PARENTNODE,mo.DISPLAYNAME )");
        }
        mainQuery.append(recurringPart);
        // recurringPart keeps the literal $tableName. After each append the whole buffer is
        // rewritten with findAndReplaceAll, and blocks appended earlier already had theirs
        // replaced, so only the newest block takes the next table name. The $ is escaped because
        // the pattern is a regular expression.
        mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",tablename));
        // With one table the loop does not run and the query holds a single block.
        while(it.hasNext()){
            mainQuery.append(" UNION ALL ");
            mainQuery.append(recurringPart);
            mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        }
        Properties p= new Properties();
        if (tObj.groupID != 20 && tObj.groupID != 22 && tObj.groupID != 53 && tObj.groupID != 25)
        {
            // Non-interface groups join back to ManagedObject by MOID and sort by availability,
            // lowest first.
            mainQuery.append(") as AVAILTABLERO INNER JOIN ManagedObject mo ON AVAILTABLERO.MOID=mo.MOID group by mo.PARENTKEY,mo.MOID,mo.DISPLAYNAME,mo.NAME order by availability ");
        }
        else
        {
            // Interface-style groups join ManagedObject on DEVICENAME; intfAvail is set to true
            // only for this layout.
            mainQuery.append(") as AVAILTABLERO, ManagedObject mo where AVAILTABLERO.DEVICENAME=mo.NAME group by mo.PARENTKEY,DEVICENAME,mo.MOID,DISPNAME,SNAME,mo.DISPLAYNAME,mo.NAME order by availability ");
            p.setProperty("intfAvail", "true");
        }
        p.setProperty("TempTable","NO");
        p.setProperty("Query",mainQuery.toString());
        return p;
    }
    
    /**
     * Get the report Object
     * @param tObj
     * @return Properties
     */
    public Properties getAvailReportObject(TimeObject tObj)
    {
        // Report-object variant with no time adjustment. One table goes to the single-table RO
        // builder, more go to the UNION ALL one, and Count is the table count.
        List tablesList=tObj.tablesList;
        Properties p= new Properties();
        if (tablesList.isEmpty()){return p;}
        
        String criteria=getTableAndCriteriaWithPS(tObj.groupID,tObj.reportGroup,tObj.additionalGroups,tObj.userName,tObj);
        
        
        if (tablesList.size()==1)
        {
            p.setProperty("TempTable","NO");
            p.setProperty("Query",getLeastQueryFromSingleTableForRO(tObj,(String)tablesList.get(0),criteria));
        }
        else{
            p=getLeastQueryFromMultipleTablesForRO(tObj,criteria);
        }
        
        p.setProperty("Count",""+tablesList.size());
        NmsLogMgr.OPMMISC.log("The query in AvailabilityQueryGenerator-getAvailReportObject::"+p,4);
        return p;
    }
    
    /**
     * Selects per element the summed down time (dt) and the AVG of per-row availability. It
     * applies the period, business-hour and excluded-day conditions first.
     */
    protected String getLeastQueryFromSingleTableForRO(TimeObject tObj,String tableName,String criteria)
    {
        StringBuffer sb= new StringBuffer();
        sb.append("select mo.MOID,DISPLAYNAME,SUM(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE) as dt,ROUND(AVG((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,mo.NAME from ");
        sb.append(tableName);
        sb.append(criteria);
        sb.append(" AND COLLECTIONTIME > '" );
        sb.append(tObj.startTime);
        sb.append("' AND COLLECTIONTIME <= '" );
        sb.append(tObj.endTime);
        sb.append("' ");
        // Adds nothing unless the business-hour flag is true; see getBusinesshourQuery.
        sb.append(getBusinesshourQuery(tObj,"COLLECTIONTIME"));
        // Excluded days come from params.parameterMap, and the value's toString is handed to
        // ExcludeDaysInReport.
        if (tObj.params != null && tObj.params.parameterMap != null && tObj.params.parameterMap.get("excludedDays") != null) {
        	sb.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
        }
        // With an availability range, getAvailabilityRangeQuery supplies the GROUP BY plus a
        // HAVING with ? pairs; otherwise a plain GROUP BY is used. Both end sorted by the lowest
        // availability.
        if (tObj.availabilityRange != null) {
        	sb.append(getAvailabilityRangeQuery("simple", tObj.availabilityRange)+" order by avail,DISPLAYNAME");
        }
        else {
        	sb.append(" group by mo.MOID,DISPLAYNAME,mo.NAME order by avail,DISPLAYNAME");
        }
        return sb.toString();
    }
    
    protected Properties getLeastQueryFromMultipleTablesForRO(TimeObject tObj,String criteria)
    {
        Iterator it=tObj.tablesList.iterator();
        // Outer availability is SUM(avail)/SUM(RECCOUNT) across all tables, so every collection
        // row weighs the same. downtime sums element-down, parent-down and dependent-unavailable
        // time.
        StringBuffer mainQuery = new StringBuffer("select mo.MOID,mo.DISPLAYNAME,SUM(downtime),ROUND((SUM(avail)/SUM(RECCOUNT)),3) as availability,mo.NAME from (");
        StringBuffer recurringPart = new StringBuffer (" (select mo.MOID,count(*) as RECCOUNT," +
                "SUM(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE) as downtime," +
                "SUM((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as avail from $tableName ");
        recurringPart.append(criteria);
        recurringPart.append(" AND COLLECTIONTIME > '" );
        recurringPart.append(tObj.startTime);
        recurringPart.append("' AND COLLECTIONTIME <= '" );
        recurringPart.append(tObj.endTime);
        recurringPart.append("' ");
        recurringPart.append(getBusinesshourQuery(tObj,"COLLECTIONTIME"));
        if (tObj.params != null && tObj.params.parameterMap != null && tObj.params.parameterMap.get("excludedDays") != null) {
        	recurringPart.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
        }
        // Each block groups by MOID, so the UNION holds one row per element per table.
        recurringPart.append(" group by mo.MOID )");
        mainQuery.append(recurringPart);
        mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        while(it.hasNext()){
            mainQuery.append(" UNION ALL ");
            mainQuery.append(recurringPart);
            mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        }
        // Without a range the outer level groups by element. With one, the HAVING from
        // getAvailabilityRangeQuery uses the "multiple" form, which tests the same
        // SUM(avail)/SUM(RECCOUNT) value.
        if (tObj.availabilityRange == null) {
        	mainQuery.append(") as AVAILTABLERO INNER JOIN ManagedObject mo ON AVAILTABLERO.MOID=mo.MOID group by mo.MOID,mo.DISPLAYNAME,mo.NAME order by availability ");
        }
        else {
        	mainQuery.append(") as AVAILTABLERO INNER JOIN ManagedObject mo ON AVAILTABLERO.MOID=mo.MOID "+ getAvailabilityRangeQuery("multiple", tObj.availabilityRange)+" order by availability ");
        }
        Properties p= new Properties();
        p.setProperty("TempTable","NO");
        p.setProperty("Query",mainQuery.toString());
        return p;
    }

    /**
     * Gets the least query from single table.
     */
    protected String getLeastQueryFromSingleTable(TimeObject tObj,String tableName,String criteria)
    {
        // Returns the ten least-available elements from one table using LIMIT 10, with an optional
        // time-window condition for the database in use.
        StringBuffer sb= new StringBuffer();
        sb.append("select mo.MOID,DISPLAYNAME,ROUND(AVG((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,mo.NAME from ");
        sb.append(tableName);
        sb.append(criteria);
        sb.append(" AND COLLECTIONTIME > '" );
        sb.append(tObj.startTime);
        sb.append("' AND COLLECTIONTIME <= '" );
        sb.append(tObj.endTime+"'");

        // The time window is skipped when params is null, and an empty block adds nothing.
        if(tObj.params != null)
        {
			String dbName = PureServerUtils.getDatabaseName();
        	StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(tObj.params, "COLLECTIONTIME", dbName);
        	if (timeWindowBlock.length() > 0) {
        		sb.append(" AND ");
        		sb.append(timeWindowBlock);
        	}
        }


	   // Grouping also includes ELEMENTID; rows sort by the lowest avail, then display name.
	   sb.append(" group by mo.MOID,DISPLAYNAME,ELEMENTID,mo.NAME order by avail,DISPLAYNAME limit 10");
        return sb.toString();
    }
	

	/**
	 * Multi-table least query. The loop writes the outer select before the first block and UNION
	 * ALL before every later one by reassigning prefix. The outer level combines the blocks as
	 * SUM(totalavail)/SUM(RECCOUNT) per element, joins ManagedObject by MOID and keeps ten rows.
	 * Example: blocks with totalavail 180 over 2 rows and 95 over 1 row give 275/3 = 91.667.
	 */
	protected Properties getLeastQueryFromMultipleTables(TimeObject tObj,String criteria){
		StringBuffer sb=new StringBuffer();
		Iterator it = tObj.tablesList.iterator();
		String prefix = "select mo.MOID,DISPLAYNAME,avail,NAME from (select ELEMENTID,ROUND(((SUM(totalavail)*1.0)/SUM(RECCOUNT)),3) as avail from (";
		while(it.hasNext()){
			sb.append(prefix);
			// totalavail carries the sum of per-row percentages and RECCOUNT the row count, which
			// the outer level adds up and divides.
			sb.append("(select ELEMENTID,RECCOUNT,totalavail,avail from (select ELEMENTID,count(*) as RECCOUNT,SUM((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as totalavail,ROUND(AVG((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail from ");
			sb.append((String)it.next());
			sb.append(criteria);
			sb.append(" AND COLLECTIONTIME > '");
			sb.append(tObj.startTime);
			sb.append("' AND COLLECTIONTIME <= '");
			sb.append(tObj.endTime+"'");
			if(tObj.params!=null){
				String dbName = PureServerUtils.getDatabaseName();
				StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(tObj.params, "COLLECTIONTIME", dbName);
				if(timeWindowBlock.length() > 0)
				{
				   sb.append(" AND ");
				   sb.append(timeWindowBlock);
				}
			}
			sb.append(" group by ELEMENTID) as FirstSum )");
			// From here on each block is introduced by UNION ALL instead of the outer select.
			prefix = " UNION ALL ";
		}
		sb.append(") as SecondSum group by ELEMENTID) as LeastTable,ManagedObject mo WHERE MOID=ELEMENTID GROUP BY mo.MOID,DISPLAYNAME,avail,NAME  order by avail,DISPLAYNAME limit 10");
		Properties p = new Properties();
		p.setProperty("TempTable","NO");
	    p.setProperty("Query",sb.toString());
		NmsLogMgr.OPMMISC.log("getLeastQueryFromMultipleTables in MySQL::"+p,4);
		return p;
	}

	/**
	 * Creates the query for Average Availability Report.
	 * 
	 * @param tObj
	 * @return query for dashboard availability
	 */
	public Properties getAverageQuery(TimeObject tObj){
		// Average availability per time bucket; an empty Properties comes back when there are no
		// tables.
		List tablesList = tObj.tablesList;
		Properties p = new Properties();
		if(tablesList.isEmpty()){
			return p;
		}
		String criteria = getTableAndCriteriaWithPS(tObj.groupID, tObj.reportGroup, tObj.additionalGroups,tObj.userName,tObj);
		// One table gives a direct GROUP BY on the bucket expression; more give UNION ALL blocks
		// whose results are combined per bucket.
		if(tablesList.size()==1){
			p.setProperty("TempTable","NO");
			p.setProperty("Query",getAverageQueryFromSingletable(tObj,(String)tablesList.get(0),criteria));
		}else{
			p = getAverageQueryFromMultipletables(tObj,criteria);
		}
		p.setProperty("Count",""+tablesList.size());
		NmsLogMgr.OPMMISC.log("The query in AvailabilityQueryGenerator-getAverageQuery::"+p,4);
		return p;
	}

	/**
	 * Creates the query for Distribution Availability Report.
	 * 
	 * @param tObj
	 * @return query for dashboard availability
	 */
	
	public Properties getDistributionQuery(TimeObject tObj){
		// Distribution query: counts, per time bucket, the collection rows that fall in each
		// availability band.
		Properties p = new Properties();
		List tablesList = tObj.tablesList;
		if(tablesList.isEmpty()){
			return p;
		}
		// Count is set before the branch, so both shapes carry it.
		Iterator it = tablesList.iterator();
		String criteria = getTableAndCriteriaWithPS(tObj.groupID, tObj.reportGroup, tObj.additionalGroups,tObj.userName,tObj);
		p.setProperty("Count",""+tablesList.size());
		if(tablesList.size()==1){
			String tableName = (String)it.next();
			p.setProperty("TempTable","NO");
			StringBuffer sb = null;
			// The dashboard form uses ten-point bands below 90 with a flat CASE; the other form
			// uses coarser 50-90 and 10-50 bands with nested CASEs. Bands are tested from the top
			// and the first threshold reached wins. A row at 95.5 falls in 90 - 99, and one at
			// exactly 99 in 99 - 99.99.
			if(tObj.isAvailabilityDashboard){//No I18N
				sb = new StringBuffer("select "+getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit));
				// Each CASE branch recomputes the per-row availability with the .0001 guard.
				sb.append(" as time, case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99.99 then '99.99 - 100' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99 then '99 - 99.99' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 90 then '90 - 99' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 80 then '80 - 90' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 70 then '70 - 80' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 60 then '60 - 70' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 50 then '50 - 60'  when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 40 then '40 - 50' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 30 then '30 - 40' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 20 then '20 - 30' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 10 then '10 - 20' else '0 - 10' end as timerange,count(*) from ");
			}else{//No I18N
				sb = new StringBuffer("select "+getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit));
				sb.append(" as time,case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99.99 then '99.99 - 100' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99 then '99 - 99.99' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 90 then '90 - 99' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 50 then '50 - 90' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 10 then '10 - 50' else '0 - 10' end end end end end as timerange,count(*) from ");
				
			}
			sb.append(tableName);
			sb.append(criteria);
			sb.append(" AND COLLECTIONTIME > '");
			sb.append(tObj.startTime);
			sb.append("' AND COLLECTIONTIME <= '");
			sb.append(tObj.endTime);
			sb.append("' ");
			// Business-hour and excluded-day conditions follow the period bounds.
			sb.append(getBusinesshourQuery(tObj,"COLLECTIONTIME"));
			
			//Exclude days change starts here...
			if(tObj.params!=null && tObj.params.parameterMap!=null && tObj.params.parameterMap.get("excludedDays")!=null){
				sb.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
			}
			//Exclude days change ends here...
			sb.append(" GROUP BY ");
			sb.append(getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit));
			// Groups by bucket and the timerange band, sorted by bucket.
			sb.append(",timerange order by time");
			p.setProperty("Query",sb.toString());
		}else{
			p.setProperty("TempTable","NO");
			String tableName = (String)it.next();
			// Multi-table shape: each block counts rows per bucket and band as RECCOUNT, and the
			// outer level sums RECCOUNT per bucket and band across tables, sorted by bucket. The
			// block's bucket expression has no table prefix, so the same text fits every table.
			StringBuffer mainQuery = new StringBuffer("select time,timerange,SUM(RECCOUNT) from (");
			StringBuffer sb = null;
			// $tableName is replaced with each table's name when the subquery is appended
			if(tObj.isAvailabilityDashboard){//No I18N
				sb = new StringBuffer(" (select time,timerange,count(*) as RECCOUNT from (select "+getGroupByExpression(null, "COLLECTIONTIME", tObj.timeUnit));
				sb.append(" as time,case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99.99 then '99.99 - 100' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99 then '99 - 99.99' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 90 then '90 - 99' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 80 then '80 - 90' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 70 then '70 - 80' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 60 then '60 - 70' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 50 then '50 - 60'  when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 40 then '40 - 50' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 30 then '30 - 40' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 20 then '20 - 30' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 10 then '10 - 20' else '0 - 10' end as timerange from $tableName ");
			}
			else
			{
				sb = new StringBuffer(" (select time,timerange,count(*) as RECCOUNT from (select "+getGroupByExpression(null, "COLLECTIONTIME", tObj.timeUnit));
				sb.append(" as time,case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99.99 then '99.99 - 100' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99 then '99 - 99.99' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 90 then '90 - 99' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 50 then '50 - 90' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 10 then '10 - 50' else '0 - 10' end end end end end as timerange from $tableName ");
			}
			sb.append(criteria);
			sb.append(" AND COLLECTIONTIME > '");
			sb.append(tObj.startTime);
			sb.append("' AND COLLECTIONTIME <= '");
			sb.append(tObj.endTime);
			sb.append("' ");
			sb.append(getBusinesshourQuery(tObj,"COLLECTIONTIME"));
			//Exclude days change starts here...
			if(tObj.params!=null && tObj.params.parameterMap!=null && tObj.params.parameterMap.get("excludedDays")!=null){
				sb.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
			}
			//Exclude days change ends here...
			sb.append(" ) as DISTTABLE GROUP BY time,timerange)");
			mainQuery.append(sb);
			// Fills the first block's $tableName. Later blocks are filled one at a time, leaving
			// earlier ones unchanged.
			mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",tableName)); //No I18N
			
			while(it.hasNext()){
				mainQuery.append(" UNION ALL ");
				mainQuery.append(sb);
				mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next())); //No I18N
			}
			mainQuery.append(") as AVAILDISTTABLE GROUP BY time,timerange ORDER BY time");
			p.setProperty("Query",mainQuery.toString());
		}
		NmsLogMgr.OPMMISC.log("The Query in AvailabilityQueryGenerator-getDistributionQuery:"+p,4);
		return p;
	}

	/**
	 * Creates the query for Distribution Count Availability Report.
	 * 
	 * 
	 * @param tObj
	 * @return query for dashboard availability
	 */
	public Properties getDistributionCountQuery(TimeObject tObj){
		// Counts collection rows per time bucket, directly for one table or through UNION ALL
		// blocks summed per bucket for several.
		List tablesList = tObj.tablesList;
		Properties p = new Properties();
		if(tablesList.isEmpty()){
			return p;
		}
		String criteria = getTableAndCriteriaWithPS(tObj.groupID, tObj.reportGroup,tObj.additionalGroups,tObj.userName,tObj);
		if(tablesList.size()==1){
			p.setProperty("TempTable","NO");
			p.setProperty("Query",getDistributionCountQueryFromSingletable(tObj,(String)tablesList.get(0),criteria));
		}else{
			p=getDistributionCountQueryFromMultipletables(tObj,criteria);
		}
		p.setProperty("Count",""+tablesList.size());
		NmsLogMgr.OPMMISC.log("The query in AvailabilityQueryGenerator-getDistributionCountQuery::"+p,4);
		return p;
	}

	/**
	 * Returns one ? per comma-separated category, or nothing when reportGroup is null or exactly
	 * 12. Example: "A,B,C" gives " AND CATEGORY IN (?,?,?)". setTableAndCriteriaParams binds the
	 * same pieces, trimmed, in order.
	 */
	private String getInfrastructureSuffixWithPS(String reportGroup) {
		if(reportGroup != null && !reportGroup.equals("12")){
			String categoryCri = "";
			String[] categoryArr = reportGroup.split(",");
			for(String category : categoryArr){
				categoryCri = categoryCri + "?" + "," ;
			}
			// Drops the trailing comma left by the loop.
			categoryCri = categoryCri.substring(0, categoryCri.length() - 1);
			
			return " AND CATEGORY IN (" + categoryCri + ")";
		}else{
			return "";
		}
	}

	/**
	 * Takes the first name, keeps the text before ".netmap" and writes it inline, so lan1.netmap
	 * gives ipa.PARENTNET = 'lan1'. A name without ".netmap" makes indexOf return -1, and
	 * substring then throws.
	 */
	private String getNetworkSuffix(String[] networkName) {
		if(networkName != null){
			String parentNet = networkName[0];
			parentNet=parentNet.substring(0, parentNet.indexOf(".netmap"));
			return " and mo.NAME = ipa.PARENTNODE and ipa.PARENTNET = '" + parentNet + "'";
		}else{
			return "";
		}
	}
	
	/**
	 * Joins ManagedObject and OpManagerObject and adds the category IN (?...) test. When a user
	 * name is given it adds the business view chain ending in one ? for the login name, bound
	 * after the categories.
	 */
	private String getInfrastructureQueryWithPS(String reportGroup, String userName) {
		 StringBuffer sb = new StringBuffer(" , ManagedObject mo,OpManagerObject opm");
		 if(userName != null){
	            sb.append(", GroupTable gta, BusinessViewDetails bv, USERTOBUSINESSVIEWMAPPINGS ubv, AaaLogin aaa");
		 }
	     sb.append(" where ELEMENTID=mo.MOID AND mo.NAME=opm.NAME ");
	     sb.append(getInfrastructureSuffixWithPS(reportGroup));
	     if(userName != null){
	    	    sb.append(" AND mo.NAME=gta.MEMBERNAME AND gta.NAME=bv.GROUPNAME AND bv.ID=ubv.BV_ID AND ubv.LOGIN_ID=aaa.LOGIN_ID AND aaa.NAME=? ");
	     }
		 return sb.toString();
	}

	/**
	 * Binds the placeholders written by getTableAndCriteriaWithPS, starting at index 1, in the
	 * order that method writes them for the same groupID. count is the number of copies of the
	 * criteria in the statement, and i keeps growing across copies, so two tables and one category
	 * bind indexes 1 and 2. Groups without a case bind no criteria values.
	 */
	public void setTableAndCriteriaParams(PreparedStatement ps, TimeObject tObj, int count) throws Exception{
		int i = 1;
		String bview = null, category=null, userName=null, reportGroup=null;
		String[] additionalGroups = null;
		if(tObj == null){
			return;
		}
		// Groups 26 and 27 have criteria without placeholders, so nothing is bound, not even an
		// availability range.
		if(tObj.groupID == 26 || tObj.groupID == 27)
			return;
		
		if(tObj.params != null && tObj.params.bview != null)
			bview = tObj.params.bview;
		
		if(tObj.params != null && tObj.params.category != null)
			category = tObj.params.category;
		
		if(tObj.userName != null)
			userName = tObj.userName;
		
		if(tObj.reportGroup != null)
			reportGroup = tObj.reportGroup;
		
		if(tObj.additionalGroups != null)
			additionalGroups = tObj.additionalGroups;
		
		// the same parameters are bound once for every repeated query block
		for(;count>0;count--){
		switch(tObj.groupID){
		case 17:
			// Category pieces first, then the login name, matching getInfrastructureQueryWithPS.
			if(reportGroup!=null && !reportGroup.equals("12")){
				StringTokenizer st = new StringTokenizer(reportGroup,",");
				while(st.hasMoreTokens()){
					ps.setString(i++, st.nextToken().trim());
				}
			}

			if(userName != null)
				ps.setString(i++, userName);

			break;

		case 18:
			if(reportGroup!=null){
				ps.setString(i++, reportGroup);
			}
			break;

		case 19:
			if(additionalGroups != null){
				// Binds the text before ".netmap" of the first view name, matching ipa.PARENTNET
				// =? in the group 19 criteria. A name without ".netmap" throws.
				String parentNet = additionalGroups[0];
				parentNet = parentNet.substring(0, parentNet.indexOf(".netmap"));
				ps.setString(i++, parentNet);
			}
			break;

		case 20:

			if(category != null)
				ps.setString(i++, category);

			if(userName != null)
				ps.setString(i++, userName);

			break;
		case 21:
			if(reportGroup!=null && !reportGroup.equals("12")){
				StringTokenizer st = new StringTokenizer(reportGroup,",");
				while(st.hasMoreTokens()){
					ps.setString(i++, st.nextToken().trim());
				}
			}
			if(additionalGroups != null)
				ps.setString(i++, additionalGroups[0]);

			break;	


		case 22:

			if(category != null)
				ps.setString(i++, category);
			if(additionalGroups != null)
				ps.setString(i++, additionalGroups[0]);

			break;

		// Category first, then the business view name, or the login name when no view is given,
		// matching the group 23 joins.
		case 23:

			if(category != null)
				ps.setString(i++, category);
			if(bview != null)
				ps.setString(i++, bview);   
			else if(userName != null)
				ps.setString(i++, userName);

			break;

		// Category before the view or login name, then the TYPE value from reportGroup last,
		// matching the group 24 criteria.
		case 24:

			if(bview != null){
				if(category!=null)
					ps.setString(i++, category);
				ps.setString(i++, bview);
			}else if(userName!=null){
				if(category!=null)
					ps.setString(i++, category);
				ps.setString(i++, userName);
			}
			else{
				if(category!=null)
					ps.setString(i++, category);
			}
			if(reportGroup!=null)
				ps.setString(i++, reportGroup);
			break;	


		// Group 25 binds the view or login name before the category, because its criteria place
		// GT.NAME=? or aaa.NAME=? ahead of the category test.
		case 25:

			if(bview != null){
				ps.setString(i++, bview);
				if(category!=null)
					ps.setString(i++, category);	
			}
			else if(userName != null){
				ps.setString(i++, userName);
				if(category!=null)
					ps.setString(i++, category);	
			}
			else{
				if(category!=null)
					ps.setString(i++, category);	
			}

			break;
		   
		// Group 28 follows the same precedence as its criteria: a logical group id first, then a
		// business view or user name; with none of them nothing is bound.
		case 28: 
			if(tObj.params.logicalGroupId != 0){
				if(category != null)
					ps.setString(i++, category);

				if(userName != null)
					ps.setString(i++, userName);
	    }   
           else if(bview != null || userName != null){
            if(category != null)
                ps.setString(i++, category);
           if(bview != null)
                  ps.setString(i++, bview);
            else if(userName != null)
                 ps.setString(i++, userName);
         }   
            break;
		case 52:
			if(reportGroup!=null && !reportGroup.equals("12")){
				StringTokenizer st = new StringTokenizer(reportGroup,",");
				while(st.hasMoreTokens()){
					ps.setString(i++, st.nextToken().trim());
				}
			}
			break;

		case 53:
			if(category != null)
				ps.setString(i++, category);
			break;

		case 54:
			if(additionalGroups != null)
				ps.setString(i++, additionalGroups[0]);
			break;
		}
		
		// each range token is "start-end"; both bounds are bound as floats
		if(tObj.isAvailabilityDashboard && tObj.availabilityRange!=null && tObj.isAvailReportObject)
			{
			// Range values are bound for each copy of the criteria only when the dashboard and
			// report-object flags are both set. NotMonitored is skipped because its HAVING part
			// has no placeholder, so "90-99,NotMonitored" binds 90.0 and 99.0 only. A token
			// without a hyphen throws ArrayIndexOutOfBoundsException.
			String availRange = tObj.availabilityRange;
			String start,end;
			StringTokenizer st = new StringTokenizer(availRange,",");
			while(st.hasMoreTokens()){
			String tkn = st.nextToken();
			if(tkn.equalsIgnoreCase("NotMonitored"))
				continue;
			start = tkn.split("-")[0];
			end = tkn.split("-")[1];
			ps.setFloat(i++, Float.parseFloat(start));
			ps.setFloat(i++, Float.parseFloat(end));
			}
				}
		
		}
		
	}
	
	/**
	 * Returns the text to place right after a data table name, either ", tables where ..." or a
	 * chain of JOINs. It uses ? for values bound later by setTableAndCriteriaParams, and some ids
	 * are written inline. groupIDs without a case return null, and the site filter is then
	 * skipped.
	 */
	public String getTableAndCriteriaWithPS(int groupID,String reportGroup,String[] additionalGroups,String userName,TimeObject tObj){
		String customerId = null;
		if(tObj!=null && tObj.customerId!=null) {
			customerId = tObj.customerId.toString();  
		}
		String tableAndCriteria = null; 
		
		switch(groupID){
		
		// Category pieces and an optional login name; see getInfrastructureQueryWithPS.
		case 17:			 
			tableAndCriteria = getInfrastructureQueryWithPS(reportGroup, userName);
			break;
		
		// One ? for the group table name.
		case 18:
			tableAndCriteria = " , ManagedObject mo, GroupTable gta, OpManagerObject opm where ELEMENTID=mo.MOID AND mo.NAME=gta.MEMBERNAME and gta.MEMBERNAME=opm.NAME and gta.NAME=? ";
			break;
		
		// Without additionalGroups there is no network filter and no placeholder; with them, one ?
		// for the parent network.
		case 19:
			if(additionalGroups==null){
				tableAndCriteria = " , ManagedObject mo, IpAddress ipa where ELEMENTID=mo.MOID ";
			}else{
				tableAndCriteria = " , ManagedObject mo, IpAddress ipa where ELEMENTID=mo.MOID and mo.NAME = ipa.PARENTNODE and ipa.PARENTNET =? ";
			}
			break;

		case 20:

			// The optional category ? comes before the login name ?, the order case 20 binds them
			// in. The WAN media list is inlined.
			String criteria = ((tObj!=null)&&(tObj.params!=null)&&(tObj.params.category!=null))?"AND oo.CATEGORY=? ":"";
			if(userName == null)
				tableAndCriteria = " , ManagedObject mo, IpAddress ipA, OpManagerObject oo, SnmpInterface si where ipA.PARENTNODE=oo.NAME "+criteria+"AND ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND mo.NAME=si.NAME AND si.PHYSMEDIA in ("+wanInterfaceIds+")";
			else
				tableAndCriteria = " , ManagedObject mo, IpAddress ipA, OpManagerObject oo, SnmpInterface si, GroupTable gta, BusinessViewDetails bv, USERTOBUSINESSVIEWMAPPINGS ubv, AaaLogin aaa where ipA.PARENTNODE=oo.NAME "+criteria+"AND ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND ipA.PARENTNODE=gta.MEMBERNAME AND mo.NAME=si.NAME AND si.PHYSMEDIA in ("+wanInterfaceIds+") AND gta.NAME=bv.GROUPNAME AND bv.ID=ubv.BV_ID AND ubv.LOGIN_ID=aaa.LOGIN_ID AND aaa.NAME=? ";
			
			break;
		// Category pieces first, then one ? for the group name, which case 21 binds from
		// additionalGroups[0].
		case 21:
			tableAndCriteria = " , ManagedObject mo,OpManagerObject opm, GroupTable gta where ELEMENTID=mo.MOID AND mo.NAME=opm.NAME "+getInfrastructureSuffixWithPS(reportGroup)+" AND mo.NAME=gta.MEMBERNAME and gta.NAME=? ";
			break;	

		// Category ? then group name ?, matching the case 22 binding; the WAN media list is
		// inlined.
		case 22:

			criteria = ((tObj!=null)&&(tObj.params!=null)&&(tObj.params.category!=null))?"AND oo.CATEGORY=? ":"";
			tableAndCriteria = " , ManagedObject mo, IpAddress ipA, OpManagerObject oo, SnmpInterface si , GroupTable gta where ipA.PARENTNODE=oo.NAME "+criteria+"AND ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND ipA.PARENTNODE=gta.MEMBERNAME AND mo.NAME=si.NAME AND si.PHYSMEDIA in ("+wanInterfaceIds+") AND gta.NAME=? ";
			
			break;

		// Uses JOIN syntax, so conditions appended later with AND extend the last ON clause. URL
		// template objects are excluded.
		case 23:
			
			tableAndCriteria  = " INNER JOIN ManagedObject mo ON ELEMENTID=mo.MOID INNER JOIN UrlObject uo ON mo.NAME=uo.NAME AND mo.TYPE!='URLTEMPLATE'";
			if(tObj.params.category!=null){
			tableAndCriteria += " INNER JOIN OpManagerObject oo ON mo.PARENTKEY=oo.NAME AND oo.CATEGORY=? ";
				
			}
			// A business view takes precedence over a logical group, and a logical group over a
			// user name; only the first that applies adds its filter. Logical group ids are
			// inlined, and only for the device and group subcategories.
			if(tObj.params.bview!=null)
			tableAndCriteria += " INNER JOIN GroupTable gtab ON mo.PARENTKEY=gtab.MEMBERNAME AND gtab.NAME=? ";
			else if(tObj.params.logicalGroupId!=0){
				if(tObj.params.groupSubCategory.equalsIgnoreCase("device") || tObj.params.groupSubCategory.equalsIgnoreCase("group")){
					tableAndCriteria = tableAndCriteria + " and mo.PARENTKEY in(SELECT DISTINCT MO.NAME FROM MANAGEDOBJECT MO INNER JOIN LOGICALGROUPTODEVICE LGD ON LGD.MOID=MO.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID WHERE LG.GROUPID IN ("+toGroupIdList(tObj.params.selectedGroupIds)+"))";
				}
			}
			else if(tObj.params.userName!=null)
				tableAndCriteria += " inner join GroupTable on mo.PARENTKEY=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ";

			break;	


		case 25:
			{
			// Group 25 has these shapes: business view, user name, category only, logical group,
			// or nothing. The view or login ? always precedes the category ?, matching the case 25
			// binding.
			criteria = tObj.params != null && tObj.params.category != null ? " AND oo.CATEGORY=? AND oo.NAME=ipA.PARENTNODE " : "";
			String bvFilter = tObj.params != null && tObj.params.bview != null ? " AND ipA.PARENTNODE=GT.MEMBERNAME AND GT.NAME=? " : "";
			if(tObj.params!=null && tObj.params.bview!=null)
			{
			tableAndCriteria = " , ManagedObject mo, IpAddress ipA, SnmpInterface si, GroupTable as GT, OpManagerObject oo where ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND mo.NAME=si.NAME " +bvFilter+ " AND ipA.PARENTNODE=oo.NAME " + criteria;
			}
			else if(userName!=null)
			{
			tableAndCriteria = " , ManagedObject mo, IpAddress ipA, SnmpInterface si, GroupTable gta, BusinessViewDetails bv, USERTOBUSINESSVIEWMAPPINGS ubv, AaaLogin aaa, OpManagerObject oo where ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND ipA.PARENTNODE=gta.MEMBERNAME AND mo.NAME=si.NAME AND gta.NAME=bv.GROUPNAME AND bv.ID=ubv.BV_ID AND ubv.LOGIN_ID=aaa.LOGIN_ID AND aaa.NAME=? AND ipA.PARENTNODE=oo.NAME " + criteria;
			}
			else
			{
			if(tObj.params!=null && tObj.params.category != null)
			{
			tableAndCriteria = " , ManagedObject mo, IpAddress ipA, OpManagerObject oo, SnmpInterface si where ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND mo.NAME=si.NAME AND ipA.PARENTNODE=oo.NAME " +criteria;
			}
			else if(tObj.params.logicalGroupId!=0)
			{
			 // Subcategories other than interface and group filter by the parent device's
			 // membership; interface and group filter by the interface's own membership. Ids are
			 // inlined through toGroupIdList.
			 if(!tObj.params.groupSubCategory.equals("interface") && !tObj.params.groupSubCategory.equals("group")){
				 tableAndCriteria = "  , ManagedObject mo, IpAddress ipA, SnmpInterface si where ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND mo.NAME=si.NAME  AND ipA.PARENTNODE in(select DISTINCT mo.NAME from ManagedObject mo inner join LOGICALGROUPTODEVICE lgd on lgd.MOID=mo.MOID inner join  LOGICALGROUP ON LOGICALGROUP.GROUPID=lgd.GROUPID WHERE LOGICALGROUP.GROUPID IN (" + toGroupIdList(tObj.params.selectedGroupIds) + "))  AND ipA.PARENTNODE=oo.NAME " + criteria;
			 }else{
				tableAndCriteria = "  , ManagedObject mo, IpAddress ipA, SnmpInterface si where ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND mo.NAME=si.NAME  AND si.NAME in(select DISTINCT mo.NAME from ManagedObject mo inner join LOGICALGROUPTOINTERFACE lgd on lgd.MOID=mo.MOID inner join  LOGICALGROUP ON LOGICALGROUP.GROUPID=lgd.GROUPID WHERE LOGICALGROUP.GROUPID IN (" + toGroupIdList(tObj.params.selectedGroupIds) + ")) " + criteria;
			 }
			}
			else{
				tableAndCriteria = " , ManagedObject mo, IpAddress ipA, SnmpInterface si where ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND mo.NAME=si.NAME ";
			}	
			}
			}

			
			break;

			
		// No placeholders here, which is why setTableAndCriteriaParams returns early for this
		// group and for 27.
		case 26:
			tableAndCriteria = " , ManagedObject mo,OpManagerObject opm where mo.NAME=opm.NAME and ELEMENTID=mo.MOID and mo.STATUS!=5 ";
			break;

		case 27:
			tableAndCriteria = " , ManagedObject mo,OpManagerObject opm  where mo.NAME=opm.NAME and ELEMENTID=mo.MOID ";
			break;
		// Group 28 uses JOIN syntax and ends with a WHERE on the WirelessAccessPoint category. A
		// logical group id takes precedence over a business view or user name, and either adds a
		// block from ReportUtil.
		case 28: 
		    tableAndCriteria =" JOIN ManagedObject mo ON ELEMENTID=mo.MOID JOIN APDetails ap ON mo.NAME=ap.NAME JOIN OpManagerObject  ON mo.NAME=OpManagerObject.NAME";
		    if(tObj.params.logicalGroupId != 0 )
		      	tableAndCriteria += ReportUtil.getCategoryAndLogicalGroupBlockDev(tObj.params,"mo");
		    else if(tObj.params.bview != null || tObj.params.userName != null)
		    	tableAndCriteria += ReportUtil.getCategoryAndBVBlockForPs(tObj.params);		        
			tableAndCriteria += " WHERE CATEGORY='WirelessAccessPoint'";
			break;
		// Every branch restricts categories, either to the ? category or to those defined as or
		// under Server and DomainController. A business view adds GT.NAME=?, a user name adds
		// aaa.NAME=?, and a logical group inlines ids; a reportGroup adds mo.TYPE=? last.
		case 24:
			if(tObj.params.bview != null){
				tableAndCriteria = ",ManagedObject mo, InetService ins, OpManagerObject oo, GroupTable as GT where ELEMENTID=mo.MOID AND mo.NAME=ins.NAME AND mo.PARENTKEY=oo.NAME AND "+(tObj.params.category != null ? "oo.CATEGORY=?" : "oo.CATEGORY IN (SELECT cd.CATEGORYNAME FROM CategoryDefinition cd LEFT JOIN ParentCategory pc ON cd.CATEGORYID=pc.CATEGORYID WHERE (pc.PARENTNAME IN ('Server','DomainController') OR cd.CATEGORYNAME IN ('Server','DomainController'))) ")+" AND mo.PARENTKEY=GT.MEMBERNAME AND GT.NAME=? ";
			}
			
			else if(tObj.params.logicalGroupId != 0){
				// The report named Web Servers by Availability puts the membership subquery before
				// the category test; other reports put it after.
				if(tObj.params.name.equals("Web Servers by Availability"))
				{
				tableAndCriteria = " , ManagedObject mo,InetService ins,OpManagerObject oo where  ELEMENTID=mo.MOID AND mo.NAME=ins.NAME AND mo.PARENTKEY in (SELECT DISTINCT MO.NAME FROM MANAGEDOBJECT MO INNER JOIN LOGICALGROUPTODEVICE LGD ON LGD.MOID=MO.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID WHERE LG.GROUPID IN("+toGroupIdList(tObj.params.selectedGroupIds)+"))and "+(tObj.params.category != null ? "oo.CATEGORY=?" : "oo.CATEGORY IN (SELECT cd.CATEGORYNAME FROM CategoryDefinition cd LEFT JOIN ParentCategory pc ON cd.CATEGORYID=pc.CATEGORYID WHERE (pc.PARENTNAME IN ('Server','DomainController') OR cd.CATEGORYNAME IN ('Server','DomainController'))) ");
				
				}
				else{
				tableAndCriteria = " , ManagedObject mo,InetService ins,OpManagerObject oo where  ELEMENTID=mo.MOID AND mo.NAME=ins.NAME AND mo.PARENTKEY=oo.NAME and "+((tObj.params.category != null ? "oo.CATEGORY=?" : "oo.CATEGORY IN (SELECT cd.CATEGORYNAME FROM CategoryDefinition cd LEFT JOIN ParentCategory pc ON cd.CATEGORYID=pc.CATEGORYID WHERE (pc.PARENTNAME IN ('Server','DomainController') OR cd.CATEGORYNAME IN ('Server','DomainController'))) "))+" and mo.parentkey in (SELECT DISTINCT MO.NAME FROM MANAGEDOBJECT MO INNER JOIN LOGICALGROUPTODEVICE LGD ON LGD.MOID=MO.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID WHERE LG.GROUPID IN("+toGroupIdList(tObj.params.selectedGroupIds)+"))";
				}
			      }
			else if(tObj.params.userName != null){
			tableAndCriteria = ",ManagedObject mo, InetService ins, OpManagerObject oo, GroupTable as GT,BusinessViewDetails bv, USERTOBUSINESSVIEWMAPPINGS ubv, AaaLogin aaa where ELEMENTID=mo.MOID AND mo.NAME=ins.NAME AND mo.PARENTKEY=oo.NAME AND "+(tObj.params.category != null ? "oo.CATEGORY=?" : "oo.CATEGORY IN (SELECT cd.CATEGORYNAME FROM CategoryDefinition cd LEFT JOIN ParentCategory pc ON cd.CATEGORYID=pc.CATEGORYID WHERE (pc.PARENTNAME IN ('Server','DomainController') OR cd.CATEGORYNAME IN ('Server','DomainController'))) ")+" AND mo.PARENTKEY=GT.MEMBERNAME AND GT.NAME=bv.GROUPNAME AND bv.ID=ubv.BV_ID AND ubv.LOGIN_ID=aaa.LOGIN_ID AND aaa.NAME=? ";
			}else {
				tableAndCriteria = ",ManagedObject mo, InetService ins, OpManagerObject oo where ELEMENTID=mo.MOID AND mo.NAME=ins.NAME AND mo.PARENTKEY=oo.NAME AND "+(tObj.params.category != null ? "oo.CATEGORY=?" : "oo.CATEGORY IN (SELECT cd.CATEGORYNAME FROM CategoryDefinition cd LEFT JOIN ParentCategory pc ON cd.CATEGORYID=pc.CATEGORYID WHERE (pc.PARENTNAME IN ('Server','DomainController') OR cd.CATEGORYNAME IN ('Server','DomainController'))) ")+" ";
			}
			
			if(tObj.reportGroup!=null){
				tableAndCriteria += " AND mo.TYPE=? ";
			}
			break;
		case 55 :
			// The group ids are the reportGroup text before "_group", written inline, so "5_group"
			// gives lg.GROUPID in(5). reportGroup must therefore contain "_group".
			tableAndCriteria = "  , ManagedObject mo, LogicalGroup grp,LOGICALGROUPTODEVICE lg, OpManagerObject opm where ELEMENTID=mo.MOID AND mo.MOID =lg.MOID AND lg.GROUPID=grp.GROUPID AND opm.NAME=mo.NAME and lg.GROUPID in("+reportGroup.substring(0,reportGroup.indexOf("_group"))+")";			
			break;
			
		case 52:
			// Category pieces are bound as ?; logical group ids are inlined from
			// additionalGroups[0].
			tableAndCriteria = " , ManagedObject mo,OpManagerObject opm, LOGICALGROUPTODEVICE lgd ,LOGICALGROUP lg where ELEMENTID=mo.MOID and lgd.MOID=mo.MOID AND mo.NAME=opm.NAME "+getInfrastructureSuffixWithPS(reportGroup)+" AND lgd.GROUPID=lg.GROUPID and lg.GROUPID in ("+additionalGroups[0]+")";
			break;
			
		case 53:
			{
            // Only the category takes a ?. Membership is by parent device unless the subcategory
            // is interface or group, in which case the interface itself must be a member. Group
            // ids come inlined from additionalGroups[0].
            criteria = ((tObj!=null)&&(tObj.params!=null)&&(tObj.params.category!=null))?"AND oo.CATEGORY= ?":"";
			if(!tObj.params.groupSubCategory.equals("interface") && !tObj.params.groupSubCategory.equals("group"))
			tableAndCriteria = " , ManagedObject mo, IpAddress ipA, OpManagerObject oo, SnmpInterface si where ipA.PARENTNODE=oo.NAME "+criteria+"AND ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND oo.NAME IN(SELECT MO.NAME FROM MANAGEDOBJECT MO INNER JOIN LOGICALGROUPTODEVICE LGD ON LGD.MOID=MO.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID WHERE LG.GROUPID IN("+additionalGroups[0]+"))AND mo.NAME=si.NAME AND si.PHYSMEDIA in ("+wanInterfaceIds+")";	
                else
			tableAndCriteria = " , ManagedObject mo, IpAddress ipA, OpManagerObject oo, SnmpInterface si where ipA.PARENTNODE=oo.NAME "+criteria+"AND ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND ipA.NAME IN(SELECT MO.NAME FROM MANAGEDOBJECT MO INNER JOIN LOGICALGROUPTOINTERFACE LGD ON LGD.MOID=MO.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID WHERE LG.GROUPID IN("+additionalGroups[0]+"))AND mo.NAME=si.NAME AND si.PHYSMEDIA in ("+wanInterfaceIds+")";
			}		
			break;
		case 54 :
				// the membership table depends on the type of the selected logical group
				String tableName="LOGICALGROUPTODEVICE";			
				// getGroupType may be called twice with the same id; any type other than interface
				// or group keeps the device table.
				if(LogicalGroupUtil.getInstance().getGroupType(additionalGroups[0]).equalsIgnoreCase("interface")){
				tableName="LOGICALGROUPTOINTERFACE";
				}else if(LogicalGroupUtil.getInstance().getGroupType(additionalGroups[0]).equalsIgnoreCase("group")){
				tableName="LOGICALGROUPTOSUBGROUP";
				}
				// The single ? is the logical group name, bound by case 54.
				tableAndCriteria = " where ELEMENTID in (Select lg.MOID from  LogicalGroup grp,"+tableName+" lg where ELEMENTID=lg.MOID and lg.GROUPID=grp.GROUPID and grp.NAME= ? )";
			break;

		}
		// A customer id other than "0" adds AND mo.SITEID in (id) at the end; "0" means all sites.
		if((customerId!=null) && !customerId.equals("0") && (tableAndCriteria!=null)){
			tableAndCriteria = tableAndCriteria + " AND mo.SITEID in (" + customerId + ")";
		}
		
		return tableAndCriteria;

	}

	/**
	 * The method to return the query for the availability with the passed in time object.
	 *
	 * @return the availability query with the timeObject
	 */
	public Properties getAvailQuery(TimeObject timeObject)
	{
		// Overall availability for all elements selected by the criteria over the period.
		String criteria = "";

		List tablesList = timeObject.tablesList;
		if (tablesList.isEmpty())
		{
			return new Properties();
		}

		criteria = this.getTableAndCriteriaWithPS(timeObject.groupID, timeObject.reportGroup, timeObject.additionalGroups, timeObject.userName, timeObject);

		if (tablesList.size() == 1)
		{
			Properties p = new Properties();
			// One table: AVG of per-row percentages, so each collection row counts once whatever
			// its length.
			String query = "select ROUND(AVG((1-(((ELEMENTDOWN+DEPENDENTUNAVAILABLE+PARENTDOWN)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+.0001)))*100), 3) as avail from " + tablesList.get(0) + criteria + " AND COLLECTIONTIME > '" + timeObject.startTime + "' AND COLLECTIONTIME <= '" + timeObject.endTime + "'";
			p.setProperty("Count", "" + tablesList.size());
			p.setProperty("TempTable", "NO");
			p.setProperty("Query", query);
			NmsLogMgr.OPMMISC.log("Inside AvailabilityQueryGenerator-getAvailQuery(SINGLE TABLE):" + p, 4);
			return p;
		}
		return getAvailQueryFromMultipleTables(timeObject, criteria);
	}

	protected Properties getAvailQueryFromMultipleTables(TimeObject timeObject, String criteria)
	{
		StringBuffer sb = new StringBuffer();
		List tablesList = timeObject.tablesList;
		Iterator it = tablesList.iterator();
		// Each block yields RECCOUNT and the sum of per-row percentages, and the outer level
		// divides their totals. This gives the same mean as AVG over all rows of all tables.
		// Example: 3 rows summing 285 and 1 row at 100 give 385/4 = 96.25.
		String prefix = "select ROUND(((SUM(avail)*1.0)/SUM(RECCOUNT)),3) as availability from (";
		while (it.hasNext())
		{
			sb.append(prefix);
			sb.append("(select count(*) as RECCOUNT,SUM((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as avail from ");
			sb.append(it.next()).append(criteria).append(" AND COLLECTIONTIME > '").append(timeObject.startTime).append("' AND COLLECTIONTIME <= '").append(timeObject.endTime).append("')");
			prefix = " UNION ALL ";
		}
		sb.append(") as AvailPercent");
		Properties p = new Properties();
		p.setProperty("Count", "" + tablesList.size());
		p.setProperty("TempTable", "NO");
		p.setProperty("Query", sb.toString());
		NmsLogMgr.OPMMISC.log("Inside AvailabilityQueryGenerator-getAvailQueryFromMultipleTables:" + p, 4);
		return p;
	}

	/**
	 * Returns the availability query for a single device.
	 * @param timeObject
	 * @param moID
	 * @return
	 */
	public Properties getAvailQuery(TimeObject timeObject, long moID)
	{

		// No criteria are used; the element is chosen by moID alone.
		List tablesList = timeObject.tablesList;
		if (tablesList.isEmpty())
		{
			return new Properties();
		}

		if (tablesList.size() == 1)
		{
			Properties p = new Properties();
			// For one element the states are summed first and the ratio taken once, so longer rows
			// weigh more. Example: rows with down 0/up 3600 and down 900/up 0 give 1 - 900/4500 =
			// 80, where averaging per row would give 50.
			String query = "select ROUND(((1-(((ELEMENTDOWN+DEPENDENTUNAVAILABLE+PARENTDOWN)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+.0001)))*100), 3) as avail from (select SUM(ELEMENTDOWN) as ELEMENTDOWN,SUM(DEPENDENTUNAVAILABLE) as DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) as PARENTDOWN,SUM(UPTIME) as UPTIME from " + tablesList.get(0) + " at where at.ELEMENTID=" + moID + " AND COLLECTIONTIME > '" + timeObject.startTime + "' AND COLLECTIONTIME <= '" + timeObject.endTime + "')as t1";

			p.setProperty("TempTable", "NO");
			p.setProperty("Query", query);
			NmsLogMgr.OPMMISC.log("Inside AvailabilityQueryGenerator-getAvailQuery for a device (SINGLE Table):" + p, 4);
			return p;
		}
		return getAvailQueryFromMultipleTables(timeObject, moID);
	}

	protected Properties getAvailQueryFromMultipleTables(TimeObject timeObject, long moID)
	{
		StringBuffer sb = new StringBuffer();
		List tablesList = timeObject.tablesList;
		Iterator it = tablesList.iterator();
		// Each table contributes summed states; the outer level sums them across tables and then
		// takes one ratio, matching the single-table form.
		String prefix = "select ROUND(((1-(((ELEMENTDOWN+DEPENDENTUNAVAILABLE+PARENTDOWN))*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+PARENTDOWN+UPTIME+.0001))*100), 3) as availability from (select SUM(UPTIME) AS UPTIME,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(ELEMENTDOWN) AS ELEMENTDOWN from(";
		while (it.hasNext())
		{
			sb.append(prefix);
			sb.append("(select sum(ELEMENTDOWN) as ELEMENTDOWN,sum(DEPENDENTUNAVAILABLE) as DEPENDENTUNAVAILABLE,sum(PARENTDOWN) as PARENTDOWN,sum(UPTIME) as UPTIME from ").append(it.next()).append(" at where at.ELEMENTID=").append(moID).append(" AND COLLECTIONTIME > ").append("'" + timeObject.startTime + "'").append(" AND COLLECTIONTIME <= ").append("'" + timeObject.endTime + "')");
			prefix = " UNION ALL ";
		}
		sb.append(")as t1) as AvailPercent");
		Properties p = new Properties();
		p.setProperty("TempTable", "NO");
		p.setProperty("Query", sb.toString());
		NmsLogMgr.OPMMISC.log("Inside AvailabilityQueryGenerator-getAvailQueryFromMultipleTables for a device:" + p, 4);
		return p;
	}

	/**
	 * The method to return the element detail query with the passed in timeobject: the percentage of each
	 * availability state per time interval for the element.
	 *
	 * @param tObj
	 * @return the element detail query with the timeObject
	 */
	public Properties getElementDetailQuery(String elementID, TimeObject tObj)
	{
		List tablesList = tObj.tablesList;
		Properties p = new Properties();
		if (tablesList.isEmpty())
		{
			return p;
		}
		String timeDiff = null;
		// Seconds per bucket: 86400 for Calendar.YEAR, MONTH and DATE (1, 2 and 5), and 3600 for
		// any other unit.
		switch (tObj.timeUnit)
		{
			case 1:
				timeDiff = "86400";
				break;
			case 2:
				timeDiff = "86400";
				break;
			case 5:
				timeDiff = "86400";
				break;
			default:
				timeDiff = "3600";
		}

		if (tablesList.size() == 1)
		{
			p.setProperty("TempTable", "NO");
			p.setProperty("Query", getElementDetailQueryFromSingletable(elementID, tObj, (String) tablesList.get(0), timeDiff));
		}
		else
		{
			p = getElementDetailQueryFromMultipletables(elementID, tObj, timeDiff);
		}
		NmsLogMgr.OPMMISC.log("The getElementDetailQuery in AvailabilityQueryGenerator:" + p, 4);
		return p;
	}

	protected String getElementDetailQueryFromSingletable(String elementID, TimeObject tObj, String tableName, String timeDiff)
	{
		// Each state becomes its share of a full bucket per row, averaged per bucket. ELEMENTDOWN
		// 360 in an hourly row gives 360*100.0/3600 = 10.
		StringBuffer sb = new StringBuffer("select "+ this.getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit)+" as time," +
		                                   "ROUND(AVG(ELEMENTDOWN*100.0/");
		sb.append(timeDiff);
		sb.append("), 3) as down,ROUND(AVG(PARENTDOWN*100.0/");
		sb.append(timeDiff);
		sb.append("), 3) as parentdown,ROUND(AVG(DEPENDENTUNAVAILABLE*100.0/");
		sb.append(timeDiff);
		sb.append("), 3) as depdown,ROUND(AVG(ONHOLD*100.0/");
		sb.append(timeDiff);
		sb.append("), 3) as onhold,ROUND(AVG(ONMAINTENANCE*100.0/");
		sb.append(timeDiff);
		sb.append("), 3) as onmain,ROUND(AVG(NOTMONITORED*100.0/");
		sb.append(timeDiff);
		sb.append("), 3) as notmon,ROUND(AVG(UPTIME*100.0/");
		sb.append(timeDiff);
		sb.append("), 3) as uptime from ").append(tableName+" where ELEMENTID=");
		// elementID is parsed as a long, so only a number is written; a non-number throws
		// NumberFormatException.
		sb.append(Long.parseLong(elementID.trim()));
		sb.append(" AND COLLECTIONTIME > '").append(tObj.startTime).append("' AND COLLECTIONTIME <= '").append(tObj.endTime).append("'");
		sb.append(" GROUP BY ");
		sb.append(this.getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit));
		sb.append(" ORDER BY time");
		return sb.toString();
	}

	protected Properties getElementDetailQueryFromMultipletables(String elementID, TimeObject tObj, String timeDiff)
	{
		Iterator it = tObj.tablesList.iterator();
		Properties p = new Properties();
		p.setProperty("TempTable", "NO");
		// Multi-table percentages divide the summed state by RECCOUNT times the bucket length,
		// which equals averaging per row. Two hourly rows with 360 and 0 down give
		// 360*100/(2*3600) = 5.
		StringBuffer mainQuery = new StringBuffer("select time,ROUND((SUM(down)*100.0)/(SUM(RECCOUNT)*").append(timeDiff).append("),3) as downpercent,ROUND((SUM(parentdown)*100.0)/(SUM(RECCOUNT)*").append(timeDiff).append("),3) as parentdownpercent,ROUND((SUM(depdown)*100.0)/(SUM(RECCOUNT)*").append(timeDiff).append("),3) as depdownpercent,ROUND((SUM(onhold)*100.0)/(SUM(RECCOUNT)*").append(timeDiff).append("),3) as onholdpercent,ROUND((SUM(onmain)*100.0)/(SUM(RECCOUNT)*").append(timeDiff).append("),3) as onmainpercent,ROUND((SUM(notmon)*100.0)/(SUM(RECCOUNT)*").append(timeDiff).append("),3) as notmonpercent,ROUND((SUM(uptime)*100.0)/(SUM(RECCOUNT)*").append(timeDiff).append("),3) as uppercent from (");
		// $tableName is replaced by each table name in turn
		StringBuffer recurringPart = new StringBuffer(" (select "+ this.getGroupByExpression(null, "COLLECTIONTIME", tObj.timeUnit)+" as time,count(*) as RECCOUNT,SUM(ELEMENTDOWN) as down,SUM(PARENTDOWN) as parentdown,SUM(DEPENDENTUNAVAILABLE) as depdown,SUM(ONHOLD) as onhold,SUM(ONMAINTENANCE) as onmain,SUM(NOTMONITORED) as notmon,SUM(UPTIME) as uptime from $tableName where ELEMENTID=");
		recurringPart.append(Long.parseLong(elementID.trim()));
		// Passing "$tableName" as the table prefix yields $tableName.COLLECTIONTIME in the GROUP
		// BY, which is replaced with each real name along with the FROM.
		recurringPart.append(" AND COLLECTIONTIME > '").append(tObj.startTime).append("' AND COLLECTIONTIME <= '").append(tObj.endTime).append("' GROUP BY ").append(this.getGroupByExpression("$tableName", "COLLECTIONTIME", tObj.timeUnit)).append(" )");
		mainQuery.append(recurringPart);
		mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", (String) it.next()));
		while (it.hasNext())
		{
			mainQuery.append(" UNION ALL ");
			mainQuery.append(recurringPart);
			mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", (String) it.next()));
		}
		mainQuery.append(") as ELEMENTVAILTABLE GROUP BY time ORDER BY time");
		p.setProperty("Query", mainQuery.toString());
		return p;
	}

	/**
	 * The method to return the query for the availaibility percent with the passed in time object.
	 * This is same as getAvailQuery() except is used to return the availability percentage for the element mentioned by the pareameter give.
	 *
	 * @param moId the mo id for whom we wish to get the availablity percent
	 * @param tObj the timeObject
	 * @return the availabilty percent query with the timeObject
	 */
	public Properties getAvailPercentQuery(long moId, TimeObject tObj)
	{
		// Shares of each state for one element over the period, one row for all tables.
		List tablesList = tObj.tablesList;
		Properties p = new Properties();
		if (tablesList.isEmpty())
		{
			return p;
		}
		getTableAndCriteriaWithPS(tObj.groupID, tObj.reportGroup, tObj.additionalGroups, tObj.userName, tObj);
		String timeDiff = null;
		// timeDiff is 86400 for the year, month and date units; otherwise it is the span in
		// seconds plus 3600. Example: a 24-hour span gives 86400 + 3600 = 90000.
		switch (tObj.timeUnit)
		{
			case 1:
				timeDiff = "86400";
				break;
			case 2:
				timeDiff = "86400";
				break;
			case 5:
				timeDiff = "86400";
				break;
			default:
				long totalTime = (tObj.endTime.getTime() - tObj.startTime.getTime()) / 1000 + 3600;
				timeDiff = String.valueOf(totalTime);
		}
		if (tablesList.size() == 1)
		{
			p.setProperty("TempTable", "NO");
			p.setProperty("Query", getAvailPercentQueryFromSingletable(moId, tObj, (String) tablesList.get(0), timeDiff));
		}
		else
		{
			p = getAvailPercentQueryFromMultipletables(moId, tObj, timeDiff);
		}
		p.setProperty("Count", "" + tablesList.size());
		NmsLogMgr.OPMMISC.log("The query in AvailabilityQueryGenerator-getAvailPercentQuery::" + p, 4);
		return p;

	}

	/**
	 * Builds the query for today's availability of the element; the $VARIABLE(...) placeholders
	 * are filled in by replaceQueryWithVariables.
	 */
	public String getTodayAvailQuery(long moId, ArrayList targetTable)
	{
		// Each state is built from three parts, in seconds. First, an open state's time since the
		// later of its start and the start of the hour. Second, the hourly temp table DURATION.
		// Third, the summed data-table value between 01:00 and the hour start. Example: with the
		// hour at 10:00 and now 10:20, down since 10:05 gives 900 seconds, and down since 09:30 is
		// clipped to 10:00, giving 1200. UPTIME is summed uptime plus the seconds elapsed this
		// hour, minus every other state.
		StringBuffer query = new StringBuffer("select AVG((CASE WHEN dts.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN dts.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN dts.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tdh.DURATION > 0 THEN tdh.DURATION ELSE 0 END))+(CASE WHEN SUM(eah.ELEMENTDOWN) > 0 THEN SUM(eah.ELEMENTDOWN) ELSE 0 END) as ELEMENTDOWN, AVG((CASE WHEN dds.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN dds.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN dds.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tddh.DURATION > 0 THEN tddh.DURATION ELSE 0 END))+(CASE WHEN SUM(eah.DEPENDENTUNAVAILABLE) > 0 THEN SUM(eah.DEPENDENTUNAVAILABLE) ELSE 0 END) as DEPENDENTUNAVAILABLE, AVG((CASE WHEN ohs.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN ohs.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN ohs.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN toh.DURATION > 0 THEN toh.DURATION ELSE 0 END))+(CASE WHEN SUM(eah.ONHOLD) > 0 THEN SUM(eah.ONHOLD) ELSE 0 END) as ONHOLD, AVG((CASE WHEN oms.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN oms.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN oms.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tomh.DURATION > 0 THEN tomh.DURATION ELSE 0 END))+(CASE WHEN SUM(eah.ONMAINTENANCE) > 0 THEN SUM(eah.ONMAINTENANCE) ELSE 0 END) as ONMAINTENANCE, AVG((CASE WHEN pds.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN pds.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN pds.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tpdh.DURATION > 0 THEN tpdh.DURATION ELSE 0 END)) +(CASE WHEN SUM(eah.PARENTDOWN) > 0 THEN SUM(eah.PARENTDOWN) ELSE 0 END) as PARENTDOWN, AVG(CASE WHEN tnmh.DURATION > 0 THEN tnmh.DURATION ELSE 0 END)+(CASE WHEN SUM(eah.NOTMONITORED) > 0 THEN SUM(eah.NOTMONITORED) ELSE 0 END) as NOTMONITORED, (((CASE WHEN SUM(eah.UPTIME) > 0 THEN SUM(eah.UPTIME) ELSE 0 END)+($VARIABLE(CURRENT_TIME) - $VARIABLE(START_OF_HOURTIME))/1000) - AVG((CASE WHEN dts.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN dts.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN dts.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tdh.DURATION > 0 THEN tdh.DURATION ELSE 0 END)+(CASE WHEN dds.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN dds.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN dds.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tddh.DURATION > 0 THEN tddh.DURATION ELSE 0 END)+(CASE WHEN ohs.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN ohs.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN ohs.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN toh.DURATION > 0 THEN toh.DURATION ELSE 0 END)+(CASE WHEN oms.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN oms.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN oms.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tomh.DURATION > 0 THEN tomh.DURATION ELSE 0 END)+(CASE WHEN pds.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN pds.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN pds.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tpdh.DURATION > 0 THEN tpdh.DURATION ELSE 0 END)+(CASE WHEN tnmh.DURATION > 0 THEN tnmh.DURATION ELSE 0 END))) as UPTIME FROM AvailabilityElementID as ae LEFT JOIN DownTimeStart as dts ON dts.ELEMENTID='$VARIABLE(ELEMENTID)' LEFT JOIN $VARIABLE(TempDownTimeHourly) as tdh ON tdh.ELEMENTID='$VARIABLE(ELEMENTID)' AND tdh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN DependentUnavailableStart as dds ON dds.ELEMENTID='$VARIABLE(ELEMENTID)' LEFT JOIN $VARIABLE(TempDependentUnavailableHourly) as tddh ON tddh.ELEMENTID='$VARIABLE(ELEMENTID)' AND tddh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN OnHoldStart as ohs ON ohs.ELEMENTID='$VARIABLE(ELEMENTID)' LEFT JOIN $VARIABLE(TempOnHoldHourly) as toh ON toh.ELEMENTID='$VARIABLE(ELEMENTID)' AND toh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN MaintenanceStart as oms ON oms.ELEMENTID='$VARIABLE(ELEMENTID)' LEFT JOIN $VARIABLE(TempOnMaintenanceHourly) as tomh ON tomh.ELEMENTID='$VARIABLE(ELEMENTID)' AND tomh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN ParentDownStart as pds ON pds.ELEMENTID='$VARIABLE(ELEMENTID)' LEFT JOIN $VARIABLE(TempParentDownHourly) as tpdh ON tpdh.ELEMENTID='$VARIABLE(ELEMENTID)' AND tpdh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN $VARIABLE(TempNotMonitoredHourly) as tnmh ON tnmh.ELEMENTID='$VARIABLE(ELEMENTID)' AND tnmh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN (");
		Iterator it = targetTable.iterator();
		// The first flag puts UNION ALL only between tables, never before the first.
		boolean first = true;
		while (it.hasNext())
		{
			if (!first)
			{
				query.append(" UNION ALL ");
			}
			// Every data table is filtered to the element, with the id written as a quoted
			// literal.
			query.append(" select * from " + (String) it.next() + " where ELEMENTID='$VARIABLE(ELEMENTID)'");
			first = false;
		}
		// Data rows count when stamped after HOUR_AND_DAY (01:00 today) and no later than the
		// start of the current hour, so the open hour comes from the start and temp tables
		// instead.
		query.append(") as eah ON eah.ELEMENTID='$VARIABLE(ELEMENTID)' AND eah.COLLECTIONTIME > '$VARIABLE(HOUR_AND_DAY)' AND COLLECTIONTIME <=  '$VARIABLE(START_OF_HOUR)' INNER JOIN AvailabilityElementID as aeid ON aeid.ELEMENTID='$VARIABLE(ELEMENTID)' AND ae.ELEMENTID='$VARIABLE(ELEMENTID)'");
		// Every $VARIABLE(...) is filled before the text is returned.
		query = new StringBuffer(replaceQueryWithVariables(moId, query.toString()));
		return query.toString();
	}

    /**
     * Replaces every $VARIABLE(name) in the query with the matching value for the current hour
     * and the hourly temp tables of the given element.
     */
    private String replaceQueryWithVariables(long moId,String query){
    	// Values filled in: START_OF_HOUR and HOUR_AND_DAY as timestamp text, START_OF_HOURTIME
    	// and CURRENT_TIME in milliseconds, the six hourly temp tables, and the element id. Any
    	// exception is printed and null is returned.
    	try {
    		String[] hourlyDataTables = {
    				"TempDownTimeHourly",
    				"TempDependentUnavailableHourly",
    				"TempOnHoldHourly",
    				"TempOnMaintenanceHourly",
    				"TempParentDownHourly",
    				"TempNotMonitoredHourly"
    		};
    		// Looks up, for this element and the current hour, the tables holding each hourly
    		// state.
    		LinkedHashMap tables = (LinkedHashMap) AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(moId, new Long(getRoundHour(0l).getTime()),new Long(getRoundHour(3600000L).getTime()), hourlyDataTables);
    		Timestamp curTime = getRoundHour(0l);
    		Timestamp startTime = (Timestamp)curTime.clone();
    		// HOUR_AND_DAY is today at 01:00; minutes and seconds are already zero from
    		// getRoundHour.
    		startTime.setHours(1);
    		Timestamp endTime = getRoundHour(3600000L);
    		Properties teReplacePrp = new Properties();
            teReplacePrp.setProperty("START_OF_HOUR", curTime.toString());
            teReplacePrp.setProperty("START_OF_HOURTIME", Long.toString(curTime.getTime()));
            teReplacePrp.setProperty("CURRENT_TIME", Long.toString(System.currentTimeMillis()));
            teReplacePrp.setProperty("END_OF_HOUR", endTime.toString());
            teReplacePrp.setProperty("HOUR_AND_DAY", startTime.toString());
            
            // Only the first table per state is used; an empty list throws, and the method then
            // returns null.
            teReplacePrp.setProperty("TempDownTimeHourly", (String)(((ArrayList)tables.get("TempDownTimeHourly")).get(0)));
            teReplacePrp.setProperty("TempDependentUnavailableHourly", (String)((ArrayList)tables.get("TempDependentUnavailableHourly")).get(0));
            teReplacePrp.setProperty("TempOnHoldHourly", (String)((ArrayList)tables.get("TempOnHoldHourly")).get(0));
            teReplacePrp.setProperty("TempOnMaintenanceHourly", (String)((ArrayList)tables.get("TempOnMaintenanceHourly")).get(0));
            teReplacePrp.setProperty("TempParentDownHourly", (String)((ArrayList)tables.get("TempParentDownHourly")).get(0));
            teReplacePrp.setProperty("TempNotMonitoredHourly", (String)((ArrayList)tables.get("TempNotMonitoredHourly")).get(0));
            teReplacePrp.setProperty("ELEMENTID", String.valueOf(moId));
            
            // Finds each $VARIABLE(name), where the name may hold letters, digits, underscores and
            // dots. Each find replaces every occurrence of that name in the current text while the
            // matcher keeps walking the original text, so a repeated name is simply replaced
            // again. A name without a value makes replaceAll throw NullPointerException, which the
            // catch turns into null.
            Pattern testPattern = Pattern.compile("[$]VARIABLE\\(([\\w\\.]*)\\)");
            Matcher matcher = testPattern.matcher(query);
            while(matcher.find())
            {
            	String replaceVar = matcher.group(1);
            	query = Pattern.compile("[$]VARIABLE\\("+replaceVar+"\\)").matcher(query).replaceAll(teReplacePrp.getProperty(replaceVar));
            }
    		return query;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

    
    }

    /**
     * Current time truncated to the hour, plus an offset in milliseconds: at 10:37:12, offset 0
     * gives 10:00:00 and offset 3600000 gives 11:00:00. The hour follows the default Calendar time
     * zone.
     */
    private Timestamp getRoundHour(long time){
    	Calendar cal = Calendar.getInstance();
    	cal.set(Calendar.MINUTE,0);
    	cal.set(Calendar.SECOND,0);
    	cal.set(Calendar.MILLISECOND,0);
		Timestamp currTime = new OpManagerTimeStamp(cal.getTimeInMillis()+time);
		currTime.setNanos(0);
		return currTime;
    }

    /**
     * Previous whole hour of the given time: 10:37 gives 09:00, and 00:15 gives 23:00 of the
     * previous day, because Calendar is lenient by default.
     */
    private long getPrevHour(long time){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY,cal.get(Calendar.HOUR_OF_DAY)-1); 
    	cal.set(Calendar.MINUTE,0);
    	cal.set(Calendar.SECOND,0);
    	cal.set(Calendar.MILLISECOND,0);
		return cal.getTimeInMillis();
    }

    /**
	 * Update the Time Query with unspecified View & Group.
	 * @param timeQuery
	 * @param categoryName
	 * @param objName
	 * @param viewId
	 * @return updated TimeObject containing the view or group.
	 */
	public TimeObject updateTimeQuery(TimeObject timeQuery,String categoryName,String objName,String viewId){
	    // Same as the five-argument form with siteView "false".
	    return updateTimeQuery(timeQuery, categoryName, objName, viewId,"false");
	}

    /**
     * Changes the TimeObject only when categoryName is null. objName wins first, then a siteView
     * of exactly "true", then the view name Failed_Objects_Map.netmap; any other view falls to
     * group 19. Every branch sets reportGroup 12, which getInfrastructureSuffixWithPS reads as no
     * category filter.
     */
    public TimeObject updateTimeQuery(TimeObject timeQuery, String categoryName, String objName,String viewId,String siteView) {
        if(categoryName==null){
            if(objName!=null){
                timeQuery.groupID=21;
                timeQuery.additionalGroups=new String[]{objName};
                timeQuery.reportGroup="12";
            }else if(siteView!=null&&!siteView.equals("")&&!siteView.equalsIgnoreCase("null")&&siteView.equals("true")){//No I18N
            	timeQuery.groupID=27;
                timeQuery.reportGroup="12";
                timeQuery.additionalGroups=new String[]{viewId};
            }else if(viewId.equalsIgnoreCase("Failed_Objects_Map.netmap")){
                timeQuery.groupID=26;
                timeQuery.reportGroup="12";
                timeQuery.additionalGroups=new String[]{viewId};
            }else{
                timeQuery.groupID=19;
                timeQuery.reportGroup="12";
                timeQuery.additionalGroups=new String[]{viewId};
            }
        }
        return timeQuery;
    }
    
    /**
     * Builds a TimeObject for a custom period. The bucket unit, label format and table follow the
     * span, the subtitle comes from a resource string, and the table list is looked up for the
     * period.
     */
    public TimeObject constructCustomTimeQuery(Date dt1, Date dt2,
			String reportGroup) {
	TimeObject toRet=new TimeObject();
    Timestamp endTime;
    Timestamp startTime;
	long startTimeIs = dt1.getTime();
    long endTimeIs = dt2.getTime();
    startTime = new OpManagerTimeStamp(startTimeIs);
    endTime=new OpManagerTimeStamp(endTimeIs);
    String formattedST=ReportUtil.getInstance().formatDefaultTime(startTime); 
    String formattedET=ReportUtil.getInstance().formatDefaultTime(endTime);
    Object[] args={formattedST,formattedET};
    // The subtitle formats both times with the report's default format into the customperiod
    // message.
    String timeLabel=MessageFormat.format(NmsUtil.GetString("webclient.availreport.timeframe.customperiod"),args);
    long ONE_DAY_IN_MILLI_SECONDS = 86400000L;
	long SEVEN_DAYS_IN_MILLI_SECONDS = ONE_DAY_IN_MILLI_SECONDS * 7;
	long MONTH_IN_MILLI_SECONDS = ONE_DAY_IN_MILLI_SECONDS * 31 ;	//No I18N
	long YEAR_IN_MILLI_SECONDS = ONE_DAY_IN_MILLI_SECONDS * 365 ;
	// Age limit of hourly data, read from the data management settings; it decides between the
	// hourly and daily tables below.
	long HOURLY_CLEANUPINTERVAL=DataMgmtHandler.getInstance().getCleanupInterval(2);
	long timeDiff = (endTimeIs-startTimeIs);
	// Up to one day: hourly buckets. Under seven days: daily buckets labelled by weekday. Under 31
	// days: month buckets when the period crosses a month and either the end day is not before the
	// start day or the months are two apart; otherwise daily by date. Under 365 days: months;
	// longer: years.
	if(timeDiff<=ONE_DAY_IN_MILLI_SECONDS){
         toRet.timeUnit=Calendar.HOUR_OF_DAY;
	}
	 else if(timeDiff < SEVEN_DAYS_IN_MILLI_SECONDS){
		toRet.timeFormat="EEE";	//No i18N
		toRet.xAxisLabel="Time (day)";	//No I18N
		toRet.reportPeriod=2;
		toRet.tableName="ElementAvailabilityDaily";	//No I18N
          toRet.timeUnit=Calendar.DATE;}
	 else if(timeDiff < MONTH_IN_MILLI_SECONDS ){ 
		// Example: a 28-day span from the 1st of one month to the 1st of the next crosses a month
		// with 1 <= 1, so it is bucketed by month. The 20th to the 10th of the next month stays
		// daily.
		if(endTime.getMonth()!=startTime.getMonth() && ((startTime.getDate()<=endTime.getDate()|| ((endTime.getMonth()-startTime.getMonth())==2)))){
			toRet.timeFormat="MMM";	//No i18N
			toRet.timeUnit=Calendar.MONTH;
			toRet.tableName="ElementAvailabilityDaily";	//No I18N
			toRet.xAxisLabel="Time (month)";	//No I18N
		}else{
			toRet.timeFormat="dd";	//No i18N
			toRet.xAxisLabel="Time (date)";	//No I18N
			toRet.reportPeriod=3;
			toRet.tableName="ElementAvailabilityDaily";	//No I18N
           toRet.timeUnit=Calendar.DATE;
		}

	}else if (timeDiff < YEAR_IN_MILLI_SECONDS ){ 
		toRet.timeFormat="MMM";	//No i18N
		toRet.timeUnit=Calendar.MONTH;
		toRet.tableName="ElementAvailabilityDaily";	//No I18N
		toRet.xAxisLabel="Time (month)";	//No I18N
	}else{
		toRet.timeFormat="yyyy";	//No i18N
		toRet.timeUnit=Calendar.YEAR;
		toRet.tableName="ElementAvailabilityDaily";	//No I18N
		toRet.xAxisLabel="Time (Year)";	//No I18N
	}
	    toRet.startTime=startTime;
	    toRet.endTime=endTime;
	    toRet.subTitle=timeLabel;
	    // When the start is more recent than the hourly retention, the hourly table is used and
	    // the bounds stay. Otherwise the daily table is used and both bounds move to 23:59:59 of
	    // the previous day, changing the Timestamp objects in place.
	    long custimeDiff = System.currentTimeMillis()-startTimeIs;
	    if(custimeDiff<HOURLY_CLEANUPINTERVAL){
		toRet.tableName="ElementAvailabilityHourly";
	    }else{
		toRet.tableName="ElementAvailabilityDaily";
		startTime.setDate(startTime.getDate()-1);
		startTime.setHours(23);
		startTime.setMinutes(59);
		startTime.setSeconds(59);
		startTime.setNanos(99999999);
		toRet.startTime=startTime;
		endTime.setDate(endTime.getDate()-1);
		endTime.setHours(23);
		endTime.setMinutes(59);
		endTime.setSeconds(59);
		endTime.setNanos(99999999);
		toRet.endTime=endTime;
	    }
	    // The list is looked up with the millisecond values captured before any bound shift.
	    toRet.tablesList=AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(new Long(startTimeIs),new Long(endTimeIs),toRet.tableName);
	    toRet.reportGroup=reportGroup;
	    return toRet;
	}
    
    /**
	 * Get Average Availability Query From Single values Table
	 * @param tObj
	 * @param tableName	
	 * @param criteria
	 * @return query
	 */
    protected String getAverageQueryFromSingletable(TimeObject tObj, String tableName, String criteria) {
		// Mean per-row availability per time bucket from one table, with the business-hour and
		// excluded-day conditions.
		StringBuffer sb = new StringBuffer("select "+getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit)+" as time,ROUND(AVG((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as down from "+tableName);
		sb.append(criteria);
		sb.append(" AND COLLECTIONTIME > '");
		sb.append(tObj.startTime);
		sb.append("' AND COLLECTIONTIME <= '");
		sb.append(tObj.endTime);
		sb.append("' ");
		sb.append(getBusinesshourQuery(tObj, "COLLECTIONTIME"));
		if(tObj.params != null && tObj.params.parameterMap != null && tObj.params.parameterMap.get("excludedDays") != null) {
			sb.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
		}
		sb.append(" GROUP BY ");
		sb.append(getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit));
		sb.append(" ORDER BY time");
		return sb.toString();
	}
    
    /**
     * Get Average Availability Query From multiple values Table
     * @param tObj
     * @param criteria
     * @return properties holding the query
     */
    protected Properties getAverageQueryFromMultipletables(TimeObject tObj, String criteria) {
		Iterator it = tObj.tablesList.iterator();
		Properties p = new Properties();
		p.setProperty("TempTable", "NO");
		// The outer level divides summed percentages by summed rows per bucket, so each collection
		// row weighs the same across tables. A bucket with 190 over 2 rows in one table and 80
		// over 1 row in another gives 270/3 = 90.
		StringBuffer mainQuery = new StringBuffer("select time,ROUND((SUM(down)/SUM(RECCOUNT)),3) from (");
		StringBuffer recurringPart = new StringBuffer(" (select "+getGroupByExpression(null, "COLLECTIONTIME", tObj.timeUnit)+" as time,count(*) as RECCOUNT,SUM((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as down from $tableName ");
		recurringPart.append(criteria);
		recurringPart.append(" AND COLLECTIONTIME > '");
		recurringPart.append(tObj.startTime);
		recurringPart.append("' AND COLLECTIONTIME <= '");
		recurringPart.append(tObj.endTime);
		recurringPart.append("' ");
		recurringPart.append(getBusinesshourQuery(tObj, "COLLECTIONTIME"));
		if(tObj.params != null && tObj.params.parameterMap != null && tObj.params.parameterMap.get("excludedDays") != null) {
			recurringPart.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
		}
		recurringPart.append(" GROUP BY ");
		// The "$tableName" prefix in the GROUP BY is replaced together with the FROM.
		recurringPart.append(getGroupByExpression("$tableName", "COLLECTIONTIME", tObj.timeUnit));		
		recurringPart.append(")");
		mainQuery.append(recurringPart);
		mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", (String)it.next()));		
		while(it.hasNext()) {
			mainQuery.append(" UNION ALL ");
			mainQuery.append(recurringPart);			
			mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", (String)it.next()));			
		}
		mainQuery.append(") as AVGAVAILTABLE ");
		mainQuery.append(" GROUP BY time ORDER BY time");
		p.setProperty("Query", mainQuery.toString());
		return p;
	}
    
    /**
     * Get count of Distribution Availability from Single values Table
     * @param tObj
     * @param tableName 
     * @param criteria
     * @return query
     */    
    protected String getDistributionCountQueryFromSingletable(TimeObject tObj, String tableName, String criteria) {
		// Counts collection rows per bucket for one table; the count column carries no alias.
		StringBuffer sb = new StringBuffer("select "+getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit)+",count(*) from "+tableName);
		sb.append(criteria);
		sb.append(" AND COLLECTIONTIME > '");
		sb.append(tObj.startTime);
		sb.append("' AND COLLECTIONTIME <= '");
		sb.append(tObj.endTime);
		sb.append("' ");
		sb.append(getBusinesshourQuery(tObj, "COLLECTIONTIME"));
		if(tObj.params != null && tObj.params.parameterMap != null && tObj.params.parameterMap.get("excludedDays") != null) {
			sb.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
		}
		sb.append(" GROUP BY ");
		sb.append(getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit));
		return sb.toString();
	} 
    
    /**
     * Get count of Distribution Availability from multiple values Table
     * @param tObj
     * @param criteria
     * @return properties holding the query
     */    
    protected Properties getDistributionCountQueryFromMultipletables(TimeObject tObj, String criteria) {
		Iterator it = tObj.tablesList.iterator();
		Properties p = new Properties();
		p.setProperty("TempTable", "NO");
		StringBuffer mainQuery = new StringBuffer("select time,SUM(RECCOUNT) from (");
		// Each block counts rows per bucket as RECCOUNT; the outer level sums them per bucket and
		// sorts by bucket.
		StringBuffer sb = new StringBuffer(" (select "+getGroupByExpression(null, "COLLECTIONTIME", tObj.timeUnit)+" as time,count(*) as RECCOUNT from $tableName ");
		sb.append(criteria);
		sb.append(" AND COLLECTIONTIME > '");
		sb.append(tObj.startTime);
		sb.append("' AND COLLECTIONTIME <= '");
		sb.append(tObj.endTime);
		sb.append("' ");
		sb.append(getBusinesshourQuery(tObj, "COLLECTIONTIME"));
		if(tObj.params != null && tObj.params.parameterMap != null && tObj.params.parameterMap.get("excludedDays") != null) {
			sb.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
		}
		sb.append(" GROUP BY ");
		sb.append(getGroupByExpression("$tableName", "COLLECTIONTIME", tObj.timeUnit));	
		sb.append(")");
		mainQuery.append(sb);
		mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", (String)it.next()));
		while(it.hasNext()) {
			mainQuery.append(" UNION ALL ");
			mainQuery.append(sb);			
			mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", (String)it.next()));			
		}
		mainQuery.append(") as DISTCOUNTTABLE GROUP BY time ORDER BY time");
		p.setProperty("Query", mainQuery.toString());
		return p;
	} 
    
    /**
     * Get Availability Percentage Query From Single values Table
     * @param moId
     * @param tObj
     * @param tableName 
     * @param timeDiff
     * @return query
     */
    protected String getAvailPercentQueryFromSingletable(long moId, TimeObject tObj, String tableName, String timeDiff) {
		// Each state as a share of all seven states per row, averaged with AVG. Example: a row
		// with UPTIME 3240, ELEMENTDOWN 360 and the rest 0 gives uptime 90 and down 10.
		StringBuffer sb = new StringBuffer("select ROUND(AVG(((((ELEMENTDOWN)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED+.0001)))*100), 3) as down,");
		sb.append("ROUND(AVG(((((PARENTDOWN)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED+.0001)))*100), 3) as parentdown,");
		sb.append("ROUND(AVG(((((DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED+.0001)))*100), 3) as depdown,");
		sb.append("ROUND(AVG(((((ONHOLD)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED+.0001)))*100), 3) as onhold,");
		sb.append("ROUND(AVG(((((ONMAINTENANCE)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED+.0001)))*100), 3) as onmain,");
		sb.append("ROUND(AVG(((((NOTMONITORED)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED+.0001)))*100), 3) as notmon,");
		sb.append("ROUND(AVG(((((UPTIME)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED+.0001)))*100), 3) as uptime ");
		sb.append("from "+tableName+" where ELEMENTID=");
		sb.append(moId);
		sb.append(" AND COLLECTIONTIME > '");
		sb.append(tObj.startTime);
		sb.append("' AND COLLECTIONTIME <= '");
		sb.append(tObj.endTime);
		sb.append("'");
		// The time-window condition is appended only when params.time.timeWindow is true, so
		// params.time must be set whenever params is.
		if(tObj.params != null && tObj.params.time.timeWindow) {
			sb.append(" AND ");
			sb.append(ReportUtil.getAvlTimeWindowBlock(tObj.params, "COLLECTIONTIME", PureServerUtils.getDatabaseName()));
		}
		return sb.toString();
	} 
    
    /**
     * Get Availability Percentage Query From multiple values Table
     * @param moId
     * @param tObj
     * @param timeDiff
     * @return properties holding the query
     */
    protected Properties getAvailPercentQueryFromMultipletables(long moId, TimeObject tObj, String timeDiff) {
		Iterator it = tObj.tablesList.iterator();
		Properties p = new Properties();
		p.setProperty("TempTable", "NO");
		// Sums each state and the total across tables, then divides once, so long rows weigh more
		// than in the single-table AVG form. Example: rows totalling 3600 with 360 down and 900
		// with 900 down give 1260*100/4500 = 28.
		StringBuffer mainQuery = new StringBuffer("select ROUND((SUM(down)*100.0)/SUM(totaltime),3) as downpercent,ROUND((SUM(parentdown)*100.0)/SUM(totaltime),3) as parentdownpercent,ROUND((SUM(depdown)*100.0)/SUM(totaltime),3) as depdownpercent,ROUND((SUM(onhold)*100.0)/SUM(totaltime),3) as onholdpercent,ROUND((SUM(onmain)*100.0)/SUM(totaltime),3) as onmainpercent,ROUND((SUM(notmon)*100.0)/SUM(totaltime),3) as notmonpercent,ROUND((SUM(uptime)*100.0)/SUM(totaltime),3) as uppercent from (");
		StringBuffer recurringPart = new StringBuffer(" (select count(*) as RECCOUNT,SUM(ELEMENTDOWN) as down,SUM(PARENTDOWN) as parentdown,SUM(DEPENDENTUNAVAILABLE) as depdown,SUM(ONHOLD) as onhold,SUM(ONMAINTENANCE) as onmain,SUM(NOTMONITORED) as notmon,SUM(UPTIME) as uptime,SUM(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED) as totaltime  from $tableName where ELEMENTID=");
		recurringPart.append(moId);
		recurringPart.append(" AND COLLECTIONTIME > '");
		recurringPart.append(tObj.startTime);
		recurringPart.append("' AND COLLECTIONTIME <= '");
		recurringPart.append(tObj.endTime);
		recurringPart.append("'");
		if(tObj.params != null && tObj.params.time.timeWindow) {
			recurringPart.append(" AND ");
			recurringPart.append(ReportUtil.getAvlTimeWindowBlock(tObj.params, "COLLECTIONTIME", PureServerUtils.getDatabaseName()));
		}
		recurringPart.append(")");
		mainQuery.append(recurringPart);		
		mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", (String)it.next()));
		while(it.hasNext()) {
			mainQuery.append(" UNION ALL ");
			mainQuery.append(recurringPart);						
			mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", (String)it.next()));			
		}
		mainQuery.append(") as AVAILPERCENTTABLE ");
		p.setProperty("Query", mainQuery.toString());
		return p;
	} 


	/**
	 * Returns an empty string unless the business-hour flag is "true", otherwise " AND " plus the
	 * business-hour condition on the hour that colname, stamped at its end, closes. As a side
	 * effect, a request flag of "true" is copied into params.parameterMap, so later calls see it
	 * even without the request.
	 */
	protected String getBusinesshourQuery(TimeObject tObj,String colname){
    	StringBuilder queryBuf = new StringBuilder("");
    	if(tObj == null || tObj.params == null) return queryBuf.toString();

    	if(tObj.params.parameterMap == null) tObj.params.parameterMap = new HashMap();

    	// A request flag of true is copied into parameterMap before the map is tested.
    	if(tObj.params.request != null && tObj.params.request.getParameter("isBusinessHour") != null && tObj.params.request.getParameter("isBusinessHour").equals("true"))
    		tObj.params.parameterMap.put("isBusinessHour","true");

    	if(tObj.params.parameterMap.get("isBusinessHour") != null && tObj.params.parameterMap.get("isBusinessHour").equals("true")){
    		String businessHourQuery = " AND ";
    		// The rule id comes from params when set, else from the request parameter
    		// businessRuleID, and is looked up in ReportUtil.businessHour. The condition is built
    		// on the hour-start form of colname.
    		if(tObj.params.businessRuleID != null){
    			businessHourQuery = businessHourQuery + BusinessHoursInReport.getBusinessConditionQuery(ReportUtil.businessHour.get(tObj.params.businessRuleID),BusinessHoursInReport.getHourStartOf(colname));
    		}else{
    			String businessRuleID=tObj.params.request.getParameter("businessRuleID");
    			businessHourQuery = businessHourQuery + BusinessHoursInReport.getBusinessConditionQuery(ReportUtil.businessHour.get(businessRuleID),BusinessHoursInReport.getHourStartOf(colname));
    		}
			queryBuf.append(" ");
			queryBuf.append(businessHourQuery);
    	}
		return queryBuf.toString();
	}

	/**
	 * Returns the bucket expression for colName: DATE_FORMAT on MySQL and to_char on PostgreSQL.
	 * The format is keyed by Calendar unit (11 or 10 hours, 7 or 5 days, 2 months, 1 years) and
	 * zeroes every smaller field. Example: MySQL, table ElementAvailabilityHourly, unit 11 gives
	 * DATE_FORMAT(ElementAvailabilityHourly.COLLECTIONTIME,'%Y-%m-%d %H:00:00.000000000'). A null
	 * table leaves the column unqualified.
	 */
	protected String getGroupByExpression(String table, String colName, int rint)
	{
		String groupByExpression=null;
		String dbType = PureServerUtils.getDatabaseName();
		String postFunc = "";
		if(dbType.equalsIgnoreCase("MYSQL")){
			if(rint == 11 || rint == 10){
				groupByExpression="%Y-%m-%d %H:00:00.000000000";
			}else if(rint == 7 || rint == 5){
				groupByExpression = "%Y-%m-%d 00:00:00.000000000";
			}else if(rint == 2){
				groupByExpression="%Y-%m-01 00:00:00.000000000";
			}else if( rint == 1){
				groupByExpression="%Y-01-01 00:00:00.000000000";
			}
			postFunc = " DATE_FORMAT(";
		}
		else if(dbType.equalsIgnoreCase("POSTGRESQL")){
			if(rint == 11 || rint == 10){
				groupByExpression="YYYY-MM-DD HH24:00:00.000000000";
			}else if(rint == 7 || rint == 5){
				groupByExpression = "YYYY-MM-DD 00:00:00.000000000";
			}else if(rint == 2){
				groupByExpression="YYYY-MM-01 00:00:00.000000000";
			}else if( rint == 1){
				groupByExpression="YYYY-01-01 00:00:00.000000000";
			}
			postFunc = " to_char(";
		}
		String preFunc = postFunc + (table != null ? table + "." : "" ) + colName + ",";
		String postExp = "'"+groupByExpression+"')";
		return preFunc+postExp;
	}

	/**
	 * Looks up the DownTime and DependentUnavailable table lists for the period in one call, then
	 * builds the outage query. An empty data-table list gives an empty Properties.
	 */
	public Properties getAvailoutageQuery(ReportParams params,TimeObject tobj)
	{
		List tablelist=tobj.tablesList;
		ArrayList downtimetable=new ArrayList();
		ArrayList dependenttable=new ArrayList();
		String[] tablecolumn={"DownTime","DependentUnavailable"};
		LinkedHashMap historyMap = (LinkedHashMap)AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(new Long(tobj.startTime.getTime()),new Long(tobj.endTime.getTime()),tablecolumn );
		Iterator iter = historyMap.keySet().iterator();

		while(iter.hasNext()){
            	    	String lookUpTable = (String)iter.next();

			if(lookUpTable.equals("DownTime")){
			downtimetable=(ArrayList)historyMap.get(lookUpTable);
                	}

			if(lookUpTable.equals("DependentUnavailable")){
			dependenttable=(ArrayList)historyMap.get(lookUpTable);
			}
		}

		Properties p=new Properties();
		if(tablelist.isEmpty())
		return p;
		p.setProperty("TempTable","NO");
     	p.setProperty("Query",this.getoutageQuery(tobj,params,downtimetable,dependenttable));
		return p;
	}

	/**
	 * Builds a per-element outage report. table1 counts, per element, the records whose ENDTIME
	 * falls in the period across the down-time and dependent tables. A correlated subquery adds
	 * the element's total element-down plus dependent-unavailable time from the data tables.
	 * BETWEEN makes both bounds inclusive. Placeholders: category, then business view name.
	 */
	public String getoutageQuery(TimeObject tobj,ReportParams params,List downtimetable,List dependenttable)
	{
		final String criteria="where mo.moid=tablex.elementid and mo.name=oo.name and mo.name=topo.name and oo.CATEGORY=$CATEGORY";
		final String criteria2=" INNER JOIN GroupTable GT ON table1.NAME=GT.MEMBERNAME AND GT.NAME=$BVIEW";
		List tablelist=tobj.tablesList;
		Iterator it=tablelist.iterator();
		Iterator it1=downtimetable.iterator();
		Iterator it2=dependenttable.iterator();
		StringBuffer sb1=new StringBuffer();
		StringBuffer sb2=new StringBuffer();
		String qry=null;
		String finalQry=null;
                String dbname=PureServerUtils.getDatabaseName();
		// Optional time-window blocks for the collection-time and end-time columns; empty blocks
		// add nothing.
		StringBuffer timewin1 = ReportUtil.getTimeWindowBlock(params,  "COLLECTIONTIME", dbname);
                StringBuffer timewin2 = ReportUtil.getTimeWindowBlock(params,  "ENDTIME", dbname);
			// sb1 starts with the body of the totaldown scalar subquery, whose opening parenthesis
			// the final select supplies.
			if(it.hasNext()){
			sb1.append("select sum(down) from(select elementid,sum(elementdown+dependentunavailable) as down from ");
			sb1.append(it.next());
			sb1.append(" eah where collectiontime between '"+tobj.startTime+"' and '"+tobj.endTime+"'");
			if(timewin1.length() > 0)
			sb1.append(" AND "+timewin1);
			sb1.append(" group by elementid");
		}
		while(it.hasNext()){
			sb1.append(" union all ");
			sb1.append("select elementid,sum(elementdown+dependentunavailable) as down from ");
			sb1.append(it.next());
			sb1.append(" eah where collectiontime between '"+tobj.startTime+"' and '"+tobj.endTime+"'");
			if(timewin1.length() > 0)
			sb1.append(" AND "+timewin1);
			sb1.append(" group by elementid");
		}
		// The subquery is correlated on table1.elementid, so each result row gets its own total.
		sb1.append(") tabley where tabley.elementid=table1.elementid group by elementid) as totaldown");
		sb1.append(",table1.outage,table1.name from(select elementid,mo.displayname,mo.name,topo.ipaddress,tablex.outage from(select elementid, sum(outage) as outage from(");
		if(it1.hasNext()){
			sb1.append("select elementid, count(elementid) as outage from "+it1.next()+" where endtime between '"+tobj.startTime+"' and '"+tobj.endTime+"'");
			if(timewin2.length() > 0)
			sb1.append(" AND "+timewin2);
			sb1.append(" group by elementid ");
		}
		while(it1.hasNext())
		{
			sb1.append("union all ");
			sb1.append("select elementid, count(elementid) as outage from "+it1.next()+" where endtime between '"+tobj.startTime+"' and '"+tobj.endTime+"'");
			if(timewin2.length() > 0)
			sb1.append(" AND "+timewin2);
			sb1.append(" group by elementid ");
		}
		// Dependent-unavailable blocks always begin with union all, so at least one down-time
		// block must come before them.
		if(it2.hasNext()){
			sb1.append("union all ");
			sb1.append("select elementid, count(elementid) as outage from "+it2.next()+" where endtime between '"+tobj.startTime+"' and '"+tobj.endTime+"'");
			if(timewin2.length() > 0)
			sb1.append(" AND "+timewin2);
			sb1.append(" group by elementid ");

		}
		while(it2.hasNext())
		{
			sb1.append("union all ");
			sb1.append("select elementid, count(elementid) as outage from "+it2.next()+" where endtime between '"+tobj.startTime+"' and '"+tobj.endTime+"'");
			if(timewin2.length() > 0)
			sb1.append(" AND "+timewin2);
			sb1.append(" group by elementid ");

		}
		// Records are summed per element into tablex and joined to topoobject, opmanagerobject and
		// managedobject by name; the category variant adds oo.CATEGORY=?.
		sb1.append(")tabley group by elementid)as tablex,topoobject topo,opmanagerobject oo,managedobject mo ");
		if(params.category!=null)
		sb1.append(OpManagerUtil.getInstance().findAndReplaceAll(criteria, "\\$CATEGORY", "?"));
		else
		sb1.append("where mo.moid=tablex.elementid and mo.name=oo.name and mo.name=topo.name");
		sb1.append(")as table1");
		// The business view join follows table1, so its ? comes after the category ?.
		if(params.bview!=null)
		sb1.append(OpManagerUtil.getInstance().findAndReplaceAll(criteria2, "\\$BVIEW", "?"));
		qry=sb1.toString();
		// MySQL limits with LIMIT 0,n for range types 1 and 2; MSSQL uses TOP n instead. Type 1
		// sorts the most outages first and type 2 the fewest first; any other type sorts the most
		// first, without a limit.
		if(dbname.equals("MYSQL"))
		{
			sb2.append("select table1.displayname,table1.ipaddress,(");
			sb2.append(qry);
			if(params.range.type==1)
			{
				sb2.append(" order by outage desc limit 0,");
				sb2.append(params.range.showOnly);
			}
			else if(params.range.type==2)
			{
				sb2.append(" order by outage limit 0,");
				sb2.append(params.range.showOnly);
			}
			else
			{
				sb2.append(" order by outage desc");
			}
		}
		else if(dbname.equals("MSSQL"))
		{
			if(params.range.type==1)
			{
				sb2.append("select top "+params.range.showOnly+" table1.displayname,table1.ipaddress,(");
				sb2.append(qry);
				sb2.append(" order by outage desc");
			}
			else if(params.range.type==2)
			{

				sb2.append("select top "+params.range.showOnly+" table1.displayname,table1.ipaddress,(");
				sb2.append(qry);
				sb2.append(" order by outage");
			}
			else
			{
			sb2.append("select table1.displayname,table1.ipaddress,(");
			sb2.append(qry);
			sb2.append(" order by outage desc");
			}
		}
		finalQry=sb2.toString();
		return finalQry;

	}
	
	/**
	 * Builds a GROUP BY plus HAVING for availability bands. The simple form tests the AVG of
	 * per-row availability; any other form tests SUM(avail)/SUM(RECCOUNT). Each non-NotMonitored
	 * token adds a ? pair, joined by OR. Example: "90-99,99-100" gives having (c >= ? and c <= ?)
	 * OR (c >= ? and c <= ?). "NotMonitored" alone gives a having test on devices whose
	 * DeviceReachable property is no; with other tokens that test is ORed on.
	 */
	public String getAvailabilityRangeQuery(String availTableType, String range){
		String condition = null;
		String query = " group by mo.MOID,DISPLAYNAME,mo.NAME ";
		
		if(availTableType.equalsIgnoreCase("simple")){
			condition = " ROUND(AVG((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) ";
		}else{
			condition = " ROUND((SUM(avail)/SUM(RECCOUNT)),3) ";
		}
     	StringTokenizer st = new StringTokenizer(range,",");
     	while(st.hasMoreTokens()){
     	String tkn = st.nextToken();
		  if(!tkn.equalsIgnoreCase("NotMonitored") ){
			// The first band opens HAVING and later bands add OR; the choice rests on whether the
			// text so far contains "having".
			if(query.contains("having"))
				query = query + " OR (" + condition + " >= ?  and " + condition + " <= ?)";
			else
				query = query + " having (" + condition + " >= ? and " + condition + " <= ?)";
	      }
     	}
     	if(range.contains("NotMonitored")){
     		if(range.equals("NotMonitored")){
     			query = query + " having mo.NAME IN (select name from topouserprops where PROPNAME = 'DeviceReachable' AND PROPVAL = 'no') "; 		
     		}else{
     			query = query + " OR mo.NAME IN (select name from topouserprops where PROPNAME = 'DeviceReachable' AND PROPVAL = 'no') ";
     		}
     	}
     	return query;
	}

}
