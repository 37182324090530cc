/* Stand-in for the sign-in framework's SamlException: a SAML response could not be taken. */
package com.adventnet.authentication.saml;

public class SamlException extends Exception {

    public SamlException(String message) {
        super(message);
    }
}
