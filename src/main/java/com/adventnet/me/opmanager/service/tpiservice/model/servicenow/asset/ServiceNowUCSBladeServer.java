/*
 * Fills a blade server record through the inherited put, one setter per field name; the core and
 * adaptor counts arrive as strings, not numbers.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A UCS blade server and the chassis it sits in.
 */
public class ServiceNowUCSBladeServer extends ServiceNowAssetModel {

    public void setModelNumber(String modelNumber) {
        put("model_number", modelNumber);
    }

    public void setCpuCoreCount(String cores) {
        put("cpu_core_count", cores);
    }

    public void setBladeSerialNumber(String serial) {
        // Writes the generic serial_number key, the same key the rack unit model uses for its
        // serial, rather than a blade-specific one.
        put("serial_number", serial);
    }

    public void setNumberOfAdaptors(String adaptors) {
        put("adaptor_count", adaptors);
    }

    /**
     * The chassis record, by sys_id.
     */
    public void setUcsChassis(String ucsChassis) {
        put("ucs_chassis", ucsChassis);
    }
}
