/*
 * Routes the stored credentials of a device to either the CLI store or the WMI store, choosing the
 * provider from the device type and its vendor. getVendorID reads the vendor from the device cache
 * or falls back to a lookup by type, and getHRType turns type and vendor into "CLI" or "WMI".
 * addObject, deleteObject, getObject and updateObject branch on that result. After a successful
 * add or update, when the watchdog is enabled, it is told that a credential was associated.
 * getPartitions and getResultProperties run one collection category through Monitor and return its
 * entity values.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDBackgroundActions;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.me.opmanager.watchdog.dc.Protocols;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Main Class to deal with all HostResources related Activity.
 */

public class HostResourceAPI
{
    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static HostResourceAPI api = null;
    private RelationalCLIDetails relCLI = null;
    private RelationalHRDetails relHR = null;

    private HostResourceUtil hrUtil = null;
    /**
     * To return the current available instance of this class
     */
    public static HostResourceAPI getInstance()
    {
        if( api == null){ 
            api = new HostResourceAPI();
        }
        return api;
    }
    /**
     * To construct this Instance. 
     */
    public HostResourceAPI()
    {
        relCLI = RelationalCLIDetails.getCLIInstance();
        relHR = RelationalHRDetails.getInstance();
        hrUtil = HostResourceUtil.getInstance();
    }

    //API Starts from Here.

