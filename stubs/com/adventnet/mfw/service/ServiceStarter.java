/*
 * Stand-in for the host framework's ServiceStarter: keeps the services added to it with their
 * ServiceProperties, creates and starts them in the order added, and stops and destroys the
 * started ones, the last started first.
 */
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceStarter {

    private static final Logger LOGGER = Logger.getLogger(ServiceStarter.class.getName());

    private static final Map<Service, DataObject> PENDING = new LinkedHashMap<>();
    private static final List<Service> STARTED = new ArrayList<>();

    /** Adds a service to be started by the next startServices, with its ServiceProperties rows. */
    public static synchronized void addService(Service service, DataObject serviceProperties) {
        PENDING.put(service, serviceProperties);
    }

    /**
     * Calls create with its ServiceProperties, then start, on each added service in turn. A failing
     * service stops the start: its exception is thrown and the services after it are not started.
     */
    public static void startServices() throws Exception {
        while (true) {
            Service service;
            DataObject props;
            synchronized (ServiceStarter.class) {
                if (PENDING.isEmpty()) {
                    return;
                }
                service = PENDING.keySet().iterator().next();
                props = PENDING.remove(service);
            }
            service.create(props);
            service.start();
            synchronized (ServiceStarter.class) {
                STARTED.add(service);
            }
        }
    }

    public static void destroyServices() throws Exception {
        List<Service> services;
        synchronized (ServiceStarter.class) {
            services = new ArrayList<>(STARTED);
            STARTED.clear();
        }
        for (int i = services.size() - 1; i >= 0; i--) {
            Service service = services.get(i);
            try {
                service.stop();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Stopping " + service.getClass().getName() + " failed", e);
            }
            try {
                service.destroy();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Destroying " + service.getClass().getName() + " failed", e);
            }
        }
    }
}
