package com.adventnet.me.opmanager.server.api;

import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

/**
 * The web clients connected through the push notification socket, keyed by socket session id.
 * The socket endpoint registers and removes them.
 */
public class QuerySniffer {

    /**
     * Concurrent map, so socket threads can add and remove clients while others iterate without
     * locking.
     */
    public static final ConcurrentHashMap<String, Session> CLIENTSMAP = new ConcurrentHashMap<String, Session>();
}
