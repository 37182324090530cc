/*
 * Keeps one OAuth 2 Credential and drives three flows through it. At build time it either loads a
 * given token response or trades a grant code for one. getAccessToken refreshes the token when it
 * is missing or near expiry, and execute sets the Bearer header and retries once on a 401. The
 * Credential is the shared state: refreshes write new tokens into it, and getTokenResponse reads a
 * snapshot from it.
 */
package com.adventnet.me.opmanager.service.tpiservice.httpclient;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * An OAuth 2 client of one integrated application: it holds the tokens, exchanges a grant code
 * for them, refreshes the access token when it runs out, and sends API calls with it. Token calls
 * go over the JVM's HTTP stack (which follows the product's proxy settings); API calls go through
 * the Apache client given to the builder.
 */
public class OauthClient {

    /**
     * Shared by every instance, so all clients post token requests through one transport and parse
     * replies with one Gson factory.
     */
    private static final HttpTransport TRANSPORT = new NetHttpTransport();
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    private final String clientId;
    private final String clientSecret;
    private final String tokenUrl;
    private final String authorizationUrl;
    private final String credentialId;
    private final String scopes;
    private final String redirectURI;
    private final HttpClient httpClient;
    private final Credential credential;
    private TokenResponse tokenResponse;

    private OauthClient(Builder builder) throws TPIException {
        this.clientId = builder.clientId;
        this.clientSecret = builder.clientSecret;
        this.tokenUrl = builder.tokenUrl;
        this.authorizationUrl = builder.authorizationUrl;
        this.credentialId = builder.credentialId;
        this.scopes = builder.scopes;
        this.redirectURI = builder.redirectURI;
        // Without a client from the builder, a new OpManagerHTTPClient with no ProxyProps is used,
        // so API calls then follow only the JVM system properties, not a product proxy.
        this.httpClient = builder.httpClient != null ? builder.httpClient : new OpManagerHTTPClient().getHttpClient();
        this.credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
                .setTransport(TRANSPORT)
                .setJsonFactory(JSON_FACTORY)
                .setTokenServerUrl(new GenericUrl(tokenUrl))
                .setClientAuthentication(new ClientParametersAuthentication(clientId, clientSecret))
                .build();
        // A supplied token response wins over a grant code, and an empty grant code is ignored.
        // With neither, the credential starts empty, so the first getAccessToken tries a refresh,
        // finds no refresh token and throws with code 401.
        if (builder.tokenResponse != null) {
            this.tokenResponse = builder.tokenResponse;
        } else if (builder.grantToken != null && !builder.grantToken.isEmpty()) {
            this.tokenResponse = exchangeGrantToken(builder.grantToken);
        }
        if (this.tokenResponse != null) {
            credential.setFromTokenResponse(this.tokenResponse);
        }
    }

