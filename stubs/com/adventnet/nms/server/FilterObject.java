/* Stand-in for the host framework's FilterObject: an event filter, its name, its match criteria and its actions. */
package com.adventnet.nms.server;

import com.adventnet.nms.eventdb.FilterAction;

import java.util.Properties;

public class FilterObject implements java.io.Serializable
{
    public String filtername;
    public Properties criteria;
    public FilterAction[] actions;
}
