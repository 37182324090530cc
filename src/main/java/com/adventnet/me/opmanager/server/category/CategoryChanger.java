/*
 * Rebuilds a device's topology and map entries when its category changes. categoryChecker compares
 * the old and new objects, sets the router flag, adds or removes the router map entry, and then
 * calls a handler chosen by the new category's parent. Each family handler either turns a plain
 * OpManagerObject into a specialised subclass (switch, printer, UPS, domain controller) or turns a
 * specialised object back into a plain one. In both cases it collects the child names first,
 * deletes the old object, points the children back at the same name, and then adds the
 * replacement. Desktop and Server moves also move the status poll to the new category's policy.
 * All handlers share the API handles that the singleton fetches once when it is built.
 */
package com.adventnet.me.opmanager.server.category;

import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.businessview.BusinessViewRuntime;
import com.adventnet.me.opmanager.server.lan.ups.UPSUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.wmi.DCUtil;
import com.adventnet.me.opmanager.topodb.DCObject;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.topodb.UPSObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.mapdb.MapContainer;
import com.adventnet.nms.mapdb.MapGroup;
import com.adventnet.nms.mapdb.MapSymbol;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.snmp.beans.SnmpTarget;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import test.Printer;
import test.PrinterDiscoveryFilter;
import test.SwitchDiscoveryUtil;
import test.SwitchObject;

public class CategoryChanger
{
	/**
	 * Created lazily by getInstance; stays null until the first call.
	 */
	private static CategoryChanger handler = null;
        /**
         * The topology, event, map and poll handles are each looked up once in the constructor and
         * used by every handler afterwards.
         */
        private TopoAPI topoAPI     = null;
	private EventAPI eventAPI   = null;
        private MapAPI mapi        = null;
        /**
         * Names the map that holds router containers and router interface symbols; both
         * addRouterMap and the container deletions in categoryChecker use it.
         */
        private String routerMapName    = "Routers_Map.netmap";
	/**
	 * Lock used only while the singleton is being created.
	 */
	private static Object syncObj = new Object();
        private PollAPI pollAPI ;