    /**
     * Trades the authorization code for access and refresh tokens at the token server.
     */
    private TokenResponse exchangeGrantToken(String grantToken) throws TPIException {
        try {
            AuthorizationCodeTokenRequest request = new AuthorizationCodeTokenRequest(TRANSPORT, JSON_FACTORY, new GenericUrl(tokenUrl), grantToken)
                    .setClientAuthentication(new ClientParametersAuthentication(clientId, clientSecret));
            // The redirect URI is sent only when set; OAuth token servers compare it with the one
            // given in the authorization request.
            if (redirectURI != null) {
                request.setRedirectUri(redirectURI);
            }
            List<String> scopeList = getScopeList();
            if (!scopeList.isEmpty()) {
                request.setScopes(scopeList);
            }
            return request.execute();
        } catch (TokenResponseException e) {
            // The OAuth error field from the JSON reply is preferred, with the HTTP status message
            // used when the body had no parseable error. The reply's status becomes the exception
            // code.
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("authentication_failed") + " " + (e.getDetails() != null ? e.getDetails().getError() : e.getStatusMessage()), e.getStatusCode());
        } catch (IOException e) {
            // Network and parsing failures get CONNECTION_FAILURE_CODE, matching how
            // OpManagerHTTPClient reports an unreachable server.
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("connection_error") + " " + e.getMessage(), OpManagerHTTPClient.CONNECTION_FAILURE_CODE);
        }
    }

    private List<String> getScopeList() {
        List<String> list = new ArrayList<String>();
        if (scopes != null) {
            // Scopes may be separated by single spaces or commas: "read, write" splits into
            // "read", "" and "write", and the blank piece is dropped, giving [read, write]. Null
            // scopes yield an empty list, so no scope parameter is sent.
            for (String scope : scopes.split("[ ,]")) {
                if (!scope.trim().isEmpty()) {
                    list.add(scope.trim());
                }
            }
        }
        return list;
    }

    public Credential getCredential() {
        return credential;
    }

    /**
     * The tokens as last received: from the grant exchange, the builder or the latest refresh.
     */
    public TokenResponse getTokenResponse() {
        // Built anew on each call from the credential, so tokens from a later refresh appear here.
        TokenResponse response = new TokenResponse();
        response.setAccessToken(credential.getAccessToken());
        response.setRefreshToken(credential.getRefreshToken());
        response.setExpiresInSeconds(credential.getExpiresInSeconds());
        response.setTokenType("Bearer");
        // Scope comes from the stored token response when it carried one, otherwise from the
        // builder's scopes string, otherwise it is left unset.
        if (tokenResponse != null && tokenResponse.getScope() != null) {
            response.setScope(tokenResponse.getScope());
        } else if (scopes != null) {
            response.setScope(scopes);
        }
        return response;
    }

    /**
     * A valid access token, refreshed first when there is none or it expires within a minute.
     */
    public String getAccessToken() throws TPIException {
        // Seconds left until expiry, negative once past it. It is null when no expiry is known,
        // and then a present token is used without refreshing.
        Long expiresIn = credential.getExpiresInSeconds();
        // A token with 45 seconds left counts as expiring and is refreshed; one with 120 seconds
        // is used as is.
        if (credential.getAccessToken() == null || (expiresIn != null && expiresIn < 60)) {
            refreshToken();
        }
        if (credential.getAccessToken() == null) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("authentication_failed"), 401);
        }
        return credential.getAccessToken();
    }

    public void refreshToken() throws TPIException {
        // Checked first so a client with no refresh token fails with 401 without contacting the
        // token server.
        if (credential.getRefreshToken() == null) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("authentication_failed"), 401);
        }
        try {
            // On success the credential stores the new access token and expiry, plus a new refresh
            // token when the server sends one; false means no new token was obtained.
            if (!credential.refreshToken()) {
                throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("authentication_failed"), 401);
            }
        } catch (TokenResponseException e) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("authentication_failed") + " " + e.getStatusMessage(), e.getStatusCode());
        } catch (IOException e) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("connection_error") + " " + e.getMessage(), OpManagerHTTPClient.CONNECTION_FAILURE_CODE);
        }
    }

    /**
     * Sends the request with the access token; a 401 reply is retried once with a refreshed
     * token.
     */
    public OpManagerResponse execute(HttpUriRequest request) throws TPIException {
        // getAccessToken runs first and may refresh or throw before anything is sent.
        request.setHeader("Authorization", "Bearer " + getAccessToken());
        OpManagerResponse response = OpManagerHTTPClient.execute(httpClient, request);
        // Only one retry: a second 401 is returned to the caller as it is, and without a refresh
        // token the first 401 comes back unretried. A failed refresh throws instead of returning
        // the 401.
        if (response.getStatusCode() == 401 && credential.getRefreshToken() != null) {
            refreshToken();
            // The same request object is reused; setHeader replaces the old header, so only the
            // new token is sent.
            request.setHeader("Authorization", "Bearer " + credential.getAccessToken());
            response = OpManagerHTTPClient.execute(httpClient, request);
        }
        return response;
    }

    public static class Builder {

        private final String clientId;
        private final String clientSecret;
        private final String tokenUrl;
        private final String authorizationUrl;
        private final String credentialId;
        private String scopes;
        private String redirectURI;
        private String grantToken;
        private TokenResponse tokenResponse;
        private HttpClient httpClient;

        public Builder(String clientId, String clientSecret, String tokenUrl, String authorizationUrl, String credentialId) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.tokenUrl = tokenUrl;
            this.authorizationUrl = authorizationUrl;
            this.credentialId = credentialId;
        }

        public Builder setScopes(String scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder setRedirectURI(String redirectURI) {
            this.redirectURI = redirectURI;
            return this;
        }

        public Builder setGrantToken(String grantToken) {
            this.grantToken = grantToken;
            return this;
        }

        public Builder setTokenRepsonse(TokenResponse tokenResponse) {
            this.tokenResponse = tokenResponse;
            return this;
        }

        public Builder setHTTPClient(HttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        /**
         * With a grant token and no token response, the code is exchanged here, so this throws
         * when the token server refuses it or cannot be reached.
         */
        public OauthClient build() throws TPIException {
            return new OauthClient(this);
        }
    }
}
