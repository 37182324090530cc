package com.calvodex.opmanager.server;

import java.util.List;
import java.util.Map;

/**
 * A module's part in directory (AD) login: what the module stores when a domain's groups are
 * configured for login, and when they are changed.
 */
public interface ADScopeHandler {

    /**
     * Add receives a list of filter ids, update a single one.
     */
    void addADAuthConfig(Map paramsMap, long domainId, List filterIds) throws Exception;

    void updateADAuthConfig(Map paramsMap, long domainId, long filterID) throws Exception;
}
