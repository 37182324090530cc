/*
 * Each getXxxProps method calls getDataFromServer, either directly or through getEntities for list
 * endpoints that wrap their items in an "entities" array. It copies selected JSON fields into one
 * Properties object per entity and catches any failure, so an unreachable cluster yields a logged
 * error and an empty list rather than an exception. getDataFromServer resolves the port and
 * timeout from the device's NutanixCredential, or else from NutanixDiscoveryUtil.deviceCredCache,
 * takes the host from APIUtil's poll address, and fills host, port and resource into one of the
 * NutanixConstants URL patterns. getDiscoverableEntities combines the host and VM lists and uses
 * the cluster call as a reachability check. No state is kept besides the singleton.
 */
package com.calvodex.opmanager.nutanix;

import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a Nutanix cluster's entities and statistics over the Prism REST API. A device with a
 * mapped credential is asked with basic authentication; a device being added uses the session
 * that its credential test opened (the cookies kept by the default CookieHandler) and the port and
 * timeout cached for it. Every entity is turned into Properties with the keys that
 * NutanixStoreData and the discovery read.
 */
public class NutanixRestAPIHandler {

    /**
     * Created lazily on the first getInstance call; synchronization keeps a single instance when
     * the first calls race.
     */
    private static NutanixRestAPIHandler handler = null;

    public static synchronized NutanixRestAPIHandler getInstance() {
        if (handler == null) {
            handler = new NutanixRestAPIHandler();
        }
        return handler;
    }