	/**
	 * The first null check avoids locking once the instance exists. The second check, inside the
	 * lock, makes sure that two threads racing past the first check still create only one
	 * instance.
	 */
	public static CategoryChanger getInstance(){
		if(handler == null){
			synchronized(syncObj)
			{
				if(handler == null)
				{
					handler = new CategoryChanger();
				}
			}
		}
		return handler;
	}
	/**
	 * Private so that instances come only from getInstance; every later method relies on the
	 * handles set here.
	 */
	private CategoryChanger()
	{
                topoAPI = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
		eventAPI = (EventAPI) OpManagerServerUtil.getAPI("EventAPI");
                mapi = (MapAPI) OpManagerServerUtil.getAPI("MapAPI");
		pollAPI = (PollAPI)OpManagerServerUtil.getAPI("PollAPI");
	}
	/**
	 * Returns false when either argument is null, is not an OpManagerObject, or keeps its
	 * category. Returns true whenever the categories differ, even if a later step throws, because
	 * those exceptions are logged inside. The business view cache is filled before the equality
	 * test, so it runs even when nothing else changes.
	 */
	public boolean categoryChecker(ManagedObject oldObj ,ManagedObject newObj)
	{
                // Stays null outside the SP edition, and then the site and probe copy below is
                // skipped.
                Long siteID = null;
		if((oldObj!= null) && (newObj != null) && (oldObj instanceof OpManagerObject) && (newObj instanceof OpManagerObject))
		{
			// Properties.clone gives a separate table, so removing the community strings below
			// affects only these logging copies and not the objects themselves.
			Properties oldProps = (Properties)oldObj.getProperties().clone();
			Properties newProps = (Properties)newObj.getProperties().clone();
			oldProps.remove("community");
			oldProps.remove("writeCommunity");
			newProps.remove("community");
			newProps.remove("writeCommunity");
			OpManagerLogger.printLog(4,"Category change OLD MO: "+oldProps);
			OpManagerLogger.printLog(4,"Category change NEW MO : "+newProps);
			OpManagerObject oldOPMObj = (OpManagerObject)oldObj;
			OpManagerObject newOPMObj = (OpManagerObject)newObj;
			// equals is later called on oldCategory and on the parent category, so both are
			// expected to be non-null.
			String oldCategory = oldOPMObj.getCategory();
			String newCategory = newOPMObj.getCategory();
                        if(IT360Util.isSPEdition)
                        {
                             siteID = oldOPMObj.getSiteID();
                        }
			// The parent category, not the category itself, chooses the router branch and the
			// family handler below.
			String parentCategory = CategoryHandler.getInstance().getParentCategory(newCategory);
                        //Cache the business view symbol properties of the device
                        BusinessViewRuntime.getInstance().addBusinessViewSymbolsToCache(oldOPMObj,newCategory);
                        
                        // An unchanged category leaves the topology, maps and polls untouched.
                        if(oldCategory.equals(newCategory))
                        {
                            return false;
                        }
                        try
                        {
                            // Carries the old object's site over as both the site and probe id of
                            // the new object, so it stays attached to the same site.
                            if(siteID != null)
                            {
                                 newOPMObj.setSiteID(siteID);
                                 newOPMObj.setProbeID(siteID);
                            }
                            String name = newOPMObj.getName();
                            // The category and router flag are written to topology before any map
                            // work. If the new category is the parent "Router" itself, a container
                            // and interface symbols are added. If it is a category under Router,
                            // the router container is removed instead.
                            if(parentCategory.equals("Router")) {
                                newOPMObj.setIsRouter(true);
                                newOPMObj.setCategory(newCategory);
                                topoAPI.updateObject(newOPMObj,true,false);
                                if(newCategory.equals(parentCategory))
                                {
                                    addRouterMap(newOPMObj);
                                }
                                else
                                {
                                    // This delete has no local catch, so a failure jumps to the
                                    // outer catch and skips the family dispatch below.
                                    mapi.deleteContainer(routerMapName,name);
                                }
                            }
                            else
                            {
                                // The router container is removed only when the old category was
                                // literally "Router". Failures here and in the update are printed,
                                // and the dispatch still runs.
                                newOPMObj.setIsRouter(false);
                                if(oldCategory.equals("Router")) {
                                    try {
                                        mapi.deleteContainer(routerMapName,name);
                                    } catch(Exception excp) {
                                        System.err.println("Problem in deleting map container for the Device == "+ name);
                                        excp.printStackTrace();
                                    }
                                }
                                try {
                                    topoAPI.updateObject(newOPMObj,true,false);
                                } catch(Exception exc) {
                                     System.err.println("Problem in updating the object = "+newOPMObj.getName());
                                     exc.printStackTrace();
                                }
                            }
                            // Dispatches on the parent category. Any parent not named here, Router
                            // included, falls to the last branch.
                            if(parentCategory.equals("Switch") || parentCategory.equals("Wireless"))
                            {
                                   handleSwitch(parentCategory, oldCategory, newCategory, newOPMObj);
                            }
                            else if(parentCategory.equals("Printer"))
                            {
                                   handlePrinter(parentCategory, oldCategory, newCategory, newOPMObj);
                            }
                            else if(parentCategory.equals("UPS"))
                            {
                                   handleUPS(parentCategory, oldCategory, newCategory, newOPMObj);
                            }
                            else if(parentCategory.equals("DomainController"))
                            {
                                   handleDC(parentCategory, oldCategory, newCategory, newOPMObj);
                            }
                            else if(parentCategory.equals("Desktop") || parentCategory.equals("Server"))
                            {
                                   // revertSpecialised runs first, so a switch, printer, UPS or
                                   // domain controller object moving to Desktop or Server is
                                   // replaced by a plain object before its poll is moved.
                                   revertSpecialised(parentCategory, oldCategory, newCategory, newOPMObj);
                                   handleServerNDesktop(parentCategory, oldCategory, newCategory, newOPMObj);
                            }
                            else
                            {
                                 revertSpecialised(parentCategory, oldCategory, newCategory, newOPMObj);
                                 // oldOPMObj's router flag is passed because newOPMObj's flag was
                                 // already reset above.
                                 handleOPMObject(parentCategory, oldCategory, newCategory, newOPMObj, oldOPMObj.getIsRouter()); 
                            }
                        }
                        catch(Exception e)
                        {
                            // Exceptions from any handler end up here and do not change the true
                            // result.
                            OpManagerLogger.printErr(2,"Exception while processing Category change ",e);
                            e.printStackTrace();
                        }
			return true;
		}
		return false;		
	}
	/**
	 * Converts a specialised object leaving its family back to a plain OpManagerObject.
	 */
	private void revertSpecialised(String parentCategory, String oldCategory, String category, OpManagerObject obj)
	{
		// Exactly one handler runs, chosen by the object's runtime type. Callers pass a parent
		// outside that family, so each handler takes its branch that rebuilds the object as a
		// plain OpManagerObject.
		if(obj instanceof SwitchObject) handleSwitch(parentCategory, oldCategory, category, obj);
		else if(obj instanceof Printer) handlePrinter(parentCategory, oldCategory, category, obj);
		else if(obj instanceof UPSObject) handleUPS(parentCategory, oldCategory, category, obj);
		else if(obj instanceof DCObject) handleDC(parentCategory, oldCategory, category, obj);
	}
	/**
	 * Reads pollingPeriod from the nested CommonCriteria table. For example, "300" gives 300. A
	 * missing table, or a missing or non-numeric value, gives -1; a parse failure is printed
	 * first.
	 */
	private int getPollingInterval(Properties pObjectProps)
	{
		Properties commCrit =(Properties)pObjectProps.get("CommonCriteria");
		if(commCrit != null)
		{
			String pint = commCrit.getProperty("pollingPeriod");
                        try{
                            return Integer.parseInt(pint);
                        }catch(Exception xx) {
                            xx.printStackTrace();
                        }
		}
		return -1;
	}
	/**
	 * Looks only at the first CollectionCriteria entry. A missing vector, entry or Active value
	 * counts as enabled. Otherwise Boolean's string rule applies: "TRUE" gives true, while "1" or
	 * "yes" gives false.
	 */
	private boolean getPollingStatus(Properties pObjectProps)
	{
		Vector critVect = (Vector)pObjectProps.get("CollectionCriteria");
		if(critVect != null && critVect.size() > 0) {
			Properties collCrit = (Properties) critVect.elementAt(0);
			if(collCrit != null)
			{
				String pollEn = collCrit.getProperty("Active");
                                if(pollEn != null) {
                                    try{
                                        return new Boolean(pollEn).booleanValue();
                                    }catch(Exception xx) {
                                        xx.printStackTrace();
                                    }
                                } else {
                                    return true;
                                }
			}
		}
		return true;
	}
	/**
	 * Handles a move into Desktop or Server; the map and poll steps test the same parent names
	 * as the dispatcher.
	 */
	private void handleServerNDesktop(String parentCategory, String oldCategory, String category,OpManagerObject obj)
	{
                try
                {
                    // The switch container is removed only when the old category is exactly
                    // "Switches". A failure is printed and the poll move below still runs.
                    if( (parentCategory.equals("Desktop") || parentCategory.equals("Server"))  && oldCategory.equals("Switches"))
                    {
                        mapi.deleteContainer("Switches.netmap",obj.getName());
                    }
                 }
                catch(Exception ec)
                {
                    System.err.println("Exception is removing the map container for the Obj Name = "+obj.getName());
                    ec.printStackTrace();
                }
                //Move the status poll to the polling policy of the new category

                if((parentCategory.equals("Desktop") || parentCategory.equals("Server")) && (obj instanceof OpManagerObject))
                {
                    String objName = obj.getName();
                    // The status poll key is "stat", the trimmed device name and a fixed suffix,
                    // separated by tabs.
                    String key = "stat\t"+objName.trim()+"\t2.2.1.16";
                    PolledData pd = null;
                    try{
                           pd =  (PolledData)pollAPI.getPolledData(key);
                           // A device without that poll has nothing to move, so the method ends
                           // here.
                           if(pd == null) return;
                           String oldPolicyName = pd.getPolicyName();
                           String newPolicyName = CategoryHandler.getInstance().getPolicyName(category);
                           // Only a change of policy rewrites the poll. policyName is always set.
                           // period changes only when the new policy gives a parseable interval.
                           // active follows the policy's first collection criterion.
                           if(!oldPolicyName.equals(newPolicyName))
                           {
                                Properties props = pd.getProperties();
                                // Defaults used when the new policy has no polling properties; in
                                // that case only policyName changes.
                                int pollInterval = -1;
                                boolean pollStatus = true;
                                props.setProperty("policyName", newPolicyName);
                                Properties pollProps = OpManagerServerUtil.getPollingObjectProperties(newPolicyName);
                                if(pollProps != null)
                                {
                                   pollInterval = getPollingInterval(pollProps);
                                   if(pollInterval != -1) {
                                       props.setProperty("period",""+pollInterval);
                                   }
                                   pollStatus = getPollingStatus(pollProps);
                                   props.setProperty("active",String.valueOf(pollStatus));
                                }
                                // The edited properties are written back to the PolledData before
                                // modifyPoll stores it.
                                pd.setProperties(props);
                                pollAPI.modifyPoll(pd,false);
                           }
                    }catch(Exception exc){
                        exc.printStackTrace();
                    }
              }
        }
	/**
	 * Tests are made in order. A switch object whose old category equals its Switch or Wireless
	 * parent is removed from that family's map. A non-switch object is rebuilt as a switch. A
	 * switch leaving both families is rebuilt as a plain object. Otherwise a switch whose category
	 * is "Switch" is added to the switch map; for example, a switch under the Switch parent moving
	 * from "Wireless" to "Switch" reaches that last step.
	 */
	private void handleSwitch(String parentCategory,String oldCategory, String category,OpManagerObject obj)
      {
            try
            {
                        String name = obj.getName();
                        if(parentCategory.equals("Wireless") && (obj instanceof SwitchObject) && parentCategory.equals(oldCategory))
                        {
                              mapi.deleteContainer("Wireless_Map.netmap",obj.getName());
                        }
                        else if(parentCategory.equals("Switch") && (obj instanceof SwitchObject) && parentCategory.equals(oldCategory))
                        {
                             mapi.deleteContainer("Switches.netmap",obj.getName());
                        }
                        else if(!(obj instanceof SwitchObject))
                        {
                             // any object that is not yet a SwitchObject is recreated as one
                             SwitchObject switchObject = new SwitchObject();
                             // The old object's properties seed the replacement, minus name, which
                             // setName supplies.
                             Properties prop = obj.getProperties();
                             Properties crit = new Properties();
                             crit.setProperty("parentNode",obj.getName());
                             crit.setProperty("classname","SnmpInterface");
                             // Child interface names are collected before the old object is
                             // deleted, so the list reflects its current children.
                             Vector ifList = topoAPI.getObjectNamesWithProps(crit);
                             switchObject.setName(obj.getName());
                             prop.remove("name");
                             switchObject.setProperties(prop);
                             switchObject.setIsRouter(false);
                             switchObject.setCategory(category);
                             // The old object is removed before the replacement is added under the
                             // same name.
                             topoAPI.deleteObject(obj,false,false);
                             
                             // Each child interface is pointed back at the same name, so it
                             // belongs to the replacement. Names that no longer resolve are
                             // skipped.
                             for(int i=0;i<ifList.size();i++){
                                   SnmpInterface snmpIntf = (SnmpInterface)topoAPI.getByName((String)ifList.elementAt(i));
                                   if(snmpIntf!=null){
                                      snmpIntf.setParentNode(name);
                                      topoAPI.updateObject(snmpIntf,false,false);
                                   }
                             }               
                             topoAPI.addObject(switchObject);
                             SwitchDiscoveryUtil switchUtil = new SwitchDiscoveryUtil();
                             // The SNMP target takes host, port and community from the new object.
                             // Timeout and retries come from the discovery parameters; a missing
                             // or non-numeric value is printed, and the target keeps its own
                             // setting.
                             SnmpTarget target = new SnmpTarget();
                             target.setTargetHost(switchObject.getIpAddress());
                             target.setTargetPort(switchObject.getSnmpport());
                             target.setCommunity(switchObject.getCommunity());
                             try {
                                 target.setTimeout(Integer.parseInt(topoAPI.getDiscoveryParameters().getProperty("SNMP_TIMEOUT")));
                                 target.setRetries(Integer.parseInt(topoAPI.getDiscoveryParameters().getProperty("SNMP_RETRIES")));   
                             } catch (Exception e) {
                                e.printStackTrace();
                             }
                             target.setAttemptPartial(true);
                             // Here the switch is already in topology when its SNMP properties and
                             // port objects are filled in, unlike the UPS and printer paths, which
                             // query before adding.
                             switchUtil.queryAndSetPropertiesForSwitch(switchObject,target);
                             switchUtil.addPortObjects(switchObject,topoAPI,target);
                        }
                        else if(!parentCategory.equals("Switch") && !parentCategory.equals("Wireless") && (obj instanceof SwitchObject))
                        {
                             // Only a literal "Switch" old category removes the Switches.netmap
                             // container.
                             if(oldCategory.equals("Switch")) {
                                mapi.deleteContainer("Switches.netmap",obj.getName());
                             }
                             OpManagerObject newObject = new OpManagerObject();
                             Properties prop = obj.getProperties();
                             Properties crit = new Properties();
                             crit.setProperty("parentNode",obj.getName());
                             crit.setProperty("classname","SnmpInterface");
                             Vector ifList = topoAPI.getObjectNamesWithProps(crit);
                             // Switch-only fields are dropped so the plain object does not carry
                             // them.
                             prop.remove("name");
                             prop.remove("rootPort");
                             prop.remove("rootCost");
                             prop.remove("numPorts");
                             newObject.setName(name);
                             newObject.setProperties(prop);
                             newObject.setCategory(category);
                             // The router flag is set only when the category is literally
                             // "Router".
                             if(category.equals("Router"))
                             {
                                 newObject.setIsRouter(true);
                             }
                             else
                             {
                                 newObject.setIsRouter(false);
                             }
                             topoAPI.deleteObject(obj,false,false);
                             
                             for(int i=0;i<ifList.size();i++){
                                   SnmpInterface snmpIntf = (SnmpInterface)topoAPI.getByName((String)ifList.elementAt(i));
                                   if(snmpIntf!=null){
                                      snmpIntf.setParentNode(name);
                                      topoAPI.updateObject(snmpIntf,false,false);
                                   }
                             }               
                             topoAPI.addObject(newObject);              
                       }
                                else if(category.equals("Switch") && obj instanceof SwitchObject)
                                {
                                    addSwitchMap(obj);                        
                                }            
                             
                             
   		}  
		catch(Exception e)
		{
                    e.printStackTrace();
                    
		}
	}
   /**
    * Adds one container to Switches.netmap, labelled "key : sysDescr" (for example "sw1 : X"),
    * then a separate batch of port symbols. The SnmpNode cast requires obj to be one; any failure
    * is printed and no container is stored.
    */
   public void addSwitchMap(ManagedObject obj)
	{
                try{
                   String key = obj.getKey();
                   Vector mapSymbs = new Vector();
                   MapContainer mapcontainer = (MapContainer)createMapObject(obj,"Container");
                   mapcontainer.setMapName("Switches.netmap");
                   mapcontainer.setObjType(1);
                   mapcontainer.setTopology("$switch");
                   mapcontainer.setCurrentTopology("switch");
                   String sysDescr = ((SnmpNode)obj).getSysDescr();
                   mapcontainer.setParameter("label",(key+" : "+sysDescr));
                   mapcontainer.setParameter("iconName","map_switch.png");
                   mapSymbs.addElement(mapcontainer);
                   mapi.addObjects("com.adventnet.nms.mapdb.MapContainer",mapSymbs);
                   mapSymbs = new Vector();
                   addSwitchSymbols(obj,mapi,mapSymbs);
                   mapi.addObjects("com.adventnet.nms.mapdb.MapSymbol",mapSymbs);
                }catch(Exception ec){
                   ec.printStackTrace();
               }
	}
   /**
    * Builds one port symbol per SnmpInterface child of obj and appends it to mapSymbs. A failure
    * on any port stops the loop, but the symbols already added stay in mapSymbs.
    */
   public void addSwitchSymbols(ManagedObject obj, MapAPI api, Vector mapSymbs)throws Exception
	{                
                Properties match = new Properties();
                match.setProperty("parentNode",obj.getName());
                match.setProperty("classname","SnmpInterface");
                Vector portObjs = topoAPI.getObjectNamesWithProps(match);
                MapSymbol portSym;
                try{
                   if(portObjs !=null)
                   {
                      for (Enumeration enms = portObjs.elements() ; enms.hasMoreElements() ;)
                      {
                          String key = (String)enms.nextElement();
                          SnmpInterface pObj = (SnmpInterface)topoAPI.getByName(key);
                          portSym = getSwitchPortSymbol(pObj,obj.getName());
                          mapSymbs.addElement(portSym);
                      }
                   }
               }catch(Exception e)
               {
                    e.printStackTrace();
               }
	}
        /**
         * Maps the interface admin status to a rendering code: 1 gives "up", 2 gives "down", and
         * any other value gives "testing". The label is set from ifDescr only when one exists.
         */
        public MapSymbol getSwitchPortSymbol(SnmpInterface pObj, String switchName)
	{
		Properties p = new Properties();
		p.put("name",pObj.getName());
		if(pObj.getIfDescr() != null)
		{
                   p.put("label",pObj.getIfDescr());
		}
		p.put("ifIndex",String.valueOf(pObj.getIfIndex()));
		int status = pObj.getIfAdminStatus();
		String state="";
		if(status == 1)
		{
                  state = "up";
		}
		else if(status == 2)
		{
                  state = "down";
		}
		else
		{
                  state = "testing";
		}
		p.put("renderingCode",state);
		p.put("iconName","switchPort.png");
		p.put("objType",String.valueOf(1));
		p.put("menuName","switchportmenu");
		p.put("mapName","Switches.netmap");
                p.put("parentName",switchName);
		// createMapObject builds the base symbol from the interface, and p is applied to it
		// afterwards.
		MapSymbol portSymb = createMapObject(pObj,"Symbol");
		portSymb.setProperties(p);
		return portSymb;
	}
   	/**
   	 * "Group" gives a MapGroup, "Container" a MapContainer, and any other string a MapSymbol; the
   	 * casts require each of these to be a MapSymbol. Name, object name and label all come from the
   	 * object's key.
   	 */
   	private MapSymbol createMapObject(ManagedObject obj,String type)
	{
		Object o = null;
		if(type.equals("Group")) 
		{
			o = new MapGroup();
		}
		else if(type.equals("Container"))
		{
			o = new MapContainer();
		}
		else
		{
			o = new MapSymbol();
		}
		String objname = obj.getKey();
		((MapSymbol)o).setName(objname);
		((MapSymbol)o).setObjName(objname);
		((MapSymbol)o).setLabel(objname);
		// A managed object shows its own status. An unmanaged one shows the unknown severity and
		// managed=false.
		if(obj.getManaged() == true)
		{
			((MapSymbol)o).setParameter("status",String.valueOf(obj.getStatus()));	
			((MapSymbol)o).setParameter("managed","true");
		}
		else
		{
			int unknown = SeverityInfo.getInstance().getUnknown();
			((MapSymbol)o).setParameter("status",String.valueOf(unknown));	
			((MapSymbol)o).setParameter("managed","false"); 
		}
		return (MapSymbol)o;
	}
    /**
     * A UPS object whose old category is already UPS is left alone. A non-UPS object with a UPS
     * parent is rebuilt as a UPSObject. A UPS object leaving that parent is rebuilt as a plain
     * object with its UPS fields removed.
     */
    private void handleUPS(String parentCategory, String oldCategory,String category,OpManagerObject obj)
    {
            try
            {
                    String name = obj.getName();
                    if(parentCategory.equals("UPS") && (obj instanceof UPSObject) && parentCategory.equals(oldCategory))
                    {

                    }
                    else if(parentCategory.equals("UPS") && !(obj instanceof UPSObject)) {
                        UPSObject upsObject = new UPSObject ();
                        Properties prop = obj.getProperties();
                        Properties crit = new Properties();
                        crit.setProperty("parentNode",name);
                        // Only parentNode is matched here, so every child is collected and cast to
                        // IpAddress.
                        Vector ifList = topoAPI.getObjectNamesWithProps(crit);
                        upsObject.setName(obj.getName());
                        prop.remove("name");
                        upsObject.setProperties(prop);
                        upsObject.setCategory(category);
                        topoAPI.deleteObject(obj,false,false);
                        for(int i=0;i<ifList.size();i++){
                             IpAddress ipAddr = (IpAddress)topoAPI.getByName((String)ifList.elementAt(i));
                             if(ipAddr!=null){
                                  ipAddr.setParentNode(name);
                                  topoAPI.updateObject(ipAddr,false,false);
                             }   
                        }    
                        SnmpTarget target = new SnmpTarget();
                        target.setTargetHost(upsObject.getIpAddress());
                        target.setTargetPort(upsObject.getSnmpport());
                        target.setCommunity(upsObject.getCommunity());
                        try {                 
                               target.setTimeout(Integer.parseInt(topoAPI.getDiscoveryParameters().getProperty("SNMP_TIMEOUT")));
                               target.setRetries(Integer.parseInt(topoAPI.getDiscoveryParameters().getProperty("SNMP_RETRIES")));   
                        } catch (Exception e) {
                               e.printStackTrace();
                        }
                        target.setAttemptPartial(true);         
                        // The UPS is queried over SNMP before it is added to topology.
                        new UPSUtil().queryAndSetPropertiesForUPS(upsObject,target);
                        topoAPI.addObject(upsObject);  
                    } 
                    else if(!parentCategory.equals("UPS") && obj instanceof UPSObject){
                        OpManagerObject newObject = new OpManagerObject ();
                        Properties prop = obj.getProperties();
                        Properties crit = new Properties();
                        crit.setProperty("parentNode",obj.getName());
                        Vector ifList = topoAPI.getObjectNamesWithProps(crit);
                        prop.remove("name");
                        prop.remove("model");
                        prop.remove("linkStatus");
                        prop.remove("batteryStatus");
                        prop.remove("batteryHealth");
                        prop.remove("runtimeRemaining");
                        prop.remove("lastSelfTestResult");
                        prop.remove("outputVolts");
                        prop.remove("outputCurrent");
                        prop.remove("lastSelfTestDate");
                        newObject.setName(name);
                        newObject.setProperties(prop);
                        newObject.setCategory(category);
                        newObject.setIsRouter(false);
                        topoAPI.deleteObject(obj,false,false);
                        for(int i=0;i<ifList.size();i++){
                            IpAddress ipAddr = (IpAddress)topoAPI.getByName((String)ifList.elementAt(i));
                            if(ipAddr!=null){
                                  ipAddr.setParentNode(name);
                                  topoAPI.updateObject(ipAddr,false,false);
                            }   
                        }               
                        topoAPI.addObject(newObject);                                                   
                    }                    
            }
           catch(Exception e)
            {
                e.printStackTrace();
            }
    }
    /**
     * Runs only when the device's status equals the severity one step before clear in the
     * iterator's order. It then raises an "active" event and sets each discovered service that has
     * that same status to clear.
     */
    private void handleOPMObject(String parentCategory, String oldCategory, String category,OpManagerObject obj, boolean isRouter)
    {
         try
         {            
            String name = obj.getName();
            String displayName = obj.getDisplayName();
            if(!parentCategory.equals("Server"))
            {
                   int severity = obj.getStatus();
                     SeverityIterator iterator = SeverityInfo.getInstance().getIterator();
                     iterator.moveToClear();
                     // The severity just before clear is the one the code treats as warning.
                     int warningSeverity = iterator.getPrevious();
                     if(severity == warningSeverity)
                     {
                             generateEvent(name,displayName,category);
                             Vector serVect = OpManagerServerUtil.getDiscoveredServiceObjects(name);
                             Enumeration e = serVect.elements();
                             while(e.hasMoreElements())
                             {
                                 InetService ser = (InetService)e.nextElement();
                                 if(ser.getStatus() == severity)
                                 {
                                     // The iterator is moved back to clear before each read, so
                                     // getCurrent returns the clear severity whatever moves came
                                     // before.
                                     iterator.moveToClear();
                                     topoAPI.updateStatus(ser.getName(),iterator.getCurrent());
                                 }
                             }
                     }
            }
         }
         catch(Exception e) {
             e.printStackTrace();
         }
    
    }
    
