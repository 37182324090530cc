/* Stand-in for the SNMP library's NotificationType: an SNMPv2 NOTIFICATION-TYPE of a loaded MIB, read
 * from jsmiparser. */
package com.adventnet.snmp.mibs;

import java.util.Vector;

import org.jsmiparser.smi.SmiNotificationType;
import org.jsmiparser.smi.SmiVariable;

public class NotificationType {

    private final SmiNotificationType type;

    NotificationType(SmiNotificationType type) {
        this.type = type;
    }

    public String getName() {
        return type.getId();
    }

    public String getDescription() {
        return type.getDescription();
    }

    public String getNumberedOIDString() {
        return "." + type.getOidStr();
    }

    /** The names of the notification's OBJECTS. */
    public Vector getObjects() {
        Vector<String> res = new Vector<>();
        if (type.getObjects() != null) {
            for (SmiVariable v : type.getObjects()) {
                res.add(v.getId());
            }
        }
        return res;
    }

    public String toString() {
        return getName();
    }
}
