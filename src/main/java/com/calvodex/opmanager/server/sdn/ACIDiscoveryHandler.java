/*
 * Turns one APIC address into stored fabric data. connect logs in and returns an ApicClient whose
 * session token goes with every later request. discoverACI then reads the topSystem nodes, adds
 * the controller and each node with a usable address as devices, and reads fabric links, tenants,
 * their endpoint groups and those groups' endpoints, handing each level to ACIDBHandler. The ACI
 * row is saved before any node, and each tenant and group id returned by the database becomes the
 * parent of the next level. Failures come back as Properties built by failure rather than as
 * exceptions.
 */
package com.calvodex.opmanager.server.sdn;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Discovers a Cisco ACI fabric through its APIC controller's REST API: logs in with the ACI
 * credential, reads the fabric nodes (controllers, spines, leaves), tenants, endpoint groups and
 * their endpoints, adds the controller and nodes as devices (with the child SNMP/WMI
 * credentials) and stores the fabric (ACIObject, ACIFabricObject, ACITopology, ACITenants,
 * ACIEPG, ACIEPGMembers). The ACI is identified by the managed object id of its controller.
 */
public class ACIDiscoveryHandler {

    /**
     * Created eagerly and holds no per-discovery state; each discovery builds its own client.
     */
    private static final ACIDiscoveryHandler INSTANCE = new ACIDiscoveryHandler();

    /** Error codes of the add device API: not reachable, bad credential, already added. */
    static final int ERR_UNREACHABLE = 5009;
    static final int ERR_CREDENTIAL = 5051;
    static final int ERR_EXISTS = 5013;

    public static ACIDiscoveryHandler getInstance() {
        return INSTANCE;
    }

    /** A session with an APIC. */
    static final class ApicClient {
        private final String base;
        /**
         * Set only by a successful login; while it is null, requests go out without the session
         * cookie, so login must come before any class query.
         */
        private String token;

        ApicClient(String host, Map<String, Object> cred) {
            // A credential without a protocol uses https, and one without a port gives a URL with
            // none, so the scheme's default port applies.
            String protocol = cred.get("protocol") != null ? String.valueOf(cred.get("protocol")) : "https";
            Object port = cred.get("port");
            this.base = protocol + "://" + host + (port != null ? ":" + port : "");
        }

        boolean login(String user, String password) throws Exception {
            try {
                // A certificate that cannot be imported is only logged; the login is still
                // attempted.
                RESTAPIUtil.getInstance().addCertificateFromURLWithProxy(base);
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "ACI :: certificate of " + base + " not imported", ex);
            }
            JSONObject body = new JSONObject().put("aaaUser", new JSONObject().put("attributes", new JSONObject().put("name", user).put("pwd", password)));
            JSONObject resp = call("POST", "/api/aaaLogin.json", body.toString());
            JSONArray imdata = resp.optJSONArray("imdata");
            // A reply with no imdata, or whose first entry is not aaaLogin, counts as a refused
            // login and returns false; an HTTP error status instead throws from call.
            if (imdata == null || imdata.length() == 0 || !imdata.getJSONObject(0).has("aaaLogin")) {
                return false;
            }
            token = imdata.getJSONObject(0).getJSONObject("aaaLogin").getJSONObject("attributes").getString("token");
            return true;
        }

        /** The attributes of every object of the class. */
        List<JSONObject> classObjects(String className) throws Exception {
            return attributes(call("GET", "/api/node/class/" + className + ".json", null), className);
        }

        /** The attributes of the objects of the class under a distinguished name. */
        List<JSONObject> childObjects(String dn, String className) throws Exception {
            // The subtree target returns every descendant of the given dn, not only its direct
            // children, filtered to the one class.
            return attributes(call("GET", "/api/node/mo/" + dn + ".json?query-target=subtree&target-subtree-class=" + className, null), className);
        }

