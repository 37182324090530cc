package com.adventnet.me.opmanager.wireless.meraki.restapi;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the Meraki dashboard API calls and of the Meraki devices the product adds.
 */
public class MerakiConstants {

    private MerakiConstants() {
    }

    /** Base URL of the Meraki dashboard API. */
    public static final String API_BASE_URL = "https://api.meraki.com/api/v1";

    /** Header that carries the API key. */
    public static final String API_KEY_HEADER = "X-Cisco-Meraki-API-Key";

    /** Clients seen in the last day (seconds) are fetched. */
    public static final int CLIENT_TIMESPAN = 86400;

    /**
     * Milliseconds, as HttpURLConnection takes them: 30 s to connect, 60 s per read.
     */
    public static final int CONNECT_TIMEOUT = 30000;
    public static final int READ_TIMEOUT = 60000;

    /** The categories of the devices added from a Meraki controller; rediscovery keeps them. */
    public static final List<String> MERAKI_DEVICE_CATEGORIES = Collections.unmodifiableList(Arrays.asList(
            "MerakiController", "MerakiRadio", "MerakiSwitch", "MerakiSecurity", "MerakiVision", "MerakiCellularGateway"));
}
