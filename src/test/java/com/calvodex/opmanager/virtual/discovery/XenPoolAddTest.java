package com.calvodex.opmanager.virtual.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.credential.TestCredentialReports;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.mfw.OpmPreprocessor;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.mfw.Starter;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredentialUtil;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Adding a XenServer pool master (127.0.0.5, a local HTTPS XML-RPC server that lets the
 * credential's user log in and answers the host's API version): the credential that reached the
 * master becomes the server's credential, where the update-inventory and the scheduled
 * rediscovery read it; its scheduled credential test raises and clears the credential alarm as
 * the task's settings say.
 */
class XenPoolAddTest {

    /**
     * The credential's name, removed by clean before and after the tests.
     */
    static final String CRED = "virtjob-xen-master-credential";
    static final String HOST = "127.0.0.5";
    /**
     * The lazy group takes the first method name in a request body.
     */
    static final Pattern METHOD = Pattern.compile("<methodName>(.*?)</methodName>");

    static HttpsServer xen;
    /**
     * The socket factory in place before the platform's trust manager is installed, kept so stop
     * can restore it.
     */
    static SSLSocketFactory defaultFactory;

    @BeforeAll
    static void start() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        File store = new File(Files.createTempDirectory("xenjob").toFile(), "xen.p12");
        // Generates a two-day RSA key pair whose subject alternative name is the IP, so a client
        // that checks the host by IP address accepts it. An exit code of 0 is asserted before the
        // store is read.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "xen", "-keyalg", "RSA",
                "-dname", "CN=" + HOST, "-ext", "san=ip:" + HOST, "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers or random source are given, so the server only presents its key and
        // uses the defaults.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Binds to HOST rather than a wildcard, so the device discovered at HOST reaches this
        // server. Port 0 takes a free port, which is read back later from getAddress.
        xen = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 0), 0);
        xen.setHttpsConfigurator(new HttpsConfigurator(ssl));
        xen.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = METHOD.matcher(body);
            // A body with no method name leaves method empty, which falls through to the failure
            // reply.
            String method = m.find() ? m.group(1) : "";
            // Login succeeds only when the body holds the value root, so the user nobody in the
            // credential test gets a failure struct.
            String value = method.equals("session.login_with_password") && body.contains("<value>root</value>") ? "OpaqueRef:virtjob-session"
                    : method.equals("session.get_this_host") ? "OpaqueRef:virtjob-host"
                    : method.equals("host.get_API_version_major") ? "2" : method.equals("host.get_API_version_minor") ? "16" : null;
            // A known method gets a Success struct with its value. Any other method, including a
            // refused login, gets a Failure struct naming MESSAGE_METHOD_UNKNOWN and the method.
            String result = value != null ? "<member><name>Status</name><value>Success</value></member><member><name>Value</name><value>" + value + "</value></member>"
                    : "<member><name>Status</name><value>Failure</value></member><member><name>ErrorDescription</name><value><array><data>"
                    + "<value>MESSAGE_METHOD_UNKNOWN</value><value>" + method + "</value></data></array></value></member>";
            byte[] bytes = ("<?xml version=\"1.0\"?><methodResponse><params><param><value><struct>" + result
                    + "</struct></value></param></params></methodResponse>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            // The length is taken from the encoded bytes, not the string, so the header matches
            // what is written.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        xen.start();

        // the start's trust store and trust manager; the administrator trusts the server's certificate
        Starter.loadSystemProperties();
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        new OpmPreprocessor().setOPMTrustManager();
        // Adds the generated certificate under its alias xen, so HTTPS calls to the stub pass.
        OPMCertificateManager.getInstance().addTrustedCertificates(ks.getCertificate("xen"));

        // Clears leftovers before the credential is added with the stub's ephemeral port.
        clean();
        VirtualServerNotAnsweringTest.addCredential(CRED, "Citrix", xen.getAddress().getPort());
    }

    @AfterAll
    static void stop() throws Exception {
        // Both checks cover a start that failed before these fields were set.
        if (xen != null) {
            xen.stop(0);
        }
        if (defaultFactory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
        clean();
    }

    /** Removes the credential and the master's device (its credential map goes with it). */
    static void clean() throws Exception {
        // Deletes the credential row by its name; the criteria's 0 is passed as the comparator.
        DataAccess.delete(new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), CRED, 0));
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", HOST);
        // Every object at HOST is deleted, not only the node, so no object survives into the next
        // run.
        for (Object name : topo.getObjectNamesWithProps(criteria)) {
            ManagedObject mo = topo.getByName((String) name);
            if (mo != null) {
                topo.deleteObject(mo, false, true);
            }
        }
    }

    @Test
    void credentialThatReachesThePoolMasterBecomesTheServersCredential() throws Exception {
        // Discovers the stub's address. The loop below keeps the last OpManagerObject found at
        // HOST.
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(HOST)), null, "255.255.255.0", null, false, -1, false);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", HOST);
        String moName = null;
        for (Object name : topo.getObjectNamesWithProps(criteria)) {
            if (topo.getByName((String) name) instanceof OpManagerObject) {
                moName = (String) name;
            }
        }
        assertNotNull(moName);

        // Tries the listed credentials against the master. The result's text is the failure
        // message, so a false success shows what came back.
        Properties result = VMManagerDiscoveryUtil.checkForXenDiscovery(moName, HOST, new String[] {CRED}, 1);
        assertEquals("true", result.getProperty("success"), String.valueOf(result));
        assertEquals(CRED, VMwareCredentialUtil.getInstance().getVMwareServerCredential(moName).getCredentialName());
    }

    /**
     * Two pools whose inventory hands on one host each (at the known device's address, so no
     * network discovery follows): each pool keeps only the names of its own host.
     */
    @Test
    void eachPoolKeepsOnlyTheNamesOfItsOwnHosts() throws Exception {
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(HOST)), null, "255.255.255.0", null, false, -1, false);
        // Pool a names its host localhost and pool b names it HOST, while both entries carry HOST
        // as the address.
        String[][] pools = {{"xenjob-pool-a", "localhost"}, {"xenjob-pool-b", HOST}};
        VMDiscoveryStatus status = VMDiscoveryStatus.getInstance();
        try {
            for (String[] pool : pools) {
                // Each pool gets a discovery mode before its hosts are handed over, and its
                // resources are released in the finally block.
                status.setDiscoveryMode(pool[0], 1);
                Map device = new HashMap();
                device.put("entitytype", "HostSystem");
                device.put("entityname", pool[1]);
                device.put("ipaddress", HOST);
                VMManagerDiscoveryHdlr.getInstance().discoverHostAndVms(new ArrayList<Map>(Arrays.asList(device)), pool[0]);
            }
            // Pool b's list must hold exactly the canonical host name of HOST followed by HOST, in
            // that order.
            assertEquals(Arrays.asList(InetAddress.getByName(HOST).getCanonicalHostName(), HOST), status.getDiscoveredDevicesList("xenjob-pool-b"));
        } finally {
            for (String[] pool : pools) {
                status.releaseResources(pool[0]);
            }
        }
    }

    /**
     * The scheduled credential test of the master (BulkCredentialTester hands each Xen device to
     * XenTester) with alarms on and rearm off: a failed test raises the credential alarm, and a
     * later test that passes leaves it raised.
     */
    @Test
    void passingCredentialTestWithoutRearmLeavesTheAlarm() throws Exception {
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(HOST)), null, "255.255.255.0", null, false, -1, false);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", HOST);
        Node node = null;
        for (Object name : topo.getObjectNamesWithProps(criteria)) {
            if (topo.getByName((String) name) instanceof OpManagerObject) {
                node = (Node) topo.getByName((String) name);
            }
        }
        assertNotNull(node);
        // Alarms on and rearm off are the task settings under test; profileId matches the report
        // object passed to each tester.
        Properties task = new Properties();
        task.setProperty("generateAlarm", "Enabled");
        task.setProperty("rearm", "Disabled");
        task.put("profileId", "xenjob-profile");
        // XenTester is loaded by name, and its constructor is opened with setAccessible before
        // use.
        Constructor<?> tester = Class.forName("com.adventnet.me.opmanager.server.credential.XenTester")
                .getDeclaredConstructor(Properties.class, Properties.class, TestCredentialReports.class);
        tester.setAccessible(true);
        AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        // The alarm's entity is built from the node's DNS name, the same name each tester run is
        // given as deviceName.
        String entity = "XEN_CREDENTIAL_" + node.getDnsName();
        try {
            // The user nobody is refused by the stub and root logs in. After each run the alarm
            // must exist with a severity other than 5, so the passing second run has not cleared
            // it.
            for (String user : new String[] {"nobody", "root"}) {
                Properties xenProps = new Properties();
                xenProps.setProperty("deviceName", node.getDnsName());
                xenProps.setProperty("moName", node.getName());
                xenProps.setProperty("ipAddress", HOST);
                xenProps.setProperty("displayName", node.getDisplayName());
                xenProps.setProperty("userName", user);
                xenProps.setProperty("password", "virtjob-secret");
                xenProps.setProperty("protocol", "https");
                // The port is put as an object, not a string, because it comes from the server's
                // bound address.
                xenProps.put("port", xen.getAddress().getPort());
                ((Runnable) tester.newInstance(xenProps, task, new TestCredentialReports("xenjob-profile"))).run();
                Alert alert = alerts.getAlert(entity);
                assertNotNull(alert);
                assertNotEquals(5, alert.getSeverity());
            }
        } finally {
            // Removes the alarm even when an assertion fails, so a later run starts without it.
            alerts.deleteAlert(entity);
        }
    }
}
