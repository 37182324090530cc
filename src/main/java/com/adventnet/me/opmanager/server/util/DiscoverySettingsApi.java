/*
 * Wraps the topology API in a lazily created singleton that manages discovery settings and
 * devices. It adds and removes address ranges and networks, and sets discovery parameters. It adds
 * devices by starting a deep discovery and polling until it finishes or times out, deletes objects
 * on a thread pool, and rediscovers objects. Before the addDevice overloads that take a master map
 * discover anything, they check the license count and ask isItDNSName whether the name already
 * maps to a known device; if it does, they report why instead of discovering. The static topoAPI
 * reference is set by the private constructor, so getHandle must run before the instance methods
 * that use it.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.discovery.InventoryCollection;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.businessview.BusinessViewRuntime;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.NmapObject;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.fe.common.ModuleNotInitializedException;
import com.adventnet.nms.fe.topo.TopoFE;
import com.adventnet.nms.fe.topo.TopoSessionBean;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.topodb.AnalyzeUser;
import com.adventnet.nms.topodb.DeepDiscovery;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Network;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoDB;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.WatchUtil;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class DiscoverySettingsApi
{

   /**
    * Singleton created on the first getHandle call; this and the other static fields below are
    * shared by every caller.
    */
   private static DiscoverySettingsApi discoveryApi = null ;
   /**
    * Topology API used by almost every method; set by the constructor and fetched again by
    * checkLicenseCnt and by the addDevice overload that takes a device type.
    */
   private static TopoAPI topoAPI = null;
   /**
    * Cached by getTopoSession after its first successful lookup.
    */
   private static TopoSessionBean topoSession = null ;
   /**
    * Upper bound in milliseconds on how long the five-argument addDevice waits for deep discovery:
    * 90000 is 90 seconds, which getHandle lowers to 60 seconds when IT360Util.isIT360 is set at
    * creation.
    */
   private static Long timeOutVal = 90000L;

   /**
    * Status codes returned by deleteObject; BEING_PROCESSED means the deletions were handed to
    * worker threads, not that they finished.
    */
   public final static int SUCCESS           = 1;
   public final static int BEING_PROCESSED   = 2;
   public final static int UNAUTHORIZED      = 3;
   public final static int NOT_INITIALIZED   = 4;
   public final static int INSUFFICIENT_INPUT= 5;
   public final static int FAILURE           = 6;


   private DiscoverySettingsApi()
   {
    // Fetches the API only when it is still unset, so a reference set earlier is kept.
    if( topoAPI == null )
       {
        topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
       }
      }

   /**
    * Synchronized so that concurrent first calls create a single instance; the timeout is adjusted
    * only when that instance is created.
    */
   public static synchronized DiscoverySettingsApi getHandle()
   {
   if ( discoveryApi == null)
       {
        discoveryApi = new DiscoverySettingsApi();
        if(IT360Util.isIT360){
          timeOutVal = 60000L;
        }
       }

    return discoveryApi;
   }



    /**
     * Passes the properties straight to the topology API and returns its answer; any failure is
     * rethrown unchecked, with the properties in the message.
     */
    public boolean setRediscovery(Properties rediscProps )
    {
      try
        {
            boolean result = topoAPI.setDiscoveryParameters(rediscProps);
            return result;
        }
      catch(Exception e)
          {
              throw new RuntimeException("Exception occured while trying to set Rediscovery value :::"+rediscProps,e);
          }
   }



   /**
    * Each element must be a Properties with netmask, startIp and endIp keys; a null vector does
    * nothing and still returns true.
    */
   public boolean deleteIPRange(Vector ipRange)
   {
       try
       {
           if( ipRange != null )
            {
                for(int i=0;i<ipRange.size();i++)
                {
                Properties prop = (Properties)ipRange.elementAt(i);
                String netmask = (String)prop.get("netmask");
                String startIp = (String)prop.get("startIp");
                String endIp = (String)prop.get("endIp");
                // The parent network key is derived from the start address and the mask, and the
                // same key is then used to delete that network with everything under it.
                String parentNet = WatchUtil.getNetAddr(startIp, netmask);
                // Removes the range first and then deletes the parent network; the first failure
                // stops the loop and is rethrown, so later ranges in the vector are left
                // untouched.
                topoAPI.removeAddressRangeToDiscover(startIp,endIp,parentNet,netmask);
                topoAPI.deleteObjectAndSubElements(parentNet);
               }

            }
        }
       catch(Exception e)
       {
         throw new RuntimeException("Exception occured while trying to delete ipranges  :::"+ipRange,e);
       }
     return true;
   }



   /**
    * Keys are network IDs and values are Properties with Netmask, StartIP and EndIP, spelled
    * differently from the keys deleteIPRange reads; a null table is a no-op that returns true.
    */
   public boolean addIPrange(Hashtable networkRange)
   {
     try
     {
         if ( networkRange != null )
          {
            // Ranges are registered in the table's enumeration order, and the first failure stops
            // the rest and is rethrown.
            Enumeration keys = networkRange.keys();
           while(keys.hasMoreElements())
           {
           String networkID = (String)keys.nextElement();
           Properties nwProps = (Properties)networkRange.get(networkID);
           String netMask = nwProps.getProperty("Netmask");
           String startIP = nwProps.getProperty("StartIP");
           String endIP = nwProps.getProperty("EndIP");
            topoAPI.setAddressRangeToDiscover(startIP,endIP,networkID,netMask);
           }
          }
     }
     catch(Exception e)
     {
      throw new RuntimeException("Exception occured while trying to add new iprange :::"+networkRange,e);
     }
     return true;
  }

    /**
     * Elements are network names; a name with no object in the topology is skipped, and each
     * object found is deleted by its key together with its sub-elements.
     */
    public boolean deleteNetworks(Vector del_networks)
    {
      try{
        if(del_networks != null)
             {
           Enumeration dnw =  del_networks.elements();
           while(dnw.hasMoreElements())
           {
            String nwKey = (String)dnw.nextElement();
            ManagedObject nwObj = topoAPI.getByName(nwKey) ;
            if(nwObj != null)
            {
            String networkKey = nwObj.getKey();
            topoAPI.deleteObjectAndSubElements( networkKey );
            }
           }
          }
        }
      catch(Exception e)
         {
          throw new RuntimeException("Exception occured while trying to delete networks ::::"+del_networks,e);
         }
    return true;
    }
  /*
    Checks whether each network is already present before creating it, so that
    networks are created only if they do not exist yet.
        */

    public boolean addNetworks(Properties networks)
    {
      try{
          if(networks != null)
          {
      Enumeration nw =  networks.keys();
      while(nw.hasMoreElements())
      {
      String nwKey = (String)nw.nextElement();
      // Keys are network addresses and values are their masks.
      String mask = networks.getProperty(nwKey);
      if( ! topoAPI.isManagedObjectPresent(nwKey) )
      {
        Network netObject =  new Network(nwKey,mask);
        // Marked for discovery before addObject is called, so the object is stored with that flag
        // already set.
        netObject.setDiscover(true);
        topoAPI.addObject(netObject,true);
      }
      }
      }
     }
    catch(Exception e)
    {
        throw new RuntimeException("Exception occured while trying to add networks ::::"+networks,e);
    }
    return true;
    }

        /*
     * sets the given properties as discovery parameters
     */
    public boolean setSnmpConfiguration(Properties sdProps)
    {
        try{
            // A null set is ignored and still reports true; unlike setRediscovery, the API's
            // boolean answer is discarded.
            if(sdProps != null)
            {
       topoAPI.setDiscoveryParameters(sdProps);
      }
        }
        catch(Exception e)
         {
          throw new RuntimeException("Unable to set SNMP configuration",e);
         }
    return true ;
    }


    /**
     * Returns true only when a node with this name exists and its classname property is not
     * RegionalServerInfo; a missing classname counts as an ordinary node.
     */
    public boolean isMOPresent(String deviceName)
    {
        try
        {
            // The cast requires topoAPI to be a TopoDB.
            boolean flag = ((TopoDB) topoAPI).isNodePresent(deviceName);
            if(!flag)
    {
                return false;
            }
                Properties p = topoAPI.getPropertiesOfObject(deviceName);
                String className = p.getProperty("classname", "");
                if(!className.equals("RegionalServerInfo"))      // No I18N
                {
                    return true ;
                }else{
                    return false;
                }

        }catch(Exception e){
            // After any exception the method falls through to return true.
            e.printStackTrace();
        }
        return true;

    }
 /**
  * Pre checking before installation of eManagerMSA Agent by Deploy Agent
  * @param dnsName
  * @param ipAddress
  * @param displayName ,The object/MO name to be created with
  * @return the status of pre-checking performed
  */
    public int deployAgentPreCheck(String dnsName, String ipAddress, String displayName)
    {
		// Default result when no existing device is found; the other literal codes below mark
		// which duplicate case was hit.
		int resultCode = 5051;

		try
		{
			// Its return value is not used here.
			DiscoveryUtil.getInstance().isDeviceStrayEntriesFound(dnsName,
					ipAddress);
			// When system names must be unique, an IP that already has a display name ends the
			// check at once with 8112.
			if (DiscoveryUtil.uniqueSysName)
			{
				if (DiscoveryUtil.getInstance().isDisplayNamePresent(ipAddress))
				{
					return 8112;
				}
			}
			// A duplicate is assumed when the name exists as a node or isItDNSName maps it to a
			// known device; isItDNSName may also update that device's stored IP as a side effect.
			if (isMOPresent(dnsName) || isItDNSName(dnsName))
			{
				resultCode = 8112;
				Properties criteria = new Properties();
				criteria.put("ipAddress", ipAddress);
				// Finds every object name carrying this IP so that an interface entry can be told
				// apart from a node.
				Vector devicesInDB = topoAPI.getObjectNamesWithProps(criteria);
				ManagedObject mobjName = null;
				// Exactly one match: an interface whose parent node is a managed device gives
				// 8101, and an interface with a missing or different parent gives 8102. A single
				// match that is not an interface falls through to the virtual type check.
				if ( devicesInDB.size() == 1){
					String objectName = (String) devicesInDB.elementAt(0);
					mobjName = (ManagedObject) topoAPI.getByName(objectName);
					if (mobjName instanceof IpAddress)
					{
						String parent = ((IpAddress) mobjName).getParentNode();
						ManagedObject parentNode = topoAPI.getByName(parent);
                        if(parentNode != null && parentNode instanceof OpManagerObject)
                        {
                            OpManagerLogger.printLog(1,"[DeployAgentPreCheck::] An interface already exists for Node:-"+parentNode.getKey());
                            return 8101;
                        }
                        else
						{
                            return 8102;
						}
					}
				}else{
					// Zero or several matches: the node name is resolved from the IP instead, and
					// when no node holds it the answer is 8102.
					String devicename = topoAPI.getNodeNameByIP(ipAddress);
					if (devicename == null)
					{
						return 8102;
					}else{
						mobjName = (ManagedObject) topoAPI.getByName(devicename);
					}
				}

				// A device whose virtual type is one of the two host types tested here turns 8112
				// into 8103; any other device keeps 8112.
				if(mobjName instanceof OpManagerObject && (((OpManagerObject)mobjName).getVirtualType().equals("HyperV-Host") ||((OpManagerObject)mobjName).getVirtualType().equals(NutanixConstants.nutanix_HOST))){
                    resultCode = 8103;
				}
			}

		} catch (Exception ex)
		{
			// Exceptions are only logged, and the code reached so far is returned, which may be
			// the default 5051 or 8112.
			OpManagerLogger.printLog(1,
					"[DeployAgentPreCheck::] Exception Occured while checking for device presents, Err:"
							+ ex.getMessage());
		}

		return resultCode;
	}

