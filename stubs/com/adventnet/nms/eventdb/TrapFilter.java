/* Stand-in for the host framework's TrapFilter: sees each received trap before it is parsed. It
   returns the trap to go on with (the one given or a changed one) or null when it has taken the
   trap; it sees only the traps whose OID (v2: trap OID, v1: enterprise) is in its list ("*" at the
   end of an entry matches the OIDs that begin with it), or every trap when the list is null. */
package com.adventnet.nms.eventdb;

import com.adventnet.snmp.snmp2.SnmpPDU;

import java.util.List;

public interface TrapFilter
{
    Object applyTrapFilter(SnmpPDU pdu);

    List getProcessedOidList();
}
