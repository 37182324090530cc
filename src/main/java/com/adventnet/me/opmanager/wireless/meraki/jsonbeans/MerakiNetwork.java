/*
 * Converts the organization network list stored under the FETCH_ORG_NETWORK name into
 * MerakiNetwork beans. parseResonse walks the array, and parseAndAddMerakiNWObject turns each
 * element that has an id into a bean. Each network's productTypes array is flattened into one
 * comma-separated string by arrayToString.
 */
package com.adventnet.me.opmanager.wireless.meraki.jsonbeans;

import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean Class to represent a Meraki Network.
 *
 */
public class MerakiNetwork {
	private String networkID;
	private String orgID;
	private String networkName;
	private String productTypes;
	
	/**
	 * Parses Response from orgnizations and returns a list of Meraki Network.
	 * @param jsonResponse
	 * @return
	 */
	public static List<MerakiNetwork> parseResonse(Map<String, Object> jsonResponse) {

		// The map must not be null. An absent key, or a value that is not an array, gives an empty
		// list.
		List<MerakiNetwork> returnLst = new ArrayList<MerakiNetwork>();
		
		if(jsonResponse.containsKey(MerakiAPINames.FETCH_ORG_NETWORK.name())) {
			Object response = jsonResponse.get(MerakiAPINames.FETCH_ORG_NETWORK.name());
			if(!(response instanceof JSONArray)) {
				return returnLst;
			}
				
			JSONArray jsonArray = (JSONArray)response;
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject jObject = jsonArray.getJSONObject(i);
				parseAndAddMerakiNWObject(jObject, returnLst);
			}
		}
		return returnLst;
	}
	
	private static void parseAndAddMerakiNWObject(JSONObject jObject, List<MerakiNetwork> returnLst) {

		/* Do not add network if id is null.*/
		if(jObject.isNull("id")) {
			return;
		}
		
		MerakiNetwork merakiNetwork = new MerakiNetwork();
		merakiNetwork.networkID = jObject.getString("id");
		// organizationId, name and productTypes are required. getString and getJSONArray throw
		// JSONException if any of them is missing.
		merakiNetwork.orgID = jObject.getString("organizationId");
		merakiNetwork.networkName = jObject.getString("name");
		merakiNetwork.productTypes = arrayToString(jObject.getJSONArray("productTypes"));
		returnLst.add(merakiNetwork);
	}
	
	/**
	 * This function converts the given array of strings to a single string separated with "," (comma)
	 * 
	 * @param jsonArray
	 */
	private static String arrayToString(JSONArray jsonArray) {
		
		// All the cases produce the same joined form. For ["appliance","switch","wireless"], the
		// result starts as "appliance", the loop adds ",switch" at i=1, and the last step adds
		// ",wireless", giving "appliance,switch,wireless". An empty array gives "".
		switch (jsonArray.length()) {
		case 0:
			return "";
		case 1:
			return jsonArray.getString(0);
		case 2:
			return jsonArray.getString(0) + "," + jsonArray.getString(1);

		default:
			String returnStr = jsonArray.getString(0);
			for(int i= 1; i<jsonArray.length()-1; i++) {
				returnStr += "," + jsonArray.getString(i);
			}
			returnStr+= "," + jsonArray.getString(jsonArray.length() - 1);
			return returnStr;
		}
	}
	
	public String getOrgID() {
		return orgID;
	}

	public String getNetworkID() {
		return networkID;
	}

	public String getNetworkName() {
		return networkName;
	}

	public String getProductTypes() {
		return productTypes;
	}

	@Override
	public String toString() {
		return "MerakiNetwork [networkID=" + networkID + ", orgID=" + orgID + ", networkName=" + networkName
				+ ", productTypes=" + productTypes + "]";
	}
}
