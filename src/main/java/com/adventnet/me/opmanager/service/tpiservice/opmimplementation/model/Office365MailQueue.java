/*
 * Bundles what one queued Office 365 mail needs: the OAuth client to send it with, the mail
 * itself, and the alert and filter action that go with it. The constructor fills only the client
 * and mail. Alert and action stay null until their setters are called, so any code that reads them
 * must allow for null.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model;

import com.adventnet.me.opmanager.service.tpiservice.httpclient.OauthClient;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365Mail;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.FilterAction;

public class Office365MailQueue {


    private OauthClient oauthClient;
    private Office365Mail mail;
    private Alert mailAlert;
    private FilterAction mailAction;

    public OauthClient getOauthClient() {
        return oauthClient;
    }

    public void setOauthClient(OauthClient oauthClient) {
        this.oauthClient = oauthClient;
    }

    public Office365Mail getMail() {
        return mail;
    }

    public void setMail(Office365Mail mail) {
        this.mail = mail;
    }

    public Alert getMailAlert() {
        return mailAlert;
    }

    public void setMailAlert(Alert mailAlert) {
        this.mailAlert = mailAlert;
    }

    public FilterAction getMailAction() {
        return mailAction;
    }

    public void setMailAction(FilterAction mailAction) {
        this.mailAction = mailAction;
    }

    public Office365MailQueue(OauthClient oauthClient, Office365Mail mail) {
        this.oauthClient = oauthClient;
        this.mail = mail;
    }
    
    
}
