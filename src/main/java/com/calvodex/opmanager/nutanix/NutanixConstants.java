package com.calvodex.opmanager.nutanix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Names, types and URLs of the Nutanix monitor, and the caches shared by its discovery and
 * inventory classes.
 */
public class NutanixConstants {

    /** Virtual types stored in OpManagerObject.VIRTUALTYPE and in NXENTITYPROPS.ENTITY_TYPE. */
    public static final String nutanix_CLUSTER = "Nutanix-Cluster";
    public static final String nutanix_HOST = "Nutanix-Host";
    public static final String nutanix_VM = "Nutanix-VM";
    public static final String nutanix_STORAGECONTAINER = "Nutanix-StorageContainer";
    public static final String nutanix_STORAGEPOOL = "Nutanix-StoragePool";
    public static final String nutanix_VOLUMEGROUP = "Nutanix-VolumeGroup";
    public static final String nutanix_VDISK = "Nutanix-VDisk";
    public static final String nutanix_DISK = "Nutanix-Disk";

    /** Device types (templates) of the discovered Nutanix devices. */
    public static final String nutanix_CLUSTER_MOTYPE = "NutanixCluster";
    public static final String nutanix_HOST_MOTYPE = "NutanixHost";
    public static final String nutanix_VM_MOTYPE = "NutanixVirtualMachine";

    /** Communities of the Nutanix poll data, which choose the metrics to collect. */
    public static final String nutanix_CLUSTER_COMMUNITY = "NutanixCluster";
    public static final String nutanix_HOST_COMMUNITY = "NutanixHost";
    public static final String nutanix_VM_COMMUNITY = "NutanixVM";

    public static final String nutanix_PROTOCOL = "PrismAPI";
    public static final String nutanix_VENDOR = "Nutanix";
    public static final String nutanix_CRED_TYPE = "Nutanix";
    public static final String nutanix_OPM_VIRTUAL_TYPE = "Nutanix";
    /** Virtual type a device gets back when it leaves the Nutanix inventory. */
    public static final String nutanix_OPM_DEVICE = "OPM-DEVICE";
    public static final String unknown_TYPE = "Unknown";
    /**
     * Used as the netmask when a device address is discovered.
     */
    public static final String default_NETMASK = "255.255.255.0";

    /** ErrorMsg of a connection refused by a proxy in between. */
    public static final String proxy_ENABLED = "PROXY_ENABLED";

    /**
     * Distinct values tell a first discovery from a rediscovery.
     */
    public static final int data_type_DISCOVERY = 1;
    public static final int data_type_REDISCOVERY = 2;

    /** Prism REST URLs: {0} host, {1} port, {2} resource path. */
    public static final String tokenized_URL = "https://{0}:{1}/PrismGateway/services/rest/v2.0/{2}";
    /**
     * Same placeholders as tokenized_URL. With MessageFormat, an Integer port of 9440 formats as
     * "9,440" in an English locale, so pass the port as a String.
     */
    public static final String tokenized_V1_URL = "https://{0}:{1}/PrismGateway/services/rest/v1/{2}";
    public static final String url_PARAM_CLUSTER = "cluster";
    /**
     * hosts/ and vms/ end in a slash so that an entity uuid can be appended directly; cluster
     * takes none.
     */
    public static final String url_PARAM_HOST = "hosts/";
    public static final String url_PARAM_VM = "vms/";

    /** Cluster uuids whose discovery is in progress. */
    public static final Map<String, String> discoveryMap = new ConcurrentHashMap<>();
    /** Managed object name to entity uuid. */
    public static final Map<String, String> moNameVsUuid = new ConcurrentHashMap<>();
    /** Uuids of all known Nutanix virtual machines. */
    public static final List<String> allVMsList = new CopyOnWriteArrayList<>();
}
