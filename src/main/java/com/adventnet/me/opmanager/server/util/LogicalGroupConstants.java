/*
 * Shared string constants for logical-group member kinds, their mapping table names, two column
 * names, and index-aligned key and label arrays.
 */
package com.adventnet.me.opmanager.server.util;

public class LogicalGroupConstants {
    public static final String DEVICE = "device";
    public static final String INTERFACE = "interface";
    public static final String GROUP = "group";

    public static final String DEVICE_TABLE = "LOGICALGROUPTODEVICE";
    public static final String INTERFACE_TABLE = "LOGICALGROUPTOINTERFACE";
    public static final String GROUP_TABLE = "LOGICALGROUPTOSUBGROUP";

    public static final String MO_COLUMNNAME = "MOID";
    public static final String NON_MO_COLUMNNAME = "POLLID";

    /**
     * TABLE_NAME holds three entries ordered device, interface, group. GROUP_ENTITY_KEY starts
     * with an extra "0", so key index i matches TABLE_NAME index i-1.
     */
    public static final String[] TABLE_NAME = {DEVICE_TABLE, INTERFACE_TABLE, GROUP_TABLE};
    public static final String[] GROUP_ENTITY_KEY = {"0", LogicalGroupConstants.DEVICE, LogicalGroupConstants.INTERFACE,
                                                     LogicalGroupConstants.GROUP};

    /**
     * Index-aligned with GROUP_ENTITY_KEY; each array holds four entries.
     */
    public static final String[] GROUP_ENTITY_VALUE = {"webclient.vimonitor.credential.select",
                                                       "webclient.ncm.dashboard.devies", "NFAWidget.routVia",
                                                       "webclient.audit.logicalgroups"};
}
