/*
 * Builds a Fibre Channel switch record: the shared fields plus the switch WWN stored under "wwnn".
 * Its ports are held in a separate list rather than among the record's fields.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A Fibre Channel switch, with its ports.
 */
public class ServiceNowFCSwitch extends ServiceNowAssetModel {

    private List<ServiceNowFCSwitchPort> ports;

    public ServiceNowFCSwitch(String manufacturer, String dnsName, String serialNumber, String modelNumber, String description, String ipAddress, String wwn, List<ServiceNowFCSwitchPort> ports) {
        // The service tag slot of putCommon gets null, because a switch is built without one.
        putCommon(ipAddress, manufacturer, dnsName, modelNumber, null, description, serialNumber);
        put("wwnn", wwn);
        // A null list becomes an empty one, so getPorts never returns null.
        this.ports = ports != null ? ports : new ArrayList<ServiceNowFCSwitchPort>();
    }

    public List<ServiceNowFCSwitchPort> getPorts() {
        return ports;
    }
}
