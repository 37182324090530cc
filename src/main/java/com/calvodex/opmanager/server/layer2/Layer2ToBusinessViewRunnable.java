package com.calvodex.opmanager.server.layer2;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewDBUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;
import com.me.opmanager.server.discovery.intf.InterfaceDiscovery;
import com.me.opmanager.server.discovery.intf.IntfFilterObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
*
* Runnable class for initiating the conversion of Layer 2 map to Business view
*
*/
public class Layer2ToBusinessViewRunnable implements Runnable {

	private static final int X_AXIS_CONSTANT = 643;
	private static final int Y_AXIS_CONSTANT = 373;
	private static final String NETMASK = "255.255.255.0";
	private static final String DISCOVER_ALL = "$SelectAll$" ;
	
	String bvName = null;
	String l2Name = null;
	Map l2AllDetails = null;
	/**
	 * Constructor for Layer2ToBusinessViewRunnable
	 * @param l2AllDetails
	 * @param bvName
	 * @param l2Name
	 */
	public Layer2ToBusinessViewRunnable(final Map l2AllDetails, final String bvName, final String l2Name){
		this.l2AllDetails = l2AllDetails;
		this.bvName = bvName;
		this.l2Name = l2Name;
	}
	
	@Override
	public void run() {
		try {
			//creating Business View Objects
			List ipAddressList = new ArrayList();
			List toBeAddedList = new ArrayList();
			// The map details hold "deviceProperties" and "linkProperties"; a missing list, or a
			// link destination with no matching device entry, throws and the whole conversion
			// stops in the catch below.
			final Map l2Map = (Map) l2AllDetails.get("mapDetails");
			final List l2DeviceDetails = getDeviceDetails(l2Map, ipAddressList, toBeAddedList);

			// Nothing is discovered or saved when no link has a destination.
			if(!l2DeviceDetails.isEmpty()){

				final Map moMap = discoverL2Devices(ipAddressList, toBeAddedList);
				
				// ipAddressList and l2DeviceDetails are filled together, so index i in one matches
				// index i in the other.
				final Map<String, List> bvDetails = createBVConnection(l2DeviceDetails, ipAddressList, moMap);

				// Business View creation and push notification
				final Properties resProp = BusinessViewUtil.getInstance().saveBV((List<Properties>)bvDetails.get("devices") ,(List<Properties>)bvDetails.get("links") ,bvName);
				// The zoom value must be a Double; any other boxed type makes this cast fail.
				if(l2AllDetails.get("zoomVal") != null){
					double zoom = (Double)l2AllDetails.get("zoomVal");
					BusinessViewDBUtil.getInstance().saveBusinessViewZoom(bvName+"_bview.netmap", Double.toString(zoom));
				}
				sendPushNotification(resProp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the Device Details to be created in Business View
	 * 
	 * @param l2AllDetails
	 * @param ipAddressList
	 * @param toBeAddedList
	 * @return List
	 * @throws Exception
	 */
	private List getDeviceDetails(Map l2AllDetails, List ipAddressList, List toBeAddedList) throws Exception {
		final List l2DeviceDetails = new ArrayList();
		String ipAddressRegex = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
				  +"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
				  +"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
				  +"([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
		
		if(l2AllDetails != null && !l2AllDetails.isEmpty()){
			final List<Properties> devList = (List<Properties>) l2AllDetails.get("deviceProperties");

			//mapping properties by its endnodeaddress for obtaining device details
			final Map devMap = new HashMap();
			// A later device with the same endnodeaddress replaces an earlier one.
			for (Properties devProp : devList) {
				devMap.put(devProp.getProperty("endnodeaddress"), devProp);
			}
			final List<Properties> linkList = (List<Properties>) l2AllDetails.get("linkProperties");
			
			for (Properties linkProp : linkList) {
				if(linkProp.get("destination") != null){

					//obtaining Device's property
					String endNode = (String) linkProp.get("destination");
					Properties devProp = (Properties) devMap.get(endNode);

					//obtaining property of the parent to whom the device is connected
					String parentNode = linkProp.getProperty("source");
					String discovered = (String) devProp.get("discovered");
					// Only devices marked not discovered are queued for discovery, each address
					// once even when it is the destination of several links.
					if(discovered != null && discovered.equalsIgnoreCase("false")){
						if(!toBeAddedList.contains(endNode)){
							// An undiscovered node that is not a dotted IPv4 address is dropped
							// entirely, so it gets neither a device entry nor a link.
							if(!endNode.matches(ipAddressRegex)){
								OpManagerLogger.printLog(4, "Layer2ToBusinessViewRunnable :: IP Address invalid for device - "+endNode+". So skipped to add in Business View.");
								continue;
							}
							toBeAddedList.add(endNode);
						}
					}
					// Added once per link, so an address that is the destination of two links
					// appears twice here and yields two device entries.
					ipAddressList.add(endNode);

					Properties valProps = new Properties();
					float x = Float.valueOf((String) devProp.get("xVal")).floatValue();
					float y = Float.valueOf((String) devProp.get("yVal")).floatValue();
					
					// Layer 2 coordinates are shifted into Business View space, for example x
					// 700.4 rounds to 700 and becomes 57, and y 400 becomes 27.
					valProps.put("x" , "" + (Math.round(x)-X_AXIS_CONSTANT));
					valProps.put("y" , "" + (Math.round(y)-Y_AXIS_CONSTANT));
					valProps.put("label", (String) devProp.get("displayname"));
					valProps.put("ifname" , linkProp.getProperty("ifname"));
					valProps.put("endnodeaddress", endNode);
					valProps.put("parentname", parentNode);
					l2DeviceDetails.add(valProps);
				}
			}
		}
		return l2DeviceDetails;
	}

	/**
	 * Discovers the Non-discovered devices
	 * 
	 * @param ipAddressList
	 * @param toBeAddedList
	 * @return Map
	 * @throws Exception
	 */
	private Map discoverL2Devices(List ipAddressList, List toBeAddedList) throws Exception {
		if(!toBeAddedList.isEmpty()){
			//discovering nodes if not managed
			Layer2DiscoveryHandler.getInstance().startDiscoverL2Devices(toBeAddedList, l2Name);
			
			//discovering interfaces for all newly added devices
			final IntfFilterObject intfObj  = new IntfFilterObject(DISCOVER_ALL , DISCOVER_ALL , DISCOVER_ALL);
			final Map<String, String> deviceMap = BusinessViewDBUtil.getInstance().getMONameForIpAddress(toBeAddedList, true);
			new InterfaceDiscovery().startDiscovery(new ArrayList<String> (deviceMap.values() ), null, intfObj);
		}
		//getting the MO names of all device ipaddresses
		Map moMap = BusinessViewDBUtil.getInstance().getMONameForIpAddress(ipAddressList, false);
		
		//comparing Layer2 with actually discovered devices list
		if(ipAddressList.size() != moMap.size()){
			toBeAddedList = new ArrayList();
			String ip;
			String moName;
			
			//looping through the Layer2 devices to obtain possible non present devices
			for(int i=0; i< ipAddressList.size(); i++){
				ip = (String) ipAddressList.get(i);
				moName = (String) moMap.get(ip);
				if(moName == null && !toBeAddedList.contains(ip)){
					toBeAddedList.add(ip);
				}
			}
			
			//adding non present devices as non pingable devices
			if (toBeAddedList.size() > 0) {
				DiscoveryUtil.getInstance().addNonPingableDevices(toBeAddedList, NETMASK);
			}
			moMap = new HashMap();
			moMap = BusinessViewDBUtil.getInstance().getMONameForIpAddress(ipAddressList, false);
		}
		return moMap;
	}
	
	/**
	 * Creates Business View File Objects
	 * @param l2DeviceDetails
	 * @param ipAddressList
	 * @param moMap
	 * @return Map
	 * @throws Exception
	 */
	private Map<String, List> createBVConnection(List l2DeviceDetails, List ipAddressList, Map moMap) throws Exception{
		
		Map<String, List> bvDetails = new HashMap<String, List>();
		List addedDevices = new ArrayList();
		List addedLinks = new ArrayList();
		
		//getting the connected interfaces of the Business View devices
		final Map layer2IntfMapping = BusinessViewDBUtil.getInstance().getConnectedInterface(ipAddressList, l2Name, moMap) ;
		
		// With no MO names at all, no devices or links are produced.
		for(int i=0; i< ipAddressList.size() && moMap.size() > 0 ; i++){
			Properties deviceProp = new Properties();
			Properties intfProp = new Properties();
			
			Properties tempProp = (Properties) l2DeviceDetails.get(i);
			String ip = (String) ipAddressList.get(i) ;
			String moName = (String) moMap.get(ip);
			if(moName!= null){
				// The MO name replaces the IP when one exists; otherwise the raw IP is used as the
				// device name.
				ip = moName;
			}
			deviceProp = populateValues(tempProp, intfProp, moMap, layer2IntfMapping, ip);
			deviceProp.putAll(getDeviceEntries(bvName));
			String parent = (String) tempProp.get("parentname");
			
			// A link entry is added even when populateValues left intfProp empty because the
			// parent has no MO name, so such an entry carries only the fixed style values.
			if(parent != null && !parent.trim().equals("")){
				intfProp.putAll(getIntfEntries());
				addedLinks.add(intfProp);
			}
			addedDevices.add(deviceProp);
		}
		//adding devices and links to Map for saving the Business View
		bvDetails.put("devices" , addedDevices);
		bvDetails.put("links" , addedLinks);
		return bvDetails;
	}
	/**
	 * Push Notification for Saving L2 As Business View
	 * @param resProp
	 * @throws Exception
	 */
    private void sendPushNotification(Properties resProp) throws Exception{
		String mapName = "NA";
		String result = "failure";
		// Any saved map name counts as success; "mapName" is stored before "result" so both reach
		// the JSON data.
		if(resProp != null && (!resProp.isEmpty()) && (String)resProp.get("mapName") != null){
			mapName = (String)resProp.get("mapName");
			// Strips the suffix so that, for example, "Core_bview.netmap" becomes "Core_b".
			mapName = mapName.replace("iew.netmap", "");
			result = "success";
		}
		
		// resProp must not be null here even on failure, or this line throws.
		resProp.put("mapName", mapName);
		resProp.put("result", result);
		
		Properties dataProps = new Properties();
		// The notification data holds a JSON copy of resProp taken before the "data" and flag
		// entries are added.
		dataProps.put("notifyBusinessView", resProp);
		final JSONObject jsonObj = APIUtil.getInstance().propertiesToJSONObject(dataProps);
		resProp.put("data", jsonObj.toString());
		
		resProp.put("showAdminOnly", Boolean.valueOf(true));
		resProp.put("oneTimeNotification", Boolean.valueOf(true));
		OpManagerInfoFetcher.getInstance().addInstantAlert("SavingL2AsBV", resProp);
   }
	/**
	 * Populate the Values of device and link entry
	 * 
	 * @param prop
	 * @param intfProp
	 * @param moMap
	 * @param layer2IntfMapping
	 * @param moName
	 * @return properties
	 */
	private Properties populateValues(Properties prop, Properties intfProp, Map moMap, Map layer2IntfMapping, String moName){
		try {
			prop.put("name", moName);
			prop.put("objName", moName);
			String parent = (String) prop.get("parentname");
			String endNode = (String) prop.get("endnodeaddress");
			String source = (String) moMap.get(parent);
			
			// Interface mappings are keyed as "endnode#parent".
			Properties intfMapProp = (Properties) layer2IntfMapping.get(endNode+ "#" + parent) ;
			
			// A link is described only when the parent address has an MO name; the mapped
			// interface name then overrides the Layer 2 ifname.
			if(parent != null && !parent.trim().equals("") && source != null){
			String label = (String) prop.get("ifname");
				if (intfMapProp != null) {
					intfProp.put("objName", (String) intfMapProp.get("Name"));
					label = (String) intfMapProp.get("IFName");
				}
				
				intfProp.put("label", label);
				intfProp.put("name", source + "~" +moName);
				intfProp.put("source" , source);
				intfProp.put("dest" , moName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	return prop;
	}
	
	/**
	 * Gets the devices entries 
	 * 
	 * @param bvName
	 * @return Properties
	 * @throws Exception
	 */
	private Properties getDeviceEntries(String bvName) throws Exception{
		Properties deviceEntries = new Properties();
		deviceEntries.put("objType", "14");
		deviceEntries.put("truncateLabel", "true");
		deviceEntries.put("truncateVal", "15");
		deviceEntries.put("iconName", File.separator+"pc.png");
		deviceEntries.put("showLabel", "true");
		deviceEntries.put("apiclient", "true");
		deviceEntries.put("mapName", bvName+"_bview.netmap");
		return deviceEntries;
	}
	/**
	 * Gets the Interface entries 
	 * @return Properties
	 * @throws Exception
	 */
	private Properties getIntfEntries() throws Exception{
		Properties intfEntries  = new Properties();
		intfEntries.put("type", "interface");
		intfEntries.put("linkType", "1");
		intfEntries.put("lineStyle", "1");
		intfEntries.put("thickness", "3");
		intfEntries.put("showLabel", "true");
		intfEntries.put("showArrow", "false");
		intfEntries.put("labelColor", "#2c6cd2");
		return intfEntries;
	}
}
