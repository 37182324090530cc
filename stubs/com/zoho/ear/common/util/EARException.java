/* Stand-in for the encryption agent's EARException: a text could not be encrypted or decrypted. */
package com.zoho.ear.common.util;

public class EARException extends Exception {

    public EARException(String message, Throwable cause) {
        super(message, cause);
    }
}
