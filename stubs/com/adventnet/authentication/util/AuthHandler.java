/*
 * Stand-in for the sign-in framework's authentication handler, in its SAML part. The framework's
 * SAML sign-in is not installed here: SAML is never enabled and there are no SAML settings.
 */
package com.adventnet.authentication.util;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class AuthHandler {

    public boolean isSamlEnabled(HttpServletRequest request) {
        return false;
    }

    /** The SAML settings for the request; null, as none are configured. */
    public Properties getSamlSettings(HttpServletRequest request) {
        return null;
    }
}
