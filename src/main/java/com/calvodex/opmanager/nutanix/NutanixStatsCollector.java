/*
 * Polls one monitored entity through a REST call and passes the resulting values on for storage.
 * The poll entity carries a list of PolledData entries, and the first entry's community decides
 * whether the entity is a cluster, a host or a VM, which in turn picks the endpoint. Each run
 * sends one request. Each entry's oid is then treated as an expression: its variable tokens are
 * looked up as keys in a sub-object of the response, and the expression is evaluated to a number.
 * Values go into one CollectedInfo, which is stored if any entry produced a value; otherwise a
 * failure is audited against the first entry.
 */
package com.calvodex.opmanager.nutanix;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.poll.StoreData;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Each instance is bound to the poll entity given to its constructor, and each run call makes one
 * collection pass over it.
 */
public class NutanixStatsCollector implements Runnable{
	
	private NutanixPollEntity pollInfo;
	private ExpressionEvaluator expEvaluator = new ExpressionEvaluator();
	/**
	 * Maps PolledData names to the response key that holds their numbers; any name not listed
	 * falls back to "stats". Both listed names read from "usage_stats". The double-brace form
	 * creates an anonymous HashMap subclass for each instance.
	 */
	private Map<String,String> pdNameVsResponseObject = new HashMap<String,String>(){{put("Nutanix-hostStorageUsed", "usage_stats");put("Nutanix-clusterStorageUsage", "usage_stats");}};
	private DataCollectionAudit audit = DataCollectionAudit.getInstance();
	
	public NutanixStatsCollector(NutanixPollEntity pollEnt) {
		this.pollInfo = pollEnt;
	}
	
	@Override
	public void run() {
		collectData();
	}
	
	public void collectData() {
		
		ArrayList<PolledData> pdatas = pollInfo.getPolldata();
		
		// A null or empty list does nothing at all, and no audit failure is logged.
		if(pdatas!=null && !pdatas.isEmpty()) {
			
			// The first entry stands for the whole entity: its community chooses the collector,
			// and it supplies the agent, the reporting server and the key for failure logging.
			PolledData pd1 = pdatas.get(0);
			
			// Stays null when the community matches none of the three constants or when the chosen
			// collector got no value. Both cases fall to the failure branch, which audits only the
			// first entry.
			CollectedInfo colInfo = null;
			
			//Send for stats collection
			if(pd1.getCommunity().equals(NutanixConstants.nutanix_CLUSTER_COMMUNITY)) colInfo = collectClusterMetrics(pollInfo); 
			else if(pd1.getCommunity().equals(NutanixConstants.nutanix_HOST_COMMUNITY)) colInfo = collectHostMetrics(pollInfo);
			else if(pd1.getCommunity().equals(NutanixConstants.nutanix_VM_COMMUNITY)) colInfo = collectVMMetrics(pollInfo);
			
			//Store the collected data
			if(colInfo != null) {
				// Building StoreData with the collected info is how the values are handed to
				// storage; the object itself is not kept.
				new StoreData(colInfo);
				NutanixLogger.printLog(4,"Stored Data for :: "+pd1.getAgent());
			}else {
				//If the data collected is null add failure information
				DataCollectionAudit.getInstance().logFailure(pd1, "No response received from Prism API",true);
				NutanixLogger.printLog(4,"No response received from Prism API for pd:"+pd1.getKey());
			}
			
		}
		
	}
	
