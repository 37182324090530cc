/*
 * Discovers the access points behind one wireless LAN controller on a worker thread. For each
 * instance suffix, it reads properties from the controller by SNMP. It then does one of three
 * things: refreshes an access point this controller already owns, moves one held by its HA partner
 * over to this controller, or creates a new access-point object and polls its SSIDs. run drives
 * the flow and loads apPropOIDs first, which pollAndFillProperties depends on. Moving an access
 * point rewrites its report server, writes an audit entry, retargets its polled data and repeats
 * SSID and client discovery. A shared access-point count in WLCAPDiscovery caps how many new
 * objects get created.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.topoobject.WLCAPDetails;
import com.adventnet.me.opmanager.wireless.utils.WLCDBUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDCacheUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDProps;
import com.adventnet.me.opmanager.wireless.utils.WLCPropertyPollOIDs;
import com.adventnet.me.opmanager.wireless.utils.WLCSNMPUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCThreadDispatcher;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Runnable that handles one batch of access-point instances for one controller, stopping the batch
 * early when the shared count cap applies.
 */
public class WLCAPDiscoveryThread implements Runnable {
    /**
     * Instance suffixes of the controller's access points, appended to every property OID when
     * polling and stored as MACINDECIMAL on new objects; the empty list here is replaced by the
     * constructor's argument.
     */
    private List<String> instanceData = new ArrayList<String>();
    private ManagedObject wlcManagedObject;
    private String apTemplateName;
    /**
     * Loaded at the start of run from the OID cache for apTemplateName and null before that, so
     * pollAndFillProperties only works once run has set it.
     */
    private WLCPropertyPollOIDs apPropOIDs;
    private WLCSNMPUtils wlcsnmpUtils;

    public WLCAPDiscoveryThread(final List<String> instanceData, final ManagedObject wlcMo, final String apTemplateName) {
        this.instanceData = instanceData;
        this.wlcManagedObject = wlcMo;
        this.apTemplateName = apTemplateName;
        wlcsnmpUtils = WLCSNMPUtils.getInstance();
    }

