package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Fetches device templates from the template sharing service whose address the device template
 * setting DT_SYNC_URL holds (DevicePackageHandler's DeviceTemplateProps): a GET of that address
 * with the sysOID answers the templates of the sysOID in their element form. Without the setting
 * there is no service to reach.
 */
public class SyncDeviceTemplateUtil {

    public static final String SYNC_URL = "DT_SYNC_URL";

    /** The results of a fetch: stored, not stored, service not reachable, no template, refused. */
    public static final int SYNC_SUCCESS = 1;
    public static final int SYNC_ADD_FAILED = 2;
    public static final int SYNC_CHECK_FAILED = 4;
    public static final int SYNC_NOT_FOUND = 5;
    public static final int SYNC_KEY_FAILED = 7;

    /**
     * 30,000 ms (30 s), used for both connecting and reading.
     */
    private static final int TIMEOUT = 30000;

    private static SyncDeviceTemplateUtil util = null;

    private boolean initialized = false;
    private String syncURL = null;

    private SyncDeviceTemplateUtil() {
    }

    public static synchronized SyncDeviceTemplateUtil getInstance() {
        if (util == null) {
            util = new SyncDeviceTemplateUtil();
        }
        return util;
    }

    /** Reads the address of the template sharing service. */
    public synchronized void init() throws Exception {
        String url = DevicePackageHandler.getInstance().getDeviceTemplateProp(SYNC_URL);
        // A blank or whitespace-only setting counts as no service.
        syncURL = url == null || url.trim().equals("") ? null : url.trim();
        initialized = true;
        OpManagerLogger.printLog(1, "SyncDeviceTemplateUtil : template sharing service " + (syncURL == null ? "not set" : syncURL));
    }

    public boolean isInit() {
        return initialized;
    }

    /** Whether the template sharing service answers. */
    public boolean checkInternetConnectivity() {
        // Before init, or without an address, the answer is false and no connection is made.
        if (syncURL == null) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(syncURL).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("HEAD");
            // Any answer below 500, such as 404 or 401, counts as reachable. Only server errors
            // and failures to connect count as not reachable.
            return conn.getResponseCode() < 500;
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "SyncDeviceTemplateUtil : template sharing service not reachable: " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The address that asks the service (baseURL, or the configured one when null) for the
     * templates of the sysOID, of that version when it is not negative; null without a service.
     */
    public String getFormURL(String baseURL, String sysOid, int version) {
        String base = baseURL != null ? baseURL : syncURL;
        if (base == null) {
            return null;
        }
        try {
            StringBuilder url = new StringBuilder(base);
            // With base "b" and sysOID "x" this gives "b?sysOID=x"; a base that already holds '?'
            // gets "&sysOID=x". A version of 2 adds "&version=2". The sysOID is URL-encoded.
            url.append(base.indexOf('?') == -1 ? "?" : "&").append("sysOID=").append(URLEncoder.encode(sysOid, "UTF-8"));
            if (version >= 0) {
                url.append("&version=").append(version);
            }
            return url.toString();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "SyncDeviceTemplateUtil : no address for " + sysOid, e);
            return null;
        }
    }

    /**
     * The generic template of a vendor ("vendor Device") that the sysOID is assigned to, null
     * when it is assigned to none.
     */
    public String isVendorDevicePackageSysOID(String sysOid) {
        DevicePackageHandler handler = DevicePackageHandler.getInstance();
        // The generic template is the one named after its vendor, so vendor "X" matches type "X
        // Device".
        for (Object type : handler.isSysOIDExist(sysOid)) {
            Map details = handler.getCategoryAndVendor((String) type);
            if ((details.get("vendor") + " Device").equals(type)) {
                return (String) type;
            }
        }
        return null;
    }

    /**
     * Fetches the templates of the sysOID from the address and stores them (and hands them to
     * the other servers of a central or probe). The result is one of the SYNC_ codes.
     */
    public int fetchAndUpdateDeviceTemplate(String url, String sysOid, Long probeID, String moName) {
        if (url == null) {
            // A null address (no service set) is reported as not reachable.
            return SYNC_CHECK_FAILED;
        }
        HttpURLConnection conn = null;
        Element root = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int code = conn.getResponseCode();
            // A 401 or 403 answer means the service refused the request, and a 404 or 204 answer
            // means there is no template. Any other answer except 200 counts as not reachable.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                return SYNC_KEY_FAILED;
            }
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_NO_CONTENT) {
                return SYNC_NOT_FOUND;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return SYNC_CHECK_FAILED;
            }
            try (InputStream in = conn.getInputStream()) {
                root = XmlUtil.getSafeDocumentBuilder().parse(in).getDocumentElement();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "SyncDeviceTemplateUtil : templates of " + sysOid + " cannot be fetched", e);
            return SYNC_CHECK_FAILED;
        } finally {
            // The connection is closed on every path, including the early returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
        List<Element> packs = ImportMonitors.descendants(root, "CustomDevicePackage");
        // An answer without a CustomDevicePackage element counts as no template.
        if (packs.isEmpty()) {
            return SYNC_NOT_FOUND;
        }
        // All templates of the answer are imported in one call; on failure nothing is sent to
        // other servers.
        if (!new ImportDeviceTemplate("xml", Boolean.FALSE).importDT(root)) {
            return SYNC_ADD_FAILED;
        }
        // For any server role other than 0, each template's content is read back from the store
        // and sent to the other servers; a template whose content cannot be read is skipped
        // without changing the result.
        if (NmsUtil.getServerRole() != 0) {
            DevicePackageHandler handler = DevicePackageHandler.getInstance();
            for (Element pack : packs) {
                Long typeID = handler.getDeviceTemplateID(pack.getAttribute("deviceType"));
                Element elem = handler.getNewDevicePackageContent(typeID, true);
                if (elem != null) {
                    com.me.opmanager.extranet.remote.communication.fw.DataObject dObj = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
                    dObj.setElementData(elem);
                    GetModuleListener.getInstance().sendData("add", dObj, 319, null);
                }
            }
        }
        OpManagerLogger.printLog(1, "SyncDeviceTemplateUtil : templates of " + sysOid + " stored" + (moName == null ? "" : " for " + moName) + (probeID == null ? "" : " (probe " + probeID + ")"));
        return SYNC_SUCCESS;
    }
}