    /** 
     * To Add a HRDetails object to the DataBase
     */
    public boolean addObject(Properties prop,String type){
        boolean toRet = false;
		String agentName = prop.getProperty("agentName");
        try{
            // Any stored record is removed first so the add replaces it; if the delete throws, the
            // trace is printed and the add still goes ahead.
            deleteObject(prop.getProperty("agentName"),type);
        }
        catch(Exception ex){ 
            ex.printStackTrace();
        }

		Long vendorID = getVendorID(agentName,type);
		String provider = getHRType(type,vendorID);

		// getHRType only ever returns "CLI" or "WMI", so one of these two branches always runs.
		if(provider.equalsIgnoreCase("CLI")){
			CLIDetails cli = new CLIDetails();		
			cli.setProperties(prop);
			toRet = relCLI.addObject(cli);
		}
		else if(provider.equalsIgnoreCase("WMI")){
			HRDetails hr = new HRDetails();
			hr.setProperties(prop);
			toRet = relHR.addObject(hr);
		}

		// A failure while notifying the watchdog is logged only and does not change the returned
		// result.
		try{
		if(toRet && FailedPDUtil.isWatchDogEnabled()){
			FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(prop.getProperty("agentName"), getHRType(type,vendorID).equalsIgnoreCase("CLI") ? Protocols.CLI : Protocols.WMI, "_CredentialAssociated" ));
		}
		}
		catch(Exception e){
			FailedPDLogger.printErr(1,"HRAPI :: Exception :: addObject :: " + prop.getProperty("agentName", "") + " :: "  + e.getMessage(),e);
		}
		return toRet;
    }

    /** 
     * To Add a HRDetails object to the DataBase
     */
    public boolean addObject(HRDetails hrd){ 
        // The store is picked by the runtime class of the object, not by device type: a CLIDetails
        // goes to the CLI store and any other HRDetails goes to the WMI store.
        if(hrd instanceof CLIDetails) {
			return relCLI.addObject(hrd);
		} else {
			return relHR.addObject(hrd);
		}
    }    
    /** Deletes the CLI or the WMI details, depending on the provider,
	 *  for the specified agent name.
     */
    public boolean deleteObject(String agentName,String type){
		boolean ret = true;
		Long vendorID = getVendorID(agentName,type);
		String provider = getHRType(type,vendorID);
		
		// Uses the same provider choice as addObject, so the delete reaches the store the record
		// was added to.
		if(provider.equalsIgnoreCase("CLI")){
			ret = relCLI.deleteObject(agentName);
		}
		else if(provider.equalsIgnoreCase("WMI")){
			ret = relHR.deleteObject(agentName);
		}
		return ret;
    }
 
    /**
     * To get the HRDetails object.
     */
    public HRDetails getObject(String agentName, String type){
        return getObject(agentName,type,false);
    }

    /**
     * To get the HRDetails or CLIDetails object based on the type of agentType
     */
    public HRDetails getObject(String agentName,String type, boolean defaultObject) {
		// With defaultObject true, a missing record yields an empty object of the matching kind
		// instead of null; with false, a missing record returns null.
		HRDetails hrd = null;
		Long vendorID = getVendorID(agentName,type);
		String provider = getHRType(type,vendorID);
		if(provider.equalsIgnoreCase("CLI")){
			hrd = getCLIDetails(agentName);
			if(hrd == null && defaultObject){
                 hrd = new CLIDetails();
			}
		}
		else if(provider.equalsIgnoreCase("WMI")){
            hrd = getHRDetails(agentName);
            if(hrd == null && defaultObject){
             hrd = new HRDetails();
            }
		}
		return hrd;
	}

    public HRDetails getHRDetails(String agentName){
    	return (HRDetails)relHR.getObject(agentName);    
    }

    public CLIDetails getCLIDetails(String agentName){
    	return (CLIDetails)relCLI.getObject(agentName);
    }

	public boolean updateObjectType(String agentName, String type)
	{
			boolean status = false;
			// A type of "Unknown" is rejected before the store is touched; only the WMI store is
			// ever updated here.
			if(type.equalsIgnoreCase("Unknown"))
			{
				return false;
			}
			status = relHR.updateObjectType(agentName, type);
			return status;
	}
	
    public boolean updateObject(Properties prop,String type){
        boolean ret = false;
		Protocols protocol = null;
		String agentName = prop.getProperty("agentName");
		Long vendorID = getVendorID(agentName,type);
        // When nothing is stored yet, addObject is used instead, and it sends its own watchdog
        // notice; protocol stays null on this path, so no second notice is sent below.
        if(getObject(prop.getProperty("agentName"),type) == null){
			ret = addObject(prop,type);
        }
		else{
			if(getHRType(type,vendorID).equalsIgnoreCase("CLI")){
				ret = relCLI.updateObject(prop);
				// Drops the cached CLI session so the next login uses the new credentials; the key
				// is built from the agent and user names in prop, e.g. agent "sw1" and user
				// "admin" give "sw1-admin".
				String key = prop.getProperty("agentName")+"-"+prop.getProperty("userName");
				CLITelnetHandler.getInstance().removeCLISession(key);
				protocol = Protocols.CLI;
			}
			else {
				ret = relHR.updateObject(prop);
				protocol = Protocols.WMI;
			}
		}
		try{
		if(ret && FailedPDUtil.isWatchDogEnabled() && protocol != null){
			FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(prop.getProperty("agentName"), protocol, "_CredentialAssociated" ));
		}
		}
		catch(Exception e){
			FailedPDLogger.printErr(1,"HRAPI :: Exception :: updateObject :: " + prop.getProperty("agentName", "") + " :: "  + e.getMessage(),e);
		}

        return ret;
    }
