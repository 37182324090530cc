/*
 * Manages racks as topology objects and records which devices sit in which rack units in the
 * RackToDeviceMap table. Racks are created and updated through the inherited topoAPI.
 * associateObjects and updateAssociation then turn JSON device lists into mapping rows, after
 * checking that each device fits within the rack length. The read methods join RackObject,
 * ManagedObject and RackToDeviceMap, through either the persistence query API or plain SQL, to
 * list racks, capacity and placed devices. When a user name is given, results are narrowed to
 * devices in that user's business views, and getRackDetails hands that case to
 * getRackDetailsForCustomerUser.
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
import com.adventnet.me.opmanager.server.api.APIDBUtil;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rack handler built on AbstractDataCenter; it uses the inherited topoAPI, dcUtil, unlockTopo,
 * updateProperties, deleteObject and getMONameVSIDMap members.
 */
public class RackHandler extends AbstractDataCenter {

    /**
     * A name that already contains _Rack anywhere is returned untouched, without the parent's
     * expansion. Any other name gets the suffix and then passes through the parent's getFullName,
     * so "R1" is handed on as "R1_Rack".
     */
    @Override
    public String getFullName(String rackName) {
        if(rackName.indexOf("_Rack")!=-1){
            return rackName;
        }
        rackName=rackName+"_Rack";
        return super.getFullName(rackName);
    }

