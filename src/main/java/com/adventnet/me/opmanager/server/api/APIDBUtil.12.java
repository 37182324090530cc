package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.nms.util.PureServerUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

// Query-building helpers for device lists, device type counts, protocol and application
// filters, and a small counting utility.
public class APIDBUtil {

    /**
     * Values go into psStmtValues in the same order as the SQL text they belong to: the first user
     * name, then the subnet for nw.NAME=?, then the second user name. Keep that order if the text
     * is rearranged.
     */
    private String getDevicesSubNetQuery(String subnet, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        String dbType = PureServerUtils.getDatabaseName();
        StringBuilder query = new StringBuilder();
        // MySQL uses IFNULL, MSSQL uses ISNULL, and every other database uses COALESCE, so devices
        // with no vendor or no interfaces still produce a row.
        String nullFunction = dbType.equalsIgnoreCase("mysql") ? "IFNULL" : dbType.equalsIgnoreCase("mssql") ? "ISNULL" : "COALESCE";

        // Base part of the query
        String userName = APIUtil.getInstance().getUserName();
        query.append("SELECT ManagedObject.NAME as MONAME, ManagedObject.DISPLAYNAME as DEVICENAME, CategoryDefinition.MAPNAME as MAPNAME, CategoryDefinition.MAPDISPLAY as CATEGORY, TopoObject.IPADDRESS as IPADDRESS, ManagedObject.STATUS as STATUS, ManagedObject.TYPE as TYPE, ")
                .append(nullFunction).append("(VENDORDETAILS.NAME,'Unknown') as VENDORNAME, ").append(nullFunction).append("(IntfDetails.INTFCOUNT,0) as INTFCOUNT,TopoObject.ISSNMP")
                .append(" from OpManagerObject");
        if (userName != null) {
            query.append(getQueryFilterIfBVUser("OpManagerObject.NAME"));
            psStmtValues.add(userName);
            psStmtValTypes.add(TopoDBUtil.STRING);
        }

        query.append(" inner join ManagedObject on OpManagerObject.NAME=ManagedObject.NAME")
                .append(" INNER JOIN IpAddress ip ON ManagedObject.NAME=ip.PARENTNODE INNER JOIN OPMNetwork nw ON nw.NAME=ip.PARENTNET AND nw.NAME=? inner join TopoObject on TopoObject.NAME=OpManagerObject.NAME left join CategoryDefinition on CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY left join VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID left join (select IpAddress.PARENTNODE, count(IpAddress.NAME) as INTFCOUNT from IpAddress inner join SnmpInterface on SnmpInterface.NAME=IpAddress.NAME ");
        // This binds the nw.NAME=? placeholder in the join text appended just above, so it must
        // come after the first user name and before the second.
        psStmtValues.add(subnet);
        psStmtValTypes.add(TopoDBUtil.STRING);

        // The interface-count subquery gets its own filter and binding because it reads IpAddress
        // on its own and is not limited by the outer filter.
        if (userName != null) {
            query.append(getQueryFilterIfBVUser("IpAddress.PARENTNODE"));
            psStmtValues.add(userName);
            psStmtValTypes.add(TopoDBUtil.STRING);
        }
        query.append(" group by IpAddress.PARENTNODE) as IntfDetails on IntfDetails.PARENTNODE=ManagedObject.NAME group by ManagedObject.NAME, ManagedObject.DISPLAYNAME, CategoryDefinition.MAPNAME, CategoryDefinition.MAPDISPLAY, TopoObject.IPADDRESS, ManagedObject.STATUS, ManagedObject.TYPE, VENDORDETAILS.NAME, IntfDetails.INTFCOUNT,TopoObject.ISSNMP, ManagedObject.PROBEID");
        return query.toString();
    }