    @Override public void run() {
        try{
            apPropOIDs = WLCOIDCacheUtils.getInstance().getAPPropOIDs(apTemplateName);
            for(String instance : instanceData){
                // Once the cap is reached and updates are off, the whole batch stops, even for
                // access points that already exist; with updates on, existing ones are still
                // refreshed and only new creations are stopped by the later check.
                if(WLCAPDiscovery.isAPMaxCountReached() && !WLCAPDiscovery.isUpdateEnabled()) {
                    OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryThread.run : Maximum count reached for Access points", 1);
                    break;
                }
                final long timeStart = System.currentTimeMillis();
                final Properties apProperties = new Properties();
                // Fills APNAME, IPADDRESS and the other template properties the controller answers
                // for this instance; a property stays absent when its polled value was null.
                pollAndFillProperties(apProperties, instance);

                final String displayName = apProperties.getProperty("APNAME");
                final String ipAddress = apProperties.getProperty("IPADDRESS");
                final WLCTopoUtil wlcTopoUtil = WLCTopoUtil.getInstance();
                // First check: an object for this instance under this same controller is refreshed
                // with the new properties, its polls are brought forward, and nothing new is
                // created.
                String existingAPMoName = wlcTopoUtil.getAPMoNameIfExist(instance, wlcManagedObject.getName());
                boolean discover = true; 
                
                if(existingAPMoName != null){
                   
                        wlcTopoUtil.updateAPProperties(existingAPMoName, apProperties);
                        refreshAPStatisticsAndClient(existingAPMoName, instance);
                        OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryThread.run : Managedobject already exists for IPAddress: " + ipAddress +", MOName: " + existingAPMoName+ ", DisplayName: " + displayName, 1);
                        discover = false;
                    
                }
                if(discover){
                    // Second check looks the instance up regardless of controller, to catch an
                    // access point already held by another controller.
                    existingAPMoName = WLCTopoUtil.getInstance().getAPMoNameIfExist(instance);
                    if(existingAPMoName==null){
                    // Another object with the same IP address also blocks creation; when neither
                    // match is found and the cap is full, the loop ends for every remaining
                    // instance.
                    boolean isAPIPExist = WLCTopoUtil.getInstance().isAPIPExist(ipAddress);
                    if(isAPIPExist){
                        OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryThread.run : Managedobject already exists for IPAddress: " + ipAddress +", instance: " + instance + ", AP DisplayName: " + displayName + ", WLC moName" + wlcManagedObject.getName(), 1);
                        discover=false;
                    }else if(WLCAPDiscovery.isAPMaxCountReached()){
                        OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryThread.run : Maximum count reached for Access points", 1);
                        break;
                    }
                    }else if(existingAPMoName != null){
                        OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryThread.run : Managedobject already exists for instance: " + instance + ", AP DisplayName: " + displayName + " for apmoname: "+ existingAPMoName +", Discovered WLC moName" + wlcManagedObject.getName(), 1);
                        //this AP is discovered by then DETACHED lwa or cap 
                        //made it as ATTACHED LWA or CAP.
                        //set ReportServer for AP to LWA or CAP
                        discover=false;
                        // This controller's HA data decides whether the access point may be taken
                        // over; without a cache entry the instance is skipped, with discover
                        // already false.
                        DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(wlcManagedObject.getName());
                        if(deviceCache==null){
                            OpManagerLogger.WIRELESS_ERR.log("WLCAPDiscoveryThread.run : Not able to get device cache for wlcmoname: " + wlcManagedObject.getName() + ", for AP MOName: " + existingAPMoName + ", for AP DisplayName: " + displayName, 1);
                            continue;
                        }
                        //for standalone WLC no need to proceed.
                        if(deviceCache.getIsHAPair() && deviceCache.getHAMode()!=2){
                        String pairedWLCMOName = null;
                        // The partner is whichever of primary or secondary is not this
                        // controller's MoID; if this controller matches neither, pairedWLCMOName
                        // stays null and the instance is skipped.
                        if(deviceCache.getHAPrimaryMoID().equals(wlcManagedObject.getMoID())){
                            Long secondaryMOID = deviceCache.getHASecondaryMoID();
                            pairedWLCMOName = MODBUtil.getInstance().getMONameForId(secondaryMOID);
                        }else if(deviceCache.getHASecondaryMoID().equals(wlcManagedObject.getMoID())){
                            Long primaryMOID = deviceCache.getHAPrimaryMoID();
                            pairedWLCMOName = MODBUtil.getInstance().getMONameForId(primaryMOID);
                        }
                        if(pairedWLCMOName==null){
                            OpManagerLogger.WIRELESS_ERR.log("WLCAPDiscoveryThread.run : Not able to get Paired device moname: "+ ipAddress +", MOName: " + existingAPMoName + ", DisplayName: " + displayName, 1);
                            continue;
                        }
                        // Only an access point found under the partner is moved; one under any
                        // other controller is logged and left alone.
                        existingAPMoName = wlcTopoUtil.getAPMoNameIfExist(instance, pairedWLCMOName);
                        if(existingAPMoName != null){
                            OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryThread.run : AP Managedobject already exists with paired device: " + pairedWLCMOName + ", AP MOName: " + existingAPMoName+ ", DisplayName: " + displayName, 1);
                            //Report server needs to modify when AP is moved.
                            boolean updated = wlcTopoUtil.updateReportServer(existingAPMoName, wlcManagedObject.getName());
                            if(updated){
                                OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryThread.run : report server changed for AP MONAME " + existingAPMoName + " to wlc moname  = " +wlcManagedObject.getName() + ", from " + pairedWLCMOName, 1);
                                //Audit comes here
                                final Properties auditProps = new Properties();
                                final Map auditOperations = OpManagerServerUtil.auditOperations;
                                auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.hamonitoring.apInventoryMovement")+"");
                                auditProps.put("TIME",System.currentTimeMillis()+"");
                                auditProps.put("USERNAME","System");
                                auditProps.put("MOID",MODBUtil.getInstance().getMoID(existingAPMoName)+"");
                                auditProps.put("LEVEL",3);
                                String wlcNameBeforeMovement = MODBUtil.getInstance().getDisplayName(pairedWLCMOName);
                                String wlcNameAfterMovement = wlcManagedObject.getDisplayName(); 
                                Object[] args = new Object[] {
                                        wlcNameBeforeMovement, wlcNameAfterMovement
                                      };
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.hamonitoring.apInventoryMovement"), args));
                                
                                // A failed host-name lookup falls back to the text localhost, so
                                // the audit entry is still written.
                                try {
                                    auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
                                } catch (Exception ex) {
                                    auditProps.put("CLIENTADDRESS", "localhost");
                                }
                                AuditUtil.getInstance().auditEntry(auditProps);
                                
                                //Polled data needs to follow the AP to its new report server.
                              updatePolledData(existingAPMoName, wlcManagedObject.getName());
                              
                              // SSIDs, and clients when enabled, are polled again now that the
                              // access point reports to this controller.
                              rediscoverySSIDAndClients(existingAPMoName,instance);
                            }
                            wlcTopoUtil.updateAPProperties(existingAPMoName, apProperties);
                            
                        }else{
                            OpManagerLogger.WIRELESS_ERR.log("WLCAPDiscoveryThread.run : Access Point is associated with another WLC device which is not in this pair: "+ ipAddress +", APMOName: " + existingAPMoName + ", DisplayName: " + displayName, 1);
                        }
                        } 
                    }
                  }
                if(discover){
                    final String moName = getAccessPointName(instance);
                    // Counted before the object is built, so the cap checks on the following
                    // instances already include this creation.
                    WLCAPDiscovery.increamentAndGetAPCount();
                    apProperties.setProperty("OBJECTTYPE", "APObject");
                    OpManagerLogger.WIRELESS_OUT.log("WirelessAPDiscovery.run : MO not available : " + moName, 4);
                    // NAME, REPORTSERVER, MACINDECIMAL and APTEMPLATE tie the new object to this
                    // controller, instance and template, and createAndSaveAPMO receives them
                    // together with the polled values.
                    apProperties.setProperty("NAME", moName);
                    apProperties.setProperty("REPORTSERVER", wlcManagedObject.getName());
                    apProperties.setProperty("MACINDECIMAL", instance); 
                    apProperties.setProperty("APTEMPLATE",apTemplateName);
                    WLCTopoUtil.getInstance().createAndSaveAPMO(wlcManagedObject.getName(), apProperties);
                    final WLCAPSSIDDiscovery ssidDiscovery = new WLCAPSSIDDiscovery(moName, instance);
                    ssidDiscovery.pollAndStoreData();
                    OpManagerLogger.WIRELESS_OUT.log("WirelessAPDiscovery.run : Time taken to add object : " + (System.currentTimeMillis() - timeStart)+ ", AP Properties : " + apProperties, 4);
                }
            }
        }
        catch(Exception e){
            // Any exception ends the whole batch, not just the current instance, because the catch
            // sits outside the loop.
            e.printStackTrace();
        }
    }

