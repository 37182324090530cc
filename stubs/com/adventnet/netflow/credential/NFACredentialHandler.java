/* Stand-in for the flow-analyser add-on's user scopes: the add-on is not installed, so no user has a scope in it and none is stored. */
package com.adventnet.netflow.credential;

public class NFACredentialHandler {
    private static final NFACredentialHandler INSTANCE = new NFACredentialHandler();

    public static NFACredentialHandler getInstance() {
        return INSTANCE;
    }

    public NFACredentialBean getUserGroupRole(Long userID) {
        return new NFACredentialBean();
    }

    public void addNFAAuthConfig(Long loginID, boolean isAdmin, Long[] deviceGroups, Long[] ipGroups, Long[] intfGroups, Long[] apGroups, Long[] ssidGroups) {
    }
}
