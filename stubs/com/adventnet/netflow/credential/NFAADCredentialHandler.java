package com.adventnet.netflow.credential;

public class NFAADCredentialHandler {

    private static final NFAADCredentialHandler INSTANCE = new NFAADCredentialHandler();

    public static NFAADCredentialHandler getInstance() {
        return INSTANCE;
    }
}
