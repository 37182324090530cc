/*
 * Stand-in for the sign-in framework's SAML Auth: takes the identity provider's response to a
 * sign-in. The framework's SAML sign-in is not installed here, so no response can be validated:
 * processResponse fails with a SamlException and nobody is authenticated.
 */
package com.adventnet.authentication.saml;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Auth {

    private final Properties settings;
    private boolean authenticated = false;
    private String nameId;
    private String nameIdFormat;

    public Auth(Properties settings, HttpServletRequest request, HttpServletResponse response) {
        this.settings = settings;
    }

    public void processResponse() throws SamlException {
        if (settings == null) {
            throw new SamlException("SAML sign-in is not configured");
        }
        throw new SamlException("SAML responses cannot be validated here");
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public String getNameId() {
        return nameId;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }
}
