/*
 * Reads and writes the persistence tables behind controller, network and device discovery: network
 * rows, device rows, rogue SSIDs, wireless and wired clients, SSIDs, switch ports and last-polled
 * AP data. Most read methods query through DataAccess and copy the first matching row into a
 * Properties object. Write methods build rows in a WritableDataObject and route them through the
 * private addDataObject, updateDataObject and deleteBasedOnCriteria helpers, which persist locally
 * and, when the server role is 2, also forward the change through MonitorNotifier. The
 * replace-style writers delete the old rows for a device or network and then add the new batch,
 * but only when that batch is non-empty, so an empty input list leaves stored rows untouched.
 * Device MO names are derived from serial numbers by getDeviceMOName, and that name is the key
 * shared by the device table and the per-device tables.
 */
package com.adventnet.me.opmanager.wireless.meraki.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiDevice;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiDeviceClients;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiMRSSID;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiMSPorts;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiNetwork;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiNetworkRogueSSID;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MerakiDiscoveryDBUtil
{
    /**
     * Lazily created single instance; it stays null until the first getInstance call.
     */
    private static MerakiDiscoveryDBUtil merakiDBUtil=null;
    
    private MerakiDiscoveryDBUtil()
    {
        
    }
    
    /**
     * Synchronized so that concurrent first calls cannot each create an instance and hand out
     * different objects.
     */
    public static synchronized MerakiDiscoveryDBUtil getInstance()
    {
       if(merakiDBUtil==null)
       {
          merakiDBUtil=new MerakiDiscoveryDBUtil();
       }
       return merakiDBUtil;
    }
    
    /**
     * Returns the whole DataObject of network rows for the controller, even when it holds no rows;
     * null comes back only when DataAccess returns null or throws a DataAccessException, which is
     * printed rather than rethrown.
     */
    public DataObject getNetworkDO(String controllerMOName)
    {
        DataObject dObj=null;
        try 
        {
            dObj=DataAccess.get("MerakiCtrlrNetworkDetails",new Criteria(new Column("MerakiCtrlrNetworkDetails","CONTROLLERMONAME"),controllerMOName,QueryConstants.EQUAL));
            if(dObj!=null)
            {
                return dObj;
            }
        }
        catch(DataAccessException e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns null when DataAccess yields no DataObject, an empty list when no row matches or the
     * query throws, and otherwise one Properties per device row. All four copied columns must be
     * non-null, because Properties does not accept null values.
     */
    public List<Properties> getMRAndMSDevicesList(String controllerMOName)
    {
        List<Properties> deviceList=new ArrayList<Properties>();
        try 
        {
            // The or is built first and the and is applied to its result, so the filter reads
            // (model like MR* or model like MS*) and controller name equals the argument.
            Criteria crit=new Criteria(new Column("MerakiDeviceDetails","MODEL"),"MR*",QueryConstants.LIKE).or(new Criteria(new Column("MerakiDeviceDetails","MODEL"),"MS*",QueryConstants.LIKE));
            crit=crit.and(new Criteria(new Column("MerakiCtrlrNetworkDetails","CONTROLLERMONAME"),controllerMOName,QueryConstants.EQUAL));
            DataObject dObj=DataAccess.get("MerakiDeviceDetails",crit);
            if(dObj==null)
            {
               return null;
            }
            Iterator<Row> itr=dObj.getRows("MerakiDeviceDetails");
            while(itr.hasNext())
            {
               Row row=itr.next();
               Properties returnProps = new Properties();
               returnProps.setProperty("NETWORKID", (String)row.get("NETWORKID"));
               returnProps.setProperty("MODEL", (String)row.get("MODEL"));
               returnProps.setProperty("SERIALNUMBER", (String)row.get("SERIALNUMBER"));
               returnProps.setProperty("DEVICEMONAME", (String)row.get("DEVICEMONAME"));
               deviceList.add(returnProps);
            }
            
        }
        catch(DataAccessException e)
        {
            e.printStackTrace();
        }
        return deviceList;
    }
    
    /**
     * Copies the first network row matching the network MO name into Properties keyed by the
     * column names. Returns null when DataAccess returns null or throws.
     */
    public Properties getNetworkDetials(String networkMOName)
    {
        try 
        {
            DataObject dObj=DataAccess.get("MerakiCtrlrNetworkDetails",new Criteria(new Column("MerakiCtrlrNetworkDetails","NETWORKMONAME"),networkMOName,QueryConstants.EQUAL));
            if(dObj==null)
            {
                return null;
            }
            Row row = dObj.getRow("MerakiCtrlrNetworkDetails");
            Properties returnProps = new Properties();
            returnProps.setProperty("CONTROLLERMONAME", (String)row.get("CONTROLLERMONAME"));
            returnProps.setProperty("NETWORKMONAME", (String)row.get("NETWORKMONAME"));
            returnProps.setProperty("NETWORKID", (String)row.get("NETWORKID"));
            return returnProps;
        } 
        catch (DataAccessException e) 
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Read-only form of getUpdatedDeviceDetails; passing null as the device skips the write step.
     */
    public Properties getDeviceDetails(String deviceMOName,long moid)
    {
        return getUpdatedDeviceDetails(deviceMOName, moid, null);
    }

    /**
     * Looks up one device row and returns its columns as Properties, optionally persisting new
     * values first. Two keys differ from the column names, ipAddress and displayName, so callers
     * must read those exact keys.
     */
    public Properties getUpdatedDeviceDetails(String deviceMOName,long moid, MerakiDevice merakiDevice)
    {
        try {
            Criteria crit=null;
            // A moid of -1 means the row is found by DEVICEMONAME; any other moid selects by MOID
            // and the name argument is ignored.
            if(moid!=-1){
                crit=new Criteria(new Column("MerakiDeviceDetails","MOID"),moid,QueryConstants.EQUAL);
            }
            else{
                crit=new Criteria(new Column("MerakiDeviceDetails","DEVICEMONAME"),deviceMOName,QueryConstants.EQUAL);
            }
            DataObject dObj=DataAccess.get("MerakiDeviceDetails",crit);
            if(dObj==null)
            {
                return null;
            }
        	// The update writes into the same DataObject before the row is read below, so the
        	// returned Properties already carry the values from merakiDevice.
        	if(merakiDevice != null) {
        		updateDeviceDetails(dObj, merakiDevice);
        	}
            Row row = dObj.getRow("MerakiDeviceDetails");
            Properties returnProps = new Properties();
            returnProps.setProperty("CONTROLLERMONAME", (String)row.get("CONTROLLERMONAME"));
            returnProps.setProperty("NETWORKMONAME", (String)row.get("NETWORKMONAME"));
            returnProps.setProperty("NETWORKID", (String)row.get("NETWORKID"));
            returnProps.setProperty("SERIALNUMBER", (String)row.get("SERIALNUMBER"));
            returnProps.setProperty("DEVICEMONAME", (String)row.get("DEVICEMONAME"));
            returnProps.setProperty("MODEL", (String)row.get("MODEL"));
            returnProps.setProperty("ADVANCEMONITORING", (String)row.get("ADVANCEMONITORING"));
            returnProps.setProperty("MACADDRESS", (String)row.get("MACADDRESS"));
            returnProps.setProperty("FIRMWARE", (String)row.get("FIRMWARE"));
            returnProps.setProperty("ipAddress", (String)row.get("IPADDRESS"));
            returnProps.setProperty("displayName", (String)row.get("DISPLAYNAME"));
            return returnProps;   	    	
    	}
    	catch(DataAccessException e)
    	{
    	    e.printStackTrace();
    	}
        return null;
    }
    
    /**
     * Resolves the MO name for a client: first a device row with the same MAC address, and if
     * there is none, a TopoObject with the same IP address. Returns null when neither lookup finds
     * a row or a DataAccessException is printed.
     */
    public String getMONameIfExist(String macAddress,String ipAddress)
    {
    	try 
    	{
    		DataObject dObj=DataAccess.get("MerakiDeviceDetails",new Criteria(new Column("MerakiDeviceDetails","MACADDRESS"),macAddress,QueryConstants.EQUAL));
    		if(dObj==null)
    		{
    			return null;
    		}
    		Row row=dObj.getRow("MerakiDeviceDetails");
    		if(row!=null)
    		{
    			return (String)row.get("DEVICEMONAME");
    		}
    	DataObject topoObj=DataAccess.get("TopoObject",new Criteria(new Column("TopoObject","IPADDRESS"),ipAddress,QueryConstants.EQUAL));
    		Row topoRow=topoObj.getRow("TopoObject");
    		if(topoRow==null)
    		{
    			return null;
    		}
    		return (String)topoRow.get("NAME");
    	} 
    	catch (DataAccessException e) 
    	{
    		e.printStackTrace();
    	}
        return null;
    }
    
    /**
     * Reads the stored APIKEY from the joined credential rows, fetches the module key for
     * CREDENTIAL_RESTAPIKEYAUTH and decrypts the stored value with it. Any exception along the
     * way, including a missing row, is printed and yields null.
     */
    public String getControllerAPIKey(String controllerMOName)
    {
        try
        {
            DataObject dObj=getControllerDetailsWithAPIKey(controllerMOName);
            if(dObj==null)
            {
                return null;
            }
            Row row=dObj.getRow("RESTAPIKEYAUTH");
            String apiKey=(String)row.get("APIKEY");
            String key=ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("CREDENTIAL_RESTAPIKEYAUTH");
            apiKey=ITOMSecurityUtil.getInstance().decryptWithKey(key, apiKey);
            return apiKey;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * The two inner joins link controller to RESTAPICREDENTIALMAP on MOID and then to
     * RESTAPIKEYAUTH on CREDENTIALID. A controller with no mapping row, which
     * addRestAPICredentialMapping creates, therefore yields no rows.
     */
    public DataObject getControllerDetailsWithAPIKey(String controllerMOName)
    {
        try {
            SelectQueryImpl sq=new SelectQueryImpl(new Table("MerakiControllerDetails"));
            sq.addSelectColumn(new Column("RESTAPICREDENTIALMAP", "*"));
            sq.addSelectColumn(new Column("MerakiControllerDetails", "*"));
            sq.addSelectColumn(new Column("RESTAPIKEYAUTH", "*"));
            sq.addJoin(new Join("MerakiControllerDetails", "RESTAPICREDENTIALMAP", new String[] { "MOID" }, new String[] { "MOID" }, Join.INNER_JOIN));
            sq.addJoin(new Join("RESTAPICREDENTIALMAP", "RESTAPIKEYAUTH", new String[] { "CREDENTIALID" }, new String[] { "CREDENTIALID" }, Join.INNER_JOIN));
            Criteria crit=new Criteria(new Column("MerakiControllerDetails", "NAME"), controllerMOName, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            DataObject dObj=DataAccess.get(sq);
            return dObj;
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Upserts the network row keyed by network MO name. DataAccessException from the initial read
     * propagates to the caller instead of being printed.
     */
    public void addOrUpdateNetworkDetails(OpManagerObject controllerMO,ManagedObject networkMO,MerakiNetwork networkObject) throws DataAccessException
    {
        String networkTableName = "MerakiCtrlrNetworkDetails";
        
        SelectQueryImpl sqi = new SelectQueryImpl(new Table(networkTableName));
        sqi.addSelectColumn(new Column(networkTableName, "*"));
        Criteria selCrit = new Criteria(new Column(networkTableName, "NETWORKMONAME"), networkMO.getName(), QueryConstants.EQUAL);
        sqi.setCriteria(selCrit);
        
        DataObject doj = DataAccess.get(sqi);
        Row dRow = doj.getRow(networkTableName);
        
        // For an existing row only NWPRODUCTTYPES is refreshed; the names, IDs and network name
        // written at first insert are kept as they are.
        if(dRow != null){
            dRow.set("NWPRODUCTTYPES", networkObject.getProductTypes());
            doj.updateRow(dRow);
            updateDataObject(doj);
        }else{
            DataObject nwDetailsDO = new WritableDataObject(); 
            Row row = new Row(networkTableName);
            row.set("NETWORKMONAME", networkMO.getName());
            row.set("NETWORKNAME", networkObject.getNetworkName());
            row.set("NETWORKMOID", networkMO.getMoID());
            row.set("CONTROLLERMONAME", controllerMO.getName());
            row.set("CONTROLLERMOID", controllerMO.getMoID());
            row.set("NETWORKID", networkObject.getNetworkID());
            row.set("NWPRODUCTTYPES", networkObject.getProductTypes());
            nwDetailsDO.addRow(row);
            addDataObject(nwDetailsDO);
        }
    }
    
    /**
     * Overwrites six columns of the first device row in doj with the values from merakiDevice and
     * persists them through updateDataObject. If doj has no device row, nothing is written.
     */
    public void updateDeviceDetails(DataObject doj, MerakiDevice merakiDevice) {
    	try {
    		Row dRow = doj.getRow("MerakiDeviceDetails");
			if (dRow != null) {
				dRow.set("DISPLAYNAME", merakiDevice.getDisplayName());
				dRow.set("SERIALNUMBER", merakiDevice.getSerialNumber());
				dRow.set("MACADDRESS", merakiDevice.getMacAddress());
				dRow.set("IPADDRESS", merakiDevice.getIpAddress());
				dRow.set("MODEL", merakiDevice.getModel());
				dRow.set("FIRMWARE", merakiDevice.getFirmware());
				doj.updateRow(dRow);
				updateDataObject(doj);
			}
    	} catch(DataAccessException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Syncs one network's device list into the device table. All existing rows for the controller
     * and network are fetched once, and each incoming device is matched in memory by its derived
     * MO name. Devices absent from deviceList keep their rows.
     */
    public void addOrUpdateMerakiDeviceDetails(String controllerMoName,Row nwRow,List<MerakiDevice> deviceList)
    {
        try 
        {
           String merakiDeviceTable = "MerakiDeviceDetails";
            
            SelectQueryImpl sqi = new SelectQueryImpl(new Table(merakiDeviceTable));
            sqi.addSelectColumn(new Column(merakiDeviceTable, "*"));
            Criteria selCrit = new Criteria(new Column(merakiDeviceTable, "CONTROLLERMONAME"), controllerMoName, QueryConstants.EQUAL).and(new Criteria(new Column(merakiDeviceTable, "NETWORKMONAME"), (String)nwRow.get("NETWORKMONAME"), QueryConstants.EQUAL));
            sqi.setCriteria(selCrit);
            
            DataObject devDO = DataAccess.get(sqi);
            DataObject addDO = new WritableDataObject();
            for (MerakiDevice merakiDevice : deviceList) {
                try {
                	// The lookup key is rebuilt from the serial number, so a row is matched only
                	// if it was stored under exactly the name getDeviceMOName produces.
                	String deviceName = getDeviceMOName (merakiDevice.getSerialNumber());
                    Row row = devDO.getRow(merakiDeviceTable, new Criteria(new Column(merakiDeviceTable, "DEVICEMONAME"), deviceName, QueryConstants.EQUAL));
                    
                    // New devices get every column, including the controller name, and start with
                    // ADVANCEMONITORING false; they are collected in addDO for a single add.
                    if(row == null){
                        row=new Row(merakiDeviceTable);
                        row.set("DEVICEMONAME",deviceName );
                        row.set("DISPLAYNAME",merakiDevice.getDisplayName());
                        row.set("CONTROLLERMONAME",(String)nwRow.get("CONTROLLERMONAME"));
                        row.set("NETWORKMONAME",(String)nwRow.get("NETWORKMONAME"));
                        row.set("NETWORKID",(String)nwRow.get("NETWORKID"));
                        row.set("SERIALNUMBER",merakiDevice.getSerialNumber());
                        row.set("MACADDRESS",merakiDevice.getMacAddress());
                        row.set("IPADDRESS",merakiDevice.getIpAddress());
                        row.set("MODEL",merakiDevice.getModel());
                        row.set("FIRMWARE",merakiDevice.getFirmware());
                        row.set("ADVANCEMONITORING", false);
                        addDO.addRow(row);
                    }
                    else{
                        // Existing rows keep their CONTROLLERMONAME and ADVANCEMONITORING and are
                        // marked updated inside devDO, so one update call covers all of them.
                        row.set("DISPLAYNAME",merakiDevice.getDisplayName());
                        row.set("NETWORKMONAME",(String)nwRow.get("NETWORKMONAME"));
                        row.set("NETWORKID",(String)nwRow.get("NETWORKID"));
                        row.set("SERIALNUMBER",merakiDevice.getSerialNumber());
                        row.set("MACADDRESS",merakiDevice.getMacAddress());
                        row.set("IPADDRESS",merakiDevice.getIpAddress());
                        row.set("MODEL",merakiDevice.getModel());
                        row.set("FIRMWARE",merakiDevice.getFirmware());
                        devDO.updateRow(row);
                    }
                    
                }
                catch(DataAccessException e)
                {
                    // A failure on one device is printed and the loop moves on, so the remaining
                    // devices are still written.
                    e.printStackTrace();
                }
            }
            
            if(!addDO.isEmpty())
        	{
        		addDataObject(addDO);
        	}
            // devDO holds every row fetched for the network, so the update runs whenever any row
            // existed, even if none matched an incoming device.
            if(!devDO.isEmpty())
        	{
            	updateDataObject(devDO);
        	}
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the device MO name by prefixing the serial number, so serial Q2AB-1234 becomes
     * meraki-device-Q2AB-1234. That string is passed to NetWatchUtil.getRealName with the domain
     * from getDomainName(""), and the result is lowercased.
     */
    private String getDeviceMOName(String serialNumber) {
    	
    	String deviceMOName = "meraki-device-"+serialNumber;
    	String domainName = NetWatchUtil.getDomainName("");
    	deviceMOName = NetWatchUtil.getRealName(deviceMOName, domainName);
    	deviceMOName = deviceMOName.toLowerCase();
		return deviceMOName;
	}

	/**
	 * Replaces all rogue SSID rows for the network with the given list. A row that fails to build
	 * is printed and skipped.
	 */
	public void addRogueSSIDDetails(String controllerMoName,String nwName,List<MerakiNetworkRogueSSID> rougeSSIDList)
    {
        try 
        {
            String networkRogueSSIDtableName = "MerakiCtrlrNWRogueSSID";
            
            DataObject rogueDO= new WritableDataObject();
            for(MerakiNetworkRogueSSID rougeSSID:rougeSSIDList)
            {
                try 
                {
                    Row row=new Row(networkRogueSSIDtableName);
                    row.set("BSSID",rougeSSID.getBssid());
                    row.set("NETWORKMONAME",nwName);
                    row.set("CONTROLLERMONAME",controllerMoName);
                    row.set("SSIDNAME",rougeSSID.getSsidName());
                    row.set("MAXRSSI",rougeSSID.getMaxRSSI());
                    row.set("CHANNELS",rougeSSID.getChannels());
                    row.set("DETECTEDTIME",rougeSSID.getDetectedTime());
                    rogueDO.addRow(row);
                } 
                catch (DataAccessException e) 
                {
                    e.printStackTrace();
                }
            }
            // The delete filters on NETWORKMONAME alone, not the controller, and it runs only when
            // at least one row was built, so an empty list keeps the previous rogue data.
            if(!rogueDO.isEmpty())
        	{
        		deleteBasedOnCriteria(new Criteria(new Column(networkRogueSSIDtableName, "NETWORKMONAME"), nwName, QueryConstants.EQUAL));
        		addDataObject(rogueDO);
        	}
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Stores only the clients whose isWirelessDevice is true, one row per client for the given
     * access point. The byte counters are taken from nwClient, not from each client.
     */
    public void addMRWirelessClients(String merakiDeviceMOName,MerakiDeviceClients nwClient,List<MerakiDeviceClients> clients)
    {
        try 
        {
            String wirelessClientsTable = "MerakiWirelessClients";
            
            DataObject wirelessClientsDO = new WritableDataObject();
            
            for (MerakiDeviceClients client : clients) 
            {
                if(client.isWirelessDevice())
                {
                    Row row=new Row(wirelessClientsTable);
                    row.set("CLIENTID",client.getClientID());
                    row.set("CONNECTEDDEVICEMONAME",merakiDeviceMOName);
                    row.set("CLIENTMACADDRESS",client.getClientMACAddress());
                    // A client without a user name is stored as Guest.
                    String userName=client.getUserName()==null?"Guest":client.getUserName();
                    row.set("USERNAME",userName);
                    row.set("DESCRIPTION",client.getDescription());
                    row.set("IPADDRESS",client.getIpAddress());
                    row.set("VLAN",client.getVlan());
                    row.set("SSID",client.getSsid());
                    row.set("RXKILOBYTES",nwClient.getRxKiloBytes());
                    row.set("TXKILOBYTES",nwClient.getTxKiloBytes());
                    row.set("CONNECTEDTIME",client.getConnectedTime());
                    row.set("AVGRSSI",5);
                    wirelessClientsDO.addRow(row);
                }
            }
            
            if(!wirelessClientsDO.isEmpty())
            {
            	// The old rows removed are those for this device whose CLIENTID equals nwClient's
            	// ID. This happens only if at least one wireless client was found.
            	deleteBasedOnCriteria(new Criteria(new Column(wirelessClientsTable, "CONNECTEDDEVICEMONAME"), merakiDeviceMOName, QueryConstants.EQUAL).and(new Criteria(new Column(wirelessClientsTable, "CLIENTID"), nwClient.getClientID(), QueryConstants.EQUAL)));
            	addDataObject(wirelessClientsDO);
            }
        } 
        catch (DataAccessException e) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Stores the clients whose isWirelessDevice is false as wired topology rows for the device,
     * with their switch port and network ID.
     */
    public void addWiredTopoDetails(String merakiDeviceMOName,String networkID,List<MerakiDeviceClients> clients)
    {
        try
        {
            String wiredClientsTable = "MerakiWiredTopoDetails";
            
            DataObject wiredClientsDO = new WritableDataObject();
            
            for (MerakiDeviceClients client : clients) 
            {
                if(!client.isWirelessDevice())
                {
                    Row row=new Row(wiredClientsTable);
                    row.set("CLIENTID",client.getClientID());
                    row.set("CONNECTEDDEVICEMONAME",merakiDeviceMOName);
                    // Each wired client costs one or two extra queries, because getMONameIfExist
                    // tries the MAC address first and then the IP address. The column is null when
                    // neither lookup matches.
                    row.set("CLIENTDEVICEMONAME", getMONameIfExist(client.getClientMACAddress(), client.getIpAddress()));
                    row.set("CLIENTMACADDRESS",client.getClientMACAddress());
                    row.set("DESCRIPTION",client.getDescription());
                    row.set("IPADDRESS",client.getIpAddress());
                    row.set("VLAN",client.getVlan());
                    row.set("SWITCHPORT",client.getSwitchPort());
                    row.set("NETWORKID",networkID);
                    wiredClientsDO.addRow(row);
                }
            }
            
            if(!wiredClientsDO.isEmpty())
            {
            	// All earlier wired rows for the device are removed before the new batch is added.
            	// A list with no wired clients skips both steps.
            	deleteBasedOnCriteria(new Criteria(new Column(wiredClientsTable, "CONNECTEDDEVICEMONAME"), merakiDeviceMOName, QueryConstants.EQUAL));
            	addDataObject(wiredClientsDO);
            }
        } 
        catch (DataAccessException e) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Replaces the device's SSID rows with the given list. Rows that fail to build are printed and
     * skipped, and an empty result leaves the old rows in place.
     */
    public void addSSIDDetails(String merakiDeviceMOName,List<MerakiMRSSID> ssidList)
    {
        String ssidcDetailsTableName = "MerakiMRSSIDDetails";
        DataObject ssidDO = new WritableDataObject();
        for (MerakiMRSSID ssidDetails : ssidList)
        {
            try 
            {
                Row row = new Row(ssidcDetailsTableName);
                row.set("SSIDNUMBER", ssidDetails.getSsidNumber());
                row.set("DEVICEMONAME", merakiDeviceMOName);
                row.set("SSIDNAME",ssidDetails.getSsidName());
                row.set("ENABLED",ssidDetails.isEnabled());
                row.set("BSSID",ssidDetails.getBssid());
                row.set("BAND",ssidDetails.getBand());
                row.set("CHANNEL",ssidDetails.getChannel());
                ssidDO.addRow(row);
            } 
            catch (DataAccessException e) 
            {
                e.printStackTrace();
            }
        }
        if(!ssidDO.isEmpty())
    	{
        	deleteBasedOnCriteria(new Criteria(new Column(ssidcDetailsTableName, "DEVICEMONAME"), merakiDeviceMOName, QueryConstants.EQUAL));
            addDataObject(ssidDO);
    	}

    }
    
    /**
     * Replaces the device's switch port rows in the same way: build all rows, then delete by
     * DEVICEMONAME and add, but only if at least one row was built.
     */
    public void addPortDetails(String merakiDeviceMOName,List<MerakiMSPorts> portsList)
    {
        String portDetailsTableName = "MerakiDevicePortDetails";
        DataObject portsDO = new WritableDataObject();
        for (MerakiMSPorts msPortDetails : portsList) 
        {
            try 
            {
                Row row = new Row(portDetailsTableName);
                row.set("PORTID", msPortDetails.getPortID());
                row.set("DEVICEMONAME", merakiDeviceMOName);
                row.set("DISPLAYNAME",msPortDetails.getDisplayName());
                row.set("TYPE",msPortDetails.getType());
                row.set("VLAN",msPortDetails.getVlan());
                row.set("ENABLED",msPortDetails.isEnabled());
                row.set("POEENABLED",msPortDetails.isPoeEnabled());
                row.set("RSTPENABLED",msPortDetails.isRstpEnabled());
                row.set("LINK",msPortDetails.getLink());
                portsDO.addRow(row);
            } 
            catch (DataAccessException e) 
            {
                e.printStackTrace();
            }
        }
        if(!portsDO.isEmpty())
    	{
        	deleteBasedOnCriteria(new Criteria(new Column(portDetailsTableName, "DEVICEMONAME"), merakiDeviceMOName, QueryConstants.EQUAL));
            addDataObject(portsDO);
    	}
    }
    
    /**
     * Registers an API key credential named after the organisation and maps it to the controller
     * MO. For orgName Lab the credential name is MerakiAPI-Lab. Exceptions from either step
     * propagate to the caller.
     */
    public void addMerakiRESTAPICredential(long moid,String orgName,String merakiAPIKey) throws Exception
    {
        Map<String, String> credProps = new HashMap<String, String>();
        String credName = "MerakiAPI-"+orgName;
        credProps.put("credentialName", credName);
        credProps.put("desc", "");
        credProps.put("protocol", "https");
        credProps.put("port", "443");
        credProps.put("type", "RESTAPI");
        credProps.put("authType", "RESTAPIKeyAuth");
        credProps.put("timeout", "30");
        credProps.put("model", "MERAKI");
        credProps.put("apiKey", merakiAPIKey);
        // The credential must be stored under credName before the mapping call, because
        // addRestAPICredentialMapping finds it again by that exact name.
        RESTAPIUtil.getInstance().updateRESTAPICredential(credProps, false);
        addRestAPICredentialMapping(moid, credName);
    }
    
    /**
     * Links a stored credential to a managed object by writing one RESTAPICREDENTIALMAP row. If no
     * CredentialManager row has that name, nothing is written.
     */
    public void addRestAPICredentialMapping(long moid,String credentialName) throws DataAccessException {
        DataObject dObj = new WritableDataObject();
        Row credRow=DataAccess.get("CredentialManager",new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialName,QueryConstants.EQUAL)).getRow("CredentialManager");
        if(credRow!=null)
        {
            long credID=(Long)credRow.get("CREDENTIALID");
            Row credMap = new Row("RESTAPICREDENTIALMAP");
            credMap.set("CREDENTIALID", credID);
            credMap.set("MOID", moid);
            dObj.addRow(credMap);
            // This write goes straight to DataAccess.update rather than through the private
            // helpers, so it is not forwarded through MonitorNotifier.
            DataAccess.update(dObj);
        }
    }
    
    /**
     * Rebuilds the last-polled rows for one PolledData from dataMap, producing one row per map
     * entry. Each entry's deviceSerial property resolves the device row, which supplies the
     * controller, network and device names.
     */
    public void addMerakiAPLastPolledData(PolledData pd,Map<String, Properties> dataMap)
    {
        DataObject pdDO = new WritableDataObject();
        long pollID=pd.getId();
        for (String instance : dataMap.keySet())
        {
            try 
            {
                Properties collectedData=dataMap.get(instance);
                String devSerialNum=collectedData.getProperty("deviceSerial");
                Row devRow=getDevDetailsForNetwork(devSerialNum);
                Row row = new Row("MerakiAPLastPolledData");
                row.set("POLLID", pd.getId());
                row.set("CONTROLLERMONAME", (String)devRow.get("CONTROLLERMONAME"));
                row.set("NETWORKMONAME", (String)devRow.get("NETWORKMONAME"));
                row.set("DEVICEMONAME",(String)devRow.get("DEVICEMONAME"));
                row.set("SSIDNUMBER",collectedData.getProperty("ssid"));
                row.set("CLIENTCOUNT",getLongValue(collectedData.get("clientCount")));
                // Both rates pass through getLongValue, so a missing or negative value counts as
                // 0, and TOTALUSAGE is their sum: rates of 120 and 30 give 150.
                long rx=getLongValue(collectedData.get("downloadKbps"));
                long tx=getLongValue(collectedData.get("uploadKbps"));
                row.set("RXKILOBYTES",rx);
                row.set("TXKILOBYTES",tx);
                row.set("TOTALUSAGE", rx+tx);
                row.set("LASTPOLLEDTIME", pd.getLastTimeValue());
                pdDO.addRow(row);
            } 
            catch (DataAccessException e) 
            {
                e.printStackTrace();
            }
        }
        if(!pdDO.isEmpty())
        {
        	// Deleting by POLLID before the add means the table holds only the latest batch for
        	// each PolledData. An empty batch keeps the previous one.
        	deleteBasedOnCriteria(new Criteria(new Column("MerakiAPLastPolledData", "POLLID"), pollID, QueryConstants.EQUAL));
        	addDataObject(pdDO);
        }
    }

    /**
     * Returns the first device row with the given serial number, or null when no row matches.
     */
    private Row getDevDetailsForNetwork(String devSerialNum) throws DataAccessException
    {
        Row devRow=DataAccess.get("MerakiDeviceDetails",new Criteria(new Column("MerakiDeviceDetails", "SERIALNUMBER"), devSerialNum, QueryConstants.EQUAL)).getRow("MerakiDeviceDetails");
        return devRow;
    }
    
    /**
     * Clamps a collected number to be non-negative: null gives 0, -1 gives 0 and 250 stays 250.
     * Any non-null value must be a Long, because it is cast without a check.
     */
    private long getLongValue(Object value)
    {
        if(value==null)
        {
            return 0;
        }
        long longVal=(Long)value;
        if(longVal<0)
        {
            return 0;
        }
        return longVal;
    }
    
    // Persists the data locally and, on an extranet-mode server, forwards it to the remote side
    private void addDataObject(DataObject dObj) {
		try {
			// The clone is what gets persisted, while the original object is what is forwarded
			// below.
			DataAccess.add(((DataObject) dObj.clone()));
			if (NmsUtil.getServerRole() == 2) {
				// The only argument that differs from the call in updateDataObject is the third
				// one, 0 here and 1 there.
				MonitorNotifier.sendData(dObj, 373, 0, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Mirrors addDataObject for updates: a clone is persisted with DataAccess.update and the
     * original is forwarded when the server role is 2. Failures are printed, not rethrown.
     */
    private void updateDataObject(DataObject dObj) {
		try {
			DataAccess.update(((DataObject) dObj.clone()));
			if (NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendData(dObj, 373, 1, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Failures are printed and not rethrown, so a caller's add after the delete still runs. With
     * server role 2, the same criteria are forwarded through MonitorNotifier.
     */
    private void deleteBasedOnCriteria(Criteria criteria) {
		try {
			DataAccess.delete(criteria);
			if (NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendDeleteCriteria(criteria, 373, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Returns true only when at least one ManagedObject row has exactly this name. A null
     * DataObject, an empty result or a DataAccessException gives false.
     */
    public boolean isNetworkMOExist(String networkMOName)
	{
		try
		{
			DataObject dObj = DataAccess.get("ManagedObject",new Criteria(new Column("ManagedObject", "NAME"), networkMOName,QueryConstants.EQUAL));
			if (dObj == null)
			{
				return false;
			}
			else if (dObj.size("ManagedObject") > 0)
			{
				return true;
			}
		}
		catch (DataAccessException ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
}
