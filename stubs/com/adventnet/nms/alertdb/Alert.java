/* Stand-in for the host framework's Alert: an alarm, keyed by its entity, held as named properties and stored in the Alert table by AlertAPI (the message in the MMESSAGE column); properties that no field takes are its user properties. */
package com.adventnet.nms.alertdb;

import com.adventnet.nms.severity.SeverityInfo;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Alert implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    static final Map<String, String> KEYS = new HashMap<String, String>();

    static {
        for (String k : new String[] {"id", "entity", "source", "severity", "previousSeverity", "category", "message", "modTime", "createTime", "who", "ownerName", "groupName", "notes", "node"}) {
            KEYS.put(k.toLowerCase(), k);
        }
    }

    /** Fields, as strings under their property keys. */
    protected Properties attrs = new Properties();

    protected String str(String key)
    {
        return attrs.getProperty(key);
    }

    protected int intVal(String key, int def)
    {
        String v = attrs.getProperty(key);
        try {
            return v == null ? def : (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    protected long longVal(String key, long def)
    {
        String v = attrs.getProperty(key);
        try {
            return v == null ? def : (long) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    protected boolean bool(String key, boolean def)
    {
        String v = attrs.getProperty(key);
        return v == null ? def : "true".equalsIgnoreCase(v.trim());
    }

    protected void set(String key, Object value)
    {
        if (value == null) {
            attrs.remove(key);
        } else {
            attrs.setProperty(key, String.valueOf(value));
        }
    }

    /** Properties that no field takes. */
    protected Properties userProps = new Properties();

    /** Canonical property keys of the fields, by lower-case key. */
    protected java.util.Map<String, String> keys()
    {
        return KEYS;
    }

    /** The fields and user properties, with the names of the severity and the previous severity (stringseverity, stringpreviousseverity). */
    public Properties getProperties()
    {
        Properties p = new Properties();
        p.putAll(userProps);
        p.putAll(attrs);
        String severity = SeverityInfo.getInstance().getName(getSeverity());
        if (severity != null) {
            p.setProperty("stringseverity", severity);
        }
        String previous = SeverityInfo.getInstance().getName(getPreviousSeverity());
        if (previous != null) {
            p.setProperty("stringpreviousseverity", previous);
        }
        return p;
    }

    public void setProperties(Properties p)
    {
        if (p == null) {
            return;
        }
        for (Enumeration<?> en = p.propertyNames(); en.hasMoreElements();) {
            Object k = en.nextElement();
            Object v = p.get(k);
            if (v == null) {
                continue;
            }
            String field = keys().get(String.valueOf(k).toLowerCase());
            if (field != null) {
                attrs.setProperty(field, String.valueOf(v));
            } else {
                userProps.setProperty(String.valueOf(k), String.valueOf(v));
            }
        }
    }

    public String getUserProperty(String key)
    {
        return userProps.getProperty(key);
    }

    public void setUserProperty(String key, String value)
    {
        if (value == null) {
            userProps.remove(key);
        } else {
            userProps.setProperty(key, value);
        }
    }

    public Properties getUserProperties()
    {
        return (Properties) userProps.clone();
    }

    @Override
    public Object clone()
    {
        try {
            Alert c = (Alert) super.clone();
            c.attrs = (Properties) attrs.clone();
            c.userProps = (Properties) userProps.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getKey()
    {
        return getEntity();
    }

    /** Takes over what the event tells: source, entity, severity, category, text, time, node and its other properties (an empty EVENTTYPE when it has none). */
    public void setEvent(com.adventnet.nms.eventdb.Event event)
    {
        if (event == null) {
            return;
        }
        Properties ep = event.getUserProperties();
        for (Enumeration<?> en = ep.propertyNames(); en.hasMoreElements();) {
            String k = String.valueOf(en.nextElement());
            setUserProperty(k, ep.getProperty(k));
        }
        // an event without a type gives its alarm an empty one
        if (getUserProperty("EVENTTYPE") == null) {
            setUserProperty("EVENTTYPE", "");
        }
        setSource(event.getSource());
        setEntity(event.getEntity());
        setSeverity(event.getSeverity());
        setCategory(event.getCategory());
        setMessage(event.getText());
        setModTime(event.getTime());
        setNode(event.getNode());
        if (getCreateTime() == 0L) {
            setCreateTime(event.getTime());
        }
    }

    public String toLogString()
    {
        return "Alert[entity=" + getEntity() + ", source=" + getSource() + ", severity=" + getSeverity() + ", category="
            + getCategory() + ", message=" + getMessage() + ", modTime=" + getModTime() + "]";
    }

    @Override
    public String toString()
    {
        return toLogString();
    }

    public int getId()
    {
        return intVal("id", 0);
    }

    public void setId(int value)
    {
        set("id", Integer.valueOf(value));
    }

    public void setId(Integer value)
    {
        set("id", value);
    }

    public void setId(long value)
    {
        set("id", Long.valueOf(value));
    }

    public String getEntity()
    {
        return str("entity");
    }

    public void setEntity(String value)
    {
        set("entity", value);
    }

    public String getSource()
    {
        return str("source");
    }

    public void setSource(String value)
    {
        set("source", value);
    }

    public int getSeverity()
    {
        return intVal("severity", 0);
    }

    public void setSeverity(int value)
    {
        set("severity", Integer.valueOf(value));
    }

    public int getPreviousSeverity()
    {
        return intVal("previousSeverity", 0);
    }

    public void setPreviousSeverity(int value)
    {
        set("previousSeverity", Integer.valueOf(value));
    }

    public String getCategory()
    {
        return str("category");
    }

    public void setCategory(String value)
    {
        set("category", value);
    }

    public String getMessage()
    {
        return str("message");
    }

    public void setMessage(String value)
    {
        set("message", value);
    }

    public long getModTime()
    {
        return longVal("modTime", 0L);
    }

    public void setModTime(long value)
    {
        set("modTime", Long.valueOf(value));
    }

    public long getCreateTime()
    {
        return longVal("createTime", 0L);
    }

    public void setCreateTime(long value)
    {
        set("createTime", Long.valueOf(value));
    }

    public String getWho()
    {
        return str("who");
    }

    public void setWho(String value)
    {
        set("who", value);
    }

    public String getOwnerName()
    {
        return str("ownerName");
    }

    public void setOwnerName(String value)
    {
        set("ownerName", value);
    }

    public String getGroupName()
    {
        return str("groupName");
    }

    public void setGroupName(String value)
    {
        set("groupName", value);
    }

    public String getNotes()
    {
        return str("notes");
    }

    public void setNotes(String value)
    {
        set("notes", value);
    }

    public String getNode()
    {
        return str("node");
    }

    public void setNode(String value)
    {
        set("node", value);
    }
}
