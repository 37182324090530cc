package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A device of a category that has no CMDB class of its own.
 */
public class ServiceNowGeneralAsset extends ServiceNowAssetModel {

    /**
     * Only the address and name are put. putCommon is not used, so this class puts no
     * manufacturer, serial or description.
     */
    public ServiceNowGeneralAsset(String ipAddress, String dnsName) {
        put("ip_address", ipAddress);
        put("fqdn", dnsName);
    }
}
