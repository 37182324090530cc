/* Stand-in for the host framework's MapFilter: makes the map symbols of an object as it is added. */
package com.adventnet.nms.mapdb;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.ManagedObject;

import java.util.Vector;

public interface MapFilter
{
    Vector filterMapSymbols(Vector symbols, ManagedObject obj, MapAPI api) throws NmsStorageException, UserTransactionException;
}
