/*
 * Builds MerakiMRSSID beans from the SSID status response stored under the FETCH_MR_SSID name.
 * parseResonse expects a JSON object whose basicServiceSets array lists the entries.
 * parseAndAddMRSSIDObject turns each entry that has an ssidNumber into a bean and appends it to
 * the shared list.
 */
package com.adventnet.me.opmanager.wireless.meraki.jsonbeans;

import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean Class to represent a Meraki MR SSID.
 *
 */
public class MerakiMRSSID {
	private Integer ssidNumber;
	private String ssidName;
	private boolean enabled;
	private String band;
	private String bssid;
	private String channel;
	
	/**
	 * Private, so instances are created only by the parse methods of this class.
	 */
	private MerakiMRSSID() {
	}
	
	/**
	 * Parses Response from MR SSID status and returns a list of Meraki MR SSIDs.
	 * @param jsonResponse
	 * @return
	 */
	public static List<MerakiMRSSID> parseResonse(Map<String, Object> jsonResponse) {
				
		List<MerakiMRSSID> returnLst = new ArrayList<MerakiMRSSID>();
		
		if(jsonResponse.containsKey(MerakiAPINames.FETCH_MR_SSID.name())) {
			Object response = jsonResponse.get(MerakiAPINames.FETCH_MR_SSID.name());
			// A value that is not an object, or an absent key, gives an empty list.
			if(!(response instanceof JSONObject)) {
				return returnLst;
			}
				
			JSONObject jsonResponseObj = (JSONObject)response;
			// basicServiceSets is required: getJSONArray throws JSONException if it is missing or
			// is not an array.
			JSONArray jsonArray = jsonResponseObj.getJSONArray("basicServiceSets");
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject jObject = jsonArray.getJSONObject(i);
				parseAndAddMRSSIDObject(jObject, returnLst);
			}
		}
		
		return returnLst;
	}
	
	private static void parseAndAddMRSSIDObject(JSONObject jObject, List<MerakiMRSSID> returnLst) {

		/* Skip entries without an SSID number.*/
		if(jObject.isNull("ssidNumber")) {
			return;
		}
		
		MerakiMRSSID mrSSID = new MerakiMRSSID();
		mrSSID.ssidNumber = jObject.getInt("ssidNumber");
		// ssidName, enabled, band and bssid are required. A missing one throws JSONException and
		// ends the whole parse.
		mrSSID.ssidName = jObject.getString("ssidName");
		mrSSID.enabled = jObject.getBoolean("enabled");
		mrSSID.band = jObject.getString("band");
		mrSSID.bssid = jObject.getString("bssid");
		if(!jObject.isNull("channel")) {
			// The numeric channel is stored as text, so 36 becomes "36". A null or absent channel
			// leaves the field null.
			mrSSID.channel = jObject.getInt("channel") + "";
		}
		returnLst.add(mrSSID);
	}

	public Integer getSsidNumber() {
		return ssidNumber;
	}

	public String getSsidName() {
		return ssidName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getBand() {
		return band;
	}

	public String getBssid() {
		return bssid;
	}

	public String getChannel() {
		return channel;
	}

	@Override
	public String toString() {
		return "MerakiMRSSID [ssidNumber=" + ssidNumber + ", ssidName=" + ssidName + ", enabled=" + enabled
				+ ", band=" + band + ", bssid=" + bssid + ", channel=" + channel + "]";
	}
}
