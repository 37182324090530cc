/*
 * Keeps links between devices in the monitoring topology in step with the CMDB of two products,
 * keyed "SDPRESTAPI" and "SDPOD". Each method picks a product by matching a TPI id against the
 * enabledTPI map. A full sync starts at syncAllRelationshipData. It stores the caller's data in
 * current_rel_data, syncs non-MO devices, and builds a RelationshipDataStore of name, IP and moid
 * to CIID lookups for the product. It then compares current links with those saved in the
 * database, deleting stale ones and adding new ones. Uplink dependencies are synced per device,
 * each time reloading the store, removing saved "UPLINK" links and adding a "connects" link from
 * the dependent device.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.service.tpiservice.dao.SDPCloudDao;
import com.adventnet.me.opmanager.service.tpiservice.dao.SDPOnPremiseDao;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIServiceMapDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceMap;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPDao;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPODDao;
import com.adventnet.me.opmanager.service.tpiservice.relationship.RelationshipData;
import com.adventnet.me.opmanager.service.tpiservice.relationship.RelationshipDataStore;
import com.adventnet.me.opmanager.service.tpiservice.relationship.RelationshipNode;
import com.adventnet.me.opmanager.service.tpiservice.service.SDPODService;
import com.adventnet.me.opmanager.service.tpiservice.service.SDPService;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIServiceFactory;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.opmanager.server.dependencymapping.UnifiedLayer2MapSchedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Class to handle Relationship related syncs for any third party integrations.
 */
public class TPIRelationshipHandler {

    /**
     * Shared instance returned by getInstance; it stays null until the first call.
     */
    static TPIRelationshipHandler handler = null;

    /**
     * Creates the instance on the first call and returns that same instance afterwards, so
     * enabledTPI and current_rel_data are shared by every caller.
     */
    public static TPIRelationshipHandler getInstance(){

        if(handler == null){
            handler = new TPIRelationshipHandler();
            return handler;
        }

        return handler;
    }

    /**
     * Contains the productName & service class name mappings for the TPIs which support relationship sync
     */
    public static final Map<String,String> PRODUCT_NAME_SERVICES =new HashMap<String,String>();

    static{

        // Maps product keys to service class names; "SDPRESTAPI" and "SDPOD" are the same keys
        // that each dispatch in this class compares against enabledTPI.
        PRODUCT_NAME_SERVICES.put("SDPRESTAPI", "com.adventnet.me.opmanager.service.tpiservice.service.SDPService");
        PRODUCT_NAME_SERVICES.put("SDPOD", "com.adventnet.me.opmanager.service.tpiservice.service.SDPODService");

    }

    /**
     * Product key to TPI id for each product whose relationship sync is on. Methods pick a product
     * by comparing their tpiid with these values, so a tpiid that matches neither entry makes them
     * do nothing. The map is replaced on each full sync and filled lazily by the uplink methods
     * when it is empty.
     */
    Map<String,Long> enabledTPI = new HashMap<String,Long>();                      //contains of the relationship supported & enabled TPI
    /**
     * Data from the last syncAllRelationshipData call. "relationshipData" is a list of maps,
     * "moDeviceList" maps a device IP to Properties holding "moid" and "category", and
     * "nonMoDeviceList" is a HashSet of non-MO devices. Store building, the diff and device
     * deletion all read this map.
     */
    Map current_rel_data = new HashMap();                               //current relationship and non-mo data  fetched from Relation map schedular

    /**
     * Method to return the TPIs for which relationship sync enabled
     */
    private Map getAllRelationshipEnabledTPI(){

        List<TPIServiceMap> tpiServiceMapList = new ArrayList<TPIServiceMap>();
        Map<String,Long> tpiMap = new HashMap<String,Long>();

        try {

            //get integrated TPIs mapping details
            tpiServiceMapList = TPIServiceMapDao.getInstance().getAllTPIServiceMappings();

            Iterator<TPIServiceMap> serviceMapIterator = tpiServiceMapList.iterator();
            while (serviceMapIterator.hasNext()) {

                TPIServiceMap map = serviceMapIterator.next();

                String productName = map.getProductName();
                // A mapping whose product has no service, or whose service has no settings, is
                // skipped.
                TPIService service = TPIServiceFactory.getService(productName);
                //check whether relationship sync enabled
                if (service != null && service.getTpiSettings() != null) {

                    //SDPRelationshipSync & OnDemandRelationshipSync properties enable the relationship sync
                    for (TPIProps iter : service.getTpiSettings().getTpiProps()) {

                        // The id is taken from the property row itself, so the stored id is the
                        // one saved with the enabling property.
                        Long tpiID = iter.getTpi_id();
                        String property = iter.getProperty();
                        String value = iter.getValue();

                        // Either flag set to "true", in any letter case, enables the product. If
                        // several rows qualify, the id of the last one wins because put replaces
                        // the value.
                        if(property.equals("SDPRelationshipSync") && value.equalsIgnoreCase("true")){
                            tpiMap.put(productName,tpiID);
                        }
                        if(property.equals("OnDemandRelationshipSync") && value.equalsIgnoreCase("true")){
                            tpiMap.put(productName,tpiID);
                        }
                   }
               }
           }

        }
        catch(Exception e){

            // If an exception occurs while reading mappings, the map keeps whatever was added
            // before it, so only some products may be returned.
            e.printStackTrace();
        }

        // A new map is filled and returned on each call, so a product whose sync was turned
        // off is no longer in it.
        return tpiMap;
    }

    /**
     * Method to pass the relationshipstore object to the respective service
     */
    public void loadRelationshipStore(long tpiID){

        // Builds the product's store from the database and current_rel_data and hands it to that
        // product's service. getDiffData, addAllRelationshipData and the delete helpers then read
        // it back with getRelationshipStore. A tpiID that matches neither enabled product leaves
        // the services' stores unchanged, and a failed build passes null.
        if(enabledTPI.get("SDPRESTAPI")!=null && enabledTPI.get("SDPRESTAPI").equals(tpiID)){
            SDPTPIHandler.getInstance().getService().loadRelationshipStore(setSDPRelationshipStore(tpiID));
        }
        else if(enabledTPI.get("SDPOD")!=null && enabledTPI.get("SDPOD").equals(tpiID)){
            SDPODTPIHandler.getInstance().getService().loadRelationshipStore(setSDPODRelationshipStore(tpiID));
        }
    }




