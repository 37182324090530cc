/* Stand-in for the sign-in framework's PasswordException: a password could not be set. */
package com.adventnet.authentication;

public class PasswordException extends Exception {

    public PasswordException(String message) {
        super(message);
    }
}
