/*
 * Turns printer objects into map symbols for the printers map. filterMapSymbols passes every other
 * object through. For a Printer whose category is "Printer", it builds a base symbol through
 * createMapObject, sets the map name, menu, icon and printer state properties, and appends the
 * symbol to the vector it was given. The same vector is returned in every case, so callers only
 * ever see an added element, not a new list.
 */
package com.adventnet.me.opmanager.server.lan;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.mapdb.MapSymbol;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.ManagedObject;

import java.util.Vector;

import test.Printer;
import test.PrinterMapFilter;

/**
 * Map filter that places printers of the "Printer" category on the printers map.
 */
public class OpManagerPrinterMapFilter extends PrinterMapFilter {
    /**
     * Map name written onto every symbol this filter builds.
     */
    protected String mapName = "Printers.netmap";
    protected String treeIconFileName = "./images/tree_printers.png";
    protected String parentMapKey = "SmartView";
    protected int index = 2;
    
    /**
     * Overriden method in PrinterMapFilter. This will filter 
     * the printer and add them onto the vector.
     *
     */
    public java.util.Vector filterMapSymbols(java.util.Vector mapSymbs, ManagedObject managedobject, MapAPI mapapi) throws NmsStorageException, UserTransactionException {
        
        if((managedobject instanceof Printer) == false) {
            return mapSymbs;
        }
        
        // A printer in any other category is left off the map; the cast relies on printers here
        // being OpManagerObject instances.
        if((managedobject instanceof Printer) && !((OpManagerObject) managedobject).getCategory().equals("Printer")){
           return mapSymbs;
        }
        
        Printer printer = (Printer) managedobject;
        try{
            MapSymbol symbol=createMapObject(managedobject);
            symbol.setMapName(mapName);
            symbol.setObjType(1);
            symbol.setMenuName("printermenu");

            symbol.setIconName("map_printer.png");
                        
            symbol.setUserProperty("statusInt", String.valueOf(printer.getStatusInt()));
            symbol.setUserProperty("consoleDisplayText", printer.getConsoleDispBufferText());
            symbol.setUserProperty("consoleLightString", printer.getUserProperty("consoleLightString"));
            
            // The symbol is appended only after all properties are set, so any exception above
            // leaves the vector without it and only logs the key.
            mapSymbs.addElement(symbol);
       } catch(Exception ex){
           OpManagerServerUtil.printErr("Exception in PrinterMapFilter when handling object : " + printer.getKey());
       }
       return mapSymbs;
   }

    /**
     * Uses the object key as name, object name and label. An unmanaged object gets the unknown
     * severity as its status and managed set to false, so its stored status never shows on the
     * map.
     */
    protected MapSymbol createMapObject(ManagedObject managedobject) {
        MapSymbol mapsymbol = new MapSymbol();
        String key = managedobject.getKey();
        mapsymbol.setName(key);
        mapsymbol.setObjName(key);
        mapsymbol.setLabel(key);
        mapsymbol.setObjType(1);
        if (managedobject.getManaged())
        {
            int status = managedobject.getStatus();
            mapsymbol.setParameter("status", String.valueOf(status));
            mapsymbol.setParameter("managed", "true");
        }
        else
        {
            int status = SeverityInfo.getInstance().getUnknown();
            mapsymbol.setParameter("status", String.valueOf(status));
            mapsymbol.setParameter("managed", "false");
        }
        
        return mapsymbol;
    }
}