    /**
     * Method to set the SDPRelationshipStore
     */
    public RelationshipDataStore setSDPRelationshipStore(long tpiid) {

        // Stays null when the service is missing or any step throws, and loadRelationshipStore
        // passes that null on.
        RelationshipDataStore store = null;

        try{
            SDPService service = SDPTPIHandler.getInstance().getService();
            // Relationship type map from the DAO. getDiffData translates each input link type
            // through it and skips links whose type has no entry. The uplink methods read the
            // "connects" entry from it.
            HashMap relatiosnhipTypeMap = TPIDao.getInstance().getOPMRelationshipTypeNameForTPI("SDPRESTAPI");

            if(service == null){
                return null;
            }

            // moid to CIID for MO devices already recorded as assets; the loop below extends it
            // with newly created devices.
            HashMap moid_vs_ciid = SDPOnPremiseDao.getInstance().getAssetsinSDPTable(service);
            // Non-MO device name or IP to CIID. MO device IPs are added below, so one map resolves
            // both kinds by name.
            HashMap allDeviceIP_vs_ciid = SDPOnPremiseDao.getInstance().getALLNonMODeviceCIID(tpiid, service);

            HashMap moDeviceList =  (current_rel_data.get("moDeviceList") != null) ? (HashMap) current_rel_data.get("moDeviceList") : null;
            // CIID to the saved device name. L2 entries go in first and MO entries second, so an
            // MO entry replaces an L2 entry with the same CIID.
            HashMap ciid_vs_deviceDetails = new HashMap();

            //L2 devices list returned from DB
            ciid_vs_deviceDetails.putAll(SDPOnPremiseDao.getInstance().getCIIDVsL2Name(tpiid, service));

            //contains MO Devices
            ciid_vs_deviceDetails.putAll(SDPOnPremiseDao.getInstance().getCIIDVsMOIDMap(service));

            //check whether any devices available in Relation record but not in DB, add in SD
            if(moDeviceList!=null && !moDeviceList.isEmpty()){

                // Keys of moDeviceList are device IPs and each value carries the "moid". A device
                // that already has a CIID is mapped by its IP; any other device is created
                // remotely as an unknown device.
                for (Object mo : moDeviceList.keySet()){

                    String moIP = mo.toString();
                    Properties moDetails = (Properties) moDeviceList.get(moIP);
                    String moid = moDetails.get("moid").toString();

                    if(!moid_vs_ciid.isEmpty() && moid_vs_ciid.get(moid)!=null){
                        allDeviceIP_vs_ciid.put(moIP,moid_vs_ciid.get(moid));
                    }
                    else{
                        //Add new device in SD and update DB with new entries

                        long ciid = -1;
                        // A null id means the remote create failed. The device is then left out of
                        // every map, so getDiffData skips its links.
                        String retID =  SDPTPIHandler.getInstance().getService().addUnknownDevice(moIP);

                        if(retID!=null){

                            // A non-numeric id throws here, and the outer catch returns a null
                            // store, discarding everything built so far.
                            ciid = Long.valueOf(retID);

                            // The new CIID goes to the database and to both lookup maps, but not
                            // to ciid_vs_deviceDetails. As a result, addAllRelationshipData, which
                            // needs names from that map, records no mapping for links to this
                            // device from this store.
                            SDPDao.addAssetDetailinDB(Long.valueOf(moid),ciid);
                            moid_vs_ciid.put(moid,ciid);
                            allDeviceIP_vs_ciid.put(moIP,ciid);
                        }
                    }
                }
            }

            store = new RelationshipDataStore(relatiosnhipTypeMap,allDeviceIP_vs_ciid,moid_vs_ciid,ciid_vs_deviceDetails);
        }
        catch(Exception e){

            e.printStackTrace();
        }
        return store;
    }


    /**
     * Method to set the SDPODRelationshipStore
     */
    public RelationshipDataStore setSDPODRelationshipStore(long tpiid){

        // Same steps as setSDPRelationshipStore, using the cloud DAO. The differences: CIIDs are
        // kept as strings, and allDeviceIP_vs_ciid also holds reverse CIID-to-IP entries.
        RelationshipDataStore store = null;
        try {

            SDPODService service = SDPODTPIHandler.getInstance().getService();
            HashMap relatiosnhipTypeMap = TPIDao.getInstance().getOPMRelationshipTypeNameForTPI("SDPOD");

            if (service == null) {
                return null;
            }

            HashMap moid_vs_ciid = SDPCloudDao.getInstance().getMOIDVsCIID(SDPODTPIHandler.getInstance().getService());
            HashMap allDeviceIP_vs_ciid = SDPCloudDao.getInstance().getALLNonMODeviceCIID(tpiid, service);
            // The same L2 map that fills ciid_vs_deviceDetails below is also merged in here, so
            // this map holds entries under both key kinds.
            allDeviceIP_vs_ciid.putAll(SDPCloudDao.getInstance().getCIIDVsL2Name(tpiid, service));

            HashMap moDeviceList = (current_rel_data.get("moDeviceList") != null) ? (HashMap) current_rel_data.get("moDeviceList") : null;

            HashMap ciid_vs_deviceDetails = new HashMap();
            ciid_vs_deviceDetails.putAll(SDPCloudDao.getInstance().getCIIDVsL2Name(tpiid, service));

            ciid_vs_deviceDetails.putAll(SDPCloudDao.getInstance().getCIIDVsMOIDMap(SDPODTPIHandler.getInstance().getService()));

            //check whether any devices available in Relation record but not in DB, add in SD
            if (moDeviceList != null) {

                // Each device that has a CIID gets both an IP-to-CIID entry and a CIID-to-IP
                // entry. An empty list simply adds nothing.
                for (Object mo : moDeviceList.keySet()) {

                    String moIP = mo.toString();
                    Properties moDetails = (Properties) moDeviceList.get(moIP);
                    String moid = moDetails.get("moid").toString();

                    if (!moid_vs_ciid.isEmpty() && moid_vs_ciid.get(moid) != null) {

                        allDeviceIP_vs_ciid.put(moIP, moid_vs_ciid.get(moid));
                        // The reverse entry lets getDiffData turn a moid into its IP: moid_vs_ciid
                        // gives the CIID, and this map gives back the IP that keys moDeviceList.
                        // Example: moid "7" with CIID "301" at IP x gives x→"301" and "301"→x.
                        allDeviceIP_vs_ciid.put(moid_vs_ciid.get(moid), moIP);
                    }
                    else
                    {
                        //Add new device in SD and update DB with new entries

                        String ciid = SDPODTPIHandler.getInstance().getService().addUnknownDevice(moIP);

                        // A null CIID means the remote create failed. The device then gets no
                        // entries, and its links are skipped later.
                        if (ciid != null) {
                            SDPCloudDao.addAssetDetailinDB(Long.valueOf(moid), Long.valueOf(ciid), SDPODTPIHandler.getInstance().getService());

                            moid_vs_ciid.put(moid, ciid);
                            allDeviceIP_vs_ciid.put(moIP, ciid);
                            allDeviceIP_vs_ciid.put(ciid, moIP);
                        }
                    }
                }
            }

            store = new RelationshipDataStore(relatiosnhipTypeMap, allDeviceIP_vs_ciid, moid_vs_ciid, ciid_vs_deviceDetails);
        }
        catch (Exception e) {

            e.printStackTrace();
        }
        return store;

    }

