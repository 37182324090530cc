/* Stand-in for the flow-analyser add-on's API error reply: answers the request with the message as a JSON error. */
package com.adventnet.netflow.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APIError {
    public static void getGeneralError(HttpServletRequest request, HttpServletResponse response, String message) throws Exception {
        JSONObject error = new JSONObject();
        error.put("message", message);
        JSONObject json = new JSONObject();
        json.put("error", error);
        response.setContentType("application/json;charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.getWriter().write(json.toString());
    }
}
