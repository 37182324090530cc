package com.adventnet.me.opmanager.tools.confchanges;

import java.util.Hashtable;

/**
 * A change of the database made when the product is upgraded (or undone when the upgrade is
 * reverted). The arguments are those the upgrade gives the change.
 */
public interface DBMigrationIfc {

    /**
     * The arguments come in a raw Hashtable, so keys and values must be cast by the
     * implementation.
     */
    void executeUpdate(Hashtable args);

    void executeRevert(Hashtable args);
}
