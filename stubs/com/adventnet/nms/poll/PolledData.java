/* Stand-in for the host framework's PolledData: one thing polled from an agent (its name, agent
   and OID make its key), held as named properties and stored in the PolledData table by PollAPI;
   properties that no field takes are its user properties. */
package com.adventnet.nms.poll;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class PolledData implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    static final Map<String, String> KEYS = new HashMap<String, String>();

    static {
        for (String k : new String[] {"id", "name", "agent", "oid", "parentObj", "policyName", "protocol", "period", "active", "save", "saveAbsolutes", "threshold", "numericType", "numeric", "groupName", "graphID", "community", "writeCommunity", "contextName", "dnsName", "port", "snmpVersion", "snmpRetries", "snmpTimeout", "userName", "failureCount", "failureThreshold", "ownerName", "reportingServer", "statsDataTableName", "isMultiplePolledData", "lastTimeValue", "timeVal", "timeAvg", "logFile", "suffix", "webNMS", "previousSeverity", "instance", "scheduleTime", "threadProcessID", "reqSent", "requestCreationTimeOffset", "requestProcessTimeOffset", "thresholdList", "statsEnabled", "simulatedPD", "counterUpdateRequired"}) {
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

    /** Listener of a real-time view of this poll, if one is open. */
    public transient RealTimeListener rt_listener;

    public PolledData()
    {
        set("active", "true");
        set("save", "true");
        set("period", "300");
        set("numeric", "1");
        set("failureThreshold", "1");
        // a poll's values go to the statistics tables (PollMgr.statsTable) unless it names others
        set("statsDataTableName", "STATSDATA%");
        // a poll of one value has the instance "", a poll of no group the group name ""
        set("instance", "");
        set("groupName", "");
    }

    /** name, agent and OID, separated by tabs. */
    public String getKey()
    {
        return getName() + "\t" + getAgent() + "\t" + getOid();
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
            String field = KEYS.get(String.valueOf(k).toLowerCase());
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

    /** The names of the threshold objects of this poll (the thresholdList property). */
    public Vector getThresholdNames()
    {
        Vector v = new Vector();
        String list = str("thresholdList");
        if (list != null) {
            for (String s : list.split(",")) {
                if (s.trim().length() > 0) {
                    v.add(s.trim());
                }
            }
        }
        return v;
    }

    public void setThresholdNames(Vector names)
    {
        StringBuilder sb = new StringBuilder();
        if (names != null) {
            for (Object n : names) {
                sb.append(sb.length() == 0 ? "" : ",").append(n);
            }
        }
        set("thresholdList", sb.toString());
    }

    public boolean isStatsEnabled()
    {
        return bool("statsEnabled", false);
    }

    public void enableStats(boolean enabled)
    {
        set("statsEnabled", Boolean.valueOf(enabled));
    }

    public boolean isSimulatedPD()
    {
        return bool("simulatedPD", false);
    }

    public void setCounterUpdateRequired(boolean required)
    {
        set("counterUpdateRequired", Boolean.valueOf(required));
    }

    /** Whether this is a trial poll (a real-time view) whose data is not kept. */
    private transient boolean testDataInSync;

    public boolean testDataInSync()
    {
        return testDataInSync;
    }

    public void setTestDataInSync(boolean inSync)
    {
        testDataInSync = inSync;
    }

    @Override
    public Object clone()
    {
        try {
            PolledData c = (PolledData) super.clone();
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
        return getKey();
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

    public String getName()
    {
        return str("name");
    }

    public void setName(String value)
    {
        set("name", value);
    }

    public String getAgent()
    {
        return str("agent");
    }

    public void setAgent(String value)
    {
        set("agent", value);
    }

    public String getOid()
    {
        return str("oid");
    }

    public void setOid(String value)
    {
        set("oid", value);
    }

    public String getParentObj()
    {
        return str("parentObj");
    }

    public void setParentObj(String value)
    {
        set("parentObj", value);
    }

    public String getPolicyName()
    {
        return str("policyName");
    }

    public void setPolicyName(String value)
    {
        set("policyName", value);
    }

    public String getProtocol()
    {
        return str("protocol");
    }

    public void setProtocol(String value)
    {
        set("protocol", value);
    }

    public int getPeriod()
    {
        return intVal("period", 300);
    }

    public void setPeriod(int value)
    {
        set("period", Integer.valueOf(value));
    }

    public boolean getActive()
    {
        return bool("active", true);
    }

    public void setActive(boolean value)
    {
        set("active", Boolean.valueOf(value));
    }

    public void setActive(Boolean value)
    {
        set("active", value);
    }

    public boolean getSave()
    {
        return bool("save", true);
    }

    public void setSave(boolean value)
    {
        set("save", Boolean.valueOf(value));
    }

    public boolean getSaveAbsolutes()
    {
        return bool("saveAbsolutes", false);
    }

    public void setSaveAbsolutes(boolean value)
    {
        set("saveAbsolutes", Boolean.valueOf(value));
    }

    public boolean getThreshold()
    {
        return bool("threshold", false);
    }

    public void setThreshold(boolean value)
    {
        set("threshold", Boolean.valueOf(value));
    }

    public void setThreshold(Boolean value)
    {
        set("threshold", value);
    }

    public int getNumericType()
    {
        return intVal("numericType", 0);
    }

    public void setNumericType(int value)
    {
        set("numericType", Integer.valueOf(value));
    }

    public int getNumeric()
    {
        return intVal("numeric", 1);
    }

    public void setNumeric(int value)
    {
        set("numeric", Integer.valueOf(value));
    }

    public String getGroupName()
    {
        return str("groupName");
    }

    public void setGroupName(String value)
    {
        set("groupName", value);
    }

    public String getGraphID()
    {
        return str("graphID");
    }

    public void setGraphID(String value)
    {
        set("graphID", value);
    }

    public String getCommunity()
    {
        return str("community");
    }

    public void setCommunity(String value)
    {
        set("community", value);
    }

    public String getWriteCommunity()
    {
        return str("writeCommunity");
    }

    public void setWriteCommunity(String value)
    {
        set("writeCommunity", value);
    }

    public String getContextName()
    {
        return str("contextName");
    }

    public void setContextName(String value)
    {
        set("contextName", value);
    }

    public String getDnsName()
    {
        return str("dnsName");
    }

    public void setDnsName(String value)
    {
        set("dnsName", value);
    }

    public int getPort()
    {
        return intVal("port", 161);
    }

    public void setPort(int value)
    {
        set("port", Integer.valueOf(value));
    }

    public String getSnmpVersion()
    {
        return str("snmpVersion");
    }

    public void setSnmpVersion(String value)
    {
        set("snmpVersion", value);
    }

    public int getSnmpRetries()
    {
        return intVal("snmpRetries", 0);
    }

    public void setSnmpRetries(int value)
    {
        set("snmpRetries", Integer.valueOf(value));
    }

    public int getSnmpTimeout()
    {
        return intVal("snmpTimeout", 0);
    }

    public void setSnmpTimeout(int value)
    {
        set("snmpTimeout", Integer.valueOf(value));
    }

    public String getUserName()
    {
        return str("userName");
    }

    public void setUserName(String value)
    {
        set("userName", value);
    }

    public int getFailureCount()
    {
        return intVal("failureCount", 0);
    }

    public void setFailureCount(int value)
    {
        set("failureCount", Integer.valueOf(value));
    }

    public int getFailureThreshold()
    {
        return intVal("failureThreshold", 1);
    }

    public void setFailureThreshold(int value)
    {
        set("failureThreshold", Integer.valueOf(value));
    }

    public String getOwnerName()
    {
        return str("ownerName");
    }

    public void setOwnerName(String value)
    {
        set("ownerName", value);
    }

    public String getReportingServer()
    {
        return str("reportingServer");
    }

    public void setReportingServer(String value)
    {
        set("reportingServer", value);
    }

    public String getStatsDataTableName()
    {
        return str("statsDataTableName");
    }

    public void setStatsDataTableName(String value)
    {
        set("statsDataTableName", value);
    }

    public boolean getIsMultiplePolledData()
    {
        return bool("isMultiplePolledData", false);
    }

    public void setIsMultiplePolledData(boolean value)
    {
        set("isMultiplePolledData", Boolean.valueOf(value));
    }

    public long getLastTimeValue()
    {
        return longVal("lastTimeValue", 0L);
    }

    public void setLastTimeValue(long value)
    {
        set("lastTimeValue", Long.valueOf(value));
    }

    public long getTimeVal()
    {
        return longVal("timeVal", 0L);
    }

    public void setTimeVal(long value)
    {
        set("timeVal", Long.valueOf(value));
    }

    public boolean getTimeAvg()
    {
        return bool("timeAvg", false);
    }

    public void setTimeAvg(boolean value)
    {
        set("timeAvg", Boolean.valueOf(value));
    }

    public void setTimeAvg(Boolean value)
    {
        set("timeAvg", value);
    }

    public String getLogFile()
    {
        return str("logFile");
    }

    public void setLogFile(String value)
    {
        set("logFile", value);
    }

    public String getSuffix()
    {
        return str("suffix");
    }

    public void setSuffix(String value)
    {
        set("suffix", value);
    }

    public String getWebNMS()
    {
        return str("webNMS");
    }

    public void setWebNMS(String value)
    {
        set("webNMS", value);
    }

    public int getPreviousSeverity()
    {
        return intVal("previousSeverity", 0);
    }

    public void setPreviousSeverity(int value)
    {
        set("previousSeverity", Integer.valueOf(value));
    }

    public String getInstance()
    {
        return str("instance");
    }

    public void setInstance(String value)
    {
        set("instance", value);
    }

    public long getScheduleTime()
    {
        return longVal("scheduleTime", 0L);
    }

    public void setScheduleTime(long value)
    {
        set("scheduleTime", Long.valueOf(value));
    }

    public String getThreadProcessID()
    {
        return str("threadProcessID");
    }

    public void setThreadProcessID(String value)
    {
        set("threadProcessID", value);
    }

    public int getReqSent()
    {
        return intVal("reqSent", 0);
    }

    public void setReqSent(int value)
    {
        set("reqSent", Integer.valueOf(value));
    }

    public int getRequestCreationTimeOffset()
    {
        return intVal("requestCreationTimeOffset", 0);
    }

    public void setRequestCreationTimeOffset(int value)
    {
        set("requestCreationTimeOffset", Integer.valueOf(value));
    }

    public int getRequestProcessTimeOffset()
    {
        return intVal("requestProcessTimeOffset", 0);
    }

    public void setRequestProcessTimeOffset(int value)
    {
        set("requestProcessTimeOffset", Integer.valueOf(value));
    }
}
