/* Stand-in for the host framework's AbstractOpmSnmpRespHandler: base of the program's handlers of
   SNMP data-collection answers, which OpmSnmpRequestServer hands each answer (or time-out) to. */
package com.adventnet.nms.poll;

import com.adventnet.snmp.beans.ResultEvent;

public abstract class AbstractOpmSnmpRespHandler
{
    public abstract void processResponse(ResultEvent evt);
}
