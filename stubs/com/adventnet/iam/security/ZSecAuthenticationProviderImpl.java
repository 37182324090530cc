/*
 * Stand-in for the security filter's authentication provider: decides whether a request is
 * authenticated and whose it is. The base answers from the container's principal only.
 */
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZSecAuthenticationProviderImpl {

    public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        return request.getUserPrincipal() != null;
    }

    public String getAuthenticatedUserId(SecurityRequestWrapper request, ThrottlesRule.UserKeysName userKeyName) {
        return request.getUserPrincipal() == null ? null : request.getUserPrincipal().getName();
    }

    /** When the user of the ticket registered; -1 when it is not known. */
    public long getUserRegisteredTime(String iamTicket) {
        return -1L;
    }
}