    /**
     * A printer whose old category equals its Printer parent loses its Printers.netmap symbol. A
     * printer with category "Printer" and a different old category is left alone. A non-printer is
     * rebuilt as a Printer, and a printer leaving the parent is rebuilt as a plain object.
     */
    private void handlePrinter(String parentCategory, String oldCategory,String category,OpManagerObject obj)
    {
            try
            {
                 String name = obj.getName();
                 if(parentCategory.equals("Printer") && (obj instanceof Printer) && parentCategory.equals(oldCategory))
                 {
                      mapi.deleteSymbol("Printers.netmap",obj.getKey());
                 }
                 else if(parentCategory.equals("Printer")&& (obj instanceof Printer) && category.equals("Printer")) {

                 }
                 else if(parentCategory.equals("Printer") && !(obj instanceof Printer)) {
                         Printer printerObject = new Printer ();
                         Properties prop = obj.getProperties();
                         Properties crit = new Properties();
                         crit.setProperty("parentNode",name);
                         Vector ifList = topoAPI.getObjectNamesWithProps(crit);
                         printerObject.setName(obj.getName());
                         prop.remove("name");
                         printerObject.setProperties(prop);
                         printerObject.setCategory(category);
                         topoAPI.deleteObject(obj,false,false);
                          for(int i=0;i<ifList.size();i++){
                                IpAddress ipAddr = (IpAddress)topoAPI.getByName((String)ifList.elementAt(i));
                                if(ipAddr!=null){
                                  ipAddr.setParentNode(name);
                                  topoAPI.updateObject(ipAddr,false,false);
                                }   
                          }    
                         SnmpTarget target = new SnmpTarget();
                         target.setTargetHost(printerObject.getIpAddress());
                         target.setTargetPort(printerObject.getSnmpport());
                         target.setCommunity(printerObject.getCommunity());
                         try {                 
                                target.setTimeout(Integer.parseInt(topoAPI.getDiscoveryParameters().getProperty("SNMP_TIMEOUT")));
                                target.setRetries(Integer.parseInt(topoAPI.getDiscoveryParameters().getProperty("SNMP_RETRIES")));   
                         } catch (Exception e) {
                                 e.printStackTrace();
                         }
                         target.setAttemptPartial(true);         
                         // Printer properties are queried over SNMP before the object is added to
                         // topology.
                         PrinterDiscoveryFilter.getInstance().queryAndSetPropertiesForPrinter(printerObject,target);
                          
                         topoAPI.addObject(printerObject);        
                        }                
                  else if(!parentCategory.equals("Printer") && obj instanceof Printer){
                         OpManagerObject newObject = new OpManagerObject ();
                         Properties prop = obj.getProperties();
                         Properties crit = new Properties();
                         crit.setProperty("parentNode",name);
                         Vector ifList = topoAPI.getObjectNamesWithProps(crit);
                         prop.remove("name");
                         prop.remove("deviceStatus");
                         prop.remove("printerStatus");
                         prop.remove("printerDetectedErrStatus");
                         prop.remove("consoleDispBufferText");
                         newObject.setName(name);
                         newObject.setProperties(prop);
                         newObject.setCategory(category);
                         newObject.setIsRouter(false);
                         topoAPI.deleteObject(obj,false,false);
                         for(int i=0;i<ifList.size();i++){
                              IpAddress ipAddr = (IpAddress)topoAPI.getByName((String)ifList.elementAt(i));
                              if(ipAddr!=null){
                                 ipAddr.setParentNode(name);
                                 topoAPI.updateObject(ipAddr,false,false);
                              }
                         }               
                         topoAPI.addObject(newObject);                                                   
                  } 
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
    }
	/**
	 * The event id is the current total event count plus one. The entity is the source with
	 * "_Poll" appended: source "host1" gives "host1_Poll". Failures are logged and printed, and no
	 * event is added.
	 */
	private void generateEvent(String source,String displayName,String categoryValue)
	{
		
		OpManagerLogger.printLog(4,"generateEvent method is called--->");
		try
		{
			InputEvent evt = new InputEvent();
			int id = eventAPI.getTotalEventCount();
			id++;
			evt.setId(id);
			evt.setSource(source);
			evt.setEntity(source+"_Poll");
			evt.setCategory(categoryValue);
			evt.setTime(System.currentTimeMillis());
			evt.setText("Device Active and Responding");
			evt.setSeverity(5);
			evt.setUserProperty("displayName",displayName);
			eventAPI.addEvent(evt);
			
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(2,"Exception while getting event API handle ",e);
			e.printStackTrace();
		}
	}
        /**
         * The container batch is stored before the interface symbol batch, mirroring addSwitchMap.
         * Any failure is printed and stops the remaining steps.
         */
        public void addRouterMap(Node obj) {
        try {
            Vector mapSymbs = new Vector();
            addRouterContainer(obj, mapi, mapSymbs);
            mapi.addObjects("com.adventnet.nms.mapdb.MapContainer", mapSymbs);

            mapSymbs = new Vector();
            addRouterIfSymbols(obj, mapi, mapSymbs);
            mapi.addObjects("com.adventnet.nms.mapdb.MapSymbol", mapSymbs);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the router container from the device's own properties and appends it to mapSymbs
     * without storing it.
     */
    public void addRouterContainer(Node obj, MapAPI api, Vector mapSymbs ) throws Exception {
        Properties containerProp = new Properties();

        MapContainer routerMapContainer = new MapContainer();

        fillRouterContainerProps(containerProp,obj.getProperties());
        
        routerMapContainer.setProperties(containerProp);

        mapSymbs.addElement(routerMapContainer);

    }
    
    private void fillRouterContainerProps(Properties containerProp, Properties moProps) {
        containerProp.put("name", moProps.getProperty("name"));
        containerProp.put("label", moProps.getProperty("displayName") + "&" + moProps.getProperty("ipAddress"));
        containerProp.put("objName", moProps.getProperty("name"));
        containerProp.put("menuName", "routermenu");
        containerProp.put("topology", "$router");
        containerProp.put("currentTopology", "router");
        containerProp.put("iconName", "map_router.png");
        containerProp.put("mapName", this.routerMapName);
    }

    /**
     * Matches only on parentNode, so IpAddress children that are not SnmpInterface objects, and
     * names that no longer resolve, get no symbol. Errors are printed here and not rethrown.
     */
    public void addRouterIfSymbols(Node obj, MapAPI api, Vector mapSymbs) throws Exception {
        Properties matchCriteria = new Properties();
        matchCriteria.put("parentNode", obj.getName());
        try {
            Vector interfaceObjects = topoAPI.getObjectNamesWithProps(matchCriteria);
            Enumeration en = interfaceObjects.elements();
            while (en.hasMoreElements()) {
                String ipaddr = (String) en.nextElement();
                IpAddress ipObj = (IpAddress) topoAPI.getByName(ipaddr);
                if (ipObj != null) {
                    if ((Object) ipObj instanceof SnmpInterface) {
                        String routerName = obj.getName();
                        MapSymbol interfaceMapSymbol = getRouterIfSymbol((SnmpInterface)(Object)ipObj, routerName);
                        mapSymbs.addElement(interfaceMapSymbol);
                    }

                }
            }
        } catch (Exception e) {
            System.err.println("In OpManagerRouterMapFilter :: Exception while adding interface symbols ::: " + e);
            e.printStackTrace();
        }
    }

     /**
      * The label is ifDescr unless that is null or the interface has been renamed (its name
      * differs from its display name); then the display name is used. The trimmed label picks the
      * icon: "Serial0/0" gives router_db9.png, anything else router_rj45.png.
      */
     public MapSymbol getRouterIfSymbol(SnmpInterface infObj, String routerName) {
        String label = "";
        String iconName = "";
        label = infObj.getIfDescr();
        if ((label == null) || (!infObj.getName().equals(infObj.getDisplayName()))) {
            label = infObj.getDisplayName();
        }
        label = label.trim();
        if (label.startsWith("Serial") || label.startsWith("serial")) {
            iconName = "router_db9.png";
        } else {
            iconName = "router_rj45.png";
        }

        // Repeats the renamed-interface rule, so a renamed interface always shows its display
        // name.
        if (!infObj.getName().equals(infObj.getDisplayName())) {
            label = infObj.getDisplayName();
        }
        String ipaddr = infObj.getName();
        Properties p = new Properties();
        p.put("name", ipaddr);
        p.put("label", label);
        p.put("objName", ipaddr);
        p.put("objType", String.valueOf(1));
        p.put("parentName",routerName);
        p.put("iconName", iconName);
        p.put("ifIndex",String.valueOf(infObj.getIfIndex()));
        p.put("menuName", "routerifmenu");
        p.put("mapName", this.routerMapName);

        MapSymbol interfaceMapSymbol = new MapSymbol();
        interfaceMapSymbol.setProperties(p);
        return interfaceMapSymbol;
    }
    /**
     * Returns at once for a domain controller object whose old category equals its parent. A plain
     * object with the DomainController parent is rebuilt as a DCObject, and a DCObject leaving
     * that parent is rebuilt as a plain object; both replacements start at the clear severity.
     */
    private void handleDC(String parentCategory, String oldCategory, String category, OpManagerObject obj)
    {
        try
        {
            String name = obj.getName();
            if(parentCategory.equals("DomainController") && (obj instanceof DCObject) && parentCategory.equals(oldCategory))
            {
                return;
            }
            if(parentCategory.equals("DomainController") && !(obj instanceof DCObject)) { 
                String objName = obj.getName();
                // These properties are read before the delete and edited afterwards to seed the
                // DCObject.
                Properties objProp = obj.getProperties();
                Properties crit = new Properties();
                crit.setProperty("parentNode",name);
                Vector ifList = topoAPI.getObjectNamesWithProps(crit);
                topoAPI.deleteObject(obj,false,false);
                for(int i=0;i<ifList.size();i++){
                    IpAddress ipAddr = (IpAddress)topoAPI.getByName((String)ifList.elementAt(i));
                    if(ipAddr!=null){
                      ipAddr.setParentNode(objName);
                      topoAPI.updateObject(ipAddr,false,false);
                     }   
                }    
                DCObject dcObj = new DCObject();
                objProp.remove("name");
                // classname is replaced by setClassname below. Status polling is turned off and a
                // user tester and poller class are set instead.
                objProp.remove("classname");
                objProp.put("statusPollEnabled","false");
                objProp.put("tester","usertest");
                objProp.setProperty("uClass","com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
                objProp.setProperty("status",OpManagerUtil.getInstance().getClearSeverity()+"");
                dcObj.setName(objName);
                dcObj.setProperties(objProp);
                dcObj.setClassname("com.adventnet.me.opmanager.topodb.DCObject");
                dcObj.setCategory(category);
                String osName = System.getProperty("os.name");
                System.out.println("Os Name = "+osName);
                // AD services and domain controller properties are added only when the server's
                // os.name contains "windows", ignoring case.
                if(osName.toLowerCase().indexOf("windows")!=-1){
                   DCUtil dcUtil = new DCUtil();
                   dcUtil.addADServices(objName);
                   dcUtil.queryAndSetPropertiesForDC(dcObj);
                }
                // An add failure is printed here, after the old object has already been deleted.
                try{
                    topoAPI.addObject(dcObj);
                }catch(Exception ec)
                {
                    ec.printStackTrace();
                }
            }
            else if(!parentCategory.equals("DomainController") && obj instanceof DCObject){
                OpManagerObject newObject = new OpManagerObject ();
                Properties matchCriteria = new Properties();
                matchCriteria.put("parentNode",obj.getName());
                Vector ifList = topoAPI.getObjectNamesWithProps(matchCriteria);
                // The domain controller fields are removed before the properties seed the plain
                // object.
                Properties prop = obj.getProperties();
                prop.remove("name");
                prop.remove("pdcEmulator");
                prop.remove("ridMaster");
                prop.remove("schemaMaster");
                prop.remove("domainNamingMaster");
                prop.remove("infrastructureMaster");
                prop.remove("servicePack");
                prop.remove("versionNumber");
                prop.remove("adStoreDrive");
                newObject.setName(name);
                prop.setProperty("status",OpManagerUtil.getInstance().getClearSeverity()+"");
                newObject.setProperties(prop);
                newObject.setCategory(category);
                newObject.setIsRouter(false);
                topoAPI.deleteObject(obj,false,false);
                for(int i=0;i<ifList.size();i++){
                    IpAddress ipAddr = (IpAddress)topoAPI.getByName((String)ifList.elementAt(i));
                    if(ipAddr!=null){
                       ipAddr.setParentNode(name);
                       topoAPI.updateObject(ipAddr,false,false);
                    }   
                }               
                topoAPI.addObject(newObject);                                                   
            }
        }catch(Exception e)
        {
           e.printStackTrace();
        }
    }
}
