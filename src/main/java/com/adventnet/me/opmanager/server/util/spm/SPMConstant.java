package com.adventnet.me.opmanager.server.util.spm;

/**
 * Keys of the values kept in a DataCollectionContext.
 */
public class SPMConstant {

    /** The interface indexes of the switch's physical ports, in ascending order. */
    public static final String IFINDEX_LIST = "IFINDEX_LIST";
}
