package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.conf.TPIConfHandler;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDaoInterface;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.httpclient.OpManagerHTTPClient;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.ProxyProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceFactoryModel;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.relationship.RelationshipDataStore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * The client of one integrated application. It holds the integration's settings, loggers, HTTP
 * client and the product's collaborators; subclasses add the calls of their application. It
 * listens to the product's proxy settings and rebuilds its HTTP client when they change.
 */
public abstract class TPIService implements PropertyChangeListener {

    protected TPISettings tpiSettings;
    /**
     * Default loggers; the constructor replaces each with the model's one only when the model
     * gives it.
     */
    protected Logger tpilogout = Logger.getLogger("com.adventnet.opmanager.tpilogout");
    protected Logger tpilogerr = Logger.getLogger("com.adventnet.opmanager.tpilogerr");
    protected ProxyProps proxyProps;
    protected TPIConfHandler confHandler;
    protected TPIDaoInterface dbHandler;
    protected RelationshipDataStore relationshipStore;
    protected String productIdentifier;
    protected String integratedProduct;
    protected OpManagerHTTPClient httpClient;

    /**
     * A bare instance, not connected to any settings; used to name the service class.
     */
    public TPIService() {
    }

    /**
     * construct() runs last, once the fields and the HTTP client are set. Java runs a subclass's
     * own field initializers only after this constructor returns, so construct() must not rely on
     * them.
     */
    public TPIService(TPIServiceFactoryModel model) {
        this.productIdentifier = model.getProductIdentifier();
        this.integratedProduct = model.getIntegratedProduct();
        this.tpiSettings = model.getTpiSettings();
        if (model.getTpilogout() != null) {
            this.tpilogout = model.getTpilogout();
        }
        if (model.getTpilogerr() != null) {
            this.tpilogerr = model.getTpilogerr();
        }
        this.proxyProps = model.getProxyProps();
        this.confHandler = model.getConfHandler();
        this.dbHandler = model.getDbHandler();
        this.relationshipStore = model.getRelationshipDataStore();
        // The client is built before construct(), so construct() can already send requests.
        this.httpClient = new OpManagerHTTPClient(proxyProps);
        construct();
    }

    /**
     * Work a service does once it is built, e.g. building the clients of its application.
     */
    protected abstract void construct();

    /**
     * Work a service does when it is dropped.
     */
    protected abstract void destroy();

    /**
     * Work a service does after the proxy settings changed and its HTTP client was rebuilt.
     */
    protected abstract void propertyChangeConstruct(PropertyChangeEvent evt);

    /**
     * A change of the product's proxy settings rebuilds the HTTP client with the new proxy.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        try {
            // Only "proxyProps" events are handled. Events under any other name, and a null event,
            // are ignored.
            if (evt != null && "proxyProps".equals(evt.getPropertyName())) {
                Object value = evt.getNewValue();
                // A new value that is not a Properties, null included, gives null ProxyProps, so
                // the client is rebuilt with null ProxyProps.
                ProxyProps newProps = (value instanceof Properties) ? propsToProxyprops((Properties) value) : null;
                // The client is rebuilt before propertyChangeConstruct(), so the subclass already
                // sees the new client.
                initializeHTTPClient(newProps);
                propertyChangeConstruct(evt);
            }
        } catch (Exception e) {
            // Every failure is logged here and never thrown back to the code that fired the event.
            tpilogerr.log(Level.INFO, "TPI :: Error while applying the proxy settings to " + productIdentifier + " " + e.getMessage());
        }
    }

    /**
     * The product's proxy settings as ProxyProps, or null when no proxy is set or it is turned
     * off.
     */
    public static ProxyProps propsToProxyprops(Properties props) {
        // A missing or blank host means no proxy, whatever the other keys say.
        if (props == null || props.getProperty("host") == null || props.getProperty("host").trim().isEmpty()) {
            return null;
        }
        // A missing "status" counts as on. Any value other than "true" (case ignored), such as
        // "yes", turns the proxy off.
        if (props.getProperty("status") != null && !Boolean.parseBoolean(props.getProperty("status"))) {
            return null;
        }
        // A missing or non-numeric port falls back to 80. For example, " 8080 " gives 8080 and
        // "abc" gives 80.
        int port = 80;
        try {
            port = Integer.parseInt(props.getProperty("port", "80").trim());
        } catch (NumberFormatException e) {
            port = 80;
        }
        // The host is trimmed, but the user name and password are taken as they are, with "" when
        // absent.
        ProxyProps proxy = new ProxyProps(props.getProperty("host").trim(), port, props.getProperty("username", ""), props.getProperty("password", ""));
        String noProxy = props.getProperty("noproxyhostlist");
        if (noProxy != null) {
            List<String> hosts = new ArrayList<String>();
            // The hosts may be separated by ',', '|' or ';'. Blanks are dropped, so "a, b;;c"
            // gives [a, b, c].
            for (String host : noProxy.split("[,|;]")) {
                if (!host.trim().isEmpty()) {
                    hosts.add(host.trim());
                }
            }
            proxy.setNoProxyHosts(hosts);
        }
        return proxy;
    }

