/*
 * Polls a wireless controller over SNMP for each rogue access point instance and saves all
 * collected property values in one call at the end. run walks the instance list, and for each
 * instance pollAndFillProperties issues one GET for single-valued OIDs and one GETNEXT for
 * multiple-valued OIDs. Each returned varbind goes through manipulateVarBind into addDataToSave.
 * The two maps are per-thread state shared by these methods: once an instance is dropped for a
 * missing required value, it stays excluded for the rest of the run.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCInstanceDataOID;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDCacheUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDProps;
import com.adventnet.me.opmanager.wireless.utils.WLCPropertyPollOIDs;
import com.adventnet.me.opmanager.wireless.utils.WLCSNMPUtils;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WLCRogueAPDiscoveryThread implements Runnable {

    /**
     * Instances dropped because a non-nullable property came back empty; used as a set (key equals
     * value) so later varbinds for the same instance cannot re-create its entry.
     */
    private Map<String,String> removedInstance = new HashMap<>(); 
    /**
     * Collected properties per instance, keyed by the instance string; handed whole to
     * saveRogueAPDetails once every instance has been polled.
     */
    private Map<String,WLCDiscoverdData> dataToSave = new HashMap<>();
    private List<String> instanceData = new ArrayList<>();
    private ManagedObject wlcManagedObject;
    private WLCSNMPUtils wlcsnmpUtils;
    
    /**
     * The managed object must be an SnmpNode, because pollAndFillProperties casts it to build the
     * SNMP target.
     */
    public WLCRogueAPDiscoveryThread(List<String> instanceData, ManagedObject wlcMO) {
        this.instanceData = instanceData;
        this.wlcManagedObject = wlcMO;
        this.wlcsnmpUtils = WLCSNMPUtils.getInstance();
    }
    

    @Override
    public void run() {
        try {
            long timeStart = System.currentTimeMillis();
            // An exception for any one instance, such as a null SNMP response, leaves this loop
            // and skips the save below, so nothing collected in this run is stored.
            for(String instance : instanceData) {
                pollAndFillProperties(instance);
            }
            OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscoveryThread.run : dataToSave: "+dataToSave, 4);
            WLCTopoUtil.getInstance().saveRogueAPDetails(this.wlcManagedObject.getName(), dataToSave);
            OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscoveryThread.run : Time taken to add object : " + (System.currentTimeMillis() - timeStart) + " for instance count : "+instanceData.size(), 1);
        } catch(Exception e) {
            e.printStackTrace();
        }       
    }
    
    /**
     * macInDecimal is the instance suffix appended to each OID. Results are matched to oidProps by
     * position, so the response arrays are read at every index up to oids.length.
     */
    private void pollAndFillProperties(String macInDecimal) {
        //Process the wlc properties OIDs
        WLCPropertyPollOIDs apPropOIDs = WLCOIDCacheUtils.getInstance().getRogueAPPropOIDs(this.wlcManagedObject.getType());
        WLCInstanceDataOID instanceOID = WLCOIDCacheUtils.getInstance().getRogueAPInstanceOID(this.wlcManagedObject.getType());
        //get the single type oid properties
        List<WLCOIDProps> oidProps = apPropOIDs.getSingleOidProps();
        if (!oidProps.isEmpty()) {
            SnmpTarget target = wlcsnmpUtils.getSnmpTarget((SnmpNode)this.wlcManagedObject);
            // The OID order here must follow oidProps, because result[i] is paired with
            // oidProps.get(i) below.
            String[] oids = WLCOIDCacheUtils.getInstance().getOIDArray(oidProps, macInDecimal, instanceOID.getIndexOIDs());
            target.setObjectIDList(oids);
            OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscoveryThread.pollAndFillProperties : pollAndFillProperties started for " + this.wlcManagedObject.getName() + " for single type OIDS : " + Arrays.toString(oids), 4);
            try {
                SnmpVarBind[] result = target.snmpGetVariableBindings();
                if (result != null) {
                    for (int i = 0; i < oids.length; i++) {
                        manipulateVarBind(result[i], oidProps.get(i), macInDecimal);
                    }
                } else {
                    throw    new RuntimeException("pollAndFillProperties SNMP response is null for single type oids");
                }
            } finally {
                // releaseResources runs for this target even when an exception is thrown above.
                target.releaseResources();
            }
        }
        //get the multiple type oid properties
        oidProps = apPropOIDs.getMultipleOidProps();
        if (!oidProps.isEmpty()) {
            SnmpTarget target = wlcsnmpUtils.getSnmpTarget((SnmpNode)this.wlcManagedObject);
            // Plain string concatenation with no separator, so each configured OID must already
            // end where the instance suffix belongs.
            String[] oids = new String[oidProps.size()];
            for (int i = 0; i < oidProps.size(); i++) {
                oids[i] = oidProps.get(i).getOID() + macInDecimal;
            }
            target.setObjectIDList(oids);
            OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscoveryThread.pollAndFillProperties  : pollAndFillProperties" + " started for " + this.wlcManagedObject.getName() + " for multiple type OIDS : " + Arrays.toString(oids), 4);
            try {
                // GETNEXT returns the variable following each requested OID rather than the OID
                // itself.
                SnmpVarBind[] result = target.snmpGetNextVariableBindings();
                if (result != null) {
                    for (int i = 0; i < oids.length; i++) {
                        manipulateVarBind(result[i], oidProps.get(i), macInDecimal);
                    }
                } else {
                    throw    new RuntimeException("pollAndFillProperties SNMP response is null for multiple type oids");
                }
            } finally {
                target.releaseResources();
            }
        }
    }
    
    /**
     * Converts the varbind to a string using the property's settings, then records it for the
     * instance.
     */
    private void manipulateVarBind(SnmpVarBind varbind, WLCOIDProps oidProps, String instance) {
        String value = wlcsnmpUtils.convertVarBind(varbind, oidProps);
        addDataToSave(value, oidProps, instance);
    }
   
     /**
      * Skips instances already removed. A null or literal "NULL" value removes the instance only
      * when the property's nullable flag is "false"; otherwise it is stored, and a null becomes
      * the string "null" through the concatenation below.
      */
     private void addDataToSave(Object valueToSave, WLCOIDProps oidProps, String instance) {
        if (this.removedInstance.containsKey(instance)) {
                return;
        }
        if (valueToSave == null || valueToSave.equals("NULL")) {
            if(oidProps.getNullable().equals("false")) {
                removeInsFormDataToSave(instance);
                return;
            }
        }

        // The instance's entry is created on its first stored property.
        WLCDiscoverdData discoveredClientData = this.dataToSave.get(instance);
        if (discoveredClientData == null) {
            discoveredClientData = new WLCDiscoverdData(instance);
        }
        discoveredClientData.put(oidProps.getPropertyName(), valueToSave + "");
        this.dataToSave.put(instance, discoveredClientData);
    }
     
     /**
      * Discards whatever was already collected for the instance and marks it, so properties polled
      * after this one are ignored by addDataToSave.
      */
     private void removeInsFormDataToSave(String instance) {
        OpManagerLogger.WIRELESS_OUT.log("DiscoveryThread : removeInsFormDataToSave: instance "+instance, 4);
        this.dataToSave.remove(instance);
        this.removedInstance.put(instance, instance);
     }
         
    
}
