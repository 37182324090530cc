package com.adventnet.me.opmanager.service.tpiservice.model.webhook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A webhook that a notification profile calls: the URL, HTTP method, user agent, timeout in
 * seconds and the headers, form fields or body. It travels in the task queue, so it is
 * serialisable.
 */
public class Webhook implements Serializable {

    /**
     * Keep this fixed so queued instances still read back after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String url;
    /**
     * POST unless set. The setter upper-cases the method, so "get" is stored as "GET", and null
     * goes back to POST.
     */
    private String methodType = "POST";
    private String userAgent = "";
    /**
     * 0 until set.
     */
    private int timeOut;
    private List<WebhookProps> webhookProps = new ArrayList<WebhookProps>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethodType() {
        return methodType;
    }

    public void setMethodType(String methodType) {
        this.methodType = methodType != null ? methodType.toUpperCase() : "POST";
    }

    /**
     * Never null; empty when no user agent is set.
     */
    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent != null ? userAgent : "";
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public List<WebhookProps> getWebhookProps() {
        return webhookProps;
    }

    public void setWebhookProps(List<WebhookProps> webhookProps) {
        // Null becomes an empty list, so getWebhookProps never returns null. A non-null list is
        // kept as given, not copied.
        this.webhookProps = webhookProps != null ? webhookProps : new ArrayList<WebhookProps>();
    }
}
