package com.calvodex.opmanager.ipmi;

/**
 * Vendors, device types and virtual types of the IPMI (out of band hardware) monitor. The virtual
 * type of an IPMI device is "IPMI-" followed by its device type.
 */
public class IPMIConstants {

    public static final String ipmi_CATEGORY = "IPMI";
    /**
     * Prefixed to a device type to form its virtual type, e.g. "IPMI-" + "HP iLO" gives "IPMI-HP
     * iLO".
     */
    public static final String ipmi_VIRTUAL_TYPE = "IPMI-";

    public static final String dell_Vendor = "Dell";
    public static final String hp_Vendor = "HP";
    public static final String ibm_Vendor = "IBM";
    public static final String sm_Vendor = "Supermicro";

    /**
     * Also the value of dell_LOWER_VERSION, so both name the same device type.
     */
    public static final String dell_IDRAC_TYPE = "Dell iDRAC";
    /** Older iDRACs are monitored over SNMP and IPMI, newer ones over Redfish. */
    public static final String dell_LOWER_VERSION = dell_IDRAC_TYPE;
    public static final String dell_LOWER_VERSION_VTYPE = ipmi_VIRTUAL_TYPE + dell_IDRAC_TYPE;
    /**
     * Gives "IPMI-Dell iDRAC Redfish"; this and the HP and Supermicro virtual types are the ones
     * discoverIPMIDetails fails without a REST API credential.
     */
    public static final String dell_HIGHER_VERSION_VTYPE = ipmi_VIRTUAL_TYPE + dell_IDRAC_TYPE + " Redfish";
    public static final String hp_ILO_TYPE = "HP iLO";
    public static final String hp_ILO_VTYPE = ipmi_VIRTUAL_TYPE + hp_ILO_TYPE;
    public static final String ibm_IMM_TYPE = "IBM IMM";
    public static final String ibm_IMM_VTYPE = ipmi_VIRTUAL_TYPE + ibm_IMM_TYPE;
    public static final String sm_IPMI_TYPE = "Supermicro IPMI";
    public static final String sm_IPMI_VTYPE = ipmi_VIRTUAL_TYPE + sm_IPMI_TYPE;

    /** Hardware information value that identifies a server of each vendor. */
    public static final String dell_UNIQUE_TYPE = "ServiceTag";
    public static final String hp_UNIQUE_TYPE = "SerialNumber";
    public static final String ibm_UNIQUE_TYPE = "UUID";
    /**
     * IBM and Supermicro servers are identified by the same value type.
     */
    public static final String sm_UNIQUE_TYPE = "UUID";

    /** Poll data that collect the hardware information over SNMP. */
    public static final String dell_PD_NAME = "DellHardwareInfo";
    public static final String ibm_PD_NAME = "IBMHardwareInfo";

    /** Redfish resources read besides the configured APIs. */
    public static final String hp_ILO_HDD_DISK_API = "/redfish/v1/Systems/1/SmartStorage/ArrayControllers/0/DiskDrives/";
    public static final String sm_MEMORY_LOWER_VERSION_API = "/redfish/v1/Systems/1/Memory/";
}
