/* Stand-in for the host framework's VPNConstants: the poll names of the VPN tunnel monitors and the
   texts of a tunnel's state. The host's VPN monitor definitions are not part of this program, so no
   poll names are known. */
package test;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class VPNConstants
{
    public static final List<String> TUNNEL_STATUS_GRAPHNAMES = Collections.emptyList();
    public static final List<String> TUNNEL_TXBYTES_GRAPHNAMES = Collections.emptyList();
    public static final List<String> TUNNEL_RXBYTES_GRAPHNAMES = Collections.emptyList();
    public static final List<String> TUNNEL_UPTIME_GRAPHNAMES = Collections.emptyList();
    /** poll name -> the value of its status that means the tunnel is up */
    public static final Map<String, String> TUNNEL_STATUS_UP_VALUE = Collections.emptyMap();
    public static final String TUNNEL_UP = "Up";
    public static final String TUNNEL_DOWN = "Down";
}
