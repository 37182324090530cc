package com.calvodex.opmanager.server.datacenter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.util.Properties;

/**
 * Gives the handler of each kind of data center object ("Rack" or "Floor").
 */
public class DataCenterFactory {

    /**
     * One handler of each kind is created on first use and shared by every later call.
     */
    private static RackHandler rackHandler = null;
    private static FloorHandler floorHandler = null;

    /**
     * Synchronized so that two first calls made at the same time still create only one handler.
     */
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

    /**
     * The kind is matched ignoring case; any other kind, null included, gives null.
     */
    public static AbstractDataCenter getHandler(String type) {
        if ("Rack".equalsIgnoreCase(type)) {
            return getRackHandler();
        } else if ("Floor".equalsIgnoreCase(type)) {
            return getFloorHandler();
        }
        return null;
    }

    /**
     * Removes the named object of the kind, and for a rack the devices placed in it
     * (RackToDeviceMap); false for an unknown kind or a missing object.
     */
    public static boolean deleteObject(String type, String name) throws DataAccessException {
        AbstractDataCenter handler = getHandler(type);
        if (handler == null) {
            return false;
        }
        if (handler instanceof RackHandler) {
            Properties props = new Properties();
            props.setProperty("name", name);
            // The rack's moID is read from what updateProperties returns for the name alone; a
            // non-numeric moID throws NumberFormatException before anything is deleted.
            String moID = handler.updateProperties(props).getProperty("moID");
            if (moID != null) {
                // The rack's device rows are removed before the rack itself.
                DataAccess.delete(new Criteria(new Column("RackToDeviceMap", "RACKMOID"), Long.valueOf(moID), QueryConstants.EQUAL));
            }
        }
        return handler.deleteObject(name);
    }
}
