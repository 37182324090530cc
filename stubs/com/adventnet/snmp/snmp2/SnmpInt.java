/* Stand-in for the SNMP library's SnmpInt: an SNMP INTEGER, held as SNMP4J's Integer32. */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Integer32;

public class SnmpInt extends SnmpVar {

    public SnmpInt(int value) {
        super(new Integer32(value));
    }

    SnmpInt(Integer32 value) {
        super(value);
    }

    public int intValue() {
        return toVariable().toInt();
    }
}
