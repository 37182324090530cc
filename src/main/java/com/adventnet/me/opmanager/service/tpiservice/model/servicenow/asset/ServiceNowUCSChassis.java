/*
 * Describes a chassis as counts and ids written through the inherited put, plus a list of blade
 * server models held beside those fields and not stored through put. The counts are Integer
 * objects, so a null count is passed on unchanged.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A UCS chassis, with its blade servers and the UCS domain it belongs to.
 */
public class ServiceNowUCSChassis extends ServiceNowAssetModel {

    /**
     * Never null: it starts empty, and setServers swaps a null argument for a new empty list.
     */
    private List<ServiceNowUCSBladeServer> servers = new ArrayList<ServiceNowUCSBladeServer>();

    public void setNoOfIOModules(Integer count) {
        put("io_module_count", count);
    }

    public void setNoOfFans(Integer count) {
        put("fan_count", count);
    }

    public void setNoOfPSU(Integer count) {
        put("psu_count", count);
    }

    public void setNoOfServers(Integer count) {
        put("server_count", count);
    }

    public void setChassisId(String chassisId) {
        put("chassis_id", chassisId);
    }

    /**
     * The UCS domain record, by sys_id.
     */
    public void setUcsEquipment(String ucsEquipment) {
        put("ucs_equipment", ucsEquipment);
    }

    /**
     * Returns the live list, so blades added to it by a caller belong to this chassis.
     */
    public List<ServiceNowUCSBladeServer> getServers() {
        return servers;
    }

    /**
     * Keeps the caller's list itself, not a copy, so the caller's later changes show through
     * getServers.
     */
    public void setServers(List<ServiceNowUCSBladeServer> servers) {
        this.servers = servers != null ? servers : new ArrayList<ServiceNowUCSBladeServer>();
    }
}
