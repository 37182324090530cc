package com.adventnet.me.opmanager.server.util;

import java.sql.Timestamp;
import java.util.List;

/**
 * Names of the daily tables of IP SLA data, one table per day like the statistics tables: round
 * trip times (IpslaRttData), total statistics (IpslaTotalStats), errors (IpslaErrors), VoIP jitter
 * (IpslaVoipJitter, with its source to destination and destination to source values in
 * IpslaVoipJitterSD and IpslaVoipJitterDS, and its errors in IpslaVoipErrors) and video
 * operations (IpslaVideoData, IpslaVideoSD); the tables of other families come from
 * dynamictables.DynamicTableHandler.
 */
public class DynamicTableHandler {

    private static DynamicTableHandler instance = null;

    public static synchronized DynamicTableHandler getInstance() {
        if (instance == null) {
            instance = new DynamicTableHandler();
        }
        return instance;
    }

    /**
     * The table is the one for the day of startTime. Its name is the family prefix followed by the
     * day suffix from OpManagerDBUtil.getTableName.
     */
    public String getRttTable(Timestamp startTime, Timestamp endTime) {
        return "IpslaRttData" + OpManagerDBUtil.getInstance().getTableName(startTime.getTime());
    }

    /**
     * Uses the same day suffix as getRttTable, so all IP SLA tables of one day share it.
     */
    public String getTotalStatsTable(Timestamp startTime, Timestamp endTime) {
        return "IpslaTotalStats" + OpManagerDBUtil.getInstance().getTableName(startTime.getTime());
    }
    public String getErrorsTable(Timestamp startTime, Timestamp endTime) {
        return "IpslaErrors" + OpManagerDBUtil.getInstance().getTableName(startTime.getTime());
    }

    public String getVoipJitterTable(Timestamp startTime, Timestamp endTime) {
        return "IpslaVoipJitter" + OpManagerDBUtil.getInstance().getTableName(startTime.getTime());
    }

    /**
     * Source to destination values of VoIP jitter.
     */
    public String getVoipJitterSDTable(Timestamp startTime, Timestamp endTime) {
        return "IpslaVoipJitterSD" + OpManagerDBUtil.getInstance().getTableName(startTime.getTime());
    }

    /**
     * Destination to source values of VoIP jitter.
     */
    public String getVoipJitterDSTable(Timestamp startTime, Timestamp endTime) {
        return "IpslaVoipJitterDS" + OpManagerDBUtil.getInstance().getTableName(startTime.getTime());
    }

    public String getVoipErrorsTable(Timestamp startTime, Timestamp endTime) {
        return "IpslaVoipErrors" + OpManagerDBUtil.getInstance().getTableName(startTime.getTime());
    }

    public String getVideoDataTable(Timestamp startTime, Timestamp endTime) {
        return "IpslaVideoData" + OpManagerDBUtil.getInstance().getTableName(startTime.getTime());
    }

    public String getVideoSDTable(Timestamp startTime, Timestamp endTime) {
        return "IpslaVideoSD" + OpManagerDBUtil.getInstance().getTableName(startTime.getTime());
    }


    /**
     * The tables of a family (lookupTable) with data of the period, oldest first, as the
     * statistics tables keep them (dynamictables.DynamicTableHandler).
     */
    public List<String> getTables(String lookupTable, long startTime, long endTime) {
        // Delegates to the statistics table handler, so these tables follow the same day rules as
        // the statistics tables.
        return com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler.getInstance().getTables(lookupTable, startTime, endTime);
    }
}
