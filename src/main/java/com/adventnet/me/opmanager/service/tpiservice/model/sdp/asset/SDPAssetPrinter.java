/*
 * Fills a printer's CMDB attributes through the inherited put, which skips null, blank and "NA"
 * values; the put order is the order the attributes appear in the record's XML.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;

import java.util.Map;

/**
 * A printer as a CMDB record.
 */
public class SDPAssetPrinter extends SDPAssetRecord {

    /**
     * Here the serial number comes before the service tag, the reverse of the firewall's parameter
     * order, so callers must pass them this way; custom fields go in last and override same-named
     * fixed ones.
     */
    public SDPAssetPrinter(String ipAddress, String dnsName, String sysDescription, String vendor, String interfaceCount, String uplinkDependency, String monitoringProtocol, String serialNumber, String serviceTag, String manufacturer, Map<String, String> additionalProps) {
        put("IP Address", ipAddress);
        put("DNS Name", dnsName);
        put("Description", sysDescription);
        put("Vendor", vendor);
        put("Interface Count", interfaceCount);
        put("Uplink Dependency", uplinkDependency);
        put("Monitoring Protocol", monitoringProtocol);
        put("Serial Number", serialNumber);
        put("Service Tag", serviceTag);
        put("Manufacturer", manufacturer);
        putAll(additionalProps);
    }
}