	/**
	 * Collects Polled data information for Nutanix Cluster
	 */
	private CollectedInfo collectClusterMetrics(NutanixPollEntity polEnt) {
		
		CollectedInfo colInfo = new CollectedInfo();
		// Turns true as soon as any one entry gets a value. Partial success still returns colInfo,
		// holding only the entries that succeeded.
		boolean dataCollected = Boolean.FALSE;
		ArrayList<PolledData> pdatas = polEnt.getPolldata();
		PolledData pd1 = pdatas.get(0);
		
		polEnt.getUuid();
		
		String reportServer = pd1.getReportingServer();
		
		Double val = null;
		
		try {
			
			// These two timestamps bracket the single request and are reused for every entry's
			// PollingInfo, so all entries report the same request time and offset.
			long reqSentTime = System.currentTimeMillis();
			DataCollectionAudit.getInstance().incrementPrismAPIPollCount();
			// The cluster endpoint takes no uuid, unlike the host and VM paths, which append the
			// entity uuid.
			JSONObject data = NutanixRestAPIHandler.getInstance().getDataFromServer(reportServer, NutanixConstants.tokenized_URL, NutanixConstants.url_PARAM_CLUSTER);
			long resRecTime = System.currentTimeMillis();
			
			colInfo.setAgent(pd1.getAgent());
			// The sample time is taken after the response arrives, not when the request is sent.
			colInfo.setTime(System.currentTimeMillis());
			
			for(PolledData pd : pdatas) {
				
				try {
					val = null;
					String responseObj = pdNameVsResponseObject.getOrDefault(pd.getName(), "stats"); //stats is the default response object in which the stats will be present in the result. However for some of the PD's the stats are present in different response obejct. So providing a mapping
					// isNull is true for a missing key or a JSON null. The entry is then audited
					// as failed and the loop moves on to the next entry.
					if(!data.isNull(responseObj)) {
						JSONObject statsData = data.getJSONObject(responseObj);
						val = evaluateExpForPD(pd, statsData);
						if(val!=null) {
							NutanixLogger.printLog(4, "Collected value for the pd:"+pd.getKey()+" is:"+val);
							// Numeric type 3 keeps the double. Every other type is rounded to a
							// long by Math.round, for example 12.5 becomes 13 and 12.4 becomes 12.
							if(pd.getNumericType()==(short)3) {
								colInfo.setValue(pd,val, "-1");
							}else {
								colInfo.setValue(pd,Math.round(val), "-1");
							}
							dataCollected = Boolean.TRUE;
							// A timing record is attached only for entries with stats enabled.
							if(pd.isStatsEnabled()) {
								PollingInfo pinfo = updatePollingInfo(pd, reqSentTime, resRecTime);
								colInfo.addPollingInfo(pinfo);
							}
						}else {
							audit.logFailure(pd, "Problem in collecting data from this entity", true);
							NutanixLogger.printLog(4,"Problem in collecting data from this entity for pd:"+pd.getKey());
							continue;
						}
					}else {
						audit.logFailure(pd, "Cluster Response Object Is Null", true);
						NutanixLogger.printLog(4,"No Stats Collected for pd:"+pd.getKey());
					}
				}catch(NumberFormatException nex) {
					// Per-entry exceptions are logged but not audited, unlike the null-value
					// paths. Catching them here keeps one bad entry from stopping the rest.
					NutanixLogger.printErr(1,"NumberFormatException while collecting data for PD:"+pd.getKey(), nex);
				}catch(Exception ex) {
					NutanixLogger.printErr(1,"Exception while collecting data for PD:"+pd.getKey(), ex);
				}
				
			}
			
		}catch(Exception e) {
			// Reached when the request or the setup before the loop throws. dataCollected stays
			// false in that case, so null is returned and the caller audits the failure.
			NutanixLogger.printErr(1,"Exception while collecting data for cluster :"+reportServer, e);
		}
		
		if(dataCollected) {
			return colInfo;
		}else {
			return null;
		}
		
	}
	
