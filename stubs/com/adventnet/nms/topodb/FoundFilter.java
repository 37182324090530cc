/* Stand-in for the host framework's FoundFilter: a filter that each newly found object passes
   through before it is added to the topology database. */
package com.adventnet.nms.topodb;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.nms.store.NmsStorageException;

public interface FoundFilter
{
    ManagedObject filterObject(ManagedObject obj, TopoAPI api) throws NmsStorageException, UserTransactionException;
}
