package com.adventnet.netflow.help;

public class MessagingUtil {

    private static final MessagingUtil INSTANCE = new MessagingUtil();

    public static MessagingUtil getInstance() {
        return INSTANCE;
    }
}
