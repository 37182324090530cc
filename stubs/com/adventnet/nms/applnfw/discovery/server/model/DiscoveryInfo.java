/* Stand-in for the host framework's DiscoveryInfo: what a service discovery is run against (the
   target address and port, the kind of service, and settings as properties). */
package com.adventnet.nms.applnfw.discovery.server.model;

import java.util.Properties;

public class DiscoveryInfo implements Cloneable
{
    private String targetAddress;
    private int portNo;
    private String resourceType;
    private Properties properties = new Properties();
    private Properties userProperties = new Properties();

    public String getTargetAddress() { return targetAddress; }
    public void setTargetAddress(String targetAddress) { this.targetAddress = targetAddress; }
    public int getPortNo() { return portNo; }
    public void setPortNo(int portNo) { this.portNo = portNo; }
    public String getResourceType() { return resourceType; }
    public void setResourceType(String resourceType) { this.resourceType = resourceType; }

    public Properties getProperties()
    {
        return properties;
    }

    public void setProperties(Properties p)
    {
        properties = p == null ? new Properties() : p;
    }

    @Override
    public Object clone()
    {
        try {
            DiscoveryInfo c = (DiscoveryInfo) super.clone();
            c.properties = (Properties) properties.clone();
            c.userProperties = (Properties) userProperties.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public Properties getUserProperties()
    {
        return userProperties;
    }

    public void setUserProperties(Properties p)
    {
        userProperties = p == null ? new Properties() : p;
    }
}
