/*
 * Parses organization responses into MerakiOrganization beans and derives a host name from each
 * dashboard URL. parseResonse reads the FETCH_ALL_ORGS array, or else the single
 * FETCH_ORGANIZATION object. parseAndAddMerakiOrgObject builds a bean for every object that has an
 * id. getHostName computes the host lazily on its first call and caches it in hostName.
 */
package com.adventnet.me.opmanager.wireless.meraki.jsonbeans;

import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean Class to represent a Meraki Organization
 *
 */
public class MerakiOrganization {
	private String orgID;
	private String orgName;
	private String orgDashBoardUrl;
	/**
	 * Filled lazily by getHostName and stays null until a call to it succeeds.
	 */
	private String hostName;
	
	/**
	 * Parses Response from organizations and returns a list of Meraki Organizations.
	 * 
	 * @param jsonResponse
	 * @return
	 */
	public static List<MerakiOrganization> parseResonse(Map<String, Object> jsonResponse) {

		List<MerakiOrganization> returnLst = new ArrayList<MerakiOrganization>();
		
		// The all-organizations key wins if both keys are present. A wrong value type or no
		// matching key gives an empty list.
		if(jsonResponse.containsKey(MerakiAPINames.FETCH_ALL_ORGS.name())) {
			Object response = jsonResponse.get(MerakiAPINames.FETCH_ALL_ORGS.name());
			if(!(response instanceof JSONArray)) {
				return returnLst;
			}
				
			JSONArray jsonArray = (JSONArray)response;
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject jObject = jsonArray.getJSONObject(i);
				parseAndAddMerakiOrgObject(jObject, returnLst);
			}
			
		} else if(jsonResponse.containsKey(MerakiAPINames.FETCH_ORGANIZATION.name())) {
			Object response = jsonResponse.get(MerakiAPINames.FETCH_ORGANIZATION.name());
			if(!(response instanceof JSONObject)) {
				return returnLst;
			}
			
			JSONObject jObject = (JSONObject)response;
			parseAndAddMerakiOrgObject(jObject, returnLst);
		}
		return returnLst;
	}
	
	private static void parseAndAddMerakiOrgObject(JSONObject jObject, List<MerakiOrganization> returnLst) {

		if(jObject.isNull("id")) {
			return;
		}

		MerakiOrganization merakiOrganization = new MerakiOrganization();
		merakiOrganization.orgID = jObject.getString("id");
		//Trim is done to remove the whitespaces of name, if any.
		merakiOrganization.orgName = jObject.getString("name").trim();
		// name and url are required: getString throws JSONException if either one is missing.
		merakiOrganization.orgDashBoardUrl = jObject.getString("url");
		returnLst.add(merakiOrganization);
	}

	public String getOrgID() {
		return orgID;
	}

	public String getOrgName() {
		return orgName;
	}

	public String getOrgDashBoardUrl() {
		return orgDashBoardUrl;
	}
	
	public String getHostName(){
		// Once computed, the cached host is returned without parsing the URL again.
		if( hostName !=null ) {
			return hostName;
		}
		
		if( orgDashBoardUrl ==null ) {
			return null;
		}
		
		URI uri;
		try {
			uri = new URI(orgDashBoardUrl);
			hostName = uri.getHost();
			if ( hostName.startsWith("www.") ) {
				hostName = hostName.substring(4);
			}
		} catch (URISyntaxException e) {
			// On a malformed URL, the stack trace is printed and null is returned. Nothing is
			// cached in that case, so the next call tries to parse the URL again.
			e.printStackTrace();
		}
		return hostName;
	}

	@Override
	public String toString() {
		// hostName is left out, so printing the bean never triggers the URL parse.
		return "MerakiOrganization [orgID=" + orgID + ", orgName=" + orgName + ", orgDashBoardUrl=" + orgDashBoardUrl
				+ "]";
	}
}
