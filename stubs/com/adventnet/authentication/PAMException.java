/* Stand-in for the sign-in framework's PAMException: the sign-in could not be carried out. */
package com.adventnet.authentication;

public class PAMException extends Exception {

    public PAMException(String message) {
        super(message);
    }

    public PAMException(String message, Throwable cause) {
        super(message, cause);
    }
}
