package com.calvodex.opmanager.nutanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.mfw.OpmPreprocessor;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.server.poll.GenerateEvent;
import com.adventnet.mfw.Starter;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaLoader;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Adding a Nutanix cluster and its jobs. The add (DiscoverySettingsApi.addDevice) is guarded by
 * the device licence, which finds none here, so the test begins behind that check: the cluster's
 * address (127.0.0.2) is added as a device by the program's discovery, which puts it into the
 * device cache, and then follows the add handler's step after a successful add
 * (RestAPIDiscoveryHandler, the Nutanix branch), which the licence refuses here: the cluster's
 * Prism REST API (a local HTTPS server answering with the test's inventory) is asked with the
 * user's Nutanix credential, and the cluster is stored. The inventory discovery, the scheduled
 * rediscovery and the Prism poll then run on the stored cluster; the inventory discovery
 * discovers the host (127.0.0.3) as a Nutanix host device of the cluster.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NutanixJobTest {

    static final String USER = "nxjob-admin";
    static final String PASSWORD = "nxjob-secret";
    static final String CRED = "nxjob-credential";
    static final String WRONG_CRED = "nxjob-wrong-credential";
    static final String SILENT_CRED = "nxjob-silent-credential";
    static final String CLUSTER_UUID = "nxjob-cluster-uuid";

    static HttpsServer prism;
    static int port;
    static SSLSocketFactory defaultFactory;

    /** The test's inventory, by the Prism resource asked for. */
    static final Map<String, String> INVENTORY = new HashMap<>();

    static {
        // Used capacity is 1000000 of 4000000 bytes, so the usage expression polled in test 4
        // gives (1000000*100)/4000000 = 25.0.
        INVENTORY.put("/PrismGateway/services/rest/v2.0/cluster", "{\"uuid\":\"" + CLUSTER_UUID + "\",\"name\":\"nxjob-cluster\",\"version\":\"6.5.2\","
                + "\"ncc_version\":\"4.6.0\",\"usage_stats\":{\"storage.capacity_bytes\":\"4000000\",\"storage.usage_bytes\":\"1000000\"},\"cluster_redundancy_state\":{\"current_redundancy_factor\":2}}");
        INVENTORY.put("/PrismGateway/services/rest/v2.0/hosts", "{\"entities\":[{\"uuid\":\"nxjob-host-uuid\",\"name\":\"nxjob-host\","
                + "\"hypervisor_address\":\"127.0.0.3\",\"hypervisor_type\":\"kKvm\",\"hypervisor_full_name\":\"AHV 20220304\",\"cpu_model\":\"Xeon\","
                + "\"num_cpu_cores\":16,\"memory_capacity_in_bytes\":68719476736,\"usage_stats\":{\"storage.capacity_bytes\":\"2000000\","
                + "\"storage_tier.ssd.capacity_bytes\":\"500000\"},\"boot_time_in_usecs\":1700000000000000}]}");
        // host_uuid matches the host entry above, so the VM is mapped to that host
        // (NXVMTOHOSTMAP).
        INVENTORY.put("/PrismGateway/services/rest/v2.0/vms", "{\"entities\":[{\"uuid\":\"nxjob-vm-uuid\",\"name\":\"nxjob-vm\","
                + "\"host_uuid\":\"nxjob-host-uuid\",\"power_state\":\"on\",\"num_vcpus\":2,\"memory_mb\":4096,\"vm_disk_info\":[{\"size\":1073741824,"
                + "\"is_cdrom\":false,\"disk_address\":{\"vmdisk_uuid\":\"nxjob-vdisk-uuid\",\"disk_label\":\"scsi.0\"}}],\"vm_nics\":[]}]}");
        INVENTORY.put("/PrismGateway/services/rest/v2.0/storage_containers", "{\"entities\":[{\"storage_container_uuid\":\"nxjob-sc-uuid\","
                + "\"name\":\"nxjob-container\",\"max_capacity\":3000000,\"replication_factor\":2,\"compression_enabled\":true,"
                + "\"finger_print_on_write\":\"off\",\"erasure_code\":\"off\",\"usage_stats\":{\"storage.usage_bytes\":\"1000\"}}]}");
        // Storage pools are read from the v1 path, with camel-case keys. Their disk UUID matches
        // the disks entry below.
        INVENTORY.put("/PrismGateway/services/rest/v1/storage_pools", "{\"entities\":[{\"storagePoolUuid\":\"nxjob-sp-uuid\",\"name\":\"nxjob-pool\","
                + "\"disks\":[\"nxjob-disk-uuid\"],\"capacity\":2000000}]}");
        INVENTORY.put("/PrismGateway/services/rest/v2.0/disks", "{\"entities\":[{\"disk_uuid\":\"nxjob-disk-uuid\",\"mount_path\":\"/disks/1\","
                + "\"disk_size\":2000000,\"disk_status\":\"NORMAL\",\"storage_tier_name\":\"SSD\",\"node_uuid\":\"nxjob-host-uuid\",\"online\":true,"
                + "\"usage_stats\":{\"storage.usage_bytes\":\"100\"},\"disk_hardware_config\":{\"model\":\"SSD-1\",\"vendor\":\"v\",\"serial_number\":\"S1\","
                + "\"boot_disk\":false}}]}");
        // Volume groups answer 200 with no entities instead of 404.
        INVENTORY.put("/PrismGateway/services/rest/v2.0/volume_groups", "{\"entities\":[]}");
    }

    @BeforeAll
    static void start() throws Exception {
        // The schema is loaded before any table below is read or written.
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        File dir = Files.createTempDirectory("nxjob").toFile();
        File serverStore = new File(dir, "prism.p12");
        // A fresh self-signed key in a temporary folder on each run, valid for two days, so the
        // Prism server needs no stored certificate.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "prism", "-keyalg", "RSA",
                "-dname", "CN=nxjob-prism", "-validity", "2", "-storetype", "PKCS12", "-keystore", serverStore.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        // A nonzero exit means no key store was written, and the load below would fail.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(serverStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The server only presents its key, so it needs no trust managers.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Bound at the cluster's address, 127.0.0.2. Port 0 takes a free port, which is read back
        // after the start and written into the credentials.
        prism = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0), 0);
        prism.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String auth = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        // a request signed in with the user's name and password opens a session (a cookie), in
        // which the further requests of the client are answered
        String session = "JSESSIONID=" + UUID.randomUUID();
        // One context covers every Prism path. Paths missing from the inventory get 404 once
        // signed in.
        prism.createContext("/PrismGateway/services/rest/", exchange -> {
            String body = INVENTORY.get(exchange.getRequestURI().getPath());
            boolean signedIn = auth.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            if (signedIn) {
                exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/");
            }
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            // A request gets 401 unless its basic authorization matches USER:PASSWORD or its
            // cookie carries this run's session. For example, WRONG_CRED's password always gets
            // 401, on every path.
            int code = !signedIn && (cookie == null || !cookie.contains(session)) ? 401 : body == null ? 404 : 200;
            byte[] bytes = (code == 200 ? body : "{\"message\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
            // The length is known in advance because the whole body is already in bytes.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        prism.start();
        port = prism.getAddress().getPort();

        // the installation's key and trust stores as the start names them (a server's certificate
        // is trusted when the program accepts it), and the trust manager the program's
        // preprocessor installs at the start
        Starter.loadSystemProperties();
        // Kept before the preprocessor installs the program's trust manager, so stop() can give
        // the JVM-wide default back to later tests.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        new OpmPreprocessor().setOPMTrustManager();

        // Removes anything an earlier run left behind, so the discovery and the credential adds
        // start with none of this test's rows or devices.
        clean();
        // the device cache, loaded before the discovery as the start loads it
        DeviceCacheHandler.getInstance();
        addCredential(CRED, PASSWORD, port);
        addCredential(WRONG_CRED, "not-the-password", port);
        // The socket is closed when the block ends, so nothing listens at SILENT_CRED's port when
        // that credential is used.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"))) {
            addCredential(SILENT_CRED, PASSWORD, closed.getLocalPort());
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Null when start() failed before the server was created.
        if (prism != null) {
            prism.stop(0);
        }
        if (defaultFactory != null) {
            // Puts back the socket factory that the preprocessor replaced for the whole JVM.
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
        clean();
    }

    /** A Nutanix credential as the user saves it: its name and type, and its Prism details. */
    static void addCredential(String name, String password, int port) throws Exception {
        DataObject dobj = new WritableDataObject();
        Row cred = new Row("CredentialManager");
        cred.set("CREDENTIALNAME", name);
        cred.set("TYPE", NutanixConstants.nutanix_CRED_TYPE);
        dobj.addRow(cred);
        Row nx = new Row("NXCREDENTIALS");
        // The NX row refers to the credential row's id, so both rows are added together in one
        // data object.
        nx.set("CRED_ID", cred.get("CREDENTIALID"));
        nx.set("USERNAME", USER);
        nx.set("PASSWORD", password);
        nx.set("PROTOCOL", "HTTPS");
        nx.set("PORT", port);
        nx.set("TIMEOUT", 5);
        dobj.addRow(nx);
        DataAccess.add(dobj);
    }

    /** Removes what a run leaves: the credentials, the inventory and the devices. */
    static void clean() throws Exception {
        DataAccess.delete(new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), new String[] {CRED, WRONG_CRED, SILENT_CRED}, QueryConstants.IN));
        DataObject cluster = DataAccess.get("NXENTITYPROPS", new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), CLUSTER_UUID, 0));
        // Every entity of the cluster shares the cluster's PARENT_ID. The entity rows are deleted
        // before the parent row they refer to.
        if (!cluster.isEmpty()) {
            Object parentId = cluster.getFirstValue("NXENTITYPROPS", "PARENT_ID");
            DataAccess.delete(new Criteria(new Column("NXENTITYPROPS", "PARENT_ID"), parentId, 0));
            DataAccess.delete(new Criteria(new Column("NXPARENTPROPS", "ID"), parentId, 0));
        }
        removeDevicesAt("127.0.0.2");
        removeDevicesAt("127.0.0.3");
    }

    /**
     * Gives the name of the first OpManagerObject at the address, or null if there is none. Other
     * managed objects at the same address are skipped.
     */
    static String deviceAt(String ipAddress) throws Exception {
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", ipAddress);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (Object name : topo.getObjectNamesWithProps(criteria)) {
            if (topo.getByName((String) name) instanceof OpManagerObject) {
                return (String) name;
            }
        }
        return null;
    }

    /** Removes the objects at the address, and with them their polls. */
    static void removeDevicesAt(String ipAddress) throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", ipAddress);
        for (Object name : topo.getObjectNamesWithProps(criteria)) {
            ManagedObject mo = topo.getByName((String) name);
            // A name that is listed may no longer resolve, so it is skipped.
            if (mo != null) {
                topo.deleteObject(mo, false, true);
            }
        }
    }

    /**
     * Gives the entity row joined with the table's row for the UUID. The data object is empty when
     * neither exists.
     */
    static DataObject entity(String uuid, String table) throws Exception {
        return DataAccess.get(Arrays.asList("NXENTITYPROPS", table), new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), uuid, 0));
    }

    /**
     * The cluster's address is added by discovery and is in the device cache at once; the add
     * handler's step after the add reads the cluster's hosts with the credential that signs in and
     * stores the cluster: the device becomes a Nutanix cluster with that credential.
     */
    @Test
    @Order(1)
    void addsACluster() throws Exception {
        // The assertions that follow expect the device to exist once this call returns.
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList("127.0.0.2")), null, "255.255.255.0", null, false, -1, false);
        String clusterName = deviceAt("127.0.0.2");
        assertNotNull(clusterName);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        long moid = ((OpManagerObject) topo.getByName(clusterName)).getMoID();
        // The device cache holds the new device's moid as soon as discovery returns.
        assertEquals(Long.valueOf(moid), DeviceCacheHandler.getInstance().getDeviceMoID(clusterName));

        // the add handler's step after the add
        Map discovered = new NutanixDiscoveryUtil().getDiscoverableEntities(clusterName, NutanixConstants.nutanix_CLUSTER, new String[] {CRED}, false);
        assertNull(discovered.get("ErrorMessage"));
        Map entities = (Map) discovered.get("entityProps");
        assertEquals("nxjob-host", ((Properties) ((List) entities.get(NutanixConstants.nutanix_HOST)).get(0)).get("name"));
        // The store reads these extra properties along with the cluster's own. updateInterval 2
        // matches the interval given to the inventory update in test 2.
        Properties clusterProps = NutanixRestAPIHandler.getInstance().getClusterProps(clusterName).get(0);
        clusterProps.put("lastUpdatedTime", new Timestamp(System.currentTimeMillis()));
        clusterProps.put("updateInterval", 2);
        clusterProps.put("moid", moid);
        clusterProps.put("moName", clusterName);
        // Reads the credential under the key "credentail", as the discovery map names it.
        clusterProps.put("nxCredential", discovered.get("credentail"));
        new NutanixStoreData().storeClusterData(clusterProps);

        assertEquals(NutanixConstants.nutanix_CLUSTER, ((OpManagerObject) topo.getByName(clusterName)).getVirtualType());
        assertEquals(CRED, NutanixCredentialUtil.getInstance().getNutanixServerMOCredential(clusterName).getCredentialName());
        assertEquals("nxjob-cluster", entity(CLUSTER_UUID, "NXCLUSTERPROPS").getFirstValue("NXCLUSTERPROPS", "NAME"));
    }

    /**
     * The inventory update (no VM selected, none discovered later on its own) stores the cluster's
     * hosts, virtual machines, storage and disks, and discovers the host as a Nutanix host device,
     * which the API lists among the cluster's hosts.
     */
    @Test
    @Order(2)
    void inventoryDiscoveryStoresTheEntitiesAndDiscoversTheHost() throws Exception {
        // The call returns before the host device is added, so the loop below waits for the host's
        // mapping row.
        Properties result = NutanixDiscoveryUtil.performNXInventoryDiscovery(CLUSTER_UUID, new ArrayList<String>(), new String[] {CRED}, true, "2", "false");
        assertEquals("true", result.get("status"), String.valueOf(result));
        DataObject host = null;
        // Waits at most 600 × 100 ms = 60 s.
        for (int i = 0; i < 600; i++) {
            host = entity("nxjob-host-uuid", "NXHOSTTOMOMAP");
            if (host.getRow("NXHOSTTOMOMAP") != null) {
                break;
            }
            Thread.sleep(100);
        }
        assertNotNull(host.getRow("NXHOSTTOMOMAP"));
        String hostName = deviceAt("127.0.0.3");
        assertEquals(NutanixConstants.nutanix_HOST, ((OpManagerObject) ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(hostName)).getVirtualType());
        Map listed = NutanixUtil.getHostDetailsForCluster(NutanixUtil.getInstance().getClusterId(deviceAt("127.0.0.2"))).get(0);
        assertEquals(hostName, listed.get("NAME"));
        assertEquals("127.0.0.3", listed.get("IPADDRESS"));

        Row hostProps = entity("nxjob-host-uuid", "NXHOSTPROPS").getRow("NXHOSTPROPS");
        assertEquals("nxjob-host", hostProps.get("NAME"));
        // The host is stored selected (1). The VM is stored unselected (0) because no VM was
        // chosen.
        assertEquals(1, hostProps.get("SELECTIONSTATE"));
        DataObject vm = DataAccess.get(Arrays.asList("NXENTITYPROPS", "NXVMPROPS", "NXVMTOHOSTMAP"), new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), "nxjob-vm-uuid", 0));
        assertEquals("nxjob-vm", vm.getFirstValue("NXVMPROPS", "NAME"));
        assertEquals(0, vm.getFirstValue("NXVMPROPS", "SELECTIONSTATE"));
        assertEquals(hostProps.get("HOST_ID"), vm.getFirstValue("NXVMTOHOSTMAP", "HOST_ID"));
        assertEquals("nxjob-container", entity("nxjob-sc-uuid", "NXSTORAGECONTAINERPROPS").getFirstValue("NXSTORAGECONTAINERPROPS", "NAME"));
        assertEquals("nxjob-pool", entity("nxjob-sp-uuid", "NXSTORAGEPOOLPROPS").getFirstValue("NXSTORAGEPOOLPROPS", "NAME"));
        assertEquals("SSD", entity("nxjob-disk-uuid", "NXDISKPROPS").getFirstValue("NXDISKPROPS", "TIER"));
        // The cluster is dropped from discoveryMap once its discovery has ended.
        assertFalse(NutanixConstants.discoveryMap.containsKey(CLUSTER_UUID));
    }

    /**
     * The cluster's scheduled rediscovery (its task, as the scheduler runs it): a virtual machine
     * that the cluster no longer has is marked orphaned (-5), a new one is stored unselected (the
     * cluster's VMs are not discovered on their own), and a storage container that is gone is
     * removed.
     */
    @Test
    @Order(3)
    void rediscoveryOrphansAGoneVmAndRemovesAGoneContainer() throws Exception {
        // The first answers are kept and put back in finally, even if run() throws, so the poll in
        // test 4 reads the original inventory.
        String vms = INVENTORY.get("/PrismGateway/services/rest/v2.0/vms");
        String containers = INVENTORY.get("/PrismGateway/services/rest/v2.0/storage_containers");
        INVENTORY.put("/PrismGateway/services/rest/v2.0/vms", "{\"entities\":[{\"uuid\":\"nxjob-vm2-uuid\",\"name\":\"nxjob-vm2\","
                + "\"host_uuid\":\"nxjob-host-uuid\",\"power_state\":\"off\",\"num_vcpus\":1,\"memory_mb\":1024}]}");
        INVENTORY.put("/PrismGateway/services/rest/v2.0/storage_containers", "{\"entities\":[]}");
        try {
            // Runs the task on this thread, so its rows can be checked as soon as it returns.
            NutanixServerObject.getInstance(CLUSTER_UUID).run();
        } finally {
            INVENTORY.put("/PrismGateway/services/rest/v2.0/vms", vms);
            INVENTORY.put("/PrismGateway/services/rest/v2.0/storage_containers", containers);
        }
        assertEquals(-5, entity("nxjob-vm-uuid", "NXVMPROPS").getFirstValue("NXVMPROPS", "SELECTIONSTATE"));
        DataObject vm2 = entity("nxjob-vm2-uuid", "NXVMPROPS");
        assertEquals("nxjob-vm2", vm2.getFirstValue("NXVMPROPS", "NAME"));
        assertEquals(0, vm2.getFirstValue("NXVMPROPS", "SELECTIONSTATE"));
        assertTrue(entity("nxjob-sc-uuid", "NXSTORAGECONTAINERPROPS").isEmpty());
        assertFalse(NutanixConstants.discoveryMap.containsKey(CLUSTER_UUID));
    }

    /**
     * The cluster's statistics: a Prism API poll of the cluster (a usage expression over the
     * fields of the cluster's usage statistics) is collected by the host's data poller, as
     * NmsProcessesBE.conf starts it, through the provider that polling.conf names for the poll's
     * protocol, from the cluster's REST API; the value lands in the statistics table.
     */
    @Test
    @Order(4)
    void aClusterPollIsCollectedFromPrismAndStored() throws Exception {
        String clusterName = deviceAt("127.0.0.2");
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        PolledData pd = new PolledData();
        pd.setName("Nutanix-clusterStorageUsage");
        pd.setAgent(clusterName);
        pd.setParentObj(clusterName);
        pd.setDnsName(clusterName);
        pd.setReportingServer(clusterName);
        // Evaluated over the cluster's usage_stats fields: (1000000*100)/4000000 = 25.0.
        pd.setOid("(storage.usage_bytes*100)/storage.capacity_bytes");
        pd.setProtocol(NutanixConstants.nutanix_PROTOCOL);
        pd.setCommunity(NutanixConstants.nutanix_CLUSTER_COMMUNITY);
        pd.setPeriod(1);
        pd.setActive(true);
        // Taken before the poll is added, so the first collected value falls inside the queried
        // range.
        long start = System.currentTimeMillis();
        assertTrue(polls.addPoll(pd));
        Collector poller = new Collector();
        // Started with the same arguments as in NmsProcessesBE.conf.
        poller.callMain(new String[] {"POLL_TO_FAULT", GenerateEvent.class.getName()});
        try {
            Double[] values = new Double[0];
            // Waits at most 150 × 100 ms = 15 s.
            for (int i = 0; i < 150 && values.length == 0; i++) {
                Thread.sleep(100);
                values = polls.getCollectedValues(pd.getKey(), start, System.currentTimeMillis()).getValues();
            }
            assertTrue(values.length > 0);
            assertEquals(25.0, values[0]);
        } finally {
            // The poller is stopped and the poll removed in finally, so neither outlives the test
            // when an assertion fails.
            poller.shutDown();
            polls.removePoll(pd.getKey());
        }
    }

    /**
     * A cluster that refuses the credential, and one that does not answer at the credential's
     * port, both give the user the credential error, and nothing is read.
     */
    @Test
    void refusedOrUnansweredCredentialGivesTheCredentialError() throws Exception {
        String error = NmsUtil.GetString("webclient.nutanix.discovery.err.credential");
        // WRONG_CRED gets 401 from Prism, and nothing listens at SILENT_CRED's port. Both must
        // give the same error.
        for (String cred : new String[] {WRONG_CRED, SILENT_CRED}) {
            Map discovered = new NutanixDiscoveryUtil().getDiscoverableEntities("127.0.0.2", NutanixConstants.nutanix_CLUSTER, new String[] {cred}, false);
            assertEquals(error, discovered.get("ErrorMessage"), cred);
            assertNull(discovered.get("entityProps"), cred);
            assertNull(discovered.get("credentail"), cred);
        }
    }
}
