package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A UCS rack server and the UCS domain it belongs to.
 */
public class ServiceNowUCSRackUnit extends ServiceNowAssetModel {

    /**
     * The counts and memory are primitives here, so these values can never be null, unlike the
     * chassis counts.
     */
    public void setNumberOfCores(int cores) {
        put("cpu_core_count", cores);
    }

    public void setNumberOfAdaptors(int adaptors) {
        put("adaptor_count", adaptors);
    }

    public void setModelNumber(String modelNumber) {
        put("model_number", modelNumber);
    }

    public void setRackSerial(String serial) {
        put("serial_number", serial);
    }

    /**
     * The total memory is a long, stored as "ram".
     */
    public void setTotalMemory(long totalMemory) {
        put("ram", totalMemory);
    }

    /**
     * The UCS domain record, by sys_id.
     */
    public void setUcsEquipment(String ucsEquipment) {
        put("ucs_equipment", ucsEquipment);
    }
}
