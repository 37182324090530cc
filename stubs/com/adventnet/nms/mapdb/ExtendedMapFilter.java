/* Stand-in for the host framework's ExtendedMapFilter: a MapFilter that is also told when its
   objects change. */
package com.adventnet.nms.mapdb;

import com.adventnet.nms.topodb.ManagedObject;

public interface ExtendedMapFilter extends MapFilter
{
    void update(String type, ManagedObject obj, MapAPI api);
}
