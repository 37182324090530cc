/*
 * Fills a domain controller's CMDB attributes, including RAM and Hard Disk Size, through the
 * inherited put, which skips null, blank and "NA" values.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;

import java.util.Map;

/**
 * A domain controller as a CMDB record.
 */
public class SDPDomainController extends SDPAssetRecord {

    /**
     * There is no serial number parameter, so a Serial Number attribute can come only from
     * additionalProps, which are added last and overwrite same-named fixed values.
     */
    public SDPDomainController(String ipAddress, String dnsName, String sysDescription, String ram, String hardDiskSize, String vendor, String interfaceCount, String uplinkDependency, String monitoringProtocol, String manufacturer, String serviceTag, Map<String, String> additionalProps) {
        put("IP Address", ipAddress);
        put("DNS Name", dnsName);
        put("Description", sysDescription);
        put("RAM", ram);
        put("Hard Disk Size", hardDiskSize);
        put("Vendor", vendor);
        put("Interface Count", interfaceCount);
        put("Uplink Dependency", uplinkDependency);
        put("Monitoring Protocol", monitoringProtocol);
        put("Manufacturer", manufacturer);
        put("Service Tag", serviceTag);
        putAll(additionalProps);
    }
}
