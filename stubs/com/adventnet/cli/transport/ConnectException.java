/* Stand-in for the CLI library's ConnectException: the device could not be reached. */
package com.adventnet.cli.transport;

public class ConnectException extends Exception {

    public ConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
