/* Stand-in for the host framework's Event: an event, held as named properties and stored in the event table by EventAPI (its time in the TTIME column); properties that no field takes are its user properties. */
package com.adventnet.nms.eventdb;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Event implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    static final Map<String, String> KEYS = new HashMap<String, String>();

    static {
        for (String k : new String[] {"id", "source", "entity", "severity", "category", "text", "time", "node", "domain", "network", "groupName", "helpURL", "webNMS"}) {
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

    public Properties getProperties()
    {
        Properties p = new Properties();
        p.putAll(userProps);
        p.putAll(attrs);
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
            Event c = (Event) super.clone();
            c.attrs = (Properties) attrs.clone();
            c.userProps = (Properties) userProps.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return "Event[source=" + getSource() + ", entity=" + getEntity() + ", severity=" + getSeverity() + ", text=" + getText() + "]";
    }

    public long getId()
    {
        return longVal("id", 0L);
    }

    public void setId(long value)
    {
        set("id", Long.valueOf(value));
    }

    public void setId(Long value)
    {
        set("id", value);
    }

    public String getSource()
    {
        return str("source");
    }

    public void setSource(String value)
    {
        set("source", value);
    }

    public String getEntity()
    {
        return str("entity");
    }

    public void setEntity(String value)
    {
        set("entity", value);
    }

    public int getSeverity()
    {
        return intVal("severity", 0);
    }

    public void setSeverity(int value)
    {
        set("severity", Integer.valueOf(value));
    }

    public String getCategory()
    {
        return str("category");
    }

    public void setCategory(String value)
    {
        set("category", value);
    }

    public String getText()
    {
        return str("text");
    }

    public void setText(String value)
    {
        set("text", value);
    }

    public long getTime()
    {
        return longVal("time", 0L);
    }

    public void setTime(long value)
    {
        set("time", Long.valueOf(value));
    }

    public void setTime(Long value)
    {
        set("time", value);
    }

    public String getNode()
    {
        return str("node");
    }

    public void setNode(String value)
    {
        set("node", value);
    }

    public String getDomain()
    {
        return str("domain");
    }

    public void setDomain(String value)
    {
        set("domain", value);
    }

    public String getNetwork()
    {
        return str("network");
    }

    public void setNetwork(String value)
    {
        set("network", value);
    }

    public String getGroupName()
    {
        return str("groupName");
    }

    public void setGroupName(String value)
    {
        set("groupName", value);
    }

    public String getHelpURL()
    {
        return str("helpURL");
    }

    public void setHelpURL(String value)
    {
        set("helpURL", value);
    }

    public String getWebNMS()
    {
        return str("webNMS");
    }

    public void setWebNMS(String value)
    {
        set("webNMS", value);
    }
}
