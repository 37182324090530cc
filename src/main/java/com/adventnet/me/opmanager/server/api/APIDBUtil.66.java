package com.adventnet.me.opmanager.server.api;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds the data for the APM supported applications views from the APMSupportedApplications
 * table. Any exception is logged and not rethrown, so callers get an empty map or a partly filled
 * list.
 */
public class APIDBUtil {

    /**
     * This API is used to get the APM Supported Application Details
     */
    public Map getAPMSupportedApplicationDetails() {
        Map toRet = new HashMap();
        List<Map> applicationList = new ArrayList<Map>();
        List<Map> devAppList = new ArrayList<Map>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("APMSupportedApplications"));
            sq.addSelectColumn(new Column("APMSupportedApplications", "*"));
            DataObject dObj = DataAccess.get(sq);
            if(dObj != null && !dObj.isEmpty()){
                Iterator<Row> itr = dObj.getRows("APMSupportedApplications");
                List devApplnList = new ArrayList();
                HashMap devAppMap = new HashMap();
                String prevDevName = "";
                String appClassName = "";
                String displayName = "";
                while(itr.hasNext()) {
                    HashMap<String, String> applicationMap = new HashMap<String, String>();
                    Row apmDevRow = itr.next();
                    String deviceName = (String)apmDevRow.get("DeviceName");
                    
                    // Rows are grouped per device only while rows for the same device arrive one
                    // after another. If a device's rows are split by another device, it starts a
                    // fresh map and list and shows up as a separate entry.
                    if(!deviceName.equals(prevDevName)) {
                        devApplnList = new ArrayList();
                        devAppMap = new HashMap();
                    }
                    // The same devAppMap is rewritten for every row of its device, so "Device"
                    // holds the display name from MODBUtil, or the raw DeviceName when none is
                    // found.
                    String dispName = MODBUtil.getInstance().getDisplayName(deviceName);
                    if(dispName != null) {
                         devAppMap.put("Device", dispName);
                    }else{
                         devAppMap.put("Device", deviceName);
                    }
                    prevDevName = deviceName;
                    
                    String applicationName = (String)apmDevRow.get("ApplicationName");
                    Map<String, String> appProps = getAPMApplicationsIconMap(applicationName);
                    
                    // An empty map means the name is not one of the known applications, so the raw
                    // ApplicationName is shown instead.
                    if(!appProps.isEmpty()){
                         appClassName = "apm-app-icon " + appProps.get("iconName");
                         displayName = appProps.get("dispName");
                    }else{
                         displayName = applicationName;
                    }
                    applicationMap.put("Appname", displayName);
                    applicationMap.put("AppClassname", appClassName);
                    devApplnList.add(applicationMap);
                    devAppMap.put("ApplicationList",devApplnList);
                    // This adds the device's whole list so far on every row, so earlier entries
                    // repeat. For example, rows (D1, Tomcat-server), (D1, MongoDB), (D2,
                    // Tomcat-server) add 1, then 2, then 1 entries, 4 in all. The distinct() below
                    // reduces them to 2.
                    applicationList.addAll(devApplnList);
                    // The same map object is added once per row of its device. The distinct()
                    // below collapses these repeats.
                    devAppList.add(devAppMap);
                }
            }
            if(applicationList != null) {
                // distinct() compares HashMaps by content. Two applications with the same Appname
                // and AppClassname count as one, even across devices. The counts in the message
                // are taken after this step.
                List<Map> uniqueApplnList = applicationList.stream().distinct().collect(Collectors.toList());
                List<Map> uniquedevApplnMapList = devAppList.stream().distinct().collect(Collectors.toList());
                // The device count is argument {0} and the application count is argument {1} of
                // the resource string.
                String message = MessageFormat.format(NmsUtil.GetString("webclient.apm.supportedapps.message"),uniquedevApplnMapList.size(),uniqueApplnList.size());
                toRet.put("ApplicationDeviceMap", uniquedevApplnMapList);
                toRet.put("ApplicationList", uniqueApplnList);
                toRet.put("InfoDetails", message);
            }
        } catch (Exception ex) {
            // toRet is only filled after the loop finishes, so a failure while reading rows
            // returns an empty map.
            OpManagerLogger.printErr(4, "[APIDBUtil Exception] :: Exception while getting APM Supported Application Details", ex);
        }
        return toRet;
    }

    /**
     * Returns a list of devices for which APM Supported Application are added.
     * @param apmSupportedDeviceList
     * @return List
     */
    public List<String> getDevicesList(List apmSupportedDeviceList) {
        List devList = new ArrayList();
        DataSet ds = null;
        Connection conn = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("APMSupportedApplications"));
            Column col = Column.getColumn("APMSupportedApplications", "DeviceName").distinct();
            col.setColumnAlias("DeviceName");
            sq.addSelectColumn(col);
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);
            if (ds != null) {
                while(ds.next()) {
                    String devName = (String)ds.getValue("DeviceName");
                    devList.add(devName);
                }
                // Names are copied only after every row has been read, so the caller's list never
                // gets a partial result.
                if (apmSupportedDeviceList != null) {
                   apmSupportedDeviceList.addAll(devList);
                }
            }
        } catch(Exception ex) {
            OpManagerLogger.printErr(4, "[APIDBUtil Exception] :: Exception while getting existing devices List", ex);
        } finally {
            try {
                // The data set is closed before the connection it reads from.
                if(ds != null) {
                    ds.close();
                }
                if(conn != null) {
                    conn.close();
                }
            } catch(Exception ex) {
                OpManagerLogger.printErr(4, "[APIDBUtil Exception] :: Exception while closing dataset and connection", ex);
            }
        }
        return devList;
    }
    
    /**
     * Maps an application name to its icon class suffix and localized display name. Matching is
     * exact and case-sensitive. Unknown or null names give an empty map, which the caller treats
     * as "use the raw name".
     */
    private Map<String, String> getAPMApplicationsIconMap(String appName) {
        Map<String, String> appIconMap = new HashMap<>(); 
        if ("Tomcat-server".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-tomcat");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.tomcat"));
        }else if("WEBLOGIC-server".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-oracle-weblogic");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.weblogic"));
        }else if("JBOSS-server".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-jboss");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.jboss"));
        }else if("WebSphere-server".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-ibm-websphere");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.websphere"));
        }else if("Resin".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-resin");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.resin"));
        }else if("GlassFish".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-glassfish");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.glassfish"));
        }else if("JDK1.5".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-java");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.jdk"));
        } else if("Apache-server".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-tomcat");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.apache"));
        }else if("Nginx".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-nginx");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.nginx"));
        }else if("IIS".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-iis");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.iis"));
        }else if("DB2-server".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-db2");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.db2server"));
        }else if("Memcached".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-memcached");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.memcached"));
        }else if("MongoDB".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-mongodb");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.mongodb"));
        }else if("MSSQL-DB-server".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-ms-sql");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.widget.perf.mssql"));
        }else if("MYSQL-DB-server".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-mysql");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.mysql"));
        }else if("ORACLE-DB-server".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-oracle");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.oracle"));
        }else if("PostgreSQL".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-postgresql");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.pgsql"));
        }else if("Redis".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-redis");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.redis"));
        }else if("SYBASE-DB-server".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-sybase");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.sybase"));
        }else if("Cassandra".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-cassandra");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.cassandra"));
        }else if("Docker".equals(appName)) {
            appIconMap.put("iconName","apm-app-icon-docker");
            appIconMap.put("dispName",NmsUtil.GetString("webclient.app.displayname.docker"));
        }
        return appIconMap;
    }
    
}
