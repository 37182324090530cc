/* Stand-in for the remote-desktop protocol library's encryption error. */
package net.protocol.secure.crypto;

public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }
}
