/*
 * Builds a servlet request entirely from values held in memory. The constructor wraps an inert
 * proxy request and copies the parameters into string arrays. The setters then fill in the method,
 * headers, session, content type and remote host before the request is passed on. The overridden
 * getters read only these fields, and header names are lower-cased both when stored and when
 * looked up, so lookups ignore case. Request attributes live in a local map; any call not
 * overridden falls through to the proxy.
 */
package com.adventnet.me.opmanager.server.api;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * An API request that came from the central server (or another region) as data: its URL, context
 * path, parameters, headers and session attributes are kept in memory so that the API servlet can
 * process it like a request of its own. What a request from data does not carry answers null,
 * zero or false.
 */
public class MSPRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Serves as the request URI, the servlet path and the request URL; it may be null, in which
     * case getRequestURL gives an empty buffer.
     */
    private final String url;
    private final String contextPath;
    /**
     * Every parameter is held as an array, so getParameter and getParameterValues read the same
     * entry.
     */
    private final Map<String, String[]> parameterMap = new HashMap<String, String[]>();
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    /**
     * Not final because setHeaderMap replaces the whole map instead of adding to it; its keys are
     * always lower case.
     */
    private Map<String, Object> headerMap = new HashMap<String, Object>();
    /**
     * Stays null until setSession or getSession(true) creates one, so getSession(false) may return
     * null.
     */
    private MSPHttpSession session = null;
    /**
     * Defaults to GET, and setMethod ignores null, so getMethod never returns null.
     */
    private String method = "GET";
    private String characterEncoding = null;
    private String contentType = null;
    private String remoteHost = null;

    public MSPRequestWrapper(String url, String contextPath, Map parameterMap) {
        // The wrapper's superclass needs a request to wrap, so an inert proxy is passed; every
        // method not overridden below answers from it.
        super(inertRequest());
        this.url = url;
        // A null context path becomes an empty string, so getContextPath never returns null.
        this.contextPath = contextPath == null ? "" : contextPath;
        if (parameterMap != null) {
            for (Object o : parameterMap.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                Object value = e.getValue();
                // Keys pass through String.valueOf, so a null key is stored as "null". A non-array
                // value is wrapped in a one-element array, so Integer 5 becomes {"5"}. A null
                // value becomes {null}: its name is still listed, but getParameter returns null.
                this.parameterMap.put(String.valueOf(e.getKey()), value instanceof String[] ? (String[]) value : new String[]{value == null ? null : String.valueOf(value)});
            }
        }
    }

    /** A request that answers every call with null, zero or false; the wrapper overrides what it holds. */
    private static HttpServletRequest inertRequest() {
        return (HttpServletRequest) Proxy.newProxyInstance(MSPRequestWrapper.class.getClassLoader(), new Class[]{HttpServletRequest.class}, (proxy, m, args) -> {
            Class<?> type = m.getReturnType();
            if (type == boolean.class) {
                return false;
            }
            if (type == int.class || type == long.class) {
                // Each branch is cast to Object so the conditional does no numeric promotion;
                // otherwise the int 0 would widen to 0L and an int-returning method would receive
                // a Long.
                return type == int.class ? (Object) 0 : (Object) 0L;
            }
            if (type == Enumeration.class) {
                // An empty enumeration rather than null, so callers can loop over header or
                // attribute names without a null check.
                return Collections.emptyEnumeration();
            }
            return null;
        });
    }

    public void setMethod(String method) {
        if (method != null) {
            this.method = method;
        }
    }

    public void setHeaderMap(Map headerMap) {
        // Any earlier headers are dropped. Keys differing only in case, such as "Accept" and
        // "accept", collapse into one entry, and the one iterated last wins.
        this.headerMap = new HashMap<String, Object>();
        if (headerMap != null) {
            for (Object o : headerMap.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                this.headerMap.put(String.valueOf(e.getKey()).toLowerCase(), e.getValue());
            }
        }
    }

    /** The session attributes the request carried. */
    public void setSession(Map sessionMap) {
        // Always starts a fresh session, even for a null map, replacing any session created
        // earlier.
        session = new MSPHttpSession();
        if (sessionMap != null) {
            for (Object o : sessionMap.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                session.setAttribute(String.valueOf(e.getKey()), e.getValue());
            }
        }
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    @Override
    public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
        // Only records the name; the charset is not checked and no body is read.
        this.characterEncoding = encoding;
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getRequestURI() {
        return url;
    }

    @Override
    public StringBuffer getRequestURL() {
        // Returns a new buffer on each call, so a caller may append to it without changing url.
        return new StringBuffer(url == null ? "" : url);
    }

    @Override
    public String getServletPath() {
        // The whole URL serves as the servlet path; no path info is split off.
        return url;
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public String getRemoteHost() {
        return remoteHost;
    }

    @Override
    public String getRemoteAddr() {
        // The address reports the same value as the host.
        return remoteHost;
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameterMap.get(name);
        // Gives the first value, or null when the name is unknown or its array is empty.
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameterMap.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A read-only view, but the arrays inside it are the stored ones.
        return Collections.unmodifiableMap(parameterMap);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameterMap.keySet());
    }

    @Override
    public String getHeader(String name) {
        // Null for a null name; otherwise looked up in lower case to match setHeaderMap, and
        // non-string values are converted with String.valueOf.
        Object value = name == null ? null : headerMap.get(name.toLowerCase());
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        String value = getHeader(name);
        // Each header name carries at most one value here.
        return value == null ? Collections.emptyEnumeration() : Collections.enumeration(Collections.singletonList(value));
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return Collections.enumeration(headerMap.keySet());
    }

    @Override
    public HttpSession getSession() {
        return getSession(true);
    }

    @Override
    public HttpSession getSession(boolean create) {
        if (session == null && create) {
            session = new MSPHttpSession();
        }
        return session;
    }

    @Override
    public Object getAttribute(String name) {
        // Attributes are kept locally because the inert request would answer null and keep
        // nothing.
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }
}