    /**
     * This counts distinct networks that hold at least one IP of a managed device where that IP is
     * not an SNMP interface. The business view filter is added after the joins and binds only the
     * user name.
     */
    public int getOPMSubNetCount() {
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        String sql = "SELECT COUNT(DISTINCT(OpmNetwork.Name)) FROM IpAddress INNER JOIN OpManagerObject ON IpAddress.PARENTNODE = OpManagerObject.NAME INNER JOIN OpmNetwork ON OpmNetwork.Name=IpAddress.parentnet and IPAddress.NAME not in (select NAME from SnmpInterface)";
        String userName = APIUtil.getInstance().getUserName();
        if (userName != null) {
            sql += getQueryFilterIfBVUser("IpAddress.ParentNode");
            psStmtValues.add(userName);
            psStmtValTypes.add(TopoDBUtil.STRING);
        }
        return TopoDBUtil.getInstance().execAndReturnCount(sql, psStmtValues, psStmtValTypes);
    }

    /**
     * Each comma-separated group name is trimmed and mapped to its display value. For a name
     * missing from the map, String.valueOf turns the null into the literal 'null'. For example,
     * "g1, g2" gives "('G1','G2')".
     */
    public String getGroupNameInCondtion(String cStr) {
        Map groupMONameMap = LogicalGroupUtil.getInstance().getGroupMONameVsDisplayNameMap();
        String temStr = "";
        // Split always returns at least one element for a non-empty string, so the substring(1)
        // below drops only the leading comma.
        String[] conArray = cStr.split(",");
        for (String elem: conArray) {
            temStr = temStr + ",'" + escapeLiteral(String.valueOf(groupMONameMap.get(elem.trim()))) + "'";
        }
        return "(" + temStr.substring(1, temStr.length()) + ")";
    }

    /**
     * Entries are quoted as they are and are not trimmed. For example, "a, b" gives "('a',' b')".
     */
    public String getInCondtion(String cStr) {
        String temStr = "";
        String[] conArray = cStr.split(",");
        for (String elem: conArray) {
            temStr = temStr + ",'" + escapeLiteral(elem) + "'";
        }
        return "(" + temStr.substring(1, temStr.length()) + ")";
    }

    /**
     * Single quotes are doubled for every database, so O'Brien becomes 'O''Brien'. Backslashes are
     * doubled only on MySQL, because MySQL treats them as escape characters inside literals.
     */
    private String escapeLiteral(String value) {
        String escaped = value;
        if ("mysql".equalsIgnoreCase(PureServerUtils.getDatabaseName())) {
            escaped = escaped.replace("\\", "\\\\");
        }
        return escaped.replace("'", "''");
    }

    /**
     * One "?" is added per comma-separated entry, so "a,b,c" gives "(?,?,?)". Split drops trailing
     * empty entries, so "a,b," gives only two placeholders. The input must produce at least one
     * entry.
     */
    private String getInCondtionPS(String cStr) {
        String temStr = "";
        int len = cStr.split(",").length;
        while (len > 0) {
            temStr = temStr + ",?";
            len--;
        }
        return "(" + temStr.substring(1, temStr.length()) + ")";
    }

    /**
     * Entries are separated by "#". "Unknown" becomes an IS NULL test and gets no placeholder, so
     * only the other entries are bound. For example, "Cisco#Unknown" gives "(  VENDORDETAILS.NAME
     * is null  or VENDORDETAILS.NAME IN (?))", and "Unknown" alone gives only the null test.
     */
    private String getInCondtionForVendor(String column, String cStr) {
        String temStr = "";
        String nullCheck = "";
        String[] conArray = cStr.split("#");
        for (String elem: conArray) {
            if ("Unknown".equals(elem)) {
                nullCheck = " " + column + " is null ";
            } else {
                temStr = temStr + ",?";
            }
        }

        return "".equals(nullCheck) ? "( " + column + " IN (" + temStr.substring(1, temStr.length()) + "))" : "( " + nullCheck + ("".equals(temStr) ? ")" : " or " + column + " IN (" + temStr.substring(1, temStr.length()) + "))");
    }

