package com.adventnet.me.opmanager.wireless.meraki.restapi;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Makes a call to the Meraki dashboard API. The answer is put in the returned map under the name
 * of the call: a JSONArray or JSONObject as the API answered, or a MerakiAPIErrorResponse when the
 * call failed (no answer, an error status, or a body that is no JSON).
 */
public class MerakiAPIExecutor {

    private MerakiAPIExecutor() {
    }

    public static Map<String, Object> executeAPI(MerakiAPIObject apiObject) {
        Map<String, Object> response = new HashMap<String, Object>();
        // The map always holds exactly one entry, under the enum name.
        String key = apiObject.getAPIName().name();
        HttpURLConnection con = null;
        try {
            URL url = new URL(apiObject.getURL());
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(MerakiConstants.CONNECT_TIMEOUT);
            con.setReadTimeout(MerakiConstants.READ_TIMEOUT);
            con.setRequestProperty(MerakiConstants.API_KEY_HEADER, apiObject.getAPIKey());
            con.setRequestProperty("Accept", "application/json");
            int code = con.getResponseCode();
            // getInputStream throws for statuses of 400 and above, so the error stream is read
            // instead. It may be null, which gives "".
            String body = read(code >= 400 ? con.getErrorStream() : con.getInputStream());
            // Any status outside 2xx, 1xx and 3xx included, is reported as a failure.
            if (code < 200 || code >= 300) {
                response.put(key, new MerakiAPIErrorResponse(code, errorMessage(code, body, con.getResponseMessage())));
                OpManagerLogger.WIRELESS_ERR.log("MerakiAPIExecutor.executeAPI : " + key + " failed : " + code + " " + body, 1);
                return response;
            }
            // An empty 2xx body counts as an empty JSONObject. A bare string or number is reported
            // as an error with the 2xx code.
            Object json = new JSONTokener(body.trim().isEmpty() ? "{}" : body).nextValue();
            if (json instanceof JSONArray || json instanceof JSONObject) {
                response.put(key, json);
            } else {
                response.put(key, new MerakiAPIErrorResponse(code, "Unexpected response : " + body));
            }
        } catch (Exception e) {
            OpManagerLogger.WIRELESS_ERR.log("MerakiAPIExecutor.executeAPI : " + key + " failed : " + e, 1);
            response.put(key, new MerakiAPIErrorResponse(-1, e.getMessage() == null ? e.toString() : e.getMessage()));
        } finally {
            if (con != null) {
                // Runs on every path, including after an error status or an exception.
                con.disconnect();
            }
        }
        return response;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream. It returns 0 only for an empty buffer,
            // which cannot happen here.
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The "errors" the API gives in its body, else the HTTP status text. */
    private static String errorMessage(int code, String body, String statusText) {
        try {
            // An empty or non-JSON body throws here and falls through to the status text.
            Object json = new JSONTokener(body).nextValue();
            if (json instanceof JSONObject && ((JSONObject) json).has("errors")) {
                JSONArray errors = ((JSONObject) json).getJSONArray("errors");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < errors.length(); i++) {
                    sb.append(i > 0 ? ", " : "").append(errors.get(i));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // not JSON: the status text is used
        }
        // For example "404 Not Found", or "500 " when there is no status text.
        return code + " " + (statusText == null ? "" : statusText);
    }
}
