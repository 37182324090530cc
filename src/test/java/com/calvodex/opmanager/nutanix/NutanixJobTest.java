package com.calvodex.opmanager.nutanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.mfw.OpmPreprocessor;
import com.adventnet.mfw.Starter;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaLoader;
import com.adventnet.persistence.WritableDataObject;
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
import org.junit.jupiter.api.Test;

/**
 * Adding a Nutanix cluster asks the cluster's Prism REST API (127.0.0.2, a local HTTPS server
 * answering with the test's inventory) with the user's Nutanix credentials, as the add handler
 * (RestAPIDiscoveryHandler) does once the device is added. The add itself is guarded by the device
 * licence (DiscoverySettingsApi.addDevice), which finds none here, so the handler stores no cluster
 * and nothing here does: the test covers the credential check that the add runs.
 */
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

    /** The test's inventory, by the Prism resource asked for: the cluster, its hosts and VMs. */
    static final Map<String, String> INVENTORY = new HashMap<>();

    static {
        INVENTORY.put("/PrismGateway/services/rest/v2.0/cluster", "{\"uuid\":\"" + CLUSTER_UUID + "\",\"name\":\"nxjob-cluster\",\"version\":\"6.5.2\","
                + "\"ncc_version\":\"4.6.0\",\"usage_stats\":{\"storage.capacity_bytes\":\"4000000\",\"storage.usage_bytes\":\"1000000\"},\"cluster_redundancy_state\":{\"current_redundancy_factor\":2}}");
        INVENTORY.put("/PrismGateway/services/rest/v2.0/hosts", "{\"entities\":[{\"uuid\":\"nxjob-host-uuid\",\"name\":\"nxjob-host\","
                + "\"hypervisor_address\":\"127.0.0.3\",\"hypervisor_type\":\"kKvm\",\"hypervisor_full_name\":\"AHV 20220304\",\"cpu_model\":\"Xeon\","
                + "\"num_cpu_cores\":16,\"memory_capacity_in_bytes\":68719476736,\"usage_stats\":{\"storage.capacity_bytes\":\"2000000\","
                + "\"storage_tier.ssd.capacity_bytes\":\"500000\"},\"boot_time_in_usecs\":1700000000000000}]}");
        INVENTORY.put("/PrismGateway/services/rest/v2.0/vms", "{\"entities\":[{\"uuid\":\"nxjob-vm-uuid\",\"name\":\"nxjob-vm\","
                + "\"host_uuid\":\"nxjob-host-uuid\",\"power_state\":\"on\",\"num_vcpus\":2,\"memory_mb\":4096,\"vm_disk_info\":[{\"size\":1073741824,"
                + "\"is_cdrom\":false,\"disk_address\":{\"vmdisk_uuid\":\"nxjob-vdisk-uuid\",\"disk_label\":\"scsi.0\"}}],\"vm_nics\":[]}]}");
    }

    @BeforeAll
    static void start() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        File dir = Files.createTempDirectory("nxjob").toFile();
        File serverStore = new File(dir, "prism.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "prism", "-keyalg", "RSA",
                "-dname", "CN=nxjob-prism", "-validity", "2", "-storetype", "PKCS12", "-keystore", serverStore.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(serverStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        prism = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0), 0);
        prism.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String auth = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        // a request signed in with the user's name and password opens a session (a cookie), in
        // which the further requests of the client are answered
        String session = "JSESSIONID=" + UUID.randomUUID();
        prism.createContext("/PrismGateway/services/rest/", exchange -> {
            String body = INVENTORY.get(exchange.getRequestURI().getPath());
            boolean signedIn = auth.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            if (signedIn) {
                exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/");
            }
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            int code = !signedIn && (cookie == null || !cookie.contains(session)) ? 401 : body == null ? 404 : 200;
            byte[] bytes = (code == 200 ? body : "{\"message\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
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
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        new OpmPreprocessor().setOPMTrustManager();

        clean();
        addCredential(CRED, PASSWORD, port);
        addCredential(WRONG_CRED, "not-the-password", port);
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"))) {
            addCredential(SILENT_CRED, PASSWORD, closed.getLocalPort());
        }
    }

    @AfterAll
    static void stop() throws Exception {
        if (prism != null) {
            prism.stop(0);
        }
        if (defaultFactory != null) {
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
        nx.set("CRED_ID", cred.get("CREDENTIALID"));
        nx.set("USERNAME", USER);
        nx.set("PASSWORD", password);
        nx.set("PROTOCOL", "HTTPS");
        nx.set("PORT", port);
        nx.set("TIMEOUT", 5);
        dobj.addRow(nx);
        DataAccess.add(dobj);
    }

    /** Removes the test's credentials. */
    static void clean() throws Exception {
        DataAccess.delete(new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), new String[] {CRED, WRONG_CRED, SILENT_CRED}, QueryConstants.IN));
    }

    /**
     * The credential that signs in to the cluster reads its hosts and virtual machines; one that
     * the cluster refuses and one whose port does not answer give the user the credential error,
     * and nothing is read.
     */
    @Test
    void onlyACredentialThatSignsInReadsTheClustersEntities() throws Exception {
        Map discovered = new NutanixDiscoveryUtil().getDiscoverableEntities("127.0.0.2", NutanixConstants.nutanix_CLUSTER, new String[] {CRED}, false);
        assertNull(discovered.get("ErrorMessage"));
        assertEquals(CRED, ((NutanixCredential) discovered.get("credentail")).getCredentialName());
        Map entities = (Map) discovered.get("entityProps");
        assertEquals("nxjob-host", ((Properties) ((List) entities.get(NutanixConstants.nutanix_HOST)).get(0)).get("name"));
        assertEquals("nxjob-vm", ((Properties) ((List) entities.get(NutanixConstants.nutanix_VM)).get(0)).get("name"));

        String error = NmsUtil.GetString("webclient.nutanix.discovery.err.credential");
        for (String cred : new String[] {WRONG_CRED, SILENT_CRED}) {
            discovered = new NutanixDiscoveryUtil().getDiscoverableEntities("127.0.0.2", NutanixConstants.nutanix_CLUSTER, new String[] {cred}, false);
            assertEquals(error, discovered.get("ErrorMessage"), cred);
            assertNull(discovered.get("entityProps"), cred);
            assertNull(discovered.get("credentail"), cred);
        }
    }
}
