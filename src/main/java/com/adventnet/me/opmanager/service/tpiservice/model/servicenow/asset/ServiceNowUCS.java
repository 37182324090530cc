/*
 * Builds a UCS domain record from manufacturer, model, name and two counts, set directly rather
 * than through putCommon, so no IP address is stored. Chassis and rack units are held in separate
 * lists that are fixed at construction, because there are no setters.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A Cisco UCS domain, with its chassis and rack servers.
 */
public class ServiceNowUCS extends ServiceNowAssetModel {

    private List<ServiceNowUCSChassis> chassisList;
    private List<ServiceNowUCSRackUnit> rackUnits;

    public ServiceNowUCS(String manufacturer, String modelNumber, String dnsName, int chassisCount, int fabricInterconnectCount, List<ServiceNowUCSChassis> chassisList, List<ServiceNowUCSRackUnit> rackUnits) {
        put("manufacturer", manufacturer);
        put("model_number", modelNumber);
        put("fqdn", dnsName);
        // The counts are ints and are stored as numbers. A count of 0 is still stored.
        put("chassis_count", chassisCount);
        put("fabric_interconnect_count", fabricInterconnectCount);
        // A null list becomes an empty one, so neither getter returns null. Each getter returns
        // the live list.
        this.chassisList = chassisList != null ? chassisList : new ArrayList<ServiceNowUCSChassis>();
        this.rackUnits = rackUnits != null ? rackUnits : new ArrayList<ServiceNowUCSRackUnit>();
    }

    public List<ServiceNowUCSChassis> getChassisList() {
        return chassisList;
    }

    public List<ServiceNowUCSRackUnit> getRackUnits() {
        return rackUnits;
    }
}
