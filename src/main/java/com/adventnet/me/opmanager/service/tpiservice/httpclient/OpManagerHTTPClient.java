/*
 * Builds one pooled Apache client per instance with 60-second timeouts and JVM system properties.
 * When ProxyProps has a host, a route planner sends each request through that proxy unless the
 * target is a no-proxy host. The static execute is the single send path: the instance methods and
 * OauthClient both call it. It reads the full body and maps I/O and argument failures to
 * TPIException with CONNECTION_FAILURE_CODE.
 */
package com.adventnet.me.opmanager.service.tpiservice.httpclient;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.ProxyProps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The HTTP client through which a service talks to its integrated application: it goes through
 * the product's proxy (except for the hosts listed as not proxied), trusts what the JVM trust
 * store trusts, and turns each reply into an OpManagerResponse. A server that does not answer
 * gives a TPIException with code 5404.
 */
public class OpManagerHTTPClient {

    /**
     * Used for a server that cannot be reached or whose reply cannot be read; OauthClient reuses
     * it for token-server failures of the same kind.
     */
    public static final int CONNECTION_FAILURE_CODE = 5404;

    private static final int DEFAULT_TIMEOUT_MILLIS = 60 * 1000;

    private final CloseableHttpClient httpClient;
    private final ProxyProps proxyProps;

    public OpManagerHTTPClient() {
        this(null);
    }

    public OpManagerHTTPClient(ProxyProps proxyProps) {
        this.proxyProps = proxyProps;
        // useSystemProperties lets the standard JVM proxy and TLS system properties shape the
        // client, including when no ProxyProps is given.
        HttpClientBuilder builder = HttpClients.custom().useSystemProperties();
        RequestConfig config = RequestConfig.custom().setConnectTimeout(DEFAULT_TIMEOUT_MILLIS)
                .setSocketTimeout(DEFAULT_TIMEOUT_MILLIS).setConnectionRequestTimeout(DEFAULT_TIMEOUT_MILLIS).build();
        builder.setDefaultRequestConfig(config);
        // A null or empty proxy host leaves the default route planner in place, so no product
        // proxy is set.
        if (proxyProps != null && proxyProps.getHost() != null && !proxyProps.getHost().isEmpty()) {
            final HttpHost proxy = new HttpHost(proxyProps.getHost(), proxyProps.getPort());
            builder.setRoutePlanner(new DefaultProxyRoutePlanner(proxy) {
                @Override
                protected HttpHost determineProxy(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {
                    // Decided per request from the target's host name; returning null sends that
                    // request directly instead of through the proxy.
                    return OpManagerHTTPClient.this.proxyProps.isNoProxyHost(target.getHostName()) ? null : proxy;
                }
            });
            if (proxyProps.getUserName() != null && !proxyProps.getUserName().isEmpty()) {
                CredentialsProvider credentials = new BasicCredentialsProvider();
                // Credentials are bound to the proxy's host and port, so they are offered only to
                // the proxy, not to target servers.
                credentials.setCredentials(new AuthScope(proxyProps.getHost(), proxyProps.getPort()),
                        new UsernamePasswordCredentials(proxyProps.getUserName(), proxyProps.getPassword()));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        this.httpClient = builder.build();
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public ProxyProps getProxyProps() {
        return proxyProps;
    }

    /**
     * Sends the request and reads the whole reply. Any status is returned as it is; only a
     * failure to reach the server, or to read its reply, throws.
     */
    public OpManagerResponse execute(HttpUriRequest request) throws TPIException {
        return execute(httpClient, request);
    }

    /**
     * Same as execute, with a connect and read timeout of the given seconds (0 or less keeps the
     * default).
     */
    public OpManagerResponse execute(HttpRequestBase request, int timeOutSeconds) throws TPIException {
        // For example, 30 becomes 30000 ms set on this request alone, replacing the client's
        // 60-second defaults; the request keeps this config for any later sends.
        if (timeOutSeconds > 0) {
            int millis = timeOutSeconds * 1000;
            request.setConfig(RequestConfig.custom().setConnectTimeout(millis).setSocketTimeout(millis).setConnectionRequestTimeout(millis).build());
        }
        return execute(httpClient, request);
    }

    public static OpManagerResponse execute(HttpClient client, HttpUriRequest request) throws TPIException {
        HttpResponse response = null;
        try {
            TPIConstants.debug("TPI :: " + request.getMethod() + " " + request.getURI());
            response = client.execute(request);
            // The whole body is read into memory. UTF-8 is used only when the reply declares no
            // charset, and a reply with no entity gives an empty string.
            String content = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
            TPIConstants.debug("TPI :: Response " + response.getStatusLine() + " " + content);
            return new OpManagerResponse(response.getStatusLine(), response.getAllHeaders(), content);
        } catch (IOException e) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("connection_error") + " " + request.getURI().getHost() + " : " + e.getMessage(), CONNECTION_FAILURE_CODE);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("connection_error") + " " + e.getMessage(), CONNECTION_FAILURE_CODE);
        } finally {
            // Runs on every path, so a body left unread after a failure is drained and its
            // connection can be reused.
            if (response != null && response.getEntity() != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    public void close() {
        try {
            // Shuts down the client and its connections, after which the HttpClient from
            // getHttpClient, including one held by an OauthClient, can no longer send. A failure
            // to close is printed, not thrown.
            httpClient.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
