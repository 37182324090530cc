/*
 * Manages floor objects in a datacenter layout: it creates the floor as a managed object, stores
 * its layout in four tables (FloorToRackMap for rack placement, FloorPath, FloorAisle and
 * FloorWall), and reads that layout back as nested Properties. The write side expects a fixed
 * order: addManagedObject creates the floor, then associateObjects inserts its layout rows using
 * the floor's moID. After that, updateAssociation applies deltas, where each deleted list is
 * handled before the matching added list. The read side either loads one floor with its racks and
 * devices in a single joined query (getFloorDetails) or summarises every floor with rack capacity
 * figures (getAllFloorProps). Device lists come from the already loaded joined DataObject when no
 * user name is given, and otherwise from a separate SQL query filtered for that user.
 */
package com.calvodex.opmanager.server.datacenter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.RackViewUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends AbstractDataCenter and relies on its topoAPI, updateProperties, getMONameVSIDMap,
 * deleteObject and unlockTopo for object storage, property preparation, name-to-id lookup and
 * cleanup.
 */
public class FloorHandler extends AbstractDataCenter {
    
    /**
     * Any name that already contains "_Floor" anywhere is returned unchanged and never reaches the
     * superclass. For example, "Main" becomes "Main_Floor", which is then passed to
     * super.getFullName, while "Main_Floor" or "A_FloorB" come back as they were given.
     */
    @Override
    public String getFullName(String name) {
        // This check makes the call idempotent, so expanding a full name a second time does not
        // add "_Floor" twice.
        if (name.indexOf("_Floor") != -1 ){
            return name;
        }
        name = name + "_Floor";
        return super.getFullName(name);
    }
    
