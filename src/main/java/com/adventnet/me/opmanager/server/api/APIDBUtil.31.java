package com.adventnet.me.opmanager.server.api;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.wireless.utils.WLCConstants;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class APIDBUtil {

    public List getDevicesForSearchString(String searchString, String criteria, String customerID) throws Exception {
        List toRet = new ArrayList();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection con = null;
        String clientString = searchString;
        // clientString keeps the raw input for the exact-match wireless client lookup, while
        // searchString gets wildcards on both sides for substring matching: "10.1" becomes
        // "%10.1%".
        searchString = "%"+searchString+"%";
        try {
            con = RelationalAPI.getInstance().getConnection();
            // The defaults use PostgreSQL's case-insensitive ilike and a trailing LIMIT. On MSSQL
            // the cap moves into the select list as TOP 100 and limitStr becomes empty, so queries
            // that append limitStr stay valid on both databases.
            String likeStr = "ilike";
            String limitStr = "limit 100 ";
            String selTopQry = "SELECT ";
            if (PureServerUtils.getDatabaseName().equalsIgnoreCase("MSSQL")) {
                likeStr = "like";
                limitStr = "";
                selTopQry = "SELECT Top 100 ";
            }
            // Index 0 adds the probe display name as an extra trailing column, and index 1 is the
            // join that supplies it. Both stay empty outside central mode, so the result columns
            // after the fixed ones exist only when isCentral is set.
            String[] centralClause = new String[]{"",""};
            if(NmsUtil.isCentral)
            {
                centralClause[0] = " ,ProbeDetails.PROBEDISPLAYNAME ";
                centralClause[1] = OpmeeHandler.getInstance().getProbeJoin("ManagedObject.SITEID");
            }
            String mspCentral = "";
            // The customer filter is applied only on MSP central with a non-blank customerID. "-1"
            // selects the overload without an id. Any other value is parsed as a long, so a
            // non-numeric id throws NumberFormatException, which the outer catch wraps.
            if(NmsUtil.isMSPCentral && customerID != null && !"".equals(customerID.trim()))
            {
                mspCentral = "-1".equals(customerID) ? CustomerHandler.getInstance().getCustomerFilter("ManagedObject") : CustomerHandler.getInstance().getCustomerFilter("ManagedObject", Long.valueOf(customerID).longValue());
            }
            String userName = APIUtil.getInstance().getUserName();
            // Each comma-separated token runs its own queries and appends to the same list, so a
            // repeated token yields repeated rows. Tokens are not trimmed: "DEVICE, ALERT" gives "
            // ALERT", which matches no branch. Only URL is compared case-insensitively.
            String[] criteriaArr = criteria.split(",");
            for(int x=0; x<criteriaArr.length; x++) 
            {
                String searchCriteria = criteriaArr[x];
                if(searchCriteria.equals("DEVICE")) 
                {
                    String highAvailabilityTable="left join HAMonitoringDetails on Managedobject.moid=HAMonitoringDetails.primarymoid";
                    // The three placeholders are IP, display name and HA secondary IP, in that
                    // order, and all are bound to the same pattern. The customer and BV filter
                    // fragments are spliced in before WHERE, so they must be join clauses.
                    String sql = selTopQry+"ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,CategoryDefinitiON.MAPDISPLAY AS category,ManagedObject.status,ManagedObject.type,IntfDetails.INTFCOUNT,VENDORDETAILS.NAME AS Vendor " + centralClause[0] + " FROM ManagedObject INNER JOIN TopoObject ON TopoObject.NAME=ManagedObject.NAME INNER JOIN OpManagerObject ON OpManagerObject.NAME=ManagedObject.NAME INNER JOIN CategoryDefinition ON CategoryDefinitiON.CATEGORYNAME=OpManagerObject.CATEGORY LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN (SELECT IpAddress.PARENTNODE, count(IpAddress.NAME) AS INTFCOUNT FROM IpAddress INNER JOIN SnmpInterface ON SnmpInterface.NAME=IpAddress.NAME group by IpAddress.PARENTNODE) AS IntfDetails ON IntfDetails.PARENTNODE=ManagedObject.NAME "+highAvailabilityTable+ centralClause[1]+mspCentral+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",APIUtil.getInstance().getUserName())+" WHERE TopoObject.IPADDRESS "+likeStr+" ? OR ManagedObject.DISPLAYNAME "+likeStr+" ? OR HAMonitoringDetails.SecondaryIP "+likeStr+" ?";
                    sql = sql + limitStr;
                    try 
                    {
                        stmt = con.prepareStatement(sql);
                        stmt.setString(1, searchString);
                        stmt.setString(2, searchString);
                        stmt.setString(3, searchString);
                        rs = stmt.executeQuery();
                    } 
                    catch (SQLException exp) 
                    {
                        exp.printStackTrace();
                    }
                    while(rs.next()) 
                    {
                        // Properties rejects null values, so every column copied with setProperty
                        // here must be non-null.
                        Properties props = new Properties();
                        String temp = rs.getString(1);
                        props.setProperty("Name",rs.getString(2));
                        props.setProperty("IpAddress",rs.getString(3));
                        props.setProperty("Category",NmsUtil.GetString(rs.getString(4)));
                        props.setProperty("deviceName",temp);
                        props.setProperty("status",String.valueOf(rs.getInt(5)));
                        props.setProperty("statusNum",rs.getString(5));
                        props.setProperty("statusStr", rs.getString(5));
                        props.setProperty("type",searchCriteria);
                        props.setProperty("deviceType",rs.getString(6));

                        // Devices with no interfaces get a null count from the LEFT JOIN, which
                        // becomes "0". A missing vendor becomes "Unknown".
                        String intfCount = rs.getString(7) == null ? "0" : rs.getString(7);
                        props.setProperty("intfCount",intfCount);

                        String vendorName = rs.getString(8) == null ? "Unknown":rs.getString(8);
                        props.setProperty("vendor", vendorName);
                        if(NmsUtil.isCentral)
                        {
                            props.setProperty("Probename",rs.getString(9));
                        }
                        toRet.add(props);
                    }
                    // This query matches a client name or IP exactly using the raw input, not the
                    // wildcard pattern. It has no interface-count column, so vendor is column 7
                    // and the probe name column 8. intfCount is therefore fixed at "0".
                    if(WLCConstants.CLIENT_GLOBAL_SEARCH)
                    {
                        sql = selTopQry+"ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,CategoryDefinitiON.MAPDISPLAY AS category,ManagedObject.status,ManagedObject.type,VENDORDETAILS.NAME AS Vendor " + centralClause[0] + " FROM ManagedObject INNER JOIN TopoObject ON TopoObject.NAME=ManagedObject.NAME INNER JOIN OpManagerObject ON OpManagerObject.NAME=ManagedObject.NAME INNER JOIN CategoryDefinition ON CategoryDefinitiON.CATEGORYNAME=OpManagerObject.CATEGORY LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID "+highAvailabilityTable+ centralClause[1]+mspCentral+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",APIUtil.getInstance().getUserName())+" JOIN WLCAPClientDetails ON WLCAPClientDetails.PARENTOBJ=ManagedObject.NAME "
                                + "WHERE WLCAPClientDetails.CLIENTNAME=? OR WLCAPClientDetails.IPADDRESS=? ";
                        sql = sql + limitStr;
                        try 
                        {
                            stmt = con.prepareStatement(sql);
                            stmt.setString(1, clientString);
                            stmt.setString(2, clientString);
                            rs = stmt.executeQuery();
                        } 
                        catch (SQLException exp) 
                        {
                            exp.printStackTrace();
                        }
                        while(rs.next()) 
                        {
                            Properties props = new Properties();
                            String temp = rs.getString(1);
                            props.setProperty("Name",rs.getString(2));
                            props.setProperty("IpAddress",rs.getString(3));
                            props.setProperty("Category",NmsUtil.GetString(rs.getString(4)));
                            props.setProperty("deviceName",temp);
                            props.setProperty("status",String.valueOf(rs.getInt(5)));
                            props.setProperty("statusNum",rs.getString(5));
                            props.setProperty("statusStr", rs.getString(5));
                            props.setProperty("type",searchCriteria);
                            props.setProperty("deviceType",rs.getString(6));
                            props.setProperty("intfCount","0");

                            String vendorName = rs.getString(7) == null ? "Unknown":rs.getString(7);
                            props.setProperty("vendor", vendorName);
                            if(NmsUtil.isCentral)
                            {
                                props.setProperty("Probename",rs.getString(8));
                            }
                            toRet.add(props);
                        }
                    }
                } 
                else if(searchCriteria.equals("INTERFACE")) 
                {
                    // The inner query matches interfaces by IP or name and applies the customer
                    // and BV filters on the parent node. The outer join fetches the parent
                    // device's display name as column 5. The probe join attaches to the outer
                    // ManagedObject.
                    String sql = selTopQry+" IntfDetails.NAME,IntfDetails.IntfDisplayName,IntfDetails.IPADDRESS,IntfDetails.STATUS,ManagedObject.DISPLAYNAME "+ centralClause[0] + " FROM (SELECT ManagedObject.NAME,ManagedObject.DISPLAYNAME as IntfDisplayName,TopoObject.IPADDRESS,ManagedObject.STATUS,IpAddress.PARENTNODE from ManagedObject INNER JOIN SnmpInterface ON SnmpInterface.NAME = ManagedObject.NAME INNER JOIN TopoObject ON ManagedObject.NAME = TopoObject.NAME INNER JOIN IpAddress ON IpAddress.NAME=SNMPInterface.NAME "+mspCentral+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("IpAddress.PARENTNODE",APIUtil.getInstance().getUserName())+" WHERE TopoObject.IPADDRESS "+likeStr+" ? or ManagedObject.DISPLAYNAME "+likeStr+" ?) AS IntfDetails INNER JOIN ManagedObject ON ManagedObject.NAME=IntfDetails.PARENTNODE "+ centralClause[1] + " ";
                    sql = sql + limitStr;				
                    stmt = null;
                    try 
                    {
                        stmt = con.prepareStatement(sql);
                        stmt.setString(1, searchString);
                        stmt.setString(2, searchString);
                        rs = stmt.executeQuery();
                    } 
                    catch (SQLException exp) 
                    {
                        exp.printStackTrace();
                    }
                    while(rs.next()) 
                    {
                        Properties props = new Properties();
                        props.setProperty("Name",rs.getString(2));
                        props.setProperty("IpAddress",rs.getString(3));
                        props.setProperty("inferfaceName",rs.getString(1));
                        // The compact name is derived from the interface display name in column 2,
                        // with 13 passed as the second argument.
                        props.setProperty("compactName", APIUtil.getInstance().getCompactName(rs.getString(2),13));
                        props.setProperty("CustomField","");
                        props.setProperty("deviceName",rs.getString(5));
                        props.setProperty("type",searchCriteria);
                        props.setProperty("status",rs.getString(4));
                        props.setProperty("statusNum",rs.getString(4));
                        props.setProperty("statusStr", rs.getString(4));
                        if(NmsUtil.isCentral) 
                        {
                            props.setProperty("Probename",rs.getString(6));
                        }
                        toRet.add(props);
                    }
                }
                else if(searchCriteria.equalsIgnoreCase("URL"))
                {
                    // URL monitors are searched only when the user has monitoringRead and the
                    // edition is not lite. Otherwise this token adds nothing.
                    boolean toShow = ITOMAAAUtil.checkUserPermission("monitoringRead");
                    if(toShow && !NmsUtil.isOPMLiteEdition)
                    {
                        String sql;
                        if(NmsUtil.isCentral)
                        {
                            // The central form uses explicit joins so that centralClause[1] can be
                            // appended after them.
                            sql = "select ManagedObject.NAME,ManagedObject.DISPLAYNAME,UrlObject.URL,ManagedObject.STATUS "+centralClause[0]+" from ManagedObject inner join UrlObject on UrlObject.NAME=ManagedObject.NAME "+centralClause[1]+"  where (ManagedObject.DISPLAYNAME "+likeStr+" ? or UrlObject.URL "+likeStr+" ?) and ManagedObject.TYPE='URL' ";
                        }
                        else
                        {
                            sql = "select ManagedObject.NAME,ManagedObject.DISPLAYNAME,UrlObject.URL,ManagedObject.STATUS from ManagedObject,UrlObject where ManagedObject.NAME = UrlObject.NAME and (ManagedObject.DISPLAYNAME "+likeStr+" ? or UrlObject.URL "+likeStr+" ?) and ManagedObject.TYPE='URL' ";
                        }
                        // The BV restriction is added as an IN-subquery only when a user name is
                        // known. It is keyed on PARENTKEY.
                        if(!(userName == null))
                            sql = sql + " AND ManagedObject.NAME IN (SELECT ManagedObject.NAME FROM ManagedObject "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.PARENTKEY",APIUtil.getInstance().getUserName())+")";
                        String URLName = null;
                        stmt = null;
                        try 
                        {
                            stmt = con.prepareStatement(sql);
                            stmt.setString(1, searchString);
                            stmt.setString(2, searchString);
                            rs = stmt.executeQuery();
                        } 
                        catch (SQLException exp) 
                        {
                            exp.printStackTrace();
                        }
                        while(rs.next()) 
                        {
                            Properties props = new Properties();
                            URLName = rs.getString(1);
                            props.setProperty("NAME",URLName);
                            props.setProperty("DISPLAYNAME",rs.getString(2));
                            props.setProperty("URL",rs.getString(3));
                            props.setProperty("type", searchCriteria);
                            props.setProperty("status",rs.getString(4));
                            props.setProperty("statusNum",rs.getString(4));
                            props.setProperty("statusStr", rs.getString(4));
                            // Column 5 is present only when centralClause[0] was added to the
                            // select list, that is, when isCentral is set.
                            if(NmsUtil.getServerRole()==1) {
                                props.setProperty("PROBENAME",rs.getString(5));
                            }
                            toRet.add(props);                        
                        }
                    }
                }
                else if (searchCriteria.equals("ALERT")) 
                {
                    String str = "";
                    if(NmsUtil.isMSPCentral)
                    {
                        str = "INNER JOIN ManagedObject on ManagedObject.DISPLAYNAME=Alert.DISPLAYNAME "+mspCentral;
                    }
                    // Alerts are ordered by MODTIME ascending, and limitStr is never appended, so
                    // on neither database is there a row cap. On MSP central, alerts are tied to
                    // devices by display name to apply the customer filter.
                    String sql = "SELECT Alert.DISPLAYNAME, MMESSAGE, SEVERITY, MODTIME, ENTITY, SOURCE, WHO, CATEGORY, Alert.ID FROM Alert "+str+" WHERE MMESSAGE "+likeStr+" ? ";
                    String productFilter = AlarmApiUtil.getInstance().getProductFilterAlertQuery("Alert");
                    // An empty product filter means no extra restriction. Otherwise it is ANDed
                    // after the message match.
                    if(!productFilter.equals(""))
                        sql += " AND "+productFilter;
                    sql += " ORDER BY MODTIME";
                    stmt = null;
                    try 
                    {
                        stmt = con.prepareStatement(sql);
                        stmt.setString(1, searchString);
                        rs = stmt.executeQuery();
                    } 
                    catch (SQLException exp) 
                    {
                        exp.printStackTrace();
                    }

                    while(rs.next()) 
                    {
                        Properties prop = new Properties();
                        // put is used rather than setProperty, so statusNum stays an Integer.
                        // getProperty returns null for non-String values, so callers must read it
                        // with get.
                        prop.put("displayName",rs.getString(1));
                        prop.put("message",rs.getString(2));
                        prop.put("statusNum",rs.getInt(3));
                        prop.put("statusStr", SeverityInfo.getInstance().getName(rs.getInt(3)));
                        prop.put("modTime",ReportUtil.getInstance().formatDefaultTime(rs.getLong(4)));
                        // The entity is URL-encoded as UTF-8 before it is returned.
                        prop.put("entity",URLEncoder.encode(rs.getString(5),"UTF-8"));
                        prop.put("deviceName",rs.getString(6));
                        prop.put("who",rs.getString(7));
                        prop.put("category",NmsUtil.GetString(rs.getString(8)));
                        // Column 4 holds a long time value that feeds both the default and the
                        // pretty format.
                        prop.put("prettyTime",ReportUtil.formatPrettyTime(rs.getLong(4)));
                        prop.put("type",searchCriteria);
                        prop.put("alarmId",rs.getString(9));
                        toRet.add(prop);
                    }
                } 
                else if (searchCriteria.equals("NOTE")) 
                {
                    // This reassigns searchString, so doubled quotes carry into every later query
                    // in this branch and into any tokens processed after NOTE: "%o'k%" becomes
                    // "%o''k%".
                    searchString = searchString.replaceAll("'","''");
                    String str = "";
                    if(NmsUtil.isMSPCentral)
                    {
                        str = "INNER JOIN ManagedObject on ManagedObject.DISPLAYNAME=Alert.DISPLAYNAME "+mspCentral;
                    }
                    // Notes are matched by text and tied to their alert through ENTITY. limitStr
                    // is not appended, so there is no row cap.
                    String sql = "SELECT Alert.DISPLAYNAME, MMESSAGE, SEVERITY, Alert.ENTITY, SOURCE, Alert.WHO as OWNER, CATEGORY, AlertNotes.WHO as COMMENTER, NOTES, AlertNotes.MODTIME as COMMENT_TIME, Alert.ID FROM Alert INNER JOIN AlertNotes ON AlertNotes.ENTITY=ALERT.ENTITY "+str+" where Alert.ENTITY = AlertNotes.ENTITY and NOTES "+likeStr+" ?";
                    String productFilter = AlarmApiUtil.getInstance().getProductFilterAlertQuery("Alert");
                    if(!productFilter.equals(""))
                        sql += " AND "+productFilter;
                    stmt = null;
                    try 
                    {
                        stmt = con.prepareStatement(sql);
                        stmt.setString(1, searchString);
                        rs = stmt.executeQuery();
                    } 
                    catch (SQLException exp) 
                    {
                        exp.printStackTrace();
                    }
                    while(rs.next())
                    {
                        Properties props = new Properties();
                        props.setProperty("displayname", rs.getString(1));
                        props.setProperty("message", rs.getString(2));
                        props.setProperty("status", rs.getString(3));
                        props.setProperty("statusStr", SeverityInfo.getInstance().getName(rs.getInt(3)));
                        props.setProperty("entity", rs.getString(4));
                        props.setProperty("source", rs.getString(5));
                        props.setProperty("ownerName", rs.getString(6));
                        props.setProperty("category", NmsUtil.GetString(rs.getString(7)));
                        props.setProperty("commented_by", rs.getString(8));
                        props.setProperty("notes", rs.getString(9));
                        props.setProperty("prettyTime",ReportUtil.formatPrettyTime(rs.getLong(10)));
                        props.setProperty("type",  "NOTE");
                        props.setProperty("subType", "ALARM");
                        props.setProperty("alarmId", rs.getString(11));
                        toRet.add(props);
                    }
                    // getCustomFieldsSrchQuery returns the where clause at index 0 and the
                    // placeholder count as a decimal string at index 1. That count must equal the
                    // number of "?" in the clause for binding to succeed.
                    Map customFieldsMap = getCustomFieldsMap("customfieldsfordevices");
                    String[] whereClauseArray = getCustomFieldsSrchQuery("customfieldsfordevices",searchString,customFieldsMap);
                    String  whereClause = whereClauseArray[0];
                    // A blank clause leaves the subquery unfiltered, so every device with a
                    // CustomFieldsForDevices row qualifies.
                    if((whereClause!=null) && !("".equals(whereClause.trim())) )
                        whereClause = " where "+whereClause;
                    else
                        whereClause = "";

                   // This query starts with a plain SELECT instead of selTopQry. On MSSQL, where
                   // limitStr is empty, it is therefore uncapped.
                   sql = "SELECT ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,CategoryDefinitiON.MAPDISPLAY AS category,ManagedObject.status,ManagedObject.type,IntfDetails.INTFCOUNT,VENDORDETAILS.NAME AS Vendor " + centralClause[0] + " FROM ManagedObject INNER JOIN TopoObject ON TopoObject.NAME=ManagedObject.NAME INNER JOIN OpManagerObject ON OpManagerObject.NAME=ManagedObject.NAME"+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",APIUtil.getInstance().getUserName())+" INNER JOIN CategoryDefinition ON CategoryDefinitiON.CATEGORYNAME=OpManagerObject.CATEGORY LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN (SELECT IpAddress.PARENTNODE, count(IpAddress.NAME) AS INTFCOUNT FROM IpAddress INNER JOIN SnmpInterface ON SnmpInterface.NAME=IpAddress.NAME "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("IpAddress.PARENTNODE",APIUtil.getInstance().getUserName())+" " + "group by IpAddress.PARENTNODE) AS IntfDetails ON IntfDetails.PARENTNODE=ManagedObject.NAME "+ centralClause[1]+mspCentral+" WHERE (ManagedObject.NAME in (select DEVICENAME from CustomFieldsForDevices "+whereClause+" )) and (OpManagerObject.NAME = ManagedObject.NAME)";
                    sql = sql + limitStr;
                    stmt = null;
                    try {
                        stmt = con.prepareStatement(sql);
                        // All custom-field placeholders are bound to the same pattern, starting at
                        // index 1, because this query has no other parameters.
                        for(int i=0;i<Integer.parseInt(whereClauseArray[1]);i++){
                            stmt.setString(i+1, searchString);
                        }
                        rs = stmt.executeQuery();
                    }catch(SQLException exp){
                        exp.printStackTrace();
                    }
                    // Maps a device name to the custom-field value that matched. Devices absent
                    // from the map are shown with "Unknown".
                    HashMap<String, String> hm = getCustomFieldsAssocMap("CustomFieldsForDevices", searchString, customFieldsMap);
                    while(rs.next()){
                        Properties props = new Properties();
                        String temp = rs.getString(1);
                        props.setProperty("Name",rs.getString(2));
                        props.setProperty("IpAddress",rs.getString(3));
                        props.setProperty("Category",NmsUtil.GetString(rs.getString(4)));
                        props.setProperty("deviceName",rs.getString(1));
                        props.setProperty("status",String.valueOf(rs.getInt(5)));
                        props.setProperty("statusNum",rs.getString(5));
                        props.setProperty("statusStr", rs.getString(5));
                        props.setProperty("CustomField",hm.get(temp)!=null?hm.get(temp):"Unknown");

                        props.setProperty("type",  "NOTE");
                        props.setProperty("subType", "DEVICE");
                        if(NmsUtil.isCentral) 
                        {
                            // probe name is the column after the eight selected device columns
                            props.setProperty("Probename",rs.getString(9));
                        }
                        toRet.add(props);
                    }




                    customFieldsMap = getCustomFieldsMap("customfieldsforinterfaces");
                    // This lookup passes the mixed-case table name, while the field map just above
                    // was built with the lowercase name.
                    whereClauseArray = getCustomFieldsSrchQuery("CustomFieldsForInterfaces",searchString,customFieldsMap);
                    whereClause = whereClauseArray[0];
                    if((whereClause!=null) && !("".equals(whereClause.trim())) )
                        whereClause = " where "+whereClause;
                    else
                        whereClause = "";
                    // Placeholder 1 is the circuit-id match, so the custom-field placeholders
                    // start at 2.
                    sql = selTopQry + "ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,ManagedObject.STATUS"+ centralClause[0] + " from ManagedObject INNER JOIN SnmpInterface ON SnmpInterface.NAME = ManagedObject.NAME INNER JOIN IPAddress ON IPAddress.NAME=SnmpInterface.NAME" +OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("IpAddress.PARENTNODE",APIUtil.getInstance().getUserName())+(" INNER JOIN TopoObject ON ManagedObject.NAME = TopoObject.NAME ")+ centralClause[1]+mspCentral+" " +
                    "WHERE (SnmpInterface.IFCIRCUITID "+likeStr+" ? or " +
                    "ManagedObject.NAME in (select DEVICENAME from CustomFieldsForInterfaces "+whereClause+" )) " +
                    "and (SnmpInterface.NAME = ManagedObject.NAME)";					
                    sql = sql + limitStr;
                    stmt = null;
                    try {
                        stmt = con.prepareStatement(sql);
                        stmt.setString(1, searchString);
                        for(int i=0;i<Integer.parseInt(whereClauseArray[1]);i++){
                            stmt.setString(i+2, searchString);
                        }
                        rs = stmt.executeQuery();
                    }catch(SQLException exp){
                        exp.printStackTrace();
                    }
                    hm = getCustomFieldsAssocMap("CustomFieldsForInterfaces", searchString, customFieldsMap);
                    while(rs.next()){
                        Properties props = new Properties();
                        String temp = rs.getString(1);
                        props.setProperty("Name",rs.getString(2));
                        props.setProperty("IpAddress",rs.getString(3));
                        props.setProperty("statusNum",rs.getString(4));
                        props.setProperty("statusStr", rs.getString(4));
                        props.setProperty("inferfaceName",rs.getString(1));
                        props.setProperty("compactName", APIUtil.getInstance().getCompactName(rs.getString(2),13));
                        props.setProperty("CustomField",hm.get(temp)!=null?hm.get(temp):"Unknown");

                        props.setProperty("type",  "NOTE");
                        props.setProperty("subType", "INTERFACE");
                        if(NmsUtil.isCentral) {
                            // probe name is the column after the four selected interface columns
                            props.setProperty("Probename",rs.getString(5));
                        }
                        toRet.add(props);
                    }
                }
            }
        } 
        catch (Exception e) 
        {
            // Any failure discards the rows collected so far and surfaces as a wrapped Exception.
            e.printStackTrace();
            throw new Exception(e);
        } 
        finally 
        {
            try {
                // The statement that produced the last result set is closed first, then the result
                // set, statement and connection. An exception thrown here replaces any exception
                // already propagating from the try block.
                if(rs != null && rs.getStatement() != null) {
                    rs.getStatement().close();
                }
                if(rs!=null)    {
                    rs.close();
                }
                if(stmt!=null)    {
                    stmt.close();
                }
                if((con != null))    {
                    con.close();
                }
            }
            catch(Exception e)
            {
                throw new Exception(e);
            }
        }
        return toRet;
    }
}
