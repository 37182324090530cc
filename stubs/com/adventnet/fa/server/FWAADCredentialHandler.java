/* Stand-in for the firewall-analyser add-on's directory-login scope handler: without the add-on no directory group carries a firewall scope. */
package com.adventnet.fa.server;

import com.calvodex.opmanager.server.ADScopeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FWAADCredentialHandler implements ADScopeHandler {
    private static final FWAADCredentialHandler INSTANCE = new FWAADCredentialHandler();

    public static FWAADCredentialHandler getInstance() {
        return INSTANCE;
    }

    /** Nothing is stored for a module that is not installed. */
    public void addADAuthConfig(Map paramsMap, long domainId, List filterIds) throws Exception {
    }

    /** Nothing is stored for a module that is not installed. */
    public void updateADAuthConfig(Map paramsMap, long domainId, long filterID) throws Exception {
    }

    public List getDomainGroup(Long domainID, long filterID) throws Exception {
        return new ArrayList();
    }

    /** No firewall resources are scoped to the group: null. */
    public String getFWAADAuthConfig(long domainID, long filterID) throws Exception {
        return null;
    }

    /** No rule-administration access is given: "0" (the callers treat "1" and "2" as rule administrators). */
    public String getFWAADraMode(long domainID, long filterID) throws Exception {
        return "0";
    }
}
