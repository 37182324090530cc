/* Stand-in for the tools' NetworkUtil: HTTP(S) connections, directly or through the update tools' proxy, and downloads to a file. */
package com.zoho.tools.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

public class NetworkUtil {

    private static final int TIMEOUT = 15000;

    /** The proxy kept for the update tools; null when none is. */
    public static ProxyProperties getProxy() throws Exception {
        return ProxyProperties.read();
    }

    /** An unopened connection to the URL, through the proxy when one is given. */
    public static HttpURLConnection getConnection(String url, ProxyProperties proxy) throws Exception {
        HttpURLConnection conn;
        if (proxy != null && proxy.getProxyAddress() != null) {
            int port = proxy.getProxyPort() == null ? 80 : Integer.parseInt(proxy.getProxyPort().trim());
            conn = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getProxyAddress(), port)));
            if (proxy.getProxyUserName() != null) {
                String auth = proxy.getProxyUserName() + ":" + (proxy.getProxyPass() == null ? "" : proxy.getProxyPass());
                conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            }
        } else {
            conn = (HttpURLConnection) new URL(url).openConnection();
        }
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    /** True when the URL answers with a status below 400. */
    public static boolean urlReachable(String url, ProxyProperties proxy) {
        HttpURLConnection conn = null;
        try {
            conn = getConnection(url, proxy);
            conn.setRequestMethod("HEAD");
            return conn.getResponseCode() < 400;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Writes the connection's body to the file; an exception when the answer is an error. */
    public static void downloadFile(String filePath, HttpURLConnection conn) throws Exception {
        int code = conn.getResponseCode();
        if (code >= 400) {
            throw new Exception("Download from " + conn.getURL() + " failed with status " + code);
        }
        try (InputStream in = conn.getInputStream()) {
            Files.copy(in, Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
