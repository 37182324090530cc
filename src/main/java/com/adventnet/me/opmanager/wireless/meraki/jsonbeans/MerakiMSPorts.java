/*
 * Turns the switch port list stored under the FETCH_MS_PORTS name into MerakiMSPorts beans.
 * parseResonse checks that the value is a JSON array and hands each element to
 * parseAndAddMSPortsObject. That method skips ports without a portId, fills the fields and appends
 * the bean to the shared list. Beans can only be built through this parse, because the constructor
 * is private.
 */
package com.adventnet.me.opmanager.wireless.meraki.jsonbeans;

import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerakiMSPorts {
	private String portID;
	private String displayName;
	private boolean enabled;
	private boolean poeEnabled;
	private String type;
	private String vlan;
	private boolean rstpEnabled;
	/**
	 * Holds the linkNegotiation value of the port.
	 */
	private String link;

	private MerakiMSPorts() {

	}
	
	/**
	 * Parses Response from  switch port client and returns a list of Meraki Device Ports.
	 * @param jsonResponse
	 * @return
	 */
	public static List<MerakiMSPorts> parseResonse(Map<String, Object> jsonResponse) {
		
		List<MerakiMSPorts> returnLst = new ArrayList<MerakiMSPorts>();
		
		if(jsonResponse.containsKey(MerakiAPINames.FETCH_MS_PORTS.name())) {
			Object response = jsonResponse.get(MerakiAPINames.FETCH_MS_PORTS.name());
			// An absent key, or a value that is not an array, gives an empty list.
			if(!(response instanceof JSONArray)) {
				return returnLst;
			}
				
			JSONArray jsonArray = (JSONArray)response;
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject jObject = jsonArray.getJSONObject(i);
				parseAndAddMSPortsObject(jObject, returnLst);
			}
		}
		
		return returnLst;
	}
	
	/**
	 * This function parses the json object and adds the parsed data to list.
	 * 
	 * @param jObject
	 * @param returnLst
	 */
	private static void parseAndAddMSPortsObject(JSONObject jObject, List<MerakiMSPorts> returnLst) {

		// A port with a null or absent portId is skipped and adds nothing to the list.
		if(jObject.isNull("portId")) {
			return;
		}
		
		MerakiMSPorts msPortDetails = new MerakiMSPorts();
		msPortDetails.portID = jObject.getString("portId");

		if(!jObject.isNull("name")) {
			msPortDetails.displayName = jObject.getString("name");
		} else {
			// A missing or null name becomes an empty string rather than null, so getDisplayName
			// never returns null for a parsed port.
			msPortDetails.displayName = "";
		}
		
		// enabled, poeEnabled, type, vlan, rstpEnabled and linkNegotiation are all required. Any
		// missing one throws JSONException and stops the whole parse.
		msPortDetails.enabled = jObject.getBoolean("enabled");
		msPortDetails.poeEnabled = jObject.getBoolean("poeEnabled");
		msPortDetails.type = jObject.getString("type");
		// vlan is read as an int and stored as text, so 20 becomes "20". There is no default value
		// if it is absent; the read throws instead.
		msPortDetails.vlan = jObject.getInt("vlan")  + "";
		msPortDetails.rstpEnabled = jObject.getBoolean("rstpEnabled");
		msPortDetails.link = jObject.getString("linkNegotiation");
		returnLst.add(msPortDetails);
	}
	
	public String getPortID() {
		return portID;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isPoeEnabled() {
		return poeEnabled;
	}

	public String getType() {
		return type;
	}

	public String getVlan() {
		return vlan;
	}

	public String getLink() {
		return link;
	}

	public boolean isRstpEnabled() {
		return rstpEnabled;
	}

	@Override
	public String toString() {
		return "MerakiMSPorts [portID=" + portID + ", displayName=" + displayName + ", enabled=" + enabled
				+ ", poeEnabled=" + poeEnabled + ", type=" + type + ", vlan=" + vlan + ", rstpEnabled=" + rstpEnabled
				+ ", link = " + link + "]";
	}
}
