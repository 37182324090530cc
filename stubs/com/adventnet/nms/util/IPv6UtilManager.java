/* Stand-in for the host framework's IPv6UtilManager: hands out the IPv6 utility named by the
 * interface ipv6Util in the server parameters. */
package com.adventnet.nms.util;

public class IPv6UtilManager
{
    private static Ipv6UtilIfc util = null;

    /** The IPv6 utility, or null when none is named or it cannot be made. */
    public static synchronized Ipv6UtilIfc getIpv6Util()
    {
        if (util == null)
        {
            String impl = NmsUtil.loadInterfacesList().getProperty("ipv6Util");
            if (impl != null)
            {
                try
                {
                    util = (Ipv6UtilIfc) Class.forName(impl.trim()).getDeclaredConstructor().newInstance();
                }
                catch (Exception e)
                {
                    NmsLogMgr.MISCERR.fail("Cannot make the IPv6 utility " + impl, e);
                }
            }
        }
        return util;
    }
}
