package com.adventnet.fa.server;

public class FWAADCredentialHandler {

    private static final FWAADCredentialHandler INSTANCE = new FWAADCredentialHandler();

    public static FWAADCredentialHandler getInstance() {
        return INSTANCE;
    }
}