/**
 *  Uses for getting HRType based on the MO type and VendorID.
 *  @param moType  type of the managed object
 *  @param vendorID vendor id of the device
 *  @return "CLI"/"WMI"
 */ 

	public String getHRType(String moType,Long vendorID){
		// The result defaults to CLI. Types "WMI" and "HyperVServer" give WMI; "Unknown",
		// "ESXServer" and "CLI" stay CLI whatever the vendor; any other type gives WMI only if the
		// vendor name contains "microsoft" in any case. A null moType throws at the equals call.
		String type = "CLI";

		if(!"WMI".equals(moType) && !"HyperVServer".equalsIgnoreCase(moType)){
        	if(!moType.equals("Unknown") && !moType.equals("ESXServer") &&  !moType.equalsIgnoreCase("CLI"))
			{
				String vendorName = OpManagerUtil.getVendorName(vendorID);
        		if(vendorName != null && vendorName.toLowerCase().indexOf("microsoft") != -1){
					type = "WMI";
				}
        	}
		}
		else {
				type = "WMI";
		}
		return type;
	}

	public Vector getPartitions(String agentName,String type,Properties props,String category) throws Exception{
		// The command table for the OS type; when there is none, the method returns null without
		// collecting.
		Properties allCatVsCmd = hrUtil.getCategoryIdVsCmdForOs(type);
		if(allCatVsCmd == null) return null;
		Properties catIdVsCmd = new Properties();
		if (category == null)
		{
			category = "Free Disk Space in GB";
		}
		// Only the one requested category is sent for collection. If the table has no command for
		// it, Properties.setProperty throws NullPointerException on the null value.
		catIdVsCmd.setProperty(category, allCatVsCmd.getProperty(category));
		Long vendorID = getVendorID(agentName,type);
		getObject(agentName,type);

		ResultProperties resultProps = Monitor.getInstance().getCollectedData(catIdVsCmd, props);
		props = null;
		if (!resultProps.getCollectedStatus()){
			String errorMsg = resultProps.getErrorMessage(category) != null ? resultProps.getErrorMessage(category) : resultProps.getErrorMessage();
			// For CLI devices, login and connection failures are replaced by the localized
			// connection-failure and credential messages before the exception is thrown.
			if("CLI".equals(getHRType(type,vendorID)) && (errorMsg.contains("Exception in login") || errorMsg.contains("Unable to connect"))){
				errorMsg = NmsUtil.GetString("webclient.map.testcredential.connectionfailure")+"\n"+NmsUtil.GetString("webclient.devicerechable.cli.credential.passed");
				
			}
			OpManagerLogger.printLog(1,"Error occoured when adding  : " + category +"type : " + type+", Reason : "+errorMsg);
			throw new Exception(errorMsg);
		}
		Properties p = resultProps.getEntityValues(category);
		Vector partDetails = new Vector();
		int index = 0;
		// Each key of the collected values becomes a row of index and key, numbered from 0 in
		// enumeration order, e.g. keys "C:" and "D:" give ["0","C:"] and ["1","D:"]. Hashtable
		// enumeration is not sorted, so the order can differ from the key order.
		for (Enumeration e = p.keys() ; e.hasMoreElements() ;) {
			Vector v = new Vector();
			v.addElement(String.valueOf(index++));
			v.addElement((String) e.nextElement());
			partDetails.add(v);  
		}
		return partDetails;
	}

	public Properties getResultProperties(HRDetails hrdetails, String category, String type, String dnsName)
	{
		Properties allCatVsCmd = hrUtil.getCategoryIdVsCmdForOs(type);
		if(allCatVsCmd == null) return null;
		Properties catIdVsCmd = new Properties();
		catIdVsCmd.setProperty(category, allCatVsCmd.getProperty(category));
		Properties hrProps = hrdetails.getProperties();
		// The dnsName argument overrides the one that getProperties looked up from the agent name.
		hrProps.setProperty("dnsName", dnsName);
		ResultProperties resultProps = Monitor.getInstance().getCollectedData(catIdVsCmd, hrProps);
		hrdetails = null;
		hrProps = null;
		// Unlike getPartitions, a failed collection only prints the message to standard error and
		// returns null.
		if (!resultProps.getCollectedStatus()){
			System.err.println(resultProps.getErrorMessage());
			return null;
		}
		return resultProps.getEntityValues(category);
	}

	public Long getVendorID(String agentName,String type){
		// -1 is returned when the type is "Unknown" or when the lookup throws; otherwise the
		// cached device's vendor is used, and the lookup by type is used only when the device is
		// not cached.
		Long vendorID = new Long(-1);
		if(!"Unknown".equals(type)){
		   try
           {
                         DeviceCache dc = DeviceCacheHandler.getInstance().getDevice(agentName);
                         if (dc == null)
                         {
                                 vendorID = MODBUtil.getInstance().getVendorID(type);
                         }
                         else
                         {
                              vendorID = dc.getVendorID();
                         }
           }
                catch(Exception ex)
           {
                        OpManagerLogger.printErr(1,"Unable to Fetch the VendorID from DeviceCache for "+agentName,ex);
               }
		}

		return vendorID;
	}

}