    /**
     * Repeats SSID polling for a moved access point, then starts client discovery if the access
     * point is set up for it.
     */
    private void rediscoverySSIDAndClients(String apMoName, String instance){
        final WLCAPSSIDDiscovery ssidDiscovery = new WLCAPSSIDDiscovery(apMoName, instance);
        ssidDiscovery.pollAndStoreData();

        final WLCAPDetails apDetails = WLCDBUtils.getAPDetails(apMoName);
        // Client discovery starts only for access points whose stored details mark them as added
        // for advanced monitoring.
        final boolean advanceMonitoringEnabled = Boolean.valueOf(apDetails.getOpmObjectAdded());
        if(advanceMonitoringEnabled){
            WLCThreadDispatcher.getInstance().initateAPClientDiscovery(apMoName, instance);
        }
    }
    
    /**
     * Points every poll of the access point at the new controller and brings most of them forward
     * to run in one minute.
     */
    private void updatePolledData(String apName, String wlcMOName){
        try{
            final PollAPI pollAPI = (PollAPI) OpManagerServerUtil.getAPI("PollAPI");
            // One minute ahead: 60,000 ms added to now, so a call at time T sets the next poll to
            // T + 60000.
            final long scheduleTime = System.currentTimeMillis() + 1 * 60 * 1000l;
            final Vector pdKeys = pollAPI.getPollsForAgent(apName);
                for(int j=0; j < pdKeys.size(); j++){
                    final String pdName = (String)pdKeys.elementAt(j);
                    final PolledData pd = pollAPI.getPolledData(pdName);
                    if(pd != null){
                                // WLCAPSSIDStats keeps its own schedule, but every poll, that one
                                // included, moves to the new reporting server.
                                if(!pd.getName().equals("WLCAPSSIDStats")){
                                    pd.setTimeVal(scheduleTime);
                                }
                                pd.setReportingServer(wlcMOName);
                                pollAPI.modifyPoll(pd, false);
                    }
                }
        }catch(Exception exc){
            exc.printStackTrace();
        }
        
    }
    
