/*
 * Keeps in-memory lists of device IDs that add-on modules (NFA, FWA, NCM, SPM) have already mapped
 * to managed objects, and passes device add and update requests to one background worker. The
 * single instance, built lazily by getInstance, fills the NFA, FWA and NCM lists from their
 * mapping tables. Unless the server role is 1, it then schedules a DeviceSynchRunnable to start
 * five minutes later. Callers put maps tagged with a propertyType on the worker's static queue.
 * The worker reads the ID lists to decide whether to skip a request, appends to them after it
 * writes a mapping, and loads the SPM list itself when that list is empty.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeviceSynchHandler {
    private static DeviceSynchHandler deviceSynch = null;
    /**
     * Each list holds the module-side IDs (router, resource or config IDs) found in one mapping
     * table. The worker thread reads them and appends to them, so an ID present here means that
     * device is already linked to a managed object.
     */
    public static List<Long> nfaDevices = new ArrayList<>();
    public static List<Long> fwaDevices = new ArrayList<>();
    static List<Long> ncmDevices = new ArrayList<>();
    static List<Long> spmDevices = new ArrayList<>();

    /**
     * The lists are loaded before init schedules the worker, so they are filled before the worker
     * can check any request against them.
     */
    private DeviceSynchHandler(){
        loadNFADevices();
        loadFWADevices();
        loadNCMDevices();
        init();
    }
    /**
     * Synchronized so that two first callers cannot each build an instance; a second constructor
     * run would load every list again, duplicating IDs, and schedule a second worker.
     */
    public static synchronized DeviceSynchHandler getInstance(){
        if(deviceSynch == null){
            deviceSynch = new DeviceSynchHandler();
        }
        return deviceSynch;
    }

    private void init(){
        // server role 1 is the Central edition
        if (NmsUtil.getServerRole() == 1){
           DiscoveryAPI.println("Add-On Devices Sync is skipped in Central edition");
        } else{
            DeviceSynchRunnable devSync = new DeviceSynchRunnable();
            // The executor has one thread and schedule runs the task once. Because run never
            // returns, that thread becomes the queue's only consumer. Requests queued during the
            // five-minute delay wait in the queue until then.
            ScheduledThreadPoolExecutor syncExec = new ScheduledThreadPoolExecutor(1);
            syncExec.schedule(devSync, 5, TimeUnit.MINUTES);
            DiscoveryAPI.println("Add-On Devices Sync will be initiated after 5 minutes");
        }
    }

    public void addDeviceInQueue(String ipAddress,String module,Object id){
        addDeviceInQueue(ipAddress,module, id,null);
    }

    public void addDeviceInQueue(String ipAddress,String module,Object id,String name){
        addDeviceInQueue(ipAddress,module, id, name, null);
    }
    /**
     * All five keys are stored even when their values are null, which HashMap allows. The worker
     * falls back to ipAddress when name is null and skips the SNMP credential step when
     * credentialID is null.
     */
    public void addDeviceInQueue(String ipAddress,String module,Object id,String name,Long credentialID){
        Map<String, Object> deviceMap = new HashMap();
        deviceMap.put("module", module);
        deviceMap.put("name",name);
        deviceMap.put("ipAddress",ipAddress);
        deviceMap.put("id",id);
        deviceMap.put("credentialID",credentialID);
        OpManagerLogger.printLog(1," module "+module+" ipAddress "+ipAddress+" device Name "+name+" device ID "+id+" credential ID "+credentialID );
        addDeviceInQueue(deviceMap);
    }

    /**
     * Adds the map to the queue before notifying, so a worker waiting on the empty queue wakes and
     * finds the item. The add happens inside the monitor, as the worker's poll does.
     */
    public void addDeviceInQueue(Map deviceMap){
        // The tag sends the map to the worker's addition path. The caller's own map is changed,
        // because the key is written into it directly.
        deviceMap.put("propertyType","DeviceAddition");
        try{
            synchronized (DeviceSynchRunnable.deviceQueue) {
                DeviceSynchRunnable.deviceQueue.add(deviceMap);
                DeviceSynchRunnable.deviceQueue.notify();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * This is the same queue hand-off as addDeviceInQueue but with the update tag. The worker
     * reads only module, id, displayName and vendor from this map.
     */
    public void updateDeviceDetailsInOpm(Map<String,Object> deviceMap){
        deviceMap.put("propertyType","updateDeviceDetails");
        try{
            synchronized (DeviceSynchRunnable.deviceQueue) {
                DeviceSynchRunnable.deviceQueue.add(deviceMap);
                DeviceSynchRunnable.deviceQueue.notify();
            }
        }catch(Exception e){
            e.printStackTrace();
        }    
    }

    /**
     * Any failure is printed and swallowed, so the list keeps whatever rows were added before the
     * failure. The cast requires ROUTERID values to be Long.
     */
    private void loadNFADevices() {
        try {
            Iterator<Row> itr;
            Row row;
            SelectQuery sq = new SelectQueryImpl(new Table("OPMToNFAMapping"));
            sq.addSelectColumn(new Column("OPMToNFAMapping", "*"));
            DataObject sqDO = DataAccess.get(sq);
            itr = sqDO.getRows("OPMToNFAMapping");
            while (itr.hasNext()) {
                row = itr.next();
                nfaDevices.add((Long) row.get("ROUTERID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadFWADevices() {
        try {
            Iterator<Row> itr;
            Row row;
            SelectQuery sq = new SelectQueryImpl(new Table("OPMToFWAMapping"));
            sq.addSelectColumn(new Column("OPMToFWAMapping", "*"));
            DataObject sqDO = DataAccess.get(sq);
            itr = sqDO.getRows("OPMToFWAMapping");
            while (itr.hasNext()) {
                row = itr.next();
                fwaDevices.add((Long) row.get("RESOURCEID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * This is package-private so the worker can reload the list when it finds it empty. It only
     * appends, so calling it on a filled list would duplicate IDs.
     */
    void loadNCMDevices(){
        try{
            Iterator<Row> itr;
            Row row;
            SelectQuery sq = new SelectQueryImpl(new Table("OPMToNCMMapping"));
            sq.addSelectColumn(new Column("OPMToNCMMapping", "*"));
            DataObject sqDO = DataAccess.get(sq);
            itr = sqDO.getRows("OPMToNCMMapping");
            while (itr.hasNext()) {
                row = itr.next();
                ncmDevices.add((Long) row.get("RESOURCEID"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    void loadSPMDevices(){
        try{
            Iterator<Row> itr;
            Row row;
            SelectQuery sq = new SelectQueryImpl(new Table("OPMToSPMMapping"));
            sq.addSelectColumn(new Column("OPMToSPMMapping", "*"));
            DataObject mappingDO = DataAccess.get(sq);
            itr = mappingDO.getRows("OPMToSPMMapping");
            while (itr.hasNext()) {
                row = itr.next();
                spmDevices.add((Long)row.get("CONFIGID"));
            }
        }catch(DataAccessException e){
            e.printStackTrace();
        }
    }
}
