/* Stand-in for the ML library's MLException: a model that cannot be set up, trained, stored or read. */
package com.zlabs.ml.wrapper.exception;

public class MLException extends Exception {

    public MLException(String message) {
        super(message);
    }

    public MLException(String message, Throwable cause) {
        super(message, cause);
    }
}
