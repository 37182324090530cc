/*
 * Holds "DHCPAlerts" under TABLE and five column strings with _IDX ints 1 to 5, ALERTID first and
 * LASTUPDATETIME last.
 */
package com.adventnet.oputils;

public final class DHCPALERTS
{
    private DHCPALERTS() {}

    public static final java.lang.String TABLE = "DHCPAlerts";
    public static final java.lang.String ALERTID = "ALERTID";
    public static final int ALERTID_IDX = 1;
    /**
     * SCOPE_ID holds the all-caps string "SCOPE_ID", as in DHCPSCOPE, not the "DHCPScopeID" of
     * DHCPSCOPES.
     */
    public static final java.lang.String SCOPE_ID = "SCOPE_ID";
    public static final int SCOPE_ID_IDX = 2;
    public static final java.lang.String TYPE = "TYPE";
    public static final int TYPE_IDX = 3;
    public static final java.lang.String MESSAGE = "MESSAGE";
    public static final int MESSAGE_IDX = 4;
    public static final java.lang.String LASTUPDATETIME = "LASTUPDATETIME";
    public static final int LASTUPDATETIME_IDX = 5;

}