    private String getDevicesWhereClause(Map<String, String> filters) {
        return this.getDevicesWhereClause(filters, null);
    }

    /**
     * Placeholders are appended in this order: categoryName, deviceType, severity, vendor (except
     * Unknown), subnet, deviceName (two), fileFolderTemplate, and selectedVTypes when it is not a
     * named group. Callers must bind values in that same order.
     */
    private String getDevicesWhereClause(Map<String, String> filters, String baseFilter) {
        // An empty map gives "". So does a map whose only key is bvName, getInterfaces or
        // groupName, because those are handled outside the WHERE clause.
        if (!filters.isEmpty() && (filters.get("bvName") == null || filters.size() != 1) && (filters.get("getInterfaces") == null || filters.size() != 1) && (filters.get("groupName") == null || filters.size() != 1)) {
            StringBuilder sb = new StringBuilder();
            String and = "";
            if (filters.get("app") != null) {
                sb.append(this.getAppQuery(filters.get("app")));
                and = " AND ";
            }

            if (filters.get("protocol") != null) {
                sb.append(and).append(this.getProtocolQuery(filters.get("protocol")));
                and = " AND ";
            }

            if (filters.get("categoryName") != null) {
                String categoryName = filters.get("categoryName");
                if ("AccessPoints".equalsIgnoreCase(categoryName)) {
                    // The expanded list replaces the filter value, so the number of placeholders
                    // comes from that list. The bound values must come from the same list.
                    categoryName = this.getAllAccessPoints();
                } else if ("Meraki".equalsIgnoreCase(categoryName)) {
                    categoryName = this.getMerakiDevices();
                }

                sb.append(and).append("CategoryDefinition.CATEGORYNAME in ").append(this.getInCondtionPS(categoryName));
                and = " AND ";
            }

            if (filters.get("deviceType") != null) {
                sb.append(and).append("TYPE in ").append(this.getInCondtionPS(filters.get("deviceType")));
                and = " AND ";
            }

            if (filters.get("severity") != null) {
                // Business view and group queries need the qualified column name, and every other
                // caller uses the bare name "status".
                if (baseFilter != null && (baseFilter.equals("businessview") || baseFilter.equals("group"))) {
                    sb.append(and).append("ManagedObject.STATUS in ").append(this.getInCondtionPS(filters.get("severity")));
                } else {
                    sb.append(and).append("status in ").append(this.getInCondtionPS(filters.get("severity")));
                }

                and = " AND ";
            }

            if (filters.get("vendor") != null) {
                sb.append(and).append(this.getInCondtionForVendor("VENDORDETAILS.NAME", filters.get("vendor")));
                and = " AND ";
            }

            if (filters.get("subnet") != null) {
                sb.append(and).append("OPMNetwork.NAME in ").append(this.getInCondtionPS(filters.get("subnet")));
                and = " AND ";
            }

            if (filters.get("deviceName") != null) {
                // This adds two placeholders, so the caller binds the name pattern twice.
                sb.append(and).append("(ManagedObject.NAME like ? OR ManagedObject.DISPLAYNAME like ?)");
                and = " AND ";
            }

            if (filters.get("vendorName") != null) {
                Long vendorID = OIDDataUtil.getInstance().getVendorID(filters.get("vendorName"));
                // An unknown vendor name becomes -1 instead of the text "null". The ID is written
                // as a literal, so no binding is needed.
                if (vendorID == null) {
                    vendorID = new Long(-1L);
                }

                sb.append(and).append("OpManagerObject.vendorID='" + vendorID + "'");
                and = " AND ";
            }

            if (filters.get("fileFolderTemplate") != null) {
                sb.append(" filemonitorsvstemplateid.templateid=?");
                and = " AND ";
            }

            if (filters.get("selectedVTypes") != null) {
                String vtype = filters.get("selectedVTypes");
                // The named groups are written as quoted literals and need no binding. Any other
                // value becomes one placeholder per comma-separated entry.
                if ("all".equals(vtype)) {
                    sb.append(and).append(" OpManagerObject.VIRTUALTYPE IN ").append(this.getInCondtion("VMware-vCenter,VMware-Host,VMware-VM,HyperV-Host,HyperV-VM,Xen-Host,Xen-VM,Nutanix-Cluster,Nutanix-Host,Nutanix-VM"));
                } else if ("VMware".equals(vtype)) {
                    sb.append(and).append(" OpManagerObject.VIRTUALTYPE IN ").append(this.getInCondtion("VMware-vCenter,VMware-Host,VMware-VM"));
                } else if ("HyperV".equals(vtype)) {
                    sb.append(and).append(" OpManagerObject.VIRTUALTYPE IN ").append(this.getInCondtion("HyperV-Host,HyperV-VM"));
                } else if ("Xen".equals(vtype)) {
                    sb.append(and).append(" OpManagerObject.VIRTUALTYPE IN ").append(this.getInCondtion("Xen-Host,Xen-VM"));
                } else if ("Nutanix".equals(vtype)) {
                    sb.append(and).append(" OpManagerObject.VIRTUALTYPE IN ").append(this.getInCondtion("Nutanix-Host,Nutanix-VM,Nutanix-Cluster"));
                } else {
                    sb.append(and).append(" OpManagerObject.VIRTUALTYPE IN ").append(this.getInCondtionPS(vtype));
                }
                and = " AND ";
            }

            if (filters.containsKey("excludeStorage") && String.valueOf(filters.get("excludeStorage")).equalsIgnoreCase("true")) {
                sb.append(and).append(" CategoryDefinition.MAPDISPLAY not in('RAID','FCSwitch','TapeLibrary') ");
                and = " AND ";
            }

            if (filters.containsKey("excludeAP") && String.valueOf(filters.get("excludeAP")).equalsIgnoreCase("true")) {
                sb.append(and).append(" CategoryDefinition.CATEGORYNAME not in('WirelessAccessPoint','MerakiRadio','MerakiVision','MerakiCellularGateway') ");
                and = " AND ";
            }

            if (filters.containsKey("isManaged") && String.valueOf(filters.get("isManaged")).equalsIgnoreCase("true")) {
                sb.append(and).append(" (ManagedObject.MANAGED='true' OR (ManagedObject.MANAGED='false' AND ManagedObject.STATE=5)) ");
                and = " AND ";
            }

            String excludeVirtualServers = filters.get("excludeVirtualServers");
            if (excludeVirtualServers != null) {
                if ("PhysicalServer".equalsIgnoreCase(excludeVirtualServers)) {
                    sb.append(and).append(" (OpManagerObject.VIRTUALTYPE = '' OR OpManagerObject.VIRTUALTYPE = 'OPM-DEVICE')");
                }
            }

            String excludeIPMI = filters.get("excludeIPMI");
            if ("true".equalsIgnoreCase(excludeIPMI)) {
                and = sb.length() > 0 ? "AND" : " ";
                sb.append(and).append(" OpManagerObject.CATEGORY != 'IPMI' ");
            }

            if (sb.length() > 0) {
                return " WHERE " + sb.toString();
            } else {
                return sb.toString();
            }
        } else {
            return "";
        }
    }