        private static List<JSONObject> attributes(JSONObject resp, String className) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            JSONArray imdata = resp.optJSONArray("imdata");
            // A reply without imdata gives an empty list; entries keyed by another class, or
            // without attributes, are skipped.
            for (int i = 0; imdata != null && i < imdata.length(); i++) {
                JSONObject o = imdata.getJSONObject(i).optJSONObject(className);
                if (o != null && o.has("attributes")) {
                    list.add(o.getJSONObject("attributes"));
                }
            }
            return list;
        }

        private JSONObject call(String method, String path, String body) throws Exception {
            HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
            con.setRequestMethod(method);
            con.setConnectTimeout(15000);
            // A connect timeout of 15 s and a read timeout of 60 s per request, so a slow class
            // query can hold the discovery for up to a minute each.
            con.setReadTimeout(60000);
            if (token != null) {
                con.setRequestProperty("Cookie", "APIC-cookie=" + token);
            }
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = con.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = con.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which can be null, hence
            // the null check below; the body is drained before the exception, which carries only
            // the status, method and path.
            try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                String text = out.toString("UTF-8");
                if (code >= 400) {
                    throw new Exception("APIC answered HTTP " + code + " for " + method + " " + path);
                }
                // An empty body yields an empty object, which attributes turns into an empty list.
                return text.isEmpty() ? new JSONObject() : new JSONObject(text);
            }
        }
    }

    /** Logs in to the APIC with the credential; null when it does not answer or refuses. */
    static ApicClient connect(String host, String credentialName) {
        try {
            Map<String, Object> cred = RESTAPIUtil.getInstance().getRESTAPICredentialDetails(credentialName);
            // Without a user name no login is tried.
            if (cred.get("userName") == null) {
                return null;
            }
            ApicClient client = new ApicClient(host, cred);
            return client.login((String) cred.get("userName"), (String) cred.get("password")) ? client : null;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ACI :: login to " + host + " failed", ex);
            return null;
        }
    }

    private static Properties failure(String error, int code) {
        Properties p = new Properties();
        p.setProperty("message", "failure");
        p.setProperty("error", error);
        // errorCode is put as an Integer object, so it must be read with get; getProperty returns
        // null for a value that is not a String.
        p.put("errorCode", code);
        return p;
    }

    /**
     * @param discProps discoveryType ("discovery" or "rediscovery") and, for a rediscovery, the
     *                  ACI's managed object name (actualMOName)
     * @return message "success" or "rediscover_success", with deviceMap; on failure error and
     *         errorCode (and aciMOName when the ACI is already added)
     */
    public Properties discoverACI(String host, String credentialName, String childCredentials, Properties discProps) {
        // Only a first discovery checks for an ACI already stored for this host; a rediscovery
        // goes on to saveACI.
        boolean rediscovery = "rediscovery".equals(discProps.getProperty("discoveryType"));
        ACIDBHandler db = ACIDBHandler.getInstance();
        if (!rediscovery) {
            String existing = db.getACIMONameForIP(host);
            if (existing != null) {
                Properties p = failure("device_already_exists", ERR_EXISTS);
                p.setProperty("aciMOName", existing);
                return p;
            }
        }
        ApicClient client = connect(host, credentialName);
        if (client == null) {
            return failure("credential_failed", ERR_CREDENTIAL);
        }
        // A comma-separated list of child credential names; null gives none.
        String[] childCreds = childCredentials != null ? childCredentials.split(",") : new String[0];
        try {
            List<JSONObject> nodes = client.classObjects("topSystem");
            JSONObject apic = null;
            for (JSONObject n : nodes) {
                // Takes the first controller, then lets any later controller whose out-of-band
                // address equals host replace it; with no controller at all, host itself becomes
                // the device name.
                if ("controller".equals(n.optString("role")) && (apic == null || host.equals(n.optString("oobMgmtAddr")))) {
                    apic = n;
                }
            }
            String apicName = apic != null ? apic.optString("name", host) : host;
            Map result = VirtualizationUtil.discoverDevice(apicName, host, childCreds, "255.255.255.0", null);
            if (result.get("moID") == null) {
                return failure(String.valueOf(result.get("message")), ERR_UNREACHABLE);
            }
            long aciId = (Long) result.get("moID");
            String aciMOName = (String) result.get("name");
            VirtualizationUtil.applyMOType(aciMOName, ACIUtil.APIC_TYPE);
            // The ACI is stored before its nodes so that every fabric, topology and tenant row
            // saved below can refer to aciId.
            db.saveACI(aciId, aciMOName, host, credentialName, childCredentials);

            Map<String, Long> nodeMoids = new HashMap<String, Long>();
            for (JSONObject n : nodes) {
                // Uses the out-of-band address and falls back to address only when oobMgmtAddr is
                // absent.
                String address = n.optString("oobMgmtAddr", n.optString("address"));
                String role = n.optString("role");
                // Any role other than controller or spine, including an empty one, is typed as a
                // leaf.
                String type = "controller".equals(role) ? ACIUtil.APIC_TYPE : ("spine".equals(role) ? ACIUtil.SPINE_TYPE : ACIUtil.LEAF_TYPE);
                Long moid = null;
                if (address != null && !address.isEmpty() && !"0.0.0.0".equals(address)) {
                    // The node reached at host reuses the earlier result instead of being added a
                    // second time.
                    Map r = address.equals(host) ? result : VirtualizationUtil.discoverDevice(n.optString("name", address), address, childCreds, "255.255.255.0", null);
                    moid = (Long) r.get("moID");
                    if (r.get("name") != null) {
                        VirtualizationUtil.applyMOType((String) r.get("name"), type);
                    }
                }
                if (moid != null) {
                    // Keyed by the node's dn; saveTopology receives this map together with the
                    // fabricLink objects.
                    nodeMoids.put(n.optString("dn"), moid);
                    db.saveFabricNode(aciId, moid, n);
                }
            }
            db.saveTopology(aciId, client.classObjects("fabricLink"), nodeMoids);
            for (JSONObject tenant : client.classObjects("fvTenant")) {
                // The tenant id returned here is the parent of its groups, and each group's id is
                // the parent of its endpoint members, so the three saves must stay nested in this
                // order.
                long tenantId = db.saveTenant(aciId, aciMOName, tenant);
                for (JSONObject epg : client.childObjects(tenant.getString("dn"), "fvAEPg")) {
                    long epgId = db.saveEPG(aciId, tenantId, epg);
                    db.saveEPGMembers(epgId, client.childObjects(epg.getString("dn"), "fvCEp"));
                }
            }
            Properties ok = new Properties();
            ok.setProperty("message", rediscovery ? "rediscover_success" : "success");
            Map<String, Object> deviceMap = new HashMap<String, Object>();
            deviceMap.put("deviceName", aciMOName);
            deviceMap.put("moid", aciId);
            ok.put("deviceMap", deviceMap);
            return ok;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ACI :: discovery of " + host + " failed", ex);
            return failure("discovery_failed", ERR_UNREACHABLE);
        }
    }
}