    /**
     * Brings every poll of an existing access point forward to one minute from now, then starts
     * client discovery when advanced monitoring is on.
     */
    private void refreshAPStatisticsAndClient(String apMoName, String instance){
        final PollAPI pollAPI = (PollAPI) OpManagerServerUtil.getAPI("PollAPI");
        final long scheduleTime = System.currentTimeMillis() + 1 * 60 * 1000l;
        try {
            final Vector pdKeys = pollAPI.getPollsForAgent(apMoName);
                for(int j=0; j < pdKeys.size(); j++){
                    final String pdName = (String)pdKeys.elementAt(j);
                    final PolledData pd = pollAPI.getPolledData(pdName);
                    if(pd != null){
                                pd.setTimeVal(scheduleTime);
                                pollAPI.modifyPoll(pd, false);
                    }
                }
        } catch (Exception exc) {
            exc.printStackTrace();
        } 
        final WLCAPDetails apDetails = WLCDBUtils.getAPDetails(apMoName);
        final boolean advanceMonitoringEnabled = Boolean.valueOf(apDetails.getOpmObjectAdded());
        if(advanceMonitoringEnabled){
            WLCThreadDispatcher.getInstance().initateAPClientDiscovery(apMoName, instance);
        }
    }
    
    /**
     * Drops the first character of the instance, because replaceFirst reads "." as a regex
     * matching any one character; for controller wlc1 and instance .0.26.1 the name is
     * ap-wlc1-0.26.1.
     */
    private String getAccessPointName(final String instance){
        return getAccessPointNamePrefix() +  wlcManagedObject.getName() + "-" + instance.replaceFirst(".", "");
    }
    
    /**
     * Public and static so the prefix can be read without an instance.
     */
    public static String getAccessPointNamePrefix(){
        return "ap-";
    }

