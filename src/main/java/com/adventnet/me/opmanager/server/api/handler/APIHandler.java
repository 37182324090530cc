package com.adventnet.me.opmanager.server.api.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A REST API handler: the API servlet hands each request of the handler's module to
 * processRequest.
 */
public interface APIHandler {

    /**
     * Any exception propagates to the servlet that called it.
     */
    void processRequest(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
