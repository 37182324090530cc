/*
 * Turns the JSON from Meraki device calls into MerakiDevice beans. parseResonse reads the map
 * entry keyed by the FETCH_NETWORK_DEVICES name, which holds an array of devices, or failing that
 * the FETCH_DEVICE_DETAILS name, which holds a single device. It passes each JSON object to
 * parseAndAddMerakiDeviceObject, which fills the fields and appends the bean to the shared result
 * list. Objects without a serial are dropped, and the beans expose their values only through
 * getters.
 */
package com.adventnet.me.opmanager.wireless.meraki.jsonbeans;

import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean Class to represent a Meraki Device.
 *
 */
public class MerakiDevice {
	private Double lattitude;
	private Double longitude;
	private String sysLocation;
	private String serialNumber;
	private String macAddress;
	private String ipAddress;
	private String model;
	private String firmware;
	private String displayName;
	/**
	 * Set to true only when the IP came from wan1Ip or wan2Ip.
	 */
	private boolean isWANDevice = false;
	
	/**
	 * Parses Response from either a network or device and returns a list of Meraki Devices.
	 * @param jsonResponse
	 * @return
	 */
	public static List<MerakiDevice> parseResonse(Map<String, Object> jsonResponse) {
		// The map must not be null. When both keys are present, only the network-devices entry is
		// read. An empty list comes back if neither key is present or if the value has the wrong
		// type.
		List<MerakiDevice> returnLst = new ArrayList<MerakiDevice>();
		
		if(jsonResponse.containsKey(MerakiAPINames.FETCH_NETWORK_DEVICES.name())) {
			Object response = jsonResponse.get(MerakiAPINames.FETCH_NETWORK_DEVICES.name());
			if(!(response instanceof JSONArray)) {
				return returnLst;
			}
				
			JSONArray jsonArray = (JSONArray)response;
			for(int i=0; i<jsonArray.length(); i++) {
				// getJSONObject throws JSONException if an array element is not an object, so one
				// bad element aborts the whole parse instead of being skipped.
				JSONObject jObject = jsonArray.getJSONObject(i);
				parseAndAddMerakiDeviceObject(jObject, returnLst);
			}
			
		} else if(jsonResponse.containsKey(MerakiAPINames.FETCH_DEVICE_DETAILS.name())) {
			Object response = jsonResponse.get(MerakiAPINames.FETCH_DEVICE_DETAILS.name());
			if(!(response instanceof JSONObject)) {
				return returnLst;
			}
			
			JSONObject jObject = (JSONObject)response;
			parseAndAddMerakiDeviceObject(jObject, returnLst);
		}
		return returnLst;
	}
	
	private static void parseAndAddMerakiDeviceObject(JSONObject jObject, List<MerakiDevice> returnLst) {

		/* Don't add the Meraki device to list, if the serial is null. Since serial is used to identify the devices.*/
		if(jObject.isNull("serial")){
			return;
		}
			
		MerakiDevice merakiDevice = new MerakiDevice();
		// lat, lng, address, mac, model and firmware are all required. getDouble and getString
		// throw JSONException when a key is missing, so one incomplete device stops the parse.
		merakiDevice.lattitude = jObject.getDouble("lat");
		merakiDevice.longitude = jObject.getDouble("lng");
		merakiDevice.sysLocation = jObject.getString("address");
		merakiDevice.serialNumber = jObject.getString("serial");
		
		merakiDevice.macAddress = jObject.getString("mac");
		
		if(!jObject.isNull("wan1Ip")) {
			merakiDevice.ipAddress = jObject.getString("wan1Ip");
			merakiDevice.isWANDevice = true;
		} else if(!jObject.isNull("wan2Ip")) {
			merakiDevice.ipAddress = jObject.getString("wan2Ip");
			merakiDevice.isWANDevice = true;
		} else if(!jObject.isNull("lanIp")) {
			merakiDevice.ipAddress = jObject.getString("lanIp");
		} else {
			merakiDevice.ipAddress = "0.0.0.0";
		}
		
		if(!jObject.isNull("name")) {
			merakiDevice.displayName = jObject.getString("name");
		} else {
			//If Name is not available, then get serial number as Device Display name.
			merakiDevice.displayName = jObject.getString("serial");
		}
		
		merakiDevice.model = jObject.getString("model");
		merakiDevice.firmware = jObject.getString("firmware");
		returnLst.add(merakiDevice);
	}

	public Double getLattitude() {
		return lattitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public String getSysLocation() {
		return sysLocation;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}
	
	public String getModel() {
		return model;
	}

	public String getFirmware() {
		return firmware;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isWANDevice() {
		return isWANDevice;
	}

	@Override
	public String toString() {
		return "MerakiDevice [lattitude=" + lattitude + ", longitude=" + longitude + ", sysLocation=" + sysLocation
			+ ", serialNumber=" + serialNumber + ", macAddress=" + macAddress + ", ipAddress=" + ipAddress
			+", model="+ model +", firmware=" + firmware + ", displayName=" + displayName+", isWANDevice="+isWANDevice+"]";
	}
}
