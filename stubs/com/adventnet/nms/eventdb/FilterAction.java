/* Stand-in for the host framework's FilterAction: an action of an event filter (notify, run a
   command, raise a ticket, ...) run on an alarm; its settings are held as properties. The plain
   action leaves the alarm as it is. */
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.Alert;

import java.io.Serializable;
import java.util.Properties;

public class FilterAction implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String name;
    public boolean isErrorLogged;

    protected Properties props = new Properties();
    protected String triggerType;
    protected long triggerInterval;
    protected long delayInterval;

    /** Runs the action on the alarm and answers it; this plain action does nothing to it. */
    public Alert runAction(Alert alert)
    {
        return alert;
    }

    public Properties getProperties()
    {
        return (Properties) props.clone();
    }

    public void setProperties(Properties p)
    {
        props = p == null ? new Properties() : (Properties) p.clone();
        if (props.getProperty("name") != null) {
            name = props.getProperty("name");
        }
    }

    /** When the action runs: the kind of trigger, how often it repeats and how long it waits first. */
    public void setTriggerType(String type, long triggerInterval, long delayInterval)
    {
        this.triggerType = type;
        this.triggerInterval = triggerInterval;
        this.delayInterval = delayInterval;
    }
}
