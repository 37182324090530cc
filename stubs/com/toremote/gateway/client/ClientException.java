/* Stand-in for the remote-desktop gateway's client error: a session request that is refused. */
package com.toremote.gateway.client;

public class ClientException extends Exception {
    public ClientException(String message) {
        super(message);
    }

    public ClientException(Throwable cause) {
        super(cause);
    }
}
