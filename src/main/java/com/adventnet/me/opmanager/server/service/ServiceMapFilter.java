/*
 * Places server devices and their services on the servers map. A device of category Server becomes
 * a container, and each service on it becomes a symbol inside that container. filterMapSymbols
 * handles objects as they reach the map filter, and update keeps the container in step with a
 * device's category. Both use addServerAsContainer to build the container and its child symbols.
 * Every symbol and container is written to the map named by mapName.
 */
package com.adventnet.me.opmanager.server.service;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.PropertyUpdateMapFilter;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.mapdb.ExtendedMapFilter;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.mapdb.MapContainer;
import com.adventnet.nms.mapdb.MapSymbol;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ServiceMapFilter implements ExtendedMapFilter
{
	/**
	 * update looks entries up with the key object name + tab + this map name, so renaming it
	 * changes both where entries are added and how they are found.
	 */
	protected String mapName = "Servers_Map.netmap";
	protected String treeIconFileName = "./images/tree_servers.png";
	protected String parentMapKey= "SmartView";
	protected int index=0;

        /**
         * Returns the incoming vector unchanged in every branch; entries for this map are added
         * directly through mApi instead of being appended to the vector.
         */
        public Vector filterMapSymbols(Vector mapSymbs, ManagedObject mo, MapAPI mApi) throws NmsStorageException, UserTransactionException {
            if(mo instanceof InetService){
            //Add only service to map
                try{
                    InetService is=(InetService) mo;
                    MapSymbol mapSymb = new MapSymbol();
                    mapSymb.setName(mo.getName());
                    mapSymb.setObjName(mo.getName());
                    mapSymb.setMapName(mapName);
                    mapSymb.setMenuName("suppressdblclick");
                    // The service's target name is used as parent so the symbol nests inside that
                    // device's container, which addServerAsContainer names after the device.
                    String parentName=is.getTargetName();
                    mapSymb.setParentName(parentName);
                    mApi.addSymbol(mapName, mapSymb.getProperties());
                } catch(Exception e){ System.err.println("Exception while getting value in Service map filter"+mo.getName());}
            }else if(mo instanceof OpManagerObject)
            {
                OpManagerObject empObj=(OpManagerObject)mo;
                String categoty  = empObj.getCategory();
                // Devices of any other category are kept off this map, though mapSymbs still
                // passes through.
                if(!categoty.equals("Server")) return mapSymbs;
                addServerAsContainer(empObj,mApi);
            }
            return mapSymbs;
        }


        public void update(String type, ManagedObject mo, MapAPI mApi) {
            try{
                if(mo instanceof OpManagerObject){
                    OpManagerObject empObj=(OpManagerObject)mo;
                    String categoty  = empObj.getCategory();                    
                // The key is name, a tab, then the map name, matching how addServerAsContainer
                // registers the container. Any non-Server device with an entry has its container
                // deleted.
                Object obj = mApi.getObject(empObj.getName()+"\t"+mapName);
                    if(!categoty.equals("Server")){
                        if(obj!=null){
                            MapSymbol symb =(MapSymbol) obj;
                             mApi.deleteContainer(symb.getMapKey(),symb.getName());
                        }
                        return;
                    }
                
                    // A Server device with no entry yet, such as one whose category has just
                    // become Server, is added with its services.
                    if(obj==null)
                    {
                        addServerAsContainer(empObj,mApi);
                        return;
                    }
                    // An existing container is left unchanged, and an entry that is a plain symbol
                    // is only logged.
                    if(obj instanceof MapContainer)
                    {
                        //After Service are added as symbols
                    }
                    else if(obj instanceof MapSymbol)
                    {
                        OpManagerLogger.printLog(4, " ######## Handle this also in Service Map Filter #########");
                    }
                }
            }catch(Exception e){ System.err.println("Exception while updating map symbols in Service Map filter for "+mo.getProperties());}
	}
        /**
         * Builds a container named after the device, lets PropertyUpdateMapFilter adjust its
         * properties, then adds one child symbol per listed service. The child symbols are added
         * only when the container was accepted.
         */
        public void addServerAsContainer(OpManagerObject empObj,MapAPI mApi)
        {
            String moName=empObj.getName();
            try{
                MapContainer mapcontainer = new MapContainer();
                mapcontainer.setName(moName);
                mapcontainer.setObjName(moName);
                mapcontainer.setMapName(mapName);
                mapcontainer.setObjType(1);
                mapcontainer.setTopology("$service");
                mapcontainer.setCurrentTopology("service");
                Properties updatedProps=PropertyUpdateMapFilter.getInstance().updateProps(mapcontainer.getProperties(),true,empObj);
                mapcontainer.setProperties(updatedProps);
                if(mApi.addContainer(mapName, mapcontainer.getProperties()))
                {
                    String service=null;
                    try{
                        TopoAPI tApi=(TopoAPI)NmsUtil.getAPI("TopoAPI");
                        // The service list is a space-separated string of service types. For
                        // example, "HTTP SMTP" gives two lookups, one per type, each paired with
                        // this device's name.
                        String serList = empObj.getServiceList();
                        if (serList != null && !serList.trim().equals("")) {
                            StringTokenizer serToks = new StringTokenizer(serList, " ");
                            while(serToks.hasMoreTokens()){
                                service = serToks.nextToken();
                                MapSymbol mapSymb = new MapSymbol();

                                Properties matProps = new Properties();
				matProps.setProperty("targetName", moName);
				matProps.setProperty("type", service);
                                // Matches topology objects whose targetName is this device and
                                // whose type is the service; only the first name returned is used
                                // for the symbol.
                                Vector moNames = tApi.getObjectNamesWithProps(matProps);
                                if (moNames != null && moNames.size() >= 1) {
                                    mapSymb.setName(moNames.elementAt(0).toString());
                                    mapSymb.setObjName(moNames.elementAt(0).toString());
                                }else{
                                    OpManagerLogger.printLog(4, "#### DANGER. HANDLE IT IN Service Map Filter");
                                }
                                mapSymb.setMapName(mapName);
                                mapSymb.setMenuName("suppressdblclick");
                                mapSymb.setParentName(empObj.getName());
                                // Each symbol's parent is the device name, which places it inside
                                // the container added above.
                                mApi.addSymbol(mapName, mapSymb.getProperties());

                            }
                        }
                        
                    }catch(Exception e){ System.err.println("Exception while addding the service "+service+" in Server map container "+empObj.getName());}
                }else{
                    // When addContainer returns false, no service symbols are added for this
                    // device.
                    OpManagerLogger.printLog(4,mapcontainer.getName()+" not added #####");
                }
            } catch(Exception e){ System.err.println("Exception while adding server for "+moName);}
        }
}
