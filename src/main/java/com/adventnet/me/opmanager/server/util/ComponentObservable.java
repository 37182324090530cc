package com.adventnet.me.opmanager.server.util;

import java.util.Map;
import java.util.Observable;

/**
 * Tells the registered observers (ComponentObserver) that a component of a rack or floor view has
 * changed; the argument is the changed component's properties.
 */
public class ComponentObservable extends Observable {

    private static ComponentObservable instance = null;

    public static synchronized ComponentObservable getInstance() {
        if (instance == null) {
            instance = new ComponentObservable();
        }
        return instance;
    }

    public void notifyObservers(Map<String, String> component) {
        // Observable skips notification unless the changed flag is set, so it is set on every call
        // and every call reaches the observers.
        setChanged();
        super.notifyObservers(component);
    }
}
