package com.adventnet.me.opmanager.service.tpiservice.exception;

/**
 * Failure of a third-party integration call. It carries either a numeric error code (an HTTP
 * status of the remote service, or one of the integration codes such as 5404 for an unreachable
 * server, 6020 for a database failure, 7010-7080 for a failure of one integration) or a string
 * identifier naming the failed step.
 */
public class TPIException extends Exception {

    private static final long serialVersionUID = 1L;

    private Integer errorCode;

    private String errorIdentifier;

    /**
     * The identifier stays null with this constructor.
     */
    public TPIException(String message, Integer errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * The code is boxed, so getErrorCode returns it like the Integer constructor does.
     */
    public TPIException(String message, int errorCode) {
        this(message, Integer.valueOf(errorCode));
    }

    public TPIException(String message, String errorIdentifier) {
        super(message);
        this.errorIdentifier = errorIdentifier;
        // An exception built from an identifier only reports -1 as its code.
        this.errorCode = -1;
    }

    public TPIException(String message, Integer errorCode, String errorIdentifier) {
        super(message);
        // The code is stored as given, with no default.
        this.errorCode = errorCode;
        this.errorIdentifier = errorIdentifier;
    }

    /**
     * Never null: an exception built with only an identifier reports -1.
     */
    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorIdentifier() {
        return errorIdentifier;
    }
}
