/* Stand-in for the host framework's PollingObject: a named polling configuration (criteria held as
   properties). The host's polling configurations are not part of this program; those the program
   changes are kept by PollAPI while the server runs. */
package com.adventnet.nms.poll;

import java.util.Properties;

public class PollingObject
{
    private String name;
    private boolean status = true;
    private Properties properties = new Properties();

    public PollingObject()
    {
    }

    public PollingObject(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public Properties getProperties()
    {
        return properties;
    }

    /** Takes the configuration; its "name" property, when given, names it. */
    public void setProperties(Properties properties)
    {
        this.properties = properties == null ? new Properties() : properties;
        if (this.properties.getProperty("name") != null) {
            name = this.properties.getProperty("name");
        }
    }

    /** Whether polling of this configuration is on. */
    public boolean getStatus()
    {
        return status;
    }

    public void setStatus(boolean status)
    {
        this.status = status;
    }
}
