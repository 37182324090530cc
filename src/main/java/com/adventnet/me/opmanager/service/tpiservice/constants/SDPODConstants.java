package com.adventnet.me.opmanager.service.tpiservice.constants;

import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODCIField;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cloud service desk side of the integration: its data centres, the OAuth account servers
 * of each, the CMDB fields of each device category, the CI type that a category's type inherits
 * from, the virtual server types, and the fields read from the import history.
 */
public class SDPODConstants {

    /**
     * Data centre shown to the user to its domain.
     */
    public static final Map<String, String> DOMAIN_MAP;

    /**
     * Domain to the OAuth account server of that data centre.
     */
    public static final Map<String, String> ACCOUNTS_URL_MAP;

    /**
     * Device category (or virtual type) to the class of its CMDB fields.
     */
    public static final Map<String, String> CI_CLASS_MAP;

    /**
     * Device category to the CI type (plural name) that its own CI type inherits from.
     */
    public static final Map<String, String> CI_HEIRARCHY;

    /**
     * The virtual server types, each synced as a CI type under Server.
     */
    public static final String[] SDPOD_SERVERTYPES = {"VMware-Host", "VMware-VM", "VMware-vCenter", "HyperV-Host", "HyperV-VM", "Xen-Host", "Xen-VM", "Nutanix-Cluster", "Nutanix-Host", "Nutanix-VM"};

    /**
     * The fields read for each entry of the import history.
     */
    public static final String[] SDPOD_FIELDS_REQUIRED = {"file_name", "entity_id", "operation", "response_status", "job_id"};

    static {
        // Insertion order is kept, so DOMAIN_MAP iterates United States first, then Europe, India,
        // Australia, China and Japan.
        Map<String, String> domains = new LinkedHashMap<String, String>();
        domains.put("United States", "com");
        domains.put("Europe", "eu");
        domains.put("India", "in");
        domains.put("Australia", "com.au");
        domains.put("China", "com.cn");
        domains.put("Japan", "jp");
        DOMAIN_MAP = Collections.unmodifiableMap(domains);

        Map<String, String> accounts = new HashMap<String, String>();
        for (String domain : domains.values()) {
            // "com" adds no label. Other domains add their own name with dots turned into dashes,
            // so "com.au" adds the label "com-au" before the base host.
            accounts.put(domain, "https://accounts." + (domain.equals("com") ? "" : domain.replace('.', '-') + ".") + "vendor.example");
        }
        ACCOUNTS_URL_MAP = Collections.unmodifiableMap(accounts);

        // Class names are stored as strings, so renaming or moving these nested classes changes
        // the values.
        String common = SDPODCIField.class.getName();
        String computer = SDPODCIField.Computer.class.getName();
        Map<String, String> classes = new HashMap<String, String>();
        // Categories without fields of their own use the common class. The Xen types are here too,
        // although they are listed among the server types.
        for (String category : new String[] {"Router", "Switch", "Firewall", "Printer", "UPS", "Storage", "FCSwitch", "RAID", "TapeLibrary", "WirelessAccessPoint", "WirelessLANController", "Wireless", "LoadBalancer", "WANAccelerator", "PDU", "Unknown", "Xen-Host", "Xen-VM"}) {
            classes.put(category, common);
        }
        // Server, Workstation and DomainController share the Computer fields.
        classes.put("Server", computer);
        classes.put("Workstation", computer);
        classes.put("DomainController", computer);
        classes.put("VMware-Host", SDPODCIField.VMwareHost.class.getName());
        classes.put("VMware-VM", SDPODCIField.VMwareVM.class.getName());
        classes.put("VMware-vCenter", SDPODCIField.VCenter.class.getName());
        classes.put("HyperV-Host", SDPODCIField.HyperVHost.class.getName());
        classes.put("HyperV-VM", SDPODCIField.HyperVVM.class.getName());
        classes.put("Nutanix-Cluster", SDPODCIField.NutanixCluster.class.getName());
        classes.put("Nutanix-Host", SDPODCIField.NutanixHost.class.getName());
        classes.put("Nutanix-VM", SDPODCIField.NutanixVM.class.getName());
        CI_CLASS_MAP = Collections.unmodifiableMap(classes);

        Map<String, String> hierarchy = new HashMap<String, String>();
        // Categories not put in this map, such as Server or Printer, get null from a lookup.
        for (String category : new String[] {"Router", "Switch", "Firewall", "LoadBalancer", "WirelessAccessPoint", "WirelessLANController", "Wireless", "WANAccelerator"}) {
            hierarchy.put(category, "Network Devices");
        }
        for (String category : new String[] {"Storage", "FCSwitch", "RAID", "TapeLibrary"}) {
            hierarchy.put(category, "Storage Devices");
        }
        // DomainController inherits from Servers, while Server itself has no entry.
        hierarchy.put("DomainController", "Servers");
        CI_HEIRARCHY = Collections.unmodifiableMap(hierarchy);
    }
}
