package com.adventnet.me.opmanager.server.discovery;

import java.util.Observable;

/**
 * Tells the modules that watch discovery (the configuration manager, the switch port mapper)
 * about a device added or removed: moID, device and credential details, category, action.
 */
public class OPMDiscoveryObservable extends Observable {

    private static OPMDiscoveryObservable observable = null;

    private OPMDiscoveryObservable() {
    }

    /**
     * Synchronized so that threads calling at the same time all get the same single instance.
     */
    public static synchronized OPMDiscoveryObservable getInstance() {
        if (observable == null) {
            observable = new OPMDiscoveryObservable();
        }
        return observable;
    }

    public void notify(Object details) {
        // Observable delivers to observers only after setChanged, so without it notifyObservers
        // would tell no one.
        setChanged();
        notifyObservers(details);
    }
}
