package com.adventnet.me.opmanager.server.util;

import java.util.Map;

/**
 * The properties of the user of the request that the current thread serves (USERNAME, USERID,
 * LOGIN_ID, isCustomer, clientAddress, userLocale, ...), set when the request is authenticated
 * and removed when it is done.
 */
public class APIThreadLocal {

    /**
     * Threads are pooled, so remove must follow each request; otherwise the next request served by
     * that thread sees the previous user's properties.
     */
    private static final ThreadLocal<Map> USER_PROPS = new ThreadLocal<Map>();

    public static Map get() {
        return USER_PROPS.get();
    }

    public static void set(Map props) {
        USER_PROPS.set(props);
    }

    public static void remove() {
        USER_PROPS.remove();
    }
}
