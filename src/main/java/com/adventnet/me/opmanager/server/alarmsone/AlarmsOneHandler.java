/*
 * Posts one alarm to a remote alarm service over HTTP. It reads the stored integration settings,
 * builds a JSON object from the alarm's properties plus its entity, source, severity, message and
 * app key, picks the endpoint and authorization style from the kind of API key, and logs the
 * response. Without a non-blank API key nothing is sent. Connection and HTTP errors are logged,
 * not thrown; only failures before the connection is opened, such as reading the settings, reach
 * the caller.
 */
package com.adventnet.me.opmanager.server.alarmsone;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Posts alarms to AlarmsOne: the alarm's properties as JSON to the collector of the integrated
 * account, with the stored API key. Nothing is posted while no key is stored.
 */
public class AlarmsOneHandler {

    /**
     * Lazily created single instance. It holds no state, since settings are re-read on each post.
     */
    private static AlarmsOneHandler handler = null;

    private AlarmsOneHandler() {
    }

    public static synchronized AlarmsOneHandler getInstance() {
        if (handler == null) {
            handler = new AlarmsOneHandler();
        }
        return handler;
    }

    public void postToAlarmsOne(Alert alt) throws Exception {
        // Settings are read on every call, so a key stored or removed takes effect on the next
        // alarm.
        AlarmsOneUtil aoUtil = new AlarmsOneUtil();
        Properties aoProps = aoUtil.getAODetails();
        String apiKey = aoProps.getProperty(aoUtil.ao_APIKey);
        if (apiKey == null || apiKey.trim().isEmpty()) {
            OpManagerLogger.printLog(2, "AlarmsOneHandler: no AlarmsOne key is stored, alarm " + alt.getEntity() + " is not posted");
            return;
        }
        JSONObject payload = new JSONObject();
        Properties alertProps = alt.getProperties();
        if (alertProps != null) {
            for (Enumeration e = alertProps.propertyNames(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                Object val = alertProps.get(key);
                // Every value is sent as a string. A name that comes only from the defaults has no
                // own value from get, so it is sent as "".
                payload.put(key, val == null ? "" : String.valueOf(val));
            }
        }
        // Written after the loop, so these four fields override any alarm properties with the same
        // names.
        payload.put("entity", alt.getEntity());
        payload.put("source", alt.getSource());
        payload.put("severity", alt.getSeverity());
        payload.put("message", alt.getMessage());
        String appKey = aoProps.getProperty(aoUtil.ao_appKey);
        if (appKey != null) {
            payload.put("appkey", appKey);
        }

        // An organization key selects the newer endpoint and a Bearer authorization header. Any
        // other key uses the older endpoint, with the key sent as the header value as is.
        boolean oAuth = AlarmsOneUtil.isOrgKey(apiKey);
        String url = (oAuth ? AlarmsOneConstants.ALARMSONE_URL : AlarmsOneConstants.ALARMSONE_URL1)
                + (oAuth ? AlarmsOneConstants.URL_NEW_VERSION : AlarmsOneConstants.URL_OLD_VERSION).get(AlarmsOneConstants.POST);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(AlarmsOneConstants.RequestMethod.POST.name());
            // Thirty-second limits on connect and read keep a slow service from holding the
            // calling thread indefinitely.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", (oAuth ? "Bearer " : "") + apiKey);
            OutputStream out = conn.getOutputStream();
            out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = conn.getResponseCode();
            // Status 400 and above reads the error stream instead. That stream can be null, which
            // gives an empty response text.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String resp = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (in != null) {
                in.close();
            }
            // Logged at any status. A rejected post does not throw, so the caller sees the same
            // outcome as for a success.
            OpManagerLogger.printLog(5, "AlarmsOneHandler: alarm " + alt.getEntity() + " posted, response " + code + " " + resp);
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "AlarmsOneHandler: could not post alarm " + alt.getEntity() + " to AlarmsOne: " + e.getMessage());
        } finally {
            // Runs on every path, including failures after the connection was opened.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
