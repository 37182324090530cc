package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.httpclient.OauthClient;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceFactoryModel;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365Mail;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.OPMDatastoreFactory;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.util.store.DataStore;

import java.beans.PropertyChangeEvent;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.logging.Level;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Sends the product's mails through an Office 365 mailbox with the Graph API. The mailbox's
 * tokens are kept in the integration's settings (as a stored credential) and saved again
 * whenever they are refreshed. The Graph address is the settings' server URL, or Microsoft's
 * public endpoint when none is set.
 */
public class Office365Service extends TPIService {

    /**
     * Graph base used when the settings give no server URL. It has no trailing slash, so
     * "/me/sendMail" joins cleanly.
     */
    private static final String DEFAULT_GRAPH_URL = "https://graph.microsoft.com/v1.0";

    /**
     * Null until the setter runs. Until then sendMail fails with code 401.
     */
    private OauthClient o365OauthClient;

    public Office365Service() {
    }

    public Office365Service(TPIServiceFactoryModel model) {
        super(model);
    }

    @Override
    protected void construct() {
    }

    @Override
    protected void destroy() {
    }

    @Override
    protected void propertyChangeConstruct(PropertyChangeEvent evt) {
    }

    public OauthClient getO365OauthClient() {
        return o365OauthClient;
    }

    /**
     * Installs the mailbox's client and saves its tokens.
     */
    public void setO365OauthClient(OauthClient oauthClient) {
        // Storing on install keeps the saved credential matching the new client from the start. A
        // null client stores nothing.
        this.o365OauthClient = oauthClient;
        storeCredential();
    }

    private String getGraphUrl() {
        String url = tpiSettings != null ? tpiSettings.getServerURL() : null;
        if (url == null || url.trim().isEmpty()) {
            url = DEFAULT_GRAPH_URL;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Sends the mail from the signed-in mailbox; true once Office 365 has accepted it.
     */
    public Boolean sendMail(Office365Mail mail) throws TPIException {
        if (o365OauthClient == null) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("authentication_failed") + " (Office 365)", 401);
        }
        // Comparing the access token before and after the call shows whether the client refreshed
        // it. Saving happens before checkResponse, so a refreshed token is kept even when the send
        // fails.
        String tokenBefore = o365OauthClient.getCredential().getAccessToken();
        HttpPost post = new HttpPost(getGraphUrl() + "/me/sendMail");
        post.setEntity(new StringEntity(mail.toJSONObject().toString(), ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8)));
        OpManagerResponse response = o365OauthClient.execute(post);
        if (!Objects.equals(tokenBefore, o365OauthClient.getCredential().getAccessToken())) {
            storeCredential();
        }
        checkResponse(response, "Office 365 :: Unable to send the mail");
        return Boolean.TRUE;
    }

    /**
     * Saves the client's tokens as the stored credential of the integration's settings.
     */
    private void storeCredential() {
        try {
            // The product name is both the data store's name and the key of the credential in it.
            // Without a client, settings or product name, nothing is saved.
            if (o365OauthClient != null && tpiSettings != null && tpiSettings.getProductName() != null) {
                DataStore<StoredCredential> store = new OPMDatastoreFactory().getDataStore(tpiSettings.getProductName());
                store.set(tpiSettings.getProductName(), new StoredCredential(o365OauthClient.getCredential()));
            }
        } catch (Exception e) {
            // A failed save is only logged, so it never fails the mail that triggered it.
            tpilogerr.log(Level.WARNING, "OFFICE365 :: Unable to save the refreshed credential " + e.getMessage());
        }
    }
}
