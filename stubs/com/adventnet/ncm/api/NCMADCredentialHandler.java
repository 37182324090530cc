/* Stand-in for the configuration-manager add-on's directory-login scope handler: without the add-on no directory group carries an NCM scope. */
package com.adventnet.ncm.api;

import com.calvodex.opmanager.server.ADScopeHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NCMADCredentialHandler implements ADScopeHandler {
    private static final NCMADCredentialHandler INSTANCE = new NCMADCredentialHandler();

    public static NCMADCredentialHandler getInstance() {
        return INSTANCE;
    }

    /** Nothing is stored for a module that is not installed. */
    public void addADAuthConfig(Map paramsMap, long domainId, List filterIds) throws Exception {
    }

    /** Nothing is stored for a module that is not installed. */
    public void updateADAuthConfig(Map paramsMap, long domainId, long filterID) throws Exception {
    }

    /** No NCM resources are scoped to the domain group: an empty list. */
    public List getDomainGroup(Long domainID, long filterID) throws Exception {
        return new ArrayList();
    }

    /** No NCM devices, device groups or configlet groups are set: an empty map. */
    public Map getNCMADAuthConfig(long domainID, long filterID) throws Exception {
        return new HashMap();
    }

    /** Joins the ids with commas. */
    public String getDeviceIdsAsString(Long[] ids) {
        StringBuilder sb = new StringBuilder();
        if (ids != null) {
            for (Long id : ids) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(id);
            }
        }
        return sb.toString();
    }
}
