/*
 * Flattens the rogue SSID response stored under FETCH_NETWORK_ROGUE_SSIDS into one
 * MerakiNetworkRogueSSID bean per observed BSSID. parseResonse walks the array of SSID objects.
 * parseAndAddRogueSSIDObject creates a bean for each entry in an SSID's bssids array and copies
 * the SSID-level name, channels and firstSeen into every one. For each BSSID it keeps the
 * strongest rssi reported by the detecting devices.
 */
package com.adventnet.me.opmanager.wireless.meraki.jsonbeans;

import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerakiNetworkRogueSSID {
	private String bssid;
	private String ssidName;
	/**
	 * The largest rssi among the detectedBy entries, never below 0.
	 */
	private Integer maxRSSI;
	private String channels;
	/**
	 * Taken from the SSID's firstSeen, so all BSSIDs of one SSID share the same value.
	 */
	private Long detectedTime;

	public static List<MerakiNetworkRogueSSID> parseResonse(Map<String, Object> jsonResponse) {
		
		List<MerakiNetworkRogueSSID> returnLst = new ArrayList<MerakiNetworkRogueSSID>();
		
		if(jsonResponse.containsKey(MerakiAPINames.FETCH_NETWORK_ROGUE_SSIDS.name())) {
			Object response = jsonResponse.get(MerakiAPINames.FETCH_NETWORK_ROGUE_SSIDS.name());
			if(!(response instanceof JSONArray)) {
				return returnLst;
			}
				
			JSONArray jsonArray = (JSONArray)response;
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject jObject = jsonArray.getJSONObject(i);
				parseAndAddRogueSSIDObject(jObject, returnLst);
			}
		}
		return returnLst;
	}

	private static void parseAndAddRogueSSIDObject(JSONObject ssidObject, List<MerakiNetworkRogueSSID> returnLst) {
		
		// An SSID with an empty bssids array adds nothing to the list. A missing bssids key throws
		// JSONException.
		JSONArray bssids = ssidObject.getJSONArray("bssids");
		
		for(int j=0; j<bssids.length(); j++) {
			JSONObject bssidObject = bssids.getJSONObject(j);
			MerakiNetworkRogueSSID rogueSSID = new MerakiNetworkRogueSSID();
			rogueSSID.ssidName = ssidObject.getString("ssid");
			rogueSSID.bssid = bssidObject.getString("bssid");
			JSONArray detectedByArray = bssidObject.getJSONArray("detectedBy");
			// Because the maximum starts at 0, the result is the largest rssi above 0. Readings
			// 12, 30 and 25 give 30. An empty detectedBy array, or readings that are all 0 or
			// below, give 0.
			int maxSignalStrength = 0;
			for(int k= 0; k< detectedByArray.length(); k++) {
				JSONObject detectedByDevice = detectedByArray.getJSONObject(k);
				if( detectedByDevice.getInt("rssi") > maxSignalStrength) {
					maxSignalStrength = detectedByDevice.getInt("rssi");
				}
			}
			rogueSSID.maxRSSI = maxSignalStrength;
			// channels is reparsed for every BSSID of the same SSID, so each bean gets its own
			// identical string.
			rogueSSID.channels = arrayToString(ssidObject.getJSONArray("channels"));
			rogueSSID.detectedTime = ssidObject.getLong("firstSeen");
			
			returnLst.add(rogueSSID);
		}
	}
	
	/**
	 * This function converts the given array of integers to a single string separated with "," (comma)
	 * 
	 * @param jsonArray
	 */
	private static String arrayToString(JSONArray jsonArray) {
		
		// Joins integer channels with commas. For [1, 6, 11], the result starts as "1", the loop
		// adds ",6", and the last step adds ",11", giving "1,6,11". An empty array gives "".
		switch (jsonArray.length()) {
		case 0:
			return "";
		case 1:
			return jsonArray.getInt(0) + "";
		case 2:
			return jsonArray.getInt(0)+ "," + jsonArray.getInt(1);

		default:
			String returnStr = jsonArray.getInt(0) + "";
			for(int i= 1; i<jsonArray.length()-1; i++) {
				returnStr += "," + jsonArray.getInt(i);
			}
			returnStr+= "," + jsonArray.getInt(jsonArray.length() - 1);
			return returnStr;
		}
	}
	
	public String getBssid() {
		return bssid;
	}

	public String getSsidName() {
		return ssidName;
	}

	public Integer getMaxRSSI() {
		return maxRSSI;
	}

	public String getChannels() {
		return channels;
	}

	public Long getDetectedTime() {
		return detectedTime;
	}

	@Override
	public String toString() {
		return "MerakiNetworkRogueSSID [bssid=" + bssid + ", ssidName=" + ssidName + ", maxRSSI=" + maxRSSI
				+ ", channels=" + channels + ", detectedTime=" + detectedTime + "]";
	}
}
