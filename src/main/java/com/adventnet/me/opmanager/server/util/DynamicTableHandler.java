package com.adventnet.me.opmanager.server.util;

import java.sql.Timestamp;

/**
 * Names of the daily tables of IP SLA data: round trip times (IpslaRttData) and the total
 * statistics (IpslaTotalStats), one table per day like the statistics tables.
 */
public class DynamicTableHandler {

    private static DynamicTableHandler instance = null;

    public static synchronized DynamicTableHandler getInstance() {
        if (instance == null) {
            instance = new DynamicTableHandler();
        }
        return instance;
    }

    public String getRttTable(Timestamp startTime, Timestamp endTime) {
        return "IpslaRttData" + OpManagerDBUtil.getInstance().getTableName(startTime.getTime());
    }

    public String getTotalStatsTable(Timestamp startTime, Timestamp endTime) {
        return "IpslaTotalStats" + OpManagerDBUtil.getInstance().getTableName(startTime.getTime());
    }
}
