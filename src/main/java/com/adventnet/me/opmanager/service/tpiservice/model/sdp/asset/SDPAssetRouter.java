/*
 * Fills a router's CMDB attributes, the common device ones plus VLAN count, location, contact
 * person, end of sale date and login details, each through the inherited put, which skips null,
 * blank and "NA" values.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;

import java.util.Map;

/**
 * A router as a CMDB record.
 */
public class SDPAssetRouter extends SDPAssetRecord {

    /**
     * Attributes reach the record's XML in the order of these calls; custom fields come last, so a
     * custom field named like a fixed one, such as "Location", overwrites that value in place.
     */
    public SDPAssetRouter(String ipAddress, String dnsName, String sysDescription, String vendor, String interfaceCount, String uplinkDependency, String monitoringProtocol, String serviceTag, String serialNumber, String noOfVlan, String sysLocation, String contactPerson, String eosDate, String loginDetails, String manufacturer, Map<String, String> additionalProps) {
        put("IP Address", ipAddress);
        put("DNS Name", dnsName);
        put("Description", sysDescription);
        put("Vendor", vendor);
        put("Interface Count", interfaceCount);
        put("Uplink Dependency", uplinkDependency);
        put("Monitoring Protocol", monitoringProtocol);
        put("Service Tag", serviceTag);
        put("Serial Number", serialNumber);
        put("Number of VLANs", noOfVlan);
        put("Location", sysLocation);
        put("Contact Person", contactPerson);
        put("End of Sale Date", eosDate);
        put("Login Details", loginDetails);
        put("Manufacturer", manufacturer);
        putAll(additionalProps);
    }
}
