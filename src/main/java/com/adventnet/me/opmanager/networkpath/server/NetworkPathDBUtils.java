/*
 * Lazily created singleton that caches the NetworkPathSettings table as name/value strings, keeps
 * an in-memory count of managed network path objects for the monitor cap, and reads one path's
 * detail and ManagedObject rows into Properties. The constructor loads the settings cache and then
 * seeds the counter from a COUNT query. After that the counter is moved by the increment and
 * decrement methods and compared with MAX_NP_MONITOR_COUNT, not re-read from the database.
 * updateNetworkPathSettings sets the NETWORKPATH_ADDED flag in the database and the cache, then
 * asks the data store to create the current day's table. Database failures are printed and yield
 * defaults (a zero count, null properties); a missing setting name makes getNetworkPathSettings
 * throw.
 */
package com.adventnet.me.opmanager.networkpath.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.networkpath.poll.NetworkPathDataStore;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkPathDBUtils {

    /**
     * Created on the first getInstance call; the method is synchronized so concurrent first calls
     * construct only one instance.
     */
    private static NetworkPathDBUtils dbUtils;
    /**
     * Settings rows keyed by PROPNAME with PROPVAL as value; filled by initNetworkPathSettings and
     * never cleared.
     */
    private HashMap<String, String> networkPathSettingsProps = new HashMap<String, String>();
    /**
     * Seeded once from the database in the constructor; the methods below change it only in
     * memory.
     */
    public AtomicInteger networkPathCount;

    public static synchronized NetworkPathDBUtils getInstance() {
        if (dbUtils == null) {
            dbUtils = new NetworkPathDBUtils();
        }
        return dbUtils;
    }

    private NetworkPathDBUtils() {
        /* Loading networkpath settings props */
        initNetworkPathSettings();
        
        /* Initialize networkPathCount */
        networkPathCount = new AtomicInteger(getNetworkPathCount());
    }

    /**
     * True once the cap is met: with 10 managed paths counted, 10 >= 10 returns true.
     */
    public boolean checkIfTotalMonitorCountExceeds() {
        return (networkPathCount.get() >= NetworkPathConstants.MAX_NP_MONITOR_COUNT);
    }
    
    public void incrementNetworkPathCount() {
        networkPathCount.getAndIncrement();
    }
    
    public void decrementNetworkPathCount() {
        networkPathCount.decrementAndGet();
    }

    /**
     * Counts ManagedObject rows whose TYPE is NetworkPath and MANAGED is 'true', reading the COUNT
     * result through the TOTALCOUNT alias; returns 0 if no row comes back or anything fails.
     */
    private static int getNetworkPathCount() {       

        Connection conn = null;
        DataSet ds = null;
        int count = 0;

        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("ManagedObject"));
            Criteria crit = new Criteria(new Column("ManagedObject", "TYPE"), NetworkPathConstants.MO_TYPE, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column("ManagedObject", "MANAGED"), "true", QueryConstants.EQUAL));
            sqi.setCriteria(crit);
            Column c = new Column("ManagedObject", "MANAGED").count();
            c.setColumnAlias("TOTALCOUNT");
            sqi.addSelectColumn(c);
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sqi, conn);
            if (ds.next()) {
                count = Integer.parseInt(ds.getAsString("TOTALCOUNT"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The data set is closed before the connection it reads from.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return count;
    }

    /**
     * One-way flag: once NETWORKPATH_ADDED is true in the cache this returns at once without
     * touching the database.
     */
    public synchronized void updateNetworkPathSettings() {
        // parseBoolean gives false for a null value, so a missing key falls through to the
        // database query.
        boolean networkPathAdded = Boolean.parseBoolean(networkPathSettingsProps.get("NETWORKPATH_ADDED"));

        if (networkPathAdded) {
            return;
        }
        
        SelectQuery sq = new SelectQueryImpl(new Table("NetworkPathSettings"));
        sq.addSelectColumn(new Column("NetworkPathSettings", "*"));
        sq.setCriteria(new Criteria(new Column("NetworkPathSettings", "PROPNAME"), "NETWORKPATH_ADDED", QueryConstants.EQUAL));
        try {
            DataObject dObj = DataAccess.get(sq);
            Row row = dObj.getRow("NetworkPathSettings");
            // Writes only when the stored value is not already "true"; if the database already
            // holds "true", the cache is left unchanged and later calls query again.
            if (!"true".equals((String) row.get("PROPVAL"))) {
                row.set("PROPVAL", "true");
                dObj.updateRow(row);
                DataAccess.update(dObj);
                networkPathSettingsProps.put("NETWORKPATH_ADDED", "true");
                // Runs only after the flag has been stored, so the day's table is created once the
                // first path is recorded.
                NetworkPathDataStore.getInstance().createTodaysTableIfNotExist();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads every NetworkPathSettings row; a repeated PROPNAME keeps the last row's value.
     */
    private void initNetworkPathSettings() {
        SelectQuery sq = new SelectQueryImpl(new Table("NetworkPathSettings"));
        sq.addSelectColumn(new Column("NetworkPathSettings", "*"));
        try {
            DataObject dObj = DataAccess.get(sq);
            Iterator itr = dObj.getRows("NetworkPathSettings");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                networkPathSettingsProps.put((String) row.get("PROPNAME"), (String) row.get("PROPVAL"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getNetworkPathSettings(String propName) {
        // Retries the load when the cache is empty, for example when the constructor's query
        // failed.
        if (networkPathSettingsProps.isEmpty()) {
            initNetworkPathSettings();
        }
        String propVal = networkPathSettingsProps.get(propName);
        if (propVal == null) {
            // A missing setting raises an unchecked exception instead of returning null.
            throw new RuntimeException("NetworkPathSettings not found for prop name " + propName);
        }
        return propVal;
    }

    /**
     * @param name : name of the NetworkPATH(when moID is not available)
     * @param moID : moID of the NetworkPath
     * @return Properties for the NETWORKPATH, or null if it is not found or the query fails
     */
    public Properties getNetworkPathProps(String name, long moID) {
        try {
            SelectQueryImpl networkPathDetialQuery = new SelectQueryImpl(new Table("NetworkPathDetails"));
            networkPathDetialQuery.addSelectColumn(new Column("NetworkPathDetails", "*"));
            networkPathDetialQuery.addSelectColumn(new Column("ManagedObject", "*"));
            networkPathDetialQuery.addJoin(new Join("NetworkPathDetails", "ManagedObject", new Criteria(new Column("NetworkPathDetails", "MONAME"), new Column("ManagedObject", "NAME"), QueryConstants.EQUAL), Join.INNER_JOIN));

            Criteria crit = null;
            // -1 means no MOID is known, so the lookup goes by ManagedObject NAME instead.
            if (moID != -1) {
                crit = new Criteria(new Column("ManagedObject", "MOID"), moID, QueryConstants.EQUAL);
            } else {
                crit = new Criteria(new Column("ManagedObject", "NAME"), name, QueryConstants.EQUAL);
            }

            networkPathDetialQuery.setCriteria(crit);
            DataObject dataObj = DataAccess.get(networkPathDetialQuery);

            if (dataObj.isEmpty()) {
                return null;
            }

            // Each value is read from the first row of its table; a null column makes toString
            // throw, which the catch below turns into a null return.
            Properties returnProps = new Properties();
            returnProps.setProperty("STATUS", dataObj.getRow("ManagedObject").get("STATUS").toString());
            returnProps.setProperty("DISPLAYNAME", dataObj.getRow("ManagedObject").get("DISPLAYNAME").toString());
            returnProps.setProperty("MOID", dataObj.getRow("ManagedObject").get("MOID").toString());
            returnProps.setProperty("PATHNAME", dataObj.getRow("NetworkPathDetails").get("MONAME").toString());
            returnProps.setProperty("DESTINATION", dataObj.getRow("NetworkPathDetails").get("DESTINATION").toString());
            returnProps.setProperty("SOURCE", dataObj.getRow("NetworkPathDetails").get("SOURCE").toString());
            returnProps.setProperty("PORT", dataObj.getRow("NetworkPathDetails").get("PORT").toString());
            
            // Only when the server role is 2 is the probe ID added; callers must check the same
            // role before reading PROBEID.
            if(NmsUtil.getServerRole() == 2) {
                returnProps.setProperty("PROBEID",dataObj.getRow("ManagedObject").get("PROBEID").toString());
            }

            return returnProps;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
