/* Stand-in for the flow-analyser add-on's API credential cache: the credentials built per API key, kept in memory. */
package com.adventnet.netflow.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NFAAPICredentialHandler {
    public static final Map GROUPLIST = new ConcurrentHashMap();
}
