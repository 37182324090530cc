/* Stand-in for the host framework's TestData: a test of a service on a target address, with its
   settings as properties; the "timeout" property (seconds) sets its timeout, and every property can
   be read as a user property. */
package com.adventnet.nms.applnfw.statuspoll.server;

import com.adventnet.nms.poll.PollingInfo;

import java.util.Properties;

public abstract class TestData
{
    protected String targetAddress;
    protected Properties properties = new Properties();
    protected int timeout;

    public void setTargetAddress(String targetAddress)
    {
        this.targetAddress = targetAddress;
    }

    public String getTargetAddress()
    {
        return targetAddress;
    }

    public void setProperties(Properties p)
    {
        properties = p == null ? new Properties() : p;
        String t = properties.getProperty("timeout");
        if (t != null) {
            try {
                timeout = Integer.parseInt(t.trim());
            } catch (NumberFormatException e) {
                // keeps the timeout it had
            }
        }
    }

    public String getUserProperty(String key)
    {
        return properties.getProperty(key);
    }

    /** The timeout of the test, in seconds. */
    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public Properties getProperties()
    {
        return properties;
    }

    public abstract TestResult test();

    public TestResult test(PollingInfo pInfo)
    {
        return test();
    }
}
