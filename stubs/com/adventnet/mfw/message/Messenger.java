/*
 * Stand-in for the host framework's Messenger: an in-process message bus. Each message published on
 * a topic is delivered, in the order published, to every listener subscribed to that topic whose
 * filter (a MessageFilter, if one was given) accepts it. Delivery runs on one daemon thread, so a
 * publisher never waits for the listeners; only the writes of the persistence layer (the data model
 * topic) reach their listeners at once, in the writing thread, so that what a listener keeps (the
 * cache of the API keys) holds a write when the write returns.
 */
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messenger {

    private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());

    private static final Map<String, List<Subscription>> TOPICS = new ConcurrentHashMap<>();

    private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Messenger-Delivery");
        t.setDaemon(true);
        return t;
    });

    private static final class Subscription {
        final MessageListener listener;
        final boolean local;
        final Object filter;

        Subscription(MessageListener listener, boolean local, Object filter) {
            this.listener = listener;
            this.local = local;
            this.filter = filter;
        }
    }

    private Messenger() {
    }

    /**
     * Subscribes the listener to the topic. The bus is in-process only, so every subscription is
     * local whatever the flag says. The filter is applied when it implements MessageFilter.
     */
    public static void subscribe(String topic, MessageListener listener, boolean local, Object filter) throws Exception {
        if (topic == null || listener == null) {
            throw new IllegalArgumentException("Topic and listener are required");
        }
        TOPICS.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>()).add(new Subscription(listener, local, filter));
    }

    public static void unsubscribe(String topic, MessageListener listener) throws Exception {
        List<Subscription> subs = TOPICS.get(topic);
        if (subs != null) {
            subs.removeIf(s -> s.listener == listener);
        }
    }

    /**
     * Publishes the message on the topic: it is handed to the topic's listeners on the delivery
     * thread (those of the data model topic in this thread). A listener that throws is logged and
     * the others still get the message.
     */
    public static void publish(String topic, Object message) {
        List<Subscription> subs = TOPICS.get(topic);
        if (subs == null || subs.isEmpty()) {
            return;
        }
        for (Subscription s : subs) {
            if ("DataModelTopic".equals(topic)) {
                deliver(topic, s, message);
            } else {
                DELIVERY.execute(() -> deliver(topic, s, message));
            }
        }
    }

    private static void deliver(String topic, Subscription s, Object message) {
        try {
            if (s.filter instanceof MessageFilter && !((MessageFilter) s.filter).accept(message)) {
                return;
            }
            s.listener.onMessage(message);
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "Listener " + s.listener.getClass().getName() + " failed on a message of topic " + topic, t);
        }
    }
}
