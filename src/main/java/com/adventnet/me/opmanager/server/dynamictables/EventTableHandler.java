package com.adventnet.me.opmanager.server.dynamictables;

/**
 * How many of the latest event tables a query reads: the event reports look further back than
 * the snapshot page of a device.
 */
public class EventTableHandler {

    public static final int TABLE_COUNT_FOR_REPORY_QRY = 10;

    /**
     * Fewer tables than the report queries, so the snapshot page looks less far back.
     */
    public static final int TABLE_COUNT_SNAPSHOT_PAGE = 2;
}
