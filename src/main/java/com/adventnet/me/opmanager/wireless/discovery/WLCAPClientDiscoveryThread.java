/*
 * For one access point, picks the client OID templates by type, then polls every client instance
 * in the batch on the controller: an SNMP GET for the single value properties and a GETNEXT for
 * the multiple value ones. Each returned binding is converted and merged into dataToSave under its
 * instance, unless a required value is missing, which drops that instance. The two maps are shared
 * across all instances of the batch and are only read back by saveAPClientDetails after the loop.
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Polls the client properties of a batch of client instances of one access point on its
 * controller over SNMP, then saves everything collected for the access point in a single call at
 * the end.
 */
class WLCAPClientDiscoveryThread implements Runnable {

    /**
     * Used as a set of dropped instances; it keeps a later property from recreating an entry that
     * addDataToSave already removed.
     */
    private Map<String, String> removedInstance = new HashMap<>();
    /**
     * Keyed by the instance suffix; it is not cleared in run, so it holds every instance polled by
     * this object.
     */
    private Map<String, WLCDiscoverdData> dataToSave = new HashMap<>();
    private List<String> instanceData;
    private ManagedObject wlcManagedObject;
    private String apName;
    private WLCSNMPUtils wlcsnmpUtils;

    public WLCAPClientDiscoveryThread(List<String> instanceData, ManagedObject wlcMo, String apName) {
        this.instanceData = instanceData;
        this.wlcManagedObject = wlcMo;
        this.apName = apName;
        this.wlcsnmpUtils = WLCSNMPUtils.getInstance();
    }

    @Override
    public void run() {
        try {
            long timeStart = System.currentTimeMillis();
            // The client templates are chosen by the access point's type where it is known, as the
            // client instances were walked; else by the controller's.
            String deviceType = wlcManagedObject.getType();
            Properties apProps = WLCTopoUtil.getInstance().getAPMoProperties(apName);
            if (apProps != null && apProps.getProperty("TYPE") != null) {
                deviceType = apProps.getProperty("TYPE");
            }
            WLCPropertyPollOIDs clientPropOIDs = WLCOIDCacheUtils.getInstance().getClientPropOIDs(deviceType);
            WLCInstanceDataOID instanceOID = WLCOIDCacheUtils.getInstance().getClientInstanceOID(deviceType);
            // A null SNMP response throws out of this loop into the catch below, so
            // saveAPClientDetails is skipped and nothing of the batch is saved.
            for (String instance : instanceData) {
                pollAndFillProperties(instance, clientPropOIDs, instanceOID);
            }
            OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscoveryThread.run : dataToSave: " + dataToSave, 4);
            WLCTopoUtil.getInstance().saveAPClientDetails(apName, dataToSave);
            OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscoveryThread.run : Time taken to save clients of " + apName + " : "
                    + (System.currentTimeMillis() - timeStart) + " for instance count : " + instanceData.size(), 1);
        } catch (Exception e) {
            OpManagerLogger.WIRELESS_ERR.fail("WLCAPClientDiscoveryThread : Exception while polling clients of " + apName, e);
        }
    }

    private void pollAndFillProperties(String instance, WLCPropertyPollOIDs clientPropOIDs, WLCInstanceDataOID instanceOID) {
        List<WLCOIDProps> oidProps = clientPropOIDs.getSingleOidProps();
        if (!oidProps.isEmpty()) {
            // The cast throws ClassCastException for a managed object that is not an SnmpNode; run
            // catches it like any other failure.
            SnmpTarget target = wlcsnmpUtils.getSnmpTarget((SnmpNode) wlcManagedObject);
            String[] oids = WLCOIDCacheUtils.getInstance().getOIDArray(oidProps, instance, instanceOID.getIndexOIDs());
            target.setObjectIDList(oids);
            OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscoveryThread.pollAndFillProperties : single type OIDS : " + Arrays.toString(oids), 4);
            // Binding i is paired with oidProps.get(i), so this relies on the response keeping the
            // request order.
            SnmpVarBind[] result = target.snmpGetVariableBindings();
            target.releaseResources();
            if (result == null) {
                throw new RuntimeException("pollAndFillProperties SNMP response is null for single type oids of " + wlcManagedObject.getName());
            }
            // Bounded by both lengths: with 5 OIDs and 3 bindings only the first 3 properties are
            // stored, and the other 2 are not treated as missing, so the instance is not dropped.
            for (int i = 0; i < oids.length && i < result.length; i++) {
                addDataToSave(wlcsnmpUtils.convertVarBind(result[i], oidProps.get(i)), oidProps.get(i), instance);
            }
        }
        oidProps = clientPropOIDs.getMultipleOidProps();
        if (!oidProps.isEmpty()) {
            SnmpTarget target = wlcsnmpUtils.getSnmpTarget((SnmpNode) wlcManagedObject);
            String[] oids = new String[oidProps.size()];
            for (int i = 0; i < oidProps.size(); i++) {
                // The instance is appended straight to the base OID, and the GETNEXT below returns
                // the value of the first object after that OID, not of the OID itself.
                oids[i] = oidProps.get(i).getOID() + instance;
            }
            target.setObjectIDList(oids);
            OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscoveryThread.pollAndFillProperties : multiple type OIDS : " + Arrays.toString(oids), 4);
            SnmpVarBind[] result = target.snmpGetNextVariableBindings();
            target.releaseResources();
            if (result == null) {
                throw new RuntimeException("pollAndFillProperties SNMP response is null for multiple type oids of " + wlcManagedObject.getName());
            }
            for (int i = 0; i < oids.length && i < result.length; i++) {
                addDataToSave(wlcsnmpUtils.convertVarBind(result[i], oidProps.get(i)), oidProps.get(i), instance);
            }
        }
    }

    /**
     * A missing value, or "NULL", drops the whole instance when the property is not nullable; once
     * dropped, later values of the instance are ignored.
     */
    private void addDataToSave(String valueToSave, WLCOIDProps oidProps, String instance) {
        if (removedInstance.containsKey(instance)) {
            return;
        }
        // Only the exact string "false" makes a property required; a null or any other nullable
        // setting keeps missing values.
        if ((valueToSave == null || valueToSave.equals("NULL")) && "false".equals(oidProps.getNullable())) {
            // Also discards any properties already stored for the instance by earlier bindings.
            dataToSave.remove(instance);
            removedInstance.put(instance, instance);
            return;
        }
        WLCDiscoverdData discoveredClientData = dataToSave.get(instance);
        if (discoveredClientData == null) {
            discoveredClientData = new WLCDiscoverdData(instance);
            dataToSave.put(instance, discoveredClientData);
        }
        // Appending "" turns a null value of a nullable property into the text "null"; a repeated
        // property name overwrites the earlier value.
        discoveredClientData.put(oidProps.getPropertyName(), valueToSave + "");
    }
}
