/*
 * Stand-in for the host framework's PeriodicPolicyObject: a named policy run every period seconds
 * by the policy engine, with its own user properties. The base properties are its name and period.
 */
package com.adventnet.management.policydb;

import java.util.Properties;

public abstract class PeriodicPolicyObject {

    /** Seconds between runs. */
    protected int period;
    protected String policyObjectCustomizer;

    private String name;
    private final Properties userProperties = new Properties();

    public PeriodicPolicyObject() {
    }

    public abstract void executeAction(PolicyEvent policyEvt);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getUserProperty(String key) {
        return userProperties.getProperty(key);
    }

    public void setUserProperty(String key, String value) {
        if (value == null) {
            userProperties.remove(key);
        } else {
            userProperties.setProperty(key, value);
        }
    }

    public void removeUserProperty(String key) {
        userProperties.remove(key);
    }

    /** The name and period, under "name" and "period". */
    public Properties getBaseProperties() {
        Properties p = new Properties();
        if (name != null) {
            p.setProperty("name", name);
        }
        p.setProperty("period", String.valueOf(period));
        return p;
    }

    /** Takes "name" and "period" from the properties when present. */
    public void setBaseProperties(Properties p) {
        String value = p.getProperty("name");
        if (value != null) {
            name = value.trim();
        }
        value = p.getProperty("period");
        if (value != null) {
            period = Integer.parseInt(value.trim());
        }
    }

    public Properties getProperties() {
        return getBaseProperties();
    }

    public void setProperties(Properties p) {
        setBaseProperties(p);
    }
}
