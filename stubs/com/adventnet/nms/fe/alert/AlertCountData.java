/* Stand-in for the host framework's AlertCountData: alarm counts by category and severity. */
package com.adventnet.nms.fe.alert;

import java.util.HashMap;
import java.util.Map;

public class AlertCountData implements java.io.Serializable
{
    private final Map<String, Integer> counts = new HashMap<String, Integer>();

    void setAlertCount(String category, int severity, int count)
    {
        counts.put(category + "\t" + severity, Integer.valueOf(count));
    }

    /** The number of alarms of the category at the severity; 0 when there are none. */
    public int getAlertCount(String category, int severity)
    {
        Integer c = counts.get(category + "\t" + severity);
        return c == null ? 0 : c.intValue();
    }
}
