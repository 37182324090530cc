package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.snmp.beans.SnmpTarget;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Tests a credential against a device before it is associated: an SNMP get of the system object
 * id with an SNMP credential, a sign-in to the controller with an ACI credential, and a read of
 * the Redfish service of a server's management controller with an IPMI (REST API) credential.
 */
public class CredentialTest {

    /**
     * The system object id instance; any non-blank answer counts as the credential working.
     */
    private static final String SYS_OBJECT_ID = ".1.3.6.1.2.1.1.2.0";

    private SnmpTarget target(String deviceName, String credentialName) {
        return CredentialsUtil.getInstance().getTarget(deviceName, credentialName);
    }

    /** "true" when the device answers the SNMP credential, "false" when not, null when the credential is no SNMP credential. */
    public String checkSnmp(String deviceName, String credentialName) {
        SnmpTarget target = target(deviceName, credentialName);
        if (target == null) {
            return null;
        }
        try {
            // A single attempt, so a wrong credential fails without waiting out retries;
            // checkSnmpWithErrorMsg keeps the credential's retries.
            target.setRetries(0);
            target.setObjectID(SYS_OBJECT_ID);
            String value = target.snmpGet();
            // A null or blank value counts as failure, the same as no answer.
            return String.valueOf(value != null && !value.trim().isEmpty());
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CredentialTest :: SNMP check of " + deviceName + " with " + credentialName + " failed", e);
            return "false";
        } finally {
            // Released on every path, the failing ones included.
            target.releaseResources();
        }
    }

    /** As checkSnmp with the credential's own retries: "result" true or false, "message" on failure. */
    public Properties checkSnmpWithRetries(String deviceName, String credentialName) {
        // errMsg is copied into message and also kept.
        Properties result = checkSnmpWithErrorMsg(deviceName, credentialName, SYS_OBJECT_ID);
        if (result == null) {
            result = new Properties();
            result.setProperty("result", "false");
            result.setProperty("message", "No SNMP credential named " + credentialName);
        } else if (result.getProperty("errMsg") != null) {
            result.setProperty("message", result.getProperty("errMsg"));
        }
        return result;
    }

    /**
     * An SNMP get of the given OID with the credential: "result" true or false and, on failure,
     * the target's error text in "errMsg". Null when the credential is no SNMP credential.
     */
    public Properties checkSnmpWithErrorMsg(String deviceName, String credentialName, String oid) {
        SnmpTarget target = target(deviceName, credentialName);
        if (target == null) {
            return null;
        }
        Properties result = new Properties();
        try {
            // Retries and timeout stay as the credential sets them in getTarget.
            target.setObjectID(oid);
            String value = target.snmpGet();
            boolean ok = value != null && !value.trim().isEmpty();
            result.setProperty("result", String.valueOf(ok));
            if (ok) {
                result.setProperty("value", value);
            } else if (target.getErrorString() != null) {
                result.setProperty("errMsg", target.getErrorString());
            }
        } catch (Exception e) {
            result.setProperty("result", "false");
            // An exception with no message gives the text "null".
            result.setProperty("errMsg", String.valueOf(e.getMessage()));
        } finally {
            target.releaseResources();
        }
        return result;
    }

