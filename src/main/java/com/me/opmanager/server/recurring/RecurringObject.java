/*
 * Holds the state of one recurring trigger. The fields that identify it and its schedule (entity,
 * ids, intervals, ack, type) are fixed at construction. nextTriggerTime, active, triggerCount,
 * reschedule and severityList can change through setters. After a run, RecurringRunnable reads
 * getReschedule, and when it is set, stores the current time plus triggerInterval as the next
 * trigger time, together with triggerCount.
 */
package com.me.opmanager.server.recurring;

import java.util.List;
import java.util.Properties;

public class RecurringObject
{

    private final String entity;

    private final long triggerId;

    private final long profileId;

    private final long associationID;

    private final long triggerInterval;

    private final long delayInterval;

    private long nextTriggerTime;

    private final boolean ack;

    private boolean active;

    private int triggerCount;

    private final String triggerType;

    private boolean reschedule;

    /**
     * Kept by reference: getSeverityList and getROProperties hand out this same list.
     */
    private List<String> severityList;

    /**
     * The constructor always overwrites this default with its statuspoll argument, null included.
     */
    private String statusPoll = "no";

    /**
     * The boxed Long arguments are unboxed into primitive fields, so passing null for any of them
     * throws NullPointerException. reschedule always starts false.
     */
    protected RecurringObject(Long triggerId, Long aID, String entity, Long triggerTime, boolean status, int triggerCount, String type, Long profileId, Long triggerInterval, Long delayInterval, boolean ack, List<String> severities, String statuspoll)
    {
        this.triggerId = triggerId;
        this.associationID = aID;
        this.entity = entity;
        this.nextTriggerTime = triggerTime;
        this.active = status;
        this.triggerCount = triggerCount;
        this.triggerType = type;
        this.profileId = profileId;
        this.triggerInterval = triggerInterval;
        this.delayInterval = delayInterval;
        this.ack = ack;
        this.severityList = severities;
        this.reschedule = false;
        this.statusPoll = statuspoll;
    }

    protected long getTriggerId()
    {
        return this.triggerId;
    }

    protected String getStatusPoll()
    {
        return this.statusPoll;
    }

    protected long getAssocId()
    {
        return this.associationID;
    }

    protected String getEntity()
    {
        return this.entity;
    }

    protected void setNextTriggerTime(Long time)
    {
        this.nextTriggerTime = time;
    }

    protected long getNextTriggerTime()
    {
        return this.nextTriggerTime;
    }

    protected void setStatus(boolean status)
    {
        this.active = status;
    }

    protected boolean getStatus()
    {
        return this.active;
    }

    protected void setTriggerCount(int tcount)
    {
        this.triggerCount = tcount;
    }

    protected int getTriggerCount()
    {
        return this.triggerCount;
    }

    protected String getType()
    {
        return this.triggerType;
    }

    protected long getProfileId()
    {
        return this.profileId;
    }

    protected long getTriggerInterval()
    {
        return this.triggerInterval;
    }

    protected long getDelayInterval()
    {
        return this.delayInterval;
    }

    protected boolean getAcknowledge()
    {
        return this.ack;
    }

    protected List<String> getSeverityList()
    {
        return this.severityList;
    }

    protected void setReschedule(boolean reschedule)
    {
        this.reschedule = reschedule;
    }

    protected boolean getReschedule()
    {
        return this.reschedule;
    }

    /**
     * Exposes only entity, the trigger id, the profile id, the interval, ack, triggerCount and
     * severities. Properties extends Hashtable, so a null entity or severityList makes put throw
     * NullPointerException; the primitive fields are autoboxed.
     */
    protected Properties getROProperties()
    {
        Properties roProp = new Properties();
        roProp.put("entity", this.entity);
        roProp.put("triggerId", this.triggerId);
        roProp.put("profileId", this.profileId);
        roProp.put("triggerInterval", this.triggerInterval);
        roProp.put("ack", this.ack);
        roProp.put("triggerCount", this.triggerCount);
        roProp.put("severityList", this.severityList);
        return roProp;
    }

    @Override
    public String toString()
    {
        // Leaves out the profile id, the intervals, ack and the severities.
        return "[" + "triggerId:" + triggerId + ",associationID:" + associationID + ",entity:" + entity + ",nextTriggerTime:" + nextTriggerTime + ",active:" + active + ",triggerCount:" + triggerCount + ",triggerType:" + triggerType + ",statusPoll:" + statusPoll + "]";
    }

}
