/*
 * Stores per-user and per-map business-view settings (selected view, user props, zoom levels,
 * legend colors) and gathers device, alarm, link and probe data for those views. It works through
 * SQL on the REST API connection and through the persistence DataAccess API. The JDBC methods
 * mostly share one shape: get the pool, prepare a statement, fetch rows through APIDBUtil, build a
 * Map, List or Properties, and close the result set and statement in finally. Most of them print
 * and swallow errors and return whatever was built so far. Each save method first calls its
 * matching getter and then picks INSERT or UPDATE, so every getter and saver pair must agree on
 * the key. Alarm lookups chain getDeviceMap or getDeviceList, getBVDevices, getMapName and
 * getTimeFormat, and take shortcut names from the static maps of BusinessViewUtil.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.layer2.Layer2DBHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;

public  class BusinessViewDBUtil {
    /**
     * Shared instance, null until getInstance first runs; the class keeps no other state.
     */
    private static BusinessViewDBUtil bvDBUtil = null;

    /**
     * Synchronized so that threads racing on the first call cannot each build a separate instance.
     */
    public static synchronized BusinessViewDBUtil getInstance() {
        if (bvDBUtil == null) {
            bvDBUtil = new BusinessViewDBUtil();
        }
        return bvDBUtil;
    }
    
    public BusinessViewDBUtil() {
        
    } 
    
    /**
     * Scans the map page under the server root line by line and returns the first map-type string
     * as soon as any line holds one of the three marker tokens. If no line matches, or the file
     * cannot be opened or read (the exception is printed), it returns the second string.
     */
    public  String getMapView() {
        BufferedReader bReader = null;
        try {
            String line = "";
            String path = PureUtils.rootDir+ File.separator +"apiclient"+File.separator+"fluidicv2"+ File.separator+"map.html";
            bReader = new BufferedReader(new FileReader(path));
            while ((line = bReader.readLine()) != null) {
                if(line.contains("g_map") || line.contains("simpleIcon") || line.contains("statusIcon")){
                    return "GoogleMap";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                // A failure while closing the reader is ignored, so it never hides the value
                // already chosen.
                if (bReader != null)
                    bReader.close();
            } catch (Exception e){}
        }
        return "ZohoMap";
}
    
    /**
     * Returns the SELECTEDVIEW stored for this user and map, or null when no row exists or the
     * query fails. updateSelectedView relies on that null to choose between insert and update.
     */
    public String getSelectedView(Long userID, String bvName) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        
        try {
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("SELECT SELECTEDVIEW FROM MapViewConfig WHERE USERID=? AND MAPNAME=?");
            ps.setLong(1,userID);
            ps.setString(2,bvName);
            rs = APIDBUtil.getInstance().getResultSet(ps);
            // Only the first matching row is read; any further rows for the same user and map are
            // ignored.
            if(rs.next()){
                return rs.getString("SELECTEDVIEW");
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
        return null;
    }
    
    /**
     * Upserts the selected view for a user and map and returns false only when preparing or
     * running the write throws.
     */
    public boolean updateSelectedView(Long userID, String bvName, String selectedView) {
        PreparedStatement ps = null;
        
        try {
            // The lookup swallows its own errors and returns null, so a failed read also sends
            // this call down the insert branch.
            String view = getSelectedView(userID, bvName);
            if(view == null){
                NmsUtil.relapi.getConnectionPool();
                // The positional VALUES list depends on MapViewConfig column order being user id,
                // map name, selected view.
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("INSERT INTO MapViewConfig VALUES(?,?,?)");
                ps.setLong(1,userID);
                ps.setString(2,bvName);
                ps.setString(3, selectedView);
            }else{
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("UPDATE MapViewConfig SET SELECTEDVIEW=? WHERE USERID=? AND MAPNAME=?");
                ps.setString(1, selectedView);
                ps.setLong(2,userID);
                ps.setString(3,bvName);
            }
            // A single executeUpdate serves both branches, because each branch has already bound
            // all of its parameters.
            ps.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    
    /**
     * Builds a map from NAME to PROPVAL for every row with this map and property name. The map is
     * empty when nothing matches, and on a failure it holds the rows read before the error. If two
     * rows share a NAME, the later row overwrites the earlier one.
     */
    public Map getMapUserProps(String mapName,String propName) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        Map toRet = null;
        try {
            toRet = new HashMap();
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("SELECT * FROM MAPUSERPROPS WHERE MAPNAME=? AND PROPNAME=?");
            ps.setString(1,mapName);
            ps.setString(2, propName);
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while(rs.next()){
                toRet.put(rs.getString("NAME"),rs.getString("PROPVAL"));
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
    
    /**
     * Returns the PROPVAL of the first row matching all three keys, or null when there is none or
     * the query fails. It serves only as the existence check for updateMapUserProps.
     */
    private String checkMapUserProps(String name,String mapName,String propName) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        
        try {
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("SELECT PROPVAL FROM MAPUSERPROPS WHERE NAME=? AND MAPNAME=? AND PROPNAME=? ");
            ps.setString(1,name);
            ps.setString(2,mapName);
            ps.setString(3,propName);
            rs = APIDBUtil.getInstance().getResultSet(ps);
            if(rs.next()){
                return rs.getString("PROPVAL");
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
        return null;
    }
    
    /**
     * Upserts one user property row keyed by name, map name and property name, and returns false
     * when the write throws.
     */
    public boolean updateMapUserProps(String name,String mapName,String propName,String propVal) {
        PreparedStatement ps = null;
        
        try {
            String view = checkMapUserProps(name, mapName, propName);
            if(view == null){
                NmsUtil.relapi.getConnectionPool();
                // Five positional columns: name, map name, the literal four-letter text 'NULL'
                // (not SQL NULL), property name, property value.
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("INSERT INTO MAPUSERPROPS VALUES(?,?,'NULL',?,?)");
                ps.setString(1,name);
                ps.setString(2,mapName);
                ps.setString(3, propName);
                ps.setString(4, propVal);
            }else{
                NmsUtil.relapi.getConnectionPool();
                // The update keys on the same three columns as checkMapUserProps, so the row the
                // check found is the row that changes.
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("UPDATE MAPUSERPROPS SET PROPVAL=? WHERE NAME=? AND MAPNAME=? AND PROPNAME=?");
                ps.setString(1, propVal);
                ps.setString(2,name);
                ps.setString(3,mapName);
                ps.setString(4, propName);
            }
            ps.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Looks up the zoom value by NAME alone, with PROPNAME fixed to 'zoom' and no MAPNAME filter.
     * The first matching row wins, and the result is null when there is none. saveBusinessViewZoom
     * uses it as its existence check.
     */
    public String getBusinessViewZoom(String bvName) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        
        try {
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("SELECT PROPVAL FROM MAPUSERPROPS WHERE NAME=? AND PROPNAME='zoom'");
            ps.setString(1, bvName);
            rs = APIDBUtil.getInstance().getResultSet(ps);
            if(rs.next()){
                return rs.getString("PROPVAL");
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
        return null;
    }
    
    /**
     * Loads every BVIEWZOOM row through DataAccess into a map from association id to zoom, both as
     * strings. The map is empty when the table is empty or the read fails.
     */
    public Map getWidgetBVZoom(){
        Map toRet = new HashMap();
        try{
            SelectQuery sq = new SelectQueryImpl(new Table("BVIEWZOOM"));
            sq.addSelectColumn(new Column("BVIEWZOOM","*"));
            DataObject widgetDO = DataAccess.get(sq);
            Iterator it = widgetDO.getRows("BVIEWZOOM");
            while(it.hasNext()){
                Row row = (Row)it.next();
                // Keys are stringified ids, so callers must look up with String.valueOf(id), as
                // saveWidgetBVZoom does.
                toRet.put(row.get("ASSOCIATIONID").toString(), row.get("ZOOM").toString());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return toRet;
    }
    
    /**
     * Loads every CCTVZOOM row into a map keyed by the composite "cctvId_associationId"; for
     * example, CCTVID 12 and ASSOCIATIONID 7 give the key "12_7".
     */
    public Map getCCTVZoom(){
        Map toRet = new HashMap();
        try{
            SelectQuery sq = new SelectQueryImpl(new Table("CCTVZOOM"));
            sq.addSelectColumn(new Column("CCTVZOOM","*"));
            DataObject widgetDO = DataAccess.get(sq);
            Iterator it = widgetDO.getRows("CCTVZOOM");
            while(it.hasNext()){
                Row row = (Row)it.next();
                toRet.put(row.get("CCTVID").toString()+"_"+row.get("ASSOCIATIONID").toString(), row.get("ZOOM").toString());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return toRet;
    }
    
    /**
     * Writes each {id, value} element of the array as an insert or an update, depending on a
     * snapshot of existing rows taken once before the loop. It returns true only if every element
     * succeeds.
     */
    public boolean saveWidgetBVZoom(JSONArray jsonArray){
        try{
            Map map = getWidgetBVZoom();
            // The snapshot is not refreshed inside the loop, so an id repeated in the array takes
            // the same branch both times.
            for(int i=0; i<jsonArray.length(); i++){
                long id = jsonArray.getJSONObject(i).getLong("id");
                // value may arrive as a number or a string. Either way it is turned into text and
                // parsed with Float.valueOf, so 1.5 and "1.5" both store 1.5f. Non-numeric text
                // throws NumberFormatException, and the method returns false.
                String value = String.valueOf( jsonArray.getJSONObject(i).get("value"));
                if(map.get(String.valueOf(id)) == null){
                    DataObject addDo = DataAccess.constructDataObject();
                    Row zoomRow = new Row("BVIEWZOOM");
                    zoomRow.set("ASSOCIATIONID", id);
                    zoomRow.set("ZOOM", Float.valueOf(value));
                    addDo.addRow(zoomRow);
                    // Each element is persisted on its own, so when a later element fails the
                    // earlier writes stay in place.
                    DataAccess.update(addDo);
                }else{
                    UpdateQuery updateDO = new UpdateQueryImpl("BVIEWZOOM");
                    updateDO.setCriteria(new Criteria(new Column("BVIEWZOOM", "ASSOCIATIONID"), id, QueryConstants.EQUAL));
                    updateDO.setUpdateColumn("ZOOM", Float.valueOf(value));
                    DataAccess.update(updateDO);
                }
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Same insert-or-update loop as saveWidgetBVZoom, but keyed by the pair of CCTV id and
     * association id.
     */
    public boolean saveCCTVZoom(JSONArray jsonArray){
        try{
            Map map = getCCTVZoom();
            for(int i=0; i<jsonArray.length(); i++){
                long cctvId = jsonArray.getJSONObject(i).getLong("cctvId");
                long associationId = jsonArray.getJSONObject(i).getLong("associationId");
                String value = String.valueOf( jsonArray.getJSONObject(i).get("value"));
                // Builds the same "cctvId_associationId" key that getCCTVZoom produces, so CCTV id
                // 12 with association 7 looks up "12_7".
                if(map.get(String.valueOf(cctvId+"_"+associationId)) == null){
                    DataObject addDo = DataAccess.constructDataObject();
                    Row zoomRow = new Row("CCTVZOOM");
                    zoomRow.set("CCTVID", cctvId);
                    zoomRow.set("ASSOCIATIONID", associationId);
                    zoomRow.set("ZOOM", Float.valueOf(value));
                    addDo.addRow(zoomRow);
                    DataAccess.update(addDo);
                }else{
                    UpdateQuery updateDO = new UpdateQueryImpl("CCTVZOOM");
                    // Both columns are in the criteria, so the update touches only the row for
                    // this exact pair and leaves other CCTV rows with the same association alone.
                    updateDO.setCriteria(new Criteria(new Column("CCTVZOOM", "ASSOCIATIONID"), associationId, QueryConstants.EQUAL).and(new Criteria(new Column("CCTVZOOM", "CCTVID"), cctvId, QueryConstants.EQUAL)));
                    updateDO.setUpdateColumn("ZOOM", Float.valueOf(value));
                    DataAccess.update(updateDO);
                }
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Loads the whole BVLEGENDCOLORS table, sets COLOR_VALUE of the row whose COLOR_INDEX equals
     * index[i] to clr.get(i), and persists every change in one update at the end. index and clr
     * are parallel, so clr needs at least index.length entries.
     */
    public void saveLegendColors(String[] index,List clr) throws DataAccessException{
        DataObject clrDO = DataAccess.get("BVLEGENDCOLORS", (Criteria)null);
        for(int i=0;i< index.length;i++){
            Row bvlegClr = clrDO.getRow("BVLEGENDCOLORS", new Criteria(new Column("BVLEGENDCOLORS","COLOR_INDEX"),index[i], QueryConstants.EQUAL));
            bvlegClr.set("COLOR_VALUE", clr.get(i));
            clrDO.updateRow(bvlegClr);
        }
        // Changes are made only on the in-memory DataObject until this call, so an exception
        // inside the loop leaves the table unchanged.
        DataAccess.update(clrDO);
    }
    
    /**
     * Returns the COLOR_VALUE for each entry of index, in the same order as the array, read from
     * one full load of the legend color table.
     */
    public List getLegendColors(String[] index) throws DataAccessException{
        List clrr = new ArrayList();
        SelectQuery sq = new SelectQueryImpl(new Table("BVLEGENDCOLORS"));
        sq.addSelectColumn(new Column("BVLEGENDCOLORS","*"));
            
        DataObject clrDO = DataAccess.get(sq);
        for(int i=0;i< index.length;i++){

            Row row = clrDO.getRow("BVLEGENDCOLORS", new Criteria(new Column("BVLEGENDCOLORS","COLOR_INDEX"),index[i], QueryConstants.EQUAL));
            clrr.add(row.get("COLOR_VALUE").toString());
        }
        return clrr;
    }
    
    /**
     * Upserts the zoom property row for a business view and returns false when the write throws.
     */
    public boolean saveBusinessViewZoom(String bvName,String value) {
        PreparedStatement ps = null;
        try {
            String val = getBusinessViewZoom(bvName);
            if(val == null){
                NmsUtil.relapi.getConnectionPool();
                // Inserts a five-column row: the view name, two literal 'NULL' texts for map name
                // and the third column, the property name 'zoom', and the value.
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("INSERT INTO MAPUSERPROPS VALUES(?,'NULL','NULL','zoom',?)");
                ps.setString(1, bvName);
                ps.setString(2, value);
            }else{
                NmsUtil.relapi.getConnectionPool();
                // The update matches on NAME and 'zoom' only, the same key as getBusinessViewZoom,
                // so it changes every zoom row for that name whatever its map.
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("UPDATE MAPUSERPROPS SET PROPVAL=? WHERE NAME=? AND PROPNAME='zoom'");
                ps.setString(1, value);
                ps.setString(2, bvName);
            }
            ps.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    
    /**
     * Counts, per map, the symbols whose managed object has type MOGroup, skipping the one
     * excluded map name. Each count is returned as a string keyed by map name.
     */
    public Map getShortcutDetails() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map toRet = new HashMap();
        try {
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("SELECT MAPNAME,COUNT(MS.NAME) as COUNT FROM MapSymbol MS INNER JOIN ManagedObject MO ON MS.NAME=MO.NAME WHERE MO.TYPE='MOGroup' AND MS.MAPNAME NOT IN ('BusinessView.netmap') GROUP BY MS.MAPNAME");
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                toRet.put(rs.getString("MAPNAME"),rs.getString("COUNT"));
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
    
    /**
     * Maps the NAME of every MOGroup managed object to its DISPLAYNAME.
     */
    public Map getAllBusinessView() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<String, String> toRet = new HashMap();
        try {
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("select NAME,DISPLAYNAME from ManagedObject where TYPE='MOGroup'");
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                toRet.put(rs.getString("NAME"),rs.getString("DISPLAYNAME"));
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

    /**
     * For each given group name, collects its members whose names match the shortcut pattern and
     * joins them with commas. For example, rows (A, x_bv) and (A, y_bv) give A -> "x_bv,y_bv".
     */
    public Map<String, String> getBVShortcutMembers(List bvList) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<String, String> toRet = new HashMap();
        try {
            int size = bvList.size();
            // An empty list returns at once, before any IN clause with no placeholders is built.
            if(size <= 0) {
                return toRet;
            }
            StringBuffer sb = new StringBuffer("SELECT NAME,MEMBERNAME FROM GroupTable WHERE NAME IN (");
            for(int i=0;i<size;i++) {

                sb.append("?,");
            }
            // Drops the trailing comma left by the placeholder loop, so n names give exactly n
            // comma-separated question marks.
            sb.setLength(sb.length()-1);
            // In LIKE the underscore matches any single character, so this keeps members whose
            // names end in "bv" with at least one character before it.
            sb.append(")  AND MEMBERNAME LIKE '%_bv'");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
            for(int i=0;i<size;i++) {

                ps.setString(i+1,(String)bvList.get(i));
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                String name = rs.getString("NAME");
                String member = rs.getString("MEMBERNAME");
                // The first member for a name starts the string; later members are appended after
                // a comma, in result-set order.
                if(toRet.get(name) == null){
                    toRet.put(name, member);
                }
                else{
                    String tempStr = toRet.get(name);
                    toRet.put(name, tempStr+","+member);
                }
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
    
    /**
     * Returns the distinct shortcut-pattern members of the given groups, with one placeholder
     * bound per entry of members.
     */
    public List getShortcutList(List members) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        List shortCutList = new ArrayList();
        try {
            int size = members.size();
            StringBuffer sb = new StringBuffer("SELECT DISTINCT(MEMBERNAME) FROM GroupTable WHERE NAME IN (");
            for(int i=0;i<size;i++) {

                sb.append("?,");
            }
            sb.setLength(sb.length()-1);
            sb.append(") AND MEMBERNAME LIKE '%_bv'");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
            for(int i=0;i<size;i++) {

                ps.setString(i+1,(String)members.get(i));
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                shortCutList.add(rs.getString("MEMBERNAME"));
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
        return shortCutList;
    }
    
    /**
     * Returns, as a string, the lowest STATUS among the non-shortcut members of the given groups,
     * or "5" when there are none.
     */
    public String getBVShortcutStatus(List bvNames) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Default kept when there are no rows, when MIN yields NULL, or when the query fails.
        String status = "5";
        try {
            int size = bvNames.size();
            StringBuffer sb = new StringBuffer("SELECT MIN(STATUS) AS STATUS FROM ManagedObject WHERE NAME IN (SELECT DISTINCT(MEMBERNAME) FROM GroupTable WHERE NAME IN (");
            for(int i=0;i<size;i++) {

                sb.append("?,");
            }
            sb.setLength(sb.length()-1);
            // NOT LIKE uses the same pattern as getShortcutList, so this subquery takes exactly
            // the members that getShortcutList leaves out.
            sb.append(") AND MEMBERNAME NOT LIKE '%_bv')");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
            for(int i=0;i<size;i++) {

                ps.setString(i+1,(String)bvNames.get(i));
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            if (rs.next()) {
                int val = rs.getInt("STATUS");
                // MIN over no rows is SQL NULL, which getInt reads as 0, so 0 is taken to mean no
                // members and the default "5" stays.
                if(val != 0){
                    status = String.valueOf(val);
                }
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
        return status;
    }
    
    /**
     * Maps each given IP address to the name of the managed object whose topology entry carries
     * it, joining ManagedObject, OpManagerObject and TopoObject by name. When several objects
     * share an IP, the last row read wins.
     */
    public Map getMONameForIpAddress(List ipAddress,boolean skipUnknown) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map toRet = new HashMap();
        try {
            StringBuffer sb = new StringBuffer("SELECT IPADDRESS, ManagedObject.NAME FROM ManagedObject,OpManagerObject,TopoObject WHERE ManagedObject.NAME=OpManagerObject.NAME AND OpManagerObject.NAME=TopoObject.NAME AND TopoObject.IPADDRESS IN(");
            for(int i=0;i<ipAddress.size();i++) {
                sb.append("?,");
            }
            sb.setLength(sb.length()-1);
            sb.append(")");
            // With skipUnknown set, objects whose TYPE is 'Unknown' are left out.
            if(skipUnknown)
                sb.append(" AND TYPE!='Unknown'");
            sb.append(" ORDER BY DISPLAYNAME");

            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
            for(int i=0;i<ipAddress.size();i++) {
                ps.setString(i+1,(String)ipAddress.get(i));
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                toRet.put(rs.getString("IPADDRESS"),rs.getString("NAME"));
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
    
    public Map getConnectedInterface(List ipAddress,String l2Name,Map moMap) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map toRet = new HashMap();
        String query = "SELECT NAME,IFNAME FROM SnmpInterface WHERE IFINDEX = ? AND NAME LIKE ?";
        try {
            long mapId = Layer2DBHandler.getInstance().getMapId(l2Name);
            // An unknown layer-2 map name yields -1, and the method returns an empty map.
            if(mapId != -1){
                SelectQueryImpl sq = new SelectQueryImpl(new Table("LAYER2MAPPING"));
                sq.addSelectColumn(new Column("LAYER2MAPPING","*"));
                sq.setCriteria(new Criteria(new Column("LAYER2MAPPING","ENDNODEADDRESS"),ipAddress.toArray(),QueryConstants.IN));
                
                DataObject dObj = DataAccess.get(sq);
                if(!dObj.isEmpty()){
                    Iterator it = dObj.getRows("LAYER2MAPPING");
                    while(it.hasNext()){
                        Row row = (Row)it.next();
                        Properties prop = new Properties();
                        
                        // Mappings whose parent address has no entry in moMap are skipped, since
                        // there is no device name to match interfaces against.
                        String fromNode = (String)moMap.get((String)row.get("FROMNODEADDRESS"));
                        if(fromNode != null) {
                            // Closes the statement and result set from the previous row before
                            // preparing a new one, so only one pair is open at a time; the finally
                            // block closes the last pair.
                            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
                            NmsUtil.relapi.getConnectionPool();
                            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
                            ps.setInt(1, (Integer)row.get("IFINDEX"));
                            // Interface names are matched by containing "-deviceName-" together
                            // with the mapping's IFINDEX, and only the first matching interface is
                            // used.
                            ps.setString(2, "%-"+fromNode+"-%");
                            rs = APIDBUtil.getInstance().getResultSet(ps);
                            if(rs.next()){
                                prop.put("Name", rs.getString("NAME"));
                                prop.put("IFName", rs.getString("IFNAME"));
                                
                                String parent = (String)row.get("FROMNODEADDRESS");
                                String endNode = (String)row.get("ENDNODEADDRESS");
                                // A repeated end node and parent pair overwrites the earlier
                                // entry.
                                toRet.put(endNode+"#"+parent, prop);
                            }
                        }
                    }
                }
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

    
    
    /**
     * Returns true when at least one symbol on the fixed geographic map has this object name, and
     * false when there is none or the query fails.
     */
    public boolean isDevExistsinGMap(String deviceName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean count = false; 
        try {
            String query = "Select count(*) from MapSymbol where MAPNAME='Google_Map.netmap' and OBJNAME=?";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            ps.setString(1, deviceName);
            rs = APIDBUtil.getInstance().getResultSet(ps);
            if (rs.next()) {
                count = rs.getInt(1) == 0 ? false:true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return count;
    }
    
    /**
     * For each named device, finds the alert with the latest MODTIME among its severity-1 alerts
     * and maps the device name to that alert's message. An empty list returns an empty map without
     * a query.
     */
    public Map getAlarmDetails(List<String> deviceList) {
        Map deviceAlarms = new HashMap();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            if(deviceList.size() == 0){
                return deviceAlarms;
            }
            StringBuffer sb = new StringBuffer("SELECT mo.NAME,al.MMESSAGE from ManagedObject mo INNER JOIN Alert al on al.SOURCE=mo.NAME INNER JOIN (select SOURCE,max(MODTIME) as MODTIME from Alert where SOURCE in (");
            for(String deviceName : deviceList){
                sb.append("?,");
            }
            sb.setLength(sb.length()-1);
            // The inner query keeps only the severity-1 group per source and its newest MODTIME.
            // Joining back on source and time picks that alert, and if two alerts share that time
            // the later row overwrites the earlier one in the map.
            sb.append(") GROUP BY SOURCE, SEVERITY having SEVERITY=1) temp on mo.NAME=temp.SOURCE and al.MODTIME=temp.MODTIME");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
            int i=1;
            for(String deviceName : deviceList){
                ps.setString(i++, deviceName);
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while(rs.next()){
                deviceAlarms.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return deviceAlarms;
    }
    /**
     * Gathers the view and its shortcuts, builds their device map, and returns the alarms of the
     * given severity for those devices. Any failure yields an empty list.
     */
    public List getAllAlarmDetails(String bvName,int severity){
        List allAlarmDetailsList = new ArrayList();
        try{
            List mapShortcutList = new ArrayList();
            mapShortcutList.add(bvName);
            // Shortcut names come from the static map on BusinessViewUtil, so they reflect
            // whatever that map holds when this runs.
            List shortcuts = BusinessViewUtil.businessViewVsShortcut.get(bvName);
            if(shortcuts != null){
                mapShortcutList.addAll(shortcuts);
            }
            Map devices = getDeviceMap(mapShortcutList);
            allAlarmDetailsList = getAlarmForDevices(devices, severity,mapShortcutList);
        }catch(Exception e){
            e.printStackTrace();
        }
        return allAlarmDetailsList;
    }
    
    /**
     * Runs one query for the newest alert of exactly the given severity on each device of the
     * listed maps, skipping devices whose STATUS is 5 or 7, newest first. It turns each row into a
     * Properties entry.
     */
    public List getAlarmForDevices(Map devices,int severity,List mapShortcutList){
        PreparedStatement ps = null;
        ResultSet rs = null;
        List allAlarmDetailsList = new ArrayList();
        try {
            List<String> deviceList = getBVDevices(mapShortcutList, devices);
            // No devices means no query, since an IN list with no placeholders cannot be built.
            if(deviceList.size() == 0)
                return allAlarmDetailsList;
            StringBuffer sb = new StringBuffer("SELECT mo.NAME,mo.DISPLAYNAME,al.ID,al.CATEGORY,al.SEVERITY,al.MODTIME,al.MMESSAGE from ManagedObject mo INNER JOIN Alert al on al.SOURCE=mo.NAME INNER JOIN (SELECT SOURCE,max(MODTIME) as MODTIME from Alert where SOURCE in (");
            for(String deviceName : deviceList){
                sb.append("?,");
            }
            sb.setLength(sb.length()-1);
            sb.append(") GROUP BY SOURCE,SEVERITY HAVING SEVERITY=?) temp on mo.NAME=temp.SOURCE and al.MODTIME=temp.MODTIME where mo.STATUS not in (5,7) order by al.MODTIME desc");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
            int i=1;
            for(String deviceName : deviceList){
                ps.setString(i++, deviceName);
            }
            // The severity placeholder comes after the n device placeholders, so it is bound at
            // index n+1, where i has stopped after the loop.
            ps.setInt(i, severity);
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                Properties alarmProps = new Properties();
                String moName = rs.getString(1);
                String mapName = getMapName(moName,devices,mapShortcutList);
                alarmProps.setProperty("mapName", mapName);
                // Properties refuses null values, so a map with no display-name entry makes
                // setProperty throw. The loop then ends and the rows gathered so far are returned.
                alarmProps.setProperty("mapDisplayName", BusinessViewUtil.businessViewNames.get(mapName));
                alarmProps.setProperty("moName", moName);
                alarmProps.setProperty("deviceName", rs.getString(2));
                // The "entity" property here carries the alert's ID column, unlike
                // getDeviceDetails, which uses the ENTITY column.
                alarmProps.setProperty("entity", Integer.toString(rs.getInt(3)));
                alarmProps.setProperty("category", rs.getString(4));
                alarmProps.setProperty("severity", NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt(5))));
                alarmProps.setProperty("createdTime", getTimeFormat(rs.getLong(6)));
                alarmProps.setProperty("alarmMessage", rs.getString(7));
                allAlarmDetailsList.add(alarmProps);
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return allAlarmDetailsList;
    }
    
    /**
     * Returns the first map in mapShortcutList whose device list holds moName. For [bvA, sc1] with
     * only sc1 -> [d1], moName d1 gives sc1.
     */
    public String getMapName(String moName,Map deviceMap,List mapShortcutList){
        Iterator itr = mapShortcutList.iterator();
        String mapName = new String();
        while(itr.hasNext()){
            mapName =  (String)itr.next();
            List devices = (List)deviceMap.get(mapName);
            if(devices != null){
                if(devices.contains(moName)){
                    break;
                }
            }
        }
        // When no map holds the device, mapName still holds the last name visited, so the last
        // list entry is returned; an empty list returns an empty string.
        return mapName;
    }
    
    /**
     * Merges the device lists of the named maps, in list order, into one list without duplicates.
     * For example, bvA -> [d1, d2] and sc1 -> [d2, d3] give [d1, d2, d3]. A null map or null list
     * gives an empty list.
     */
    public List getBVDevices(List mapShortcutList, Map deviceMap){
        List devices = new ArrayList();
        if(deviceMap == null){
            return devices;
        }
        // LinkedHashSet drops repeats while keeping the first-seen order, which the merged list
        // then inherits.
        LinkedHashSet set = new LinkedHashSet();
        if(mapShortcutList != null){
            Iterator itr = mapShortcutList.iterator();
            while(itr.hasNext()){
                String name = (String)itr.next();
                if(deviceMap.containsKey(name) && deviceMap.get(name) != null){
                    set.addAll((List)deviceMap.get(name));
                }
            }
        }
        devices.addAll(set);
        return devices;
    }
    
    /**
     * Summarises a view and its shortcuts. It returns totalDevices (distinct devices),
     * problamaticDevices (the number of latest-alert rows at exactly min_severity, excluding
     * STATUS 5 and 7) and recentAlarms (up to the two newest of those rows). All counts are
     * strings.
     */
    public Map getDeviceDetails(String bvName,int min_severity){
        PreparedStatement ps = null;
        ResultSet rs = null;
        List mapShortcutList = new ArrayList();
        List topAlarms = new ArrayList();
        mapShortcutList.add(bvName);
        List shortCuts = BusinessViewUtil.businessViewVsShortcut.get(bvName);
        if(shortCuts != null){
            mapShortcutList.addAll(shortCuts);
        }
        // Runs outside the try; getDeviceList catches its own errors and returns an empty or
        // partial list.
        List<String> devices = getDeviceList(mapShortcutList);
        int size=0;
        Map alarmMap = new HashMap();
        try {
            // With no devices only the two zero counts are set, and the recentAlarms key is
            // absent.
            if(devices.isEmpty()){
                alarmMap.put("totalDevices", "0");
                alarmMap.put("problamaticDevices", "0");
                return alarmMap;
            }

            alarmMap.put("totalDevices", devices.size()+"");
            StringBuffer sb = new StringBuffer("SELECT mo.NAME,mo.DISPLAYNAME,al.ENTITY,al.CATEGORY,al.SEVERITY,al.MODTIME,al.MMESSAGE from ManagedObject mo INNER JOIN Alert al on al.SOURCE=mo.NAME INNER JOIN (SELECT SOURCE,max(MODTIME) as MODTIME from Alert where SOURCE in (");
            for(String deviceName : devices){
                sb.append("?,");
            }
            sb.setLength(sb.length()-1);
            sb.append(") GROUP BY SOURCE,SEVERITY having SEVERITY=?) temp on mo.NAME=temp.SOURCE and al.MODTIME=temp.MODTIME where mo.STATUS not in (5,7) ORDER BY al.MODTIME desc");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
            int i=1;
            for(String deviceName : devices){
                ps.setString(i++, deviceName);
            }
            // Despite the name, the query matches alerts whose severity equals min_severity, bound
            // after the n device placeholders.
            ps.setInt(i, min_severity);
            rs = APIDBUtil.getInstance().getResultSet(ps);
            int count=0;
            while (rs.next()) {
                // Every row is counted, but only the first two, which are the newest because of
                // the ORDER BY, are turned into Properties.
                if(count < 2){
                    Properties props = new Properties();
                    props.setProperty("moName", rs.getString(1));
                    props.setProperty("deviceName", rs.getString(2));
                    props.setProperty("entity", rs.getString(3));
                    props.setProperty("category", rs.getString(4));
                    props.setProperty("severity", NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt(5))));
                    props.setProperty("createdTime", getTimeFormat(rs.getLong(6)));
                    props.setProperty("alarmMessage", rs.getString(7));
                    topAlarms.add(props);
                }
                count++;
            }
            // The key is spelled problamaticDevices, and callers must read it with that exact
            // spelling.
            alarmMap.put("problamaticDevices", count+"");
            alarmMap.put("recentAlarms",topAlarms);
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return alarmMap;
    }
    /**
     * Returns the distinct device names reachable from the given groups by three routes: direct
     * members joined to OpManagerObject, devices in racks that are group members, and devices in
     * racks on floors that are group members. The result is narrowed by the filter that
     * OpManagerDBUtil builds for the current API user.
     */
    public List getDeviceList(List<String> bvNameList){
        PreparedStatement ps = null;
        ResultSet rs = null;
        List allDeviceList = new ArrayList();
        try{
            StringBuffer sb = new StringBuffer("SELECT DISTINCT moName from (select MO.NAME as moName from ManagedObject MO inner join OpManagerObject OO on OO.NAME=MO.NAME inner join GroupTable GT on GT.MEMBERNAME=MO.NAME where GT.NAME in (");
            for(String bvName : bvNameList){
                sb.append("?,");
            }
            sb.setLength(sb.length()-1);
            sb.append(") UNION ALL (select MO.NAME as moName from RackToDeviceMap RTD inner join RackObject RO on RTD.RACKMOID=RO.MOID inner join ManagedObject MO on RTD.DEVICEMOID=MO.MOID where RO.NAME in (select MEMBERNAME from GroupTable where NAME in (");
            for(String bvName : bvNameList){
                sb.append("?,");
            }
            sb.setLength(sb.length()-1);
            // Rack and floor members are picked out by the '%_Rack%' and '%_Floor%' name patterns,
            // in which the underscore again matches any one character.
            sb.append(") and MEMBERNAME like '%_Rack%')) UNION ALL (select MO.NAME as moName from RackToDeviceMap RTD inner join FloorToRackMap FTR on FTR.RACKMOID=RTD.RACKMOID inner join FloorObject FO on FO.MOID=FTR.FLOORMOID inner join ManagedObject MO on RTD.DEVICEMOID=MO.MOID where FO.NAME in (select MEMBERNAME from GroupTable where NAME in (");
            for(String bvName : bvNameList){
                sb.append("?,");
            }
            sb.setLength(sb.length()-1);
            sb.append(") and MEMBERNAME like '%_Floor%'))) as temptable "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("moName", APIUtil.getInstance().getUserName()));
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
            int size = bvNameList.size();
            int i=1;
            int j=size+1;
            // The name list appears three times in the SQL, so each name is bound three times in
            // one pass. For n = 2 the indices are 1-2 for i, 3-4 for j and 5-6 for k.
            int k=2*size+1;
            for(String bvName : bvNameList){
                ps.setString(i++, bvName);
                ps.setString(j++, bvName);
                ps.setString(k++, bvName);
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while(rs.next()){
                String deviceName = rs.getString("moName");
                allDeviceList.add(deviceName);                
            }
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return allDeviceList;
    }
    
    /**
     * Like getDeviceList, but returns a map from view name to its device list. Direct members are
     * keyed by the group name. Rack and floor devices are keyed by the map their rack or floor
     * symbol sits on, with 'iew.netmap' removed, so a symbol on "Office_bview.netmap" is keyed
     * "Office_bv".
     */
    public Map getDeviceMap(List<String> bvNameList){
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map allDevices = new HashMap();
        try {
            StringBuffer sb = new StringBuffer("SELECT DISTINCT moName,bvName from (select MO.NAME as moName,gt.name as bvName from ManagedObject MO inner join OpManagerObject OO on OO.NAME=MO.NAME inner join GroupTable GT on GT.MEMBERNAME=MO.NAME where GT.NAME in (");
            for(String bvName : bvNameList){
                sb.append("?,");
            }
            sb.setLength(sb.length()-1);
            // Unlike getDeviceList, the rack and floor branches do not filter on name patterns;
            // they join straight to RackObject and FloorObject through the symbol's object name.
            sb.append(") UNION ALL (select mo.name,replace(ms.mapname,'iew.netmap','') as bvName from mapsymbol ms inner join rackobject ro on ro.name=ms.objname inner join racktodevicemap rtd on rtd.rackmoid=ro.moid inner join managedobject mo on mo.moid=rtd.devicemoid where ms.objname in (select membername from grouptable where name in (");
            for(String bvName : bvNameList){
                sb.append("?,");
            }
            sb.setLength(sb.length()-1);
            sb.append("))) UNION ALL (select mo.name,replace(ms.mapname,'iew.netmap','') as bvName from mapsymbol ms inner join floorobject fo on fo.name=ms.objname inner join floortorackmap ftr on fo.moid=ftr.floormoid inner join racktodevicemap rtd on rtd.rackmoid=ftr.rackmoid inner join managedobject mo on rtd.devicemoid=mo.moid where ms.objname in (select membername from grouptable where name in (");
            for(String bvName : bvNameList){
                sb.append("?,");
            }
            sb.setLength(sb.length()-1);
            sb.append(")))) as temptable "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("moName", APIUtil.getInstance().getUserName()));
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
            int size = bvNameList.size();
            int i=1;
            int j=size+1;
            // Same three-fold binding as getDeviceList: the name list fills indices 1..n, n+1..2n
            // and 2n+1..3n.
            int k=2*size+1;
            for(String bvName : bvNameList){
                ps.setString(i++, bvName);
                ps.setString(j++, bvName);
                ps.setString(k++, bvName);
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                List allDeviceList = new ArrayList();
                String name = rs.getString("moName");
                String bvName = rs.getString("bvName");
                // An existing list is extended in place; otherwise a fresh single-item list is
                // stored. Putting it back in both cases keeps the map entry current, and DISTINCT
                // keeps each device from being added twice under one key.
                if(allDevices.containsKey(bvName)){
                    allDeviceList = (List)allDevices.get(bvName);
                    allDeviceList.add(name);
                }else{
                    allDeviceList.add(name);
                }
                allDevices.put(bvName, allDeviceList);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return allDevices;
    }
    
    /**
     * Formats an epoch-millisecond time with the system-wide COMMON_TIMEFORMAT pattern, or with
     * the built-in pattern when the settings are not loaded, in the JVM default time zone and
     * locale.
     */
    public String getTimeFormat(long time) throws ParseException{
        String format = "d MMM yyyy hh:mm:ss a z";
        if(OpManagerServerUtil.systemSettingsProps != null){
            // If the settings exist but lack this key, format becomes null and the
            // SimpleDateFormat constructor throws NullPointerException.
            format = (String)OpManagerServerUtil.systemSettingsProps.get("COMMON_TIMEFORMAT");
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = new Date(time);
        return sdf.format(date);
    }
    
    /**
     * Runs a caller-prepared statement and returns one Properties per row, keyed by the
     * lower-cased column name. The statement is closed here whatever the outcome, so the caller
     * must not reuse it.
     */
    public List executePreparedStmt(PreparedStatement stmt) throws Exception {
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        List toRet = new ArrayList();
        try {
            rs = APIDBUtil.getInstance().getResultSet(stmt);
            rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            while (rs.next()) {
                Properties prop = new Properties();
                for(int i = 1; i <= columnCount; i++ ) {
                    // Properties cannot hold null values, so SQL NULLs are stored as the text
                    // "NA"; if two columns share a name, the later one overwrites the earlier.
                    if(rs.getObject(i) != null){
                        prop.put(rsmd.getColumnName(i).toLowerCase(), rs.getObject(i));
                    }else{
                        prop.put(rsmd.getColumnName(i).toLowerCase(), "NA");
                    }
                }
                toRet.add(prop);
            }
        } catch (Exception e) {
            // Every failure is rethrown wrapped in a plain Exception, with the original as its
            // cause.
            throw new Exception(e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return toRet;
    }
        
    /**
     * Returns the ReportDefaultBV rows whose REPORTID equals the given widget association id, as a
     * DataObject that may be empty.
     */
    public DataObject getReportDefaultBVDetails(Long widgetAssocID) throws DataAccessException {
        DataObject widgetDO = DataAccess.get("ReportDefaultBV",new Criteria(new Column("ReportDefaultBV", "REPORTID"),widgetAssocID,QueryConstants.EQUAL));
        return widgetDO;
    }
    
    /**
     * Lists the links on a view for the interface with the given MOID. Each entry shares the
     * interface's latest traffic, utilisation, status and speed values and adds its own link name,
     * link type and object name.
     */
    public List getBVLinkDetails(String bvName,long moid){
        List toRet = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        Properties intfProps = null;
        try{
            String query = "";
            // Server role 1 reads the hourly interface table and every other role reads the raw
            // table. The table name is spliced into the SQL text because JDBC can bind only
            // values, not identifiers.
            if(NmsUtil.getServerRole() == 1){
                String hourlyTable = IntfDataTableHandler.getInstance().getIfHCHourly();
                query = "select si.NAME,DELTATIME,INOCTETS,OUTOCTETS,IFSPEEDIN,IFSPEEDOUT,IFADMINSTATUS,IFOPERSTATUS, mo.STATE,mo.STATUS,ml.NAME as LINKNAME,ml.LINKTYPE,ml.OBJNAME,ml.MAPNAME from MapLink ml inner join SnmpInterface si on ml.OBJNAME=si.NAME inner join ManagedObject mo ON si.NAME=mo.NAME inner join (select ID,DELTATIME,INOCTETS,OUTOCTETS from "+hourlyTable+" where COLLECTIONTIME=(select MAX(COLLECTIONTIME) as MAXTIME from "+hourlyTable+" where ID=?)) as IntfPerfData ON mo.MOID=IntfPerfData.ID where ml.MAPNAME=?";
            }
            else{
                String rawTable = IntfDataTableHandler.getInstance().getIfHCRaw();
                query = "select si.NAME,DELTATIME,INOCTETS,OUTOCTETS,IFSPEEDIN,IFSPEEDOUT,IFADMINSTATUS,IFOPERSTATUS, mo.STATE,mo.STATUS,ml.NAME as LINKNAME,ml.LINKTYPE,ml.OBJNAME,ml.MAPNAME from MapLink ml inner join SnmpInterface si on ml.OBJNAME=si.NAME inner join ManagedObject mo ON si.NAME=mo.NAME inner join (select ID,DELTATIME,INOCTETS,OUTOCTETS from "+rawTable+" where COLLECTIONTIME=(select MAX(COLLECTIONTIME) as MAXTIME from "+rawTable+" where ID=?)) as IntfPerfData ON mo.MOID=IntfPerfData.ID where ml.MAPNAME=?";
            }
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            ps.setLong(1, moid);
            ps.setString(2, bvName);
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                // The interface figures are computed once, from the first row, and reused for
                // every link row after it.
                if(intfProps == null){
                    intfProps = new Properties();
                    long deltaTime = rs.getLong(2);
                    long inoctets = rs.getLong(3);
                    long outoctets = rs.getLong(4);
                    long inSpeed = rs.getLong(5);
                    long outSpeed = rs.getLong(6);
                    double inTraffic = IntfTemplatesDBUtil.getInstance().calculateValueForTraffic(inoctets, deltaTime);
                    intfProps.setProperty("InTraffic", OpManagerUtil.getInstance().formatIfSpeed(inTraffic)+"bps");
                    double inUtil = IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(inTraffic, inSpeed);
                    intfProps.setProperty("InUtil", (new Double(OpManagerServerUtil.roundOff(inUtil))).toString());
                    double outTraffic = IntfTemplatesDBUtil.getInstance().calculateValueForTraffic(outoctets, deltaTime);
                    intfProps.setProperty("OutTraffic", OpManagerUtil.getInstance().formatIfSpeed(outTraffic)+"bps");
                    double outUtil = IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(outTraffic, outSpeed);
                    intfProps.setProperty("OutUtil", (new Double(OpManagerServerUtil.roundOff(outUtil))).toString());
                    int adminStatus = rs.getInt(7);
                    intfProps.setProperty("AdminStatus", IntfTemplatesDBUtil.getInstance().getIntfStatusString(adminStatus));
                    int operStatus = rs.getInt(8);
                    intfProps.setProperty("OperStatus", IntfTemplatesDBUtil.getInstance().getIntfStatusString(operStatus));
                    // The displayed speed is the integer average of the in and out speeds; for
                    // example, 100000000 and 10000000 give 55000000.
                    long ifSpeed = (inSpeed + outSpeed)/2;
                    intfProps.setProperty("ifspeed", OpManagerUtil.getInstance().formatIfSpeed(ifSpeed));
                    int intfState = rs.getInt("STATE");
                    // In STATE 1, admin and oper both 0 give "NA", and neither of them equal to 2
                    // gives "yes". If either is 2, no showTraffic key is set. Any other STATE
                    // gives "no".
                    if(intfState == 1){
                        if(adminStatus == 0 && operStatus == 0){
                            intfProps.setProperty("showTraffic","NA");
                        }else if(!(adminStatus == 2 || operStatus == 2)){
                            intfProps.setProperty("showTraffic","yes");
                        }
                    }else{
                        intfProps.setProperty("showTraffic","no");
                    }
                    int status = rs.getInt("STATUS");
                    intfProps.put("status",""+status);
                    intfProps.put("type","Interface");
                }
                rs.getString("MAPNAME");
                String linkName = rs.getString("LINKNAME");
                int linkType = rs.getInt("LINKTYPE");
                String objName = rs.getString("OBJNAME");
                // Each row gets its own clone, so writing the link-specific keys does not change
                // the shared interface properties or the earlier entries.
                Properties tempProp = (Properties)intfProps.clone();
                tempProp.put("name", linkName);
                tempProp.put("linkType", linkType+"");
                tempProp.put("objName", objName);
                toRet.add(tempProp);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }
    
    /**
     * Lists the links on a map that use the given object, with each interface's status and display
     * name.
     */
    public List<Properties> getLinkNames(String bvName,String objName){
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<Properties> toRet = new ArrayList();
        String query = "select ml.NAME,ml.OBJNAME,ml.LINKTYPE,mo.STATUS,mo.DISPLAYNAME from MapLink ml inner join ManagedObject mo on ml.OBJNAME=mo.NAME where MAPNAME=? and OBJNAME=?";
        try{
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            ps.setString(1, bvName);
            ps.setString(2,objName);
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                Properties props = new Properties();
                props.put("name", rs.getString("NAME"));
                props.put("objName", rs.getString("OBJNAME"));
                // linkType and status are stored as Integer via put, so getProperty returns null
                // for them; readers must use get.
                props.put("linkType", rs.getInt("LINKTYPE"));
                props.put("status", rs.getInt("STATUS"));
                props.put("intfDisplayName", rs.getString("DISPLAYNAME"));
                toRet.add(props);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }
    
    /**
     * Gathers source, target, the last threshold message and recent measurements for an IP SLA
     * probe. The probe id is taken from the map object name, and any failure returns what was
     * filled in before it.
     */
    public Properties getBVIPSLADetails(String objName){
        Properties toRet = new Properties();
        try{
            // Takes the text after the first underscore, so "probe_42" gives "42"; with no
            // underscore indexOf is -1 and the whole name is used. Long.valueOf then throws on
            // non-numeric text.
            String probeId = objName.substring(objName.indexOf("_")+1);
            TimeObject timeObj = IPSLAUtil.getInstance().getLastOneHour();
            Map monitorDetails = IPSLAUtil.getInstance().getMonitorDetails(Long.valueOf(probeId));
            String monitorType = monitorDetails.get("collectorType").toString();
            Properties lastAlarmModified = IPSLADBUtil.getInstance().getAlarmLastModifiedTime(monitorType, probeId);
            toRet.setProperty("srcDisplayName", monitorDetails.get("moDisplayName").toString());
            toRet.setProperty("destName", monitorDetails.get("targetName").toString());
            // The threshold message is added only when the probe has a recorded alarm modification
            // time.
            if(lastAlarmModified.getProperty("MODTIME") != null){
                toRet.setProperty("thresholdmsg", lastAlarmModified.getProperty("MMESSAGE"));
            }
            // VoipJitter probes fill toRet with the last hour of VoIP data, and every other type
            // fills it with the latest round-trip data over the same hour window.
            if(monitorType.equals("VoipJitter")){
                IPSLADBUtil.getInstance().getLastHourVoipData(probeId,toRet, timeObj);
            }else{
                IPSLADBUtil.getInstance().getLatestRTTData(probeId, toRet, timeObj);
            }
            toRet.setProperty("monitorType", monitorType);
            toRet.setProperty("probeId", probeId);
        }catch(Exception e){
            e.printStackTrace();
        }
        return toRet;
    }
    
    /**
     * Lists the business views that hold a symbol for deviceName, with label, map name, status,
     * total symbol count and count of symbols with STATUS below 5. They are ordered by status and
     * then display name, and narrowed by the filters for the current user.
     */
    public List getDevicesBVList(String deviceName) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        List bvList = new ArrayList();
        StringBuilder query = new StringBuilder();
        query.append("select DISTINCT mdb.LABEL as DISPLAYNAME,mgo.NAME as MAPNAME,TOTALDEV,case when FAILEDDEV is NULL then 0 else FAILEDDEV end as FAILEDDEV,STATUS from ManagedGroupObject mgo inner join MapDB mdb on mdb.NAME=");
        String dbType = PureServerUtils.getDatabaseName();
        // The view's map name is the group name plus 'iew.netmap', so "Office_bv" joins to
        // "Office_bview.netmap". MSSQL concatenates with + and other databases with concat().
        if (dbType.equals("MSSQL")) {
            query.append("mgo.NAME+'iew.netmap'");
        } else {
            query.append("concat(mgo.NAME,'iew.netmap')");
        }
        String userName = APIUtil.getInstance().getUserName();
        // The view filter for the current user is appended directly after the MapDB join
        // condition, so it must be text that can follow that condition.
        query.append(OpManagerDBUtil.getInstance().getQueryFilterForBV("mgo.NAME",userName));
        // The left joins leave TOTALDEV and FAILEDDEV NULL for maps without matching symbols.
        // FAILEDDEV is turned into 0 in SQL, and getInt reads a NULL TOTALDEV as 0.
        query.append(" inner join ManagedObject mo on mgo.NAME=mo.NAME left join (select MapSymbol.MAPNAME,count(MapSymbol.NAME) as TOTALDEV from MapSymbol group by MapSymbol.MAPNAME) as TotalDevices on mdb.NAME=TotalDevices.MAPNAME left join (select MapSymbol.MAPNAME,count(MapSymbol.NAME) as FAILEDDEV from MapSymbol inner join ManagedObject mo on MapSymbol.NAME=mo.NAME and mo.STATUS <5 group by MapSymbol.MAPNAME) as FailedDevices on mdb.NAME=FailedDevices.MAPNAME inner join (SELECT MAPNAME FROM MapSymbol WHERE NAME=?) as DeviceBV on mdb.NAME=DeviceBV.MAPNAME");
        // A logged-in user gets the skip clause as a WHERE clause; without one the filter form is
        // used on mgo.NAME.
        query.append(userName != null ? BusinessViewUtil.getInstance().getCentralBVSkipWhereClause() : BusinessViewUtil.getInstance().getCentralBVSkipFilter("mgo.NAME"));
        query.append(" order by STATUS, DISPLAYNAME");
        try{
            Map bvStatus = APIDBUtil.getInstance().getBVStatus();
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query.toString());
            ps.setString(1, deviceName);
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while(rs.next()){
                Properties bvProps = new Properties();
                bvProps.setProperty("bvLabel", rs.getString(1));
                bvProps.setProperty("bvName", rs.getString(2));
                String status = rs.getString(5);
                // A stored status of 5 is replaced by the value APIDBUtil reports for that view,
                // or by 7 when it has none. A NULL status makes parseInt throw, which ends the
                // loop.
                if(Integer.parseInt(status) == 5){
                    String stat = (String)bvStatus.get(rs.getString(2));
                    if(stat == null){
                        status = "7";
                    }else{
                        status = stat;
                    }
                }
                bvProps.setProperty("statusNum", status);
                bvProps.setProperty("totalCount", rs.getInt(3)+"");
                bvProps.setProperty("failedcount", rs.getInt(4)+"");
                bvList.add(bvProps);
            }
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return bvList;
    }
    /**
     * Moves every symbol on maps flagged as old views by -643 on X and -373 on Y, or only on the
     * named view when one is given, so X "1000" becomes "357". It returns false if the update
     * throws.
     */
    public boolean updateMapSymbolCoordinates(String bvName){
        PreparedStatement ps = null;
        StringBuilder query = new StringBuilder();
        String dbType = PureServerUtils.getDatabaseName();
        // The coordinates are stored as text, so they are cast to int, shifted and cast back. The
        // old-view flag is compared as '1' on MSSQL and 't' elsewhere.
        if (dbType.equals("MSSQL")) {
            query.append("UPDATE MapSymbol SET X=CAST((CAST(X as int) - 643) as varchar(25)), Y=CAST((CAST(Y as int) - 373) as varchar(25)) WHERE MAPNAME IN (SELECT NAME FROM BusinessViewDetails WHERE ISOLDBV='1'");
        }else{
            query.append("UPDATE MapSymbol MS SET X=CAST((CAST(MS.X as int) - 643) as varchar(25)), Y=CAST((CAST(MS.Y as int) - 373) as varchar(25)) WHERE MS.MAPNAME IN (SELECT NAME FROM BusinessViewDetails WHERE ISOLDBV='t'");
        }
        // The name filter sits inside the subquery, so it further narrows the flagged views rather
        // than replacing the flag test.
        if(bvName != null && !bvName.trim().equals("")){
            query.append(" AND NAME IN (?)");
        }
        query.append(")");
        try{
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query.toString());
            if(bvName != null && !bvName.trim().equals("")){
                ps.setString(1, bvName);
            }
            ps.executeUpdate();
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    /**
     * Clears the old-view flag for the named view, or for every flagged view when no name is
     * given. Because updateMapSymbolCoordinates selects by that flag, it must run first, or it
     * finds no maps to shift.
     */
    public boolean updateBusinessViewDetails(String bvName){
        try{
            UpdateQuery updateDO = new UpdateQueryImpl("BusinessViewDetails");
            if(bvName != null && !bvName.trim().equals("")){
                updateDO.setCriteria(new Criteria(new Column("BusinessViewDetails", "NAME"), bvName, QueryConstants.EQUAL));
            }else{
                // Without a name, only views still flagged true are cleared.
                updateDO.setCriteria(new Criteria(new Column("BusinessViewDetails", "ISOLDBV"), true, QueryConstants.EQUAL));
            }
            updateDO.setUpdateColumn("ISOLDBV", "false");
            DataAccess.update(updateDO);
            return true;
        }catch(DataAccessException ex){
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Resets the background image of every business-view map that uses the given file to the
     * placeholder image. Errors are printed and not returned.
     */
    public void deleteBGImgInBVs(String fileName){
        // Stored image names carry the "/maps/" prefix, so the bound value is "/maps/" plus
        // fileName, and it must match exactly.
        String sql = "Update MapDB set IMAGENAME='/maps/[None]' where NAME like '%_bview.netmap%' and IMAGENAME=?";
        PreparedStatement ps = null;
        try {
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList<>();
            psStmtValues.add("/maps/"+fileName);
            psStmtValTypes.add(TopoDBUtil.STRING);
            // TopoDBUtil.execute takes parallel lists of values and SQL types, one pair per
            // placeholder, so both lists hold a single entry here.
            TopoDBUtil.execute(ps, sql, psStmtValues, psStmtValTypes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }
}