    /**
     * Builds a RackObject whose name and rack name are both the name property, attaches the whole
     * property set, and adds it through topoAPI. Every exception is logged and turned into false,
     * so callers learn of a failure only through the return value.
     */
    @Override
    public boolean addManagedObject(Properties rackProps) {
        try {
            RackObject rackObject = new RackObject();
            String name = rackProps.getProperty("name");
            rackObject.setName(name);
            rackObject.setDisplayName(rackProps.getProperty("displayName"));
            // Type, tester and tester class are fixed for every rack, so status polling for the
            // object goes to the named tester class.
            rackObject.setType("Rack");
            rackObject.setTester("usertest");
            rackObject.setUClass("com.adventnet.me.opmanager.statuspoll.RackFloorUserTester");
            rackObject.setRackName(name);
            rackObject.setProperties(rackProps);
            topoAPI.addObject(rackObject);
            return true;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "RackHandler: Error Occurred while adding rack : ", ex);
            return false;
        }
    }

    /**
     * Checks the rack out of topoAPI by name, replaces its properties and writes it back. A rack
     * that cannot be found yields false and nothing is updated.
     */
    @Override
    public boolean updateManagedObject(Properties rackProps) {
        RackObject rackObject = null;
        try {
            rackObject = (RackObject) topoAPI.checkOut(rackProps.getProperty("name"), 5);
            if (rackObject == null) {
                return false;
            }
            rackObject.setProperties(rackProps);
            topoAPI.updateObject(rackObject, true, false);
            return true;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "RackHandler: Error Occurred while updating ManagedObject : " + rackProps, ex);
            return false;
        } finally {
            // Runs on every path, including the early null return and exceptions, so the checkout
            // is released; unlockTopo receives null when nothing was checked out.
            unlockTopo(rackObject);
        }
    }

    /**
     * Inserts one RackToDeviceMap row per entry of the addedDevices JSON array for the rack given
     * by moID. Returns 0 on success or when there is nothing to add, 5245 when any device does not
     * fit the rack, and 5268 after any other failure.
     */
    @Override
    public int associateObjects(Properties rackProps) {
        // Properties are passed through the inherited updateProperties before any key is read, and
        // the returned set replaces the argument.
        rackProps = updateProperties(rackProps);
        Long deviceID[] = null;
        String deviceLabel[] = null;
        String imgName[] = null;
        int unitSize[] = null;
        int unitPosition[] = null;
        // Parsed outside the try block, so a missing or non-numeric moID escapes as an exception
        // instead of becoming a return code.
        Long rackId = Long.parseLong(rackProps.getProperty("moID"));
        String rackName = rackProps.getProperty("name");
        String addedDevices = rackProps.getProperty("addedDevices");
        // A missing addedDevices key means there is nothing to map and counts as success.
        if (addedDevices == null) {
            return 0;
        }
        String rackNumbering = rackProps.getProperty("rackNumbering");
        try {
            // rackLength is parsed inside the try, so a missing or bad value takes the failure
            // path that deletes the rack.
            int rackLength=Integer.parseInt(rackProps.getProperty("rackLength"));
            JSONArray array = new JSONArray(addedDevices);
            String img = "/images/racks/black_front_";
            int len = array.length();
            if (len > 0) {
                // Resolves all device names in the array to managed object IDs in one lookup; a
                // name absent from the map leaves a null ID in that slot.
                Map<String, Long> moMap = getMONameVSIDMap(array);
                deviceID = new Long[len];
                deviceLabel = new String[len];
                imgName = new String[len];
                unitSize = new int[len];
                unitPosition = new int[len];
                for (int i = 0; i < len; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    deviceID[i] = moMap.get(obj.getString("deviceName"));
                    deviceLabel[i] = obj.getString("deviceLabel");
                    unitSize[i] = obj.getInt("unitSize");
                    unitPosition[i] = obj.getInt("unitPosition");
                    // An entry without an imageName, or with an empty one, gets the default front
                    // image sized by its units, so a 2-unit device uses
                    // /images/racks/black_front_2u.swf.
                    if(obj.optString("imageName") != null && !obj.optString("imageName").equals("")){
                        imgName[i] = obj.getString("imageName");
                    }else{
                        imgName[i] = img+unitSize[i]+"u.swf";
                    }
                    // When numbering is "true", units count upward, so the device's top unit is
                    // position+size-1 and must not exceed rackLength. In a 42U rack, position 40
                    // with size 3 reaches 42 and passes, while position 41 reaches 43 and fails.
                    // Otherwise units count downward, and position-size+1 must stay at 0 or above:
                    // position 2 with size 3 gives 0 and passes, position 1 gives -1. A null
                    // rackNumbering throws here and lands in the catch.
                    if(rackNumbering.equals("true")){
                        if((unitPosition[i]+unitSize[i]-1)>rackLength){
                            // Validation finishes before any row is built, so one bad entry
                            // rejects the whole batch and nothing is written.
                            return 5245;
                        }
                    }else{
                        if((unitPosition[i]-unitSize[i]+1)<0){
                            return 5245;
                        }
                    }
                }
                // All rows are collected in one DataObject and stored with a single DataAccess.add
                // call.
                DataObject dObj = new WritableDataObject();
                for (int i = 0; i < deviceID.length; i++) {
                    Row mappingRow = new Row("RackToDeviceMap");
                    mappingRow.set("DEVICEMOID", deviceID[i]);
                    mappingRow.set("RACKMOID", rackId);
                    mappingRow.set("LABEL", deviceLabel[i]);
                    mappingRow.set("UNITSIZE", unitSize[i]);
                    mappingRow.set("UNITPOSITION", unitPosition[i]);
                    mappingRow.set("IMAGENAME", imgName[i]);
                    dObj.addRow(mappingRow);
                }
                if (!dObj.isEmpty()) {
                    DataAccess.add(dObj);
                    return 0;
                }
            }
            return 0;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "RackHandler: Error Occurred while associating devices to rack : ", ex);
            // Any failure, including a parse error or a failed insert, removes the rack itself by
            // name through deleteObject, not only the partial mapping.
            deleteObject(rackName);
            return 5268;
        }
    }

    /**
     * Applies removals from deletedDevices first, then adds or repositions devices from
     * addedDevices. Returns 0 on success, 5245 when an added device does not fit, and 5270 on any
     * exception. Unlike associateObjects, this method never deletes the rack.
     */
    @Override
    public int updateAssociation(Properties rackProps) {
        rackProps = updateProperties(rackProps);
        try {
            String deletedDevices = rackProps.getProperty("deletedDevices");
            Long rackId = Long.parseLong(rackProps.getProperty("moID"));
            if (deletedDevices != null) {
                Long deviceID[] = null;
                JSONArray array = new JSONArray(deletedDevices);
                int len = array.length();
                if (len > 0) {
                    Map<String, Long> moMap = getMONameVSIDMap(array);
                    deviceID = new Long[len];
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        deviceID[i] = moMap.get(obj.getString("deviceName"));
                    }
                    // Deletion is limited to rows for this rack, so listing a device that sits in
                    // another rack removes nothing.
                    Criteria criteria = new Criteria(new Column("RackToDeviceMap", "DEVICEMOID"), deviceID, QueryConstants.IN).
                                           and(new Criteria(new Column("RackToDeviceMap", "RACKMOID"), rackId, QueryConstants.EQUAL));
                    DataAccess.delete(criteria);
                }
            }
            String addedDevices = rackProps.getProperty("addedDevices");
            // If rackNumbering is null, the fit check below throws once there are devices to add,
            // and the method returns 5270.
            String rackNumbering = rackProps.getProperty("rackNumbering");
            if (addedDevices != null) {
                Long deviceID[] = null;
                String deviceLabel[] = null;
                String imgName[] = null;
                int unitSize[] = null;
                int unitPosition[] = null;
                JSONArray array = new JSONArray(addedDevices);
                String img = "/images/racks/black_front_";
                int len = array.length();
                if (len > 0) {
                    Map<String, Long> moMap = getMONameVSIDMap(array);
                    deviceID = new Long[len];
                    deviceLabel = new String[len];
                    imgName = new String[len];
                    unitSize = new int[len];
                    unitPosition = new int[len];
                    // rackLength is parsed only when there are devices to add, so a missing value
                    // matters only then.
                    Integer rackLength=Integer.parseInt(rackProps.getProperty("rackLength"));
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        deviceID[i] = moMap.get(obj.getString("deviceName"));
                        deviceLabel[i] = obj.getString("deviceLabel");
                        unitSize[i] = obj.getInt("unitSize");
                        unitPosition[i] = obj.getInt("unitPosition");
                        if (obj.optString("imageName") != null && !obj.optString("imageName").equals("")) {
                            imgName[i] = obj.getString("imageName");
                        } else {
                            imgName[i] = img + unitSize[i] + "u.swf";
                        }
                        // Same fit rule as in associateObjects. A 5245 return here comes after the
                        // deletions above were already committed, so those deletions stay applied
                        // while none of the additions are.
                        if(rackNumbering.equals("true")){
                            if((unitPosition[i]+unitSize[i]-1)>rackLength){
                                return 5245;
                            }
                        }else{
                            if((unitPosition[i]-unitSize[i]+1)<0){
                                return 5245;
                            }
                        }
                    }
                    DataObject dObj = new WritableDataObject();
                    for (int i = 0; i < deviceID.length; i++) {
                        // Looks the device up across every rack, not just this one, to decide
                        // between inserting a row and updating one.
                        DataObject mappingDO = DataAccess.get("RackToDeviceMap", new Criteria(new Column("RackToDeviceMap", "DEVICEMOID"), deviceID[i], QueryConstants.EQUAL));
                        // A device with no mapping anywhere is queued for the single batched
                        // insert at the end.
                        if (mappingDO.isEmpty()) {
                            Row mappingRow = new Row("RackToDeviceMap");
                            mappingRow.set("DEVICEMOID", deviceID[i]);
                            mappingRow.set("RACKMOID", rackId);
                            mappingRow.set("LABEL", deviceLabel[i]);
                            mappingRow.set("UNITSIZE", unitSize[i]);
                            mappingRow.set("UNITPOSITION", unitPosition[i]);
                            mappingRow.set("IMAGENAME", imgName[i]);
                            dObj.addRow(mappingRow);
                        } else {
                            // An already mapped device is updated only if its mapping belongs to
                            // this rack. A device mapped to another rack matches nothing here and
                            // stays where it is.
                            SelectQuery sq = new SelectQueryImpl(new Table("RackToDeviceMap"));
                            sq.addSelectColumn(new Column("RackToDeviceMap", "*"));
                            Criteria crit = new Criteria(new Column("RackToDeviceMap", "DEVICEMOID"), deviceID[i], QueryConstants.EQUAL)
                                              .and(new Column("RackToDeviceMap", "RACKMOID"), rackId, QueryConstants.EQUAL);
                            sq.setCriteria(crit);
                            DataObject updateDo = DataAccess.get(sq);
                            if (!updateDo.isEmpty()) {
                                Row upRow = updateDo.getRow("RackToDeviceMap");
                                // Only size, position and image are rewritten; the stored label
                                // keeps its old value.
                                upRow.set("UNITSIZE", unitSize[i]);
                                upRow.set("UNITPOSITION", unitPosition[i]);
                                upRow.set("IMAGENAME", imgName[i]);
                                updateDo.updateRow(upRow);
                                // Updates are written one device at a time, before the batched
                                // insert below, so if the insert throws, the earlier updates
                                // remain in place.
                                DataAccess.update(updateDo);
                            }
                        }
                    }
                    if (!dObj.isEmpty()) {
                        DataAccess.add(dObj);
                    }
                    return 0;
                }
            }
            return 0;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "RackHandler: Error Occurred while updating devices in rack : ", ex);
            return 5270;
        }
    }

    /**
     * Lists the MOIDs of devices mapped to the rack whose RackObject name equals
     * getFullName(rackName), using a parameterised SQL join. The NAME column is selected, but only
     * the MOID in column 2 is kept.
     */
    public List<Long> getAssociatedDevices(String rackName) {
        List<Long> moIds = new ArrayList<Long>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            String query = "select ManagedObject.NAME,ManagedObject.MOID FROM RackToDeviceMap " +
                    " INNER JOIN RackObject" + " ON RackObject.MOID=RackToDeviceMap.RACKMOID INNER JOIN ManagedObject "
                    + "ON ManagedObject.MOID=RackToDeviceMap.DEVICEMOID WHERE RackObject.NAME=  ?";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            ps.setString(1, getFullName(rackName));
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                moIds.add(rs.getLong(2));
            }
        } catch (Exception ex) {
            // On error, the IDs read so far are returned, so the caller cannot tell a partial list
            // from a complete one.
            ex.printStackTrace();
            return moIds;
        } finally {
            // Closes the result set and statement on every path, including the error return.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return moIds;
    }

    /**
     * Returns the name and display name of every rack, read from the ManagedObject row that each
     * RackObject joins to on MOID. Errors are logged, and the list built so far, possibly empty,
     * is returned.
     */
    public List<Map<String, String>> getAllRacks() {
        List<Map<String, String>> racksList = new ArrayList<Map<String, String>>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("RackObject"));
            sq.addSelectColumn(new Column("RackObject", "*"));
            sq.addSelectColumn(new Column("ManagedObject", "*"));
            sq.addJoin(new Join("RackObject", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            DataObject dObj = DataAccess.get(sq);
            if (dObj.isEmpty()) {
                return racksList;
            }
            Iterator itr = dObj.getRows("ManagedObject");
            while (itr.hasNext()) {
                Row rackRow = (Row) itr.next();
                Map<String, String> rackMap = new HashMap<String, String>(1);
                rackMap.put("name", (String) rackRow.get("NAME"));
                rackMap.put("displayName", (String) rackRow.get("DISPLAYNAME"));
                racksList.add(rackMap);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "RackHandler: Error Occurred while fetching all racks : ", ex);
        }
        return racksList;
    }
    
    /**
     * Accepts one name or a comma-separated list and expands each piece with getFullName. Returns
     * true when at least one of the names exists as a RackObject, not only when all of them do:
     * for "A,B" it is true if either full name is found. Pieces are not trimmed, so a space after
     * a comma becomes part of the next name. Any exception yields false.
     */
    public boolean isExists(String rackName) {
        try{
        String[] racks=rackName.split(",");
        int len=racks.length;
        String[] fullNames=new String[len];
        for(int i=0;i<len;i++){
            fullNames[i]=getFullName(racks[i]);
        }
        SelectQuery sq = new SelectQueryImpl(new Table("RackObject"));
        sq.addSelectColumn(new Column("RackObject", "*"));
        Criteria criteria = new Criteria(new Column("RackObject", "NAME"), fullNames, QueryConstants.IN);
        sq.setCriteria(criteria);
        DataObject dObj = DataAccess.get(sq);
        if(!dObj.isEmpty()){
            return true;
        }else{
            return false;
        }}catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Unfiltered variant: passes a null user, so every mapped device is counted and statuses come
     * from the rack rows.
     */
    public List<Properties> getAllRacksProps() {
        return getAllRacksProps(null);
    }
    
      /**
       * Returns one Properties per rack with its dimensions, settings, free units, device count,
       * display name, status and MOID, ordered by rack name. A non-null userName restricts the
       * counted devices to those in business views linked to that login and also switches where
       * the status is read from.
       */
      public List<Properties> getAllRacksProps(String userName) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        List<Properties> rackPropsList = new ArrayList<Properties>();
        try {
           String query;
            if(userName!=null){
                // The left-joined subquery keeps only mappings whose device is a member of a group
                // in a business view mapped to the login bound as the single parameter.
                // availablecapacity and devicecount therefore reflect just those devices, and a
                // rack whose devices all lie outside the user's views counts 0.
                query = "select RackObject.NAME,RackObject.RACKLENGTH,RackObject.RACKBREADTH, RackObject.RACKNUMBERING, RackObject.RACKORIENTATION, RackObject.POWERCAPACITY, RackObject.TEMPERATURECAPACITY,RackObject.RACKLENGTH - COALESCE(SUM(UNITSIZE),0) as availablecapacity,count(RackToDeviceMap.DEVICEMOID) as devicecount,ManagedObject.DISPLAYNAME,ManagedObject.Status,RackObject.MOID"
                        + " FROM  RackObject INNER JOIN ManagedObject ON ManagedObject.NAME=RackObject.NAME LEFT JOIN (select rm.DEVICEMOID,rm.UNITSIZE,rm.RACKMOID FROM RackToDeviceMap rm INNER JOIN ManagedObject mo on rm.DEVICEMOID=mo.MOID inner join GroupTable on mo.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?)RackToDeviceMap ON RackToDeviceMap.RACKMOID=ManagedObject .MOID GROUP BY RackObject.NAME,RackObject.RACKLENGTH,RackObject.RACKBREADTH, RackObject.RACKNUMBERING, RackObject.RACKORIENTATION, RackObject.POWERCAPACITY, RackObject.TEMPERATURECAPACITY, ManagedObject.DISPLAYNAME,ManagedObject.Status,RackObject.MOID order by RackObject.NAME";
            }else{
                // Available capacity is rack length minus the summed unit sizes, with COALESCE
                // giving the full length for an empty rack; a 42U rack holding a 2U and a 4U
                // device reports 36.
                query="select RackObject.NAME,RackObject.RACKLENGTH,RackObject.RACKBREADTH, RackObject.RACKNUMBERING, RackObject.RACKORIENTATION, RackObject.POWERCAPACITY, RackObject.TEMPERATURECAPACITY,RackObject.RACKLENGTH - COALESCE(SUM(UNITSIZE),0) as availablecapacity,count(RackToDeviceMap.DEVICEMOID) as devicecount,ManagedObject.DISPLAYNAME,ManagedObject.Status,RackObject.MOID"
                  + " FROM  RackObject INNER JOIN ManagedObject ON ManagedObject.NAME=RackObject.NAME LEFT JOIN RackToDeviceMap ON RackToDeviceMap.RACKMOID=ManagedObject .MOID GROUP BY RackObject.NAME,RackObject.RACKLENGTH,RackObject.RACKBREADTH, RackObject.RACKNUMBERING, RackObject.RACKORIENTATION, RackObject.POWERCAPACITY, RackObject.TEMPERATURECAPACITY, ManagedObject.DISPLAYNAME,ManagedObject.Status,RackObject.MOID order by RackObject.NAME";
            }
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            if(userName!=null){
                ps.setString(1, userName);
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            boolean isAdminUser=UserUtil.getInstance().isAdminUser();
            while (rs.next()) {
                long deviceCount = Long.parseLong(rs.getString(9));
                // The condition reduces to deviceCount > 0, or userName is null and the current
                // user is an admin. Only an admin listing without a user name therefore sees empty
                // racks; everyone else sees only racks with counted devices.
                if (deviceCount > 0 || !(userName != null || !isAdminUser)) {
                    Properties rackProps = new Properties();
                    rackProps.setProperty("name", rs.getString(1));
                    // Keys follow what the readers of this list expect: rack length is published
                    // as unitSize, and power and temperature as capacityPower and
                    // capacityTemperature.
                    rackProps.setProperty("unitSize", rs.getLong(2) + "");
                    rackProps.setProperty("breadth", rs.getString(3) + "");
                    rackProps.setProperty("numbering", rs.getString(4));
                    rackProps.setProperty("orientation", rs.getString(5));
                    rackProps.setProperty("capacityPower", rs.getLong(6) + "");
                    rackProps.setProperty("capacityTemperature", rs.getLong(7) + "");
                    rackProps.setProperty("AvailableCapacity", rs.getObject(8) + "");
                    rackProps.setProperty("DevicesCount", rs.getObject(9) + "");
                    rackProps.setProperty("displayName",rs.getString(10));
                    // With a user name, statusNum comes from
                    // RackViewUtil.getRackFloorMaxStatusForBVUser, falling back to the clear
                    // severity when that returns null. Without a user name, it is the rack's own
                    // ManagedObject status.
                    String statusForBvDevices=Integer.toString(SeverityInfo.getInstance().getClear());
                     if(userName!=null){
                          statusForBvDevices = RackViewUtil.getInstance().getRackFloorMaxStatusForBVUser(rs.getString(1), "Rack",userName);
                         if (statusForBvDevices==null){
                         rackProps.setProperty("statusNum",Integer.toString(SeverityInfo.getInstance().getClear()));
                         }
                         else{
                         rackProps.setProperty("statusNum",statusForBvDevices);
                         }
                    }
                    else{
                    rackProps.setProperty("statusNum",rs.getString(11));
                     } 
                    rackProps.setProperty("rackId",rs.getString(12));
                    // As a side effect of listing, the rack's MOID and name are put into the
                    // RackViewUtil rack cache the first time the rack is seen.
                    if (!RackViewUtil.getInstance().isExist("Rack", rs.getLong(12))){
                    RackViewUtil.getInstance().setRackFloorCache("Rack",rs.getLong(12), rs.getString(1));
                     }
                    rackPropsList.add(rackProps);
                }
            }
        } catch (Exception ex) {
            // Errors are logged, and the racks collected before the failure are still returned.
            OpManagerLogger.printErr(1, "RackHandler: Error Occurred while fetching all rack props : ", ex);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return rackPropsList;
    }
	  
    /**
     * Defaults to an unfiltered, non-widget lookup.
     */
    public Properties getRackDetails(Long rackId) {
        return getRackDetails(rackId, null);
    }

    /**
     * Defaults isEmbedWidget to false.
     */
    public Properties getRackDetails(Long rackId, String userName) {
        return getRackDetails(rackId, userName, false);
    }

    /**
     * Loads one rack by MOID together with its mapped devices. Returns the rack's settings plus a
     * rackCapacity map and, when there are devices, a deviceList of per-device Properties. An
     * unknown rack, or a rack with no visible devices for a named user or non-admin, yields an
     * empty Properties.
     */
    public Properties getRackDetails(Long rackId, String userName, boolean isEmbedWidget) {
        Properties rackProps = new Properties();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("RackObject"));
            sq.addSelectColumn(new Column("RackObject", "*"));
            sq.addSelectColumn(new Column("RackToDeviceMap", "*"));
            sq.addSelectColumn(new Column("ManagedObject", "*"));
            sq.addSelectColumn(new Column("RackManagedObject", "*"));
            Criteria criteria = new Criteria(new Column("RackObject", "MOID"), rackId, QueryConstants.EQUAL);
            // ManagedObject is joined twice: once under the alias RackManagedObject for the rack's
            // own display name, and once through RackToDeviceMap for each placed device. Left
            // joins keep a rack with no devices in the result.
            sq.addJoin(new Join(new Table("RackObject"), new Table("ManagedObject", "RackManagedObject"), new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("RackObject", "RackToDeviceMap", new String[]{"MOID"}, new String[]{"RACKMOID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("RackToDeviceMap", "ManagedObject", new String[]{"DEVICEMOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            // In MSP central mode the MSPGroupedInfo join is inner, so a rack with no row there
            // returns nothing and the method gives back empty properties.
            if (NmsUtil.isMSPCentral) {
                sq.addSelectColumn(new Column("MSPGroupedInfo", "*"));
                sq.addJoin(new Join("RackObject","MSPGroupedInfo",new String[]{"NAME"},new String[]{"MONAME"}, Join.INNER_JOIN));
            }
            sq.setCriteria(criteria);
            DataObject dObj = DataAccess.get(sq);
            if (dObj.isEmpty()) {
                return rackProps;
            }
            Row rackRow = dObj.getRow("RackObject");
            Integer rackLength = (Integer) rackRow.get("RACKLENGTH");
            rackProps.setProperty("name", (String) rackRow.get("NAME"));
             rackProps.setProperty("rackId",Long.toString((Long)rackRow.get("MOID")));
            rackProps.setProperty("rackLength", "" + rackLength);
            rackProps.setProperty("rackNumbering", (String) rackRow.get("RACKNUMBERING"));
            rackProps.setProperty("rackOrientaion", (String) rackRow.get("RACKORIENTATION"));
            Long powerCapacity = (Long) rackRow.get("POWERCAPACITY");
            rackProps.setProperty("powerCapacity", "" + powerCapacity);
            rackProps.setProperty("temperatureCapacity", "" + (Long)rackRow.get("TEMPERATURECAPACITY"));
            if(NmsUtil.isMSPCentral){
                Row mspRow = dObj.getRow("MSPGroupedInfo");
                rackProps.setProperty("customerID","" + (Long)mspRow.get("CUSTOMERID"));
                rackProps.setProperty("probeID","" + (Long)mspRow.get("PROBEID"));
            }
            String rackDisplayName = (String) dObj.getRow("RackManagedObject").get("DISPLAYNAME");
            rackProps.setProperty("displayName", rackDisplayName);
            Map<String, Object> rackCapacity = new HashMap<String, Object>();
            rackCapacity.put("title", NmsUtil.GetString("webclient.general.capacity"));
            rackCapacity.put("totalCapacity", rackLength);
            List deviceList = new ArrayList();
            Integer unitsPlaced = 0;
            // An embedded widget is treated as an admin view, so it still receives a rack without
            // devices.
            boolean isAdminUser = isEmbedWidget ? true : UserUtil.getInstance().isAdminUser();
            // Without a user name, every mapping row in the fetched DataObject is listed, and each
            // device's ManagedObject row is found by MOID among the rows already fetched rather
            // than by a new query.
            if (userName == null) {
                Iterator mapItr = dObj.getRows("RackToDeviceMap");
                while (mapItr.hasNext()) {
                    Properties prop = new Properties();
                    Row rackToDeviceMap = (Row) mapItr.next();
                    Long deviceMOId = Long.parseLong(rackToDeviceMap.get("DEVICEMOID").toString());
                    Integer unitSize = (Integer) rackToDeviceMap.get("UNITSIZE");
                    unitsPlaced += unitSize;
                    prop.setProperty("name", "" + deviceMOId);
                    prop.setProperty("label", (String) rackToDeviceMap.get("LABEL"));
                    prop.setProperty("uSize", rackToDeviceMap.get("UNITSIZE").toString());
                    prop.setProperty("uPosition", rackToDeviceMap.get("UNITPOSITION").toString());
                    prop.setProperty("imageName", (String) rackToDeviceMap.get("IMAGENAME"));
                    Iterator moItr = dObj.getRows("ManagedObject", new Criteria(new Column("ManagedObject", "MOID"), deviceMOId, QueryConstants.EQUAL));
                    while (moItr.hasNext()) {
                        Row moRowValue = (Row) moItr.next();
                        int status = Integer.parseInt(moRowValue.get("STATUS").toString());
                        String devName = (String) moRowValue.get("NAME");
                        prop.setProperty("status", "" + status);
                        prop.setProperty("displayName", "" + (String) moRowValue.get("DISPLAYNAME"));
                        prop.setProperty("deviceName", devName);
                    }
                    deviceList.add(prop);
                }
            } else {
                // For a named user, the device list is filled by getRackDetailsForCustomerUser,
                // which returns the units used, or -1 on failure.
                unitsPlaced = getRackDetailsForCustomerUser(userName, (String) rackRow.get("NAME"), deviceList);
            }
            // Empty racks are hidden from named users and non-admins by returning fresh, empty
            // properties instead of the partly filled ones.
            if(deviceList.isEmpty() && (userName!=null || !isAdminUser)){
                return new Properties();
            }
            rackCapacity.put("utilizedCapacity", unitsPlaced);
            rackCapacity.put("availableCapacity", (rackLength - unitsPlaced));
            // Utilisation is computed in integer arithmetic before parseDecimal, so 6 units in a
            // 42U rack give 600/42 = 14 rather than 14.28. A zero rackLength throws here; the
            // catch then returns the properties set so far, without rackCapacity or deviceList.
            rackCapacity.put("capcityUtilization", dcUtil.parseDecimal((unitsPlaced * 100) / rackLength));
            rackProps.put("rackCapacity", rackCapacity);
            if (!deviceList.isEmpty()) {
                rackProps.put("deviceList", deviceList);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "RackHandler: Error Occurred while fetching rack details : ", ex);
        }
        return rackProps;           
    } 
	
	/**
	 * Lists devices present in both ManagedObject and OpmanagerObject that have no mapping in any
	 * rack, sorted by display name, as candidates for placement. Each list entry is a single-entry
	 * Properties mapping the device name to its display label.
	 */
	public List getDevicesForRackMapping(){
		Statement stmt = null;
		ResultSet rs = null;
		String query = null;
		Properties rackToDeviceMap;
		List deviceList = new ArrayList();
		try{
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
			query = "select mObj.DISPLAYNAME,mObj.NAME from ManagedObject mObj join OpmanagerObject opmanObj on mObj.NAME=opmanObj.NAME left join RackToDeviceMap rMap on mObj.MOID=rMap.DEVICEMOID where rMap.DEVICEMOID is null order by DISPLAYNAME";
            // When the server role is 1, the query also inner-joins CustomerInfo on SITEID, which
            // drops devices without a customer row. The label then carries the customer name in
            // brackets, so "Core Switch" of customer "North" shows as "Core Switch[North]".
            if(NmsUtil.getServerRole()==1){
                query = "select mObj.DISPLAYNAME,mObj.NAME, c.CUSTOMERNAME from ManagedObject mObj join OpmanagerObject opmanObj on mObj.NAME=opmanObj.NAME INNER JOIN CustomerInfo c on c.customerid=mObj.SITEID left join RackToDeviceMap rMap on mObj.MOID=rMap.DEVICEMOID where rMap.DEVICEMOID is null order by DISPLAYNAME";
            }
            rs = stmt.executeQuery(query);	
			while(rs.next()){
			rackToDeviceMap = new Properties();
			String displayName = rs.getString("DISPLAYNAME");
			String moName = rs.getString("NAME");
            if(NmsUtil.getServerRole()==1){
                displayName = rs.getString("DISPLAYNAME")+"["+rs.getString("CUSTOMERNAME")+"]";
            }
			rackToDeviceMap.setProperty(moName, displayName);
            deviceList.add(rackToDeviceMap);
		    }
		}catch(Exception ex) {
            OpManagerLogger.printErr(1, "RackHandler: Error Occurred while fetching  rack device mapping : ", ex);
        } finally {
            // Closes the result set and statement whether or not the query succeeded; on error,
            // the devices read so far are returned.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
		return deviceList;
	}
              /**
               * Resolves the rack's MOID from its name, then lists its mapped devices, filtered to
               * the user's business views when userName is given. Appends one Properties per
               * device to the caller's deviceList and returns the sum of their unit sizes. On any
               * exception it returns -1, and entries already appended stay in the list.
               */
              public int getRackDetailsForCustomerUser(String userName ,String rackName ,List deviceList){
         
                String sql = "select MOID from rackobject where NAME = ?";
                ResultSet rs = null;
                ResultSet rs2 = null;
                PreparedStatement statsDataValuesPS1 = null;
                PreparedStatement statsDataValuesPS2 = null;
                Long moid = -1L;
                try {
                    ArrayList psStmtValues1 = new ArrayList();       
                    ArrayList psStmtValTypes1 = new ArrayList(); 
                    psStmtValues1.add(rackName);
                    psStmtValTypes1.add(TopoDBUtil.STRING);

                    // The name is matched exactly as given, without getFullName. If no rack has
                    // that name, moid stays -1 and the device query runs with that value.
                    rs = TopoDBUtil.getInstance().getResultSet(statsDataValuesPS1, sql, psStmtValues1, psStmtValTypes1);
                    if(rs.next()){
                    moid= rs.getLong(1);
                    }
                    String query = "select rm.devicemoid,rm.unitsize,rm.label,rm.unitposition,rm.imagename,mo.status,mo.displayname,mo.name from managedobject mo inner join RackToDeviceMap rm on rm.DEVICEMOID=mo.MOID AND rm.rackmoid=? ";
                    if (userName != null) {
                        // The APIDBUtil filter is appended after the rack condition and takes the
                        // user name as the next bound value, so values must be bound in this
                        // order: rack MOID first, then userName.
                        query += APIDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME");
                    }
                    ArrayList psStmtValues2 = new ArrayList();       
                    ArrayList psStmtValTypes2 = new ArrayList(); 
                    psStmtValues2.add(moid);
                    psStmtValTypes2.add(TopoDBUtil.LONG);
                    if(userName!=null){
                        psStmtValues2.add(userName);
                        psStmtValTypes2.add(TopoDBUtil.STRING);
                    }
                    rs2 = TopoDBUtil.getInstance().getResultSet(statsDataValuesPS2, query, psStmtValues2, psStmtValTypes2);
                    int unitsPlaced=0;
                    while(rs2.next()){
                        Properties prop = new Properties();
                        Long deviceMOId = Long.parseLong(rs2.getString("DEVICEMOID"));
                        Integer unitSize = Integer.parseInt(rs2.getString("UNITSIZE"));
                        // The running total is the return value; for example, a 1U and a 2U device
                        // give 3.
                        unitsPlaced += unitSize;
                        prop.setProperty("name", "" + deviceMOId);
                        prop.setProperty("label", rs2.getString("LABEL"));
                        prop.setProperty("uSize", rs2.getString("UNITSIZE"));
                        prop.setProperty("uPosition", rs2.getString("UNITPOSITION"));
                        prop.setProperty("imageName", rs2.getString("IMAGENAME"));
                        int status = Integer.parseInt(rs2.getString("STATUS"));
                        String devName = rs2.getString("NAME");
                        prop.setProperty("status", "" + status);
                        prop.setProperty("displayName", "" + rs2.getString("DISPLAYNAME"));
                        prop.setProperty("deviceName", devName);
                        deviceList.add(prop);                   
                    } 
                    return unitsPlaced;
                } catch(Exception e){
                    e.printStackTrace();
                    return -1;
                }
                finally{
                    // Both result sets are closed on every path, including the early -1 return.
                    OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, statsDataValuesPS1);
                    OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs2, statsDataValuesPS2);
                }
            }
}
