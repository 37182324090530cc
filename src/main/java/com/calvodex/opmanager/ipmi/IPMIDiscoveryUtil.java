package com.calvodex.opmanager.ipmi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores a newly added IPMI device: its IPMIToMOMapping row, its REST API credential, its
 * managed servers, and its place in the daily inventory schedule.
 */
public class IPMIDiscoveryUtil {

    /**
     * paramsMap holds moName, vendor, type, category, ipmiVType, uniqueValueType and
     * credentialName; ipmiProps the details read over the REST API, used only when isRestAPI.
     * Returns a map with "ErrorMessage" when the device could not be stored.
     */
    public Map<String, Object> addIPMIDetails(Long moid, Map<String, String> paramsMap, Map<String, Object> ipmiProps, boolean isRestAPI, boolean isRediscovery) {
        Map<String, Object> result = new HashMap<>();
        String moName = paramsMap.get("moName");
        try {
            DataObject mapDO = DataAccess.get("IPMIToMOMapping", new Criteria(new Column("IPMIToMOMapping", "IPMI_MOID"), moid, QueryConstants.EQUAL));
            // Calling this again for a moid updates the row found for it instead of adding a
            // second one. Rediscovery therefore keeps one mapping row per moid.
            Row row = mapDO.isEmpty() ? new Row("IPMIToMOMapping") : mapDO.getFirstRow("IPMIToMOMapping");
            row.set("IPMI_MOID", moid);
            row.set("Vendor", paramsMap.get("vendor"));
            row.set("UniqueValueType", paramsMap.get("uniqueValueType"));
            if (mapDO.isEmpty()) {
                mapDO.addRow(row);
                DataAccess.add(mapDO);
            } else {
                mapDO.updateRow(row);
                DataAccess.update(mapDO);
            }
            // The credential and managed servers are stored only for REST API devices. Without a
            // credentialName, the credential step is skipped but the managed servers are still
            // stored.
            if (isRestAPI) {
                String credentialName = paramsMap.get("credentialName");
                if (credentialName != null) {
                    updateRestAPICredentialMap(moid, credentialName);
                }
                IPMIDiscoveryHandler.getInstance().storeManagedServers(moid, ipmiProps);
            }
            // Only a first add creates an IPMIScheduler for the device; a rediscovery creates
            // none.
            if (!isRediscovery) {
                new IPMIScheduler(moName, paramsMap.get("type"), paramsMap.get("ipmiVType"));
            }
            // moid and moName are put only after every step succeeds, so a failed call returns a
            // map holding ErrorMessage alone.
            result.put("moid", moid);
            result.put("moName", moName);
        } catch (Exception ex) {
            // A failure after the mapping row is written does not remove that row.
            HardwareLogger.error("IPMIDiscoveryUtil :: addIPMIDetails : Exception while adding IPMI details of " + moName + " - " + ex.getMessage(), ex);
            result.put("ErrorMessage", NmsUtil.GetString("webclient.ipmonitoring.add.failed") + " : " + moName);
        }
        return result;
    }

    /**
     * Maps the named REST API credential to the device, replacing the one mapped before.
     */
    public void updateRestAPICredentialMap(Long moid, String credentialName) {
        try {
            Object credentialId = RESTAPIUtil.getInstance().getRESTAPICredentialDetails(credentialName).get("credentialId");
            // An unknown name is logged and returns early, leaving any credential mapped before in
            // place.
            if (credentialId == null) {
                HardwareLogger.critical("IPMIDiscoveryUtil :: updateRestAPICredentialMap : No REST API credential named " + credentialName);
                return;
            }
            // credentialId must be a Long; any other type throws ClassCastException, which the
            // catch only logs.
            RESTAPIUtil.getInstance().addRESTAPICredentialMap(moid, (Long) credentialId);
        } catch (Exception ex) {
            HardwareLogger.error("IPMIDiscoveryUtil :: updateRestAPICredentialMap : Exception while mapping " + credentialName + " to " + moid + " - " + ex.getMessage(), ex);
        }
    }
}
