/* Stand-in for the host framework's PollingInfo: the timing record of one poll unit (when it was
   scheduled, sent, answered, collected and stored, and whether it failed), with sub-records for the
   parts of a collection. */
package com.adventnet.nms.poll;

import java.util.Vector;

public class PollingInfo
{
    private long scheduleTime;
    private String protocol;
    private String agent;
    private String name;
    private int period;
    private String category;
    private long collectionTime;
    private long storeTime;
    private long reqToDevTime;
    private long respFromDevTime;
    private long reqProcessStart;
    private long reqProcessEnd;
    private boolean reqProcessInBuffer;
    private long reqBufferStart;
    private long reqBufferEnd;
    private long minID;
    private int maxID;
    private int reqSent;
    private long respCrTime;
    private int respCrOffset;
    private boolean isError;
    private String threadProcessID;
    private final Vector subPollList = new Vector();

    public PollingInfo()
    {
    }

    public PollingInfo(long scheduleTime, String protocol, String agent, String name, int period)
    {
        this.scheduleTime = scheduleTime;
        this.protocol = protocol;
        this.agent = agent;
        this.name = name;
        this.period = period;
    }

    /** A record for one part of this collection, kept in the sub-poll list. */
    public PollingInfo getSubPollingInfo(long time, String subName)
    {
        PollingInfo sub = new PollingInfo(time, protocol, agent, subName, period);
        sub.category = category;
        addSubPollList(sub);
        return sub;
    }

    public PollingInfo getSubPollingInfo(long time, String subName, String subCategory)
    {
        PollingInfo sub = getSubPollingInfo(time, subName);
        sub.category = subCategory;
        return sub;
    }

    public synchronized void addSubPollList(PollingInfo sub)
    {
        if (sub != null) {
            subPollList.add(sub);
        }
    }

    public Vector getSubPollList()
    {
        return subPollList;
    }

    public void setReqProcessOffset(long start, long end)
    {
        reqProcessStart = start;
        reqProcessEnd = end;
    }

    public void setReqProcessOffset(long start, int offset)
    {
        setReqProcessOffset(start, start + offset);
    }

    public void setReqProcessOffset(Long start, Integer offset)
    {
        setReqProcessOffset(start == null ? 0L : start.longValue(), offset == null ? 0 : offset.intValue());
    }

    public void setReqProcessOffset(long start, long end, boolean inBuffer)
    {
        setReqProcessOffset(start, end);
        reqProcessInBuffer = inBuffer;
    }

    public void setReqProcessOffset(long start, long end, Boolean inBuffer)
    {
        setReqProcessOffset(start, end, inBuffer != null && inBuffer.booleanValue());
    }

    public void setReqProcessOffset(Long start, Long end, boolean inBuffer)
    {
        setReqProcessOffset(start == null ? 0L : start.longValue(), end == null ? 0L : end.longValue(), inBuffer);
    }

    public void setReqProcessOffset(Long start, Long end, Boolean inBuffer)
    {
        setReqProcessOffset(start, end, inBuffer != null && inBuffer.booleanValue());
    }

    public void setReqProcessBufferTime(long start, long end)
    {
        reqBufferStart = start;
        reqBufferEnd = end;
    }

    /** When the answer was made into collected data, and the offset of that after the answer. */
    public void setRespCrTime(long time, int offset)
    {
        respCrTime = time;
        respCrOffset = offset;
    }

    public void incrementReqSent()
    {
        reqSent++;
    }

    /** Whether this record is kept for handling an error of data collection. */
    public boolean isForDataCollErrHandling()
    {
        return isError;
    }

    public void setIsError(boolean isError)
    {
        this.isError = isError;
    }

    public void setIsError(Boolean isError)
    {
        this.isError = isError != null && isError.booleanValue();
    }

    public long getScheduleTime()
    {
        return scheduleTime;
    }

    public void setScheduleTime(long scheduleTime)
    {
        this.scheduleTime = scheduleTime;
    }

    public void setScheduleTime(int scheduleTime)
    {
        this.scheduleTime = scheduleTime;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    public String getAgent()
    {
        return agent;
    }

    public void setAgent(String agent)
    {
        this.agent = agent;
    }

    public String getName()
    {
        return name;
    }

    public int getPeriod()
    {
        return period;
    }

    public void setPeriod(int period)
    {
        this.period = period;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public long getCollectionTime()
    {
        return collectionTime;
    }

    public void setCollectionTime(long collectionTime)
    {
        this.collectionTime = collectionTime;
    }

    public long getStoreTime()
    {
        return storeTime;
    }

    public void setStoreTime(long storeTime)
    {
        this.storeTime = storeTime;
    }

    public long getReqToDevTime()
    {
        return reqToDevTime;
    }

    public void setReqToDevTime(long time)
    {
        reqToDevTime = time;
    }

    public void setReqToDevTime(Long time)
    {
        reqToDevTime = time == null ? 0L : time.longValue();
    }

    public long getRespFromDevTime()
    {
        return respFromDevTime;
    }

    public void setRespFromDevTime(long time)
    {
        respFromDevTime = time;
    }

    public void setRespFromDevTime(Long time)
    {
        respFromDevTime = time == null ? 0L : time.longValue();
    }

    public long getMinID()
    {
        return minID;
    }

    public void setMinID(long minID)
    {
        this.minID = minID;
    }

    public void setMinID(int minID)
    {
        this.minID = minID;
    }

    public int getMaxID()
    {
        return maxID;
    }

    public void setMaxID(int maxID)
    {
        this.maxID = maxID;
    }

    public String getThreadProcessID()
    {
        return threadProcessID;
    }

    public void setThreadProcessID(String threadProcessID)
    {
        this.threadProcessID = threadProcessID;
    }
}