    /**
     * Rebuilds the client without a proxy and drops the proxy settings held until now.
     */
    public void initializeHTTPClient() {
        initializeHTTPClient(null);
    }

    public void initializeHTTPClient(ProxyProps proxyProps) {
        // The new client is stored before the old one is closed, so the field never holds a closed
        // client.
        OpManagerHTTPClient old = this.httpClient;
        this.proxyProps = proxyProps;
        this.httpClient = new OpManagerHTTPClient(proxyProps);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Builds the client lazily when none is held, as with a bare instance.
     */
    public OpManagerHTTPClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OpManagerHTTPClient(proxyProps);
        }
        return httpClient;
    }

    /**
     * Sends the request through this service's HTTP client.
     */
    protected OpManagerResponse execute(HttpUriRequest request) throws TPIException {
        return getHttpClient().execute(request);
    }

    /**
     * Throws a TPIException with the reply's status as code, and the application's error text
     * when its JSON reply names one, for any status outside 2xx.
     */
    protected void checkResponse(OpManagerResponse response, String errorMessage) throws TPIException {
        if (!response.isSuccess()) {
            String detail = getErrorDetail(response.getContent());
            tpilogerr.log(Level.INFO, "TPI :: " + productIdentifier + " replied " + response.getStatusLine() + " " + response.getContent());
            throw new TPIException(errorMessage + (detail != null ? " : " + detail : ""), response.getStatusCode());
        }
    }

    /**
     * The error text of a JSON error reply: "message", "error" (text or object with a
     * "message"), or "errorMessages", whichever is found first.
     */
    protected static String getErrorDetail(String content) {
        // Only a reply starting with '{' is parsed. Arrays and plain text give no detail.
        if (content == null || content.trim().isEmpty() || !content.trim().startsWith("{")) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(content);
            // The keys are tried in this order. For example, {"error":{"code":5}} gives the whole
            // inner object as text.
            if (object.has("message")) {
                return String.valueOf(object.get("message"));
            }
            if (object.has("error")) {
                Object error = object.get("error");
                if (error instanceof JSONObject) {
                    JSONObject errorObject = (JSONObject) error;
                    return errorObject.has("message") ? String.valueOf(errorObject.get("message")) : errorObject.toString();
                }
                return String.valueOf(error);
            }
            if (object.has("errorMessages")) {
                return String.valueOf(object.get("errorMessages"));
            }
        } catch (Exception e) {
            // Content that is not valid JSON gives no detail, so checkResponse still throws with
            // its own message.
            return null;
        }
        return null;
    }

    public TPISettings getTpiSettings() {
        return tpiSettings;
    }

    public void setTpiSettings(TPISettings tpiSettings) {
        this.tpiSettings = tpiSettings;
    }

    public Logger getTpilogout() {
        return tpilogout;
    }

    public Logger getTpilogerr() {
        return tpilogerr;
    }

    public TPIConfHandler getConfHandler() {
        return confHandler;
    }

    public TPIDaoInterface getDbHandler() {
        return dbHandler;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public String getIntegratedProduct() {
        return integratedProduct;
    }

    public RelationshipDataStore getRelationshipStore() {
        return relationshipStore;
    }

    /**
     * Replaces the store; the store held until now is dropped.
     */
    public void loadRelationshipStore(RelationshipDataStore store) {
        this.relationshipStore = store;
    }

    /**
     * Services are told apart by class, so that a bare instance of a class stands for the
     * registered service of that class when it is removed from the proxy listeners.
     */
    @Override
    public boolean equals(Object obj) {
        // Two services of the same class are equal even when they serve different products.
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        // The hash follows equals(), one value per class.
        return getClass().hashCode();
    }

}