    /**
     * Handle to sync all the data
     * @param currrentData
     * @throws DataAccessException
     * @throws TPIException
     */
    public void syncAllRelationshipData(Map currrentData) throws DataAccessException, TPIException {

        try {

            // Stored before anything else, because the store builders, getDiffData and
            // deleteDeviceSync read this field rather than taking parameters.
            current_rel_data = currrentData;
            // Recomputed on each full sync so that products switched off drop out. An empty result
            // returns before any work, but current_rel_data has already been replaced.
            enabledTPI = getAllRelationshipEnabledTPI();

            if(enabledTPI.isEmpty()){
                return;
            }

            // Null or empty data syncs nothing. Otherwise each enabled product is processed in
            // turn against the same data.
            if(currrentData!=null && !currrentData.isEmpty() ) {

                for (Object key : enabledTPI.keySet()) {

                    long tpiid = Long.valueOf(enabledTPI.get(key).toString());

                    // Non-MO devices are synced first, and only when the set is present and
                    // non-empty. This way their new mapping rows are written before the store
                    // reads the database.
                    if(currrentData.get("nonMoDeviceList")!=null && !((HashSet) currrentData.get("nonMoDeviceList")).isEmpty())
                        syncAllNonMODevices(tpiid,(HashSet) currrentData.get("nonMoDeviceList"));

                    //loading TPI specific relationshipStore with CMDB details
                    loadRelationshipStore(tpiid);

                    //get difference between current data and DB and sync the changes
                    getDiffData(tpiid);

                }
            }
        }
        catch(Exception e){
            // An exception that escapes one product's steps ends the loop, so any later products
            // wait for the next run.
            e.printStackTrace();
        }
    }

