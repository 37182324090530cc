/*
 * Builds the data behind the server, interface and URL health reports from SERVERDIAGNOSTICS
 * last-collection times, joined with PolledData, ManagedObject and related tables. Each report
 * method builds its SQL with placeholders and a parallel list of values and types, then runs it
 * through ReportUtil.getResult or a pooled PreparedStatement. The instance report methods group
 * the rows into insertion-ordered maps keyed by device, each holding a "repList" of Properties
 * made by a private row mapper. Timestamps that are null or at the epoch are shown as a localized
 * "not collected" text, and the others are formatted by formatCollectionTime. Exceptions are
 * printed and swallowed rather than passed to the caller.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ServerHealthReport {

    /**
     * Returns agent -> protocol -> {"repList", "DISPLAYNAME"}, where agent is the parent key for
     * URL rows. A failure while querying or grouping leaves whatever was built so far in the
     * returned map.
     */
    public Object getData(String protocol, String deviceToSearch) throws Exception {
        Map reportData = new LinkedHashMap();
        try {
            String dbname = PureServerUtils.getDatabaseName();
            // PostgreSQL gets ilike so that the device search ignores case; the other databases
            // use plain like.
            String likeStr = (dbname.equals("POSTGRESQL")) ? " ilike " : " like ";
            // stmtValues and stmtTypes must stay in the same order as the "?" placeholders
            // appended below, so each filter adds its value at the point where it adds its
            // placeholder.
            ArrayList stmtValues = new ArrayList();
            ArrayList<Integer> stmtTypes = new ArrayList<>();

            StringBuffer perfMonQuery = new StringBuffer("SELECT CASE WHEN PolledData.PROTOCOL='URL' THEN mo.PARENTKEY ELSE  AGENT END AS AGENT,PolledData.PROTOCOL");
            // The DisplayName column is added only for these three database names, and getDataList
            // reads it at index 2 of each row.
            if (dbname.equals("MYSQL") || dbname.equals("POSTGRESQL")) {
                perfMonQuery.append(",CASE WHEN PolledData.PROTOCOL='INTF' OR PolledData.PROTOCOL='URL' OR PolledData.PROTOCOL='VLAN' OR PolledData.OID ='HealthMonitoring' THEN mo.DISPLAYNAME  ELSE gd.DISPLAYNAME END AS DisplayName");
            } else if (dbname.equals("MSSQL")) {
                perfMonQuery.append(",CASE WHEN PolledData.PROTOCOL='INTF' OR PolledData.PROTOCOL='URL' OR PolledData.PROTOCOL='VLAN' OR PolledData.OID ='HealthMonitoring' THEN mo.DISPLAYNAME  ELSE gd.DISPLAYNAME END AS DisplayName");
            }

            // Resulting column order: 0 AGENT, 1 PROTOCOL, 2 DisplayName, 3 LASTTIMEVALUE, 4
            // POLICYNAME, 5 GraphName, 6 OS, 7 PolledData.NAME, which getDataList relies on.
            perfMonQuery.append(",SERVERDIAGNOSTICS.LASTCOLTIME AS LASTTIMEVALUE,POLICYNAME,CASE WHEN PolledData.NAME=gd.GRAPHNAME THEN gd.GRAPHNAME ELSE PolledData.NAME END AS GraphName,op.OS ,PolledData.NAME FROM PolledData "
                    + " INNER JOIN SERVERDIAGNOSTICS ON  PolledData.ID=SERVERDIAGNOSTICS.POLLID");
            // The protocol filter is skipped for null, the literal "ALL", or the localized "All"
            // text in any case. It goes into the join's ON clause, so its value is the first
            // statement parameter.
            if (protocol != null && !protocol.equals("ALL") && !NmsUtil.GetString("All").equalsIgnoreCase(protocol)) {
                perfMonQuery.append(" AND SERVERDIAGNOSTICS.PROTOCOL=?");
                stmtValues.add(protocol);
                stmtTypes.add(ReportUtil.STRING);
            }
            perfMonQuery.append(" LEFT JOIN GRAPHDETAILS gd ON gd.GRAPHNAME=PolledData.POLICYNAME "
                    + " INNER JOIN ManagedObject mo ON mo.NAME=PolledData.PARENTOBJ AND mo.STATE=1 "
                    + "LEFT JOIN OpManagerObject op ON mo.NAME=op.NAME");

            String userName = APIUtil.getInstance().getUserName();
            if (userName != null) {
                // Only called when a user name is known, and it may add its own values to
                // stmtValues and stmtTypes after the protocol value.
                perfMonQuery.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("PolledData.AGENT", userName, stmtValues, stmtTypes));
            }
            if (deviceToSearch != null && !deviceToSearch.equalsIgnoreCase("")) {
                perfMonQuery.append(" where mo.DISPLAYNAME").append(likeStr).append("?");
                // The trimmed and encoded search text is wrapped in % so that it matches anywhere
                // in the display name, e.g. "web" becomes "%web%".
                stmtValues.add("%" + OpManagerUtil.getInstance().encodeString(deviceToSearch.trim()) + "%");
                stmtTypes.add(ReportUtil.STRING);
            }
            // Sorting by agent then protocol returns each device's rows together, in the order
            // their agents are first inserted into the LinkedHashMap.
            perfMonQuery.append(" ORDER BY AGENT,PROTOCOL");
            OpManagerLogger.printLog(4, " Server Health Report perfMonQuery =====: " + perfMonQuery);
            List data = ReportUtil.getResult(perfMonQuery.toString(), stmtValues, stmtTypes);
            Map proDev = null;
            List repList = null;
            List tempData = null;
            Properties dataList = null;
            // Example: rows (A,SNMP), (A,WMI), (B,SNMP) give {A:{SNMP:{...},WMI:{...}},
            // B:{SNMP:{...}}}. The inner protocol map is a HashMap, so protocol order inside a
            // device is not kept.
            for (Iterator it = data.iterator(); it.hasNext();) {
                tempData = (List) it.next();
                Object devName = tempData.get(0);
                Map mainDev = (Map) reportData.get(devName);
                // The first row for an agent creates both the agent's map and the entry for its
                // first protocol. Later rows reuse the agent's map and add a protocol entry only
                // when that protocol is new.
                if (mainDev == null) {
                    Object protoclName = tempData.get(1);
                    mainDev = new HashMap();
                    reportData.put(devName, mainDev);
                    Map dataForDev = new HashMap();
                    repList = new ArrayList();
                    dataForDev.put("repList", repList);
                    // The device display name is looked up with a separate call for every new
                    // protocol entry, not read from the row.
                    dataForDev.put("DISPLAYNAME", OpManagerDBUtil.getInstance().getDisplayName((String) devName));
                    mainDev.put(protoclName, dataForDev);
                    repList.add(getDataList(tempData, dataList = new Properties(), dbname));
                } else {
                    Object protoclName = tempData.get(1);
                    Map dataForDev = (Map) mainDev.get(protoclName);
                    if (dataForDev == null) {
                        dataForDev = new HashMap();
                        repList = new ArrayList();
                        dataForDev.put("DISPLAYNAME", OpManagerDBUtil.getInstance().getDisplayName((String) devName));
                        dataForDev.put("repList", repList);
                        mainDev.put(protoclName, dataForDev);
                    } else {
                        repList = (List) dataForDev.get("repList");
                    }
                    repList.add(getDataList(tempData, dataList = new Properties(), dbname));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportData;
    }

    /**
     * Returns parent node -> {"repList", "DEVICEDispName"} for interface statistics. Unlike
     * getData, it returns null when any exception occurs.
     */
    public Object getIntfData(String searchText) throws Exception {
        Map reportData = new LinkedHashMap();
        try {
            String dbname = PureServerUtils.getDatabaseName();
            String likeStr = (dbname.equals("POSTGRESQL")) ? " ilike " : " like ";
            ArrayList stmtValues = new ArrayList();
            ArrayList<Integer> stmtTypes = new ArrayList<>();
            // Columns: 0 PARENTNODE, 1 interface NAME, 2 DISPLAYNAME, 3 STATUS, 4 template NAME, 5
            // IMAGEPATH, 6 LASTCOLTIME. Interfaces with an empty PARENTNODE are excluded by the
            // join.
            StringBuffer intfQry = new StringBuffer("SELECT ipa.PARENTNODE,si.NAME,DISPLAYNAME,STATUS,iftempl.NAME,iftempl.IMAGEPATH,SERVERDIAGNOSTICS.LASTCOLTIME FROM SERVERDIAGNOSTICS "
                    + "INNER JOIN PolledData pd ON SERVERDIAGNOSTICS.PROTOCOL='Intfstats' AND SERVERDIAGNOSTICS.POLLID=pd.ID "
                    + "INNER JOIN ManagedObject mo ON pd.PARENTOBJ=mo.NAME AND mo.TYPE='Interface' AND mo.STATE=1 "
                    + "INNER JOIN SnmpInterface si ON si.NAME=mo.NAME "
                    + "INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME AND ipa.PARENTNODE!='' "
                    + "INNER JOIN  InterfaceDefinitionTemplate iftempl ON si.PHYSMEDIA=iftempl.TYPEID");

            String userName = APIUtil.getInstance().getUserName();
            if (userName != null) {
                intfQry.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ipa.PARENTNODE", userName, stmtValues, stmtTypes));
            }
            if (searchText != null && !searchText.equals("")) {
                intfQry.append(" where mo.DISPLAYNAME").append(likeStr).append("?");
                stmtValues.add("%" + OpManagerUtil.getInstance().encodeString(searchText.trim()) + "%");
                stmtTypes.add(ReportUtil.STRING);
            }
            // Ordering by parent node keeps the LinkedHashMap's device order matching the query
            // order.
            intfQry.append(" ORDER BY ipa.PARENTNODE");
            OpManagerLogger.printLog(4, " Interface HealthReport Query ======:" + intfQry);
            List data = ReportUtil.getResult(intfQry.toString(), stmtValues, stmtTypes);
            List repList = null;
            List tempData = null;
            Properties dataList = null;

            for (Iterator it = data.iterator(); it.hasNext();) {
                Map dataForDev = null;
                tempData = (List) it.next();
                Object devName = tempData.get(0);
                dataForDev = (Map) reportData.get(devName);
                if (dataForDev == null) {
                    dataForDev = new HashMap();
                    repList = new ArrayList();
                    dataForDev.put("repList", repList);
                    //Adding Display name of the Device
                    dataForDev.put("DEVICEDispName", OpManagerDBUtil.getInstance().getDisplayName((String) devName));
                    reportData.put(devName, dataForDev);

                } else {
                    repList = (List) dataForDev.get("repList");
                }
                repList.add(getIntfDataList(tempData, dataList = new Properties()));
            }
            return reportData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Properties getIntfDataList(List tempData, Properties dataList) {
        // String.valueOf turns a null column into the text "null", which the check below treats as
        // not collected.
        String timeVal = String.valueOf(tempData.get(6));
        String timeValLong = "";
        if (timeVal.contains("null")) {
            timeValLong = "";
            timeVal = NmsUtil.GetString("webclient.reports.devicesHealth.notcollected");
        } else {
            // The raw timestamp text is kept as lastColTimeLong next to the formatted value. It is
            // empty when nothing was collected.
            timeValLong = timeVal;
            timeVal = formatCollectionTime(timeVal);
        }
        dataList.put("ifName", tempData.get(1));
        dataList.put("ifDispname", tempData.get(2));
        dataList.put("status", tempData.get(3));
        dataList.put("Name", tempData.get(4));
        dataList.put("imgPath", tempData.get(5));
        dataList.put("lastColTime", timeVal);
        dataList.put("lastColTimeLong", timeValLong);
        return dataList;
    }

    /**
     * Maps one row of getData into display fields. The returned Properties is the same object that
     * was passed in, after it has been filled.
     */
    @SuppressWarnings("empty-statement")
    private Properties getDataList(List tempData, Properties dataList, String dbname) {
        String timeVal = String.valueOf(tempData.get(3));
        String timeValLong = "";
        if (timeVal.contains("null")) {
            timeValLong = "";
            timeVal = NmsUtil.GetString("webclient.reports.devicesHealth.notcollected");
        } else {
            timeValLong = timeVal;
            timeVal = formatCollectionTime(timeVal);
        }
        // The display name is web-encoded before it is used as a resource key and combined below.
        String dispName = OpManagerUtil.getInstance().encodeStringforWeb((String) tempData.get(2));
        String pdName = (String) tempData.get(7);

        String protocolName = ((String) tempData.get(1));
        // For protocols other than URL, INTF, VLAN and IPMI, when the polled data name differs
        // from the policy name, the localized display name gets the polled data name appended. For
        // example, "CPU" localized as "CPU Utilization" with name "_1" becomes "CPU
        // Utilization_1".
        if (!"URL".equals(protocolName) && !"INTF".equals(protocolName) && !"VLAN".equals(protocolName) && !pdName.equals((String) tempData.get(4)) && !"IPMI".equals(protocolName)) {
            dispName = NmsUtil.GetString(dispName);
            dispName = dispName + pdName;
        }
        // The result goes through GetString again, so a combined name that has no resource entry
        // passes through as is.
        dataList.put("DispName", NmsUtil.GetString(dispName));
        dataList.put("LtimeVal", timeVal);
        dataList.put("LtimeValLong", timeValLong);
        dataList.put("PolicyName", tempData.get(4));
        dataList.put("GraphName", OpManagerUtil.getInstance().encodeStringforWeb((String) tempData.get(5)));
        // String.valueOf gives the text "null" for a missing OS, and that text is what gets
        // stored.
        String osName = String.valueOf(tempData.get(6));
        if (osName != null) {
            dataList.put("osName", osName);
        }
        return dataList;
    }
    // For Global URLs

    public static List globalUrlData(String searchText) {
        List toRet = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String dbname = PureServerUtils.getDatabaseName();
            String likeStr = (dbname.equals("POSTGRESQL")) ? " ilike " : " like ";
            StringBuffer globalUrlQry = new StringBuffer("SELECT pd.AGENT,mo.DISPLAYNAME,uo.URL,sd.LASTCOLTIME FROM SERVERDIAGNOSTICS sd "
                    + "INNER JOIN PolledData pd ON sd.PROTOCOL='url' AND sd.POLLID=pd.id "
                    + "INNER JOIN ManagedObject mo ON mo.STATE=1 AND pd.PARENTOBJ=mo.name AND mo.PARENTKEY='NULL' "
                    + "INNER JOIN UrlObject uo ON mo.NAME=uo.NAME");
            boolean searchTextExists = false;
            if (searchText != null && !searchText.equals("")) {
                // The query has at most one placeholder, so the search text is always bound at
                // index 1.
                globalUrlQry.append(" where mo.DISPLAYNAME").append(likeStr).append("?");
                searchTextExists = true;
            }
            globalUrlQry.append(" ORDER BY mo.DISPLAYNAME");
            ps = ConnectionPool.getInstance().getPreparedStatement(globalUrlQry.toString());
            if (searchTextExists) {
                ps.setString(1, "%" + OpManagerUtil.getInstance().encodeString(searchText.trim()) + "%");
            }
            OpManagerLogger.printLog(4, " Global url health qry =====: " + globalUrlQry + "\n Global url health Query:" + ps.toString());
            rs = ps.executeQuery();
            while (rs.next()) {
                Properties prop = new Properties();
                prop.put("AGENT", rs.getString("AGENT"));
                prop.put("DISPLAYNAME", rs.getString("DISPLAYNAME"));
                String urlName = rs.getString("URL");
                prop.put("URL", urlName);
                prop.put("URLDISPNAME", trimUrl(urlName));
                String lastTimeVal = rs.getString("LASTCOLTIME");
                // A last collection time at the epoch, or a null one, is shown as not collected.
                // Any other value is formatted for display.
                if (lastTimeVal != null && lastTimeVal.contains("1970-01-01 00:00:00")) {
                    lastTimeVal = NmsUtil.GetString("webclient.reports.devicesHealth.notcollected");
                } else if (lastTimeVal != null) {
                    lastTimeVal = formatCollectionTime(lastTimeVal);
                } else {
                    lastTimeVal = NmsUtil.GetString("webclient.reports.devicesHealth.notcollected");
                }
                prop.put("LASTCOLTIME", lastTimeVal);
                toRet.add(prop);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The statement is closed before the result set. Any failure while closing is only
            // printed.
            try {
                if (ps != null) {
                    ps.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toRet;
    }

    // For Device Level URLs
    public Object getDeviceLevelUrlData(String searchText) throws Exception {
        Map reportData = new LinkedHashMap();
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<>();
        try {
            // Columns: 0 PARENTKEY, 1 AGENT, 2 DISPLAYNAME, 3 URL, 4 LASTCOLTIME, and
            // getURLDataList reads them by these positions.
            StringBuffer devLevelQry = new StringBuffer("SELECT mo.PARENTKEY,pd.AGENT,mo.DISPLAYNAME,uo.URL,sd.LASTCOLTIME FROM SERVERDIAGNOSTICS sd "
                    + "INNER JOIN PolledData pd ON sd.PROTOCOL='url' AND sd.POLLID=pd.id "
                    + "INNER JOIN ManagedObject mo ON mo.STATE=1 AND pd.PARENTOBJ=mo.name AND mo.PARENTKEY!='NULL' "
                    + "INNER JOIN UrlObject uo ON mo.NAME=uo.NAME");
            String dbname = PureServerUtils.getDatabaseName();
            String likeStr = (dbname.equals("POSTGRESQL")) ? " ilike " : " like ";
            if (searchText != null && !searchText.equals("")) {
                devLevelQry.append(" where mo.DISPLAYNAME").append(likeStr).append("?");
                stmtValues.add("%" + OpManagerUtil.getInstance().encodeString(searchText.trim()) + "%");
                stmtTypes.add(ReportUtil.STRING);
            }
            devLevelQry.append(" ORDER BY mo.DISPLAYNAME");
            OpManagerLogger.printLog(4, " Device Level URL HealthReport Query ======:" + devLevelQry);
            List data = ReportUtil.getResult(devLevelQry.toString(), stmtValues, stmtTypes);
            List repList = null;
            List tempData = null;
            Properties dataList = null;

            for (Iterator it = data.iterator(); it.hasNext();) {
                Map dataForDev = null;
                tempData = (List) it.next();
                // Rows are keyed by PARENTKEY, not by the agent, so each device collects the URL
                // monitors defined under it.
                Object devName = tempData.get(0);
                dataForDev = (Map) reportData.get(devName);
                if (dataForDev == null) {
                    dataForDev = new HashMap();
                    repList = new ArrayList();
                    dataForDev.put("repList", repList);
                    //Adding Display name of the Device
                    dataForDev.put("DEVICEDispName", OpManagerDBUtil.getInstance().getDisplayName((String) devName));
                    reportData.put(devName, dataForDev);
                } else {
                    repList = (List) dataForDev.get("repList");
                }
                repList.add(getURLDataList(tempData, dataList = new Properties()));
            }
            return reportData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Properties getURLDataList(List tempData, Properties dataList) {
        // If the column is null, timeVal becomes the text "null" and is shown as not collected.
        String timeVal = String.valueOf(tempData.get(4));
        // An epoch timestamp is also treated as never collected, the same rule globalUrlData uses.
        if (tempData.get(4) == null || timeVal.contains("1970-01-01 00:00:00")) {
            timeVal = NmsUtil.GetString("webclient.reports.devicesHealth.notcollected");
        } else if (timeVal != null) {
            timeVal = formatCollectionTime(timeVal);
        }
        dataList.put("AGENT", tempData.get(1));
        dataList.put("DISPLAYNAME", tempData.get(2));
        // URLNAME keeps the full URL for links, and URLDISPNAME holds the shortened form for
        // display.
        String urlName = (String) tempData.get(3);
        dataList.put("URLNAME", urlName);
        dataList.put("URLDISPNAME", trimUrl(urlName));
        dataList.put("LASTCOLTIME", timeVal);
        return dataList;
    }

    /**
     * url must not be null, because length() is called on it directly. A URL of 30 characters or
     * fewer is returned unchanged.
     */
    public static String trimUrl(String url) {
        String smartName = "";
        int length = url.length();
        if (length > 30) {
            // Keeps 29 characters and appends "...", so a 40-character URL becomes 32 characters.
            smartName = url.substring(0, 29) + "...";
        } else {
            smartName = url;
        }
        return smartName;
    }

    /**
     * timeStr must be in JDBC timestamp escape format (yyyy-mm-dd hh:mm:ss[.fffffffff]), or
     * Timestamp.valueOf throws IllegalArgumentException. It is read in the JVM's default time zone
     * and turned into epoch milliseconds before formatting.
     */
    public static String formatCollectionTime(String timeStr) {
        Timestamp tt = Timestamp.valueOf(timeStr);
        return ReportUtil.getInstance().formatDefaultTime(tt.getTime());
    }

}
