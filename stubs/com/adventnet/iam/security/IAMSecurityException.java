/*
 * Stand-in for the security filter's IAMSecurityException: a request the security checks refused,
 * with the error code, the request's URI, remote address and referer, and, when the refusal
 * concerns a parameter, the rule that parameter broke.
 */
package com.adventnet.iam.security;

import java.util.List;

import org.json.JSONObject;

public class IAMSecurityException extends RuntimeException {

    private final String errorCode;
    private final String uri;
    private final String remoteAddr;
    private final String referer;
    private ParameterRule parameterRule;
    private ParameterRule embedParameterRule;
    private List<JSONObject> jsonExceptionTrace;
    private Object accessInfoLock;

    public IAMSecurityException(String errorCode, String uri, String remoteAddr, String referer) {
        super(errorCode);
        this.errorCode = errorCode;
        this.uri = uri;
        this.remoteAddr = remoteAddr;
        this.referer = referer;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getUri() {
        return uri;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public String getReferer() {
        return referer;
    }

    public ParameterRule getParameterRule() {
        return parameterRule;
    }

    public void setParameterRule(ParameterRule parameterRule) {
        this.parameterRule = parameterRule;
    }

    public ParameterRule getEmbedParameterRule() {
        return embedParameterRule;
    }

    public void setEmbedParameterRule(ParameterRule embedParameterRule) {
        this.embedParameterRule = embedParameterRule;
    }

    /** The path to the failing element of a JSON parameter, one TYPE/VALUE object a step. */
    public List<JSONObject> getJsonExceptionTrace() {
        return jsonExceptionTrace;
    }

    public void setJsonExceptionTrace(List<JSONObject> jsonExceptionTrace) {
        this.jsonExceptionTrace = jsonExceptionTrace;
    }

    /** The lock of the access limit that was exceeded, for the throttling error codes. */
    public Object getAccessInfoLock() {
        return accessInfoLock;
    }

    public void setAccessInfoLock(Object accessInfoLock) {
        this.accessInfoLock = accessInfoLock;
    }
}
