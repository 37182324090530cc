package com.adventnet.me.opmanager.service.tpiservice.conf;

/**
 * OAuth client credentials of the cloud integrations, as the hosting product stores them.
 * Implementations return an empty string, never null, when a credential is not configured.
 */
public interface TPIConfHandler {

    /**
     * Ids and tokens come in pairs per service. Callers test for an empty string, since null is
     * never returned.
     */
    String getSdp_oauth_client_id();

    String getSdp_oauth_client_token();

    String getSlack_oauth_client_id();

    String getSlack_oauth_client_token();

    String getMSTeamsClientID();

    String getMSTeamsClientSecret();
}
