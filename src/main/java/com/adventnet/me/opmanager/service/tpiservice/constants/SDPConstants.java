package com.adventnet.me.opmanager.service.tpiservice.constants;

/**
 * State of the on-premise service desk integration that the handlers and schedulers share:
 * whether the MSP edition in use takes the v3 API, and whether this server is an MSP central.
 */
public class SDPConstants {

    /**
     * Set once the MSP service desk's build is known to take the v3 API.
     */
    public static boolean isLatestSDPMSP = false;

    /**
     * Like isLatestSDPMSP, this is one plain static value for the whole server.
     */
    public static boolean isOPMMSPCentral = false;
}
