/*
 * Reads the DevicePackagePopulator table and sorts each row whose ISPOPULATED flag is false into
 * one of eight lists by its FILETYPE code. It then imports those files from the devicepackage
 * folder on a background thread. After each import that reports success, the row's ISPOPULATED
 * flag is set to true, so the file is left out of the lists the next time they are loaded. On a
 * fresh start with server role 2, rows from six of the lists are marked populated without
 * importing anything. The lists are filled when the runnable is constructed, so they are loaded
 * before run() reads them.
 */
package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCConstants;
import com.adventnet.me.opmanager.wireless.utils.WLCTemplatePopulator;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.monitor.MonitorHandler;
import com.me.opmanager.server.util.DeviceSnapShotDialsHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the pending file names per file type as instance state, shared between the loader and the
 * import steps run on the worker thread.
 */
public class DevicePackagePopulator {
    
    /**
     * Each list holds FILENAME values of unpopulated rows whose FILETYPE matched the code in the
     * field of the same kind below.
     */
    private List<String>dtToPopulate;
    private List<String>custdtToPopulate;
    private List<String> monitorsToPopulate;
    private List<String>dtToMonitorsToPopulate;
    private List<String>priorityMonitorsToPopulate;
    private List<String>vendorDOFiles;
    private List<String>storageModelGraphsList;
    private List<String>restAPIGraphsList;
    /**
     * FILETYPE codes compared against each row: 1, 2, 3, 4, 5, 10, 20 and 30; a row with any other
     * code goes into no list and is never imported here.
     */
    private int deviceTemplates=1;
    private int monitors=2;
    private int custDeviceTemplate=3;
    private int dtMonitors=4;
    private int priorityMonitors=5;
    private int vendors=10;
    private int storageModelGraphs=20;
    private int restApiGraphs=30;
    /**
     * Folder that every pending file name is resolved against, by appending the platform separator
     * and the FILENAME value.
     */
    private String devicePackPath=FileConstants.CONF_DIR + "devicepackage";
    
    /**
     * Builds new empty lists before loading, so each call discards whatever an earlier call
     * collected.
     */
    private void initialize(){        
        dtToPopulate=new ArrayList();
        custdtToPopulate=new ArrayList();
        monitorsToPopulate=new ArrayList();
        dtToMonitorsToPopulate=new ArrayList();
        dtToMonitorsToPopulate=new ArrayList();
        priorityMonitorsToPopulate=new ArrayList();
        vendorDOFiles=new ArrayList();
        storageModelGraphsList=new ArrayList();
        restAPIGraphsList=new ArrayList();
        loadFilesListToPopulate();
	// A failure to initialise the template sync utility is only logged, so the file lists loaded
	// above are still used.
	try{
	    SyncDeviceTemplateUtil.getInstance().init();
        }catch(Exception dtE){
            OpManagerLogger.printErr(2, "Error : Unable to initialize DT Sync Props", dtE);
            dtE.printStackTrace();
        }
    }
    
