package com.adventnet.me.opmanager.watchdog.dc;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

// Query-building and report-data methods that assemble SQL text and its bound parameters for failed polls.
public class FailedPDDBUtil {
    private static boolean isMSSQL = true;

    /**
     * Builds one SELECT per PollAudit table for the time range and joins them with UNION ALL.
     * Returns a map with "query" (SQL text) and "psParams" (bind values in placeholder order); on
     * any exception the map is returned partly filled or empty, never null.
     */
    public HashMap getAuditReportQuery(String monTypeIDs, long startTime, long endTime, String devCategory, String bvName, String devGroup, String devicesOrURLs, int limit) {
        HashMap queryProps = new HashMap();
        try
        {
            List tableList = DynamicTableHandler.getInstance().getTables("PollAudit", startTime, endTime);
            StringBuilder innerQuery = new StringBuilder();
            Iterator it = tableList.iterator();
            // Keys are type prefix plus the map size at insert time, such as "string_0", "int_1"
            // and "long_2", so each key is unique and insertion order matches the order of the ?
            // marks. Every branch that appends a ? must put its value at that same moment.
            Map<String, String> psParams = new LinkedHashMap<String, String>();
            while(it.hasNext())
            {
                // The first table starts with SELECT and every later one with UNION ALL SELECT, so
                // three tables give "SELECT ... UNION ALL SELECT ... UNION ALL SELECT ...".
                innerQuery.append("".equals(innerQuery.toString()) ? "SELECT " : " UNION ALL SELECT ");
                // Each branch is capped on its own, with TOP n for MSSQL or LIMIT n at the end
                // otherwise, so a union of k tables can carry up to k times limit rows before the
                // outer cap.
                if(isMSSQL){
                    innerQuery.append(" TOP ").append(limit);
                }
                innerQuery.append(" mo.displayname AS devDispName, devMO.displayname AS devMODispName,"
                        + "urlParMO.displayname AS urlDevDispName, fpd.monitortype AS monTypeID, "
                        + "gd.displayname AS monDispName, gt.graphtypename AS graphType, pd.policyname AS policyName, "
                        + "pd.name AS graphName, pd.agent AS agentName, pd.oid AS pdOID, pd.protocol, "
                        + "mt.mondisplayname AS monTypeName, ad.graphid AS adgid, xch.graphid AS xchgid, ms.graphid AS msgid, msins.PARENTDEVICENAME, "
                        + "pa.logtime, pa.username, pa.logmessage FROM ");
                // The table name from DynamicTableHandler goes straight into the SQL text, and pa
                // is the alias every later filter uses.
                innerQuery.append(it.next());
                innerQuery.append(" pa INNER JOIN PolledData pd on pa.pollid=pd.id "
                        + "LEFT JOIN  FailedPolldata fpd on pa.pollid=fpd.pollid and pa.monitortype=fpd.monitortype "
                        + "LEFT JOIN GRAPHTOPOLLMAP gmap ON pd.ID=gmap.POLLID "
                        + "LEFT JOIN GRAPHDETAILS gd ON gmap.GRAPHID = gd.GRAPHID "
                        + "LEFT JOIN GRAPHTYPE gt ON gd.GRAPHTYPEID = gt.GRAPHTYPEID "
                        + "LEFT JOIN (SELECT DISTINCT GRAPHID FROM ADGRAPHS) ad ON gmap.GRAPHID = ad.GRAPHID "
                        + "LEFT JOIN (SELECT DISTINCT GRAPHID FROM XCHGMONITORS) xch ON gmap.GRAPHID = xch.GRAPHID "
                        + "LEFT JOIN (SELECT DISTINCT GRAPHID FROM MSSQLGRAPHS) ms ON gmap.GRAPHID = ms.GRAPHID "
                        + "LEFT JOIN Managedobject mo ON pd.parentobj=mo.name "
                        + "LEFT JOIN Managedobject devMO ON pd.agent=devMO.name "
                        + "LEFT JOIN Managedobject urlParMO ON mo.parentkey=urlParMO.name "
                        + "LEFT JOIN OpManagerObject oo ON mo.name=oo.name "
                        + "LEFT JOIN (SELECT PARENTDEVICENAME FROM NamedInstanceObject GROUP BY PARENTDEVICENAME HAVING COUNT(PARENTDEVICENAME)>1) msins on mo.name=msins.PARENTDEVICENAME "
                        + "LEFT JOIN MonitorTypes mt on pd.protocol=mt.MonitorTypeName");
                // Must come before the joins below, because it may add a bind value and psParams
                // order has to follow placeholder order in the text.
                innerQuery.append(getQueryFilterIfBVUser(psParams));
                if (isNotNullOrEmptyCheck(bvName) && !bvName.equalsIgnoreCase("all")) {
                    innerQuery.append(" INNER JOIN GroupTable bv ON mo.NAME=bv.MEMBERNAME AND bv.NAME=?");
                    psParams.put("string_"+psParams.size(),bvName);
                }
                if (isNotNullOrEmptyCheck(devGroup)) {
                        // The group ids are pasted into the IN list, not bound. An empty result
                        // skips the join, so an unknown group does not filter anything. A
                        // non-numeric devGroup throws NumberFormatException, which is caught
                        // below.
                        String groupids = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(Long.parseLong(devGroup));
                        if(!"".equals(groupids)){
                            innerQuery.append(" INNER JOIN LOGICALGROUPTODEVICE lg ON mo.MOID=lg.MOID AND lg.GROUPID IN (").append(groupids).append(")");
                        }
                }
                // SPOLL polls and these storage/RAM helper graphs are always left out of the
                // audit.
                innerQuery.append(" WHERE protocol!='SPOLL' AND pd.name NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')");
                if (isNotNullOrEmptyCheck(monTypeIDs)) {
                    List<Integer> monTypeIDList = FailedPDUtil.convertCommaSepeatedStringToListOfInt(monTypeIDs);
                    StringBuilder monitorTypes = new StringBuilder();
                    if (monTypeIDList != null && !monTypeIDList.isEmpty()) {
                        monitorTypes.append(" AND (mt.MonitorTypeID IN (");
                        for(Integer typeID : monTypeIDList){
                            monitorTypes.append("?,");
                            psParams.put("int_"+psParams.size(),String.valueOf(typeID));
                        }
                        // chop drops the trailing comma, so three ids give " AND (mt.MonitorTypeID
                        // IN (?,?,?)".
                        innerQuery.append(StringUtils.chop(monitorTypes.toString())).append(")");
                        monitorTypes =  new StringBuilder();
                        // AD, Exchange and MSSQL graphs are polled as WMI, so they are matched
                        // through their graph tables as well as the type id. The closing ")" below
                        // ends the group opened by "AND (".
                        if (monTypeIDList.contains(MonitorTypes.getInstance().getTypeIDFromName("AD"))) {
                            monitorTypes.append(" OR ad.graphid IS NOT NULL");
                        }
                        if (monTypeIDList.contains(MonitorTypes.getInstance().getTypeIDFromName("EXCHANGE"))) {
                            monitorTypes.append(" OR xch.graphid IS NOT NULL");
                        }
                        if (monTypeIDList.contains(MonitorTypes.getInstance().getTypeIDFromName("MSSQL"))) {
                            monitorTypes.append(" OR ms.graphid IS NOT NULL");
                        }
                        innerQuery.append(monitorTypes.toString()).append(")");
                    }
                }
                // endTime of -1 means no time window, and then startTime is ignored. The two
                // values are bound in the order >= then <=.
                if (endTime != -1 ) {
                    innerQuery.append(" AND pa.logtime>=? AND pa.logtime<=?");
                    psParams.put("long_"+psParams.size(), String.valueOf(startTime));
                    psParams.put("long_"+psParams.size(), String.valueOf(endTime));
                }
                if (isNotNullOrEmptyCheck(devCategory)) {
                    innerQuery.append(" AND oo.category = ?");
                    psParams.put("string_"+psParams.size(),devCategory);
                }
                if (isNotNullOrEmptyCheck(devicesOrURLs)) {
                    List moList = null; String moStr = "moid"; String type = "long_";
                    // A list of only integers, possibly negative, such as "12,-3", is treated as
                    // moids and bound as long. Anything else is split on commas with surrounding
                    // spaces trimmed and matched by name as strings.
                    if(Pattern.matches("((-?[0-9]+)(,(-?[0-9]+))*)", devicesOrURLs)){
                        moList = FailedPDUtil.convertCommaSepeatedStringToListOfLong(devicesOrURLs);
                    }
                    else{
                        moList = Arrays.asList(devicesOrURLs.split("\\s*,\\s*"));
                        moStr = "name"; type = "string_";
                    }
                    StringBuilder moidBuffer = new StringBuilder();
                    if(moList != null && !moList.isEmpty()){
                        moidBuffer.append(" AND mo.").append(moStr).append(" IN (");
                        for(Object eachMO : moList){
                            moidBuffer.append("?,");
                            psParams.put(type+psParams.size(),String.valueOf(eachMO));
                        }
                        innerQuery.append(StringUtils.chop(moidBuffer.toString())).append(")");
                    }
                }
                // Each branch orders before its own cap, so every table gives its newest rows. On
                // MSSQL, TOP with ORDER BY inside a union branch relies on the database accepting
                // that form.
                innerQuery.append(" ORDER BY logtime DESC,devMODispName,devDispName,monDispName");
                if(!isMSSQL){
                    innerQuery.append(" LIMIT ").append(limit);
                }
            }
            // With several tables the union is wrapped so ordering and the row cap apply to the
            // combined result. A single table's text already has its own ORDER BY and cap. With no
            // tables the query is an empty string.
            if(tableList.size() > 1)
            {
                StringBuilder query =  new StringBuilder();
                query.append("");
                if (isMSSQL) {
                    query.append("SELECT TOP ").append(limit).append(" * FROM (").append(innerQuery.toString())
                            .append(") AS audit ORDER BY logtime DESC,devMODispName,devDispName,monDispName");
                }
                else{
                    query.append("SELECT").append(" * FROM (").append(innerQuery.toString())
                            .append(") AS audit ORDER BY logtime DESC,devMODispName,devDispName,monDispName LIMIT ")
                            .append(limit);
                }
                queryProps.put("query", query.toString());
            }
            else{
                queryProps.put("query", innerQuery.toString());
            }
            queryProps.put("psParams", psParams);
        }
        catch(Exception e)
        {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: getAuditReportQuery :: " + e.getMessage(), e);
        }
        if(FailedPDConstants.isAdditionalLog) {
            FailedPDLogger.printAdditionalLog(1, "DBUtil :: getAuditReportQuery :: queryProps :: " + queryProps);
        }
        return queryProps;
    }

