package com.adventnet.netflow.credential;

public class NFACredentialHandler {

    private static final NFACredentialHandler INSTANCE = new NFACredentialHandler();

    public static NFACredentialHandler getInstance() {
        return INSTANCE;
    }
}
