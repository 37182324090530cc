package net.protocol.secure.crypto;

public class CryptoException extends Exception {
}
