/*
 * Runs one poll cycle for a PolledData against REST APIs and passes the values to the collection
 * framework. Callers set up state first: init supplies the API map, and setInstanceBuilder builds
 * the connection builder from stored credential details. processRequest then runs each API in map
 * order through the shared executor, with preProcessAPI and processResponse as empty hooks.
 * saveData writes every entry of resultObj into colInfo and stores it.
 */
package com.calvodex.opmanager.server.restapi;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * RESTAPIPoll polls the data from the specified APIs
 * 
 *
 */
public class RESTAPIPoll {
	
	protected String type;
	protected String vType;
	protected PolledData pd;
	protected Map<Long,RESTAPIObject> apiMap;
	protected RESTAPIInstanceBuilder builder = null;
	/**
	 * Created along with the poll and stamped with its agent and the construction time, so all
	 * values from this instance share that timestamp.
	 */
	protected CollectedInfo colInfo = new CollectedInfo();
	protected Map<String, RESTAPIResult> resultObj = new HashMap<String, RESTAPIResult>();
	protected Map<Long, RESTAPIResult> resultPdObj = new HashMap<Long, RESTAPIResult>();
	
	public RESTAPIPoll(PolledData pd){
		this.pd = pd;
		colInfo.setAgent(pd.getAgent());
		colInfo.setTime(System.currentTimeMillis());
	}
	
	public void init(Map<Long,RESTAPIObject> apiMap) {
		this.apiMap = apiMap;
	}
	
	public void setType(String type, String vType) {
		this.type = type;
		this.vType = vType;
	}

	/**
	 * By default login always returns "success" and logout always returns true.
	 */
	public String login() throws Exception {	
		return "success";
	}
	
	public boolean logout() throws Exception {
		return true;
	}
	
	/**
	 * Creates the RESTAPIInstanceBuilder instance which contains the credential, host information
	 * which should be used to send REST API request
	 * 
	 * @throws Exception
	 */
	public void setInstanceBuilder() throws Exception {
		String groupName = pd.getGroupName();
		String reportServer = pd.getReportingServer();
		// A null or empty reporting server falls back to the agent name, which is then also used
		// for the credential lookup.
		reportServer = reportServer != null && !reportServer.isEmpty() ? reportServer: pd.getAgent();
		String hostName = APIUtil.getInstance().getPollUsing(reportServer);
		Map<String,Object> credentialDetails = RESTAPIUtil.getInstance().getRESTAPICredentialDetails(reportServer, groupName);
		Integer port = (Integer)credentialDetails.get("port");
		String protocol = (String)credentialDetails.get("protocol");
		String authType = (String)credentialDetails.get("authType");
		String model = (String)credentialDetails.get("model");
		Map<String, String> authParams = new HashMap<String, String>();
		authParams.put("authType", authType);
		// Any auth type other than "RESTAPIKeyAuth" (in any case) is passed on as a user name and
		// password.
		if(authType.equalsIgnoreCase("RESTAPIKeyAuth")) {
			String apiKey = (String)credentialDetails.get("apiKey");
			authParams.put("apiKey", apiKey);
		}
		else {
			String userName = (String)credentialDetails.get("userName");
			String password = (String)credentialDetails.get("password");
			authParams.put("userName", userName);
			authParams.put("password", password);
		}
		// The timeout entry must be present; toString accepts either a number or a string.
		String timeout = credentialDetails.get("timeout").toString();
		authParams.put("timeout", timeout);
		// The model from the credential details becomes the builder's apiType, which selects the
		// discovery container.
		builder = new RESTAPIInstanceBuilder(hostName, port+"", protocol, model, authParams);
	}
	
	public void processRequest() throws Exception {
		// apiMap must have been set by init. The return value of processResponse is discarded
		// here.
		Iterator<Map.Entry<Long, RESTAPIObject>> aItr = apiMap.entrySet().iterator();
		while (aItr.hasNext()) {
			Map.Entry<Long, RESTAPIObject> aEntry = aItr.next();
			RESTAPIObject restAPIObj = aEntry.getValue();
			preProcessAPI(restAPIObj, pd);
			String responseContent = executeAPI(restAPIObj);
			processResponse(restAPIObj, responseContent);
		}
	}
	
	/**
	 * Errors are logged and become a null response, so one failing API does not stop the loop.
	 */
	protected String executeAPI(RESTAPIObject restAPIObj) {
		String responseContent = null;
		try {
			responseContent = RESTAPIExecutor.getInstance().sendAPI(restAPIObj, builder);
		} catch(Exception ex) {
			RESTAPILogger.error("Exception occurred while executing the API"+restAPIObj.apiName, ex);
		} 
		return responseContent;
	}
	
	/**
	 * Properties preprocessing before actual request is sent
	 * 
	 * @param restAPIObj
	 * @param pd
	 */
	protected void preProcessAPI(RESTAPIObject restAPIObj, PolledData pd) {	
	}
	
	/**
	 * Parses and Reads the response for a specific APIs
	 * 
	 * @param restAPIObj
	 * @param responseContent
	 * 
	 * @return the parsed attributes, aliases and its values
	 */
	protected Map<String, RESTAPIResult> processResponse(RESTAPIObject restAPIObj, String responseContent) {
		return null;
	}
	
	/**
	 * CollectedInfo receives the Data which might be Single Polled Data or Mutiple Polled Data 
	 * 
	 * @return true
	 */
	protected boolean saveData() {
		// Each entry is stored on its own, and an exception in one is logged before the next is
		// processed. The method always returns true.
		Iterator<Map.Entry<String, RESTAPIResult>> itr = resultObj.entrySet().iterator();
		RESTAPILogger.debug("RESTAPIPoll saveData ["+pd.getName()+"]"+resultObj);
		while (itr.hasNext()) {
			try {
				Map.Entry<String, RESTAPIResult> entry = itr.next();
				RESTAPIResult result = entry.getValue();
				int dataType = result.dataType;
				Map dataMap = result.dataMap;
				MultiplePolledData mpd = null;
				if (pd.getIsMultiplePolledData()) {
					try {
						// When pd reports multiple instances but is not a MultiplePolledData, a
						// new one is built with the same id and properties.
						mpd = (MultiplePolledData) pd;
					} catch (ClassCastException cce) {
						mpd = new MultiplePolledData();
						mpd.setId(pd.getId());
						mpd.setProperties(pd.getProperties());
					}
				}
				for (Object instance : dataMap.keySet()) {
					String instanceString = instance.toString();
					// dataType 2 = string, 1 = long, otherwise double
					if(dataType == 2) {
						String value = dataMap.get(instanceString).toString();
						// Longer strings are cut, e.g. a 250-character value keeps its first 200.
						if(value.length() >200) {
							value = value.substring(0,200);
						}
					  colInfo.setValue(pd, value, instanceString);
					}
					else if (dataType == 1) {
						// The stored value must already be a Long here and a Double below; an
						// Integer fails the cast and skips the rest of this entry.
						long value = (Long) dataMap.get(instance.toString());
						colInfo.setValue(pd, value, instanceString);
					} else {
						double value = (Double) dataMap.get(instance.toString());
						colInfo.setValue(pd, value, instanceString);
					}
				}
				colInfo.getAllPolledData();
				// The same colInfo is passed on every pass, so values set for earlier entries are
				// still in it.
				new StoreData(colInfo);			
			} catch (Exception ex) {
				RESTAPILogger.error("Exception occurred while saving API data in collectedinfo", ex);
			}
		}
		return true;
	}
}