    /**
     * When a user name is present, restricts rows to devices in business views mapped to that
     * login and binds the name as the next string parameter. With no user name it returns "" and
     * adds nothing. The join refers to alias oo, so the caller's query must define it.
     */
    public String getQueryFilterIfBVUser(Map<String, String> psParams)
    {
        String userName = APIUtil.getInstance().getUserName();
        if (userName != null) {
            psParams.put("string_"+psParams.size(),userName);
            return " INNER JOIN GroupTable bvuser ON oo.name=bvuser.MEMBERNAME "
                    + "INNER JOIN BusinessViewDetails bvd ON bvuser.NAME=bvd.GROUPNAME "
                    + "INNER JOIN USERTOBUSINESSVIEWMAPPINGS bvmap ON bvd.ID=bvmap.BV_ID "
                    + "INNER JOIN AaaLogin al ON al.LOGIN_ID=bvmap.LOGIN_ID AND al.NAME=?";
        }
        return "";
    }

    /**
     * Returns a filter for the given type or protocol, or "" if the name maps to nothing and
     * resolves to the default monitor type id. On exception it returns whatever was set so far,
     * and the bind value may already have been added.
     */
    private String getProtocolTypeQueryFilterProps(Map lastUsedTypeMap, String typeName, Map<String, String> psParams, boolean isForMonitorType){
        String toRet = "";
        try {
            // The map is searched by value, so typeName is taken as a value of lastUsedTypeMap and
            // its key is the protocol or type used below.
            String protoOrType = (String) FailedPDUtil.getKeyForValueFromMap(lastUsedTypeMap, typeName);
            if(protoOrType == null){
                if(MonitorTypes.getInstance().getTypeIDFromName(typeName) == FailedPDConstants.defaultMonitorTypeID) return toRet;
                protoOrType = typeName;
            }
            if (isForMonitorType) {
                // Plain WMI excludes the AD, Exchange and MSSQL graphs, which share the WMI
                // protocol, so the four filters do not overlap.
                if ("WMI".equals(protoOrType)) {
                    toRet = " AND pd.protocol = 'WMI' AND ad.graphid IS NULL AND xch.graphid IS NULL AND ms.graphid IS NULL";
                }
                else if ("AD".equals(protoOrType)) {
                    toRet = " AND pd.protocol = 'WMI' AND ad.graphid IS NOT NULL";
                }
                else if ("EXCHANGE".equals(protoOrType)) {
                    toRet = " AND pd.protocol = 'WMI' AND xch.graphid IS NOT NULL";
                }
                else if ("MSSQL".equals(protoOrType)) {
                    toRet = " AND pd.protocol = 'WMI' AND ms.graphid IS NOT NULL";
                }
                else {
                    toRet = " AND pd.protocol = ?";
                    psParams.put("string_"+psParams.size(), protoOrType);
                }
            } else {
                // The credential variant filters on the fc alias, so the caller's query must
                // define FailedCredentials as fc.
                toRet = " AND fc.protocol = ?";
                psParams.put("string_"+psParams.size(), protoOrType);
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getMonitorTypeQureyFilterProps :: " + toRet + "::" + lastUsedTypeMap + "::" + typeName);
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: getMonitorTypeQureyFilterProps :: " + lastUsedTypeMap + "::" + typeName + "::" + e.getMessage(), e);
        }
        return toRet;
    }

    /**
     * Counts the rows, then appends the sort and page clauses to query, which is changed in place.
     * It returns the paging values along with the final query text.
     */
    private HashMap getOtherQueryProps(StringBuilder query, String page, String rowsLimit, String sortByColumn, String sortByType, Map<String, String> psParams, boolean forCredential) {
        // Removes the "SELECT * FROM (" wrapper so the count runs on the inner query, whose
        // closing ")" is added by getLimitQuery.
        String totalRowCountQry = query.toString().replaceAll("SELECT \\* FROM \\(", "");
        int records = getTotalRowsCount(totalRowCountQry, psParams);
        // ORDER BY is appended only where OFFSET/FETCH or LIMIT follows. On MSSQL below 2012 the
        // order has to sit in the row number inside the wrapped query.
        if (!isMSSQL || FailedPDDBUtil.getMSSQLServerVersion() >= 2012) {
            query.append(getSortColumn(sortByColumn, sortByType, forCredential));
        }
        int currentPage = 1, pageLength = 200, totalPages = 1;
        if (page != null) {
            currentPage = Integer.parseInt(page);
        }
        if (rowsLimit != null) {
            pageLength = Integer.parseInt(rowsLimit);
        }
        // Pages start at 1, so page 3 with length 200 gives offset 400. A pageLength of 0 from
        // rowsLimit would make the division below throw.
        int offset = ((currentPage - 1) * pageLength);
        query.append(getLimitQuery(offset, pageLength));
        if (records != 0) {
            // Rounds up, so 450 records at 200 per page gives 3 pages. With no records totalPages
            // stays 1.
            totalPages = records / pageLength;

            if (records % pageLength != 0) {
                totalPages += 1;
            }
        }
        HashMap queryProps = new HashMap();
        queryProps.put("page", currentPage);
        queryProps.put("records", records);
        queryProps.put("pageLength", pageLength);
        queryProps.put("query", query.toString());
        queryProps.put("total", totalPages);
        if(FailedPDConstants.isAdditionalLog) {
            FailedPDLogger.printAdditionalLog(1, "DBUtil :: getOtherQueryProps :: queryProps :: " + queryProps);
        }
        return queryProps;
    }

    private boolean isNotNullOrEmptyCheck(String fieldValue) {
        return fieldValue != null && !"".equals(fieldValue);
    }

    private String getSortColumn(String sortByColumn, String sortByType) {
        return getSortColumn(sortByColumn, sortByType, false);
    }

    private String getSortColumn(String sortByColumn, String sortByType, boolean forCredential) {
        if(!isNotNullOrEmptyCheck(sortByColumn)) {
            // With no sort column the default is device display name, and the direction is
            // ignored.
            return " ORDER BY mo.displayname";
        }

        String orderBy = "";
        // the sort direction is written into the SQL text, so only ASC or DESC is let through
        if(sortByType == null || !("ASC".equalsIgnoreCase(sortByType) || "DESC".equalsIgnoreCase(sortByType))){
            sortByType = "ASC";
        }
        // Only known column keys map to SQL, so an unknown key gives "" and adds no ORDER BY. A
        // null sortByColumn never gets here because of the check above.
        switch (sortByColumn) {
            case "devDispName":
                orderBy = " ORDER BY mo.displayname " + sortByType;
                break;
            case "devCategory":
                orderBy = " ORDER BY oo.category " + sortByType;
                break;
            case "devType":
                orderBy = " ORDER BY mo.type " + sortByType + ", mo.displayname";
                break;
            case "monDispName":
                orderBy = " ORDER BY gd.displayname " + sortByType + ", pd.name " + sortByType + ", pd.oid";
                break;
            case "monTypeName":
                orderBy = " ORDER BY pd.protocol " + sortByType + ", pd.oid";
                break;
            case "lastTimeValue":
                orderBy = " ORDER BY lastTimeValue " + sortByType + ", pd.policyname, pd.name";
                break;
            case "intfDispName":
                orderBy = " ORDER BY intfmo.displayname " + sortByType + ", mo.displayname";
                break;
            case "intfType":
                orderBy = " ORDER BY it.NAME " + sortByType + ", intfmo.displayname, mo.displayname";
                break;
            case "credDispName":
                orderBy = " ORDER BY mo.displayname " + sortByType + ", fc.protocol";
                break;
            case "credTypeName":
                orderBy = " ORDER BY fc.protocol " + sortByType;
                break;
            case "urlDispName":
                orderBy = " ORDER BY mo.displayname " + sortByType;
                break;
            case "hwDispName":
                orderBy = " ORDER BY gd.displayname " + sortByType;
                break;
            case "failureReason":
                if(forCredential) {
                    orderBy = " ORDER BY fc.failurereason " + sortByType;
                } else {
                    // The same key sorts on a different table alias depending on whether the query
                    // is for credentials or for polled data.
                    orderBy = " ORDER BY fpd.failurereason " + sortByType + ", pd.policyname, pd.name";
                }
                break;
        }

        return orderBy;
    }

    /**
     * Produces the paging tail. Before MSSQL 2012 it closes the derived table and filters on
     * rowNum, so offset 400 with limit 200 gives "BETWEEN 401 AND 600". Otherwise it uses
     * OFFSET/FETCH, or OFFSET/LIMIT on other databases.
     */
    private String getLimitQuery(int offset, int limit) {
        StringBuilder limitQuery = new StringBuilder();
        if (isMSSQL) {
            if(FailedPDDBUtil.getMSSQLServerVersion() < 2012) {
                limitQuery.append(") AS temp WHERE rowNum BETWEEN ").append(offset+1).append(" AND ").append(offset+limit);
            }
            else{
                limitQuery.append(" OFFSET ").append(offset).append(" ROWS FETCH NEXT ").append(limit).append(" ROWS ONLY ");
            }
        }
        else{
            limitQuery.append(" OFFSET ").append(offset).append(" LIMIT ").append(limit);
        }
        return limitQuery.toString();
    }

    /**
     * Report types 71 (failed non-interface monitors), 72 (failed interfaces) and 73 (failed
     * credentials) each run a fixed query with no bind values. Any other type returns null.
     */
    public List<Properties> getDiasnosticReportData(int reportType)
    {
        List<Properties> reportData = null;
        String query = null;
        switch (reportType) {
            case 71:
                query = "SELECT mo.name AS devName, mo.displayname AS devDispName, oo.category AS devCategory, "
                    + "parentMO.name AS parDevName,parentMO.displayname AS parDevDispName,parentOO.category AS parDevCategory, "
                    + "mo.type AS devType, fpd.pollID as pollID,  "
                    + "fpd.monitortype AS monTypeID, gd.displayname AS monDispName, gt.graphtypename AS graphType, "
                    + "pd.policyname AS policyName, pd.name AS graphName, fpd.status,fpd.failurereason, pd.oid AS pdOID, pd.protocol, "
                    + "mt.mondisplayname AS monTypeName, fpd.starttime as lasttimevalue, "
                    + "ad.graphid AS adgid, xch.graphid AS xchgid, ms.graphid AS msgid, msins.PARENTDEVICENAME "
                    + "FROM  FailedPolldata fpd  "
                    + "INNER JOIN PolledData pd on fpd.pollid=pd.id  "
                    + "LEFT JOIN GRAPHTOPOLLMAP gmap ON pd.ID=gmap.POLLID  "
                    + " LEFT JOIN GRAPHDETAILS gd ON gmap.GRAPHID = gd.GRAPHID "
                    + "LEFT JOIN GRAPHTYPE gt ON gd.GRAPHTYPEID = gt.GRAPHTYPEID "
                    + "LEFT JOIN (SELECT DISTINCT GRAPHID FROM ADGRAPHS) ad ON gmap.GRAPHID = ad.GRAPHID  "
                    + " LEFT JOIN (SELECT DISTINCT GRAPHID FROM XCHGMONITORS) xch ON gmap.GRAPHID = xch.GRAPHID  "
                    + " LEFT JOIN (SELECT DISTINCT GRAPHID FROM MSSQLGRAPHS) ms ON gmap.GRAPHID = ms.GRAPHID  "
                    + " LEFT JOIN Managedobject mo ON pd.parentobj=mo.name "
                    + " LEFT JOIN OpManagerObject oo ON mo.name=oo.name "
                    + "LEFT JOIN Managedobject parentMO ON mo.parentkey=parentMO.name "
                    + "LEFT JOIN OpManagerObject parentOO ON parentMO.name=parentOO.name "
                    + "LEFT JOIN (SELECT PARENTDEVICENAME FROM NamedInstanceObject GROUP BY PARENTDEVICENAME HAVING COUNT(PARENTDEVICENAME)>1) msins on mo.name=msins.PARENTDEVICENAME "
                    + "LEFT JOIN MonitorTypes mt on pd.protocol=mt.monitortypename "
                    + "WHERE protocol NOT IN ('SPOLL','INTF') AND pd.name NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') AND monitortype=1 "
                    + "ORDER BY mo.displayname, pd.protocol, gd.displayname, pd.name, pd.oid";
                // monitortype=1 restricts this report to FailedPolldata rows of monitor type 1.
                // Interface polls are handled by report 72.
                reportData = FailedPDDBUtil.getInstance().getFailedMoniorsList(query, 3, null);
                break;
            case 72:
                query = "SELECT intfmo.DISPLAYNAME AS intfDispName, it.NAME AS intfType, mo.DISPLAYNAME AS devDispName, "
                    + "intfmo.NAME intfName, mo.NAME AS devName, mo.type AS devType, fpd.pollid AS pollID, fpd.status, fpd.failurereason, "
                    + "oo.category AS devCategory, fpd.starttime as lasttimevalue, fpd.failurereason "
                    + "FROM FailedPolldata fpd "
                    + "INNER JOIN PolledData pd on fpd.pollid=pd.id  "
                    + "INNER JOIN SnmpInterface si on pd.parentobj=si.name "
                    + "INNER JOIN ManagedObject intfmo ON si.NAME=intfmo.NAME "
                    + "INNER JOIN IpAddress ip on si.NAME=ip.NAME "
                    + "INNER JOIN ManagedObject mo ON ip.PARENTNODE=mo.NAME "
                    + " LEFT JOIN OpManagerObject oo on mo.NAME =oo.NAME "
                    + "INNER JOIN InterfaceIDMapper im on im.ID=si.PHYSMEDIA "
                    + "LEFT JOIN InterfaceDefinitionTemplate it on it.TYPEID=im.TYPEID "
                    + "WHERE protocol='INTF' "
                    + "ORDER BY intfmo.displayname, mo.displayname";
                reportData = FailedPDDBUtil.getInstance().getFailedInterfacesList(query, 3, null);
                break;
            case 73:
                query = "SELECT mo.name AS devName, mo.displayname AS devDispName, "
                    + "oo.category AS devCategory, mo.type AS devType, "
                    + "fc.protocol, mt.mondisplayname AS monTypeName, fc.failurereason "
                    + "FROM FailedCredentials fc "
                    + "INNER JOIN Managedobject mo ON fc.devicename=mo.name "
                    + "LEFT JOIN OpManagerObject oo ON mo.name=oo.name "
                    + "LEFT JOIN MonitorTypes mt on fc.protocol=mt.monitortypename "
                    + "ORDER BY mo.displayname, fc.protocol";
                reportData = FailedPDDBUtil.getInstance().getFailedCredentialsList(query, 3, null);
                break;
        }
        if(FailedPDConstants.isAdditionalLog) {
            FailedPDLogger.printAdditionalLog(1, "DBUtil :: getDiasnosticReportData :: reportType :: " + reportType + "::" + (reportData == null ? "null" : reportData.size()));
        }

        return reportData;
    }
}
