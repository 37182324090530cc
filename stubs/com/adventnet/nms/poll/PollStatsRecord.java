/* Stand-in for the host framework's PollStatsRecord: counts of the polling module and its test
   mode with simulated devices, which is off here (no simulated host, no simulated WMI data). */
package com.adventnet.nms.poll;

public class PollStatsRecord
{
    private static final PollStatsRecord INSTANCE = new PollStatsRecord();

    public static PollStatsRecord getInstance()
    {
        return INSTANCE;
    }

    public boolean isSimEnabled(String kind)
    {
        return false;
    }

    public String getSimulateHost(String kind)
    {
        return null;
    }

    public static javax.swing.table.DefaultTableModel getWMIData(String task)
    {
        return null;
    }
}