    /**
     * Returns quietly when the table read yields null or no rows, leaving every list empty and
     * making run() a no-op apart from the fixed steps.
     */
    public void loadFilesListToPopulate(){
        try{
            DataObject dObj=getDevicePackDetails();
            if(dObj==null || dObj.isEmpty()){
                return;
            }
            // Iterates only rows of the DevicePackagePopulator table from the fetched object.
            Iterator itr=dObj.getRows("DevicePackagePopulator");
            while(itr.hasNext()){
                Row dpRow=(Row)itr.next();
                String fileName=(String)dpRow.get("FILENAME");
                Boolean populated=(Boolean)dpRow.get("ISPOPULATED");
                Integer fileType=(Integer)dpRow.get("FILETYPE");
                // Unboxing happens here and below, so a row with a null ISPOPULATED or FILETYPE
                // throws; the catch then ends the scan and later rows stay out of the lists.
                if(!populated){
                    // Example: a row with FILETYPE 10 and ISPOPULATED false lands in
                    // vendorDOFiles; FILETYPE 7 matches no branch and is dropped.
                    if(fileType.intValue()==deviceTemplates){
                        dtToPopulate.add(fileName);
                    }else if(fileType.intValue() == monitors){
                        monitorsToPopulate.add(fileName);
                    }else if(fileType.intValue() == custDeviceTemplate){
                        custdtToPopulate.add(fileName);
                    }else if(fileType.intValue() == dtMonitors){
                        dtToMonitorsToPopulate.add(fileName);
                    }else if(fileType.intValue() == priorityMonitors){
                        priorityMonitorsToPopulate.add(fileName);
                    }else if(fileType.intValue() == vendors){
                        vendorDOFiles.add(fileName);
                    }else if(fileType.intValue() == storageModelGraphs){
                        storageModelGraphsList.add(fileName);
                    }
                     else if(fileType.intValue() == restApiGraphs){
                        restAPIGraphsList.add(fileName);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Selects every column of the whole table; any failure is printed and null is returned, which
     * the loader treats as nothing to populate.
     */
    private DataObject getDevicePackDetails(){
        DataObject dObj=null;
        try{
            SelectQuery sq=new SelectQueryImpl(new Table("DevicePackagePopulator"));
            sq.addSelectColumn(new Column("DevicePackagePopulator","*"));
            dObj=DataAccess.get(sq);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return dObj;
    }
 
    /**
     * Returns at once; the constructor of the runnable runs on the calling thread, so the table
     * read finishes before the worker thread starts.
     */
    public void populate() {
        new Thread(new PopulateDTAndMonitors()).start();
    }
    
    class PopulateDTAndMonitors implements Runnable
    {
        /**
         * Loads the pending lists at construction time so run() sees a complete snapshot.
         */
        public PopulateDTAndMonitors()
        {
            initialize();
        }
        public void run(){
            try{
               // On a fresh start with server role 2, the pending rows are only flagged as
               // populated and no file is read or imported.
               if (NmsUtil.isFreshStart() && NmsUtil.getServerRole() == 2) {
                    for (String fileName : dtToPopulate) {
                        updateDevicePackagePopulator(fileName, true);
                    }
                    for (String fileName : monitorsToPopulate) {
                        updateDevicePackagePopulator(fileName, true);
                    }
                    for (String fileName : custdtToPopulate) {
                        updateDevicePackagePopulator(fileName, true);
                    }
                    for (String fileName : priorityMonitorsToPopulate) {
                        updateDevicePackagePopulator(fileName, true);
                    }
                    // Set in both branches, after priority monitors are either flagged or
                    // imported.
                    MonitorHandler.getInstance().isPriorityMonitorsImported = true;
                    for (String fileName : storageModelGraphsList) {
                        updateDevicePackagePopulator(fileName, true);
                    }
                    for (String fileName : restAPIGraphsList) {
                        updateDevicePackagePopulator(fileName, true);
                   }
                    // Skips everything below, including the OID refresh, dial setup and auto sync
                    // start.
                    return;
               } else {
                    // Templates are imported before monitors, and default monitor association runs
                    // after both, on the data just written.
                    populateDeviceTemplates();
                    populateCustomDeviceTemplates();
                    populateMonitors();
                    MonitorHandler.getInstance().associateDefaultMonitorsToTemplate();
                    // Refreshed after templates and monitors are in place, before vendors, storage
                    // graphs, WLC templates and REST API graphs.
                    DBServer.filterList.refreshOIDData();
                    MonitorHandler.getInstance().isPriorityMonitorsImported = true;
                    populateVendors();
                    populateStorageModelGraphs();
                    populateWLCTemplates();
                    populateRestApiGraphs();
                    DeviceSnapShotDialsHandler.getInstance().setDialProps();
                    // Auto sync is started only when NmsUtil.isOPM or NmsUtil.isOPMPLUS is true.
                    if (NmsUtil.isOPM || NmsUtil.isOPMPLUS) {
                        SyncDeviceTemplateTask.getInstance().startAutoSyncprocess();
                    }
                }
            }catch(Exception ex){
                    ex.printStackTrace();
            }
        }
    }
    
    /**
     * A file that is absent from disk is skipped and its row keeps ISPOPULATED false; a failed
     * import is only logged, so both remain pending for the next load.
     */
    private void populateDeviceTemplates() throws Exception{
        OpManagerLogger.printLog(1,"DevicePackagePopulator DeviceTemplate files to be populated :::: " + dtToPopulate);
        for(String fileName : dtToPopulate){
            File file=new File(devicePackPath+File.separator+fileName);
            if (!file.exists()){
                continue;
            }
            // Standard templates pass Boolean.FALSE as the second argument, while the custom
            // template pass passes Boolean.TRUE.
            ImportDeviceTemplate xmlImport=new ImportDeviceTemplate("xml",Boolean.FALSE);
            boolean populated=xmlImport.importDT(fileName);
            if(populated){
                OpManagerLogger.printLog(1,"DevicePackagePopulator DeviceTemplate file populated successfully  :::: " + fileName);
                updateDevicePackagePopulator(fileName, populated);
            }else{
                OpManagerLogger.printLog(1,"DevicePackagePopulator DeviceTemplate file population failed  :::: " + fileName);
            }
        }
    }
    
    /**
     * Same flow as populateDeviceTemplates, differing only in the flag given to
     * ImportDeviceTemplate.
     */
    private void populateCustomDeviceTemplates() throws Exception{
        OpManagerLogger.printLog(1,"DevicePackagePopulator DeviceTemplate files to be populated :::: " + custdtToPopulate);
        for(String fileName : custdtToPopulate){
            File file=new File(devicePackPath+File.separator+fileName);
            if (!file.exists()){
                continue;
            }
            ImportDeviceTemplate xmlImport=new ImportDeviceTemplate("xml",Boolean.TRUE);
            boolean populated=xmlImport.importDT(fileName);
            if(populated){
                OpManagerLogger.printLog(1,"DevicePackagePopulator DeviceTemplate file populated successfully  :::: " + fileName);
                updateDevicePackagePopulator(fileName, populated);
            }else{
                OpManagerLogger.printLog(1,"DevicePackagePopulator DeviceTemplate file population failed  :::: " + fileName);
            }
        }
    }
    
    /**
     * Runs three passes in order: plain monitors, device type to monitor files, then priority
     * monitors, each with its own ImportMonitors instance.
     */
    private void populateMonitors() throws Exception{
        for(String fileName : monitorsToPopulate){
            File file=new File(devicePackPath+File.separator+fileName);
            if (!file.exists()){
                continue;
            }
            ImportMonitors monitors=new ImportMonitors();
            boolean populated=monitors.addMonitors(fileName);
            if(populated){
                OpManagerLogger.printLog(1,"DevicePackagePopulator Monitor file populated successfully  :::: " + fileName);
                updateDevicePackagePopulator(fileName, populated);
            }else{
                OpManagerLogger.printLog(1,"DevicePackagePopulator Monitor file population failed  :::: " + fileName);
            }
        }
        for(String fileName : dtToMonitorsToPopulate){
            File file=new File(devicePackPath+File.separator+fileName);
            if (!file.exists()){
                continue;
            }
            ImportMonitors monitors=new ImportMonitors();
            boolean populated=monitors.addMonitors(fileName);
            if(populated){
                OpManagerLogger.printLog(1,"DevicePackagePopulator DeviceType To Monitor file populated successfully  :::: " + fileName);
                updateDevicePackagePopulator(fileName, populated);
            }else{
                OpManagerLogger.printLog(1,"DevicePackagePopulator DeviceType To Monitor file population failed  :::: " + fileName);
            }
        }
        for(String fileName : priorityMonitorsToPopulate){
            File file=new File(devicePackPath+File.separator+fileName);
            if (!file.exists()){
                continue;
            }
            ImportMonitors monitors=new ImportMonitors();
            // Priority files go through addPriorityMonitors instead of addMonitors.
            boolean populated=monitors.addPriorityMonitors(fileName);
            if(populated){
                OpManagerLogger.printLog(1,"DevicePackagePopulator priority Monitor file populated successfully  :::: " + fileName);
                updateDevicePackagePopulator(fileName, populated);
            }else{
                OpManagerLogger.printLog(1,"DevicePackagePopulator priority Monitor file population failed  :::: " + fileName);
            }
        }
    }
    
    /**
     * Sets ISPOPULATED on every row whose FILENAME equals fileName exactly, so rows sharing a name
     * are flagged together regardless of their FILETYPE.
     */
    private void updateDevicePackagePopulator(String fileName,boolean status) throws Exception{
        UpdateQuery dpUpRow=new UpdateQueryImpl("DevicePackagePopulator");
        dpUpRow.setUpdateColumn("ISPOPULATED", status);
        Criteria crit=new Criteria(new Column("DevicePackagePopulator","FILENAME"),fileName,QueryConstants.EQUAL);
        dpUpRow.setCriteria(crit);
        DataAccess.update(dpUpRow);
    }
    /**
     * Imports vendor files of FILETYPE 10, flagging a row only when addAndUpdateVendorDetails
     * returns true.
     */
    private void populateVendors() throws Exception
    {
        for(String fileName : vendorDOFiles){
            File file=new File(devicePackPath+File.separator+fileName);
            if (!file.exists()){
                continue;
            }
            ImportVendorDetails vendorIns=new ImportVendorDetails("xml");
            boolean populated=vendorIns.addAndUpdateVendorDetails(fileName);
            if(populated){
                OpManagerLogger.printLog(1,"DevicePackagePopulator VendorDetails file populated successfully  :::: " + fileName);
                updateDevicePackagePopulator(fileName, populated);
            }else{
                OpManagerLogger.printLog(1,"DevicePackagePopulator VendorDetails file population failed  :::: " + fileName);
            }
        }
    }
    /**
     * Uses the single StorageModelGraphHandler instance for all FILETYPE 20 files; missing files
     * are skipped and left pending.
     */
    private void populateStorageModelGraphs() throws Exception
    {
        StorageModelGraphHandler smgh = StorageModelGraphHandler.getInstance();
        for(String fileName : storageModelGraphsList){
            File file=new File(devicePackPath+File.separator+fileName);
            if (!file.exists()){
                continue;
            }
            boolean populated=smgh.addStroageModelToGraphs(fileName);
            if(populated){
                OpManagerLogger.printLog(1, "DevicePackagePopulator VendorDetails file populated successfully  :::: " + fileName);
                updateDevicePackagePopulator(fileName, populated);
            }else{
                OpManagerLogger.printLog(1,"DevicePackagePopulator VendorDetails file population failed  :::: " + fileName);
            }
        }
    }
    /**
     * Unlike the other steps, this one is not driven by the table; it runs only when
     * WLCConstants.POPULATE_WLC_TEMPLATE is true.
     */
    private void populateWLCTemplates() throws Exception
    {
        WLCTemplatePopulator wlcTemplatePopulator = WLCTemplatePopulator.getInstance();
        if(WLCConstants.POPULATE_WLC_TEMPLATE){
            String fileName = "WLCTemplates.xml";
            // The file is looked up in the conf DO directory, not in the devicepackage folder.
            File file=new File(FileConstants.CONF_DO_DIR+File.separator+fileName);
            if (!file.exists()){
                return;
            }
            boolean populated=wlcTemplatePopulator.populateWLCTemplates(fileName);
            if(populated){
                OpManagerLogger.printLog(1, "DevicePackagePopulator WLCTemplates file populated successfully  :::: " + fileName);
            }else{
                OpManagerLogger.printLog(1, "DevicePackagePopulator WLCTemplates file population failed  :::: " + fileName);
            }
            // Called whether the import succeeded or failed, once the file exists.
            wlcTemplatePopulator.updateWLCTemplatePopulator();
        }
    }
    
    /**
     * Imports FILETYPE 30 files with addRestApiMonitors, flagging a row only on success.
     */
    private void populateRestApiGraphs() throws Exception{
       for(String fileName : restAPIGraphsList){
            File file=new File(devicePackPath+File.separator+fileName);
            if (!file.exists()){
                continue;
            }
            ImportMonitors monitors=new ImportMonitors();
            boolean populated=monitors.addRestApiMonitors(fileName);
            if(populated){
                OpManagerLogger.printLog(1,"DevicePackagePopulator RestApi Monitor file populated successfully  :::: " + fileName);
                updateDevicePackagePopulator(fileName, populated);
            }else{
                OpManagerLogger.printLog(1,"DevicePackagePopulator RestApi Monitor file population failed  :::: " + fileName);
            }
        }
    }
}
