/* Stand-in for the host framework's PolicyEvent: the event that sets a policy's action off. */
package com.adventnet.management.policydb;

import java.util.EventObject;

public class PolicyEvent extends EventObject {

    public PolicyEvent(Object source) {
        super(source);
    }
}
