/* Stand-in for the flow-analyser add-on's API handler base: the add-on is not installed, so it has no snapshot page of its own. */
package com.adventnet.netflow.api.handler;

public class DefaultApiHandler {
    public static String getNFASnapName(String snapType, boolean isNFGDevice) {
        return null;
    }
}