	/**
	 * Collects Polled data information for a Nutanix Host
	 */
	private CollectedInfo collectHostMetrics(NutanixPollEntity polEnt) {
		
		CollectedInfo colInfo = new CollectedInfo();
		boolean dataCollected = Boolean.FALSE;
		ArrayList<PolledData> pdatas = polEnt.getPolldata();
		PolledData pd1 = pdatas.get(0);
		
		// Appended to the host path parameter so the request targets this one host.
		String uuid = polEnt.getUuid();
		
		String reportServer = pd1.getReportingServer();
		
		Double val = null;
		
		try {
			
			long reqSentTime = System.currentTimeMillis();
			DataCollectionAudit.getInstance().incrementPrismAPIPollCount();
			// The flow is the same as the cluster collector apart from the endpoint and the log
			// texts.
			JSONObject data = NutanixRestAPIHandler.getInstance().getDataFromServer(reportServer, NutanixConstants.tokenized_URL, NutanixConstants.url_PARAM_HOST + uuid);
			long resRecTime = System.currentTimeMillis();
			
			colInfo.setAgent(pd1.getAgent());
			colInfo.setTime(System.currentTimeMillis());
			
			for(PolledData pd : pdatas) {
				
				try {
					val = null;
					String responseObj = pdNameVsResponseObject.getOrDefault(pd.getName(), "stats"); //stats is the default response object in which the stats will be present in the result. However for some of the PD's the stats are present in different response obejct. So providing a mapping
					if(!data.isNull(responseObj)) {
						JSONObject statsData = data.getJSONObject(responseObj);
						val = evaluateExpForPD(pd, statsData);
						if(val!=null) {
							if(pd.getNumericType()==(short)3) {
								colInfo.setValue(pd,val, "-1");
							}else {
								colInfo.setValue(pd,Math.round(val), "-1");
							}
							dataCollected = Boolean.TRUE;
							NutanixLogger.printLog(4,"Stats Collected for pd:"+pd.getKey());
							if(pd.isStatsEnabled()) {
								PollingInfo pinfo = updatePollingInfo(pd, reqSentTime, resRecTime);
								colInfo.addPollingInfo(pinfo);
							}
						}else {
							audit.logFailure(pd, "Problem in collecting data from this entity", true);
							NutanixLogger.printLog(4,"Problem in collecting data from this entity for pd:"+pd.getKey());
							continue;
						}
					}else {
						// Only the message text differs from the cluster branch, which lets the
						// audit show which entity type had no response object.
						audit.logFailure(pd, "Host Response Object Is Null", true);
						NutanixLogger.printLog(4,"No Stats Collected for pd:"+pd.getKey());
					}
				}catch(NumberFormatException ex) {
					NutanixLogger.printErr(1,"NumberFormatException while collecting data for PD:"+pd.getKey(), ex);
				}catch(Exception ex) {
					NutanixLogger.printErr(1,"Exception while collecting data for PD:"+pd.getKey(), ex);
				}
				
			}
			
		}catch(Exception e) {
			NutanixLogger.printErr(1,"Exception while collecting data for host :"+pd1.getAgent()+" having report server "+reportServer, e);
		}
		
		if(dataCollected) {
			return colInfo;
		}else {
			return null;
		}
		
	}
	
	/**
	 * Collects Polled data information for a Nutanix VM 
	 */
	private CollectedInfo collectVMMetrics(NutanixPollEntity polEnt) {
		
		CollectedInfo colInfo = new CollectedInfo();
		boolean dataCollected = Boolean.FALSE;
		ArrayList<PolledData> pdatas = polEnt.getPolldata();
		PolledData pd1 = pdatas.get(0);
		
		// Appended to the VM path parameter to address this VM.
		String uuid = polEnt.getUuid();
		
		String reportServer = pd1.getReportingServer();
		
		Double val = null;
		
		try {
			
			long reqSentTime = System.currentTimeMillis();
			DataCollectionAudit.getInstance().incrementPrismAPIPollCount();
			// Uses the V1 tokenized URL, unlike the cluster and host collectors.
			JSONObject data = NutanixRestAPIHandler.getInstance().getDataFromServer(reportServer, NutanixConstants.tokenized_V1_URL, NutanixConstants.url_PARAM_VM + uuid);
			long resRecTime = System.currentTimeMillis();
			
			colInfo.setAgent(pd1.getAgent());
			colInfo.setTime(System.currentTimeMillis());
			
			for(PolledData pd : pdatas) {
				
				try {
					val = null;
					String responseObj = pdNameVsResponseObject.getOrDefault(pd.getName(), "stats"); //stats is the default response object in which the stats will be present in the result. However for some of the PD's the stats are present in different response obejct. So providing a mapping
					if(!data.isNull(responseObj)) {
						JSONObject statsData = data.getJSONObject(responseObj);
						val = evaluateExpForPD(pd, statsData);
						if(val!=null) {
							if(pd.getNumericType()==(short)3) {
								colInfo.setValue(pd,val, "-1");
							}else {
								colInfo.setValue(pd,Math.round(val), "-1");
							}
							dataCollected = Boolean.TRUE;
							NutanixLogger.printLog(4,"Stats Collected for pd:"+pd.getKey());
							if(pd.isStatsEnabled()) {
								PollingInfo pinfo = updatePollingInfo(pd, reqSentTime, resRecTime);
								colInfo.addPollingInfo(pinfo);
							}
						}else {
							audit.logFailure(pd, "Problem in collecting data from this entity", true);
							NutanixLogger.printLog(4,"Problem in collecting data from this entity for pd:"+pd.getKey());
							continue;
						}
					}else {
						audit.logFailure(pd, "VM Response Object Is Null", true);
						NutanixLogger.printLog(4,"No Stats Collected for pd:"+pd.getKey());
					}
				}catch(NumberFormatException ex) {
					NutanixLogger.printErr(1,"NumberFormatException while collecting data for PD:"+pd.getKey(), ex);
				}catch(Exception ex) {
					NutanixLogger.printErr(1,"Exception while collecting data for PD:"+pd.getKey(), ex);
				}
				
			}
			
		}catch(Exception e) {
			// Includes both agent and reporting server, since one reporting server can answer for
			// many VMs.
			NutanixLogger.printErr(1,"Exception while collecting data for VM :"+pd1.getAgent()+" having report server "+reportServer, e);
		}
		
		if(dataCollected) {
			return colInfo;
		}else {
			return null;
		}
		
	}
	
