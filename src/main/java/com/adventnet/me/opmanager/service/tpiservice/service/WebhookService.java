/*
 * Builds one HTTP request from WebhookParams and sends it. The query parameters are added to the
 * URL, and the method decides whether a body can be attached. The body type then chooses a
 * form-encoded body, multipart text parts or the request's ready-made entity. The headers are
 * added, and the request goes out through the service's HTTP client with the webhook's own
 * timeout. The reply is not checked the way the Slack calls check theirs.
 */
package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceFactoryModel;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookParams;

import java.beans.PropertyChangeEvent;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Calls webhooks: any HTTP method on any URL, with the headers, query and body of the webhook.
 */
public class WebhookService extends TPIService {

    public WebhookService() {
    }

    public WebhookService(TPIServiceFactoryModel model) {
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

    /**
     * Sends the webhook request and returns the reply whatever its status; only a URL that
     * cannot be built or a server that cannot be reached throws.
     */
    public OpManagerResponse invokeWebhook(WebhookParams params) throws TPIException {
        // A missing method means POST, and the name is upper-cased, e.g. "put" becomes "PUT". It
        // is final because the anonymous request classes below return it.
        final String method = params.getMethodType() != null ? params.getMethodType().toUpperCase() : "POST";
        URI uri;
        try {
            URIBuilder builder = new URIBuilder(params.getUrl());
            for (NameValuePair pair : params.getQueryParams()) {
                if (pair.getName() != null && !pair.getName().isEmpty()) {
                    builder.addParameter(pair.getName(), pair.getValue());
                }
            }
            uri = builder.build();
        } catch (Exception e) {
            // Any failure while building the URI, such as a malformed URL, is reported with code
            // 7050 before any request is made.
            throw new TPIException(TPIConstants.WEBHOOK_ERROR_CODES.get("invoke_failed") + " : " + e.getMessage(), 7050);
        }
        // Only these five names are sent without a body; any other name, including a custom one,
        // gets a request that can carry one.
        boolean hasBody = !(method.equals("GET") || method.equals("HEAD") || method.equals("DELETE") || method.equals("OPTIONS") || method.equals("TRACE"));
        HttpRequestBase request;
        if (hasBody) {
            // An anonymous subclass lets the request use any method name, where HttpClient's
            // ready-made classes each fix one method.
            HttpEntityEnclosingRequestBase bodyRequest = new HttpEntityEnclosingRequestBase() {
                @Override
                public String getMethod() {
                    return method;
                }
            };
            // Body types are matched exactly. Any other value falls back to the prebuilt entity,
            // and when that is null too, the request goes without a body.
            if ("form-urlencoded".equals(params.getRequestBodyType())) {
                bodyRequest.setEntity(new UrlEncodedFormEntity(params.getUrlEncodeParams(), StandardCharsets.UTF_8));
            } else if ("form-data".equals(params.getRequestBodyType())) {
                MultipartEntityBuilder multipart = MultipartEntityBuilder.create();
                for (NameValuePair pair : params.getFormDataParams()) {
                    // Null values are sent as empty text parts rather than skipped.
                    multipart.addTextBody(pair.getName(), pair.getValue() != null ? pair.getValue() : "", ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
                }
                bodyRequest.setEntity(multipart.build());
            } else if (params.getEntity() != null) {
                bodyRequest.setEntity(params.getEntity());
            }
            request = bodyRequest;
        } else {
            request = new HttpRequestBase() {
                @Override
                public String getMethod() {
                    return method;
                }
            };
        }
        request.setURI(uri);
        // addHeader appends, so a name given twice is sent twice.
        for (Header header : params.getHeaderArray()) {
            request.addHeader(header);
        }
        return getHttpClient().execute(request, params.getTimeOut());
    }
}