public Properties addDevice(HashMap masterMap, String deviceName, String[] credArray, long rangeID)
    {
        // Delegates with empty user properties, so isAddDevice defaults to false and the DNS check
        // always runs.
        return addDevice(masterMap, deviceName, credArray, rangeID, new Properties());
    }
    /**
     * Starts a deep discovery for the IP of the map's last NmapObject and waits for it. When the
     * name already maps to a device, it instead reports the reason in result, with moname or
     * parentNode where they are known. Returns null on an unexpected exception.
     */
    public Properties addDevice(HashMap masterMap, String deviceName, String[] credArray, long rangeID, Properties userProps)
    {
        DeepDiscovery deepdisc = null;
        boolean isTimeOut = false;
        try{
         deepdisc = new DeepDiscovery();
        Properties props = new Properties();
       NmapObject nmap = null;
       // Iterates to the end so nmap holds the last value in iteration order; an empty map leaves
       // it null.
       Iterator ite = masterMap.entrySet().iterator();
       while(ite.hasNext())
       {
           Map.Entry entry = (Map.Entry) ite.next();
           nmap = (NmapObject) entry.getValue();
       }
        //check license here and then proceed
    if(!checkLicenseCnt())
    {
    	   return getLicenseExceedErrorMsg();
     }
	    // check for device name ...
	   if(DiscoveryUtil.uniqueSysName){
	   // With unique system names, an existing display name for this IP ends the call, returning
	   // that name as moname.
	   String moname = DiscoveryUtil.getInstance().checkDisplayName(nmap.getipAddress());
	   if(moname!=null){
		   String returnString = NmsUtil.GetString("Node already exists in the database");
		   props.setProperty("result",returnString);
		   props.setProperty("moname",moname);
		   return props;
	   		}
	   	}
		    String ipAddress = nmap.getipAddress();
			// Stray entries are checked only when both values are non-null and at least one is
			// non-empty.
			if (deviceName != null && ipAddress != null && (!deviceName.equals("") || !ipAddress.equals(""))) {
				DiscoveryUtil.getInstance().isDeviceStrayEntriesFound(deviceName, ipAddress);
			}
      //if the name is not a DNS name proceed with discovery deepDiscovery
            boolean isAddDevice = Boolean.parseBoolean(userProps.getProperty("isAddDevice", "false"));  /* No I18N */
            if( isAddDevice || !isItDNSName(deviceName)) {
                long startTime = System.currentTimeMillis();
                HashMap hashMap = new HashMap();
                hashMap.put("ipaddress",nmap.getipAddress());
                System.out.println("in add Device:"+hashMap);
                deepdisc.deepDiscovery(hashMap, credArray, rangeID, userProps);
                // Polls every 100 ms until discovery reports completion or timeOutVal elapses;
                // with the default 90000 ms that is about 900 checks.
                while(true) {
                    try {
                        if (deepdisc.getIsCompleted() || isTimeOut) {
                            if(isTimeOut){
                                // Lets callers tell a timed-out add from a finished one, since the
                                // result text below still reports success.
                                props.setProperty("isTimeOut_AddDev", "true");
                                DiscoveryAPI.println(1, "Timeout occured for the device ::: " + deviceName);
                            }
                            break;
                        } else {
                            // The timeout flag is set in one pass and acted on in the next, after
                            // one more 100 ms sleep.
                            isTimeOut = (System.currentTimeMillis() - startTime) > timeOutVal;
                        }
                        Thread.sleep(100l);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
                 props.setProperty("result","Device added successfully.");
                 return props;
                 } else {
                 String returnString = "Node already exists in the database";
                 props.setProperty("result",returnString);
                 Properties criteria = new Properties();
                 criteria.put("ipAddress", nmap.getipAddress());
                Vector devicesInDB = topoAPI.getObjectNamesWithProps(criteria);
                 // The match count chooses the path: exactly one match inspects that object, and
                 // any other count resolves the node from the IP.
                 int size = devicesInDB.size();
                 String devicename = "";
                 // Only returnString is cleared; props keeps the earlier message, so a single
                 // match that is not an interface returns that message with moname.
                 returnString = "";
                 if(size == 1)
                 {
                  String objectName = (String) devicesInDB.elementAt(0);
                  ManagedObject mobjName = topoAPI.getByName(objectName);
                     // moname is set first and removed again in the stray-entry branches, where no
                     // managed device owns the interface.
                     props.setProperty("moname",mobjName.getName());
                  if(mobjName instanceof IpAddress)
                    {
                        String parent = ((IpAddress)mobjName).getParentNode();
                        ManagedObject parentNode = topoAPI.getByName(parent);
                        if(parentNode != null)
                        {
                            if(parentNode instanceof OpManagerObject)
                            {
                                returnString = NmsUtil.GetString("webclient.topo.addnode.failure.interfaceexists");
                                props.setProperty("result",returnString);
                                props.setProperty("parentNode",parentNode.getKey());
                                 props.setProperty("moname",parentNode.getName());
                                 return props;
                            }
                            else
                            {
                                 props.remove("moname");
                                returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                                props.setProperty("result",returnString);
                                 return props;
                             }
                         }
                        else
                        {
                                 props.remove("moname");
                             returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                             props.setProperty("result",returnString);
                             return props;
                        }
                     }
                }
                else
                {
                  // Reached with zero or several matches, and no node for the IP means the entries
                  // are stray.
                  devicename = topoAPI.getNodeNameByIP(nmap.getipAddress());
                  if( devicename == null)
                  {
                   returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                props.setProperty("result",returnString);
                 return props;
                }
                    // Only the several-match case adds moname, resolved through DiscoveryUtil;
                    // zero matches leaves it unset.
                    if (size > 0) {
                        devicename = DiscoveryUtil.getMOName(ipAddress);
                        if (devicename != null) {
                            props.setProperty("moname", devicename);
                        }
                    }
                 }
            }
        return props;
       }catch(Exception ex)
       {
         ex.printStackTrace();
         return null;
       }finally{
           // Network tables for the range are cleaned after every path except a timeout, where
           // discovery has not reported completion and its tables are left as they are.
           if(deepdisc != null && !isTimeOut){
               deepdisc.cleanupNetworkTables(rangeID);
           }
       }

    }


/**
 * Passes a category to deep discovery. When the address already belongs to a node of a different
 * category, it moves that node to the new category instead of discovering it again. It skips the
 * stray-entry and display-name checks.
 */
public Properties addDevice(HashMap masterMap, String deviceName, String[] credArray, long rangeID, String category)
    {
        try{
        DeepDiscovery deepdisc = new DeepDiscovery();
        Properties props = new Properties();
       NmapObject nmap = null;
       Iterator ite = masterMap.entrySet().iterator();
       while(ite.hasNext())
       {
           Map.Entry entry = (Map.Entry) ite.next();
           nmap = (NmapObject) entry.getValue();
       }
        //check license here and then proceed
    if(!checkLicenseCnt())
    {
    	   return getLicenseExceedErrorMsg();
     }
      //if the name is not a DNS name proceed with discovery deepDiscovery
            if(!isItDNSName(deviceName))
            {
                long startTime = System.currentTimeMillis();
                HashMap hashMap = new HashMap();
                hashMap.put("ipaddress",nmap.getipAddress());
                System.out.println("in add Device:"+hashMap);
                deepdisc.deepDiscovery(hashMap, credArray, rangeID, category);
                // There is no upper bound here: the loop exits only on completion after 20
                // seconds, or on an exception. A discovery that finishes in 5 seconds still
                // returns after about 20.
                while(true)
                {
                 try
                 {
                   // waits for completion and for at least 20 seconds
                   if(deepdisc.getIsCompleted() && ((System.currentTimeMillis() - startTime) >= 20000))
                     break;
                   Thread.sleep(100l);
                 }
                 catch (Exception ex)
                 {
                     ex.printStackTrace();
                     break;
                 }
                }
                 props.setProperty("result","Device added successfully.");
                 return props;
              }
              else
              {
                 String returnString = "Node already exists in the database";
                 props.setProperty("result",returnString);
                 Properties criteria = new Properties();
                 criteria.put("ipAddress", nmap.getipAddress());
                Vector devicesInDB = topoAPI.getObjectNamesWithProps(criteria);
                 // The same branches as the five-argument overload, but moname is never set.
                 int size = devicesInDB.size();
                 String devicename = "";
                 returnString = "";
                 if(size == 1)
                 {
                  String objectName = (String) devicesInDB.elementAt(0);
                  ManagedObject mobjName = topoAPI.getByName(objectName);
                  // A single match that is not an interface falls through and returns the default
                  // message.
                  if(mobjName instanceof IpAddress)
                    {
                        String parent = ((IpAddress)mobjName).getParentNode();
                        ManagedObject parentNode = topoAPI.getByName(parent);
                        if(parentNode != null)
                        {
                            if(parentNode instanceof OpManagerObject)
                            {
                                returnString = NmsUtil.GetString("webclient.topo.addnode.failure.interfaceexists");
                                props.setProperty("result",returnString);
                                props.setProperty("parentNode",parentNode.getKey());
                                 return props;
                            }
                            else
                            {
                                returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                                props.setProperty("result",returnString);
                                 return props;
                             }
                         }
                        else
                        {
                             returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                             props.setProperty("result",returnString);
                             return props;
                        }
                     }
                }
                else
                {
                  // Zero or several matches: the node holding the IP is checked for a category
                  // change.
                  devicename = topoAPI.getNodeNameByIP(nmap.getipAddress());
                  if( devicename != null)
                  {
                    ManagedObject mobjName = topoAPI.getByName(devicename);
                    if(mobjName instanceof OpManagerObject)
                    {
                        OpManagerObject opmObj = (OpManagerObject)mobjName;
                        System.out.println("categ:"+category);
                        String oldcat = opmObj.getCategory();
                        // The same category leaves the earlier default message as result; a node
                        // that is not a managed device does the same.
                        if(!category.equals(oldcat)){

                           changeCategory(devicename,category);
                           // This path reports under the res key instead of result; for example,
                           // old A and new B give Device moved from A to B.
                           props.setProperty("res", "Device moved from "+oldcat+" to "+category);
                           return props;
                         }
                    }
                  }
                  else
                  {
                   returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                props.setProperty("result",returnString);
                 return props;
                }
                }
           }
        return props;
       }catch(Exception ex)
       {
         ex.printStackTrace();
         return null;
       }

    }

  /**
   * Discovers a device by IP with an explicit type and category, waits at least 20 seconds for
   * completion, then puts the name of the node holding that IP under name. Returns null when the
   * name already maps to a device, or on an outer exception.
   */
  public Properties addDevice(String deviceName, String ipAddress, String[] credArray, long rangeID, String deviceType, String category)
    {
        try{
        DeepDiscovery deepdisc = new DeepDiscovery();
        Properties props = new Properties();
        // Refreshes the shared static reference, so later calls from any instance use this value.
        topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        //if the name is a DNS name already known, nothing is discovered
            if(isItDNSName(deviceName))
            {
                return null;
            }
                long startTime = System.currentTimeMillis();

                deepdisc.deepDiscovery(ipAddress, credArray, rangeID, deviceType, category);
                try
                {
                while(true)
                {
                   // waits for completion and for at least 20 seconds
                   if(deepdisc.getIsCompleted() && ((System.currentTimeMillis() - startTime) >= 20000))
                     break;
                   Thread.sleep(100l);
                }
                // Matches nodes only, so an interface with the same IP is not picked; the first
                // match is used.
                Properties criteria = new Properties();
                criteria.put("ipAddress", ipAddress);
                criteria.put("isNode", "true");
                Vector devicesInDB = topoAPI.getObjectNamesWithProps(criteria);
                props.setProperty("name",(String)devicesInDB.get(0));
                }
                catch (Exception ex)
                {
                    // A failure while waiting or looking up the name is printed, and the success
                    // message is still returned without name.
                    ex.printStackTrace();
                }
            props.setProperty("result","Device added successfully.");
            return props;
          }
      catch(Exception ex)
       {
         ex.printStackTrace();
         return null;
       }
    }

/**
 * Checks the caller, then resolves the comma-separated names to MOIDs and queues one DeleteObject
 * task per resolved name on a fixed pool. It returns BEING_PROCESSED before the deletions finish.
 */
public static int deleteObject(String userNameProp, String domainNameProp, String names)throws com.adventnet.nms.fe.common.ModuleNotInitializedException
    {
	    int operationStatus = BEING_PROCESSED;

        if ( names != null )
        {
            String keys = names;

            String userName = userNameProp;
            String domainName = domainNameProp;

            NmsLogMgr.MISCUSER.log("User " + userName + " trying to delete the following objects : " + keys, 1);

            // Refuses a null, blank or literal "null" user name, and any caller holding neither
            // the discoveryWrite nor the bvRestricted permission.
            if (userName == null || userName.trim().equals("") || userName.equals("null") || (!ITOMAAAUtil.checkUserPermission("discoveryWrite") && !ITOMAAAUtil.checkUserPermission("bvRestricted")))  {
                operationStatus = UNAUTHORIZED;
            }
            else {
                try
                {
                    // The thread count comes from the scheduler setting, and zero or a negative
                    // value falls back to 3.
                    int noOfThreads = Scheduler.getNoOfThreadsSpecified("DELETE_OBJECT_THREADS");
                    int threadCount = noOfThreads > 0 ? noOfThreads : 3;
                    ExecutorService executor = Executors.newFixedThreadPool(threadCount);
                    // Names are split on commas without trimming, so "a, b" yields "a" and " b".
                    List deviceList = new ArrayList(Arrays.asList(keys.split(",")));
                    // Names with no matching row are absent from the map, so no task is queued for
                    // them.
                    Map<String,String> deviceMoidMap = getMOVsMoidMapping(deviceList);
                    for (Map.Entry<String,String> me : deviceMoidMap.entrySet()) {
                        Runnable worker = new DeleteObject(me.getKey(), me.getValue());
                        executor.execute(worker);
                    }
                    // shutdown lets the queued tasks finish but accepts no new ones, and the
                    // method does not wait for them.
                    executor.shutdown();
                }
                catch ( Exception rme )
                {
                    NmsLogMgr.TOPOERR.fail(NmsUtil.GetString( "webclient.topo.actions.deleteobject.exception"),rme );
                    operationStatus = FAILURE;
                }

            }
        }
        else
        {
            NmsLogMgr.TOPOERR.fail( NmsUtil.GetString("webclient.topo.actions.deleteobject.insufficient"), null);
            operationStatus = INSUFFICIENT_INPUT;
        }
        return(operationStatus);
    }

/**
 * Resolves the user id to a name and domain, then delegates; any failure, including a missing
 * user, is rethrown as ModuleNotInitializedException with the original message.
 */
public static int deleteObject(String userId, String names) throws com.adventnet.nms.fe.common.ModuleNotInitializedException
{
    try {
                Properties userProp = UserUtil.getInstance().getUserDetailsForUserId(userId);
                return deleteObject(userProp.getProperty("USERNAME"), userProp.getProperty("DOMAINNAME"), names);
            } catch(Exception e) {
                throw new ModuleNotInitializedException(e.getMessage());
            }
}

/**
 * Returns a map from name to MOID for names present in both tables. Errors are printed and leave a
 * partial or empty map.
 */
private static Map getMOVsMoidMapping(List deviceList) {
    String moName = null ;
    ResultSet rs = null ;
       PreparedStatement ps = null;
       Connection connection =null;
       Map selectMOVsMoidMap = new HashMap();
    try
       {
           int size = deviceList.size();
           // Builds one placeholder per name, so three names give IN (?,?,?) and each value is
           // bound rather than concatenated.
           StringBuffer sb = new StringBuffer("select oo.name, moid from ManagedObject mo INNER JOIN OpManagerObject oo ON mo.NAME=oo.NAME where oo.NAME IN (");
           for(int i=0;i<size;i++)
           {
               sb.append("?,");
           }
           // Drops the last comma left by the loop before the list is closed.
           sb.setLength(sb.length()-1);
           sb.append(")");
           NmsUtil.relapi.getConnectionPool();
           ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
           for(int i=0;i<size;i++)
           {
               String name = (String)deviceList.get(i);
               ps.setString(i+1,name);
           }
           rs = APIDBUtil.getInstance().getResultSet(ps);
           while(rs.next())
           {
               selectMOVsMoidMap.put(rs.getString(1), rs.getString(2));
           }
       }
       catch(Exception dex)
       {
           dex.printStackTrace();
       } finally{
           try {
               if(rs != null) {
                   rs.close();
               }
               if(ps != null) {
                   ps.close();
               }
               if(connection != null){
                   connection.close();
               }
           } catch (SQLException e) {
               e.printStackTrace();
           }
       }

       return selectMOVsMoidMap;
   }

    /**
     * Static, so license count reads are serialised across all instances.
     */
    private static ReentrantLock lock = new ReentrantLock();
  /**
   * Returns the allowed device count from the license, or -1 for unlimited or for a value that is
   * not a number.
   */
  public int getNumberOfDevices()
   {
       String strNumDevices = null;
       try{
           lock.lock();
           strNumDevices = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(1);
       }finally{
           lock.unlock();
       }
       // In the RMM edition a null answer is read once more, this time without the lock.
       if(NmsUtil.isRMMEdition)
       {
       if(strNumDevices == null)
       {
           strNumDevices = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(1);
       }
       }
       // Compared case-insensitively, so Unlimited also maps to -1.
       if ( strNumDevices.equalsIgnoreCase("unlimited") )
       {
           return ( -1 );
       }
       else
       {
           try
           {
               int numDevices = Integer.parseInt(strNumDevices);
               return(numDevices);
           }
           catch( NumberFormatException nfe )
           {
               return ( -1 );
           }
       }
    }



  /**
   * Returns true when a device can still be added: always in the RMM edition, when licensing is
   * not device based or is unlimited, or when the count is below the allowed count. It also
   * returns true when the check throws.
   */
  public boolean checkLicenseCnt(){
  	if(NmsUtil.isRMMEdition)
      {
       return true;
      }
  	Properties props = new Properties();
  	AnalyzeUser au ;
  	topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
  	try{
  		// Reads the license analyser field directly, which requires topoAPI to be a TopoDB.
  		au = (( TopoDB) topoAPI).au;
  		int cnt = 0;
  		int maxDevices = getHandle().getNumberOfDevices();
  		if(!au.isDeviceBased() || (maxDevices == -1))
  		{
  			return true;
  		}
  		  cnt =  LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(1);
  		 // For example, 50 allowed and 49 counted allows the add and calls updateLicense, while a
  		 // count of 50 returns false.
  		 if(cnt < maxDevices)
  		 {
  			 au.updateLicense();
  			 return true;
  		 }
  		return false;
  	}
  	catch(Exception ex)
  	{
  		ex.printStackTrace();
  	}
  	return true;
  }

  /**
   * Builds result LicenseCountExecceed and a message that embeds the allowed count; server role 0
   * uses one message key and every other role uses the second.
   */
  public Properties getLicenseExceedErrorMsg()
  {
  	Properties props = new Properties();
  	  // With unlimited licensing the embedded count is -1.
  	  Object[] args = { String.valueOf(getHandle().getNumberOfDevices())};
      if (NmsUtil.getServerRole() == 0)
      {
          props.setProperty("result","LicenseCountExecceed");


          props.setProperty("resultMsg", MessageFormat.format(NmsUtil.GetString("webclient.admin.addnode.error.devicelimitadddevice"),args));
      }
      else
      {
          props.setProperty("result","LicenseCountExecceed");
          props.setProperty("resultMsg", MessageFormat.format(NmsUtil.GetString("webclient.admin.addnode.error.de.devicelimitadddevice"), args));
      }
      return props;
  }





 /**
  * Checks whether the given device name (DNS name or IP address) already maps to a device in the database.
  * If the DNS name matches a known device whose IP address changed and the device is not polled
  * using its IP address, the stored IP address is updated.
  */

public boolean isItDNSName(String deviceName) throws UnknownHostException
{
    // Both default to the given name, so the database lookup still runs when resolution fails.
    String ipAddr = deviceName;
    String dnsName = deviceName;
    try
    {
            // resolve the IP address and canonical host name
            try {
                    // Resolves names and literal addresses alike; for a literal IP, the canonical
                    // name comes from a reverse lookup.
                    InetAddress inetAddr = InetAddress.getByName(deviceName);
                    ipAddr = inetAddr.getHostAddress();
		    dnsName = inetAddr.getCanonicalHostName();
                    // Removes a trailing dot from a fully qualified name, so host.example. becomes
                    // host.example.
                    if(dnsName.endsWith(".")){
                       dnsName = dnsName.substring(0, dnsName.length()-1);
                    }
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }
			dnsName = dnsName.toLowerCase();
      // The result is read for ipaddress, moname and dnsname entries; null or empty means no
      // device matches, and the answer is false.
      HashMap deviceDBList = DiscoveryUtil.getInstance().getDeviceNameFromIP(ipAddr,dnsName);
            if( deviceDBList == null || deviceDBList.isEmpty()){
                return false;
            }
	String oldIP = ((String)deviceDBList.get("ipaddress")).trim();
	String moName = (String)deviceDBList.get("moname");
	// When the name matches the stored DNS name, the device is known and the answer is true
	// whether or not its IP changed.
	if(dnsName.equalsIgnoreCase((String)deviceDBList.get("dnsname")))
        {
          //Checking whether the IP Address is still same for the old name

          if( ! ipAddr.equalsIgnoreCase(oldIP) )
          {
			// update the stored IP address when the MO is not polled using its IP address
			OpManagerObject opmObj = OpManagerDBUtil.getInstance().getMO(moName);	// No I18N
        	if(opmObj !=null)	{
				String pollWithIP = opmObj.getPollUsingIPAddress() ;
				// Only a device not polled by IP gets the new address, and the change is written
				// only while topoAPI is set.
				if ("false".equalsIgnoreCase(pollWithIP)){
                  ((TopoObject)opmObj).setIpAddress(ipAddr);
				  if(topoAPI != null){
                	((TopoDB)topoAPI).lockAndUpdateObjectProp(opmObj, true);
               		 return true;
                	}
	          	}
          	}
          	return true;
          }
            return true;
        }
        // the name is not known: the device is present only if its IP address is unchanged

       if( ! ipAddr.equals(oldIP) )
          return false;

        else
            return true;

     }catch(Exception ex)
    {
      // Errors are printed and the method answers false.
      ex.printStackTrace();
    }
    return false;
}

/**
 * Runs a LIKE query against node rows, so wildcard characters in the argument widen the match;
 * returns whether any row exists.
 */
public boolean checkIP(String ipAddr)
{
    String query = "Select ipaddress from TopoObject where ipaddress like ? and isnode='true'";
    PreparedStatement ps = null;
    ResultSet rs = null;
    String hostName = null;
    try{
        ps = NmsUtil.relapi.getPreparedStatement(query);
        ps.setString(1,ipAddr);
        rs=NmsUtil.relapi.executeQuery(ps);
        if(rs.next()){
            hostName = rs.getString(1);
            return true;
        }else{
            return false;
        }
    }catch(Exception ex){
        ex.printStackTrace();
    }finally{
        try{
            if(ps != null){
                 ps.close();
            }
            if(rs != null){
                rs.close();
            }
        }catch(Exception ex){

        }
    }
   return true;
}

    /**
     * Returns the node name for an exact IP match, or null when no node or more than one node has
     * that IP.
     */
    public String getMONameFromIpAddress(String ipAddr){
        String query = "SELECT NAME FROM TopoObject WHERE IPADDRESS = ? and ISNODE = 'true'";  // No I18N
        ResultSet rs = null;
        PreparedStatement stmt= null;

        String deviceName = null;
        int ipCount = 0;
        try
        {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1,ipAddr);
            rs  = stmt.executeQuery();
            // Counts every row, so the name kept is the last one read.
            while(rs.next())
            {
                deviceName = rs.getString(1);
                ipCount ++;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally
        {
            try{
                if(rs != null){
                    rs.close();
                }
                if(stmt != null){
                    stmt.close();
                }
            }
            catch(Exception e){

            }
        }
        // Several nodes with the same IP are ambiguous, so none is chosen.
        if(ipCount > 1){
            return null;
        }
        return deviceName;
    }

   /**
    * Sends request 401 with the object name and a property keyed by that name that holds the new
    * category; the reply is not used.
    */
   public void changeCategory(String objName, String category) throws Exception
    {
     Properties reqProps = new Properties();

        int requestid = 401;
                    RequestDispatcher req = RequestDispatcher.getInstance();

                    reqProps.setProperty("name", objName);
                    reqProps.put(objName, category);
                    reqProps = req.getResultForRequest(reqProps, requestid, 1);
	}
        /**
         * Outcome of rediscoverNow. It starts as a success with clear severity and the success
         * message, and its fields are overwritten in place on failure.
         */
        public class RediscoverResult{
		public OpManagerObject oldObj, newObj;
		public int status = OpManagerUtil.getInstance().getClearSeverity();
		public String message = NmsUtil.GetString("webclient.general.rediscoversucc");

		RediscoverResult(OpManagerObject oldObj){
			this.oldObj = oldObj;
		}
	}
        /**
         * Refreshes the object in the topology. A false answer or an exception sets critical
         * severity and a failure message; otherwise doPostRefresh fills newObj.
         */
        public RediscoverResult rediscoverNow(OpManagerObject oldObj){
		RediscoverResult toRet = new RediscoverResult(oldObj);
		// Read before the refresh so that doPostRefresh gets the group names the object had
		// beforehand.
		String [] groups = oldObj.getGroupNames();
		try{
            if(!topoAPI.refreshObject(oldObj)){
			toRet.status = OpManagerUtil.getInstance().getCriticalSeverity();
			toRet.message = NmsUtil.GetString("webclient.general.rediscoverfailed");
			return toRet;
            }
		}catch(Exception e){
			e.printStackTrace();
			toRet.status = OpManagerUtil.getInstance().getCriticalSeverity();
			toRet.message = NmsUtil.GetString("webclient.general.rediscoverfailed") + " : " + e.getMessage();
			return toRet;
		}
		doPostRefresh(oldObj, groups, toRet);
                  return toRet;
	}

    /**
     * Waits up to about 2 seconds, in 100 ms steps, for the refreshed object to appear. It then
     * updates the business view symbols, runs inventory collection, replaces a lone stat poll and
     * may update the serial number.
     */
    private void doPostRefresh(OpManagerObject obj, String [] groups, RediscoverResult result){
		Properties props = obj.getProperties();

		long startTime = System.currentTimeMillis();
		String objName = obj.getName();
        OpManagerObject opmObj = null;
        try{
		        opmObj = (OpManagerObject)topoAPI.getByName(objName);
			// Rechecked after each sleep; once 2000 ms pass, the loop stops with opmObj still
			// null, so about 20 lookups happen at most.
			while(opmObj == null){
				if((System.currentTimeMillis() - startTime) < 2000){
					try{
						Thread.sleep(100l);
					}catch(Exception et){
							      et.printStackTrace();
					}
				}else{
					break;
				}
				opmObj = (OpManagerObject)topoAPI.getByName(objName);
			}
		}catch(Exception e){
		   e.printStackTrace();
                   return;
                }

		// No object after the wait marks the result as failed and skips all later steps.
		if(opmObj == null){
			result.status = OpManagerUtil.getInstance().getCriticalSeverity();
			result.message = NmsUtil.GetString("webclient.general.rediscoverfailed") + " : " + NmsUtil.GetString("Unable to fetch new Object");
			return;
		}

		 
		 result.newObj = opmObj ;
		String newCategory = opmObj.getCategory();

        // Combines the groups captured before the refresh with the category of the new object.
        BusinessViewRuntime.getInstance().addBusinessViewSymbolsToCache(objName, groups, newCategory);


		props = opmObj.getProperties();
        String deviceName = opmObj.getName();
        boolean isWMIPassedDevice = CredentialsUtil.getInstance().isWMIPassedDevice(deviceName);
	// WMI devices take precedence over SNMP, and a device with neither gets no inventory
	// collection.
	if(isWMIPassedDevice){
                 InventoryCollection.getInstance().performInventoryCollectionUsingWMI(deviceName,opmObj.getRamSize(),opmObj.getHardDiskSize()); //No I18N
            }else if(opmObj.getIsSNMP()){
                 InventoryCollection.getInstance().performInventoryCollection(opmObj); //No I18N
            }

        	// When the only poll is the CPU usage poll (id ending with '2.2.1.16'), replace it after rediscovery
        PollAPI pApi = (PollAPI) NmsUtil.getAPI("PollAPI");
                // Without the poll API, the serial number step below is skipped as well.
                if (pApi == null) {
                    return;
                }
         try {
      Vector pds = pApi.getPollsForAgent(objName);
        // Acts only when exactly one poll exists and its name starts with stat and ends with that
        // suffix; that poll is removed and the device's full poll set is added.
        if (pds.size() == 1) {
            String pdName = (String) pds.elementAt(0);
            if (pdName.startsWith("stat") && pdName.endsWith("2.2.1.16")) {
                pApi.removePoll(pApi.getPolledData(pdName),false);
                // add the polls for the rediscovered device
                pApi.addPolledDataForMO(opmObj);
            }
         }
   }catch(Exception e){
      e.printStackTrace();
   }
   try{
        HashMap fieldAliasNames = OpManagerServerUtil.fieldAlaisNames; // To get field Alias name 
		ArrayList virtualType = VirtualizationUtil.getExcludedVTypetoFetchSerialNumber();
        boolean  isItUpdateSerialNumber = CustomFieldsDBUtil.getInstance().isItUpdateSerialNumber(objName, "customfieldsfordevices", (String)fieldAliasNames.get("SerialNumber")); //No I18N

		if (opmObj != null)
        {
            // The serial number is updated only for WMI devices when the custom field check allows
            // it and the virtual type is not in the excluded list.
            if (isWMIPassedDevice && isItUpdateSerialNumber)
            {
				if (!virtualType.contains(opmObj.getVirtualType()))
				{
					APIUtil.getInstance().updateSerialNumberusingWMI(opmObj, objName, fieldAliasNames);
				}
            }
   }
   }catch(Exception ex){
			OpManagerLogger.printErr(4,"Exception occured while getting serialNumber for WMI protocol for the device "+objName,ex);
        }
	}
/*
 * returns the TopoSessionBean, fetching the reference on first use
 */
  public TopoSessionBean getTopoSession() throws ModuleNotInitializedException
    {
        // A failed lookup is logged and rethrown, which leaves the cache empty, so the next call
        // tries again.
        if (topoSession == null)
        {
            try
            {
                topoSession = TopoFE.getTopoSession();

            }
            catch (ModuleNotInitializedException e)
            {
                NmsLogMgr.TOPOERR.fail( NmsUtil.GetString( "Exception while getting the reference to TopoSessionBean in TopoOperations"),e);
                throw e;
            }
        }
        return topoSession;
    }
}
