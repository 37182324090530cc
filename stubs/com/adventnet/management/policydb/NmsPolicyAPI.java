/* Stand-in for the host framework's policy API: the policies kept by name, and running them. A
 * module API, handed out by NmsUtil.getAPI("NmsPolicyAPI"). */
package com.adventnet.management.policydb;

import com.adventnet.nms.util.CommonModuleAPI;

import java.util.Properties;

public interface NmsPolicyAPI extends CommonModuleAPI {

    /** The policy of that name; null when there is none. */
    PolicyObject getPolicy(String name);

    /** Adds the policy; false when one of its name is already kept. */
    boolean addPolicy(PolicyObject policy);

    /** Gives the named policy the properties; false when there is no such policy. */
    boolean updatePolicy(String name, Properties props);

    /** Removes the policy; false when there is no such policy. */
    boolean deletePolicy(String name);

    /** Runs the action of every policy for the event. */
    void executePolicy(PolicyEvent event);
}
