/* Stand-in for the host framework's StatsTableCreatorIfc: creates a statistics table for a day. */
package com.adventnet.nms.util;

public interface StatsTableCreatorIfc
{
    void createStatsTable(String tablePrefix, String tableSuffix, String createStr) throws Exception;
}