    /**
     * This counts only devices that have a symbol on Google_Map.netmap. The business view filter
     * goes right after the OpManagerObject join, because it depends on that table.
     */
    public String getDeviceTypesForMapQuery(boolean bySeverity) {
        String dbType = PureServerUtils.getDatabaseName();
        String query = "";
        String sevCondition = "";
        String groupCond = "";
        String bvQuery = "";
        if (bySeverity) {
            sevCondition = "ManagedObject.STATUS as STATUS,";
            groupCond = ",ManagedObject.STATUS";
        }
        if (APIUtil.getInstance().getUserName() != null) {
            bvQuery = getQueryFilterIfBVUser("OpManagerObject.NAME");
        }
        if (dbType.equalsIgnoreCase("MSSQL")) {

            query = "SELECT ManagedObject.TYPE as TYPE," + sevCondition + " COUNT(*) as COUNT from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME " + bvQuery + " INNER JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY INNER JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME LEFT JOIN CustomFieldsForDevices ON ManagedObject.NAME=CustomFieldsForDevices.DEVICENAME JOIN MapSymbol ON MapSymbol.OBJNAME = ManagedObject.NAME AND MapSymbol.MAPNAME='Google_Map.netmap' GROUP BY ManagedObject.TYPE ORDER BY COUNT desc";
        } else {
            query = "SELECT ManagedObject.TYPE as TYPE, " + sevCondition + " COUNT(*) as COUNT from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME " + bvQuery + " INNER JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY INNER JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME LEFT JOIN CustomFieldsForDevices ON ManagedObject.NAME=CustomFieldsForDevices.DEVICENAME JOIN MapSymbol ON MapSymbol.OBJNAME = ManagedObject.NAME AND MapSymbol.MAPNAME='Google_Map.netmap' GROUP BY ManagedObject.TYPE " + groupCond + " ORDER BY COUNT desc";
        }
        return query;
    }

