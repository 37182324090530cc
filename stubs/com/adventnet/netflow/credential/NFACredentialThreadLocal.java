/* Stand-in for the flow-analyser add-on's per-request credential: a request of this installation never comes from the add-on's client, so no value or role is set. */
package com.adventnet.netflow.credential;

public class NFACredentialThreadLocal {
    public static boolean isClntReq() {
        return false;
    }

    public static boolean isUserRole(String role) {
        return false;
    }

    public static Object getVal(String key) {
        return null;
    }
}
