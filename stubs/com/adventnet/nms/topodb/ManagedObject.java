/* Stand-in for the host framework's ManagedObject: an element of the topology database held as
   named properties (the keys of getProperties/setProperties); keys that no framework field takes
   are the object's user properties. Stored in the ManagedObject table (and the tables of its
   kinds) by TopoDB. */
package com.adventnet.nms.topodb;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ManagedObject implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    /** The property keys of the framework's kinds of object, by lower-case key. */
    static final Map<String, String> KEYS = new HashMap<String, String>();

    static {
        keys("name", "displayName", "moID", "type", "classname", "status", "managed", "state", "parentKey",
            "ownerName", "pollInterval", "statusPollEnabled", "failureThreshold", "failureCount", "siteID",
            "probeID", "isGroup", "isContainer", "tester", "uClass", "encoding", "webNMS", "statusChangeTime",
            "statusUpdateTime");
        // TopoObject, Node, SnmpNode, Network
        keys("ipAddress", "netmask", "isSNMP", "community", "writeCommunity", "snmpport", "version", "userName",
            "contextName", "snmpRetries", "snmpTimeout", "isNode", "isInterface", "isNetwork", "isRouter",
            "isDHCP", "domainName", "partialIfx", "dnsName", "sysOID", "sysDescr", "sysName", "discover");
        // IpAddress, SnmpInterface
        keys("parentNode", "parentNet", "isIpv6", "ifIndex", "ifDescr", "ifName", "ifAlias", "ifSpeed",
            "ifSpeedIn", "ifSpeedOut", "ifAdminStatus", "ifOperStatus", "physAddr", "physMedia", "ifCircuitID",
            "hcTraffic", "isSubInterface", "hostNetmask", "parentDNS", "parentIp");
        // InetService
        keys("portNo", "targetAddress", "targetName", "interfaceName");
    }

    private static void keys(String... names)
    {
        for (String n : names) {
            KEYS.put(n.toLowerCase(), n);
        }
    }

    /** Framework fields, as strings under their property keys. */
    protected Properties attrs = new Properties();
    /** Properties that no field takes. */
    protected Properties userProps = new Properties();

    public ManagedObject()
    {
        attrs.setProperty("status", "7");
        attrs.setProperty("managed", "true");
        attrs.setProperty("statusPollEnabled", "true");
        attrs.setProperty("failureThreshold", "1");
        attrs.setProperty("failureCount", "0");
        attrs.setProperty("moID", "0");
        attrs.setProperty("classname", getClass().getSimpleName());
    }

    // -- typed access to the fields

    protected String str(String key)
    {
        return attrs.getProperty(key);
    }

    protected int intVal(String key, int def)
    {
        String v = attrs.getProperty(key);
        if (v == null) {
            return def;
        }
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    protected long longVal(String key, long def)
    {
        String v = attrs.getProperty(key);
        if (v == null) {
            return def;
        }
        try {
            return (long) Double.parseDouble(v.trim());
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

    // -- properties

    /** The fields and user properties, with the name of the status's severity (stringstatus). */
    public Properties getProperties()
    {
        Properties p = new Properties();
        p.putAll(userProps);
        p.putAll(attrs);
        String stringStatus = com.adventnet.nms.severity.SeverityInfo.getInstance().getName(getStatus());
        if (stringStatus != null) {
            p.setProperty("stringstatus", stringStatus);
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
            String key = String.valueOf(k);
            String field = KEYS.get(key.toLowerCase());
            if (field != null) {
                attrs.setProperty(field, String.valueOf(v));
            } else {
                userProps.setProperty(key, String.valueOf(v));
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

    public String removeUserProperty(String key)
    {
        return (String) userProps.remove(key);
    }

    public Properties getUserProperties()
    {
        return (Properties) userProps.clone();
    }

    @Override
    public Object clone()
    {
        try {
            ManagedObject c = (ManagedObject) super.clone();
            c.attrs = (Properties) attrs.clone();
            c.userProps = (Properties) userProps.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The status is kept by the status poll of the program; this answers the status held. */
    public int checkStatus() throws RemoteException
    {
        return getStatus();
    }

    /** Status of this object as held; a group takes the worst status of its members. */
    public int pollStatus()
    {
        return getStatus();
    }

    // -- fields

    public String getName()
    {
        return str("name");
    }

    public void setName(String name)
    {
        set("name", name);
    }

    public String getKey()
    {
        return getName();
    }

    /** The name the object is keyed by. */
    public String getKeyName()
    {
        return getKey();
    }

    public String getDisplayName()
    {
        String d = str("displayName");
        return d == null ? getName() : d;
    }

    public void setDisplayName(String displayName)
    {
        set("displayName", displayName);
    }

    public long getMoID()
    {
        return longVal("moID", 0L);
    }

    public void setMoID(long moID)
    {
        set("moID", Long.valueOf(moID));
    }

    public void setMoID(Long moID)
    {
        set("moID", moID);
    }

    public String getType()
    {
        return str("type");
    }

    public void setType(String type)
    {
        set("type", type);
    }

    public String getClassname()
    {
        return str("classname");
    }

    public void setClassname(String classname)
    {
        set("classname", classname);
    }

    public int getStatus()
    {
        return intVal("status", 7);
    }

    public void setStatus(int status)
    {
        set("status", Integer.valueOf(status));
    }

    public boolean getManaged()
    {
        return bool("managed", true);
    }

    public void setManaged(boolean managed)
    {
        set("managed", Boolean.valueOf(managed));
    }

    public int getState()
    {
        return intVal("state", 0);
    }

    public void setState(int state)
    {
        set("state", Integer.valueOf(state));
    }

    public String getParentKey()
    {
        return str("parentKey");
    }

    public void setParentKey(String parentKey)
    {
        set("parentKey", parentKey);
    }

    public String getOwnerName()
    {
        return str("ownerName");
    }

    public void setOwnerName(String ownerName)
    {
        set("ownerName", ownerName);
    }

    public int getPollInterval()
    {
        return intVal("pollInterval", 0);
    }

    public void setPollInterval(int pollInterval)
    {
        set("pollInterval", Integer.valueOf(pollInterval));
    }

    public void setPollInterval(Integer pollInterval)
    {
        set("pollInterval", pollInterval);
    }

    public boolean getStatusPollEnabled()
    {
        return bool("statusPollEnabled", true);
    }

    public void setStatusPollEnabled(boolean enabled)
    {
        set("statusPollEnabled", Boolean.valueOf(enabled));
    }

    public int getFailureThreshold()
    {
        return intVal("failureThreshold", 1);
    }

    public void setFailureThreshold(int failureThreshold)
    {
        set("failureThreshold", Integer.valueOf(failureThreshold));
    }

    public int getFailureCount()
    {
        return intVal("failureCount", 0);
    }

    public void setFailureCount(int failureCount)
    {
        set("failureCount", Integer.valueOf(failureCount));
    }

    public Long getSiteID()
    {
        return str("siteID") == null ? null : Long.valueOf(longVal("siteID", 0L));
    }

    public void setSiteID(Long siteID)
    {
        set("siteID", siteID);
    }

    /** The probe the object belongs to; 0 (no probe, as the program counts it) when it has none. */
    public Long getProbeID()
    {
        return Long.valueOf(longVal("probeID", 0L));
    }

    public void setProbeID(long probeID)
    {
        set("probeID", Long.valueOf(probeID));
    }

    public void setProbeID(Long probeID)
    {
        set("probeID", probeID);
    }

    public String getTester()
    {
        return str("tester");
    }

    public void setTester(String tester)
    {
        set("tester", tester);
    }

    /** The class that polls the object's status. */
    public String getUClass()
    {
        return str("uClass");
    }

    public void setUClass(String uClass)
    {
        set("uClass", uClass);
    }

    /** The character encoding of the object's texts. */
    public String getEncoding()
    {
        return str("encoding");
    }

    public void setEncoding(String encoding)
    {
        set("encoding", encoding);
    }

    public boolean getIsContainer()
    {
        return bool("isContainer", false);
    }

    public void setIsContainer(boolean isContainer)
    {
        set("isContainer", Boolean.valueOf(isContainer));
    }

    public boolean getIsGroup()
    {
        return bool("isGroup", false);
    }

    public void setIsGroup(boolean isGroup)
    {
        set("isGroup", Boolean.valueOf(isGroup));
    }

    /** The groups (GroupTable rows) this object is a member of. */
    public String[] getGroupNames()
    {
        return groupColumn("SELECT NAME FROM GroupTable WHERE MEMBERNAME=?");
    }

    /** The members (GroupTable rows) of this object as a group. */
    public String[] getGroupMembers()
    {
        return groupColumn("SELECT MEMBERNAME FROM GroupTable WHERE NAME=?");
    }

    private String[] groupColumn(String sql)
    {
        try {
            List<String> v = TableStore.queryColumn(sql, getName());
            return v.toArray(new String[0]);
        } catch (Exception e) {
            TableStore.LOG.fine("GroupTable: " + e);
            return new String[0];
        }
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
