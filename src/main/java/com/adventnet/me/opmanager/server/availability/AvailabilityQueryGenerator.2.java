package com.adventnet.me.opmanager.server.availability;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureServerUtils;
import java.util.Iterator;
import java.util.List;

// Builds availability details, down time and ordering SQL for the report queries.
public class AvailabilityQueryGenerator {
	
	/**
	 * Builds the per-object availability rows for the given data tables. PostgreSQL gets its own
	 * builder. The rest of this method serves the other databases, so tObj must not be null here
	 * even though the customer check below allows it.
	 */
	protected String getDetailsQuery(TimeObject tObj, List tablesList,
            String criteria) {
        String dbType = PureServerUtils.getDatabaseName();
        if (dbType.equals("POSTGRESQL")) {
            return getPgsqlDetailsQuery(tObj, tablesList, criteria);
        }
        Iterator it = tablesList.iterator();
        StringBuffer sb = new StringBuffer();
        String selectPrefix = "";
        String qryPrefix = "";
        String qryPrefix1 = "";

        String customerId = (tObj != null && tObj.customerId != null) ? tObj.customerId.toString() : null;

        // Group 24 labels rows by TYPE instead of DISPLAYNAME and orders by it too, as set below.
        if (tObj.groupID == 24) {
            selectPrefix = "select TYPE,mo.NAME,mo.PARENTKEY";
            qryPrefix = "select TYPE,NAME,PARENTKEY";
        } else if (tObj.groupID == 20
                || tObj.groupID == 22
                || tObj.groupID == 53
                || tObj.groupID == 25) {
            // These groups take the parent from the ipA alias, so the criteria passed in must
            // define it.
            selectPrefix = "select DISPLAYNAME,mo.NAME,ipA.PARENTNODE";
            qryPrefix = "select DISPLAYNAME,NAME,PARENTNODE";
        } else if (tObj.groupID == 23) {
            selectPrefix = "select DISPLAYNAME,mo.NAME,mo.PARENTKEY,URL";
            qryPrefix1 = "select DISPLAYNAME,finalBlock.NAME,DNSNAME";
            qryPrefix = "select DISPLAYNAME,NAME,PARENTKEY";
        } else {
            selectPrefix = "select DISPLAYNAME,mo.NAME,mo.PARENTKEY";
            qryPrefix = "select DISPLAYNAME,NAME,PARENTKEY";
        }
        // The time-window filter is asked for in MySQL syntax and reused for every unioned table.
        StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(tObj.params, "COLLECTIONTIME", "MYSQL");
        if (it.hasNext()) {
            sb.append(selectPrefix);
            // avail = (1 - down/(down+up+.0001)) * 100, where down is
            // ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE. The .0001 keeps an object with no
            // recorded time from dividing by zero, and such an object reads 100. Example: down 60,
            // up 3540 gives 1 - 60/3600.0001, which is about 98.333. ONHOLD, ONMAINTENANCE and
            // NOTMONITORED do not lower avail.
            sb
                    .append(",SUM(UPTIME) AS UPTIME,SUM(ONHOLD) AS ONHOLD,SUM(ONMAINTENANCE) AS ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(ELEMENTDOWN) AS ELEMENTDOWN,SUM(NOTMONITORED) AS  NOTMONITORED,ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime from ");
            sb.append(it.next());
            // criteria must start a WHERE clause, because the time bounds are appended with AND.
            // The window is open at the start and closed at the end: (startTime, endTime].
            sb.append(criteria);
            sb.append(" AND COLLECTIONTIME > '");
            sb.append(tObj.startTime);
            sb.append("' AND COLLECTIONTIME <= '");
            sb.append(tObj.endTime);
            sb.append("' ");
            if (timeWindowBlock.length() > 0) {
                sb.append(" AND ").append(timeWindowBlock);
            }
            if (customerId != null && !customerId.equals("0")) {
                sb.append(" AND mo.SITEID in (" + customerId + ")");
            }
            sb.append(" group by mo.NAME");
        }
        // Each further table is unioned in with the same select list, so the columns line up
        // positionally.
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

        String orderByCol = "DISPLAYNAME";
        if (tObj.groupID == 24) {
            orderByCol = "TYPE";
        }

        // Two wrapping levels are needed. The same NAME can come back from several unioned tables,
        // so TEMP sums each state per NAME across tables. The outer select then works out avail
        // again from those totals, because per-table percentages cannot be added.
        String finalQry = qryPrefix
                + " ,TEMPUPTIME AS UPTIME,TEMPONHOLD AS ONHOLD,TEMPONMAINTENANCE AS ONMAINTENANCE,TEMPDEPENDENTUNAVAILABLE AS DEPENDENTUNAVAILABLE,TEMPPARENTDOWN AS PARENTDOWN,TEMPELEMENTDOWN AS ELEMENTDOWN,NOTMONITORED,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,TEMPTOTALTIME AS TOTALTIME from ("
                + qryPrefix
                + ",SUM(UPTIME) AS TEMPUPTIME,SUM(ONHOLD) AS TEMPONHOLD,SUM(ONMAINTENANCE) AS TEMPONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(TOTALTIME) as TEMPTOTALTIME,SUM(NOTMONITORED) AS NOTMONITORED from ("
                + sb.toString()
                + " ) as TEMP group by NAME ) as finalBlock group by NAME "
                + getOrderBy(tObj.params, orderByCol);

        // For group 24 with a report group and range type 0, the rows are sorted again by the
        // display name of each row's parent object. Rows whose PARENTKEY has no ManagedObject
        // match are dropped by this join.
        if (tObj.groupID == 24 && tObj.reportGroup != null
                && tObj.params.range.type == 0) {
            finalQry = "select availTables.* from"
                    + " ("
                    + finalQry
                    + ") as availTables,ManagedObject where availTables.PARENTKEY=ManagedObject.NAME order by ManagedObject.DISPLAYNAME";

        } else if (tObj.groupID == 23) {

            // Group 23 adds URL and the parent's DNSNAME. The left join to Node keeps rows that
            // have no Node entry. The group by must list every non-aggregated column for databases
            // that enforce it.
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
	 * Lists interface outages that overlap the window. A row matches when STARTTIME <= end and
	 * ENDTIME >= start, so outages crossing either edge are included, and down counts their full
	 * length. MSSQL yields seconds and PostgreSQL milliseconds.
	 */
	public String downTimeQueryInterfaces(ReportParams params, TimeObject timeObj) {
        StringBuilder sb = new StringBuilder();
        String categoryBlock = " inner join opmanagerobject on t1.parentnode=opmanagerobject.name";
        String categoryBlockCondition = " and category=$CATEGORY";
        String bvBlock =  " inner join GroupTable GT on t1.parentnode=GT.MEMBERNAME AND GT.NAME=$BVIEW ";
		String logicalGroupBlock = " INNER JOIN LOGICALGROUPTOINTERFACE ON LOGICALGROUPTOINTERFACE.MOID=t1.elementid INNER JOIN LOGICALGROUP ON LOGICALGROUPTOINTERFACE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN($LOGICALGROUP)";
        List downDevList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(new Long(timeObj.startTime.getTime()), new Long(timeObj.endTime.getTime()), "DownTime");
        String dbType = PureServerUtils.getDatabaseName();
        Iterator it = downDevList.iterator();
        String stampMilSec = null;
        String conversion = null;
        if (dbType.equals("MSSQL")) {
            stampMilSec = "DATEDIFF(second,STARTTIME,ENDTIME)";
            conversion = "DATEPART(s,'" + timeObj.endTime + "')";
        } else if (dbType.equals("POSTGRESQL")) {
            stampMilSec = "EXTRACT(EPOCH FROM ENDTIME-STARTTIME) * 1000";
            conversion = "EXTRACT(EPOCH FROM TIMESTAMP '" + timeObj.endTime + "') * 1000";
        }
        // tab holds the individual outage rows. t1 holds the total down per element. The two are
        // matched on ELEMENTID in the where clause.
        sb
                .append("select DISPLAYNAME,(select displayname from managedobject where name=parentnode) as dispDev,STARTTIME,ENDTIME,REASON,t1.down,DownTimeStart,moname,parentnode from (select tab1.ELEMENTID,tab1.STARTTIME,ENDTIME,REASON,ds.STARTTIME as DownTimeStart from(select ELEMENTID,STARTTIME,ENDTIME,REASON from ");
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
        // The left join keeps outages that have no DownTimeStart row. Only DownTimeStart entries
        // that began before the window end are joined.
        sb.append(" )as tab1 left join DownTimeStart ds on tab1.ELEMENTID=ds.ELEMENTID and ds.STARTTIME < ");
        sb.append(conversion);
        sb.append(" )as tab,(select parentid,siteid,displayname,ELEMENTID,parentnode,sum(down)as down,moname from (");
        Iterator it1 = downDevList.iterator();
        if (it1.hasNext()) {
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
        sb.append(")as t2 group by ELEMENTID,parentid,parentnode,displayname,siteid,moname)as t1");
        
        String userName = APIUtil.getInstance().getUserName();
        // Placeholders are appended in a fixed order: business view, then user name, then
        // category. The caller must bind values in that same order. Moving any block changes the
        // binding.
        if (params.bview != null) {
            sb.append(OpManagerUtil.getInstance().findAndReplaceAll(bvBlock, "\\$BVIEW", "?"));
        }
        // The group ids go into the SQL text. toGroupIdList lets through only comma-separated
        // longs.
        if (params.logicalGroupId != 0) {
            sb.append(OpManagerUtil.getInstance().findAndReplaceAll(logicalGroupBlock, "\\$LOGICALGROUP", toGroupIdList(params.selectedGroupIds)));
        }
        // When a user is logged in, only elements in business views mapped to that login are
        // returned.
        if(userName != null) {
            sb.append(" inner join GroupTable on t1.parentnode=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
        }
        if (params.category != null){
        	sb.append(categoryBlock);
        }
        // The customer filter uses the unqualified SITEID, which here comes from t1.
        sb.append(" where tab.ELEMENTID=t1.ELEMENTID");
        String customerId = params.customerId != null ? params.customerId.toString() : null;
		if (customerId != null) {
		    sb.append(" AND SITEID in (").append(customerId).append(") ");
		}
        if (params.category != null) {
            sb.append(OpManagerUtil.getInstance().findAndReplaceAll(categoryBlockCondition, "\\$CATEGORY", "?"));
        }
        // Type 1 lists the longest total downtime first. Every other type sorts ascending.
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
        OpManagerLogger.printLog(4, "Down time query for Interfaces : " + Qry);
        return Qry;
    }
	
	/**
	 * The device version of the interface query. It joins outages to ManagedObject,
	 * OpManagerObject and topoobject for the name, category and ipaddress. MySQL yields
	 * milliseconds, MSSQL seconds and PostgreSQL milliseconds.
	 */
	public String downTimeQuery(ReportParams params, TimeObject timeObj) {
        StringBuilder sb = new StringBuilder();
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
            // The comma-listed tables are joined through the where clause below. The inner join
            // binds only to ManagedObject mo.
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
            // Only elements with at least one overlapping outage survive the inner join to t1.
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
        // These conditions complete the comma joins. Removing any of them produces a cross
        // product.
        sb.append( " where tab.ELEMENTID=mo.MOID and mo.NAME=oo.NAME and oo.NAME=tob.name");
        if (params.category != null){
        	// The category placeholder follows the business view and user placeholders, and the
        	// caller binds it last.
        	sb.append(OpManagerUtil.getInstance().findAndReplaceAll(categoryBlock, "\\$CATEGORY", "?"));
        }
        String customerId = (params.customerId != null) ? params.customerId.toString() : null;
        if (customerId != null) {
            sb.append(" AND mo.SITEID in (").append(customerId).append(") ");
        }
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
	 * Turns a comma-separated id list into a normalised list of longs. For example, " 3, 17"
	 * becomes "3,17". Null is returned unchanged. An empty or non-numeric item makes
	 * Long.parseLong throw NumberFormatException, so no text other than numbers is produced.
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
	 * Builds the ORDER BY for the details query. Range type 1 is best availability first and type
	 * 2 is worst first, each with a showOnly row limit. Any other type sorts by the given column
	 * only.
	 */
	private String getOrderBy(ReportParams params, String orderByCol) {
		
        String dbType = PureServerUtils.getDatabaseName();
        if (dbType.equals("MYSQL")) {
            switch (params.range.type) {
            case 1:
                // MySQL limit form is offset 0 and count showOnly. For example, showOnly 10 gives
                // "LIMIT 0, 10".
                return " order by avail DESC," + orderByCol + " LIMIT 0, " + params.range.showOnly;
            case 2:
                return " order by avail," + orderByCol + " LIMIT 0, " + params.range.showOnly;
            default:
                return " order by " + orderByCol;
            }
        } else if (dbType.equals("MSSQL")) {
            switch (params.range.type) {
            case 1:
                // MSSQL gets no row limit here, so every row is returned in order.
                return " order by avail DESC," + orderByCol;
            case 2:
                return " order by avail," + orderByCol;
            default:
                return " order by " + orderByCol;
            }
        } else if (dbType.equals("POSTGRESQL")) {
            switch (params.range.type) {
            case 1:
                // PostgreSQL uses LIMIT count OFFSET 0 for the same top-N cut.
                return " order by avail DESC," + orderByCol + " LIMIT " + params.range.showOnly + " OFFSET 0";
            case 2:
                return " order by avail," + orderByCol + " LIMIT " + params.range.showOnly + " OFFSET 0";
            default:
                return " order by " + orderByCol;
            }
        }
        // An unrecognised database gets no ORDER BY at all.
        return "";
    }

	
}
