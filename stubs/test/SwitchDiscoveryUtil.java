/* Stand-in for the host framework's SwitchDiscoveryUtil: reads a switch's bridge MIB and adds its
   ports when it is discovered. Discovery is the host's engine and is not rebuilt here: nothing is
   read and no port is added. */
package test;

import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.snmp.beans.SnmpTarget;

public class SwitchDiscoveryUtil
{
    public void queryAndSetPropertiesForSwitch(SwitchObject switchObject, SnmpTarget target)
    {
    }

    public void addPortObjects(SwitchObject switchObject, TopoAPI api, SnmpTarget target)
    {
    }
}