    /**
     * Sends a GET for the resource param of the device, built with the URL pattern (host, port,
     * resource). Throws when the device does not answer or answers with an error.
     */
    public JSONObject getDataFromServer(String moName, String urlPattern, String param) throws Exception {
        // A failed credential lookup is only logged, and the request goes on as if the device had
        // no credential, using the cache or the defaults.
        NutanixCredential cred = null;
        try {
            cred = NutanixCredentialUtil.getInstance().getNutanixServerMOCredential(moName);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while getting the credential of " + moName, ex);
        }
        // Used when the device has neither a mapped credential nor a deviceCredCache entry.
        int port = 9440;
        int timeout = 30;
        if (cred != null) {
            port = cred.getPort();
            timeout = cred.getTimeout();
        } else {
            // The cache is keyed by device name. String.valueOf followed by parseInt accepts both
            // Integer and String values; an entry missing "Port" or "Timeout" makes parseInt
            // throw, and that exception leaves this method.
            Properties cached = NutanixDiscoveryUtil.deviceCredCache.get(moName);
            if (cached != null) {
                port = Integer.parseInt(String.valueOf(cached.get("Port")));
                timeout = Integer.parseInt(String.valueOf(cached.get("Timeout")));
            }
        }
        // The poll-using address is preferred, and the device name itself serves as the host when
        // APIUtil returns null.
        String host = APIUtil.getInstance().getPollUsing(moName, true);
        if (host == null) {
            host = moName;
        }
        String urlStr = MessageFormat.format(urlPattern, host, port + "", param);
        OPMCertificateManager.getInstance().trustCertificateFromURL(urlStr, true);
        HttpsURLConnection conn = (HttpsURLConnection) new URL(urlStr).openConnection();
        // The timeout is in seconds and applies separately to connecting and to reading; for
        // example, 30 becomes 30000 ms for each.
        conn.setConnectTimeout(timeout * 1000);
        conn.setReadTimeout(timeout * 1000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Type", "application/json");
        // The Authorization header is sent only when a credential is mapped to the device.
        if (cred != null) {
            conn.setRequestProperty("Authorization", "Basic " + NutanixDiscoveryUtil.getEncodedAuthDetails(cred.getUserName(), cred.getPassword()));
        }
        conn.setHostnameVerifier((hostname, session) -> true);
        // Any status other than 200, including other 2xx codes, becomes an exception; the callers'
        // catch blocks log it and return an empty list.
        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Prism answered " + code + " for " + param + " of " + moName);
        }
        // Reads the body as UTF-8 and joins its lines without separators, which JSON does not
        // need; the body must be a JSON object or the JSONObject constructor throws.
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        }
        return new JSONObject(sb.toString());
    }

    /**
     * A response without an "entities" array gives an empty list rather than an error.
     */
    private List<JSONObject> getEntities(String moName, String urlPattern, String param) throws Exception {
        JSONObject data = getDataFromServer(moName, urlPattern, param);
        List<JSONObject> entities = new ArrayList<>();
        JSONArray array = data.optJSONArray("entities");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                entities.add(array.getJSONObject(i));
            }
        }
        return entities;
    }

    /**
     * Skips both Java null and JSONObject.NULL, because Properties, being a Hashtable, rejects
     * null values with a NullPointerException and JSON nulls are not meant to be stored.
     */
    private static void put(Properties props, String key, Object value) {
        if (value != null && value != JSONObject.NULL) {
            props.put(key, value);
        }
    }

    /**
     * Keys such as "storage.capacity_bytes" are literal flat key names inside usage_stats, not
     * paths; a missing object or key gives 0, so properties filled from this method are always
     * present.
     */
    private static long usage(JSONObject entity, String key) {
        JSONObject stats = entity.optJSONObject("usage_stats");
        return stats != null ? stats.optLong(key, 0L) : 0L;
    }

    /** The cluster, as a list of one; empty when Prism does not answer. */
    public List<Properties> getClusterProps(String moName) {
        List<Properties> list = new ArrayList<>();
        try {
            // The cluster endpoint returns a single object, not an entities array, so the response
            // is read directly.
            JSONObject cluster = getDataFromServer(moName, NutanixConstants.tokenized_URL, NutanixConstants.url_PARAM_CLUSTER);
            Properties props = new Properties();
            put(props, "uuid", cluster.optString("uuid", null));
            put(props, "name", cluster.optString("name", null));
            put(props, "aosVersion", cluster.optString("version", null));
            put(props, "nccVersion", cluster.optString("ncc_version", null));
            put(props, "capacity", usage(cluster, "storage.capacity_bytes"));
            JSONObject redundancy = cluster.optJSONObject("cluster_redundancy_state");
            if (redundancy != null) {
                // The redundancy factor is stored only when the nested cluster_redundancy_state
                // object exists.
                put(props, "redundancyFactor", redundancy.opt("current_redundancy_factor"));
            }
            list.add(props);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while getting the cluster details of " + moName, ex);
        }
        return list;
    }

    public List<Properties> getHostProps(String moName) {
        List<Properties> list = new ArrayList<>();
        try {
            for (JSONObject host : getEntities(moName, NutanixConstants.tokenized_URL, "hosts")) {
                Properties props = new Properties();
                put(props, "uuid", host.optString("uuid", null));
                put(props, "name", host.optString("name", null));
                put(props, "ipAddress", host.optString("hypervisor_address", null));
                put(props, "hypervisor_type", host.optString("hypervisor_type", null));
                put(props, "hypervisor_full_name", host.optString("hypervisor_full_name", null));
                put(props, "cpuModel", host.optString("cpu_model", null));
                put(props, "numCpuCores", host.opt("num_cpu_cores"));
                put(props, "memCapacity", host.opt("memory_capacity_in_bytes"));
                put(props, "diskCapacity", usage(host, "storage.capacity_bytes"));
                put(props, "ssdCapacity", usage(host, "storage_tier.ssd.capacity_bytes"));
                // Prism gives boot time in microseconds, and dividing by 1000 stores milliseconds;
                // for example, 5,000,000 µs becomes 5,000 ms.
                if (host.has("boot_time_in_usecs") && !host.isNull("boot_time_in_usecs")) {
                    props.put("bootTime", host.getLong("boot_time_in_usecs") / 1000L);
                }
                props.put("selectionState", 0);
                list.add(props);
            }
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while getting the host details of " + moName, ex);
        }
        return list;
    }

    public List<Properties> getVMProps(String moName) {
        List<Properties> list = new ArrayList<>();
        try {
            // The query flags ask Prism to include disk and NIC configuration, without which
            // vm_disk_info and vm_nics read below would be absent.
            for (JSONObject vm : getEntities(moName, NutanixConstants.tokenized_URL, "vms?include_vm_disk_config=true&include_vm_nic_config=true")) {
                Properties props = new Properties();
                put(props, "uuid", vm.optString("uuid", null));
                put(props, "name", vm.optString("name", null));
                put(props, "hostUuid", vm.optString("host_uuid", null));
                put(props, "powerState", vm.optString("power_state", null));
                put(props, "numVCpus", vm.opt("num_vcpus"));
                // Megabytes are converted to bytes, so 4096 MB becomes 4,294,967,296; the
                // reservation is always stored and is 0 when the key is missing.
                if (vm.has("memory_mb")) {
                    props.put("memCapacity", vm.getLong("memory_mb") * 1024L * 1024L);
                }
                props.put("memReservedCapacity", vm.optLong("memory_reservation_mb", 0L) * 1024L * 1024L);
                props.put("isController", vm.optBoolean("is_controller_vm", false));
                // Sums the size of every vm_disk_info entry; for example, disks of 10 and 20 bytes
                // give 30, and no list gives 0.
                long diskCapacity = 0;
                JSONArray disks = vm.optJSONArray("vm_disk_info");
                if (disks != null) {
                    for (int i = 0; i < disks.length(); i++) {
                        diskCapacity += disks.getJSONObject(i).optLong("size", 0L);
                    }
                }
                props.put("diskCapacity", diskCapacity);
                JSONArray nics = vm.optJSONArray("vm_nics");
                props.put("numNetworkAdapters", nics != null ? nics.length() : 0);
                // The first NIC with a non-empty ip_address wins; a VM without such a NIC gets no
                // ipAddress key.
                if (nics != null) {
                    for (int i = 0; i < nics.length(); i++) {
                        String ip = nics.getJSONObject(i).optString("ip_address", null);
                        if (ip != null && !ip.isEmpty()) {
                            props.put("ipAddress", ip);
                            break;
                        }
                    }
                }
                JSONObject tools = vm.optJSONObject("nutanix_guest_tools");
                // Guest tools fields are stored only when the nutanix_guest_tools object is
                // present.
                if (tools != null) {
                    put(props, "toolsMounted", tools.opt("is_iso_mounted"));
                    put(props, "installedVersion", tools.opt("installed_version"));
                }
                put(props, "guestOS", vm.optString("guest_os", null));
                props.put("selectionState", 0);
                list.add(props);
            }
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while getting the VM details of " + moName, ex);
        }
        return list;
    }

    public List<Properties> getStorageContainerProps(String moName) {
        List<Properties> list = new ArrayList<>();
        try {
            for (JSONObject sc : getEntities(moName, NutanixConstants.tokenized_URL, "storage_containers")) {
                Properties props = new Properties();
                // Containers are identified by storage_container_uuid rather than uuid.
                put(props, "uuid", sc.optString("storage_container_uuid", null));
                put(props, "name", sc.optString("name", null));
                put(props, "capacity", sc.opt("max_capacity"));
                put(props, "usage", usage(sc, "storage.usage_bytes"));
                put(props, "rf", sc.opt("replication_factor"));
                put(props, "compression", sc.opt("compression_enabled"));
                put(props, "cacheDedup", sc.opt("finger_print_on_write"));
                put(props, "erasureEncoding", sc.opt("erasure_code"));
                list.add(props);
            }
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while getting the storage container details of " + moName, ex);
        }
        return list;
    }

    public List<Properties> getStoragePoolProps(String moName) {
        List<Properties> list = new ArrayList<>();
        try {
            // Storage pools come from the v1 URL pattern, whose fields are camelCase; disks holds
            // the length of the disk array, or 0 when there is none.
            for (JSONObject sp : getEntities(moName, NutanixConstants.tokenized_V1_URL, "storage_pools")) {
                Properties props = new Properties();
                put(props, "uuid", sp.optString("storagePoolUuid", null));
                put(props, "name", sp.optString("name", null));
                JSONArray disks = sp.optJSONArray("disks");
                props.put("disks", disks != null ? disks.length() : 0);
                put(props, "capacity", sp.opt("capacity"));
                list.add(props);
            }
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while getting the storage pool details of " + moName, ex);
        }
        return list;
    }

    public List<Properties> getDiskProps(String moName) {
        List<Properties> list = new ArrayList<>();
        try {
            for (JSONObject disk : getEntities(moName, NutanixConstants.tokenized_URL, "disks")) {
                Properties props = new Properties();
                put(props, "uuid", disk.optString("disk_uuid", null));
                put(props, "mountPath", disk.optString("mount_path", null));
                put(props, "capacity", disk.opt("disk_size"));
                put(props, "usage", usage(disk, "storage.usage_bytes"));
                put(props, "status", disk.optString("disk_status", null));
                put(props, "tier", disk.optString("storage_tier_name", null));
                put(props, "node_uuid", disk.optString("node_uuid", null));
                put(props, "mounted", disk.opt("online"));
                // Hardware details are stored only when disk_hardware_config is present.
                JSONObject hw = disk.optJSONObject("disk_hardware_config");
                if (hw != null) {
                    put(props, "model", hw.optString("model", null));
                    put(props, "vendor", hw.optString("vendor", null));
                    put(props, "serialNumber", hw.optString("serial_number", null));
                    put(props, "bootDisk", hw.opt("boot_disk"));
                }
                list.add(props);
            }
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while getting the disk details of " + moName, ex);
        }
        return list;
    }

    public List<Properties> getVolGroupProps(String moName) {
        List<Properties> list = new ArrayList<>();
        try {
            for (JSONObject vg : getEntities(moName, NutanixConstants.tokenized_URL, "volume_groups")) {
                Properties props = new Properties();
                put(props, "uuid", vg.optString("uuid", null));
                put(props, "name", vg.optString("name", null));
                // Capacity is the sum of vmdisk_size_bytes over disk_list; for example, disks of
                // 100 and 50 give capacity 150 and disks 2, and a missing list gives 0 for both.
                JSONArray disks = vg.optJSONArray("disk_list");
                long capacity = 0;
                if (disks != null) {
                    for (int i = 0; i < disks.length(); i++) {
                        capacity += disks.getJSONObject(i).optLong("vmdisk_size_bytes", 0L);
                    }
                }
                props.put("disks", disks != null ? disks.length() : 0);
                props.put("capacity", capacity);
                list.add(props);
            }
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while getting the volume group details of " + moName, ex);
        }
        return list;
    }

    public List<Properties> getVDiskProps(String moName) {
        List<Properties> list = new ArrayList<>();
        try {
            // Virtual disks are derived from the VM list, one Properties per non-CD-ROM disk
            // linked back by vmUuid; VMs without vm_disk_info contribute nothing.
            for (JSONObject vm : getEntities(moName, NutanixConstants.tokenized_URL, "vms?include_vm_disk_config=true")) {
                JSONArray disks = vm.optJSONArray("vm_disk_info");
                if (disks == null) {
                    continue;
                }
                for (int i = 0; i < disks.length(); i++) {
                    JSONObject disk = disks.getJSONObject(i);
                    if (disk.optBoolean("is_cdrom", false)) {
                        continue;
                    }
                    Properties props = new Properties();
                    // org.json's optString without a default returns an empty string for a missing
                    // key, so vmUuid is always set.
                    props.put("vmUuid", vm.optString("uuid"));
                    put(props, "capacity", disk.opt("size"));
                    put(props, "flashModeEnabled", disk.opt("flash_mode_enabled"));
                    JSONObject address = disk.optJSONObject("disk_address");
                    // uuid, diskAddress and nfsfilePath are set only when disk_address exists, so
                    // entries without it have no uuid key.
                    if (address != null) {
                        put(props, "uuid", address.optString("vmdisk_uuid", null));
                        put(props, "diskAddress", address.optString("disk_label", null));
                        put(props, "nfsfilePath", address.optString("ndfs_filepath", null));
                    }
                    list.add(props);
                }
            }
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while getting the virtual disk details of " + moName, ex);
        }
        return list;
    }

    /**
     * The hosts and virtual machines of the cluster that can be discovered, by entity type. When
     * the cluster does not answer, the map holds an "ErrorMessage".
     */
    public Map getDiscoverableEntities(String moName, boolean rediscovery) {
        // Raw map from entity type to a list of Properties, or holding only "ErrorMessage" on
        // failure.
        Map entities = new HashMap();
        List<Properties> hosts = getHostProps(moName);
        List<Properties> vms = getVMProps(moName);
        // Because && short-circuits, the cluster is queried only when the host list is empty. The
        // error is reported only if that call also fails, so a reachable cluster with no hosts
        // still returns both lists; the message text comes from NmsUtil.GetString.
        if (hosts.isEmpty() && getClusterProps(moName).isEmpty()) {
            entities.put("ErrorMessage", NmsUtil.GetString("webclient.nutanix.discovery.failed"));
            return entities;
        }
        // Keys are the virtual type names "Nutanix-Host" and "Nutanix-VM" from NutanixConstants.
        entities.put(NutanixConstants.nutanix_HOST, hosts);
        entities.put(NutanixConstants.nutanix_VM, vms);
        return entities;
    }
}
