/* Stand-in for the RADIUS client library's error: no answer was received. */
package com.theorem.radius3;

public class ClientReceiveException extends RADIUSException {
    public ClientReceiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