    @SuppressWarnings("unchecked")
    private void pollAndFillProperties(final Properties apProps, final String macInDecimal) {
        // Single-valued properties are fetched together in one SNMP GET on the controller.
        List<WLCOIDProps> oidProps = apPropOIDs.getSingleOidProps();
        if(!oidProps.isEmpty()){
            final SnmpTarget target = wlcsnmpUtils.getSnmpTarget((SnmpNode)wlcManagedObject);
            final String[] oids = new String[oidProps.size()];
            for(int i = 0; i < oidProps.size(); i++){
                // Each OID gets the instance appended, so oids[i] and result[i] line up with
                // oidProps index i for the conversion below.
                oids[i] = oidProps.get(i).getOID()+macInDecimal;
            }
            target.setObjectIDList(oids);
            final SnmpVarBind[] result = target.snmpGetVariableBindings();
            if(result != null){
                for(int i=0; i<oids.length;i++){
                    final String value = wlcsnmpUtils.convertVarBind(result[i], oidProps.get(i));
                    // Values converted to null or to the text NULL are skipped, which leaves the
                    // property unset.
                    if(value != null && !value.equals("NULL")){
                        apProps.put(oidProps.get(i).getPropertyName(), NmsUtil.removeUnwantedChars(value));
                    }
                }
            }
            // Released after the GET, whether or not a result came back.
            target.releaseResources();
        }
        // Multi-valued properties are walked one at a time, each with its own target, and
        // collected into a comma-separated list.
        oidProps = apPropOIDs.getMultipleOidProps();
        for(int j = 0; j < oidProps.size(); j++){
            SnmpTarget target = wlcsnmpUtils.getSnmpTarget((SnmpNode)wlcManagedObject);
            final String oid = oidProps.get(j).getOID()+macInDecimal;
            target.setObjectID(oid);
            String comaSeparatedVal = "";
            boolean isInSubTree = true;
            do{
                // Each GETBULK asks for up to four rows; with one OID set, every row holds its
                // binding at column 0.
                target.setMaxRepetitions(4);
                final SnmpVarBind[][] varBinds = target.snmpGetBulkVariableBindings();
                if(varBinds != null && target.getErrorCode() == 0){
                    SnmpVarBind lastVarBind = varBinds[varBinds.length -1][0];
                    // A nonzero error index on the last binding ends the walk after keeping the
                    // in-subtree rows.
                    if(lastVarBind.getErrindex() == 0){
                        SnmpOID lastOID = varBinds[varBinds.length -1][0].getObjectID();
                        // If even the last row is inside the subtree, every row is, so all are
                        // kept and the next request starts from that last OID. For example, six
                        // entries under the OID fill a first batch of four, then two are kept from
                        // the second batch before the walk ends.
                        if(SnmpTarget.isInSubTree(new SnmpOID(oid), lastOID)){
                            for(int i=0; i< varBinds.length;i++){
                                comaSeparatedVal = comaSeparatedVal + varBinds[i][0].getVariable().toString() + ",";
                            }
                            target.setObjectID(lastOID.toString());
                        }else{
                            // This batch crossed the end of the subtree, so rows are kept only up
                            // to the first one outside it.
                            for(int i=0; i< varBinds.length;i++){
                                if(SnmpTarget.isInSubTree(new SnmpOID(oid), varBinds[i][0].getObjectID())){
                                    comaSeparatedVal = comaSeparatedVal + varBinds[i][0].getVariable().toString() + ",";
                                }else{
                                    isInSubTree = false;
                                    break;
                                }
                            }
                        }
                    }else{
                        for(int i=0; i< varBinds.length;i++){
                            if(SnmpTarget.isInSubTree(new SnmpOID(oid), varBinds[i][0].getObjectID())){
                                comaSeparatedVal = comaSeparatedVal + varBinds[i][0].getVariable().toString() + ",";
                            }else{
                                isInSubTree = false;
                                break;
                            }
                        }
                        // Set again so the walk stops even when every row was inside the subtree.
                        isInSubTree = false;
                    }
                }else{
                    // A failed request ends the walk and keeps whatever values were collected
                    // before it.
                    OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryThread.pollAndFillProperties :  multiple oidtype property: Return 1." + comaSeparatedVal +" .Error : " + target.getErrorString(), 4);
                    // Stop walking on a failed request instead of retrying forever
                    isInSubTree = false;
                    break;
                }
            }while(isInSubTree);
            if(!isInSubTree){
                // The regex .$ removes the final character, the trailing comma, so "a,b," becomes
                // "a,b".
                apProps.put(oidProps.get(j).getPropertyName(), comaSeparatedVal.replaceFirst(".$","")); // Remove last coma
            }
            // Each multi-valued property's target is released before the next property gets a new
            // one.
            target.releaseResources();
        }
    }

}
