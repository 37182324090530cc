/*
 * Keeps rack and floor layouts in the database and derives rack and floor status from their
 * members. Static methods save and read rack, device-slot and floor rows through DataAccess
 * tables, and read RackObject and FloorObject joined to ManagedObject. Instance methods come from
 * the lazily built singleton returned by getInstance. They take the lowest Status of a group's
 * members, using prepared statements registered once in the constructor, and write it back through
 * the topology API. Three static caches map rack names to device names and rack or floor MOIDs to
 * names; rack creation, label changes and deletion are announced to ComponentObservable as
 * OPERATION/COMPONENT/NAME maps.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.datacenter.DataCenterFactory;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class RackViewUtil {

    /**
     * Topology API fetched in the constructor; the status methods use it to look up rack and floor
     * objects and to update their status.
     */
    private static TopoAPI topoAPI = null;
    /**
     * Sole instance, created on the first getInstance call.
     */
    private static RackViewUtil handle = null;
    /**
     * IDs of prepared statements registered with NmsUtil.relapi in the constructor;
     * executePreparedStatementAndGetResult fetches a pooled statement by one of these IDs and
     * returns it afterwards. If a registration throws, that ID and the ones after it keep their
     * default 0.
     */
    private static int prepareStmtForFloorNameFromItsMember;
    private static int prepareStmtForRackMaxStatus;
    private static int prepareStmtForFloorMaxStatus;
    private static int prepareStmtForRackMinStatusForBVUser;
    private static int prepareStmtForFloorMinStatusForBVUser;
    private static int prepareStmtForRackMaxStatusonDeletingDevice;
    private static int prepareStmtForFloorMaxStatusonDeletingRack;
    /**
     * Rack name to the names of the devices it holds, as loaded by getRackCache; getRackName
     * searches it to find a device's rack.
     */
    public static ConcurrentHashMap<String, ArrayList<String>> rackCache = new ConcurrentHashMap<String, ArrayList<String>>();
    
    /**
     * Rack MOID to rack name; filled by getRackCache and setRackFloorCache, read by
     * getRackFloorName and isExist.
     */
    public static Map<Long,String> rackIdVsNameCache = new LinkedHashMap<Long, String>();
    
    /**
     * Floor MOID to floor name, kept the same way as the rack map but loaded by getFloorCache.
     */
    public static Map<Long,String> floorIdVsNameCache = new LinkedHashMap<Long, String>();
    
    
    /**
     * Registers each lookup and status query once, so later calls only bind parameters. Any
     * exception is printed, and the instance is still created.
     */
    private RackViewUtil() {
        try{
            // Stored in a static field, so every instance method below shares this one topology
            // handle.
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            // Given a rack name, finds the name of the floor that FloortoRackmap maps it to.
            String sqlStringForFloorNameFromItsMember = new String("SELECT obj.Name as GroupName FROM FloorObject obj INNER JOIN FloortoRackmap frm on obj.moid=frm.floormoid INNER JOIN RackObject ro on frm.rackmoid=ro.MOID WHERE ro.NAME=?");
            prepareStmtForFloorNameFromItsMember = NmsUtil.relapi.getPreparedStatementID(sqlStringForFloorNameFromItsMember);

            // Lowest Status among the devices mapped to the named rack through RackToDeviceMap;
            // GROUP BY yields one row, or none when the rack has no devices.
            String sqlStringForRackMinStatus = new String("SELECT MIN(membermo.Status) as MinStatus, obj.NAME as GroupName FROM RackObject obj INNER JOIN RackToDeviceMap rdm ON obj.MOID=rdm.RACKMOID INNER JOIN ManagedObject membermo ON rdm.DEVICEMOID=membermo.MOID WHERE  obj.NAME=? GROUP BY obj.NAME");
            prepareStmtForRackMaxStatus = NmsUtil.relapi.getPreparedStatementID(sqlStringForRackMinStatus);

            // For a floor this is the lowest Status of the rack objects themselves, since
            // ManagedObject is joined on the rack MOID rather than on devices.
            String sqlStringForFloorMinStatus = new String("SELECT MIN(membermo.Status) as MinStatus, obj.NAME as GroupName FROM FloorObject obj INNER JOIN FloortoRackmap frm on obj.moid=frm.floormoid INNER JOIN RackObject ro on frm.rackmoid=ro.MOID INNER JOIN MANAgedObject membermo ON ro.MOID=membermo.MOID WHERE  obj.NAME=? GROUP BY obj.NAME");
            prepareStmtForFloorMaxStatus = NmsUtil.relapi.getPreparedStatementID(sqlStringForFloorMinStatus);
            
            // The first parameter is the rack name and the second the login name. The login name
            // limits the MIN to devices in that user's business views.
            String sqlStringForRackMinStatusForBVUser = new String(" SELECT MIN(membermo.Status) as MinStatus, obj.NAME as GroupName "
                                                                + " FROM RackObject obj INNER JOIN RackToDeviceMap rdm ON obj.MOID=rdm.RACKMOID and obj.NAME=?"
                                                                + " INNER JOIN ManagedObject membermo ON rdm.DEVICEMOID=membermo.MOID INNER JOIN GroupTable GT ON membermo.NAME=GT.MEMBERNAME"
                                                                + " inner join BusinessViewDetails bvd on GT.NAME=bvd.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS utobvmap on bvd.ID=utobvmap.BV_ID"
                                                                + " INNER JOIN AaaLogin al on al.LOGIN_ID=utobvmap.LOGIN_ID and al.NAME=? GROUP BY obj.NAME");
            prepareStmtForRackMinStatusForBVUser = NmsUtil.relapi.getPreparedStatementID(sqlStringForRackMinStatusForBVUser);
                    
            // The floor version joins every rack on the named floor to its devices and keeps only
            // devices in that user's business views.
            String sqlStringForFloorMinStatusForBVUser = new String("SELECT MIN(mo.Status) as MinStatus, obj.NAME as GroupName"
                                                                   +" FROM  FloorObject obj INNER JOIN FloortoRackmap frm on obj.moid=frm.floormoid and obj.NAME=?"
                                                                    +" INNER JOIN RackToDeviceMap rdm ON frm.rackmoid=rdm.RACKMOID INNER JOIN ManagedObject mo ON rdm.DEVICEMOID=mo.MOID"
                                                                    +" INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME inner join BusinessViewDetails bvd on GT.NAME=bvd.GROUPNAME"
                                        							+" INNER JOIN USERTOBUSINESSVIEWMAPPINGS utobvmap on bvd.ID=utobvmap.BV_ID"
                                        							+" INNER JOIN AaaLogin al on al.LOGIN_ID=utobvmap.LOGIN_ID and al.NAME=? GROUP BY obj.NAME");
            prepareStmtForFloorMinStatusForBVUser = NmsUtil.relapi.getPreparedStatementID(sqlStringForFloorMinStatusForBVUser);
            
            // Both placeholders take the device name: the first finds the racks holding it and the
            // second drops it, so the MIN covers only the other devices of those racks. A rack
            // whose only device is this one yields no row.
            String sqlStringForRackMaxStatusonDeletingDevice = new String("SELECT MIN(newmembermo.Status) as MinStatus, newobj.NAME as GroupName FROM RackObject obj "
                                    +"INNER JOIN RackToDeviceMap rdm ON obj.MOID=rdm.RACKMOID "
                                    +"INNER JOIN ManagedObject membermo ON rdm.DEVICEMOID=membermo.MOID and membermo.NAME=? "
                                    +"INNER JOIN RackObject newobj ON obj.MOID=newobj.MOID "
                                    +"INNER JOIN RackToDeviceMap newrdm ON newobj.MOID=newrdm.RACKMOID "
                                    +"INNER JOIN ManagedObject newmembermo ON newrdm.DEVICEMOID=newmembermo.MOID and newmembermo.NAME !=? "
                                    +"group by newobj.NAME");
            prepareStmtForRackMaxStatusonDeletingDevice = NmsUtil.relapi.getPreparedStatementID(sqlStringForRackMaxStatusonDeletingDevice);
            
            // Same pattern one level up: the first placeholder finds floors holding the named
            // rack, the self-join by floor name collects every rack on those floors, and the MIN
            // runs over the racks' own Status, excluding the named rack.
            String sqlStringForFloorMaxStatusonDeletingRack = new String("SELECT MIN(newmembermo.Status) as MinStatus, newobj.NAME as GroupName "
                                                                            +"FROM FloorObject obj "
                                                                            +"INNER JOIN FloortoRackmap frm on obj.moid=frm.floormoid "
                                                                            +"INNER JOIN RackObject ro on frm.rackmoid=ro.MOID and ro.NAME =? "
                                                                            +"INNER JOIN  FloorObject newobj on obj.name=newobj.name "
                                                                            +"INNER JOIN FloortoRackmap newfrm on newobj.moid=newfrm.floormoid "
                                                                            +"INNER JOIN RackObject newro on newfrm.rackmoid=newro.MOID "
                                                                            +"INNER JOIN MANAgedObject newmembermo ON newro.MOID=newmembermo.MOID and newmembermo.NAME !=? "
                                                                             +"GROUP BY newobj.NAME");
            prepareStmtForFloorMaxStatusonDeletingRack = NmsUtil.relapi.getPreparedStatementID(sqlStringForFloorMaxStatusonDeletingRack);
        }catch(Exception e){
            e.printStackTrace();
            }
    }
    
    /**
     * Synchronized so two first calls cannot both build an instance; the constructor, and with it
     * statement registration, runs once.
     */
    public synchronized static RackViewUtil getInstance(){
        if(handle == null){
            handle = new RackViewUtil();
            return handle;
        }
        else
            return handle;
    }
    
    /**
     * Wraps one name in an array so a single deletion takes the same notification and license path
     * as a batch.
     */
    public static void deleteRack (String rackName) {
        String[] rackNames = new String[]{rackName};
        deleteRacks(rackNames);
    }
    
    /**
     * Reads every rack-to-device pairing into rackCache and rackIdVsNameCache. Rows are added to
     * what the caches already hold and nothing is removed, so running it twice lists each device
     * twice. Errors are printed; the data set and connection are closed in finally.
     */
    public void getRackCache()
    {
    	Connection conn = null;
        DataSet ds = null;
        RelationalAPI relAPI = RelationalAPI.getInstance(); 
        
        // Inner joins drop racks with no devices, so such racks get no entry in either cache from
        // this load.
        SelectQuery sq = new SelectQueryImpl(new Table("RackToDeviceMap"));
        sq.addJoin(new Join("RackToDeviceMap", "managedobject", new String[]{"DEVICEMOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("RackToDeviceMap", "RackObject", new String[]{"RACKMOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
        
        Column name = new Column("managedobject", "NAME");
        sq.addSelectColumn(name);
        Column rackName = new Column("RackObject", "NAME");
        rackName.setColumnAlias("RACKNAME");
        sq.addSelectColumn(rackName);
        Column rackMoidColumn = new Column("RackToDeviceMap", "RACKMOID");
        rackMoidColumn.setColumnAlias("RACKMOID");
        sq.addSelectColumn(rackMoidColumn);
        
        try
        {
        	RelationalAPI.getInstance().getSelectSQL(sq);
        	conn = relAPI.getConnection();
        	ds = relAPI.executeQuery(sq, conn);
        	while( ds.next() )
        	{
        		// Concatenating with "" turns a null column into the text "null", not a null key,
        		// which ConcurrentHashMap would reject.
        		String deviceMoName = ""+ds.getAsString("NAME");
        		String rackMoName = ""+ds.getAsString("RACKNAME");
        		
        		if(rackCache.containsKey(rackMoName)){
        			rackCache.get(rackMoName).add(deviceMoName);
        		}else{
        			ArrayList<String> deviceList = new ArrayList<String>();
        			deviceList.add(deviceMoName);
        			rackCache.put(rackMoName, deviceList);
        		}
        		
                Long rackMoid = Long.valueOf(ds.getAsString("RACKMOID"));
                // Keeps the first name seen for a MOID; a rack with several devices repeats its
                // MOID on every row.
                if(rackIdVsNameCache.get(rackMoid) == null){
                    rackIdVsNameCache.put(rackMoid, rackMoName);
                }
        	}
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
            finally{
                try{
                    if (ds != null) {
                    ds.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                }catch(Exception e1){
                    e1.printStackTrace();
                }
            }
    }
    
     /**
     * Deletes Rack Details And Rack Device Details
     * @param rackNames
     */
    public static void deleteRacks (String[] rackNames) {
    	try {
            boolean delAtleastOnceRack  = false;
            // Each rack is deleted and announced before the next one. An exception ends the loop,
            // leaving earlier racks deleted and skipping the license push.
            for(String rackName : rackNames) {
                DataCenterFactory.deleteObject("Rack", rackName);
                Map<String, String> rackObj = new HashMap<String,String>(3);
                rackObj.put("OPERATION", "DELETE");
                rackObj.put("COMPONENT", "RACK");
                rackObj.put("NAME", rackName);
                ComponentObservable.getInstance().notifyObservers(rackObj);
                delAtleastOnceRack = true;
            }
            // The module count is pushed once per batch, and not at all for an empty array.
            if(delAtleastOnceRack)
                LicenseQueryUtil.pushLicenceModuleCountToNOC();
        } catch (DataAccessException e) {
            e.printStackTrace();
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Creates a RackDetails row when none has the given name, otherwise overwrites that row's
     * fields. rackName and result=true are returned only on success; a missing or non-numeric
     * rackLength throws, is logged, and yields empty Properties.
     */
    public static Properties saveRackBuilder( Properties reqProps ) {
        Properties resProps = new Properties();
        try{

            Map<String, String> rackObj = new HashMap<String,String>(4);
            // rackProperties must be a Properties object stored with put, since it is read with
            // get and cast.
            Properties rackProps = (Properties) reqProps.get( "rackProperties" );
            String rackName = rackProps.getProperty( "name" );
            String rackLabel = rackProps.getProperty( "label" );
            int rackLen = Integer.parseInt( rackProps.getProperty( "rackLength" ) );
            String numStart = rackProps.getProperty( "rackNumbering" );
            String rackFront = rackProps.getProperty( "rackOrientation" );

            //To check whether rack name is already in DB?
            DataObject dataObject = DataAccess.get( "RackDetails",new Criteria( new Column( "RackDetails", "NAME" ), rackName, QueryConstants.EQUAL ) );
            if ( dataObject.isEmpty() ) {
                //For Insertion of row
                DataObject ipDO = DataAccess.constructDataObject();
                Row ipRow = new Row( "RackDetails" );
                ipRow.set( "NAME", rackName );
                ipRow.set( "LABEL", rackLabel );
                ipRow.set( "RACKLENGTH", rackLen );
                ipRow.set( "RACKNUMBERING", numStart );
                ipRow.set( "RACKORIENTATION", rackFront );
                ipDO.addRow( ipRow );
                DataAccess.update( ipDO );
                // RACKID is read from the row held in ipDO after DataAccess.update and sent as
                // COMPID in the ADD notice.
                Row row = ipDO.getRow( "RackDetails");
                rackObj.put("COMPID", row.getOriginalValue("RACKID").toString());
                rackObj.put("LABELNAME", rackLabel);
                rackObj.put("OPERATION", "ADD");
                rackObj.put("COMPONENT", "RACK");
                rackObj.put("NAME", rackName);
                ComponentObservable.getInstance().notifyObservers(rackObj);

                resProps.put( "rackName", rackName );
                resProps.put( "result", "true" );
            } else {
            	//For Updation of row
                UpdateQuery updQuery = new UpdateQueryImpl( "RackDetails" );
                // NAME is both the match key and an update column, so the rack's name itself never
                // changes here.
                Criteria crit = new Criteria( new Column( "RackDetails","NAME" ),rackName,QueryConstants.EQUAL );
                updQuery.setCriteria( crit );
                updQuery.setUpdateColumn( "NAME",rackName );
                updQuery.setUpdateColumn( "LABEL",rackLabel );
                updQuery.setUpdateColumn( "RACKLENGTH",rackLen );
                updQuery.setUpdateColumn( "RACKNUMBERING",numStart );
                updQuery.setUpdateColumn( "RACKORIENTATION",rackFront );
                DataAccess.update( updQuery );
                Row row = dataObject.getRow( "RackDetails");
                
                // Listeners hear of an update only when the label changes, compared ignoring case:
                // a stored "Row1" and a new "row1" send nothing. The comparison uses the row read
                // before the update ran.
                if(!row.getOriginalValue("LABEL").toString().equalsIgnoreCase(rackLabel)){
                    rackObj.put("COMPID", row.getOriginalValue("RACKID").toString());
                    rackObj.put("LABELNAME", rackLabel);
                    rackObj.put("OPERATION", "UPDATE");
                    rackObj.put("COMPONENT", "RACK");
                    rackObj.put("NAME", rackName);
                    ComponentObservable.getInstance().notifyObservers(rackObj);
                }
                
                resProps.put( "rackName", rackName );
                resProps.put( "result", "true" );
            }
        } catch(Exception e){
             printLogMessage(2, "Exception while getting saving rack ", e);
        }
        return resProps;
    }

    /**
     * Removes the listed devices from RackToDeviceMappings, then inserts or updates each added
     * device keyed by DEVICEID. A device already mapped elsewhere is moved to this rack.
     */
    public static Properties updateRackBuilder( Properties reqProps ) {
        Properties resProps = new Properties();
        try{            
            Properties rackProps = (Properties) reqProps.get( "rackProperties" );
            String rackName = rackProps.getProperty( "name" );
            // Each entry is cast to String, so removedDevices must hold device IDs as strings.
            List removedDevices = (List)reqProps.get( "removedDevices" );
            if(removedDevices != null)
            {
            	Iterator it = removedDevices.iterator();
            	while(it.hasNext())
            	{
            		Criteria delCriteria = new Criteria(new Column("RackToDeviceMappings","DEVICEID"),(String)it.next(),QueryConstants.EQUAL);
            		DataAccess.delete(delCriteria);
            	}
            }

            DataObject dataObject = DataAccess.get( "RackDetails",new Criteria( new Column( "RackDetails", "NAME" ), rackName, QueryConstants.EQUAL ) );
            // If several RackDetails rows share the name, the last one's RACKID is used; with
            // none, rackID stays null and is what the rows below store.
            Long rackID = null;
            Iterator iterator = dataObject.getRows( "RackDetails");
            while(iterator.hasNext())
            {
            	Row rowValue = (Row)iterator.next();
            	rackID = ((Long)rowValue.get( "RACKID" ));            	
            }
            	// Additions run after removals, so a device named in both lists ends up mapped to
            	// this rack.
            	List rackAddedDevices = (List)reqProps.get( "addedDevices" );
                Properties p = null;
                if(rackAddedDevices != null)
                {
                	Iterator it = rackAddedDevices.iterator();
                	while(it.hasNext())
                	{
                		p = (Properties)it.next();
                		// An added device's "name" property carries its numeric MOID, such as
                		// "1201", not a display name. A parse error skips the remaining devices
                		// through the outer catch.
                		long moID = Long.parseLong(p.getProperty( "name" ).toString());
                		String devLabel = p.getProperty( "label" );
                		int usize = Integer.parseInt(p.getProperty( "uSize"));
                		int upos = Integer.parseInt(p.getProperty( "uPosition"));
                        String imgName = p.getProperty("imageName");
                        //For Updation of row
                        DataObject rackDataObject = DataAccess.get( "RackToDeviceMappings",new Criteria( new Column( "RackToDeviceMappings", "DEVICEID" ), moID , QueryConstants.EQUAL ) );
                        if ( rackDataObject.isEmpty() ) {
                            //For Insertion of row

                            DataObject ipDO = DataAccess.constructDataObject();
                            Row ipRow = new Row( "RackToDeviceMappings" );
                            ipRow.set( "DEVICEID", moID );
                            ipRow.set( "RACKID", rackID );
                            ipRow.set( "LABEL", devLabel );
                            ipRow.set( "UNITSIZE", usize );
                            ipRow.set( "UNITPOSITION", upos);
                            ipRow.set( "IMAGENAME", imgName);
                            ipDO.addRow( ipRow );
                            DataAccess.update( ipDO );
                        } else {
                            UpdateQuery updQuery = new UpdateQueryImpl( "RackToDeviceMappings" );
                            Criteria crit = new Criteria( new Column( "RackToDeviceMappings","DEVICEID" ),moID,QueryConstants.EQUAL );
                            updQuery.setCriteria( crit );
                            updQuery.setUpdateColumn( "DEVICEID",moID );
                            updQuery.setUpdateColumn( "RACKID",rackID );
                            updQuery.setUpdateColumn( "LABEL",devLabel );
                            updQuery.setUpdateColumn( "UNITSIZE",usize );
                            updQuery.setUpdateColumn( "UNITPOSITION",upos);
                            updQuery.setUpdateColumn( "IMAGENAME", imgName);
                            DataAccess.update( updQuery );
                        }
                	}
                }
                resProps.put("rackName" ,rackName);
        } catch(Exception e){
             printLogMessage(2, "Exception while getting saving rack ", e);
        }
        return resProps;
    }

    /**
     * Loads the named rack with left joins to its device mappings and managed objects, so a rack
     * with no devices still returns its own properties and an empty device list. rackProperties
     * holds one Properties; allRackObjects holds one per mapped device. An unknown name makes
     * rckName null, indexOf throws, and empty Properties are returned after logging.
     */
    public static Properties getAllRackObjects( String rackName ){
        Properties resProps = new Properties();
        try{
            SelectQuery rackDetailsSQ = new SelectQueryImpl( new Table( "RackObject" ) );
            rackDetailsSQ.addSelectColumn( new Column( "RackObject", "*" ));
            rackDetailsSQ.addSelectColumn( new Column( "RackToDeviceMap", "*" ));
            rackDetailsSQ.addSelectColumn( new Column( "ManagedObject", "*" ));
            Criteria rackIdCriteria = new Criteria( new Column( "RackObject", "NAME" ), rackName, QueryConstants.EQUAL );
            rackDetailsSQ.addJoin( new Join( "RackObject", "RackToDeviceMap",new String[] {"MOID"},new String[] {"RACKMOID"}, Join.LEFT_JOIN ) );
            rackDetailsSQ.addJoin(new Join( "RackToDeviceMap", "ManagedObject",new String[] {"DEVICEMOID"},new String[] {"MOID"}, Join.LEFT_JOIN ) );
            rackDetailsSQ.setCriteria(rackIdCriteria);
            DataObject dataObject = DataAccess.get( rackDetailsSQ );
            Vector rackvect = new Vector();
            Properties rackprop = new Properties();
            String rckName = (String) dataObject.getFirstValue( "RackObject", "NAME" );
            String rckLabel="";
            // The label is the text before the first "_Rack": "DC1_Rack" gives "DC1", and a name
            // without it gives an empty label.
            if(rckName.indexOf( "_Rack" )>-1){
                int index = rckName.indexOf( "_Rack" );
                rckLabel = rckName.substring( 0,index);
            }
            int rckLen = Integer.parseInt(dataObject.getFirstValue("RackObject","RACKLENGTH").toString());
            String numstart = (String) dataObject.getFirstValue("RackObject","RACKNUMBERING");
            String front = (String) dataObject.getFirstValue("RackObject","RACKORIENTATION");
            rackprop.setProperty("name", rckName );
            rackprop.setProperty("label", rckLabel );
            rackprop.setProperty("rackLength", ""+rckLen);
            rackprop.setProperty("rackNumbering", numstart);
            rackprop.setProperty("rackOrientation", front );
            rackvect.add(rackprop);
            Vector vect = new Vector();
            Iterator devPropiterator = dataObject.getRows( "RackToDeviceMap");
            while(devPropiterator.hasNext())
            {
            	// Properties.setProperty rejects null, so a null LABEL or IMAGENAME on any mapping
            	// ends the method through the catch.
            	Properties prop = new Properties();
                Row devPropRowValue = (Row)devPropiterator.next();
                long devId = Long.parseLong(devPropRowValue.get("DEVICEMOID").toString());
                String devLabel = (String)devPropRowValue.get("LABEL");
                int usize = Integer.parseInt(devPropRowValue.get("UNITSIZE").toString());
                int upos = Integer.parseInt(devPropRowValue.get("UNITPOSITION").toString());
                String imgName = (String)devPropRowValue.get("IMAGENAME");
                prop.setProperty("name","" +devId);
                prop.setProperty("label",devLabel);
                prop.setProperty("uSize","" +usize);
                prop.setProperty("uPosition","" +upos);
                prop.setProperty("imageName", imgName);

                // Finds the joined ManagedObject rows by MOID to add status and deviceName; with
                // no match those keys are absent, and with several the last row wins.
                Iterator moiterator = dataObject.getRows( "ManagedObject",new Criteria( new Column( "ManagedObject", "MOID" ),devId , QueryConstants.EQUAL ));
                while(moiterator.hasNext())
                {
                	Row moRowValue = (Row)moiterator.next();
                	int status = Integer.parseInt(moRowValue.get("STATUS").toString());
                	String devName = (String)moRowValue.get("NAME");
                	prop.setProperty("status", "" +status);
                	prop.setProperty("deviceName",devName);
                }


                vect.add(prop);
            }

            resProps.put( "allRackObjects",vect );
            resProps.put( "rackProperties",rackvect );
        } catch(Exception e){
             printLogMessage(2, "Exception while getting rack properties", e);
        }
        return resProps;
    }

    /**
     * Returns one Properties mapping each rack name to its RACKID as text, wrapped in a
     * one-element Vector under "Racks". Racks sharing a name keep only the last one read.
     */
    public static Properties getRackNames ( ) {
        Properties resProps = new Properties();
        try{
            SelectQuery selectQry = new SelectQueryImpl(new Table( "RackDetails")) ;
            selectQry.addSelectColumn(new Column( "RackDetails","RACKID" ));
            selectQry.addSelectColumn(new Column( "RackDetails","NAME" ));
            DataObject rackNamsDataObj = DataAccess.get(selectQry);
            Vector rckVect = new Vector();
            Properties racksProp = new Properties();
            //To Retreive Rack names Available in OpManager
            Iterator rackiterator = rackNamsDataObj.getRows( "RackDetails" );
            while ( rackiterator.hasNext() ){
                Row rackRowValue = (Row) rackiterator.next();
                String rackNames = (String) rackRowValue.get( "NAME" );
                Long rackID = ( Long ) rackRowValue.get( "RACKID" );
                racksProp.setProperty(rackNames,""+rackID);
            }
            rckVect.add(racksProp);
            resProps.put("Racks",rckVect);
        } catch (Exception e){
             printLogMessage(2,"Exception while getting rack names ",e);
        }
        return resProps;
    }

    /**
     * Inserts a floor when FloorId is absent, otherwise updates the row with that ID. An unknown
     * FloorId changes nothing and returns empty Properties.
     */
    public static Properties saveFloorBuilder ( Properties reqProps ) {
        Properties resProps = new Properties();
       try{
            Properties rackProps = (Properties) reqProps.get( "floorDetails" );
            String floorName = rackProps.getProperty( "Name" );
            int width = Integer.parseInt( rackProps.getProperty( "Width" ) );
            int height = Integer.parseInt(rackProps.getProperty( "Height" ));
            int tileWidth = Integer.parseInt( rackProps.getProperty( "TileWidth" ) );
            int tileHeight = Integer.parseInt(rackProps.getProperty( "TileHeight" ));
            //Stored dimensions are multiplied by 30
            width=width*30;
            height=height*30;
            tileWidth=tileWidth*30;
            tileHeight=tileHeight*30;
            String floorId = rackProps.getProperty( "FloorId" );
            // A missing FloorId selects insertion; any supplied value, even one with no row,
            // selects the update path.
            if(floorId==null){
                DataObject ipDO = DataAccess.constructDataObject();
                Row ipRow = new Row( "FloorDetails" );
                ipRow.set( "NAME", floorName );
                ipRow.set( "WIDTH", width );
                ipRow.set( "LENGTH", height );
                ipRow.set( "TILEWIDTH", tileWidth );
                ipRow.set( "TILELENGTH", tileHeight );
                ipDO.addRow( ipRow );
                DataAccess.update( ipDO );

                //To get selected Floor Id
                DataObject dataObj = DataAccess.get( "FloorDetails",new Criteria( new Column( "FloorDetails", "NAME" ), floorName, QueryConstants.EQUAL ) );
                Long floorID = null;
                Iterator iterator = dataObj.getRows( "FloorDetails");
                while(iterator.hasNext()) {
                        Row rowValue = (Row)iterator.next();
                        floorID = ((Long)rowValue.get( "FLOORID" ));
                }
                resProps.put( "floorName", floorName );
                resProps.put( "floorId", ""+floorID );
            }
            else{
            	DataObject dataObject = DataAccess.get( "FloorDetails",new Criteria( new Column( "FloorDetails", "FLOORID" ), floorId, QueryConstants.EQUAL ) );
            	if(!dataObject.isEmpty())
            	{
            		//For Updation of row
                    UpdateQuery updQuery = new UpdateQueryImpl( "FloorDetails" );
                    Criteria crit = new Criteria( new Column( "FloorDetails","FLOORID" ),floorId,QueryConstants.EQUAL );
                    updQuery.setCriteria( crit );
                    updQuery.setUpdateColumn( "NAME",floorName );
                    updQuery.setUpdateColumn( "WIDTH",width );
                    updQuery.setUpdateColumn( "LENGTH",height);
                    updQuery.setUpdateColumn( "TILEWIDTH",tileWidth );
                    updQuery.setUpdateColumn( "TILELENGTH",tileHeight );
                    DataAccess.update( updQuery );
                    resProps.put( "floorName", floorName );
                    resProps.put( "floorId", ""+floorId );
            	}
            }
        } catch (Exception e){
             printLogMessage(2,"Exception while saving floor ",e);
        }
        return resProps;
    }

    /**
     * Removes the listed racks from whatever floor holds them, then places each added rack on this
     * floor at its RowIndex and ColumnIndex. FloorId is required; a missing one throws, is logged,
     * and yields empty Properties.
     */
    public static Properties updateFloorBuilder ( Properties reqProps ) {
        Properties resProps = new Properties();
        try{
            Properties rackProps = (Properties) reqProps.get( "floorDetails" );
            String floorNme = rackProps.getProperty( "Name" );
            long floorId = Long.parseLong(rackProps.getProperty( "FloorId" ).toString());

            List removedRacks = (List)reqProps.get( "removedRacks" );
            if(removedRacks != null)
            {
            	Iterator it = removedRacks.iterator();
            	while(it.hasNext())
            	{
                    // Removals run before additions, so a rack in both lists ends up on this
                    // floor.
                    long rmRackId = Long.parseLong(it.next().toString());
            		Criteria delCriteria = new Criteria(new Column("FloorToRackMappings","RACKID"),rmRackId,QueryConstants.EQUAL);
            		DataAccess.delete(delCriteria);
            	}
            }
            DataObject dataObject = DataAccess.get( "FloorDetails",new Criteria( new Column( "FloorDetails", "FLOORID" ), floorId, QueryConstants.EQUAL ) );
            // Stays null when no FloorDetails row has this ID; it is the value the mappings below
            // store.
            Long floorID = null;
            Iterator iterator = dataObject.getRows( "FloorDetails");
            while(iterator.hasNext())
            {
                    Row rowValue = (Row)iterator.next();
                    floorID = ((Long)rowValue.get( "FLOORID" ));
            }
            List addedRacks = (List) reqProps.get( "addedRacks" );
                Properties p = null;
                if(addedRacks != null)
                {
                        Iterator it = addedRacks.iterator();
                        while(it.hasNext())
                        {
                                p = (Properties)it.next();
                                int rowIndex = Integer.parseInt(p.getProperty( "RowIndex"));
                                int clumIndex = Integer.parseInt(p.getProperty( "ColumnIndex"));
                                long rackId = Long.parseLong(p.getProperty( "RackID" ).toString());
                        //For Updation of row
                        DataObject rackDataObject = DataAccess.get( "FloorToRackMappings",new Criteria( new Column( "FloorToRackMappings", "RACKID" ), rackId ,QueryConstants.EQUAL ) );
                        if ( rackDataObject.isEmpty() ) {
                            //For Insertion of row

                            DataObject ipDO = DataAccess.constructDataObject();
                            Row ipRow = new Row( "FloorToRackMappings" );
                            ipRow.set( "FLOORID", floorID );
                            ipRow.set( "RACKID", rackId );
                            // RowIndex goes to RACKPOSITIONX and ColumnIndex to RACKPOSITIONZ;
                            // getFloorAllObjects maps them back the same way.
                            ipRow.set( "RACKPOSITIONX", rowIndex );
                            ipRow.set( "RACKPOSITIONZ", clumIndex );
                            ipDO.addRow( ipRow );
                            DataAccess.update( ipDO );
                        } else {
                            UpdateQuery updQuery = new UpdateQueryImpl( "FloorToRackMappings" );
                            Criteria crit = new Criteria( new Column( "FloorToRackMappings","RACKID" ),rackId,QueryConstants.EQUAL );
                            updQuery.setCriteria( crit );
                            updQuery.setUpdateColumn( "FLOORID",floorID );
                            updQuery.setUpdateColumn( "RACKID",rackId);
                            updQuery.setUpdateColumn( "RACKPOSITIONX",rowIndex);
                            updQuery.setUpdateColumn( "RACKPOSITIONZ",clumIndex);
                            DataAccess.update( updQuery );
                        }
                        }
                }
                resProps.put( "floorName", floorNme );
                resProps.put( "floorId", ""+floorID );
        } catch (Exception e){
             printLogMessage(2,"Exception while updating floor ",e);
        }
        return resProps;
    }

    /**
     * Returns the floor's details, with dimensions divided by 30, under floorDetails and its rack
     * placements under allFloorObjects. An unknown ID leaves both keys out.
     */
    public static Properties getFloorAllObjects( long floorId ) {
        Properties resProps = new Properties();
        try{
            DataObject dataObject = DataAccess.get( "FloorDetails",new Criteria( new Column( "FloorDetails", "FLOORID" ), floorId, QueryConstants.EQUAL ) );
            Long floorID = null;
            Vector floorVect = new Vector();
            Iterator iterator = dataObject.getRows( "FloorDetails");
            while(iterator.hasNext()) {
                    Row rowValue = (Row)iterator.next();
                    floorID = ((Long)rowValue.get( "FLOORID" ));
                    DataObject devPropdataObject = DataAccess.get( "FloorToRackMappings",new Criteria( new Column( "FloorToRackMappings", "FLOORID" ), floorID, QueryConstants.EQUAL ) );
                    Properties floorprop = new Properties();
                    String name =(String) rowValue.get( "NAME" );
                    int floorWid = Integer.parseInt(rowValue.get("WIDTH").toString());
                    int floorHt = Integer.parseInt(rowValue.get("LENGTH").toString());
                    // A null TILECOLOR makes setProperty throw, ending the method through the
                    // catch before either result key is set.
                    String tileColor = (String)rowValue.get( "TILECOLOR" );
                    int tileWid = Integer.parseInt(rowValue.get("TILEWIDTH").toString());
                    int tileHt = Integer.parseInt(rowValue.get("TILELENGTH").toString());
                    //Stored dimensions are divided by 30 before returning
                    floorWid=floorWid/30;
                    floorHt=floorHt/30;
                    tileWid=tileWid/30;
                    tileHt=tileHt/30;
                    floorprop.setProperty("FloorId", "" +floorID);
                    floorprop.setProperty("Name", name);
                    floorprop.setProperty("Width",""+ floorWid);
                    floorprop.setProperty("Height",""+ floorHt);
                    floorprop.setProperty("TileColor",tileColor);
                    floorprop.setProperty("TileWidth",""+tileWid);
                    floorprop.setProperty("TileHeight",""+tileHt);

                    floorVect.add(floorprop);

                    Vector vect = new Vector();
                    Iterator devPropiterator = devPropdataObject.getRows( "FloorToRackMappings");
                    while(devPropiterator.hasNext()) {
                        Properties prop = new Properties();
                        Row devPropRowValue = (Row)devPropiterator.next();
                        long rackId = Long.parseLong(devPropRowValue.get("RACKID").toString());
                        int rowIndex = Integer.parseInt(devPropRowValue.get("RACKPOSITIONX").toString());
                        int columnIndex = Integer.parseInt(devPropRowValue.get("RACKPOSITIONZ").toString());
                        prop.setProperty("RackID","" +rackId);
                        prop.setProperty("RowIndex",""+rowIndex);
                        prop.setProperty("ColumnIndex",""+columnIndex);
                        vect.add(prop);
                    }

                    // These keys are overwritten on each pass, so only the last floor row's
                    // placements remain, while floorVect keeps the details of every row.
                    resProps.put( "allFloorObjects",vect );
                    resProps.put( "floorDetails",floorVect );
            }
        } catch (Exception e){
             printLogMessage(2,"Exception while getting floor properties ",e);
        }
        return resProps;
    }

    /**
     * Lists every RackObject as a sorted map of name and a label derived as in getAllRackObjects.
     * On an error it logs it and returns the racks read so far.
     */
    public static Vector getRackDetails() {
        Vector rackvect = new Vector();
        try{
        SelectQuery sqi = new SelectQueryImpl( new Table( "RackObject" ) );
        sqi.addSelectColumn( new Column( "RackObject","*" ) );
        DataObject rckDO = DataAccess.get(sqi);
        for ( Iterator it = rckDO.getRows("RackObject"); it.hasNext(); ) {
            Row tempRow = ( Row ) it.next();
            String name = tempRow.get( "NAME" ).toString();
            String label="";
            if(name.indexOf( "_Rack" )>-1){
                int index = name.indexOf( "_Rack" );
                label = name.substring( 0,index);
            }
            Map rackPropObj = new TreeMap();
            rackPropObj.put("label",label);
            rackPropObj.put("name",name);
            rackvect.add( rackPropObj );
        }
        } catch(Exception e){
            OpManagerLogger.printErr(2,"Exception: while getting rack details",e);
        }
        return rackvect;
    }

     /**
      * True only when the add-on is enabled and remainDays is between 0 and 10: 10 gives true,
      * while 11 and -1 give false.
      */
     public static boolean isRackAddonExpired (boolean addonEnable, long remainDays) {
         boolean returnVal;
        if (addonEnable && (remainDays <= 10) && (remainDays > -1)) {
            returnVal = true;
        } else {
            returnVal = false;
        }
        return returnVal;
    }
     
    private static void printLogMessage(int level, Object message, Throwable exp) {
        OpManagerLogger.printErr(level, message, exp);
    }
    
    /**
     * Inner joins keep only racks mapped to a floor with this name; each map holds name,
     * capacityPower and capacityTemperature from RackDetails. On an error the list built so far is
     * returned.
     */
    public static List<Map<String, Object>> getRacksFromFloor (String floorName)
    {
        List<Map<String, Object>> rackList = new ArrayList<Map<String, Object>> ();
        try {
            SelectQuery sq = new SelectQueryImpl (new Table("FloorToRackMappings"));
            sq.addSelectColumn(new Column ("FloorToRackMappings", "*"));
            sq.addSelectColumn (new Column ("FloorDetails", "*"));
            sq.addSelectColumn (new Column ("RackDetails", "*"));
            sq.addJoin( new Join( "FloorToRackMappings", "FloorDetails", new String[] { "FLOORID" }, new String[]{ "FLOORID" }, Join.INNER_JOIN ) );
            sq.addJoin (new Join("FloorToRackMappings", "RackDetails", new String[] {"RACKID"}, new String[] {"RACKID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria (new Column ("FloorDetails", "NAME"), floorName, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            DataObject dObj = DataAccess.get(sq);
            for (Iterator rackItr = dObj.getRows("RackDetails") ; rackItr.hasNext();) {
                Map<String, Object> map = new HashMap<String, Object>();
                Row rackRow = (Row) rackItr.next();
                map.put("name", (String)rackRow.get("NAME"));
                map.put("capacityPower", (Long)rackRow.get("POWERCAPACITY"));
                map.put("capacityTemperature", (Long)rackRow.get("TEMPERATURECAPACITY"));
                rackList.add(map);
            }
            
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return rackList;
    }
    
    /**
     * Asks the topology object with this name to poll its status; a null name or an unknown object
     * does nothing.
     */
    public void updateRackandFloorStatus (String rackorFloor) {
        if (rackorFloor == null) {
            return;
        }
        try {
                ManagedObject mo = topoAPI.getByName(rackorFloor);
                if (mo != null) {
                    mo.pollStatus();
                }
        }catch(Exception e) {
            e.printStackTrace();
	}
    }
    
    /**
     * Scans each rack's device list in rackCache and returns the first rack holding moName, or
     * null; it depends on getRackCache having loaded the cache. The map's iteration order is
     * unspecified, so a device listed under two racks may resolve to either.
     */
    public String getRackName (String moName) {
        Set<String> rackNamesSet = rackCache.keySet();
        for (String rackName : rackNamesSet){
            ArrayList<String> devicesList = rackCache.get(rackName);
            for (String deviceNames : devicesList){
                if (deviceNames != null && deviceNames.equals(moName)) {
                    return rackName;
                }
            }
        }
        return null;
    }
        
    /**
     * Resolves a member's parent: a Rack maps to its floor through the database query, anything
     * else to its rack through rackCache. mo must be non-null, because getName runs before the
     * try.
     */
    public String getGroupNameFromItsMember(ManagedObject mo) {
        String memberMOName = mo.getName();
        String groupName = null;
                try {
                    if ("Rack".equals(mo.getType())) {
                        groupName = executePreparedStatementAndGetResult(memberMOName,prepareStmtForFloorNameFromItsMember,null,false);
                    }else {
                        groupName = this.getRackName(memberMOName);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
        }
        return groupName;
    }

    /**
     * Recomputes a rack's or floor's status as if memberMO were already gone. It returns null
     * early when the member, its group name or the group's topology object is missing. When no
     * other member remains it sets the group to clear; otherwise it sets the group to the lowest
     * Status of the remaining members. The raw query text is returned.
     */
    public String updateRackFloorStatusWhenDeletingItsMemberMOString(ManagedObject memberMO) {
        String maxStatus = null;
        String groupName = null;
        ManagedObject groupMO = null;
        try {
            if( memberMO == null ||
                    (groupName = this.getGroupNameFromItsMember(memberMO)) == null ||
                    (groupMO = topoAPI.getByName(groupName)) == null ) {
                return maxStatus;
            }
            
            if("Rack".equals(memberMO.getType())){
                maxStatus = executePreparedStatementAndGetResult(memberMO.getName(),prepareStmtForFloorMaxStatusonDeletingRack,null,true);
            }else  {
                maxStatus = executePreparedStatementAndGetResult(memberMO.getName(),prepareStmtForRackMaxStatusonDeletingDevice,null,true);
            }
            // A group with no other members yields no row and falls back to clear; the text
            // "null", in any case, is treated like a null result.
            if (maxStatus == null || (maxStatus != null && "null".equals(maxStatus.toLowerCase()))) {
                setClear (groupMO,topoAPI);
                return maxStatus;
            }

            // parseInt throws on non-numeric text; the catch prints it and the raw text is still
            // returned.
            int status = Integer.parseInt(maxStatus);
            SeverityInfo sevInfo=SeverityInfo.getInstance();
            // Status is written only when SeverityInfo knows the value and it differs from the
            // group's current status, which avoids a redundant topology update.
            if(sevInfo.contains(status)&& groupMO.getStatus()!=status)
	    {
                topoAPI.updateStatus(groupMO.getName(), status);
	    }
            OpManagerLogger.printLog(1 , "RackViewUtil : MAX STATUS for Rack/Floor - "+groupName+ " IS Updated to " + status);
        } catch (Exception ex) {
            ex.printStackTrace();
            }
        return maxStatus;
    }

    /**
     * Sets the object's status to the clear severity unless it already has it; errors are printed.
     */
    private void setClear(ManagedObject mo, TopoAPI topoAPI) {
        try {
            if (mo == null) {
                return;
    }
            SeverityInfo sevInfo = SeverityInfo.getInstance();
            if (mo.getStatus() != sevInfo.getClear()) {
                topoAPI.updateStatus(mo.getName(),sevInfo.getClear());
    }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lowest-member status as getRackFloorMaxStatus, but limited to devices in business views
     * mapped to userName, which fills the second placeholder. A type other than Rack or Floor
     * returns null.
     */
    public String getRackFloorMaxStatusForBVUser(String groupMOName, String type, String userName) {
        String maxStatus = null;
        try {
            if ("Rack".equals(type)) {
                maxStatus = executePreparedStatementAndGetResult(groupMOName,prepareStmtForRackMinStatusForBVUser,userName,false);

    }else if("Floor".equals(type)){
                maxStatus = executePreparedStatementAndGetResult(groupMOName,prepareStmtForFloorMinStatusForBVUser,userName,false);
	    }
        } catch (Exception ex) {
            ex.printStackTrace();
    }

        return maxStatus;
    }

    /**
     * Returns the raw MIN(Status) text for the named rack or floor; another type, a group with no
     * members, or an error gives null.
     */
    public String getRackFloorMaxStatus (String groupMOName, String type) {
        String maxStatus = null;
        try {
            if ("Rack".equals(type)) {
                maxStatus = executePreparedStatementAndGetResult(groupMOName,prepareStmtForRackMaxStatus,null,false);
                
            }else if("Floor".equals(type)){
                maxStatus = executePreparedStatementAndGetResult(groupMOName,prepareStmtForFloorMaxStatus,null,false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return maxStatus;
    }

    /**
     * Binds moname to the first placeholder and returns the first column of the first row, or
     * null. The second placeholder gets userName when it is non-empty, else moname when
     * isDeleteMoRequest is set, else it is left unbound for the one-placeholder queries. A null
     * moname returns null without touching the pool.
     */
    private String executePreparedStatementAndGetResult(String moname, int prepareStmtID, String userName, boolean isDeleteMoRequest) {
        String toReturn = null;
        if (moname == null) {
            return toReturn;
        }
        PreparedStatementWrapper ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtID);
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1,  moname);

            if(userName != null && ! userName.equals("")){
                preparedStmt.setString(2, userName);
            }
            else if(isDeleteMoRequest){
                preparedStmt.setString(2, moname);
            }
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            if (rs.next()) {
                toReturn = rs.getString(1);
    }
            OpManagerLogger.printLog(4, "RackViewUtil : executePreparedStatementAndGetResult - "+preparedStmt.toString() + "& Result : "+toReturn);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The result set is closed and the statement returned to the pool on every path,
            // including exceptions.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }
    
    
    
    
    /**
     * type must be non-null; values other than Rack or Floor are ignored. Unlike the load methods,
     * a put here replaces any name already cached for the MOID.
     */
    public void setRackFloorCache (String type, Long moId, String moName) {
        if (type.equals("Rack")) {
            rackIdVsNameCache.put(moId, moName);
        }else if (type.equals("Floor")) {
            floorIdVsNameCache.put(moId, moName);
    }
    }
    
    /**
     * Returns the cached name, or null for an uncached MOID or another type.
     */
    public String getRackFloorName (String type, Long moId) {
        if (type.equals("Rack")) {
            return rackIdVsNameCache.get(moId);
        }else if (type.equals("Floor")) {
            return floorIdVsNameCache.get(moId);    
        }
        return null;
    }
    
    public void deleteRackFloorCache (String type, Long moId) {
        if (type.equals("Rack")) {
            rackIdVsNameCache.remove(moId);
        }else if (type.equals("Floor")) {
            floorIdVsNameCache.remove(moId);    
    }
    }
    
    /**
     * True only when the cache for that type holds a name for moId; the database is not consulted.
     */
    public boolean isExist (String type, Long moId) {
        String moName = null;
        if (type.equals("Rack")) {
            moName = rackIdVsNameCache.get(moId);
        }else if (type.equals("Floor")) {
            moName = floorIdVsNameCache.get(moId);
        }
        if (moName != null) {
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * Loads every FloorObject joined to its managed object into floorIdVsNameCache, keeping any
     * name already cached for a MOID. The data set and connection are closed in finally; errors
     * are printed.
     */
    public void getFloorCache () {
    	Connection conn = null;
        DataSet ds = null;
        RelationalAPI relAPI = RelationalAPI.getInstance(); 
        
        SelectQuery sq = new SelectQueryImpl(new Table("FloorObject"));
        sq.addJoin(new Join("FloorObject", "managedobject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
        
        Column name = new Column("managedobject", "NAME");
        sq.addSelectColumn(name);
        Column floorName = new Column("FloorObject", "NAME");
        floorName.setColumnAlias("FLOORNAME");
        Column floorMoid = new Column("FloorObject", "MOID");
        floorMoid.setColumnAlias("FLOORMOID");
        sq.addSelectColumn(floorName);
        sq.addSelectColumn(floorMoid);
        
        try
        {
        	RelationalAPI.getInstance().getSelectSQL(sq);
        	conn = relAPI.getConnection();
        	ds = relAPI.executeQuery(sq, conn);
        	while( ds.next() )
        	{
        		String moName = ""+ds.getAsString("FLOORNAME");
                // Long.valueOf throws on a missing MOID, which ends the load through the catch
                // while keeping the rows read so far.
                Long moid = Long.valueOf(ds.getAsString("FLOORMOID"));
                if(floorIdVsNameCache.get(moid) == null){
                    floorIdVsNameCache.put(moid, moName);
        }
        	}
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
            finally{
                try{
                    if (ds != null) {
                    ds.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                }catch(Exception e1){
                    e1.printStackTrace();
                }
            }
    }
    
    
    
    
    /**
     * Reads the MOID of the rack or floor with this name from RackObject or FloorObject, chosen by
     * type. Any exception is printed and -1 is returned in place of a MOID.
     */
    public long getRackFloorMoId (String moName, String type) {
        try {
            String tableName = null;
        if (type.equals("Rack")) {
            tableName = "RackObject";
        }else if (type.equals("Floor")) {
            tableName = "FloorObject";
    }
            Criteria crit = new Criteria(new Column(tableName,"NAME"), moName, QueryConstants.EQUAL);
            DataObject obj = DataAccess.get(tableName, crit);
            Row r = obj.getRow(tableName);
            Long rackId = (Long)r.get("MOID");
            return rackId;
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }
    
    /**
     * True when at least one of the given MOIDs is in the table chosen by type, since an IN match
     * on any single ID is enough. DataAccessException reaches the caller.
     */
    public Boolean isMoIdExists (String[] moIds,String type) throws DataAccessException
     {
         String tableName = null;
        if (type.equals("Rack")) {
            tableName = "RackObject";
        }else if (type.equals("Floor")) {
            tableName = "FloorObject";
         }
         SelectQuery sq = new SelectQueryImpl(new Table(tableName));
         sq.addSelectColumn (new Column(tableName,"*"));
         DataObject obj = DataAccess.get (tableName, new Criteria (new Column(tableName,"MOID"),moIds,QueryConstants.IN));
         if (obj.isEmpty()) {
             return false;
         }
         else {
             return true;
        }
    }
}
