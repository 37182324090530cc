/* Stand-in for the host framework's PureServerUtilsFE: the front end's view of the back-end server,
 * which here runs in the same process. */
package com.adventnet.nms.util;

import com.adventnet.nms.commonbe.BEServerContext;

import java.util.Properties;
import java.util.TimeZone;

public class PureServerUtilsFE
{
    /** The back-end server's context: its time zone, host and role. */
    public static BEServerContext getBEServerContext()
    {
        return new BEServerContext()
        {
            public Properties getProperties()
            {
                Properties p = new Properties();
                p.setProperty("TimeZoneID", TimeZone.getDefault().getID());
                p.setProperty("HostName", NmsUtil.localHostName);
                p.setProperty("ServerRole", String.valueOf(NmsUtil.getServerRole()));
                return p;
            }
        };
    }
}
