package com.adventnet.me.opmanager.server;

import com.adventnet.mfw.WebServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The web application as the host's starter serves it (WebServer: web.xml, with the sign-in servlet
 * and OpManagerAPIServlet), in the tests' JVM on a free port, started once for the test classes that
 * call it; the program's modules are those that the test class has set up.
 */
public final class WebApp {

    /**
     * -1 means the web application has not been started yet.
     */
    private static int port = -1;

    private WebApp() {
    }

    /** The web application's port, where it is started on first use. */
    public static synchronized int port() throws Exception {
        if (port < 0) {
            int free;
            // Binding port 0 gets a free port, which is released before WebServer binds it.
            try (ServerSocket socket = new ServerSocket(0)) {
                free = socket.getLocalPort();
            }
            // webserver.port is set only for the start and then put back as it was.
            String before = System.getProperty("webserver.port");
            System.setProperty("webserver.port", String.valueOf(free));
            try {
                new WebServer().start();
            } finally {
                if (before == null) {
                    System.clearProperty("webserver.port");
                } else {
                    System.setProperty("webserver.port", before);
                }
            }
            // The port is stored only after the start returns, so a failed start is tried again on
            // the next call.
            port = free;
        }
        return port;
    }

    /** The sign-in's answer (POST /mobileNativeLogin). */
    public static JSONObject signIn(String name, String password) throws Exception {
        // Both values are URL-encoded, so characters such as @ in names pass intact.
        return new JSONObject(request("POST", "/mobileNativeLogin", "userName=" + URLEncoder.encode(name, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"), null));
    }

    /** The API's answer to the key's request, its parameters (name, value, ...) in the URL of a GET or the body of a POST. */
    public static String call(String key, String method, String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder("apiKey=" + key);
        // The parameters come in name/value pairs, so an odd count indexes past the end.
        for (int i = 0; i < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // A GET carries the query in its URL with no body; any other method sends it as the body.
        return "GET".equals(method) ? request(method, path + "?" + query, null, null) : request(method, path, query.toString(), null);
    }

    /** The API's answer to the key's multipart POST, as the web client sends its forms: the fields (name, value, ...) and, when named, a file in the part "file". */
    public static String multipart(String key, String path, String fileName, String file, String... fields) throws Exception {
        // The nanoTime boundary differs on each call.
        String boundary = "----part" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n");
        }
        if (fileName != null) {
            body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n\r\n" + file + "\r\n");
        }
        // The closing boundary ends with two dashes.
        body.append("--" + boundary + "--\r\n");
        // The key goes in the URL because the body is multipart.
        return request("POST", path + "?apiKey=" + key, body.toString(), "multipart/form-data; boundary=" + boundary);
    }

    private static String request(String method, String path, String body, String contentType) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
        c.setRequestMethod(method);
        if (contentType != null) {
            c.setRequestProperty("Content-Type", contentType);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // At status 400 and above the error stream is read, so the error's body is returned where
        // getInputStream would throw.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
