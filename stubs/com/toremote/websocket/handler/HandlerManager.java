/* Stand-in for the remote-desktop gateway's handler registry: handler classes by name. */
package com.toremote.websocket.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HandlerManager {
    private static final Map<String, Class<? extends AbstractHandler>> HANDLERS = new ConcurrentHashMap<String, Class<? extends AbstractHandler>>();

    public static void register(String name, Class<? extends AbstractHandler> handlerClass) {
        HANDLERS.put(name, handlerClass);
    }

    public static Class<? extends AbstractHandler> getHandler(String name) {
        return HANDLERS.get(name);
    }
}