    /**
     * This is the same count as the map variant but has no map join. The filter text is built from
     * the current user name on each call.
     */
    public String getDeviceTypesQuery(boolean bySeverity) {
        String dbType = PureServerUtils.getDatabaseName();
        String query = "";
        String sevCondition = "";
        String groupCond = "";
        if (bySeverity) {
            sevCondition = "ManagedObject.STATUS as STATUS,";
            groupCond = ",ManagedObject.STATUS";
        }
        if (dbType.equalsIgnoreCase("MSSQL")) {

            query = "SELECT ManagedObject.TYPE as TYPE," + sevCondition + " COUNT(*) as COUNT from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", APIUtil.getInstance().getUserName()) + " INNER JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY INNER JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME LEFT JOIN CustomFieldsForDevices ON ManagedObject.NAME=CustomFieldsForDevices.DEVICENAME GROUP BY ManagedObject.TYPE ORDER BY COUNT desc";
        } else {
            query = "SELECT ManagedObject.TYPE as TYPE, " + sevCondition + " COUNT(*) as COUNT from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", APIUtil.getInstance().getUserName()) + " INNER JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY INNER JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME LEFT JOIN CustomFieldsForDevices ON ManagedObject.NAME=CustomFieldsForDevices.DEVICENAME GROUP BY ManagedObject.TYPE " + groupCond + " ORDER BY COUNT desc";
        }
        return query;
    }

    /**
     * This keeps a two-level tally of key, then value, then count. For example, two calls with
     * ("Cisco","Up") give {Cisco={Up=2}}. Any existing entry for the key must be a Properties
     * whose counts are Integers, or the casts fail.
     */
    public void setKeyVsCount(Properties prop, String key, String value) {
        if (prop.containsKey(key)) {
            Properties temp = (Properties) prop.get(key);
            int tempCount=1;
            if(temp.containsKey(value)){
                tempCount=(Integer)temp.get(value);
                tempCount=tempCount+1;
            }
            temp.put(value,tempCount);
            prop.put(key, temp);
        } else {
            Properties temp = new Properties();
            temp.put(value, 1);
            prop.put(key, temp);
        }
    }

    /**
     * Names are matched by substring anywhere in the comma list. For example, "VIWMI" also
     * contains "SMI" and "WMI". For this reason WMI also requires an exact entry in the list.
     */
    private String getProtocolQuery(String protocol) {
        String protocolQuery = "( ";
        String or = "";
        List<String> protocolList = new ArrayList<String>();
        protocolList = Arrays.asList(protocol.split(","));

        if (protocol.contains("SNMP")) {
            protocolQuery = protocolQuery + " ManagedObject.MOID IN (SELECT MOID FROM SNMPCredentialMap)";
            or = " OR ";
        }
        // The exact-entry check stops a request for only "VIWMI" from adding the WMI credential
        // condition too.
        if (protocol.contains("WMI") && protocolList.contains("WMI")) {
            protocolQuery = protocolQuery + or + " ManagedObject.MOID IN (SELECT MOID FROM WMICredentialMap)";
            or = " OR ";
        }
        if (protocol.contains("Hardware")) {
            protocolQuery = protocolQuery + or + " ManagedObject.NAME IN (SELECT AGENT FROM POLLEDDATA WHERE OID in ('HealthMonitoring','virtual.vmware.hardware'))";
            or = " OR ";
        }
        if (protocol.contains("StorageAPI")) {
            protocolQuery = protocolQuery + or + " ManagedObject.MOID IN (SELECT MOID FROM SANStorageAPICredentialMap)";
            or = " OR ";
        }
        if (protocol.contains("SMI")) {
            protocolQuery = protocolQuery + or + " ManagedObject.MOID IN (SELECT MOID FROM SANSMICredentialMap)";
            or = " OR ";
        }
        if (protocol.contains("CLI")) {
            protocolQuery = protocolQuery + or + " ManagedObject.NAME IN (SELECT AGENTNAME FROM CLIDetails) OR ManagedObject.MOID IN (SELECT MOID FROM SANCLICredentialMap)";
        }
        if (protocol.contains("VIWebService")) {
            protocolQuery = protocolQuery + or + " ManagedObject.MOID IN (SELECT MOID FROM VwEntityMoMapping Where ENTITY_TYPE IN ('VirtualMachine','HostSystem')) OR ManagedObject.MOID IN (SELECT MOID FROM VWVcenterProps)";
        }
        if (protocol.contains("XenService")) {
            protocolQuery = protocolQuery + or + " ManagedObject.MOID IN (SELECT MOID FROM XenEntitymomap Where ENTITY_TYPE IN ('VirtualMachine','HostSystem'))";
        }
        if (protocol.contains("VIWMI")) {
            protocolQuery = protocolQuery + or + " ManagedObject.MOID IN (SELECT MOID FROM HypervEntityMoMap Where ENTITYTYPE IN ('HyperV-Host','HyperV-VM'))";
        }
        if (protocol.contains("PrismAPI")) {
            protocolQuery = protocolQuery + or + " ManagedObject.MOID IN (SELECT MOID from NxClusterToMoMap UNION SELECT MOID from NxHostToMoMap UNION SELECT MOID from NxVmToMoMap)";
        }
        if(protocol.contains("NetAppAPI")) {
            protocolQuery = protocolQuery + or + " ManagedObject.MOID IN (SELECT MOID FROM SANNetAppAPICredentialMap)";
        }
        if (protocol.contains("IPMI")) {
            protocolQuery = protocolQuery + or + " ManagedObject.MOID IN (SELECT IPMI_MOID FROM IPMIToMOMapping)";
        }
        // With no recognised protocol name, this returns only the surrounding parentheses.
        return protocolQuery + " )";
    }

    /**
     * Matching uses substrings, and the conditions are joined with OR without outer parentheses.
     * No match returns "".
     */
    private String getAppQuery(String appName) {
        String appQuery = "";
        String or = "";
        if (appName.contains("MSSQL")) {
            appQuery = " OpManagerObject.NAME IN (SELECT PARENTDEVICENAME FROM NamedInstanceObject)";
            or = " OR ";
        }
        if (appName.contains("Exchange")) {
            // This matches every device whose EXCHANGE value is anything other than -1.
            appQuery = appQuery + or + " NOT OpManagerObject.EXCHANGE=-1";
            or = " OR ";
        }
        if (appName.contains("Domain Controller")) {
            appQuery = appQuery + or + " OpManagerObject.Category='DomainController'";
        }
        return appQuery;
    }
    
}
