/*
 * A plain holder for one OAuth profile, filled through its setters and read through its getters.
 * It has no JSON form and does no work of its own, and every field is null until its setter is
 * called.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.oauth;

/**
 * An OAuth provider profile of the product (a row of OAuthProviderDetails): the client
 * credentials, the provider's endpoints and scopes, and the tokens obtained for it.
 */
public class TPIOAuthDetails {

    /**
     * A boxed Long, so it stays null rather than 0 until setOAuthID is called.
     */
    private Long oAuthID;
    private String profileName;
    private String authProvider;
    private String clientID;
    private String clientSecret;
    /**
     * Stored as one string; nothing here splits or checks it.
     */
    private String scopes;
    /**
     * The provider endpoints are stored as given; nothing here checks their form or fills them.
     */
    private String authenticationUrl;
    private String tokenUrl;
    /**
     * Both tokens are plain strings that their setters replace wholesale. Nothing here checks them
     * or clears them.
     */
    private String accessToken;
    private String refreshToken;

    public Long getOAuthID() {
        return oAuthID;
    }

    public void setOAuthID(Long oAuthID) {
        this.oAuthID = oAuthID;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setAuthProvider(String authProvider) {
        this.authProvider = authProvider;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getScopes() {
        return scopes;
    }

    public void setScopes(String scopes) {
        this.scopes = scopes;
    }

    public String getAuthenticationUrl() {
        return authenticationUrl;
    }

    public void setAuthenticationUrl(String authenticationUrl) {
        this.authenticationUrl = authenticationUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
