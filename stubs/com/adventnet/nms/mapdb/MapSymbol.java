/* Stand-in for the host framework's MapSymbol: a symbol of an object on a map, held as named
   properties and stored by MapAPI in the MapSymbol table (its other properties in MAPUSERPROPS). */
package com.adventnet.nms.mapdb;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MapSymbol implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    static final Map<String, String> KEYS = new HashMap<String, String>();

    static {
        for (String k : new String[] {"name", "mapName", "objName", "label", "iconName", "menuName", "objType", "parentName", "x", "y", "width", "height", "status", "type", "groupName", "topology", "currentTopology", "latitude", "longitude"}) {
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

    public MapSymbol()
    {
    }

    /** A symbol of the name (its object and label too). */
    public MapSymbol(String name)
    {
        setName(name);
        setObjName(name);
        setLabel(name);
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
            if (v != null) {
                setParameter(String.valueOf(k), String.valueOf(v));
            }
        }
    }

    /** Sets a property: a field when one takes the key, else a user property. */
    public void setParameter(String key, String value)
    {
        if (key == null) {
            return;
        }
        String field = KEYS.get(key.toLowerCase());
        if (field != null) {
            set(field, value);
        } else if (value == null) {
            userProps.remove(key);
        } else {
            userProps.setProperty(key, value);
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

    /** The map the symbol is on. */
    public String getMapKey()
    {
        return getMapName();
    }

    public void setLatitude(Double latitude)
    {
        set("latitude", latitude);
    }

    public void setLongitude(Double longitude)
    {
        set("longitude", longitude);
    }

    @Override
    public Object clone()
    {
        try {
            MapSymbol c = (MapSymbol) super.clone();
            c.attrs = (Properties) attrs.clone();
            c.userProps = (Properties) userProps.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName()
    {
        return str("name");
    }

    public void setName(String value)
    {
        set("name", value);
    }

    public String getMapName()
    {
        return str("mapName");
    }

    public void setMapName(String value)
    {
        set("mapName", value);
    }

    public String getObjName()
    {
        return str("objName");
    }

    public void setObjName(String value)
    {
        set("objName", value);
    }

    public String getLabel()
    {
        return str("label");
    }

    public void setLabel(String value)
    {
        set("label", value);
    }

    public String getIconName()
    {
        return str("iconName");
    }

    public void setIconName(String value)
    {
        set("iconName", value);
    }

    public String getMenuName()
    {
        return str("menuName");
    }

    public void setMenuName(String value)
    {
        set("menuName", value);
    }

    public int getObjType()
    {
        return intVal("objType", 0);
    }

    public void setObjType(int value)
    {
        set("objType", Integer.valueOf(value));
    }

    public String getParentName()
    {
        return str("parentName");
    }

    public void setParentName(String value)
    {
        set("parentName", value);
    }

    public int getX()
    {
        return intVal("x", 0);
    }

    public void setX(int value)
    {
        set("x", Integer.valueOf(value));
    }

    public int getY()
    {
        return intVal("y", 0);
    }

    public void setY(int value)
    {
        set("y", Integer.valueOf(value));
    }

    public int getWidth()
    {
        return intVal("width", 0);
    }

    public void setWidth(int value)
    {
        set("width", Integer.valueOf(value));
    }

    public int getHeight()
    {
        return intVal("height", 0);
    }

    public void setHeight(int value)
    {
        set("height", Integer.valueOf(value));
    }

    public int getStatus()
    {
        return intVal("status", 0);
    }

    public void setStatus(int value)
    {
        set("status", Integer.valueOf(value));
    }

    public String getType()
    {
        return str("type");
    }

    public void setType(String value)
    {
        set("type", value);
    }

    public String getGroupName()
    {
        return str("groupName");
    }

    public void setGroupName(String value)
    {
        set("groupName", value);
    }

    public String getTopology()
    {
        return str("topology");
    }

    public void setTopology(String value)
    {
        set("topology", value);
    }

    public String getCurrentTopology()
    {
        return str("currentTopology");
    }

    public void setCurrentTopology(String value)
    {
        set("currentTopology", value);
    }
}
