package com.adventnet.me.opmanager.service.tpiservice.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The HTTP proxy that calls to integrated applications go through, with the hosts reached
 * directly.
 */
public class ProxyProps {

    private String host;
    private int port;
    private String userName;
    private String password;
    /**
     * Never null: setNoProxyHosts swaps null for an empty list.
     */
    private List<String> noProxyHosts = new ArrayList<String>();

    public ProxyProps(String host, int port, String userName, String password) {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public void setNoProxyHosts(List<String> noProxyHosts) {
        this.noProxyHosts = noProxyHosts != null ? noProxyHosts : new ArrayList<String>();
    }

    /**
     * True when the host matches an entry of the no-proxy list exactly or, for an entry starting
     * with "*" or ".", by its suffix.
     */
    public boolean isNoProxyHost(String targetHost) {
        if (targetHost == null) {
            return false;
        }
        for (String entry : noProxyHosts) {
            // Entries are trimmed, and blank ones are skipped.
            String e = entry.trim();
            if (e.isEmpty()) {
                continue;
            }
            if (e.equalsIgnoreCase(targetHost)) {
                return true;
            }
            // Every "*" is removed, so "*.lan" matches "a.lan" but not "lan" itself, and ".corp"
            // matches "x.corp". Matching ignores case.
            if ((e.startsWith("*") || e.startsWith(".")) && targetHost.toLowerCase().endsWith(e.replace("*", "").toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
