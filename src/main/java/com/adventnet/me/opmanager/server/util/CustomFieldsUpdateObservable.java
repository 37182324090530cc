/*
 * Keeps one lazily created observable, wired on first use to a single CustomFieldsUpdateObserver,
 * so callers route custom-field updates through notify to that observer.
 */
package com.adventnet.me.opmanager.server.util;

import java.util.Observable;

public class CustomFieldsUpdateObservable extends Observable {
    
    private static CustomFieldsUpdateObservable observable = null;
    private static CustomFieldsUpdateObserver observer = null;
    
    private CustomFieldsUpdateObservable() {
    }
    
    public static CustomFieldsUpdateObservable getInstance() {
        if (CustomFieldsUpdateObservable.observable == null) {
            CustomFieldsUpdateObservable.observable = new CustomFieldsUpdateObservable();
            CustomFieldsUpdateObservable.observer = new CustomFieldsUpdateObserver();
            CustomFieldsUpdateObservable.observable.addObserver(CustomFieldsUpdateObservable.observer);
        }
        return CustomFieldsUpdateObservable.observable;
    }
    
    public void notify(final Object obj) {
        // setChanged must come first; without it notifyObservers returns without calling any
        // observer.
        this.setChanged();
        this.notifyObservers(obj);
    }
}