    /**
     * The system object id of a wireless controller read with the credential ("SYS_OID"), or the
     * failure in "ERROR": CREDENTIAL_NOT_EXIST, CREDENTIAL_FAILED or EXCEPTION.
     */
    public Properties checkWLCModel(String deviceName, String credentialName) {
        Properties result = new Properties();
        SnmpTarget target = null;
        try {
            // Inside the try, so a failure while building the target is reported as EXCEPTION.
            target = target(deviceName, credentialName);
            if (target == null) {
                result.setProperty("ERROR", "CREDENTIAL_NOT_EXIST");
                return result;
            }
            target.setObjectID(SYS_OBJECT_ID);
            String sysOID = target.snmpGet();
            if (sysOID == null || sysOID.trim().isEmpty()) {
                result.setProperty("ERROR", "CREDENTIAL_FAILED");
            } else {
                sysOID = sysOID.trim();
                // A leading dot is dropped: ".1.2.3" gives "1.2.3".
                result.setProperty("SYS_OID", sysOID.startsWith(".") ? sysOID.substring(1) : sysOID);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CredentialTest :: Unable to read the model of " + deviceName, e);
            result.setProperty("ERROR", "EXCEPTION");
        } finally {
            if (target != null) {
                target.releaseResources();
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- REST API credentials

    private String baseURL(String host, Map<String, Object> cred, String defaultPort) {
        String protocol = cred.get("protocol") == null ? "https" : String.valueOf(cred.get("protocol")).toLowerCase();
        String port = cred.get("port") == null ? defaultPort : String.valueOf(cred.get("port"));
        return protocol + "://" + host + ":" + port;
    }

    private HttpURLConnection open(String url, Map<String, Object> cred) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // The timeout setting is in seconds, default 10 s, and applies to both connecting and
        // reading: "30" gives 30000 ms. A non-numeric value keeps 10 s; a negative one makes
        // setConnectTimeout throw.
        int timeout = 10000;
        try {
            if (cred.get("timeout") != null) {
                timeout = Integer.parseInt(String.valueOf(cred.get("timeout"))) * 1000;
            }
        } catch (NumberFormatException e) {
            // keeps the default
        }
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        return con;
    }

    /** Whether the controller accepts the ACI credential's user name and password. */
    public boolean checkACICredential(String deviceName, String credentialName) throws Exception {
        // No credential or no user name gives false without contacting the controller.
        Map<String, Object> cred = RESTAPIUtil.getInstance().getRESTAPICredentialDetails(credentialName);
        if (cred == null || cred.get("userName") == null) {
            return false;
        }
        // The host is the address getPollUsing gives for the device.
        String host = com.adventnet.me.opmanager.server.api.APIUtil.getInstance().getPollUsing(deviceName, true);
        // A missing password is sent as an empty string.
        JSONObject attrs = new JSONObject().put("name", cred.get("userName")).put("pwd", cred.get("password") == null ? "" : cred.get("password"));
        // Body: {"aaaUser":{"attributes":{"name":..., "pwd":...}}} in UTF-8.
        byte[] body = new JSONObject().put("aaaUser", new JSONObject().put("attributes", attrs)).toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection con = open(baseURL(host, cred, "443") + "/api/aaaLogin.json", cred);
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            OutputStream out = con.getOutputStream();
            out.write(body);
            out.close();
            // Only 200 counts as accepted; any other code gives false, while connection errors
            // propagate to the caller.
            return con.getResponseCode() == 200;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Reads the Redfish systems collection of the server with the IPMI credential: "success",
     * "unsupported" when the controller has no Redfish service, else the reason of the failure.
     */
    public String testIPMIAPICredential(String deviceName, String credentialName, String vendorName) {
        try {
            Map<String, Object> cred = RESTAPIUtil.getInstance().getRESTAPICredentialDetails(credentialName);
            if (cred == null || cred.isEmpty()) {
                return "No credential named " + credentialName;
            }
            // The device name is used as the host directly, not resolved through getPollUsing.
            HttpURLConnection con = open(baseURL(deviceName, cred, "443") + "/redfish/v1/Systems", cred);
            try {
                String user = cred.get("userName") == null ? "" : String.valueOf(cred.get("userName"));
                String password = cred.get("password") == null ? "" : String.valueOf(cred.get("password"));
                // Basic authorization: Base64 of "user:password" in UTF-8, with a missing user
                // name or password sent as empty.
                con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
                con.setRequestProperty("Accept", "application/json");
                // The GET is sent here, the connection's default method.
                int code = con.getResponseCode();
                if (code == 200) {
                    return "success";
                }
                // 404 is read as the controller having no Redfish systems collection.
                if (code == 404) {
                    return "unsupported";
                }
                return "HTTP " + code + " " + con.getResponseMessage() + " from " + vendorName + " controller " + deviceName;
            } finally {
                con.disconnect();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CredentialTest :: IPMI credential test of " + deviceName + " failed", e);
            // The exception's message is the result; "null" when it has none.
            return String.valueOf(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- credential details

    /** The UCS credential (UCSCredential with its CredentialManager row) by name. */
    public DataObject getUCSCredentialDO(String credentialName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("UCSCredential"));
        sq.addSelectColumn(new Column("UCSCredential", "*"));
        sq.addSelectColumn(new Column("CredentialManager", "*"));
        // UCSCredential names its key CRED_ID, joined to CredentialManager.CREDENTIALID.
        sq.addJoin(new Join("UCSCredential", "CredentialManager", new String[]{"CRED_ID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialName, QueryConstants.EQUAL));
        // Returned as DataAccess gives it; getWmiCredentialDetails, by contrast, turns an empty
        // result into null.
        return DataAccess.get(sq);
    }

    /** The Windows credential (CommonCredential with its CredentialManager row) by name; null when there is none. */
    public DataObject getWmiCredentialDetails(String credentialName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("CredentialManager"));
        sq.addSelectColumn(new Column("CredentialManager", "*"));
        sq.addSelectColumn(new Column("CommonCredential", "*"));
        sq.addJoin(new Join("CredentialManager", "CommonCredential", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN));
        // Only type Windows matches, so a credential of another type with this name gives null.
        sq.setCriteria(new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialName, QueryConstants.EQUAL).and(new Criteria(new Column("CredentialManager", "TYPE"), "Windows", QueryConstants.EQUAL)));
        DataObject dobj = DataAccess.get(sq);
        return dobj == null || dobj.isEmpty() ? null : dobj;
    }
}
