/* Stand-in for the host framework's CollectedData: stored values of a poll with their times, as
   read back from a statistics table. */
package com.adventnet.nms.poll;

import java.util.Vector;

public class CollectedData
{
    private final Double[] times;
    private final Double[] values;

    /** From rows of {time, value} pairs. */
    public CollectedData(Vector rows)
    {
        int n = rows == null ? 0 : rows.size();
        times = new Double[n];
        values = new Double[n];
        for (int i = 0; i < n; i++) {
            Object[] r = (Object[]) rows.get(i);
            times[i] = toDouble(r[0]);
            values[i] = toDouble(r[1]);
        }
    }

    private static Double toDouble(Object o)
    {
        if (o == null) {
            return null;
        }
        try {
            return Double.valueOf(String.valueOf(o));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Double[] getTimes()
    {
        return times;
    }

    public Double[] getValues()
    {
        return values;
    }
}
