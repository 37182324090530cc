/* Stand-in for the host framework's TrapFilter: sees each received trap before it is parsed. */
package com.adventnet.nms.eventdb;

import com.adventnet.snmp.snmp2.SnmpPDU;

public interface TrapFilter
{
    Object applyTrapFilter(SnmpPDU pdu);
}
