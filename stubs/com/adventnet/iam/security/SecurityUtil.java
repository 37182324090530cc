/*
 * Stand-in for the security filter's SecurityUtil: the request the current thread is serving. A
 * filter or servlet sets it with setCurrentRequest when it starts on a request and clears it with
 * null when done.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<>();

    public static HttpServletRequest getCurrentRequest() {
        return CURRENT.get();
    }

    public static void setCurrentRequest(HttpServletRequest request) {
        if (request == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(request);
        }
    }
}