    /**
     * Builds a FloorObject from the request properties and stores it through topoAPI. No layout
     * rows are written here; associateObjects does that afterwards. Any exception is logged and
     * reported as false instead of being thrown.
     */
    @Override
    public boolean addManagedObject(Properties props) {
        try {
            // The same "name" value becomes both the object name and the floor name, and
            // "displayName" becomes the label that later keys the floor in getFloorDetails.
            FloorObject floor = new FloorObject();
            String name = props.getProperty("name");
            floor.setName(name);
            floor.setDisplayName(props.getProperty("displayName"));
            floor.setType("Floor");
            // Every floor gets the same fixed tester and user-class values, whatever the request
            // contains.
            floor.setTester("usertest");
            floor.setUClass("com.adventnet.me.opmanager.statuspoll.RackFloorUserTester");
            floor.setFloorName(name);
            // The whole property set is handed over as well, so any extra floor attributes in the
            // request travel with the object.
            floor.setProperties(props);
            // If addObject throws, the method returns false and nothing else has been written.
            topoAPI.addObject(floor);
            return true;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1,"FloorHandler: Error Occurred while adding floor : ", ex);
            return false;
        }
    }
    
    /**
     * Inserts the initial layout rows for a floor. There are four independent sections (racks,
     * paths, aisles, walls), and each runs only when its JSON-array property is present. Each
     * section commits on its own. If a section fails, deleteObject(floorName) is called and 5268
     * is returned at once, so later sections are skipped while rows from earlier sections are
     * already stored. The method returns 0 when every present section was stored.
     */
    @Override
    public int associateObjects(Properties props) {
        // props is replaced by the result of updateProperties before any key is read, so every key
        // below is read from that result.
        props = updateProperties(props);
        Long rackId[] = null;
        int rackPositionx[] = null;
        int rackPositionz[] = null;
        int rackAngle[] = null;
        String floorName = null;
        Long floorId = null;
        JSONArray array = null;
        JSONObject obj = null;
        String racks = props.getProperty("addedRacks");
        String paths = props.getProperty("addedPaths");
        String aisles = props.getProperty("addedAisles");
        String vwalls = props.getProperty("addedVwalls");
        String hwalls = props.getProperty("addedHwalls");
        // This line is outside every try block, so a missing or non-numeric moID throws
        // NumberFormatException (Long.parseLong(null) does too) to the caller instead of returning
        // 5268.
        floorId = Long.parseLong(props.getProperty("moID"));
        floorName = props.getProperty("name");
        // Each rack entry needs rackName, rackPositionx, rackPositionz and rackAngle. If a key is
        // missing or not an integer, getInt or getString throws a JSONException, which the catch
        // below turns into 5268.
        if(racks != null){
            try{
                array = new JSONArray(racks);
                int len = array.length();
                // The rack names in the array are resolved to MOIDs in one call, and each entry is
                // then looked up by its rackName.
                Map<String,Long> rackMap = getMONameVSIDMap(array);
                // The arrays are allocated only when the list is non-empty. For "[]" they stay
                // null, but both loops run zero times, so nothing dereferences them.
                if(len > 0){
                    rackId = new Long[len];
                    rackPositionx = new int[len];
                    rackPositionz = new int[len];
                    rackAngle = new int[len];
                }
                // The first pass copies the JSON fields into parallel arrays that share the index
                // i. Any JSON error is therefore raised before any row is built.
                for(int i=0; i< len; i++){
                    obj = array.getJSONObject(i);
                    rackId[i] = rackMap.get(obj.getString("rackName"));
                    rackPositionx[i] = obj.getInt("rackPositionx");
                    rackPositionz[i] = obj.getInt("rackPositionz");
                    rackAngle[i] = obj.getInt("rackAngle");
                }
                // The second pass builds one FloorToRackMap row per rack, and all rows go to the
                // database in a single DataAccess.add call.
                DataObject dObj = new WritableDataObject();
                for(int i = 0; i < len; i++) {
                    Row row = new Row("FloorToRackMap");
                    row.set("FLOORMOID",floorId);
                    row.set("RACKMOID", rackId[i]);
                    row.set("RACKPOSITIONX", rackPositionx[i]);
                    row.set("RACKPOSITIONZ", rackPositionz[i]);
                    row.set("RACKANGLE", rackAngle[i]);
                    dObj.addRow(row);
                }
                // The guard skips the database call when the array was empty.
                if(!dObj.isEmpty()){
                    DataAccess.add(dObj);
                }
            }catch(Exception ex){
                // On failure, deleteObject is called with the floor's name before 5268 is
                // returned. This runs after any rows from earlier sections have already been
                // committed.
                deleteObject(floorName);
                OpManagerLogger.printErr(1,"FloorHandler: Error Occurred while associating racks with floor : ", ex);
                return 5268;
            }
        }
        // Each path entry needs pathPositionx and pathPositionz. Only FLOORMOID and the two
        // coordinates are set; PATHID is not supplied here.
        if(paths != null){
            try{
                array = new JSONArray(paths);
                DataObject dObj = new WritableDataObject();
                for(int i=0; i< array.length(); i++){
                    obj = array.getJSONObject(i);
                    // There is one FloorPath row per array element. For example, two entries
                    // produce two rows that share this floor's FLOORMOID.
                    Row row = new Row("FloorPath");
                    row.set("FLOORMOID",floorId);
                    row.set("PATHPOSITIONX", obj.getInt("pathPositionx"));
                    row.set("PATHPOSITIONZ", obj.getInt("pathPositionz"));
                    dObj.addRow(row);
                }
                if(!dObj.isEmpty()){
                    DataAccess.add(dObj);
                }
            }catch(Exception ex){
                deleteObject(floorName);
                OpManagerLogger.printErr(1,"FloorHandler: Error Occurred while associating paths with floor : ", ex);
                return 5268;
            }
        }
        // Aisles follow the same pattern as paths, using the aislePositionx and aislePositionz
        // keys and the FloorAisle table.
        if(aisles !=null){
            try{
                array = new JSONArray(aisles);
                DataObject dObj = new WritableDataObject();
                for(int i=0; i< array.length(); i++){
                    obj = array.getJSONObject(i);
                    Row row = new Row("FloorAisle");
                    row.set("FLOORMOID",floorId);
                    row.set("AISLEPOSITIONX", obj.getInt("aislePositionx"));
                    row.set("AISLEPOSITIONZ", obj.getInt("aislePositionz"));
                    dObj.addRow(row);
                }
                if(!dObj.isEmpty()){
                    DataAccess.add(dObj);
                }
            }catch(Exception ex){
                deleteObject(floorName);
                OpManagerLogger.printErr(1,"FloorHandler: Error Occurred while associating aisle with floor : ", ex);
                return 5268;
            }
        }
        // Vertical and horizontal walls share one DataObject, so both lists are committed in a
        // single add. A JSON error in either list therefore stores neither list.
        if(vwalls !=null || hwalls != null){
            try{
                DataObject dObj = new WritableDataObject();
                // Vertical entries use the keys vwallPositionx and vwallPositionz, which fill the
                // same WALLPOSITIONX and WALLPOSITIONZ columns as horizontal walls.
                if(vwalls !=null){
                    array = new JSONArray(vwalls);
                    for(int i=0; i< array.length(); i++){
                        obj = array.getJSONObject(i);
                        Row row = new Row("FloorWall");
                        row.set("FLOORMOID",floorId);
                        // POSITION "V" or "H" is the only thing that tells the two wall kinds
                        // apart. getFloorDetails splits them back into vwalls and hwalls using
                        // exactly these two values.
                        row.set("POSITION", "V");
                        row.set("WALLPOSITIONX", obj.getInt("vwallPositionx"));
                        row.set("WALLPOSITIONZ", obj.getInt("vwallPositionz"));
                        dObj.addRow(row);
                    }
                }
                // Horizontal entries use the keys hwallPositionx and hwallPositionz.
                if(hwalls !=null){
                    array = new JSONArray(hwalls);
                    for(int i=0; i< array.length(); i++){
                        obj = array.getJSONObject(i);
                        Row row = new Row("FloorWall");
                        row.set("FLOORMOID",floorId);
                        row.set("POSITION", "H");
                        row.set("WALLPOSITIONX", obj.getInt("hwallPositionx"));
                        row.set("WALLPOSITIONZ", obj.getInt("hwallPositionz"));
                        dObj.addRow(row);
                    }
                }
                // When both wall lists are present but empty, no add call is made.
                if(!dObj.isEmpty()){
                    DataAccess.add(dObj);
                }
            }catch(Exception ex){
                // Wall failures also call deleteObject and return the same 5268 code as the other
                // sections.
                deleteObject(floorName);
                OpManagerLogger.printErr(1,"FloorHandler: Error Occurred while associating aisle with floor : ", ex);
                return 5268;
            }
        }
        // The method reaches this line only if every section that was present succeeded or was
        // skipped because its property was absent.
        return 0;
    }
    
    /**
     * Checks out the floor by its name, applies the new properties and writes the object back
     * through topoAPI. Any failure is logged together with the full request properties and
     * reported as false.
     */
    @Override
    public boolean updateManagedObject(Properties props) {
        FloorObject floor = null;
        try {
            // The cast assumes the object stored under this name is a FloorObject; if it is not,
            // the ClassCastException is caught below.
            floor = (FloorObject) topoAPI.checkOut(props.getProperty("name"), 5);
            floor.setProperties(props);
            topoAPI.updateObject(floor, true, false);
            return true;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1,"FloorHandler: Error Occurred while updating ManagedObject : " + props, ex);
            return false;
        }
        finally{
            // unlockTopo runs on every path, including when checkOut itself threw and floor is
            // still null.
            unlockTopo(floor);
        }
    }
    
    /**
     * Applies a layout delta to an existing floor, in this fixed order: remove racks, add or
     * reposition racks, remove and add paths, remove and add aisles, remove and add walls. All
     * stages share one try block, so the first exception stops every later stage. Stages already
     * committed stay in place and 5270 is returned; the floor is not deleted as it is in
     * associateObjects. The method returns 0 when every present list was applied.
     */
    @Override
    public int updateAssociation(Properties props) {
        Criteria criteria = null;
        Long rackId[] = null;
        int rackPositionx[] = null;
        int rackPositionz[] = null;
        int rackAngle[] = null;
        Long floorId = null;
        JSONArray array = null;
        JSONObject obj = null;
        String deletePaths = null;
        String deleteAisles = null;
        String deleteVwalls = null;
        String deleteHwalls = null;
        // As in associateObjects, every key is read from the properties returned by
        // updateProperties.
        props = updateProperties(props);
        try {
            String deleteRacks = props.getProperty("deletedRacks");
            // Here moID is parsed inside the try block, so a missing or invalid id produces 5270
            // instead of an exception.
            floorId = Long.parseLong(props.getProperty("moID"));
            // Removed racks are identified by rackName and resolved through the same name-to-MOID
            // map as added racks.
            if(deleteRacks != null){
                array = new JSONArray(deleteRacks);
                int len = array.length();
                if(len > 0){
                    rackId = new Long[len];
                }
                // For an empty array, rackId stays null and both loops below are skipped.
                Map<String,Long> rackMap = getMONameVSIDMap(array);
                for(int i=0; i< array.length(); i++){
                    obj = array.getJSONObject(i);
                    rackId[i] = rackMap.get(obj.getString("rackName"));
                }
                // One delete is issued per rack. Each delete matches both RACKMOID and this
                // floor's FLOORMOID, so a mapping of the same rack to another floor is not
                // touched.
                for(int i=0; i< len; i++) {
                    criteria = new Criteria(new Column("FloorToRackMap", "RACKMOID"), rackId[i], QueryConstants.EQUAL).and(new Criteria(new Column("FloorToRackMap", "FLOORMOID"), floorId, QueryConstants.EQUAL));
                    DataAccess.delete(criteria);
                }
            }
            // Each added rack is either inserted or repositioned. If the rack has no
            // FloorToRackMap row at all, a new row is queued. If it already has a row on this
            // floor, its position and angle are updated in place. If its only row belongs to
            // another floor, nothing happens. For example, rack R mapped to floor 7 and listed as
            // added for floor 9 stays on floor 7.
            String addracks = props.getProperty("addedRacks");
            if(addracks != null){
                array = new JSONArray(addracks);
                int len = array.length();
                if(len > 0){
                    rackId = new Long[len];
                    rackPositionx = new int[len];
                    rackPositionz = new int[len];
                    rackAngle = new int[len];
                }
                Map<String,Long> rackMap = getMONameVSIDMap(array);
                for(int i=0; i< len; i++){
                    obj = array.getJSONObject(i);
                    rackId[i] = rackMap.get(obj.getString("rackName"));
                    rackPositionx[i] = obj.getInt("rackPositionx");
                    rackPositionz[i] = obj.getInt("rackPositionz");
                    rackAngle[i] = obj.getInt("rackAngle");
                }
                DataObject dObj = new WritableDataObject();
                for(int i=0; i< len; i++) {
                    // This lookup is not limited to the current floor, so any existing mapping of
                    // the rack sends it to the update branch.
                    DataObject mappingDO = DataAccess.get("FloorToRackMap" ,new Criteria(new Column("FloorToRackMap", "RACKMOID"),rackId[i],QueryConstants.EQUAL));
                    if(mappingDO.isEmpty()){
                        Row row = new Row("FloorToRackMap");
                        row.set("FLOORMOID",floorId);
                        row.set("RACKMOID", rackId[i]);
                        row.set("RACKPOSITIONX", rackPositionx[i]);
                        row.set("RACKPOSITIONZ", rackPositionz[i]);
                        row.set("RACKANGLE", rackAngle[i]);
                        dObj.addRow(row);
                    }
                    else{
                        // A second query narrows the match to this floor and rack. When it returns
                        // nothing, the entry is silently skipped.
                        SelectQuery sq = new SelectQueryImpl(new Table("FloorToRackMap"));
                        sq.addSelectColumn(new Column("FloorToRackMap", "*"));
                        Criteria crit = new Criteria(new Column("FloorToRackMap", "FLOORMOID"),floorId,QueryConstants.EQUAL).and(new Column("FloorToRackMap", "RACKMOID"),rackId[i],QueryConstants.EQUAL);
                        sq.setCriteria(crit);
                        DataObject updateDo = DataAccess.get(sq);
                        if(!updateDo.isEmpty()){
                            // Only the first matching row is changed, and only its position and
                            // angle columns; FLOORMOID and RACKMOID keep their values.
                            Row row = updateDo.getRow("FloorToRackMap");
                            row.set("RACKPOSITIONX", rackPositionx[i]);
                            row.set("RACKPOSITIONZ", rackPositionz[i]);
                            row.set("RACKANGLE", rackAngle[i]);
                            updateDo.updateRow(row);
                            DataAccess.update(updateDo);
                        }
                    }
                }
                // Updates are committed one at a time inside the loop, while new mappings are
                // collected and added together after the loop.
                if(!dObj.isEmpty()){
                    DataAccess.add(dObj);
                }
            }
            // Removed paths are identified by their numeric pathID.
            deletePaths = props.getProperty("deletedPaths");
            if(deletePaths != null){
                Long[] pathId = null;
                array = new JSONArray(deletePaths);
                int len = array.length();
                // For an empty array, pathId stays null and both loops are skipped, so no delete
                // is issued.
                if(len > 0){
                    pathId = new Long[len];
                }
                for(int i=0; i< len; i++){
                    obj = array.getJSONObject(i);
                    pathId[i] = obj.getLong("pathID");
                }
                for(int i=0; i< len; i++) {
                    // The criteria matches every listed PATHID with IN, but only on this floor, so
                    // an id that belongs to another floor deletes nothing.
                    criteria = new Criteria(new Column("FloorPath", "PATHID"), pathId, QueryConstants.IN).and(new Criteria(new Column("FloorPath", "FLOORMOID"), floorId, QueryConstants.EQUAL));
                    DataAccess.delete(criteria);
                }
            }
            // New paths are inserted after the deletions, so when one request both removes and
            // adds paths, the floor ends with the new rows.
            String addedPaths = props.getProperty("addedPaths");
            if(addedPaths != null){
                array = new JSONArray(addedPaths);
                DataObject dObj = new WritableDataObject();
                for(int i=0; i< array.length(); i++){
                    obj = array.getJSONObject(i);
                    Row row = new Row("FloorPath");
                    row.set("FLOORMOID",floorId);
                    row.set("PATHPOSITIONX", obj.getInt("pathPositionx"));
                    row.set("PATHPOSITIONZ", obj.getInt("pathPositionz"));
                    dObj.addRow(row);
                }
                if(!dObj.isEmpty()){
                    DataAccess.add(dObj);
                }
            }
            // Aisle removal uses the aisleID key and follows the same floor-restricted IN delete
            // as paths.
            deleteAisles = props.getProperty("deletedAisles");
            if(deleteAisles != null){
                Long[] aisleId = null;
                array = new JSONArray(deleteAisles);
                int len = array.length();
                if(len > 0){
                    aisleId = new Long[len];
                }
                for(int i=0; i< len; i++){
                    obj = array.getJSONObject(i);
                    aisleId[i] = obj.getLong("aisleID");
                }
                for(int i=0; i< len; i++) {
                    // Matching on FLOORMOID as well keeps ids from another floor's aisles
                    // unaffected.
                    criteria = new Criteria(new Column("FloorAisle", "AISLEID"), aisleId, QueryConstants.IN).and(new Criteria(new Column("FloorAisle", "FLOORMOID"), floorId, QueryConstants.EQUAL));
                    DataAccess.delete(criteria);
                }
            }
            // Added aisles use the same keys and table as in associateObjects.
            String addedAisles = props.getProperty("addedAisles");
            if(addedAisles != null){
                array = new JSONArray(addedAisles);
                DataObject dObj = new WritableDataObject();
                for(int i=0; i< array.length(); i++){
                    obj = array.getJSONObject(i);
                    Row row = new Row("FloorAisle");
                    row.set("FLOORMOID",floorId);
                    row.set("AISLEPOSITIONX", obj.getInt("aislePositionx"));
                    row.set("AISLEPOSITIONZ", obj.getInt("aislePositionz"));
                    dObj.addRow(row);
                }
                if(!dObj.isEmpty()){
                    DataAccess.add(dObj);
                }
            }
            // Horizontal and vertical wall deletions are merged into one id list, because both
            // kinds live in FloorWall under WALLID. POSITION is not needed to delete them, and
            // both lists use the same wallID key.
            deleteHwalls = props.getProperty("deletedHwalls");
            deleteVwalls = props.getProperty("deletedVwalls");
            if(deleteHwalls != null || deleteVwalls != null) {
                Long[] wallId = null;
                // The list may hold ids from both properties. For example, two hwalls and one
                // vwall give three ids in a single IN criteria.
                ArrayList<Long> wallAL = new ArrayList<Long>();
                if(deleteHwalls != null){
                    array = new JSONArray(deleteHwalls);
                    for(int i=0; i< array.length(); i++){
                        obj = array.getJSONObject(i);
                        wallAL.add(obj.getLong("wallID"));
                    }
                }
                if(deleteVwalls != null){
                    array = new JSONArray(deleteVwalls);
                    int len = array.length();
                    for(int i=0; i< len; i++){
                        obj = array.getJSONObject(i);
                        wallAL.add(obj.getLong("wallID"));
                    }
                }
                // The array is sized to the merged list. When both lists are present but empty,
                // its length is 0 and no delete is issued.
                wallId = new Long[wallAL.size()];
                wallAL.toArray(wallId);
                // Every delete is also restricted to this floor's FLOORMOID.
                for(int i=0; i< wallId.length; i++) {
                    criteria = new Criteria(new Column("FloorWall", "WALLID"), wallId, QueryConstants.IN).and(new Criteria(new Column("FloorWall", "FLOORMOID"), floorId, QueryConstants.EQUAL));
                    DataAccess.delete(criteria);
                }
            }
            // Added walls are written in the same way as in associateObjects, and both kinds are
            // committed in one add.
            String addedHwalls = props.getProperty("addedHwalls");
            String addedVwalls = props.getProperty("addedVwalls");
            // As in the other stages, deletions have already run by this point, so walls added in
            // the same request are not removed by it.
            if(addedVwalls != null || addedHwalls != null){
                DataObject dObj = new WritableDataObject();
                if(addedVwalls != null){
                    array = new JSONArray(addedVwalls);
                    for(int i=0; i< array.length(); i++){
                        obj = array.getJSONObject(i);
                        Row row = new Row("FloorWall");
                        row.set("FLOORMOID",floorId);
                        row.set("POSITION", "V");
                        row.set("WALLPOSITIONX", obj.getInt("vwallPositionx"));
                        row.set("WALLPOSITIONZ", obj.getInt("vwallPositionz"));
                        dObj.addRow(row);
                    }
                }
                if(addedHwalls != null){
                    array = new JSONArray(addedHwalls);
                    for(int i=0; i< array.length(); i++){
                        obj = array.getJSONObject(i);
                        Row row = new Row("FloorWall");
                        row.set("FLOORMOID",floorId);
                        row.set("POSITION", "H");
                        row.set("WALLPOSITIONX", obj.getInt("hwallPositionx"));
                        row.set("WALLPOSITIONZ", obj.getInt("hwallPositionz"));
                        dObj.addRow(row);
                    }
                }
                if(!dObj.isEmpty()){
                    DataAccess.add(dObj);
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1,"FloorHandler: Error Occurred while updating floor rack association : ", ex);
            return 5270;
        }
        return 0;
    }
    
    /**
     * Accepts a comma-separated list of short floor names and returns true when at least one of
     * them exists as a FloorObject, not only when all of them do. Any error is printed and
     * reported as false.
     */
    public boolean isExists(String floors){
        try {
            // The parts are not trimmed. For example, "A, B" gives "A" and " B", so the second
            // part is expanded as " B_Floor" with its leading space.
            String[] floorNames = floors.split(",");
            int len = floorNames.length;
            String[] fullNames = new String[len];
            for(int i=0; i<len; i++){
                fullNames[i] = this.getFullName(floorNames[i]);
            }
            SelectQuery sq = new SelectQueryImpl(new Table("FloorObject"));
            sq.addSelectColumn(new Column("FloorObject", "*"));
            // The names are expanded through getFullName first, so callers may pass either short
            // names or names that already end in "_Floor".
            Criteria criteria = new Criteria(new Column("FloorObject", "NAME"), fullNames, QueryConstants.IN);
            sq.setCriteria(criteria);
            DataObject dObj = DataAccess.get(sq);
            if(!dObj.isEmpty()){
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Convenience overload with no user filter, which behaves as the admin, non-embedded view.
     */
    public Properties getFloorDetails(Long moID) {
        return getFloorDetails(moID,null);
    }
    /**
     * Overload with an optional user name; isEmbedWidget defaults to false, so the current user's
     * admin status is checked.
     */
    public Properties getFloorDetails(Long floorId, String userName) {
        return getFloorDetails(floorId,userName,false);
    }
    
    /**
     * Loads one floor by MOID and returns {"floor": {displayName: floorProps}}. floorProps holds
     * specification, racks, paths, aisles, walls, vwalls, hwalls, floorId and floorName; in MSP
     * central mode, customerID and probeID sit next to "floor". There are other result shapes: an
     * empty Properties when the floor is not found, and an empty rack map when nothing is visible
     * to a restricted viewer. After an exception, "floor" maps to an empty Properties.
     */
    public Properties getFloorDetails(Long floorId, String userName,boolean isEmbedWidget) {
        Properties floorResponse = new Properties();
        Properties floorProps = new Properties();
        Properties floorMap = new Properties();
        Criteria criteria = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("FloorObject"));
            sq.addSelectColumn(new Column("FloorObject", "*"));
            sq.addSelectColumn(new Column("FloorToRackMap", "*"));
            sq.addSelectColumn(new Column("RackObject", "*"));
            sq.addSelectColumn(new Column("RackToDeviceMap", "*"));
            sq.addSelectColumn(new Column("ManagedObject", "*"));
            sq.addSelectColumn(new Column("FloorManagedObject", "*"));
            sq.addSelectColumn(new Column("RackManagedObject", "*"));
            criteria = new Criteria(new Column("FloorObject", "MOID"), floorId, QueryConstants.EQUAL);
            // LEFT joins keep the floor in the result even when it has no racks, and keep a rack
            // even when it has no devices.
            sq.addJoin(new Join("FloorObject", "FloorToRackMap", new String[]{"MOID"}, new String[]{"FLOORMOID"}, Join.LEFT_JOIN));
            // ManagedObject is joined three times: as FloorManagedObject for the floor, as
            // RackManagedObject for each rack, and unaliased for devices, which getDevicesInRack
            // reads.
            sq.addJoin(new Join(new Table("FloorObject"), new Table("ManagedObject", "FloorManagedObject"), new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("FloorToRackMap", "RackObject", new String[]{"RACKMOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("RackObject", "RackToDeviceMap", new String[]{"MOID"}, new String[]{"RACKMOID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join(new Table("RackObject"), new Table("ManagedObject", "RackManagedObject"), new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("RackToDeviceMap", "ManagedObject", new String[]{"DEVICEMOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));    
            // In MSP central mode, the INNER join on floor NAME = MONAME drops a floor that has no
            // MSPGroupedInfo row, and the method then returns the empty Properties below.
            if(NmsUtil.isMSPCentral){
                sq.addSelectColumn(new Column("MSPGroupedInfo", "*"));
                sq.addJoin(new Join("FloorObject", "MSPGroupedInfo", new String[]{"NAME"}, new String[]{"MONAME"}, Join.INNER_JOIN));
            }
            sq.setCriteria(criteria);
            DataObject dObj = DataAccess.get(sq);
            // This empty result is returned without the "floor" wrapper.
            if(dObj.isEmpty()){
                return floorProps;
            }
            Row floorRow = dObj.getRow("FloorObject");
            // moRow is the floor's own managed object here; inside the rack loop it is reused for
            // each rack's managed object.
            Row moRow = dObj.getRow("FloorManagedObject");
            String fDisplayName = (String) moRow.get("DISPLAYNAME");
            Properties floorSpec = new Properties();
            floorSpec.setProperty("name",(String) floorRow.get("NAME"));
            // Concatenating with "" turns a null Integer column into the text "null" instead of
            // throwing.
            floorSpec.setProperty("floorLength", "" + ((Integer) floorRow.get("FLOORLENGTH")));
            floorSpec.setProperty("floorWidth", "" + ((Integer) floorRow.get("FLOORWIDTH")));
            floorSpec.setProperty("floorColor", (String) floorRow.get("COLOR"));
            floorSpec.setProperty("tileColor", (String) floorRow.get("TILECOLOR"));
            floorSpec.setProperty("tileLength", "" + ((Integer) floorRow.get("TILELENGTH")));
            floorSpec.setProperty("tileWidth", "" + ((Integer) floorRow.get("TILEWIDTH")));
            floorSpec.setProperty("displayName", fDisplayName);
            floorProps.put("specification", floorSpec);
            Properties rackResponse = new Properties();
            Long rackMOId = null;
            Row floorToRackRow = null;
            // The customer and probe ids are taken from the floor's single MSPGroupedInfo row and
            // placed at the top level, not inside the floor entry.
            if(NmsUtil.isMSPCentral){
                floorResponse.setProperty("customerID", "" + (Long)dObj.getRow("MSPGroupedInfo").get("CUSTOMERID"));
                floorResponse.setProperty("probeID", "" + (Long)dObj.getRow("MSPGroupedInfo").get("PROBEID"));
            }
            // An embedded widget is always treated as admin, without asking UserUtil about the
            // current user.
            boolean isAdminUser = isEmbedWidget ? true : UserUtil.getInstance().isAdminUser();
            // There is one entry per FloorToRackMap row of this floor. Position and angle come
            // from the mapping, and the rack's size, numbering and orientation come from the
            // RackObject row with the same MOID.
            Iterator mapItr = dObj.getRows("FloorToRackMap"); 
            while(mapItr.hasNext()) {
                Properties rackprops = new Properties();
                floorToRackRow = (Row) mapItr.next();
                rackMOId = (Long) floorToRackRow.get("RACKMOID");
                Integer xPos = (Integer) floorToRackRow.get("RACKPOSITIONX");
                Integer zPos = (Integer) floorToRackRow.get("RACKPOSITIONZ");
                Integer rackAngle = (Integer) floorToRackRow.get("RACKANGLE");
                rackprops.setProperty("rackMOId", "" + rackMOId);
                rackprops.setProperty("rackPositionX", "" + xPos);
                rackprops.setProperty("rackPositionZ", "" + zPos);
                rackprops.setProperty("rackAngle", "" + rackAngle);
                // The rack's key defaults to its MOID as text and is replaced by the rack's
                // display name when the rack row is found. Two racks with the same display name
                // therefore share a key, and the later one replaces the earlier.
                String rDisplayName = rackMOId+"";
                criteria = new Criteria(new Column("RackObject", "MOID"), rackMOId, QueryConstants.EQUAL);
                Iterator rackItr = dObj.getRows("RackObject", criteria); 
                while(rackItr.hasNext()) {
                    Row rackRow = (Row) rackItr.next();
                    rackprops.setProperty("name", (String) rackRow.get("NAME"));
                    // getRows with the rack row follows the join to that rack's RackManagedObject
                    // row; the first one supplies the display name.
                    moRow = ((Row) (dObj.getRows("RackManagedObject",rackRow).next()));
                    rDisplayName = (String) moRow.get("DISPLAYNAME");
                    rackprops.setProperty("displayName", rDisplayName);
                    rackprops.setProperty("rackLength", "" + ((Integer) rackRow.get("RACKLENGTH")));
                    rackprops.setProperty("rackBreadth", "" + ((Integer) rackRow.get("RACKBREADTH")));
                    rackprops.setProperty("rackNumbering", (String) rackRow.get("RACKNUMBERING"));
                    rackprops.setProperty("rackOrientation", (String) rackRow.get("RACKORIENTATION"));
                    Map deviceList = null;
                    // Without a user name, devices are taken from the already loaded DataObject.
                    // With one, a separate query filtered for that user is run for each rack.
                    if(userName == null) {
                        deviceList = getDevicesInRack(dObj,rackMOId);
                    } 
                    else {
                        deviceList = getDevicesInRackForCustomerUser(rackMOId, userName);
                    }
                    if(!deviceList.isEmpty()){
                        rackprops.put("deviceList", deviceList);
                    }
                }
                Map deviceList = (Map) rackprops.get("deviceList");
                // A rack is listed if it has devices, or if no user name was given and the viewer
                // is admin. For example, a rack with no devices appears in an admin's plain view
                // but is dropped when a userName is passed, even for an admin.
                if(deviceList != null || (userName == null && isAdminUser)){
                    rackResponse.put(rDisplayName, rackprops);
                }
            }
            // When no rack survives and a filter applies (a user name was given, or the viewer is
            // not admin), the empty rack map itself is returned, with no floor specification.
            if(rackResponse.isEmpty() && ((userName != null) || !isAdminUser)){
                return rackResponse;
            }
            floorProps.put("racks", rackResponse);
            Properties pathsResponse = new Properties();
            // Paths, aisles and walls are read with separate single-table queries by floor MOID,
            // not through the joined query. Each is keyed by its id as text.
            Criteria pathCriteria = new Criteria(new Column("FloorPath", "FLOORMOID"), (Long) floorRow.get("MOID"), QueryConstants.EQUAL);
            DataObject dObj1 = DataAccess.get("FloorPath", pathCriteria); 
            Row floorPathRow = null;
            Iterator mapItr1 = dObj1.getRows("FloorPath"); 
            while(mapItr1.hasNext()) {
                Properties pathsprops = new Properties();
                floorPathRow = (Row) mapItr1.next();
                Long pathId = (Long) floorPathRow.get("PATHID");
                Integer xPos = (Integer) floorPathRow.get("PATHPOSITIONX");
                Integer zPos = (Integer) floorPathRow.get("PATHPOSITIONZ");
                pathsprops.setProperty("pathId", "" + pathId);
                pathsprops.setProperty("pathPositionX", "" + xPos);
                pathsprops.setProperty("pathPositionZ", "" + zPos);
                pathsResponse.put(""+pathId, pathsprops);
            }
            floorProps.put("paths", pathsResponse);
            Properties aislesResponse = new Properties();
            Criteria aisleCriteria = new Criteria(new Column("FloorAisle", "FLOORMOID"), (Long) floorRow.get("MOID"), QueryConstants.EQUAL);
            DataObject dObj2 = DataAccess.get("FloorAisle", aisleCriteria); 
            Row floorAisleRow = null;
            Iterator mapItr2 = dObj2.getRows("FloorAisle"); 
            while(mapItr2.hasNext()) {
                Properties aislesprops = new Properties();
                floorAisleRow = (Row) mapItr2.next();
                Long aisleId = (Long) floorAisleRow.get("AISLEID");
                Integer xPos = (Integer) floorAisleRow.get("AISLEPOSITIONX");
                Integer zPos = (Integer) floorAisleRow.get("AISLEPOSITIONZ");
                aislesprops.setProperty("aisleId", "" + aisleId);
                aislesprops.setProperty("aislePositionX", "" + xPos);
                aislesprops.setProperty("aislePositionZ", "" + zPos);
                aislesResponse.put(""+aisleId,aislesprops);
            }
            floorProps.put("aisles", aislesResponse);
            Properties wallsResponse = new Properties();
            Properties vwallsResponse = new Properties();
            Properties hwallsResponse = new Properties();
            Criteria wallCriteria = new Criteria(new Column("FloorWall", "FLOORMOID"), (Long) floorRow.get("MOID"), QueryConstants.EQUAL);
            DataObject dObj3 = DataAccess.get("FloorWall", wallCriteria); 
            Row floorWallRow = null;
            Iterator mapItr3 = dObj3.getRows("FloorWall"); 
            // Every wall goes into walls, which also records its position. It is additionally
            // placed in hwalls or vwalls when POSITION is "H" or "V"; a wall with any other value
            // appears only in walls.
            while(mapItr3.hasNext()) {
                Properties wallsprops = new Properties();
                Properties vwallsprops = new Properties();
                Properties hwallsprops = new Properties();
                floorWallRow = (Row) mapItr3.next();
                Long wallId = (Long) floorWallRow.get("WALLID");
                Integer xPos = (Integer) floorWallRow.get("WALLPOSITIONX");
                Integer zPos = (Integer) floorWallRow.get("WALLPOSITIONZ");
                String position = (String) floorWallRow.get("POSITION");
                wallsprops.setProperty("wallId", "" + wallId);
                wallsprops.setProperty("wallPositionX", "" + xPos);
                wallsprops.setProperty("wallPositionZ", "" + zPos);
                wallsprops.setProperty("position", position);
                if(position.equals("H")) {
                    hwallsprops.setProperty("wallId", "" + wallId);
                    hwallsprops.setProperty("wallPositionX", "" + xPos);
                    hwallsprops.setProperty("wallPositionZ", "" + zPos);
                    hwallsResponse.put(""+wallId, hwallsprops);
                }
                else if(position.equals("V")) {
                    vwallsprops.setProperty("wallId", "" + wallId);
                    vwallsprops.setProperty("wallPositionX", "" + xPos);
                    vwallsprops.setProperty("wallPositionZ", "" + zPos);
                    vwallsResponse.put(""+wallId, vwallsprops);
                }
                wallsResponse.put(""+wallId, wallsprops);
            }
            floorProps.put("walls", wallsResponse);
            floorProps.put("vwalls", vwallsResponse);
            floorProps.put("hwalls",hwallsResponse);
            floorProps.put("floorId", floorId);
            floorProps.put("floorName", (String)floorRow.get("NAME"));
            // The floor entry is keyed by its display name, which comes from FloorManagedObject.
            floorMap.put(fDisplayName, floorProps);
        } catch (Exception ex) {
            // Errors are logged and not rethrown. Because floorMap is filled only at the end, a
            // failure at any earlier point returns an empty "floor" entry.
            OpManagerLogger.printErr(1, "FloorHandler: Error Occurred while getting floor details : ",  ex);
        }
        // This wrapper is added on both the normal path and the error path.
        floorResponse.put("floor", floorMap);
        return floorResponse;
    }
    
    /**
     * Looks the floor up by NAME, without the MSP join, and returns a map from rack MOID text to
     * that rack's device map. Racks without devices are skipped when a user name is given or the
     * viewer is not admin. The shown caller passes isAdminUser false, so empty racks are always
     * skipped there, and the caller only checks whether the result is empty.
     */
    private Properties getFloorDevices(String floorName, String userName, boolean isAdminUser) {
        Properties floorProps = new Properties();
        Criteria criteria = null;
        Map deviceList = null;
        try{
            SelectQuery sq = new SelectQueryImpl(new Table("FloorObject"));
            sq.addSelectColumn(new Column("FloorObject", "*"));
            sq.addSelectColumn(new Column("FloorToRackMap", "*"));
            sq.addSelectColumn(new Column("RackObject", "*"));
            sq.addSelectColumn(new Column("RackToDeviceMap", "*"));
            sq.addSelectColumn(new Column("ManagedObject", "*"));
            sq.addSelectColumn(new Column("FloorManagedObject", "*"));
            sq.addSelectColumn(new Column("RackManagedObject", "*"));
            // The same joins as getFloorDetails are used, so getDevicesInRack can read device rows
            // from this DataObject.
            criteria = new Criteria(new Column("FloorObject", "NAME"), floorName, QueryConstants.EQUAL);
            sq.addJoin(new Join("FloorObject", "FloorToRackMap", new String[]{"MOID"}, new String[]{"FLOORMOID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join(new Table("FloorObject"), new Table("ManagedObject", "FloorManagedObject"), new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("FloorToRackMap", "RackObject", new String[]{"RACKMOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("RackObject", "RackToDeviceMap", new String[]{"MOID"}, new String[]{"RACKMOID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join(new Table("RackObject"), new Table("ManagedObject", "RackManagedObject"), new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("RackToDeviceMap", "ManagedObject", new String[]{"DEVICEMOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));    
            sq.setCriteria(criteria);
            DataObject dObj = DataAccess.get(sq);
            if(dObj.isEmpty()){
                return floorProps;
            }
            dObj.getRow("FloorObject");
            Row floorToRackRow;
            Long rackMOId;
            String rackName;
            Iterator mapItr = dObj.getRows("FloorToRackMap"); 
            while(mapItr.hasNext()) {
                floorToRackRow = (Row) mapItr.next();
                rackMOId = (Long) floorToRackRow.get("RACKMOID");
                rackName = rackMOId+"";
                if(userName == null) {
                    deviceList = getDevicesInRack(dObj,rackMOId);
                } 
                else {
                    deviceList = getDevicesInRackForCustomerUser(rackMOId, userName);
                }
                // An empty device map is kept only for an admin viewer with no user name.
                if(deviceList.isEmpty() && ((userName != null) || !isAdminUser)){
                    continue;
                }
                // The key is the rack's MOID as text, not its display name.
                floorProps.put(rackName, deviceList);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return floorProps;
    }
    
    /**
     * Reads devices from an already loaded joined DataObject and makes no database call. Each
     * device is keyed by its UNITPOSITION as text. Two devices at the same position share a key,
     * and the later one replaces the earlier.
     */
    private Map getDevicesInRack(DataObject dObj, Long rackMOId) throws Exception {
        Properties prop = null;
        Map deviceList = new HashMap();
        Long deviceMOId;
        Row rackToDeviceRow = null;
        // Only RackToDeviceMap rows whose RACKMOID matches the requested rack are taken.
        Iterator mapItr = dObj.getRows("RackToDeviceMap", new Criteria(new Column("RackToDeviceMap","RACKMOID"),rackMOId,QueryConstants.EQUAL)); 
        while(mapItr.hasNext()) {
            prop = new Properties();
            rackToDeviceRow = (Row) mapItr.next();
            // The id goes through toString and parseLong, so the column value works whatever
            // numeric wrapper it is returned as.
            deviceMOId = Long.parseLong(rackToDeviceRow.get("DEVICEMOID").toString());
            prop.setProperty("name", ""+deviceMOId);
            prop.setProperty("label", (String) rackToDeviceRow.get("LABEL"));
            prop.setProperty("uSize",rackToDeviceRow.get("UNITSIZE").toString());
            String unitPosition = rackToDeviceRow.get("UNITPOSITION").toString();
            prop.setProperty("uPosition",unitPosition);
            prop.setProperty("imageName", (String) rackToDeviceRow.get("IMAGENAME"));
            // The device's status and names come from the unaliased ManagedObject rows matched by
            // MOID. If none matches, the entry has no status, displayName or deviceName.
            Iterator moItr = dObj.getRows("ManagedObject", new Criteria(new Column("ManagedObject","MOID"),deviceMOId,QueryConstants.EQUAL)); 
            Row moRowValue = null;
            String devName = null;
            int status;
            // If several rows match, the last one read supplies the values.
            while(moItr.hasNext()){
                moRowValue =(Row) moItr.next();
                status = Integer.parseInt(moRowValue.get("STATUS").toString());
                devName = (String) moRowValue.get("NAME");
                prop.setProperty("status", ""+status);
                prop.setProperty("displayName", (String) moRowValue.get("DISPLAYNAME"));
                prop.setProperty("deviceName", devName);
            }
            // This key is a String, whereas getDevicesInRackForCustomerUser keys by Integer, so
            // code that looks devices up by position must use the type that matches the source it
            // read from.
            deviceList.put(unitPosition,prop);
        }
        return deviceList;
    }
    
    /**
     * Overload with no user name and no embedded-widget override.
     */
    public List<Properties> getAllFloorProps() {
        return getAllFloorProps(null);
    }
    /**
     * Overload that checks the current user's admin status, because isEmbedWidget defaults to
     * false.
     */
    public List<Properties> getAllFloorProps(String userName) {
        return getAllFloorProps(userName, false);
    }
    /**
     * Builds one Properties per floor, in ascending floor MOID order. Each holds the floor's
     * attributes, a status number and rack capacity figures. Attributes come from a DataObject of
     * FloorObject joined to ManagedObject by NAME, and the capacity figures come from a raw
     * aggregate SQL query. On error, the floors gathered so far are returned and the result set
     * and statement are closed in finally.
     */
    public List<Properties> getAllFloorProps(String userName, boolean isEmbedWidget) {
        Properties floorProps;
        List<Properties> floorPropsList = new ArrayList<>();
        ResultSet rs = null;
        Statement stmt = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("FloorObject"));
            sq.addSelectColumn(new Column("FloorObject", "*"));
            sq.addSelectColumn(new Column("ManagedObject", "*"));
            // The INNER join by NAME means that only floors with a matching ManagedObject row are
            // present in dObj.
            sq.addJoin(new Join("FloorObject", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));        
            DataObject dObj = DataAccess.get(sq);
            // totalcapacity is the sum of the floor's rack lengths. available is that sum minus
            // the device unit sizes summed per floor in the subquery, and rackcount counts mapping
            // rows. For example, racks of 42 and 24 with devices of 2, 4 and 1 units give total
            // 66, available 59 and count 2. A floor with no racks gives 0, 0 and 0 through
            // COALESCE.
            String query  = "select fd.NAME,COALESCE(sum(r.RACKLENGTH),0) as totalcapacityofracks,COALESCE((sum(r.RACKLENGTH)-utilizedcapacity),0) as availablecapacityofracks,count(f.RACKMOID) as rackcount from FloorObject fd left join FloorToRackMap f on f.FLOORMOID=fd.MOID left join RackObject r on f.RACKMOID=r.MOID left JOIN (select FLOORMOID,COALESCE(sum(UNITSIZE),0) as utilizedcapacity from FloorToRackMap fr left join RackToDeviceMap rd on fr.RACKMOID=rd.RACKMOID group by FLOORMOID) as temp on temp.FLOORMOID=fd.MOID group by temp.utilizedcapacity,fd.MOID,fd.NAME order by fd.MOID";
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            Row floorRow;
            Row moRow;
            String floorName,floorId,floorLength,floorWidth,floorColor,tileColor,tileLength,tileWidth;
            Criteria criteria;
            Iterator<Row> ite;
            // An embedded widget counts as admin here as well.
            boolean isAdminUser = isEmbedWidget ? true : UserUtil.getInstance().isAdminUser();
            // Floors are driven by the SQL rows, and each floor's attributes are found in dObj by
            // the name in column 1.
            while (rs.next()) {
                floorName = rs.getString(1);
                criteria = new Criteria(new Column("FloorObject", "NAME"), floorName, QueryConstants.EQUAL);
                // If a floor has no row in dObj, next() throws. The outer catch then ends the
                // whole loop, and only the floors collected before it are returned.
                ite = (Iterator<Row>)dObj.getRows("FloorObject", criteria);
                floorRow = ite.next();
                floorProps = new Properties();
                moRow = dObj.getRow("ManagedObject", floorRow);       
                floorId = Long.toString((Long)floorRow.get("MOID"));
                floorLength = Integer.toString((Integer)floorRow.get("FLOORLENGTH"));
                floorWidth = Integer.toString((Integer)floorRow.get("FLOORWIDTH"));
                floorColor = floorRow.get("COLOR").toString();
                tileColor = floorRow.get("TILECOLOR").toString();
                tileLength = Integer.toString((Integer)floorRow.get("TILELENGTH"));
                tileWidth = Integer.toString((Integer)floorRow.get("TILEWIDTH"));
                floorProps.setProperty("name",floorName);
                floorProps.setProperty("floorId",floorId);
                floorProps.setProperty("displayName", (String)moRow.get("DISPLAYNAME"));      
                // The floor is registered in RackViewUtil's rack/floor cache when isExist reports
                // it absent, so later calls do not register it again.
                if(!RackViewUtil.getInstance().isExist("Floor", (Long) floorRow.get("MOID"))){
                    RackViewUtil.getInstance().setRackFloorCache("Floor", (Long) floorRow.get("MOID"), floorRow.get("NAME").toString());
                }        
                // For a non-admin viewer, a floor is left out when it has no racks, or when
                // getFloorDevices finds no rack with visible devices.
                if(!((isAdminUser))){
                    Properties fProps = getFloorDevices(floorName, userName, false);
                    Long rackCount=Long.parseLong(rs.getString(4));
                    if(rackCount==0L || fProps.isEmpty()){
                        continue;
                    }
                }
                // The initial clear-severity value is used only as a starting point. With a user
                // name, the floor's maximum status for that user is used, and clear severity is
                // used when none is returned.
                String statusForBvDevices = Integer.toString(SeverityInfo.getInstance().getClear());
                if(userName != null) {
                    statusForBvDevices = RackViewUtil.getInstance().getRackFloorMaxStatusForBVUser(rs.getString(1), "Floor", userName);
                    if(statusForBvDevices == null){
                        floorProps.setProperty("statusNum", Integer.toString(SeverityInfo.getInstance().getClear()));
                    }
                    else {
                        floorProps.setProperty("statusNum", statusForBvDevices);
                    }
                }
                else {
                    // Without a user name, the status is the floor's own ManagedObject STATUS.
                    floorProps.setProperty("statusNum", Integer.toString((Integer) moRow.get("STATUS")));
                }
                floorProps.setProperty("floorLength", floorLength);
                floorProps.setProperty("floorWidth", floorWidth);
                floorProps.setProperty("color", floorColor);
                floorProps.setProperty("tileColor", tileColor);
                floorProps.setProperty("tileLength", tileLength);
                floorProps.setProperty("tileWidth", tileWidth);
                // The capacity figures and rack count are stored as the raw result-set objects,
                // whose numeric type depends on the database, not as strings like the other
                // entries.
                floorProps.put("totalCapacity", rs.getObject(2));
                floorProps.put("availableCapacity", rs.getObject(3));
                floorProps.put("racksCount", rs.getObject(4));
                floorPropsList.add(floorProps);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1,"FloorHandler: Error Occurred while getting all floor props : ", ex);
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return floorPropsList;
    }
    
    /**
     * Lists the racks that are not mapped to any floor, optionally narrowed to one MSP customer
     * and probe. The result is a list holding at most one Properties, which maps rack NAME to
     * display name. The list is empty when no rack qualifies or an error occurs.
     */
    public List getRacksForFloorMapping(String customerID, String probeID){
        List racksList = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("RackObject"));
            sq.addSelectColumn(new Column("RackObject", "*"));
            sq.addSelectColumn(new Column("FloorToRackMap", "*"));
            sq.addSelectColumn(new Column("ManagedObject", "*"));
            sq.addJoin(new Join("RackObject", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));        
            // The LEFT join keeps racks that have no FloorToRackMap row, with RACKMOID null in the
            // joined columns.
            sq.addJoin(new Join("RackObject", "FloorToRackMap", new String[]{"MOID"}, new String[]{"RACKMOID"}, Join.LEFT_JOIN));      
            // Comparing the joined RACKMOID with null is meant to select only the racks that the
            // left join found no floor mapping for.
            Criteria floorCriteria = new Criteria(new Column("FloorToRackMap", "RACKMOID"), null, QueryConstants.EQUAL);
            Criteria mspCriteria = null;
            // The MSP filter is added only in MSP central mode, and only when both ids are
            // non-null and not blank after trimming; otherwise all unmapped racks are listed.
            if ((NmsUtil.isMSPCentral) && (customerID != null) && (!customerID.trim().equals("")) && (probeID != null) && (!probeID.trim().equals(""))) {
                sq.addSelectColumn(new Column("MSPGroupedInfo", "*"));
                sq.addJoin(new Join("ManagedObject", "MSPGroupedInfo", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
                mspCriteria = new Criteria(new Column("MSPGroupedInfo", "CUSTOMERID"), customerID, QueryConstants.EQUAL).and(new Criteria(new Column("MSPGroupedInfo", "PROBEID"), probeID, QueryConstants.EQUAL));
            }
            // When the MSP filter applies, both conditions are combined with AND into one
            // criteria.
            floorCriteria = mspCriteria != null ? floorCriteria.and(mspCriteria) : floorCriteria;
            sq.setCriteria(floorCriteria);
            DataObject dObj = DataAccess.get(sq);
            if(dObj.isEmpty()){
                return racksList;
            }
            Properties floorToRackMap = new Properties();
            Iterator<Row> rackItr = dObj.getRows("RackObject");
            Row rackRow, moRow;
            String displayName, name;
            Criteria criteria;
            while(rackItr.hasNext()){
                rackRow = rackItr.next();
                name = (String)rackRow.get("NAME");
                criteria = new Criteria(new Column("ManagedObject", "NAME"), name, QueryConstants.EQUAL);
                // The display name is taken from the ManagedObject row whose NAME equals the
                // rack's name, not from a match on MOID.
                moRow = (Row)(dObj.getRows("ManagedObject", criteria).next());
                displayName = (String) moRow.get("DISPLAYNAME");
                floorToRackMap.setProperty(name, displayName);
            }
            // All racks share one Properties, so the list always has size 0 or 1.
            racksList.add(floorToRackMap);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1,"FloorHandler: Error Occurred while getting racks for floor mapping : ", ex);
        }
        return racksList;
    } 
    
    // Like getDevicesInRack(), but reads the rack's devices from the database, filtered for the given business view user.
    public Map getDevicesInRackForCustomerUser(Long rackMOId, String userName) throws Exception {
        // The map is wrapped as synchronized, and positions are stored as Integer keys.
        Map deviceList = Collections.synchronizedMap(new HashMap());
        Properties prop = null;
        Long deviceMOId;
        Integer uPosition;
        int status;
        String devName = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // The single placeholder binds the rack MOID. The join returns only devices that have
            // a ManagedObject row, so unlike getDevicesInRack every entry has a status and names.
            StringBuilder query = new StringBuilder("SELECT rm.DEVICEMOID,rm.UNITSIZE,rm.LABEL,rm.UNITPOSITION,rm.IMAGENAME,mo.STATUS,mo.DISPLAYNAME,mo.name from ManagedObject mo INNER JOIN RackToDeviceMap rm on rm.DEVICEMOID=mo.MOID AND rm.RACKMOID= ? ");
            // The value and type lists start with rackMOId and TopoDBUtil.LONG for the first
            // placeholder, and stay parallel by index.
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            psStmtValues.add(rackMOId); 
            psStmtValTypes.add(TopoDBUtil.LONG);
            // The user filter on mo.NAME is appended after the rack condition, and the same value
            // and type lists are passed along with it before the query is run.
            query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName, psStmtValues, psStmtValTypes));
            TopoDBUtil.getInstance();
            rs = TopoDBUtil.getResultSet(ps, query.toString(), psStmtValues, psStmtValTypes);
            int unitsPlaced = 0;
            // Each row becomes one device entry. parseInt on STATUS or UNITPOSITION throws if the
            // text is not numeric, which ends the loop through the catch.
            while (rs.next()) {
                prop = new Properties();
                deviceMOId = Long.parseLong(rs.getString("DEVICEMOID"));
                uPosition = Integer.parseInt(rs.getString("UNITPOSITION"));
                prop.setProperty("name", ""+deviceMOId);
                prop.setProperty("label", rs.getString("LABEL"));
                prop.setProperty("uSize", rs.getString("UNITSIZE"));
                prop.setProperty("uPosition",rs.getString("UNITPOSITION"));
                prop.setProperty("imageName", rs.getString("IMAGENAME"));
                status = Integer.parseInt(rs.getString("STATUS"));
                devName = rs.getString("NAME");
                prop.setProperty("status", ""+status);
                prop.setProperty("displayName", ""+rs.getString("DISPLAYNAME"));
                prop.setProperty("deviceName", devName);
                // The Integer key replaces any earlier device at the same unit position.
                deviceList.put(uPosition,prop);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return deviceList;
    }
}
