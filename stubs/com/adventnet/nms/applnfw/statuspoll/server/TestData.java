/* Stand-in for the host framework's TestData: a test of a service on a target address, with its
   settings as properties. */
package com.adventnet.nms.applnfw.statuspoll.server;

import com.adventnet.nms.poll.PollingInfo;

import java.util.Properties;

public abstract class TestData
{
    protected String targetAddress;
    protected Properties properties = new Properties();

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
