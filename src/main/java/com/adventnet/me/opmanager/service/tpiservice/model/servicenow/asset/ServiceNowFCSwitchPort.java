package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A port of a Fibre Channel switch and the switch it belongs to.
 */
public class ServiceNowFCSwitchPort extends ServiceNowAssetModel {

    /**
     * This class is built with the default constructor. Each field comes from its setter, and this
     * class puts no field whose setter is not called.
     */
    public void setSpeed(String speed) {
        put("speed", speed);
    }

    /**
     * The port type letter, e.g. "F" or "G".
     */
    public void setPortType(String portType) {
        put("port_type", portType);
    }

    public void setWWNN(String wwnn) {
        put("wwpn", wwnn);
    }

    /**
     * The switch record, by sys_id.
     */
    public void setComputerSysId(String computerSysId) {
        put("computer", computerSysId);
    }
}