	/**
	 * Builds the timing record for one entry. The request time and the request-to-response offset
	 * come from the two shared timestamps, and the entry id is set as minID.
	 */
	public PollingInfo updatePollingInfo(PolledData pd,long reqSentTime,long resRecTime) {

		PollingInfo pinfo = new PollingInfo(pd.getScheduleTime(), pd.getProtocol(), pd.getAgent(), pd.getName(), pd.getPeriod());
		pinfo.setReqToDevTime(reqSentTime);
		pinfo.setMinID(pd.getId());
		pinfo.setReqProcessOffset(reqSentTime, resRecTime);
		
		return pinfo;
		
	}
	
	/**
	 * Returns null whenever any referenced key is absent or evaluation throws, and the callers
	 * audit that as a collection failure for the entry.
	 */
	private Double evaluateExpForPD(PolledData pd,JSONObject pdData) {
		
		Double evalValue = null;
		
		try {
			
			HashMap valueHashMap = new HashMap();
			String oid = pd.getOid();
			// The oid is an expression over response keys, not a literal identifier. For an oid
			// such as x*100, the postfix tokens include x, 100 and *, and only x is looked up.
			Vector expPostFix = this.expEvaluator.convert_toPostFix(oid);

			Enumeration enu = expPostFix.elements();
			while(enu.hasMoreElements())
			{
				String token = (String)enu.nextElement();
				// Numeric literals and operators need no lookup. Every other token is taken as a
				// key of pdData.
				if(isNumber(token) || oper(token)){
					continue;
				}else{
					// One missing key aborts the whole expression rather than evaluating with a
					// partial map.
					if(pdData.isNull(token)) return null;
					String val = pdData.getString(token);
					// Values are stored as strings; the evaluator receives them as they appear in
					// the response.
					valueHashMap.put(token, val);
				}
			}
			// Evaluates the postfix vector, substituting the collected values for their tokens.
			evalValue = this.expEvaluator.evaluateExpr(expPostFix, valueHashMap);
			
			
		}catch(Exception e) {
			NutanixLogger.printErr(1,"Exception while evaluating data for PD:"+pd.getKey(), e);
			return null;
		}
		
		return evalValue;
		
	}
	
	private boolean isNumber(String token){
		// Decides whether a token is a literal, using the shared NUMBERPATTERN.
		return OpManagerUtil.NUMBERPATTERN.matcher(token).matches();
	}
	
	private boolean bi_oper(String token){
		String validOprTokens="+-*/^%<>|:,";
		// indexOf accepts any token that is a substring of the list, so single characters such as
		// "*" match, and so do adjacent pairs such as "<>".
		if(validOprTokens.indexOf(token)>-1){
			return true;
		}
		else{
			return false;
		}
	}
	
	private boolean unary_oper(String token){
		if(token.equals("sum")){
			return true;
		}
		else{
			return false;
		}
	}
	
	private boolean spl_oper(String token){
		// Exact, case-sensitive matches only: "max" and "min" qualify, while "MAX" would be
		// treated as a response key.
		if(token.equals("max")){
			return true;
		}
		if(token.equals("min")){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * A token counts as an operator when either bi_oper or spl_oper accepts it. Anything else that
	 * is not numeric is looked up as a field.
	 */
	private boolean oper(String token){
		if(bi_oper(token)){
			return true;
		}
		if(spl_oper(token)){
			return true;
		}
		return false;
	}

}
