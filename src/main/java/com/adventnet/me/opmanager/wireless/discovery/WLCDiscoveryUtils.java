/*
 * Reads and writes the database state behind wireless discovery. Three static lookups run SQL over
 * a REST API connection and return name-keyed maps of managed controllers or access points. Each
 * lookup prints any exception and returns an empty or partial map instead. The WLCDiscoveryDetails
 * helpers keep one bookkeeping row per discovery name, holding the last and next discovery times.
 * A row has to be created with insertWLCDiscoveryDetails before updateWLCDiscoveryDetails can
 * change it, and getLastDiscoveredTime reads it back; the one-argument forms all use the name
 * WLCDISCOVERY.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class WLCDiscoveryUtils {

    private WLCDiscoveryUtils(){
        //Private constructor
    }



    /**
     * Returns every controller whose managed object is flagged as managed, mapped from its name to
     * itself so the result works as a set keyed by name. Any exception is printed and the rows
     * read before it are returned, so a failed query gives the caller an empty map rather than an
     * error.
     */
    static Map<String, String> getWLCListForAPDiscovery() {
        Map<String, String> toRet =new HashMap<>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // MANAGED is bound as the string "true", so the flag is compared as text.
            String query= "SELECT WLCObject.NAME AS WLCNAME FROM WLCObject INNER JOIN ManagedObject ON WLCObject.MOID = ManagedObject.MOID and ManagedObject.MANAGED=?";
            NmsUtil.relapi.getConnectionPool();
            Connection con = ConnectionPool.getInstance().getRestAPIConnection();
            ps = con.prepareStatement(query);
            ps.setString(1, "true");
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                String wlcMoName= rs.getString(1);
                // Null names are skipped, so the map never holds a null key.
                if(wlcMoName== null){
                    continue;
                }            
                toRet.put(wlcMoName, wlcMoName);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }
                if(ps != null){
                    ps.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return toRet;
    }

    /**
     * Maps each managed AP whose ADVANCEMONITORING is also 'true' from its name to its decimal
     * MAC. Here the filter values are literals in the SQL, so no parameter is bound. Rows without
     * a MAC are dropped, and if two rows share a name the later one wins because put replaces the
     * earlier value.
     */
    static Map<String, String> getAPListForClientDiscovery() {
           Map<String,String> toRet = new HashMap<>();
           ResultSet rs = null;
           PreparedStatement ps = null;
           try {
                String query= "SELECT APDetails.NAME AS APNAME,APDetails.MACINDECIMAL AS MACINDECIMAL FROM APDetails INNER JOIN ManagedObject ON APDetails.NAME = ManagedObject.NAME where ManagedObject.MANAGED='true' and ADVANCEMONITORING='true'";
                NmsUtil.relapi.getConnectionPool();
                Connection con = ConnectionPool.getInstance().getRestAPIConnection();
                ps = con.prepareStatement(query);
                rs = APIDBUtil.getInstance().getResultSet(ps);
                while (rs.next()){
                    String apMoName = rs.getString(1);
                    String apMacInDecimal = rs.getString(2);
                    if(apMacInDecimal == null){
                        continue;
                    }
                    toRet.put(apMoName, apMacInDecimal);
                }
           }catch (Exception e) {
               e.printStackTrace();
           }finally{
                try{
                    if(rs != null){
                        rs.close();
                    }
                    if(ps != null){
                        ps.close();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
           }
           return toRet;
    }

    /**
     * Builds the same name-to-decimal-MAC map as getAPListForClientDiscovery but without the
     * advanced-monitoring filter, so every managed AP that has a MAC is included. Errors are
     * printed and yield an empty or partial map.
     */
    public static Map<String, String> getAPListForSSIDDiscovery() {
           Map<String,String> toRet = new HashMap<>();
           ResultSet rs = null;
           PreparedStatement ps = null;
           try {
              String query = "SELECT APDetails.NAME AS APNAME,APDetails.MACINDECIMAL AS MACINDECIMAL FROM APDetails INNER JOIN ManagedObject ON APDetails.NAME = ManagedObject.NAME where ManagedObject.MANAGED=?";
              NmsUtil.relapi.getConnectionPool();
              Connection con = ConnectionPool.getInstance().getRestAPIConnection();
              ps = con.prepareStatement(query);
              ps.setString(1, "true");
              rs = APIDBUtil.getInstance().getResultSet(ps);
              while (rs.next()) {
                    String apMoName = rs.getString(1);
                    String apMacInDecimal = rs.getString(2);
                    if (apMacInDecimal == null) {
                        continue;
                    }
                    toRet.put(apMoName, apMacInDecimal);
               }
           } catch (Exception e) {
               e.printStackTrace();
           }finally {
               try {
                   if (rs != null) {
                       rs.close();
                   }
                   if (ps != null) {
                       ps.close();
                   }
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
           return toRet;
    }

    public static void updateWLCDiscoveryDetails(long lastDiscoveredTime) throws DataAccessException  {
        // Modify the latest last discovered time in WLCDiscoveryDetails
        updateWLCDiscoveryDetails(lastDiscoveredTime, "WLCDISCOVERY");
    }

    /**
     * Stamps the named bookkeeping row with the given time and derives the next due time from it.
     * For example, with name WLCAPDISCOVERY and lastDiscoveredTime 1000, NEXTDISCOVERYTIME becomes
     * 1000 plus WLC_AP_DISCOVERY_INTERVAL; any other name adds WLC_DISCOVERY_INTERVAL instead.
     * Only the first matching row is changed.
     */
    public static void updateWLCDiscoveryDetails(long lastDiscoveredTime, String name) throws DataAccessException  {
        Row dRow;
        DataObject doj;
        SelectQuery sqi = new SelectQueryImpl(new Table("WLCDiscoveryDetails"));
        sqi.addSelectColumn(new Column("WLCDiscoveryDetails", "*"));
        Criteria selCrit = new Criteria(new Column("WLCDiscoveryDetails","NAME"), name,QueryConstants.EQUAL);
        sqi.setCriteria(selCrit);
        doj = DataAccess.get(sqi);

        dRow = doj.getRow("WLCDiscoveryDetails");
        if (dRow != null){
            dRow.set("LASTDISCOVEREDTIME", lastDiscoveredTime);
            long nextDiscoveryTime =0;
            if("WLCAPDISCOVERY".equals(name)) {
                nextDiscoveryTime = new Long(lastDiscoveredTime
                        + WLCConstants.WLC_AP_DISCOVERY_INTERVAL);
            } else {
                nextDiscoveryTime = new Long(lastDiscoveredTime
                        + WLCConstants.WLC_DISCOVERY_INTERVAL);
            }
            dRow.set("NEXTDISCOVERYTIME",nextDiscoveryTime);
            doj.updateRow(dRow);
            // The change is made on the fetched DataObject and only reaches the database when it
            // is written back here.
            DataAccess.update(doj);
        } else {
            // A missing row is an error here and is never created, so insertWLCDiscoveryDetails
            // must have run for this name first. The RuntimeException propagates to the caller
            // after the log entry.
            OpManagerLogger.WIRELESS_ERR.log("updateWLCDiscoveryDetails :: No WLCDiscoveryDetails object found", 1);
            throw new RuntimeException("No APDetails object found");
        }
    }

    public static void insertWLCDiscoveryDetails() throws DataAccessException {
        // To insert entry
        insertWLCDiscoveryDetails("WLCDISCOVERY");
    }

    /**
     * Creates the bookkeeping row for a name with both times set to 0. It does nothing if a row
     * already exists, so calling it again for the same name adds no duplicate.
     */
    public static void insertWLCDiscoveryDetails(String name) throws DataAccessException {

        SelectQuery sqi = new SelectQueryImpl(new Table("WLCDiscoveryDetails"));
        sqi.addSelectColumn(new Column("WLCDiscoveryDetails", "*"));
        Criteria selCrit = new Criteria(new Column("WLCDiscoveryDetails","NAME"), name, QueryConstants.EQUAL);
        sqi.setCriteria(selCrit);
        DataObject doj = DataAccess.get(sqi);
        Row dRow = doj.getRow("WLCDiscoveryDetails");
        if (dRow == null){
        DataObject discDetailsDO = new WritableDataObject();
        Row row = new Row("WLCDiscoveryDetails");
        row.set("NAME" , name);
        // A freshly inserted row reads back as 0 from getLastDiscoveredTime, which differs from
        // the -1 returned when no row exists.
        row.set("LASTDISCOVEREDTIME" ,0L);
        row.set("NEXTDISCOVERYTIME" ,0L);
        discDetailsDO.addRow(row);
        DataAccess.add(discDetailsDO);
        }
    }

    public static long getLastDiscoveredTime(){
        return getLastDiscoveredTime("WLCDISCOVERY");

    }

    /**
     * Returns LASTDISCOVEREDTIME for the name, or -1 when no row exists or any step fails. A null
     * column is one such failure: toString throws and the catch returns -1.
     */
    public static long getLastDiscoveredTime(String name) {
        long toReturn  = -1L;
        try {
            DataObject dObj = DataAccess.get("WLCDiscoveryDetails", new Criteria(new Column("WLCDiscoveryDetails", "NAME"), name, QueryConstants.EQUAL));
            Row dRow = dObj.getRow("WLCDiscoveryDetails");

            if (dRow == null) {
                return toReturn;
            }
            // The value goes through its string form, so any boxed integral type the row returns
            // parses the same way.
            String time = dRow.get("LASTDISCOVEREDTIME").toString();
            return Long.parseLong(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }
}
