/*
 * Stand-in for the host framework's PolicyObject: a named policy whose action the policy engine
 * runs, with its own user properties. The base properties are its name.
 */
package com.adventnet.management.policydb;

import java.util.Properties;

public abstract class PolicyObject {

    protected String policyObjectCustomizer;

    private String name;
    private final Properties userProperties = new Properties();

    public abstract void executeAction(PolicyEvent policyEvt);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    /** The name, under "name". */
    public Properties getBaseProperties() {
        Properties p = new Properties();
        if (name != null) {
            p.setProperty("name", name);
        }
        return p;
    }

    /** Takes "name" from the properties when present. */
    public void setBaseProperties(Properties p) {
        String value = p.getProperty("name");
        if (value != null) {
            name = value.trim();
        }
    }

    public Properties getProperties() {
        return getBaseProperties();
    }

    public void setProperties(Properties p) {
        setBaseProperties(p);
    }
}
