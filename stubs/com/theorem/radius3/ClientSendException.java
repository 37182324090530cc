/* Stand-in for the RADIUS client library's error: the request could not be sent. */
package com.theorem.radius3;

public class ClientSendException extends RADIUSException {
    public ClientSendException(String message, Throwable cause) {
        super(message, cause);
    }
}
