package com.adventnet.me.opmanager.server;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells whether a server already answers at a web address (used before a stand-alone tool
 * that must not run beside a started server).
 */
public class ServerStatusChecker {

    public boolean isServerAlreadyRunning(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            // Redirects are not followed, so only the server at this address decides the answer.
            con.setInstanceFollowRedirects(false);
            // Any HTTP status, even an error status, counts as running. Only a failure to connect,
            // or no answer within the timeouts, returns false.
            con.getResponseCode();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
