package com.calvodex.opmanager.server.vlan.util;

/**
 * Values of a VLAN whose status or parent device is not known.
 */
public class VlanConstants {

    /**
     * -1 marks an unknown value; DefaultVlanRetriever sets it for a VLAN with no reported status.
     */
    public static final Integer UNKNOWN_VLANSTATUS = -1;
    public static final Long UNKNOWN_PARENTMO = -1L;
}
