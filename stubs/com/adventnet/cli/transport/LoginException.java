/* Stand-in for the CLI library's LoginException: the device refused the login. */
package com.adventnet.cli.transport;

public class LoginException extends Exception {

    public LoginException(String message, Throwable cause) {
        super(message, cause);
    }
}
