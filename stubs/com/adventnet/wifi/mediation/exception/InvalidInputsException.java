/* Stand-in for the device-configuration library's input error: the codes of the inputs found wrong. */
package com.adventnet.wifi.mediation.exception;

public class InvalidInputsException extends Exception {
    private final int[] errors;

    public InvalidInputsException(int[] errors) {
        super("Invalid inputs");
        this.errors = errors;
    }

    public int[] getErrors() {
        return errors;
    }
}
