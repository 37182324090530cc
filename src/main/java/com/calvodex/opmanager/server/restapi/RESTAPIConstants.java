package com.calvodex.opmanager.server.restapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names the classes that serve each kind of REST API device: the discovery connector and the API
 * container by API device type, the poller by poll group name.
 */
public class RESTAPIConstants {

    /**
     * Concurrent maps, so lookups need no lock while initializeConnectors is writing.
     */
    private static final Map<String, String> connectors = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> containers = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> pollers = new ConcurrentHashMap<String, String>();

    /**
     * Registers the known connectors, containers and pollers. Calling it again changes nothing.
     */
    public static synchronized void initializeConnectors() {
        // A non-empty connectors map serves as the done flag, so a repeated call returns here.
        if (!connectors.isEmpty()) {
            return;
        }
        connectors.put("IPMI", "com.calvodex.opmanager.ipmi.IPMIRESTAPIDiscoveryConnector");
        containers.put("IPMI", "com.calvodex.opmanager.ipmi.IPMIRESTAPIContainer");
        pollers.put("IPMI", "com.calvodex.opmanager.ipmi.IPMIRESTAPIPoll");
        // Group RESTAPI names the same generic poller that getPoller falls back to.
        pollers.put("RESTAPI", "com.calvodex.opmanager.server.restapi.RESTAPIPoll");
    }

    /** Returns null when no connector serves the type. */
    public static String getConnector(String apiDeviceType) {
        return apiDeviceType == null ? null : connectors.get(apiDeviceType);
    }

    /** Returns null when no container serves the type. */
    public static String getContainer(String apiType) {
        return apiType == null ? null : containers.get(apiType);
    }

    /** A group without a poller of its own is polled by the generic RESTAPIPoll. */
    public static String getPoller(String groupName) {
        String poller = groupName == null ? null : pollers.get(groupName);
        // Never null: before initializeConnectors runs, every group gets RESTAPIPoll.
        return poller != null ? poller : RESTAPIPoll.class.getName();
    }
}
