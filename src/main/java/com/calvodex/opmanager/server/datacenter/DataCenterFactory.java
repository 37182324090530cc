package com.calvodex.opmanager.server.datacenter;

/**
 * Gives the handler of each kind of data center object ("Rack" or "Floor").
 */
public class DataCenterFactory {

    private static RackHandler rackHandler = null;
    private static FloorHandler floorHandler = null;

    public static synchronized RackHandler getRackHandler() {
        if (rackHandler == null) {
            rackHandler = new RackHandler();
        }
        return rackHandler;
    }

    public static synchronized FloorHandler getFloorHandler() {
        if (floorHandler == null) {
            floorHandler = new FloorHandler();
        }
        return floorHandler;
    }

    public static AbstractDataCenter getHandler(String type) {
        if ("Rack".equalsIgnoreCase(type)) {
            return getRackHandler();
        } else if ("Floor".equalsIgnoreCase(type)) {
            return getFloorHandler();
        }
        return null;
    }

    /**
     * Removes the named object of the kind; false for an unknown kind or a missing object.
     */
    public static boolean deleteObject(String type, String name) {
        AbstractDataCenter handler = getHandler(type);
        return handler != null && handler.deleteObject(name);
    }
}
