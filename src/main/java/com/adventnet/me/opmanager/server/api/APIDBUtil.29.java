package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.MenuTabsUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class APIDBUtil {

    /**
     * Returns one page of service monitors grouped by device MOID, plus "pageNumber", "totalPages"
     * and "records". currentPage is 1-based and pageLength must be above zero, since totalPages
     * divides by it.
     */
    public Map listServiceMonitors(int pageLength, int currentPage, String dbType) {
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
        String appendQuery = "", appendQuery1 = "";
        String userName = APIUtil.getInstance().getUserName();
        if (userName != null) {
            // The count query filters on PARENTKEY and the page query on NAME. Each statement
            // binds only parameter 1 with userName, so each filter fragment must carry exactly one
            // placeholder.
            appendQuery = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.PARENTKEY", userName, stmtValues, stmtTypes);
            appendQuery1 = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName, stmtValues, stmtTypes);
        }
        String countQuery = "Select count(*) from InetService inner join ManagedObject on InetService.NAME=ManagedObject.NAME " + appendQuery;
        PreparedStatement stmt1 = null;
        int count = 0;
        try {
            // If counting fails, count stays 0, so "records" and "totalPages" come back as 0 even
            // when rows are returned.
            stmt1 = ConnectionPool.getInstance().getPreparedStatement(countQuery);
            if (userName!= null) {
                stmt1.setString(1, userName);
            }
            count = execAndReturnCount(stmt1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt1 != null) {
                try {
                    stmt1.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        String query = "";
        // Offset is (currentPage - 1) * pageLength; with pageLength 10 and currentPage 3 it skips
        // 20 rows and returns rows 21 to 30.
        if ("POSTGRESQL".equals(dbType)) {
            // The outer join maps each service's PARENTKEY to the parent device row, so the MOID
            // selected and used for grouping belongs to the device.
            query = "Select ServicesTable.ID,ServicesTable.TYPE as MonitorName,ServicesTable.PARENTKEY as DeviceName,ManagedObject.MOID from (Select ID,TYPE,PARENTKEY,MOID from InetService inner join ManagedObject on InetService.NAME=ManagedObject.NAME "
                    + " inner join PolledData on ManagedObject.PARENTKEY=PolledData.AGENT and PolledData.NAME='stat') as ServicesTable "
                    + "inner join ManagedObject on ServicesTable.PARENTKEY=ManagedObject.NAME " + appendQuery1
                    + " order by MOID limit " + pageLength + " offset " + ((currentPage - 1) * pageLength);

        } else {
            // This form has no row limit of its own. OFFSET ... ROWS needs the ORDER BY, the outer
            // TOP caps the page size, and the derived table must be aliased.
            query = "Select TOP " + pageLength + " * from (Select ServicesTable.ID,ServicesTable.TYPE as MonitorName,ServicesTable.PARENTKEY as DeviceName,ManagedObject.MOID from (Select ID,TYPE,PARENTKEY,MOID from InetService inner join ManagedObject on InetService.NAME=ManagedObject.NAME "
                    + " inner join PolledData on ManagedObject.PARENTKEY=PolledData.AGENT and PolledData.NAME='stat') as ServicesTable "
                    + "inner join ManagedObject on ServicesTable.PARENTKEY=ManagedObject.NAME " + appendQuery1
                    + " order by MOID OFFSET " + ((currentPage - 1) * pageLength) + " ROWS) as finalTable";
        }
        OpManagerLogger.printLog(4, "countQuery for listServiceMonitors -------->" + countQuery);
        OpManagerLogger.printLog(4, "Query for listServiceMonitors --->" + query);
        Map toRet = new HashMap();
        ResultSet rs = null;
        Map allMonitors = new HashMap();
        List list = null;
        PreparedStatement stmt2 = null;
        try {
            stmt2 = ConnectionPool.getInstance().getPreparedStatement(query);
            if (userName!= null) {
                stmt2.setString(1, userName);
            }
            // Any failure here is only printed; whatever rows were already grouped are still
            // returned.
            rs = getResultSet(stmt2);
            Map monitors;
            while (rs.next()) {
                monitors = new HashMap();
                // Column indexes follow the select list order: ID, TYPE, PARENTKEY, MOID.
                monitors.put("pollID", rs.getLong(1));
                monitors.put("monitorName", rs.getString(2));
                monitors.put("deviceName", rs.getString(3));
                monitors.put("Units", "ms");
                long moid = rs.getLong(4);
                // Rows with the same MOID are appended to one list in query order. The HashMap
                // does not keep MOID order, so "rows" is not sorted by device.
                if (!allMonitors.containsKey(moid)) {
                    list = new ArrayList();
                } else {
                    list = (List) allMonitors.get(moid);
                }
                list.add(monitors);
                allMonitors.put(moid, list);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    // A failure to close the result set is ignored silently.
                    rs.close();
                } catch (Exception e) {

                }
            }

            if (stmt2 != null) {
                try {
                    stmt2.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        toRet.put("rows", allMonitors);
        toRet.put("pageNumber", currentPage);
        // Ceiling division: 25 records at pageLength 10 gives 2 full pages plus a remainder, so 3.
        // Paging counts monitor rows, not devices, so one page may cover fewer than pageLength
        // MOIDs.
        toRet.put("totalPages", (count % pageLength) == 0 ? (count / pageLength) : ((count / pageLength) + 1));
        toRet.put("records", count);
        return toRet;
    }

    /**
     * Same paging and grouping contract as listServiceMonitors, for file monitors joined to their
     * devices through filemonitorsvsmoid.
     */
    public Map listFileMonitors(int pageLength, int currentPage, String dbType) {
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
        String appendQuery = "";
        String userName = APIUtil.getInstance().getUserName();
        if (userName != null) {
            // Only parameter 1 is bound, so the NAME filter must add a single placeholder, and it
            // is shared by both queries.
            appendQuery = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName, stmtValues, stmtTypes);
        }
        String countQuery = "select count(*) from filemonitors inner join filemonitorsvsmoid on filemonitors.filemonitorid=filemonitorsvsmoid.filefoldermonitorid "
                + "inner join ManagedObject on ManagedObject.MOID=filemonitorsvsmoid.DEVICEID " + appendQuery;
        PreparedStatement stmt1 = null;
        int count = 0;
        try {
            stmt1 = ConnectionPool.getInstance().getPreparedStatement(countQuery);
            if (userName!= null) {
                stmt1.setString(1, userName);
            }
            count = execAndReturnCount(stmt1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt1 != null) {
                try {
                    stmt1.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        String query = "";
        if ("POSTGRESQL".equals(dbType)) {
            query = "select filemonitorid as PollID,monitorname as MonitorName,ManagedObject.NAME as DeviceName,ManagedObject.MOID,filepath  from filemonitors inner join filemonitorsvsmoid on filemonitors.filemonitorid=filemonitorsvsmoid.filefoldermonitorid "
                    + "inner join ManagedObject on ManagedObject.MOID=filemonitorsvsmoid.DEVICEID " + appendQuery
                    + " order by MOID limit " + pageLength + " offset " + ((currentPage - 1) * pageLength);
        } else {
            query = "Select TOP " + pageLength + " * from (select filemonitorid as PollID,monitorname as MonitorName,ManagedObject.NAME as DeviceName,ManagedObject.MOID,filepath  from filemonitors inner join filemonitorsvsmoid on filemonitors.filemonitorid=filemonitorsvsmoid.filefoldermonitorid "
                    + "inner join ManagedObject on ManagedObject.MOID=filemonitorsvsmoid.DEVICEID " + appendQuery
                    + " order by MOID OFFSET " + ((currentPage - 1) * pageLength) + " ROWS) as finalTable";
        }
        OpManagerLogger.printLog(4, "countQuery for listFileMonitors -------->" + countQuery);
        OpManagerLogger.printLog(4, "Query for listFileMonitors --->" + query);
        Map toRet = new HashMap();
        ResultSet rs = null;
        Map allMonitors = new HashMap();
        List list = null;
        PreparedStatement stmt2 = null;
        try {
            stmt2 = ConnectionPool.getInstance().getPreparedStatement(query);
            if (userName!= null) {
                stmt2.setString(1, userName);
            }
            rs = getResultSet(stmt2);
            Map monitors;
            while (rs.next()) {
                monitors = new HashMap();
                monitors.put("pollID", rs.getLong(1));
                monitors.put("monitorName", rs.getString(2));
                monitors.put("deviceName", rs.getString(3));
                // filepath is column 5 and MOID is column 4, matching the select list; reordering
                // the select breaks these indexes.
                monitors.put("filePath", rs.getString(5));
                long moid = rs.getLong(4);
                if (!allMonitors.containsKey(moid)) {
                    list = new ArrayList();
                } else {
                    list = (List) allMonitors.get(moid);
                }
                list.add(monitors);
                allMonitors.put(moid, list);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {

                }
            }

            if (stmt2 != null) {
                try {
                    stmt2.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        toRet.put("rows", allMonitors);
        toRet.put("pageNumber", currentPage);
        toRet.put("totalPages", (count % pageLength) == 0 ? (count / pageLength) : ((count / pageLength) + 1));
        toRet.put("records", count);
        return toRet;
    }

    /**
     * Same contract as listFileMonitors, but reads foldermonitors and returns "folderPath".
     */
    public Map listFolderMonitors(int pageLength, int currentPage, String dbType) {
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
        String appendQuery = "";
        String userName = APIUtil.getInstance().getUserName();
        if (userName != null) {
            appendQuery = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName, stmtValues, stmtTypes);

        }
        String countQuery = "select count(*) from foldermonitors inner join filemonitorsvsmoid on foldermonitors.foldermonitorid=filemonitorsvsmoid.filefoldermonitorid "
                + "inner join ManagedObject on ManagedObject.MOID=filemonitorsvsmoid.DEVICEID " + appendQuery;
        PreparedStatement stmt1 = null;
        int count = 0;
        try {
            stmt1 = ConnectionPool.getInstance().getPreparedStatement(countQuery);
            if (userName!= null) {
                stmt1.setString(1, userName);
            }
            count = execAndReturnCount(stmt1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt1 != null) {
                try {
                    stmt1.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        String query = "";
        if ("POSTGRESQL".equals(dbType)) {
            query = "select foldermonitorid as PollID,monitorname as MonitorName,ManagedObject.NAME as DeviceName,ManagedObject.MOID,folderpath from foldermonitors inner join filemonitorsvsmoid on foldermonitors.foldermonitorid=filemonitorsvsmoid.filefoldermonitorid "
                    + "inner join ManagedObject on ManagedObject.MOID=filemonitorsvsmoid.DEVICEID " + appendQuery
                    + " order by MOID limit " + pageLength + " offset " + ((currentPage - 1) * pageLength);
        } else {
            query = "Select TOP " + pageLength + " * from(select foldermonitorid as PollID,monitorname as MonitorName,ManagedObject.NAME as DeviceName,ManagedObject.MOID,folderpath from foldermonitors inner join filemonitorsvsmoid on foldermonitors.foldermonitorid=filemonitorsvsmoid.filefoldermonitorid "
                    + "inner join ManagedObject on ManagedObject.MOID=filemonitorsvsmoid.DEVICEID " + appendQuery
                    + " order by MOID OFFSET " + ((currentPage - 1) * pageLength) + " ROWS) as finalTable";

        }
        OpManagerLogger.printLog(4, "countQuery for listFolderMonitors -------->" + countQuery);
        OpManagerLogger.printLog(4, "Query for listFolderMonitors --->" + query);
        Map toRet = new HashMap();
        ResultSet rs = null;
        Map allMonitors = new HashMap();
        List list = null;
        PreparedStatement stmt2 = null;
        try {
            stmt2 = ConnectionPool.getInstance().getPreparedStatement(query);
            if (userName!= null) {
                stmt2.setString(1, userName);
            }
            rs = getResultSet(stmt2);
            Map monitors;
            while (rs.next()) {
                monitors = new HashMap();
                monitors.put("pollID", rs.getLong(1));
                monitors.put("monitorName", rs.getString(2));
                monitors.put("deviceName", rs.getString(3));
                // folderpath is column 5, after MOID.
                monitors.put("folderPath", rs.getString(5));
                long moid = rs.getLong(4);
                if (!allMonitors.containsKey(moid)) {
                    list = new ArrayList();
                } else {
                    list = (List) allMonitors.get(moid);
                }
                list.add(monitors);
                allMonitors.put(moid, list);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {

                }
            }

            if (stmt2 != null) {
                try {
                    stmt2.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        toRet.put("rows", allMonitors);
        toRet.put("pageNumber", currentPage);
        toRet.put("totalPages", (count % pageLength) == 0 ? (count / pageLength) : ((count / pageLength) + 1));
        toRet.put("records", count);
        return toRet;
    }

    /**
     * Updates only the USERWEBCLIENTSTATEPROPS row for userId. Any parse or database failure is
     * printed and nothing is written, because the update runs last.
     */
    public void updateWebClientStateProps(Properties prop, long userId) {
        try {
            boolean onlineDemo = OnLineDemoXMLParser.getInstance().isOnLineDemo();
            Criteria crit = new Criteria(new Column("USERWEBCLIENTSTATEPROPS", "USERID"), userId, QueryConstants.EQUAL);
            UpdateQuery updateQuery = new UpdateQueryImpl("USERWEBCLIENTSTATEPROPS");
            updateQuery.setCriteria(crit);
            String selectedskin = prop.getProperty("selectedskin");
            // In online demo mode the skin is never changed.
            if (selectedskin != null && !selectedskin.equals("") && !onlineDemo) {
                updateQuery.setUpdateColumn("SELECTEDSKIN", selectedskin);
            }

            String refreshInterval = prop.getProperty("refreshinterval");
            if (refreshInterval != null) {
                // An empty refresh interval is stored as -1. Any other non-numeric value throws
                // and abandons the whole update.
                refreshInterval = refreshInterval.equals("") ? "-1" : refreshInterval;
                updateQuery.setUpdateColumn("REFRESHINTERVAL", Long.parseLong(refreshInterval));
            }

            String sessionTimeOut = prop.getProperty("sessiontimeout");
            if (sessionTimeOut != null) {
                // Unlike refreshinterval, an empty string is not mapped, so it throws and cancels
                // the update.
                updateQuery.setUpdateColumn("SESSIONTIMEOUT", Long.parseLong(sessionTimeOut));
            }

            String language = prop.getProperty("language");
            if (language != null) {
                // In demo mode the language column is kept, but MenuTabsUtil is still notified.
                // The notification happens before the update is written and even if that write
                // later fails.
                if (!onlineDemo) {
                    updateQuery.setUpdateColumn("LANGUAGE", language);
                }
                MenuTabsUtil.getInstance().userUpdated(userId);
            }

            // Always written: a Properties without showServerText resets it to "true".
            updateQuery.setUpdateColumn("SHOWSERVERTEXT", prop.getProperty("showServerText", "true"));
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a new state row for userId. Each value in props overrides its default, and an insert
     * failure is only printed.
     */
    public void setDefaultWebClientStateProps(long userId, Properties props) {
        //Set the default skin for the user
        String selectedskin = "Apiclient";
        //Set the default refresh interval
        Long refreshInterval = 3600l;
        //Set the default session timeout
        long sessionTimeOut = -1;
        // The RMM edition gets a 900 session timeout instead of -1.
        if (NmsUtil.isRMMEdition) {
            sessionTimeOut = 900;
        }

        DataObject dObj = new WritableDataObject();
        OpManagerLogger.printLog(1, "Session timeout is " + sessionTimeOut + "");
        Row webClientRow;
        try {
            webClientRow = new Row("USERWEBCLIENTSTATEPROPS");
            webClientRow.set("USERID", userId);
            webClientRow.set("SELECTEDSKIN", props.getProperty("selectedskin", selectedskin));
            // Refresh interval and session timeout are stored as their string form, for example
            // "3600" and "-1".
            webClientRow.set("REFRESHINTERVAL", props.getProperty("refreshinterval", String.valueOf(refreshInterval)));
            webClientRow.set("SESSIONTIMEOUT", props.getProperty("sessiontimeout", String.valueOf(sessionTimeOut)));
            webClientRow.set("SHOWSERVERTEXT", props.getProperty("showServerText", "true"));
            // The default language is language and country joined by an underscore, for example
            // "en" and "US" give "en_US".
            webClientRow.set("LANGUAGE", props.getProperty("language", NmsUtil.language + "_" + NmsUtil.country));
            dObj.addRow(webClientRow);
            DataAccess.add(dObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All defaults: the empty Properties supplies no overrides.
     */
    public void setDefaultWebClientStateProps(long userId) {
        setDefaultWebClientStateProps(userId, new Properties());
    }

    /**
     * Returns those names from serviceNames that exist in TCPServicesDefinition. Unknown names are
     * dropped, and order follows the database, not the input. On error, whatever was collected so
     * far is returned.
     */
    public List getValidServiceMonitors(String[] serviceNames) {
        List toRet = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("TCPServicesDefinition"));
            sq.addSelectColumn(new Column("TCPServicesDefinition", "SERVICENAME"));
            sq.setCriteria(new Criteria(new Column("TCPServicesDefinition", "SERVICENAME"), serviceNames, QueryConstants.IN));
            DataObject obj = DataAccess.get(sq);
            Iterator<Row> itr = obj.getRows("TCPServicesDefinition");
            while (itr.hasNext()) {
                Row r = itr.next();
                String serviceName = (String) r.get("SERVICENAME");
                toRet.add(serviceName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    /**
     * Unlike the list methods above, failures propagate to the caller. A null DEVICETYPEID would
     * fail on the unboxing cast.
     */
    public List getDeviceTemplates() throws Exception {
        List toRet = new ArrayList();
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("DevicePackage"));
        sqi.addSelectColumn(new Column("DevicePackage", "DEVICETYPEID"));
        sqi.addSelectColumn(new Column("DevicePackage", "DEVICETYPE"));
        DataObject obj = DataAccess.get(sqi);
        Iterator<Row> itr = obj.getRows("DevicePackage");
        while (itr.hasNext()) {
            Row r = itr.next();
            long typeid = (Long) r.get("DEVICETYPEID");
            String type = (String) r.get("DEVICETYPE");
            Map templateMap = new HashMap();
            // The type id is returned as a string, for example 12 becomes "12".
            templateMap.put("typeid", typeid + "");
            templateMap.put("name", type);
            toRet.add(templateMap);
        }
        return toRet;
    }

    /**
     * Same shape as getDeviceTemplates: a list of maps with "typeid" as a string and "name".
     */
    public List getInterfaceTypes() throws Exception {
        List toRet = new ArrayList();
        SelectQuery sq = new SelectQueryImpl(new Table("InterfaceDefinitionTemplate"));
        sq.addSelectColumn(new Column("InterfaceDefinitionTemplate", "TYPEID"));
        sq.addSelectColumn(new Column("InterfaceDefinitionTemplate", "NAME"));
        DataObject obj = DataAccess.get(sq);
        Iterator<Row> itr = obj.getRows("InterfaceDefinitionTemplate");
        while (itr.hasNext()) {
            Row r = itr.next();
            long typeid = (Long) r.get("TYPEID");
            String name = (String) r.get("NAME");
            Map templateMap = new HashMap();
            templateMap.put("typeid", typeid + "");
            templateMap.put("name", name);
            toRet.add(templateMap);
        }
        return toRet;
    }
    
     /**
      * Only "commonInterfaces" restricts the result to CommonInterfaceTypes; any other value, null
      * included, lists all types. interfaceType is compared, never placed in the SQL.
      */
     public List getInterfaceTemplateList(String interfaceType) throws Exception {
          String query ="select idf.typeid as typeId,idf.name as ifName,idf.description as ifDescription,idf."
                        + "imagepath as imagePath,dv.STATUSPOLLFT as statusPollFT,count(parentnode) as interfaceCount,"
                        + "dv.ERRTHENABLE as errorThresholdEnable,err.THRESHOLDVALUE as errorThreshold,err.REARMVALUE "
                        + "as errorRearm,err.THRESHOLDTYPE as errorThType,dv.UTILTHENABLE as utilThresholdEnable,util.THRESHOLDVALUE "
                        + "as utilThreshold,util.REARMVALUE as utilRearm,util.THRESHOLDTYPE as utilThType,dv.DISCTHENABLE as discThresholdEnable,"
                        + "disc.THRESHOLDVALUE as discThreshold,disc.REARMVALUE as discRearm,disc.THRESHOLDTYPE as discThType,pollinterval as pollInterval,"
                        + "failurethreshold as failureThreshold from InterfaceDefinitionTemplate idf ";
          // Each fragment must start or end with a space, because the join below begins without
          // one.
          if("commonInterfaces".equals(interfaceType))
              query+=" inner join CommonInterfaceTypes cit on idf.TYPEID=cit.TYPEID ";
          // Interfaces and IP addresses are left-joined, so a type with no interfaces still
          // appears with an interfaceCount of 0. Results are ordered most used first.
          query+="inner join InterfaceIDMapper idm on idf.typeid=idm.typeid left join SNMPInterface si on si.PHYSMEDIA=idm.id"
                        + " left join IpAddress ip on ip.name=si.name left join DefaultTemplateValues dv on dv.typeid=idm.id"
                        + " left join IntfTempUtilThreshold util on dv.typeid=util.id and util.severity=2"
                        + " left join IntfTempErrorThreshold err on dv.typeid=err.id and err.severity=2"
                        + " left join IntfTempDiscThreshold disc on dv.typeid=disc.id and disc.severity=2"
                        + " group by idf.typeid,idf.name,idf.description,idf.imagepath,dv.STATUSPOLLFT,dv.ERRTHENABLE,err.THRESHOLDVALUE,err.REARMVALUE,err.THRESHOLDTYPE,"
                        + "dv.UTILTHENABLE,util.THRESHOLDVALUE,util.REARMVALUE,util.THRESHOLDTYPE,dv.DISCTHENABLE,disc.THRESHOLDVALUE,disc.REARMVALUE,disc.THRESHOLDTYPE,"
                        + "pollinterval,failurethreshold order by interfaceCount desc";
        return TopoDBUtil.getInstance().execAndGetDBProps(query, null, null);
    }
     
    /**
     * Delegates to the two-argument overload with null as the second argument.
     */
    public List getTopAlarmsCount(String eventType) throws Exception {
        return getTopAlarmsCount(eventType, null);
    }
    
}
