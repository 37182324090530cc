/*
 * Converts JSON from Meraki client calls into MerakiDeviceClients beans. parseResonse reads the
 * map entry keyed by FETCH_DEVICE_CONNECTED_CLIENTS, which holds an array, or else
 * FETCH_CLIENT_DETAILS, which holds a single object. It hands each object, together with the API
 * that produced it, to parseAndAddClientObject. That method reads the fields common to both
 * responses, adds user, lastSeen and ssid only for client details, then derives the wireless flag
 * and appends the bean. A missing key or a value of the wrong type yields an empty list.
 */
package com.adventnet.me.opmanager.wireless.meraki.jsonbeans;

import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean Class to represent a Meraki Device Client.
 *
 */
public class MerakiDeviceClients {
	private String clientID;
	private String clientMACAddress;
	private String description;
	private String ipAddress;
	/**
	 * Stays "-1" when the response has no vlan or the vlan is null.
	 */
	private String vlan = "-1";
	private String switchPort;
	/**
	 * Filled from lastSeen, so it is set only for client-details responses.
	 */
	private Long connectedTime;
	private String userName;
	private String ssid;
	private Long txKiloBytes;
	private Long rxKiloBytes;
	private boolean isWirelessDevice = false;
	
	/**
	 * Parses Response from  device client and returns a list of Meraki Device Clients.
	 * @param jsonResponse
	 * @return
	 */
	public static List<MerakiDeviceClients> parseResonse(Map<String, Object> jsonResponse) {
		// The connected-clients key wins if both keys are present. The map itself must not be
		// null.
		List<MerakiDeviceClients> returnLst = new ArrayList<MerakiDeviceClients>();
		
		if(jsonResponse.containsKey(MerakiAPINames.FETCH_DEVICE_CONNECTED_CLIENTS.name())) {
			Object response = jsonResponse.get(MerakiAPINames.FETCH_DEVICE_CONNECTED_CLIENTS.name());
			if(response instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray)response;
				for(int i=0; i<jsonArray.length(); i++) {
					JSONObject jObject = jsonArray.getJSONObject(i);
					// The API name is passed so that the switch in parseAndAddClientObject knows
					// which extra fields this response carries.
					parseAndAddClientObject(MerakiAPINames.FETCH_DEVICE_CONNECTED_CLIENTS, jObject, returnLst);
				}
			}
		} else if(jsonResponse.containsKey(MerakiAPINames.FETCH_CLIENT_DETAILS.name())) {
			Object response = jsonResponse.get(MerakiAPINames.FETCH_CLIENT_DETAILS.name());
			if(response instanceof JSONObject) {
				JSONObject jObject = (JSONObject)response;
				parseAndAddClientObject(MerakiAPINames.FETCH_CLIENT_DETAILS, jObject, returnLst);
			}
		}
		return returnLst;
	}
	
	private static void parseAndAddClientObject(MerakiAPINames clientAPIName, JSONObject jObject, List<MerakiDeviceClients> returnLst) {
		MerakiDeviceClients clientDetails = new MerakiDeviceClients();
		
		// Only the client-details response has user, lastSeen and ssid read here; for the
		// connected-clients list these stay null. lastSeen is required, since getLong throws
		// JSONException if it is absent.
		switch (clientAPIName) {
			case FETCH_CLIENT_DETAILS:
				if(!jObject.isNull("user")) {
					clientDetails.userName = jObject.getString("user");
				}
				clientDetails.connectedTime = jObject.getLong("lastSeen");
				if(!jObject.isNull("ssid")) {
					clientDetails.ssid = jObject.getString("ssid");
				}
				break;

			default:
				break;
		}
		
		// id, mac and ip are required for both APIs. getString throws JSONException if any of them
		// is missing, which aborts the whole list.
		clientDetails.clientID = jObject.getString("id");
		clientDetails.clientMACAddress = jObject.getString("mac");
		
		if(!jObject.isNull("description")) {
			clientDetails.description = jObject.getString("description");
		}
		
		clientDetails.ipAddress = jObject.getString("ip");
		
		if(!jObject.isNull("switchport")) {
			clientDetails.switchPort = jObject.getString("switchport");
		}
		
		if(!jObject.isNull("vlan")) {
			//The vlan attribute may be either a string or a number.
			if (jObject.get("vlan") instanceof String) {
				clientDetails.vlan = jObject.getString("vlan");
			} else {
				// getInt followed by appending "" turns a numeric vlan such as 10 into "10", so
				// both forms end up stored as strings.
				clientDetails.vlan = (jObject.getInt("vlan")) + "";
			}
		}
		
		if(!jObject.isNull("usage")) {
			JSONObject usage = jObject.getJSONObject("usage");
			// Once usage is non-null, both sent and recv must be present. They are stored
			// unchanged as the kilobyte counters; without usage both counters stay null.
			clientDetails.txKiloBytes = usage.getLong("sent");
			clientDetails.rxKiloBytes = usage.getLong("recv");
		}
		
		//A client with an SSID and no switch port is treated as wireless.
		if(clientDetails.switchPort == null && clientDetails.ssid != null) {
			// ssid is read only for client details, so a connected-clients entry is never flagged
			// wireless. For example, ssid "Guest" with switchport null gives true.
			clientDetails.isWirelessDevice = true;
		}
		
		returnLst.add(clientDetails);
	}
	
	public String getClientID() {
		return clientID;
	}

	public String getClientMACAddress() {
		return clientMACAddress;
	}

	public String getDescription() {
		return description;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getUserName() {
		return userName;
	}

	public String getVlan() {
		return vlan;
	}

	public String getSwitchPort() {
		return switchPort;
	}

	public Long getConnectedTime() {
		return connectedTime;
	}

	public String getSsid() {
		return ssid;
	}

	public Long getTxKiloBytes() {
		return txKiloBytes;
	}

	public Long getRxKiloBytes() {
		return rxKiloBytes;
	}

	public boolean isWirelessDevice() {
		return isWirelessDevice;
	}

	@Override
	public String toString() {
		return "MerakiDeviceClients [clientID=" + clientID + ", clientMACAddress=" + clientMACAddress + ", description="
				+ description + ", ipAddress=" + ipAddress + ", vlan=" + vlan + ", switchPort=" + switchPort
				+ ", connectedTime=" + connectedTime + ", userName=" + userName + ", ssid=" + ssid
				+ ", isWirelessDevice=" + isWirelessDevice + "]";
	}
}
