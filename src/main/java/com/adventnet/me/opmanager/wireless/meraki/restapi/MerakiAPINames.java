package com.adventnet.me.opmanager.wireless.meraki.restapi;

/**
 * The calls made to the Meraki dashboard API: the path of each (under the API base URL), whose
 * {name} blocks are filled from the call's URL block parameters, and the query it takes.
 */
public enum MerakiAPINames {
    /**
     * Each {name} must be a key of the call's URL block parameters, or getURL throws.
     */
    FETCH_ALL_ORGS("/organizations", null),
    FETCH_ORGANIZATION("/organizations/{orgId}", null),
    FETCH_ORG_NETWORK("/organizations/{orgId}/networks", null),
    FETCH_NETWORK_DEVICES("/networks/{networkId}/devices", null),
    FETCH_DEVICE_DETAILS("/devices/{serialNumber}", null),
    /**
     * The query is fixed per call, here "timespan=86400".
     */
    FETCH_DEVICE_CONNECTED_CLIENTS("/devices/{serialNumber}/clients", "timespan=" + MerakiConstants.CLIENT_TIMESPAN),
    FETCH_CLIENT_DETAILS("/networks/{networkId}/clients/{clientId}", null),
    FETCH_MR_SSID("/devices/{serialNumber}/wireless/status", null),
    FETCH_MS_PORTS("/devices/{serialNumber}/switch/ports", null),
    FETCH_NETWORK_ROGUE_SSIDS("/networks/{networkId}/wireless/airMarshal", null);

    private final String path;
    private final String query;

    MerakiAPINames(String path, String query) {
        this.path = path;
        this.query = query;
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }
}
