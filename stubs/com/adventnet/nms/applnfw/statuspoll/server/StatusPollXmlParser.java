/* Stand-in for the host framework's StatusPollXmlParser: the kinds of service that the host's
   status-poll configuration defines tests for. That configuration is not part of this program, so
   it defines none. */
package com.adventnet.nms.applnfw.statuspoll.server;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;

public class StatusPollXmlParser
{
    private static final StatusPollXmlParser INSTANCE = new StatusPollXmlParser();

    public static StatusPollXmlParser getInstance()
    {
        return INSTANCE;
    }

    public Set getResourceTypes()
    {
        return Collections.EMPTY_SET;
    }

    public Properties getTestProperties(String resourceType)
    {
        return null;
    }
}
