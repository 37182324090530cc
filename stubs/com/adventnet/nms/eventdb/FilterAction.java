/* Stand-in for the host framework's FilterAction: an action of an event filter (notify, run a
   command, raise a ticket, ...) run on an alarm; its settings are held as properties. The plain
   action leaves the alarm as it is. A failed action writes its error to the notification log
   (NOTIFLOGS) and marks itself as having logged an error. */
package com.adventnet.nms.eventdb;

import com.adventnet.management.log.LogMgr;
import com.adventnet.nms.alertdb.Alert;

import java.io.Serializable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterAction implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_.]*)");

    public String name;
    public boolean isErrorLogged;

    /** The notification profile this action belongs to: its id and its name. */
    public String profileID;
    public String profileName;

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

    /** Logs that the action failed for the alarm, with the reason. */
    public void addErrorLog(Alert alert, String message)
    {
        isErrorLogged = true;
        LogMgr.getLogUser("NOTIFLOGS").log(describe(alert == null ? null : alert.getSource(),
            alert == null ? null : alert.getEntity()) + " failed" + (message == null || message.length() == 0 ? "" : ": " + message), 1);
    }

    /** Logs that the action failed for the alarm, with the exception. */
    public void addErrorLog(Alert alert, Exception e)
    {
        addErrorLog(alert == null ? null : alert.getSource(), alert == null ? null : alert.getEntity(), e);
    }

    /** Logs that the action failed for the alarm of the source and entity, with the exception. */
    public void addErrorLog(String source, String entity, Exception e)
    {
        isErrorLogged = true;
        LogMgr.getLogUser("NOTIFLOGS").fail(describe(source, entity) + " failed", e);
    }

    private String describe(String source, String entity)
    {
        return "Notification action " + name + (profileName == null ? "" : " of profile " + profileName)
            + (profileID == null ? "" : " (" + profileID + ")") + " for " + source + (entity == null ? "" : " [" + entity + "]");
    }

    /** The name of the first variable ($name) in the text, without the $; the trimmed text when it has none. */
    public String getVariableName(String text)
    {
        if (text == null) {
            return null;
        }
        Matcher m = VARIABLE.matcher(text);
        return m.find() ? m.group(1) : text.trim();
    }
}
