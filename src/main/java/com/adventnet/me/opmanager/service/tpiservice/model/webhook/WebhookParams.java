/*
 * Holds the pieces of one outgoing webhook request while they are assembled, with no logic of its
 * own: each setter stores its value as given, and each getter returns it. The body can be held
 * three ways (an entity, form-data pairs or url-encoded pairs) beside the query pairs, with
 * requestBodyType kept as a plain string next to them.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.webhook;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

/**
 * A webhook call as the HTTP request is built from it: the URL without its query, the query
 * parameters, headers, and the body as form fields or an entity, with the timeout in seconds.
 */
public class WebhookParams {

    private String url;
    /**
     * Unlike Webhook, which defaults to POST, the method here is null until set.
     */
    private String methodType;
    private HttpEntity entity;
    /**
     * The three pair lists start empty, but their setters store whatever is passed, null included,
     * so a caller that relies on non-null lists must not pass null.
     */
    private List<NameValuePair> formDataParams = new ArrayList<NameValuePair>();
    private List<NameValuePair> urlEncodeParams = new ArrayList<NameValuePair>();
    private List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
    /**
     * An empty string, not null, until a body type is set.
     */
    private String requestBodyType = "";
    /**
     * Starts as an empty array, so the headers can be looped over without a null check;
     * setHeaderArray does not guard against null.
     */
    private Header[] headerArray = new Header[0];
    /**
     * Zero until set.
     */
    private int timeOut;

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
        this.methodType = methodType;
    }

    public HttpEntity getEntity() {
        return entity;
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    public List<NameValuePair> getFormDataParams() {
        return formDataParams;
    }

    public void setFormDataParams(List<NameValuePair> formDataParams) {
        // Stores the list itself, not a copy.
        this.formDataParams = formDataParams;
    }

    public List<NameValuePair> getUrlEncodeParams() {
        return urlEncodeParams;
    }

    public void setUrlEncodeParams(List<NameValuePair> urlEncodeParams) {
        this.urlEncodeParams = urlEncodeParams;
    }

    public List<NameValuePair> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(List<NameValuePair> queryParams) {
        this.queryParams = queryParams;
    }

    public String getRequestBodyType() {
        return requestBodyType;
    }

    public void setRequestBodyType(String requestBodyType) {
        this.requestBodyType = requestBodyType;
    }

    public Header[] getHeaderArray() {
        return headerArray;
    }

    public void setHeaderArray(Header[] headerArray) {
        this.headerArray = headerArray;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }
}
