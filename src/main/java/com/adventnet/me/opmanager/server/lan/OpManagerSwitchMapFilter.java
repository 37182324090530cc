/*
 * Decides which topology objects appear on the switches map and with which symbols. For an
 * SnmpInterface, filterMapSymbols looks up the parent node through TopoAPI and adds the port
 * symbol built by CategoryChanger, but only when that parent exists with category "Switch".
 * Network objects are passed through. A SwitchObject in the "Switch" category gets a container
 * symbol, followed by whatever symbols CategoryChanger adds. Every other object leaves the vector
 * unchanged, and the vector passed in is always the one returned.
 */
package com.adventnet.me.opmanager.server.lan;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.category.CategoryChanger;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.mapdb.MapContainer;
import com.adventnet.nms.mapdb.MapFilter;
import com.adventnet.nms.mapdb.MapGroup;
import com.adventnet.nms.mapdb.MapSymbol;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Network;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;
import java.util.Vector;

import test.SwitchObject;

/**
 * Map filter that places switches and the interfaces of switches on the switches map.
 */
public class OpManagerSwitchMapFilter implements MapFilter {
    
    /**
     * Set again from NmsUtil for every interface passed to filterMapSymbols, and also by
     * getTopoAPI.
     */
    TopoAPI topoapi = null;
    String switchMap = "Switches.netmap";
    protected String parentMapKey = "SmartView";
    protected String treeIconFileName = "./images/tree_switches.png";
    
    public Vector filterMapSymbols(Vector mapSymbs, ManagedObject obj, MapAPI api) throws NmsStorageException, UserTransactionException {
        if (obj instanceof SnmpInterface) {
						String mapName = switchMap;
						String ownerName = "NULL";
						Properties objProps = obj.getProperties();
						String parent = objProps.getProperty("parentNode");
                        topoapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
						String category = null;
						try{
							// An interface whose parent node is missing, or has no category or one
							// other than Switch, is skipped.
							if(topoapi.isManagedObjectPresent(parent)){
								ManagedObject dummyMO = topoapi.getByName(parent);
								Properties parentProps = dummyMO.getProperties();
								category = parentProps.getProperty("category");
								if(category == null || !category.equals("Switch")){
			    					return mapSymbs;
								}
							}
        					else{
								return mapSymbs;
							}
						}catch(Exception e){
							e.printStackTrace();
						}
            MapSymbol symbol = CategoryChanger.getInstance().getSwitchPortSymbol((SnmpInterface) obj , objProps.getProperty("parentNode"));
            mapSymbs.addElement(symbol);
            return mapSymbs;
        }
        
		if (obj instanceof Network) {
            return mapSymbs;
        }
        
        if (obj instanceof SwitchObject && ((OpManagerObject) obj).getCategory().equals("Switch")) {
            try {
	                String objName = obj.getKey();
    	            // The Container type makes createMapObject return a MapContainer, so this cast
    	            // holds.
    	            MapContainer mapcontainer = (MapContainer) createMapObject(obj, "Container");
        	        mapcontainer.setMapName(switchMap);
            	    mapcontainer.setObjType(1);
                	mapcontainer.setTopology("$switch");
	                mapcontainer.setCurrentTopology("switch");
        
    	            String sysDescr = ((SnmpNode)obj).getSysDescr();
        	        // The label joins key and system description; for example, key sw1 with
        	        // description d gives "sw1 : d".
        	        mapcontainer.setParameter("label", objName + " : " + sysDescr);
            	    mapcontainer.setParameter("iconName", "map_switch.png");                
	                mapSymbs.addElement(mapcontainer);
                	// The container is added first, so if CategoryChanger then throws, the
                	// container stays in the vector and the error is logged.
                	CategoryChanger.getInstance().addSwitchSymbols(obj , api , mapSymbs);
            } catch (Exception ee) {
                OpManagerServerUtil.printErr("Exception in OpManagerSwitchMapFilter while processing notification for Switch ");
                OpManagerServerUtil.printException(ee);
            }
        }
        
        return mapSymbs;
    }
    
	/**
	 * Chooses the symbol class from the type string, with any type other than Group or Container
	 * giving a plain MapSymbol. It then fills the shared name, label, status and managed fields.
	 */
	private MapSymbol createMapObject(ManagedObject obj, String type){
                
        Object mapObj;
        
        if (type.equals("Group")) {
           mapObj = new MapGroup();
        }
        else if (type.equals("Container")) {
           mapObj = new MapContainer();
        }
        else {
            mapObj = new MapSymbol();
        }
    
        String objname = obj.getKey();
        ((MapSymbol)mapObj).setName(objname);
        ((MapSymbol)mapObj).setObjName(objname);
        ((MapSymbol)mapObj).setLabel(objname);
        
        //
        // Severity Info should always be set. If the object is not managed, 
        // severity will be unknown.
        //
        if(obj.getManaged())
        {
            int status= obj.getStatus();
            ((MapSymbol)mapObj).setParameter("status",String.valueOf(status));
            ((MapSymbol)mapObj).setParameter("managed","true");
        }
        else
        {
            int status= SeverityInfo.getInstance().getUnknown();
            ((MapSymbol)mapObj).setParameter("status",String.valueOf(status));
            ((MapSymbol)mapObj).setParameter("managed","false");
        }
        return (MapSymbol)mapObj;
    }
    
    /**
     * Polls NmsUtil every 200 ms until TopoAPI is returned. An exception such as an interrupted
     * sleep ends the wait, logs it, and may leave the field still null.
     */
    private void getTopoAPI(){
        try{
            topoapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            while (topoapi == null)
            {
                Thread.sleep(200);
                topoapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            }
        }
        catch(Exception exc)
        {
            OpManagerServerUtil.printErr("Exception while trying to get TopoAPI in SwitchMapFilter"+exc);
        }
    }
    
}