    /**
     * Method to identify the data to add/delete
     */
    private void getDiffData(long tpiid) {

        // The diff relies on loadRelationshipStore having just run for this tpiid, because names
        // are turned into CIIDs through the service's store.
        List currentRelData =(List)current_rel_data.get("relationshipData");
        HashMap moDeviceList = current_rel_data.get("moDeviceList") != null ?(HashMap) current_rel_data.get("moDeviceList") : null;
        HashSet nonModeviceList = current_rel_data.get("nonMoDeviceList") !=null?(HashSet) current_rel_data.get("nonMoDeviceList") :  null;
        // Both maps use a [parent, child] list as key and a type name as value. Lists compare by
        // content, so the same pair from either source finds the same entry.
        Map dbMap= getDbMap(tpiid);
        Map inputMap=getInputMap(currentRelData);
        List relModelList = new ArrayList();


        try {

            // With nothing saved and nothing current, there is nothing to add or delete.
            if(inputMap.isEmpty() && dbMap.isEmpty()){
                return;
            }

            if(inputMap.isEmpty() && dbMap.isEmpty()){
                return;
            }
            if(inputMap.isEmpty() && dbMap.isEmpty()){
                return;
            }

            RelationshipDataStore store  = null;

            if(enabledTPI.get("SDPRESTAPI")!=null && enabledTPI.get("SDPRESTAPI").equals(tpiid)){
                store = SDPTPIHandler.getInstance().getService().getRelationshipStore();
            }
            else if(enabledTPI.get("SDPOD")!=null && enabledTPI.get("SDPOD").equals(tpiid)){
                store = SDPODTPIHandler.getInstance().getService().getRelationshipStore();
            }

            // Both maps start as full copies. Pairs found in both sources are removed from both,
            // so toAddList keeps only new links and toDelete keeps only saved links no longer
            // reported. Example: input {[1,2], [1,3]} and database {[1,2], [4,5]} leave [1,3] to
            // add and [4,5] to delete.
            Map toAddList = new HashMap();
            toAddList.putAll(inputMap);

            Map toDelete = new HashMap();
            toDelete.putAll(dbMap);

            //go throgh input data&db data and clear the duplicates from both the data sets
                for(Object key:inputMap.keySet())
                {
                    // Only the pair is compared, not the type, so a link whose type changed
                    // between runs is neither deleted nor added again.
                    if(dbMap.get(key)!=null)
                    {
                        toAddList.remove(key);
                        toDelete.remove(key);
                    }
                }

                /**
                 * DELETE STEP
                 */
                if(!toDelete.isEmpty())
                {
                    for(Object fromTo:toDelete.keySet()){

                        // Keys are [parent, child] lists, built in getDbMap and getInputMap, so
                        // names holding "-" stay whole.
                        List deviceConnection = (List) fromTo;
                        String parentName = deviceConnection.get(0).toString();
                        String childName = deviceConnection.get(1).toString();
                        // Each end is resolved through the name/IP map first and the moid map
                        // second, and the saved names come from ciid_vs_DeviceDetails. The link is
                        // skipped, with nothing deleted, when the parent has no CIID or either
                        // saved name is missing.
                        String parentCIID = ((store.getDeviceIP_vs_ciid().get(parentName) != null) ? store.getDeviceIP_vs_ciid().get(parentName).toString() :
                                (store.getMoid_vs_ciid().get(parentName) != null) ? store.getMoid_vs_ciid().get(parentName).toString() : null);
                        String childCIID = (store.getDeviceIP_vs_ciid().get(childName) != null) ? store.getDeviceIP_vs_ciid().get(childName).toString() :
                                (store.getMoid_vs_ciid().get(childName) != null) ? store.getMoid_vs_ciid().get(childName).toString() : null;
                        String persistedParentName = (store.getCiid_vs_DeviceDetails().get(parentCIID) != null)? store.getCiid_vs_DeviceDetails().get(parentCIID).toString() : null;
                        String persistedChildName = (store.getCiid_vs_DeviceDetails().get(childCIID) != null)? store.getCiid_vs_DeviceDetails().get(childCIID).toString() : null;
                        if(parentCIID==null || parentCIID.isEmpty() || persistedParentName==null || persistedChildName==null){
                            continue;
                        }

                        // -1 means no saved relationship id was found; both the remote deletion
                        // and removal of the table row need a real id.
                        long relId  = -1;

                        // The product whose enabled ID matches tpiid decides which DAO and
                        // service are used.
                        if(enabledTPI.get("SDPRESTAPI")!=null && enabledTPI.get("SDPRESTAPI").equals(tpiid)){
                         // The database row is looked up by the saved names, which can differ from
                         // the parent and child keys of toDelete.
                         relId = SDPOnPremiseDao.getInstance().getRelationshipID(tpiid, persistedParentName, persistedChildName,SDPTPIHandler.getInstance().getService());

                            if(relId!=-1) {
                                SDPTPIHandler.getInstance().getService().deleteRelationship(String.valueOf(relId), parentCIID, "");
                            }
                    	}
                        else if(enabledTPI.get("SDPOD")!=null && enabledTPI.get("SDPOD").equals(tpiid)){
                            relId = SDPCloudDao.getInstance().getRelationshipID(tpiid, persistedParentName, persistedChildName,SDPODTPIHandler.getInstance().getService());

                            if(relId!=-1) {
                                SDPODTPIHandler.getInstance().getService().deleteRelationship(String.valueOf(relId), parentCIID, "");
                            }
                        }

                        // Both ends are offered for device removal even when no relationship id
                        // was found. deleteDeviceSync removes only devices missing from the
                        // current MO and non-MO lists.
                        List deleteDevices = new ArrayList();
                        deleteDevices.add(parentName);
                        deleteDevices.add(childName);
                        deleteDeviceSync(tpiid, deleteDevices);

                        // The table row is removed after the remote call, whether or not that call
                        // succeeded, as long as a relationship id was found.
                        if(enabledTPI.get("SDPRESTAPI")!=null && enabledTPI.get("SDPRESTAPI").equals(tpiid) && relId!=-1){
                            SDPOnPremiseDao.getInstance().deleteSyncFromTable(String.valueOf(relId), SDPTPIHandler.getInstance().getService());
                        }
                        else if(enabledTPI.get("SDPOD")!=null && enabledTPI.get("SDPOD").equals(tpiid) && relId!=-1){
                            SDPCloudDao.getInstance().deleteSyncFromTable(String.valueOf(relId),SDPODTPIHandler.getInstance().getService());
                        }

                    }
                }


            if(!toAddList.isEmpty())
                {
                    // Each new pair becomes a RelationshipData with CIIDs. Pairs that cannot be
                    // resolved are skipped rather than failing the batch.
                    for(Object fromTo: toAddList.keySet()){

                        List deviceConnection = (List) fromTo;
                        String parentName = deviceConnection.get(0).toString();
                        String childName = deviceConnection.get(1).toString();
                        String relType = toAddList.get(fromTo).toString();
                        // 0 and "" mean "not known". Only the SDPOD product fills these, and the
                        // nodes below pass them on unchanged.
                        long childCiTypeID = 0;
                        String parentApiName="";

                        //fetching the child citype id and the parent api name for SDPOD CIs.
                        if(enabledTPI.get("SDPOD")!=null && enabledTPI.get("SDPOD").equals(tpiid)){
                       
                            // A child in the non-MO set gets the "Unknown" CI type. A child known
                            // by moid is traced to its IP through the reverse CIID-to-IP entries
                            // from setSDPODRelationshipStore, and that IP keys moDeviceList to
                            // give its category.
                            if(!nonModeviceList.isEmpty() && nonModeviceList.contains(childName)){
                                childCiTypeID = Long.valueOf(SDPCloudDao.getInstance().getCITypeID("Unknown", SDPODTPIHandler.getInstance().getService()));
                            }
                            else if(moDeviceList!=null && !moDeviceList.isEmpty() && store.getMoid_vs_ciid().get(childName)!=null){
                                String childDeviceIP = store.getDeviceIP_vs_ciid().get(store.getMoid_vs_ciid().get(childName)).toString();

                                Properties moDeviceDetails = (Properties) moDeviceList.get(childDeviceIP);

                                if(moDeviceDetails!=null){

                                    String category = (String) moDeviceDetails.get("category");
                                    childCiTypeID = Long.valueOf(SDPCloudDao.getInstance().getCITypeID(category, SDPODTPIHandler.getInstance().getService())); 
                                }

                            }

                            // The parent gets the API name for "Unknown" or for its category, with
                            // "Desktop" sent as "Workstation". The child type above uses its
                            // category unchanged.
                            if(!nonModeviceList.isEmpty() && nonModeviceList.contains(parentName)){
                                parentApiName = SDPODDao.getInstance().getCIApiName("Unknown");
                            }
                            else if(moDeviceList!=null && !moDeviceList.isEmpty() && store.getMoid_vs_ciid().get(parentName)!=null) {

                                String parentIP = store.getDeviceIP_vs_ciid().get(store.getMoid_vs_ciid().get(parentName)).toString();
                                Properties moDeviceDetails = (Properties) moDeviceList.get(parentIP);

                                String category = moDeviceDetails.getProperty("category");
                                
                                if(category.equals("Desktop")){
                                category = "Workstation";
                               		}

                                parentApiName = SDPODDao.getInstance().getCIApiName(category);
                            }
                        }


                        // Same two-step resolution as in the delete step. The relationship type
                        // comes from the input type through the store's type map.
                        String parentCIID = ((store.getDeviceIP_vs_ciid().get(parentName) != null) ? store.getDeviceIP_vs_ciid().get(parentName).toString() :
                                (store.getMoid_vs_ciid().get(parentName) != null) ? store.getMoid_vs_ciid().get(parentName).toString() : null);
                        String childCIID = (store.getDeviceIP_vs_ciid().get(childName) != null) ? store.getDeviceIP_vs_ciid().get(childName).toString() :
                                (store.getMoid_vs_ciid().get(childName) != null) ? store.getMoid_vs_ciid().get(childName).toString() : null;

                        String relationshipType = (store.getRelatiosnhipTypeMap().get(relType) != null) ? store.getRelatiosnhipTypeMap().get(relType).toString() : null;

                        // A pair with either CIID or the type unresolved is left out. It then gets
                        // no database row and shows up as new again on the next run.
                        if(childCIID==null || parentCIID ==null || relationshipType==null)
                        {
                            continue;
                        }

                        RelationshipNode parentNode = new RelationshipNode(parentCIID,
                                (parentApiName != null) ? parentApiName : null);
                        RelationshipNode childNode = new RelationshipNode(childCIID,
                                (childCiTypeID != 0) ? childCiTypeID : 0L);
                        RelationshipData inputObj = new RelationshipData(parentNode, childNode, relationshipType);
                        relModelList.add(inputObj);

                    }

                    // All resolved pairs are sent as one batch after the loop.
                    addAllRelationshipData(tpiid,relModelList);
                }
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /*
       Method to add the new relationship data to third party integration
     */
    private void addAllRelationshipData(long tpiid, List relModelList) {

        try{

            RelationshipDataStore store = null;
            List successList = null;

            if(enabledTPI.get("SDPRESTAPI")!=null && enabledTPI.get("SDPRESTAPI").equals(tpiid)){

                TPIService service = TPIServiceFactory.getService("SDPRESTAPI");
                // The service returns the relationships it created, each carrying its new rel_id,
                // and only those are recorded.
                successList = ((SDPService)service).addRelationship(relModelList);
                store = service.getRelationshipStore();
            }
            else if(enabledTPI.get("SDPOD")!=null && enabledTPI.get("SDPOD").equals(tpiid)){

                TPIService service = TPIServiceFactory.getService("SDPOD");
                successList = ((SDPODService)service).addRelationship(relModelList);
                store = service.getRelationshipStore();
            }

            // A tpiid that matches neither product, or a failed call, records nothing.
            if(successList == null || store == null){
                return;
            }
            for (Object relObj : successList) {

                // CIIDs are turned back into saved device names. A relationship with an end that
                // has no name in the store is created remotely but not recorded, so getDbMap will
                // not return it.
                if(store.getCiid_vs_DeviceDetails().get(((RelationshipData)relObj).getParent().getId()) ==null || store.getCiid_vs_DeviceDetails().get(((RelationshipData)relObj).getChild().getId()) ==null)
                    continue;

                String parent = store.getCiid_vs_DeviceDetails().get(((RelationshipData)relObj).getParent().getId()).toString();
                String child = store.getCiid_vs_DeviceDetails().get(((RelationshipData)relObj).getChild().getId()).toString();

                if(enabledTPI.get("SDPRESTAPI")!=null && enabledTPI.get("SDPRESTAPI").equals(tpiid)){
                    // Rows are stored under "LAYER2", the kind getDbMap reads back, so the next
                    // diff treats this pair as already existing.
                    SDPOnPremiseDao.getInstance().addTPIRelationshipMapping(tpiid,Long.parseLong(((RelationshipData)relObj).getRel_id()),parent,child,((RelationshipData)relObj).getLinkType(),System.currentTimeMillis(),true,"LAYER2",SDPTPIHandler.getInstance().getService());
                }
                else if(enabledTPI.get("SDPOD")!=null && enabledTPI.get("SDPOD").equals(tpiid)){
                    SDPCloudDao.getInstance().addTPIRelationshipMapping(tpiid,Long.parseLong(((RelationshipData)relObj).getRel_id()),parent,child,((RelationshipData)relObj).getLinkType(),System.currentTimeMillis(),true,"LAYER2",SDPODTPIHandler.getInstance().getService());
                }

            }
        }
        catch (Exception ex) {
            ex.printStackTrace();;
        }

    }


    /*
    Method to delete the data from CMDB only if it connected to nowhere
 */
    private void deleteDeviceSync(long tpiid, List<String> devices) {

        // A device is removed only when it is in neither the current non-MO set nor the keys of
        // moDeviceList, whose keys are device IPs. A missing list counts as not containing the
        // device.
        if(devices==null || devices.isEmpty()){
            return;
        }

        HashSet nonMoList = (HashSet) current_rel_data.get("nonMoDeviceList");
        Map moDeviceList = (Map) current_rel_data.get("moDeviceList");

        for (Object devicename:devices){

            if((nonMoList == null || !nonMoList.contains(devicename)) && (moDeviceList == null || moDeviceList.get(devicename)==null)){

                deleteDeviceSync(tpiid,devicename.toString());
            }
        }
    }

    private void deleteDeviceSync(long tpiid,String deviceName){

        try {

            String retId=null;

            // The on-premise service deletes by name, and the table row is dropped only when the
            // remote call returns an id.
            if (enabledTPI.get("SDPRESTAPI") != null && enabledTPI.get("SDPRESTAPI").equals(tpiid)) {
                retId = SDPTPIHandler.getInstance().getService().deleteUnkownDevice(deviceName);
                if(retId!=null)
                    SDPOnPremiseDao.getInstance().deleteNonMODeviceFromTable(tpiid, deviceName, SDPTPIHandler.getInstance().getService());
            }
            else if (enabledTPI.get("SDPOD") != null && enabledTPI.get("SDPOD").equals(tpiid)) {

                // The cloud service deletes by CIID, found by name in the service's current store,
                // so the store must have been loaded for this run. A name with no CIID is left
                // alone.
                if(SDPODTPIHandler.getInstance().getService().getRelationshipStore().getDeviceIP_vs_ciid()!=null && SDPODTPIHandler.getInstance().getService().getRelationshipStore().getDeviceIP_vs_ciid().get(deviceName)!=null){

                    String ciid = SDPODTPIHandler.getInstance().getService().getRelationshipStore().getDeviceIP_vs_ciid().get(deviceName).toString();

                    if (ciid != null) {
                        retId = SDPODTPIHandler.getInstance().getService().deleteUnkownDevice(Long.parseLong(ciid));
                    }
                    if(retId!=null)
                        SDPCloudDao.getInstance().deleteNonMODeviceFromTable(tpiid, deviceName, SDPODTPIHandler.getInstance().getService());
                }
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method to return the DB entries
     */
    private Map getDbMap(Long tpiID){

        // Returns the saved "LAYER2" links for the product, keyed [parent_device, child_device],
        // with the type name as value. A type missing from the name map is stored as "". A tpiID
        // that matches no product gives an empty map, and a failure gives whatever was read so
        // far.
        Map dbMap = new HashMap();
        String productName = "";

        try {

            List syncedRel = null;

            if(enabledTPI.get("SDPRESTAPI")!=null && enabledTPI.get("SDPRESTAPI").equals(tpiID)){
                productName = "SDPRESTAPI";
                syncedRel = SDPOnPremiseDao.getInstance().getTPIRelationshipData(tpiID, "LAYER2", SDPTPIHandler.getInstance().getService());
            }
            else if(enabledTPI.get("SDPOD")!=null && enabledTPI.get("SDPOD").equals(tpiID)){
                productName = "SDPOD";
                syncedRel = SDPCloudDao.getInstance().getTPIRelationshipData(tpiID, "LAYER2", SDPODTPIHandler.getInstance().getService());
            }

            if(productName==null || syncedRel==null){
                return dbMap;
            }

            Map opmReltypeNames = TPIDao.getInstance().getOPMRelationshipTypeNameForTPI(productName);

            for(Object rel:syncedRel){

                Map relationshipData = (HashMap) rel;
                String parent = (relationshipData.get("parent_device")).toString();
                String child = (relationshipData.get("child_device")).toString();
                String type = (opmReltypeNames.get(relationshipData.get("type"))!= null ? opmReltypeNames.get(relationshipData.get("type")).toString():"");

                // A repeated pair keeps the type of its last row.
                dbMap.put(Arrays.asList(parent, child),type);

            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return dbMap;
    }

    /**
     * Method to return inputMap
     */
    private Map getInputMap(List currentReldata){

        // Each entry has a "parent" JSONObject, a "Child" list of JSONObjects and a "type". A
        // device is identified by its "moid" when present, otherwise by "Name", and one pair is
        // added per child. Example: parent moid 7 with children moid 12 and Name "hub1" of type
        // "connects" gives [7,12] and [7,hub1].
        Map inputMap  = new HashMap();

        try
        {

            for(Object relationship: currentReldata){

                Map relObject = (HashMap) relationship;
                JSONObject parentObj = (JSONObject) relObject.get("parent");
                String parent = parentObj.has("moid")?parentObj.get("moid").toString():parentObj.get("Name").toString();
                List childList = (List) relObject.get("Child");

                String type = relObject.get("type").toString();

                for(Object childDevice: childList){

                    JSONObject childObj = (JSONObject) childDevice;
                    String child = childObj.has("moid")?childObj.get("moid").toString():childObj.get("Name").toString();
                    inputMap.put(Arrays.asList(parent, child),type);
                }
            }
        }
        catch(Exception e){

            // A null list or a malformed entry stops the loop; pairs read before that point are
            // still returned.
            e.printStackTrace();

        }
        return inputMap;

    }



    /**
     * Synchronising all Non MO Devices with the third party integration
     */
    public void syncAllNonMODevices(long tpiid,HashSet currentNonMOList){

        // The service receives the devices already synced for this TPI plus the current set, and
        // returns the devices it synced. Each one's "CIID" and "NAME" is then recorded as an L2
        // device mapping.
        try {

            List successList = new ArrayList();

            if(enabledTPI.get("SDPRESTAPI")!=null && enabledTPI.get("SDPRESTAPI").equals(tpiid)){
                List syncedNonMOdevices = SDPOnPremiseDao.getInstance().getSyncedNonMODevicesForTPI(tpiid, SDPTPIHandler.getInstance().getService());
                successList = SDPTPIHandler.getInstance().getService().syncAllnonMODevices(syncedNonMOdevices,currentNonMOList);
                for(Object details : successList){

                    Map ciidDetails = (Map) details;
                    SDPOnPremiseDao.getInstance().addL2DeviceMapping(tpiid,String.valueOf(ciidDetails.get("CIID")),String.valueOf(ciidDetails.get("NAME")),SDPTPIHandler.getInstance().getService());
                }
            }
            // This is a separate if rather than else-if, so each block runs whenever its own
            // product's id matches.
            if(enabledTPI.get("SDPOD")!=null && enabledTPI.get("SDPOD").equals(tpiid)){

                List syncedNonMOdevices = SDPCloudDao.getInstance().getSyncedNonMODevicesForTPI(tpiid, SDPODTPIHandler.getInstance().getService());
                successList = SDPODTPIHandler.getInstance().getService().syncAllnonMODevices(syncedNonMOdevices,currentNonMOList);
                for(Object details : successList){

                    Map ciidDetails = (Map) details;
                    SDPCloudDao.getInstance().addL2DeviceMapping(tpiid,String.valueOf(ciidDetails.get("CIID")),String.valueOf(ciidDetails.get("NAME")),SDPODTPIHandler.getInstance().getService());
                }
            }

        }
        catch(TPIException e){
            // Only TPIException is caught here. Other exceptions pass to the caller, and in
            // syncAllRelationshipData they end its loop.
            e.printStackTrace();;
        }

    }

    /**
    * Method to sync uplink dependencies in topology to  SD
    * @param tpiId
    */
    public void syncAllUplinkDependencyToTPI(Long tpiId){

        try
        {
            // enabledTPI is filled only when empty, so this reuses the product list from the last
            // full sync if there was one.
            if(enabledTPI.isEmpty()){
                enabledTPI = getAllRelationshipEnabledTPI();
            }


            if(enabledTPI.containsKey("SDPRESTAPI") && enabledTPI.get("SDPRESTAPI").equals(tpiId)){

                // Device names with an uplink dependency are resolved to managed objects one by
                // one. A name that resolves to null fails inside the per-device method, which logs
                // it, and the loop continues.
                List dependencies = SDPDao.getInstance().getAllUDevicesWithUpLinkDependency();

                for(Object device: dependencies){

                    ManagedObject mobj = getManagedObject(device.toString());
                    syncUpLinkDependencyToSDPOP(mobj);
                }

            }
            else if(enabledTPI.containsKey("SDPOD") && enabledTPI.get("SDPOD").equals(tpiId)){

                List dependencies = SDPODDao.getInstance().getAllUDevicesWithUpLinkDependency();

                for(Object device: dependencies){

                    ManagedObject mobj = getManagedObject(device.toString());
                    syncUpLinkDependencyToSDPCloud(mobj);
                }
            }
        }
        catch(Exception e){

            e.printStackTrace();
        }

    }


    /**
     * Method to sync/resync the uplink dependency of a device
     */
    public void syncUplinkDependencyToTPI(ManagedObject moObj,Long tpiId){
        try {

            // Same lazy fill as syncAllUplinkDependencyToTPI, followed by a dispatch on tpiId.
            if(enabledTPI.isEmpty()){
                enabledTPI = getAllRelationshipEnabledTPI();

            }

            if(enabledTPI.get("SDPRESTAPI")!=null && enabledTPI.get("SDPRESTAPI").equals(tpiId)){

                syncUpLinkDependencyToSDPOP(moObj);
            }
            else if(enabledTPI.get("SDPOD")!=null && enabledTPI.get("SDPOD").equals(tpiId)){

                syncUpLinkDependencyToSDPCloud(moObj);
            }

        }
        catch(Exception e){

            e.printStackTrace();
        }

    }

    /**
     * method to sync the uplink dependency to SDP on-premise
     */
    public void syncUpLinkDependencyToSDPOP(ManagedObject moObj){

        try
        {

            // The device's "dependent" property names its uplink device. The link created later
            // has the dependent as parent and this device as child.
            String moID = String.valueOf(moObj.getMoID());
            String dependentMoID="";

            String dependentDevice = moObj.getProperties().getProperty("dependent");
            if(dependentDevice!=null && !dependentDevice.isEmpty()) {
                dependentMoID = String.valueOf(APIUtil.getInstance().getMO(moObj.getProperties().getProperty("dependent")).getMoID());
            }

            if(enabledTPI.isEmpty()){
                enabledTPI = getAllRelationshipEnabledTPI();
            }

            //loading TPI specific relationshipStore with CMDB details
            loadRelationshipStore(SDPTPIHandler.getInstance().getService().getTpiSettings().getId());

            // The store was rebuilt just before this line, using moDeviceList from the last full
            // sync, which can create unknown devices remotely. It is rebuilt only if the
            // on-premise entry in enabledTPI matches the service's settings id.
            RelationshipDataStore store = SDPTPIHandler.getInstance().getService().getRelationshipStore();

            // Existing uplink links for this device are deleted remotely, and their rows are
            // dropped only when the remote call returns an id. This happens before any new link is
            // added, so a changed dependent replaces the old link.
            ArrayList persistedRelationships = SDPOnPremiseDao.getInstance().getAllRelIDforDeviceWithUplink(String.valueOf(moID),SDPTPIHandler.getInstance().getService());

            //check for existing uplink dependency, if yes remove it
            if(!persistedRelationships.isEmpty()) {


                for (Object relDetails : persistedRelationships) {

                    String relId = ((Map) relDetails).get("REL_ID").toString();
                    String parent = ((Map) relDetails).get("PARENT_DEVICE").toString();


                    // The parent is stored as a moid; if it has no CIID, the old link is kept.
                    String parentCIID = (store.getMoid_vs_ciid().get(parent) != null) ? String.valueOf((Object) store.getMoid_vs_ciid().get(parent)) : "";

                    TPIService service = TPIServiceFactory.getService("SDPRESTAPI");

                    if (relId != null && !parentCIID.equals("")) {

                        String responseRelID = ((SDPService) service).deleteRelationship(relId, parentCIID, "");
                        if (responseRelID != null) {
                            SDPOnPremiseDao.getInstance().deleteSyncFromTable(relId, SDPTPIHandler.getInstance().getService());

                        }
                    }

                }
            }


            // A new link needs a dependent device, CIIDs for both moids and a non-empty type map,
            // and it uses the type mapped from "connects". Example: device moid 12 with CIID 405
            // and dependent moid 7 with CIID 301 gives parent 301 and child 405, saved as (7, 12,
            // "UPLINK").
            if(!store.getMoid_vs_ciid().isEmpty() && !store.getRelatiosnhipTypeMap().isEmpty() && !dependentMoID.equals("") && store.getMoid_vs_ciid().get(moID)!=null && store.getMoid_vs_ciid().get(dependentMoID)!=null)
            {

                    RelationshipData relObj = new RelationshipData(
                            new RelationshipNode(store.getMoid_vs_ciid().get(dependentMoID).toString()),
                            new RelationshipNode(store.getMoid_vs_ciid().get(moID).toString()),
                            store.getRelatiosnhipTypeMap().get("connects").toString());


                    TPIService service = TPIServiceFactory.getService("SDPRESTAPI");
                    RelationshipData retData = ((SDPService)service).addRelationship(relObj);

                    if(retData!=null){
                        // Saved under "UPLINK", apart from the "LAYER2" rows, so getDbMap does not
                        // return these and the layer 2 diff does not compare them.
                        SDPOnPremiseDao.getInstance().addTPIRelationshipMapping(enabledTPI.get("SDPRESTAPI"), Long.parseLong(retData.getRel_id()), String.valueOf(dependentMoID), String.valueOf(moID), relObj.getLinkType(), System.currentTimeMillis(), true, "UPLINK", SDPTPIHandler.getInstance().getService());
                    }
            }

        }
        catch(Exception e){

            e.printStackTrace();
        }

    }


    /**
     * method to sync the uplink dependency to SDP cloud
     */
    public void syncUpLinkDependencyToSDPCloud(ManagedObject moObj){

        try
        {

            // A moID of -1 becomes "", so no CIID is found for it and no new link is added.
            String moID = (moObj.getMoID() != -1) ? String.valueOf(moObj.getMoID()) : "";
            String dependentMoID="";
            String dependentDevice = moObj.getProperties().getProperty("dependent");
            ManagedObject dependentMoObj = null;

            if(dependentDevice!=null && !dependentDevice.isEmpty()) {

                // The dependent's managed object is kept because its category decides the parent
                // API name below.
                dependentMoObj = APIUtil.getInstance().getMO(moObj.getProperties().getProperty("dependent"));
                dependentMoID= String.valueOf(dependentMoObj.getMoID());
            }

            if(enabledTPI!=null && enabledTPI.isEmpty()){
                enabledTPI = getAllRelationshipEnabledTPI();
            }

            //loading TPI specific relationshipStore with CMDB details
            loadRelationshipStore(SDPODTPIHandler.getInstance().getService().getTpiSettings().getId());

            // The store can be null if its build failed; both steps below then do nothing.
            RelationshipDataStore store = SDPODTPIHandler.getInstance().getService().getRelationshipStore();
            ArrayList persistedRelationships = SDPCloudDao.getInstance().getAllRelIDforDeviceWithUplink(String.valueOf(moID),SDPODTPIHandler.getInstance().getService());

            //check for existing uplink dependency, if yes remove it
            if(store!=null && !persistedRelationships.isEmpty()) {


                for (Object relDetails : persistedRelationships) {

                    String relId = ((Map) relDetails).get("REL_ID").toString();
                    String parent = ((Map) relDetails).get("PARENT_DEVICE").toString();


                    String parentCIID = (store.getMoid_vs_ciid().get(parent) != null) ? String.valueOf((Object) store.getMoid_vs_ciid().get(parent)) : "";

                    TPIService service = TPIServiceFactory.getService("SDPOD");

                    if (relId != null && !parentCIID.equals("") && parent!=null) {

                        // The parent moid is mapped to a device name, then to a managed object, to
                        // read its category. "Desktop" is looked up as "Workstation", and an empty
                        // API name keeps the old link.
                        ManagedObject parentMO = SDPODTPIHandler.getManagedObject(SDPODDao.getDeviceNameforMoid(parent));

                        //get the CI api name for the parent's category
                        String apiName = SDPCloudDao.getInstance().getCIApiName(parentMO.getProperties().getProperty("category"),SDPODTPIHandler.getInstance().getService());
                        if(parentMO.getProperties().getProperty("category").equals("Desktop")){
                            apiName = SDPCloudDao.getInstance().getCIApiName("Workstation",SDPODTPIHandler.getInstance().getService());
                        }

                        if(!apiName.equals("")) {
                            String responseRelID = ((SDPODService) service).deleteRelationship(relId, parentCIID, apiName);
                            if (responseRelID != null) {
                                SDPCloudDao.getInstance().deleteSyncFromTable(relId,SDPODTPIHandler.getInstance().getService());
                            }
                        }
                    }

                }
            }


            if(store!=null && !store.getMoid_vs_ciid().isEmpty() && !store.getRelatiosnhipTypeMap().isEmpty() && !dependentMoID.equals("") && store.getMoid_vs_ciid().get(moID)!=null && store.getMoid_vs_ciid().get(dependentMoID)!=null)
            {

                // The child's CI type id and the parent's API name come from their categories,
                // each with "Desktop" replaced by "Workstation"; the cloud nodes carry both.
                String childCITypeId = SDPCloudDao.getInstance().getCITypeID(moObj.getProperties().getProperty("category"),SDPODTPIHandler.getInstance().getService()); 
                if(moObj.getProperties().getProperty("category").equals("Desktop")){
                    childCITypeId=SDPCloudDao.getInstance().getCITypeID("Workstation",SDPODTPIHandler.getInstance().getService());
                    }

                String parentApiName = SDPCloudDao.getInstance().getCIApiName(dependentMoObj.getProperties().getProperty("category"),SDPODTPIHandler.getInstance().getService());

                if(dependentMoObj.getProperties().getProperty("category").equals("Desktop")){
                    parentApiName = SDPCloudDao.getInstance().getCIApiName("Workstation",SDPODTPIHandler.getInstance().getService());
                }

                RelationshipData relObj = new RelationshipData(
                        new RelationshipNode(store.getMoid_vs_ciid().get(dependentMoID).toString(),parentApiName),
                        new RelationshipNode(store.getMoid_vs_ciid().get(moID).toString(), Long.valueOf(childCITypeId)),
                        store.getRelatiosnhipTypeMap().get("connects").toString());


                TPIService service = TPIServiceFactory.getService("SDPOD");
                RelationshipData retData = ((SDPODService)service).addRelationship(relObj);

                if(retData!=null){
                    // Recorded under "UPLINK" with the cloud product's TPI id, like the on-premise
                    // method.
                    SDPCloudDao.getInstance().addTPIRelationshipMapping(enabledTPI.get("SDPOD"), Long.parseLong(retData.getRel_id()), dependentMoID, moID, relObj.getLinkType(), System.currentTimeMillis(), true, "UPLINK", SDPODTPIHandler.getInstance().getService());
                }
            }

        }
        catch(Exception e){

            e.printStackTrace();
        }



    }

    /**
     * Method to return managedObject
     * @param objName
     */
    public ManagedObject getManagedObject(String objName){

        // Looks up the object by name through TopoAPI. Returns null when the API is unavailable,
        // the name is unknown or the lookup throws, so callers must handle null.
        ManagedObject obj = null;
        TopoAPI tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");

        try{

            if(tApi != null){
                obj = tApi.getByName(objName);
                if(obj != null){
                    return obj;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Method to delete Relationship from CMDB once MO deleted from OPM
     */
    public void deleteRelationshipSyncForMO(String deviceName) throws Exception {

        // Nothing here catches exceptions, so an unknown device name, whose lookup gives null,
        // raises an exception to the caller.
        ManagedObject mo = getManagedObject(deviceName);
        Long moid = mo.getMoID();

        // Relationships are read only from the on-premise tables, by moid.
        ArrayList relIDList = SDPOnPremiseDao.getInstance().getAllRelIDforDevice(moid.toString(),SDPTPIHandler.getInstance().getService());

        if(relIDList.isEmpty() || relIDList == null){
            return;
        }

        if(enabledTPI.isEmpty()){
            enabledTPI = getAllRelationshipEnabledTPI();
        }

        // For each relationship, the endpoints are offered for device removal and the row is
        // dropped. The relationship itself is not deleted remotely here.
        for(Object relData:relIDList){

            String relId = ((Map) relData).get("REL_ID").toString();
            String parentDevice = ((Map) relData).get("PARENT_DEVICE").toString();
            String childDevice = ((Map) relData).get("CHILD_DEVICE").toString();

            List deleteMapDevices = new ArrayList();
            deleteMapDevices.add(parentDevice);
            deleteMapDevices.add(childDevice);
            // This method handles only the on-premise product; devices are removed only while
            // SDPRESTAPI is enabled.
            if(enabledTPI.get("SDPRESTAPI")!=null) {
                deleteDeviceSync(Long.valueOf(enabledTPI.get("SDPRESTAPI").toString()), deleteMapDevices);
            }

            SDPOnPremiseDao.getInstance().deleteSyncFromTable(relId, SDPTPIHandler.getInstance().getService());
        }
    }

    /**
     * Method to update the relationship sync of a device
     */
    public void updateRelationshipSync(ManagedObject obj,long tpiid){

        try {

            // Unlike the uplink methods, this does not fill enabledTPI, so it does nothing until a
            // full sync or an uplink sync has run.
            if(enabledTPI==null || enabledTPI.isEmpty()){
                return;
            }

            String ipAddress = "";

            // Only an OpManagerObject supplies an IP; other objects keep "" and are matched with
            // that.
            if(obj instanceof OpManagerObject) {
                ipAddress = (((TopoObject) obj).getIpAddress());
            }


            ArrayList relIDList=null;
            Map layer2devices = null;

            if(enabledTPI.get("SDPRESTAPI")!=null && enabledTPI.get("SDPRESTAPI").equals(tpiid)){

                layer2devices = SDPOnPremiseDao.getInstance().getALLNonMODeviceCIID(tpiid, SDPTPIHandler.getInstance().getService());
                relIDList = SDPOnPremiseDao.getInstance().getAllRelIDforDevice(ipAddress,SDPTPIHandler.getInstance().getService());
            }
            else if(enabledTPI.get("SDPOD")!=null && enabledTPI.get("SDPOD").equals(tpiid)){

                layer2devices = SDPCloudDao.getInstance().getALLNonMODeviceCIID(tpiid, SDPODTPIHandler.getInstance().getService());
                relIDList = SDPCloudDao.getInstance().getAllRelIDforDevice(ipAddress,SDPODTPIHandler.getInstance().getService());
            }

           if(relIDList==null || layer2devices==null){
                return;
            }

            // Acts only when the IP belongs to a known non-MO device that has relationships. Rows
            // for those relationships are dropped from the table, not remotely, and the device is
            // then removed.
            if(layer2devices.get(ipAddress)!=null && !relIDList.isEmpty()){

                for(Object relDetails : relIDList){

                    String relId = ((Map) relDetails).get("REL_ID").toString();


                    if(enabledTPI.get("SDPRESTAPI")!=null && enabledTPI.get("SDPRESTAPI").equals(tpiid)){

                        SDPOnPremiseDao.getInstance().deleteSyncFromTable(relId, SDPTPIHandler.getInstance().getService());
                    }
                    else if(enabledTPI.get("SDPOD")!=null && enabledTPI.get("SDPOD").equals(tpiid)){

                        SDPCloudDao.getInstance().deleteSyncFromTable(relId,SDPODTPIHandler.getInstance().getService());
                    }

                }

                deleteDeviceSync(tpiid,ipAddress);
            }

            // Reached whenever both lists were read, even if nothing was removed.
            UnifiedLayer2MapSchedule.getInstance().notifyToTPI();

        }
        catch(Exception e){

            e.printStackTrace();
        }
    }
}
