/* Stand-in for the host framework's ThresholdUtil: the thresholds of a poll, read from the
   ThresholdObjects rows named in its thresholdList, by severity. */
package com.adventnet.nms.poll;

import com.adventnet.nms.topodb.TableStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

public class ThresholdUtil
{
    public static Map<Integer, ThresholdObject> getThresholdObjects(long pollID, String instance)
    {
        Map<Integer, ThresholdObject> result = new HashMap<Integer, ThresholdObject>();
        PolledData pd;
        try {
            pd = new PollAPI().getPolledData(String.valueOf(pollID));
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Poll " + pollID, e);
            return result;
        }
        if (pd == null) {
            return result;
        }
        Vector names = pd.getThresholdNames();
        if (pd instanceof MultiplePolledData && instance != null) {
            Object v = ((MultiplePolledData) pd).getMulThresholdNames().get(instance);
            if (v instanceof Vector) {
                names = (Vector) v;
            }
        }
        for (Object n : names) {
            try {
                List<Properties> rows = TableStore.query("SELECT * FROM ThresholdObjects WHERE NAME=?", String.valueOf(n));
                for (Properties r : rows) {
                    ThresholdObject t = new ThresholdObject(r);
                    result.put(Integer.valueOf(t.getSeverity()), t);
                }
            } catch (Exception e) {
                TableStore.LOG.log(Level.WARNING, "Thresholds of " + pollID, e);
            }
        }
        return result;
    }
}
