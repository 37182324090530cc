/*
 * Stand-in for the security library's URLWrapper: collects a request's method, headers, timeouts
 * and body, and opens the URL connection with them (the body is sent when the connection opens).
 */
package com.zoho.security.api.wrapper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLWrapper {

    private final String url;
    private final boolean trustedURL;
    private String requestMethod;
    private final Map<String, String> requestProperties = new LinkedHashMap<>();
    private int connectTimeout = -1;
    private int readTimeout = -1;
    private boolean doOutput = false;
    private String postData;

    /** A request to the URL; trustedURL marks a URL the caller has checked itself. */
    public URLWrapper(String url, boolean trustedURL) {
        this.url = url;
        this.trustedURL = trustedURL;
    }

    public void setRequestMethod(String method) {
        this.requestMethod = method;
    }

    public void setRequestProperty(String key, String value) {
        requestProperties.put(key, value);
    }

    public void setConnectTimeout(int millis) {
        this.connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        this.readTimeout = millis;
    }

    public void setDoOutput(boolean doOutput) {
        this.doOutput = doOutput;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public URLConnection openURLConnection() throws Exception {
        URLConnection conn = new URL(url).openConnection();
        if (requestMethod != null && conn instanceof HttpURLConnection) {
            ((HttpURLConnection) conn).setRequestMethod(requestMethod);
        }
        for (Map.Entry<String, String> e : requestProperties.entrySet()) {
            conn.setRequestProperty(e.getKey(), e.getValue());
        }
        if (connectTimeout >= 0) {
            conn.setConnectTimeout(connectTimeout);
        }
        if (readTimeout >= 0) {
            conn.setReadTimeout(readTimeout);
        }
        conn.setDoOutput(doOutput);
        if (doOutput && postData != null) {
            try (OutputStream out = conn.getOutputStream()) {
                out.write(postData.getBytes(StandardCharsets.UTF_8));
            }
        }
        return conn;
    }
}
