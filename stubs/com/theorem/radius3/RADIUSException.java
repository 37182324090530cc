/* Stand-in for the RADIUS client library's error. */
package com.theorem.radius3;

public class RADIUSException extends Exception {
    public RADIUSException(String message) {
        super(message);
    }

    public RADIUSException(String message, Throwable cause) {
        super(message, cause);
    }
}
