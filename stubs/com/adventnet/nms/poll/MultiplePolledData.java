/* Stand-in for the host framework's MultiplePolledData: a PolledData that collects several
   instances at once; it keeps per-instance threshold names and the last severity of each poll id. */
package com.adventnet.nms.poll;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class MultiplePolledData extends PolledData
{
    private static final long serialVersionUID = 1L;

    private Hashtable mulThresholdNames = new Hashtable();
    private final Map<String, Integer> currentStatus = new ConcurrentHashMap<String, Integer>();
    private transient PolledData monitorStatistics;

    public MultiplePolledData()
    {
        setIsMultiplePolledData(true);
    }

    public Hashtable getMulThresholdNames()
    {
        return mulThresholdNames;
    }

    public void setMulThresholdNames(Hashtable names)
    {
        mulThresholdNames = names == null ? new Hashtable() : names;
    }

    /** Threshold names for one instance. */
    public void setThresholdNames(String instance, Vector names)
    {
        if (instance != null && names != null) {
            mulThresholdNames.put(instance, names);
        }
    }

    /** The last severity recorded for the poll id (of an instance); the previous severity when none is. */
    public int getCurrentStatus(String pollId)
    {
        Integer s = pollId == null ? null : currentStatus.get(pollId);
        return s == null ? getPreviousSeverity() : s.intValue();
    }

    public void setCurrentStatus(String pollId, int severity)
    {
        if (pollId != null) {
            currentStatus.put(pollId, Integer.valueOf(severity));
        }
    }

    /** Forgets the severity of an instance whose alarm was cleared or deleted. */
    public void handleAlarmClearAndDelete(Long pollID, String instance)
    {
        if (pollID != null) {
            currentStatus.remove(String.valueOf(pollID));
        }
        if (instance != null) {
            currentStatus.remove(instance);
        }
    }

    /** The PolledData whose statistics this one's collection is counted in. */
    public void setMonitorStatistics(PolledData pd)
    {
        monitorStatistics = pd;
    }

    public PolledData getMonitorStatistics()
    {
        return monitorStatistics;
    }
}
