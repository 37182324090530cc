/* Stand-in for the host framework's PrinterMapFilter: the map filter of printers; the plain filter
   adds no symbol (the program's filter places printers on its map). */
package test;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.mapdb.MapFilter;
import com.adventnet.nms.mapdb.MapSymbol;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.ManagedObject;

import java.util.Vector;

public class PrinterMapFilter implements MapFilter
{
    public Vector filterMapSymbols(Vector symbols, ManagedObject obj, MapAPI api) throws NmsStorageException, UserTransactionException
    {
        return symbols;
    }

    /** A symbol named, labelled and pointing after the object, with its status. */
    protected MapSymbol createMapObject(ManagedObject obj)
    {
        MapSymbol s = new MapSymbol();
        s.setName(obj.getKey());
        s.setObjName(obj.getKey());
        s.setLabel(obj.getDisplayName());
        s.setStatus(obj.getStatus());
        return s;
    }
}
