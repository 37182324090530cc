/*
 * Bundles a request, its response and the APIResponse that formats the reply: format "xml" gives
 * XmlResponse, any other value gives JsonResponse, and the JSONP callback is set on either.
 */
package com.adventnet.me.opmanager.server.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class APIRequestParams {
    public APIResponse resp = null;
    public HttpServletResponse response = null;
    public HttpServletRequest request = null;

    public APIRequestParams(HttpServletRequest request , HttpServletResponse response , String format , String jsoncallback){
        this.request = request;
        this.response = response;
        this.resp = (format.equals("xml")) ? new XmlResponse() : new JsonResponse();
        this.resp.jsoncallback = jsoncallback;
    }
}
