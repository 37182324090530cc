/* Stand-in for the host framework's CollectedInfo: the values that one data collection gathered,
   by PolledData key and instance, with the errors of the polls that failed and the timing records
   (PollingInfo) of the collection. StoreData stores it. */
package com.adventnet.nms.poll;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class CollectedInfo
{
    private long time;
    private long storeTime;
    private String agent;
    private final Map<String, PolledData> polledData = new LinkedHashMap<String, PolledData>();
    private final Map<String, Hashtable> values = new LinkedHashMap<String, Hashtable>();
    private final Map<Long, String> errors = new LinkedHashMap<Long, String>();
    private final Map<String, String> errorsByKey = new LinkedHashMap<String, String>();
    private Vector pollingInfoList = new Vector();

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public long getStoreTime()
    {
        return storeTime;
    }

    public void setStoreTime(long storeTime)
    {
        this.storeTime = storeTime;
    }

    public String getAgent()
    {
        return agent;
    }

    public void setAgent(String agent)
    {
        this.agent = agent;
    }

    public synchronized void addPolledData(PolledData pd)
    {
        if (pd != null) {
            polledData.put(pd.getKey(), pd);
        }
    }

    public synchronized PolledData getPolledData(String key)
    {
        return polledData.get(key);
    }

    public synchronized Vector<PolledData> getAllPolledData()
    {
        return new Vector<PolledData>(polledData.values());
    }

    /** Keys of the PolledData that have values. */
    public synchronized Vector getKeys()
    {
        return new Vector(values.keySet());
    }

    /** instance -> value collected for the PolledData with this key, or null when none was. */
    public synchronized Hashtable getInstanceValuePair(String key)
    {
        return values.get(key);
    }

    /** Whether a value was collected for the PolledData with this key. */
    public synchronized boolean isDataCollected(String key)
    {
        Hashtable h = values.get(key);
        return h != null && !h.isEmpty();
    }

    private synchronized void put(PolledData pd, Object value, String instance)
    {
        if (pd == null || value == null) {
            return;
        }
        addPolledData(pd);
        Hashtable h = values.get(pd.getKey());
        if (h == null) {
            h = new Hashtable();
            values.put(pd.getKey(), h);
        }
        h.put(instance == null ? "" : instance, value);
    }

    public void setValue(PolledData pd, long value, String instance)
    {
        put(pd, Long.valueOf(value), instance);
    }

    public void setValue(PolledData pd, int value, String instance)
    {
        put(pd, Long.valueOf(value), instance);
    }

    public void setValue(PolledData pd, double value, String instance)
    {
        put(pd, Double.valueOf(value), instance);
    }

    public void setValue(PolledData pd, float value, String instance)
    {
        put(pd, Double.valueOf(value), instance);
    }

    public void setValue(PolledData pd, Long value, String instance)
    {
        put(pd, value, instance);
    }

    public void setValue(PolledData pd, Double value, String instance)
    {
        put(pd, value, instance);
    }

    public void setValue(PolledData pd, String value, String instance)
    {
        put(pd, value, instance);
    }

    public synchronized void setErrorMessage(PolledData pd, String message)
    {
        if (pd == null) {
            return;
        }
        addPolledData(pd);
        String m = message == null ? "" : message;
        errors.put(Long.valueOf(pd.getId()), m);
        errorsByKey.put(pd.getKey(), m);
    }

    /** The errors by poll id; null when no poll failed. */
    public synchronized Map<Long, String> getErrorMessages()
    {
        return errors.isEmpty() ? null : new LinkedHashMap<Long, String>(errors);
    }

    public synchronized String getErrorMessage(String key)
    {
        return errorsByKey.get(key);
    }

    public synchronized void addPollingInfo(PollingInfo info)
    {
        if (info != null) {
            pollingInfoList.add(info);
        }
    }

    public synchronized Vector getPollingInfoList()
    {
        return pollingInfoList;
    }

    public synchronized void setPollingInfoList(Vector list)
    {
        pollingInfoList = list == null ? new Vector() : list;
    }
}
