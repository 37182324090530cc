/* Stand-in for the flow-analyser add-on's directory-login scope handler: without the add-on no directory group carries a flow-analyser scope. */
package com.adventnet.netflow.credential;

import com.calvodex.opmanager.server.ADScopeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NFAADCredentialHandler implements ADScopeHandler {
    private static final NFAADCredentialHandler INSTANCE = new NFAADCredentialHandler();

    public static NFAADCredentialHandler getInstance() {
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

    /** No device, IP, interface, access-point or SSID groups are set: null. */
    public Long[][] getNFAADAuthConfig(long domainID, long filterID) throws Exception {
        return null;
    }
}
