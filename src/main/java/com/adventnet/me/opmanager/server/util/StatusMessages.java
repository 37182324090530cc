/*
 * Constant English texts for the status events of devices, services, Windows services, servers and
 * printers. The Windows service and server texts are MessageFormat patterns that need at least a
 * name for {0}; the other texts are plain strings without placeholders.
 */
package com.adventnet.me.opmanager.server.util;

/**
 * Texts of the status events of devices, services, Windows services and printers. The Windows
 * service texts are MessageFormat patterns: {0} is the service name (or the list of names), {1}
 * the error text. The service texts follow the service names.
 */
public class StatusMessages {

    public static final String DEVICEUPMSG = "Device is up";

    /**
     * The plural forms are for events that cover several services at once.
     */
    public static final String SERVICEWENTDOWNMSG = "service is down";
    public static final String SERVICEWENTDOWNPLURALMSG = "services are down";
    public static final String SERVICECAMEUPMSG = "service is up";
    public static final String SERVICECAMEUPPLURALMSG = "services are up";

    public static final String NTSERVICEWENTDOWNSINGULARMSG = "Windows service {0} is down";
    public static final String NTSERVICECAMEUPSINGULARMSG = "Windows service {0} is up";
    public static final String NTSERVICERESTARTSUCCESSSINGULARMSG = "Windows service {0} restarted successfully";
    public static final String NTSERVICERESTARTSUCCESSPLURALMSG = "Windows services {0} restarted successfully";
    public static final String NTSERVICERESTARTFAILEDMSG = "Unable to restart the Windows service {0}";
    /**
     * The only pattern here with two arguments, so callers must pass the error text as well as the
     * service name.
     */
    public static final String NTSERVICERESTRATFAILEDWITHTEXTMSG = "Unable to restart the Windows service {0}: {1}";
    public static final String NTSERVICEALREADYRUNNINGSINGULARMSG = "Windows service {0} is already running";
    public static final String NTSERVICEALREADYRUNNINGPLURALMSG = "Windows services {0} are already running";
    public static final String NTSERVICENOTEXISTSINGULARMSG = "Windows service {0} does not exist";
    public static final String NTSERVICENOTEXISTPLURALMSG = "Windows services {0} do not exist";
    public static final String NTSERVICENOTTRIEDSINGULARMSG = "Restart of the Windows service {0} was not tried";
    public static final String NTSERVICENOTTRIEDPLURALMSG = "Restart of the Windows services {0} was not tried";

    /**
     * Same {0} placeholder as the Windows service patterns, filled with the server name.
     */
    public static final String SERVERRESTARTSUCCESSMSG = "Server {0} restarted successfully";
    /**
     * The trailing period and space are part of the constant, so any text appended after it
     * follows a full sentence.
     */
    public static final String SERVERRESTARTFAILMSG = "Unable to restart the server {0}. ";

    /**
     * Like the device text, these take no arguments and can be used as they are.
     */
    public static final String PRINTINGMSG = "Printer is printing";
    public static final String PRINTERIDLEMSG = "Printer is idle";
}
