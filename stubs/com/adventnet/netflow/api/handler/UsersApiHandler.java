package com.adventnet.netflow.api.handler;

public class UsersApiHandler {

    private static final UsersApiHandler INSTANCE = new UsersApiHandler();

    public static UsersApiHandler getInstance() {
        return INSTANCE;
    }
}
