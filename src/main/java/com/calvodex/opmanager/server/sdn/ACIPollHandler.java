/*
 * Parses JSON responses from fabric and controller REST queries into RESTAPIResult values keyed by
 * the PolledData name. Each public handle...Monitors method switches on that name to a private
 * parser, logs what it returns and hands it back; a name that is not listed gives an empty map.
 * Each parser turns the response into nested maps through APIUtil and checks the imdata list. It
 * stores one whole-number value under key "-1" with dataType 1. A lazily created singleton also
 * holds per-host authentication parameters shared by every caller.
 */
package com.calvodex.opmanager.server.sdn;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.restapi.RESTAPILogger;
import com.calvodex.opmanager.server.restapi.RESTAPIObject;
import com.calvodex.opmanager.server.restapi.RESTAPIResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ACIPollHandler {
    /**
     * Created on the first getInstance call; getInstance is synchronized, so at most one instance
     * is made.
     */
    private static ACIPollHandler pollHanler = null;
    /**
     * Static and concurrent, keyed by host name and shared by all users of the singleton;
     * setAuthParam replaces a host's whole map rather than merging into it.
     */
    private static Map<String, Map<String,String>> authParams = new ConcurrentHashMap<>();
    
    private ACIPollHandler(){
        
    }
    
    public static synchronized ACIPollHandler getInstance(){
        if(pollHanler == null){
            pollHanler = new ACIPollHandler();
        }
        return pollHanler;
    }
    
    /**
     * Returns null when nothing was stored for the host, or after clearAuthParam removed it.
     */
    public synchronized Map<String, String> getAuthParam(String hostName){
        return authParams.get(hostName);
    }
    
    public synchronized void setAuthParam(String hostName, Map<String, String> authParam){
        authParams.put(hostName, authParam);
    }
    
    public synchronized void clearAuthParam(String hostName){
        authParams.remove(hostName);
    }
    
    public Map<String,RESTAPIResult> handleACIMonitors(RESTAPIObject restAPIObj, String responseContent, PolledData pd){
        String pdName = pd.getName();
        Map<String,RESTAPIResult> resultObj = new HashMap<>();
        // The name must not be null, since a string switch on null throws NullPointerException.
        switch(pdName){
            case "api-aciHealthScore":
                resultObj = handleACIHealthScore(responseContent, pd);
                break;
            case "api-activeUsersCount":
                resultObj = handleActiveUsersCount(responseContent, pd);
                break;
        }
        RESTAPILogger.debug("ACIPollHandler ACIMonitors ["+pd.getName()+"] "+resultObj);
        return resultObj;
    }
    
    /**
     * Expects imdata entries shaped like {fabricOverallHealthHist5min: {attributes: {healthAvg:
     * "..."}}}; entries without that key are skipped. Every match writes under the same pd name
     * key, so the last matching entry wins.
     */
    private Map<String,RESTAPIResult> handleACIHealthScore(String responseContent, PolledData pd){
        Map<String,RESTAPIResult> resultMap = new HashMap<>();
        try {
            Map responseMap = (Map) APIUtil.getInstance().JSONObjectToMap(new JSONObject(responseContent));
            String totalCount = (String) responseMap.get("totalCount");
            List imdata = (List) responseMap.get("imdata");
            if(imdata != null && !imdata.isEmpty()){
                for(Object obj :imdata){
                    Map nodeMap = (Map)obj;
                    Map dataMap = (Map)nodeMap.get("fabricOverallHealthHist5min");
                    if(dataMap != null && !dataMap.isEmpty()){
                        Map attributeMap = (Map)dataMap.get("attributes");
                        String healthAvg = (String)attributeMap.get("healthAvg");
                        
                        RESTAPIResult result = new RESTAPIResult();
                        result.output = healthAvg;
                        Map data = new HashMap();
                        // healthAvg must be a whole-number string such as "92"; "92.5" throws
                        // NumberFormatException, which the catch below absorbs.
                        data.put("-1", Long.parseLong(healthAvg));
                        result.dataMap = data;
                        result.dataType = 1;
                        resultMap.put(pd.getName(), result);
                    }
                }
            }
        } catch (Exception ex) {
            // Any parse or cast failure ends the loop; the map returned holds only results put
            // before it, often none.
            ex.printStackTrace();
        }
        return resultMap;
    }
    
    /**
     * Reports the response's totalCount as the value, provided imdata is non-empty; the entries
     * themselves are not read. For totalCount "3" the result has output "3" and dataMap {"-1"=3}.
     */
    private Map<String,RESTAPIResult> handleActiveUsersCount(String responseContent, PolledData pd){
        Map<String,RESTAPIResult> resultMap = new HashMap<>();
        try {
            Map responseMap = (Map) APIUtil.getInstance().JSONObjectToMap(new JSONObject(responseContent));
            String totalCount = (String) responseMap.get("totalCount");
            
            List imdata = (List) responseMap.get("imdata");
            if(imdata != null && !imdata.isEmpty()){
                RESTAPIResult result = new RESTAPIResult();
                result.output = totalCount;
                Map data = new HashMap();
                data.put("-1", Long.parseLong(totalCount));
                result.dataMap = data;
                result.dataType = 1;
                resultMap.put(pd.getName(), result);
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultMap;
    }
    
    /**
     * The CPU and memory names share one parser, which branches on the name again.
     */
    public Map<String,RESTAPIResult> handleAPICMonitors(RESTAPIObject restAPIObj, String responseContent, PolledData pd){
        String pdName = pd.getName();
        Map<String,RESTAPIResult> resultObj = new HashMap<>();
        switch(pdName){
            case "api-apicCPU":
            case "api-apicMemory":
                resultObj = handleAPICMemCPU(responseContent, pd);
                break;
        }
        RESTAPILogger.debug("ACIPollHandler APICMonitors ["+pd.getName()+"] "+resultObj);
        return resultObj;
    }
    
    /**
     * Reads procEntity attributes from each imdata entry: cpuPct as given for CPU, or the used
     * share of allocated memory for memory.
     */
    private Map<String,RESTAPIResult> handleAPICMemCPU(String responseContent, PolledData pd){
        Map<String,RESTAPIResult> resultMap = new HashMap<>();
        try {
            Map responseMap = (Map) APIUtil.getInstance().JSONObjectToMap(new JSONObject(responseContent));
            String totalCount = (String) responseMap.get("totalCount");
            List imdata = (List) responseMap.get("imdata");
            String name = pd.getName();
            if(imdata != null && !imdata.isEmpty()){
                for(Object obj :imdata){
                    Map nodeMap = (Map)obj;
                    Map dataMap = (Map)nodeMap.get("procEntity");
                    if(dataMap != null && !dataMap.isEmpty()){
                        Map attributeMap = (Map)dataMap.get("attributes");
                        String value = null;
                        if(name.equals("api-apicCPU")){
                            // cpuPct goes straight to Long.parseLong below, so it must already be
                            // a whole-number string.
                            value = (String)attributeMap.get("cpuPct");
                        }
                        else{
                            String  memFree = (String)attributeMap.get("memFree");
                            String  maxMemAlloc = (String)attributeMap.get("maxMemAlloc");
                            float memFreeLong = Float.parseFloat(memFree);
                            float maxMemAllocLong = Float.parseFloat(maxMemAlloc);
                            // With maxMemAlloc "8000" and memFree "2000", (8000-2000)/8000*100 =
                            // 75.0, stored as "75". Float division by a zero maxMemAlloc gives NaN
                            // or Infinity rather than an exception; Math.round then gives 0 or
                            // Integer.MAX_VALUE.
                            float memLong = ((maxMemAllocLong-memFreeLong)/maxMemAllocLong)*100;
                            value = Math.round(memLong)+"";
                        }
                        
                        RESTAPIResult result = new RESTAPIResult();
                        result.output = value;
                        Map data = new HashMap();
                        data.put("-1", Long.parseLong(value));
                        result.dataMap = data;
                        result.dataType = 1;
                        resultMap.put(pd.getName(), result);
                    }
                }
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultMap;
    }
    
    public Map<String,RESTAPIResult> handleFabricMonitors(RESTAPIObject restAPIObj, String responseContent, PolledData pd){
        String pdName = pd.getName();
        Map<String,RESTAPIResult> resultObj = new HashMap<>();
        switch(pdName){
            case "api-fabricHealthScore":
                resultObj = handleFabricHealthScore(responseContent, pd);
                break;
            case "api-fabricCPU":
                resultObj = handleFabricCPU(responseContent, pd);
                break;
            case "api-fabricMemory":
                resultObj = handleFabricMemory(responseContent, pd);
                break;
        }
        RESTAPILogger.debug("ACIPollHandler FabricMonitors ["+pd.getName()+"] "+resultObj);
        return resultObj;
    }
    
    /**
     * Finds the topSystem entry whose dn equals the DNAME stored for this agent's fabric object,
     * then takes cur from that node's healthInst child.
     */
    private Map<String,RESTAPIResult> handleFabricHealthScore(String responseContent, PolledData pd){
        Map<String,RESTAPIResult> resultMap = new HashMap<>();
        try {
            Map responseMap = (Map) APIUtil.getInstance().JSONObjectToMap(new JSONObject(responseContent));
            String totalCount = (String) responseMap.get("totalCount");
            List imdata = (List) responseMap.get("imdata");
            if(imdata != null && !imdata.isEmpty()){
                for(Object obj :imdata){
                    Map nodeMap = (Map)obj;
                    Map dataMap = (Map)nodeMap.get("topSystem");
                    if(dataMap != null && !dataMap.isEmpty()){
                        Map attributeMap = (Map)dataMap.get("attributes");
                        String dName = (String)attributeMap.get("dn");
                        
                        // The fabric row is looked up again for each topSystem entry, from the
                        // managed-object id of the polled agent.
                        long fabricMOID = MODBUtil.getInstance().getMoID(pd.getAgent());
                        DataObject fabricDO = ACIDBHandler.getInstance().getFabricObjectDO(fabricMOID);
                        // With no stored fabric object fabricDN is null, no entry can match, and
                        // the map stays empty.
                        String fabricDN = fabricDO != null ? (String)fabricDO.getFirstValue("ACIFabricObject", "DNAME") : null;
                        if(dName != null && fabricDN != null && dName.equals(fabricDN)){
                            List childrens = (List)dataMap.get("children");
                            String healthAvg = null;
                            if(childrens != null){
                                // Children without healthInst are skipped; if several have it, the
                                // last one's cur is used.
                                for(Object childern : childrens){
                                    Map childrenMap = (Map)childern;
                                    if(!childrenMap.containsKey("healthInst")){
                                        continue;
                                    }
                                    Map healthInstMap = (Map)childrenMap.get("healthInst");
                                    Map childAttributeMap = (Map)healthInstMap.get("attributes");
                                    healthAvg = (String)childAttributeMap.get("cur");
                                }                            
                            }
                            // No result is stored when the matching node has no healthInst child.
                            if(healthAvg != null){
                                RESTAPIResult result = new RESTAPIResult();
                                result.output = healthAvg;
                                Map data = new HashMap();
                                data.put("-1", Long.parseLong(healthAvg));
                                result.dataMap = data;
                                result.dataType = 1;
                                resultMap.put(pd.getName(), result);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultMap;
    }
    
    /**
     * Takes userAvg from each procSysCPUHist5min entry; every entry writes the same pd name key,
     * so the last one's value is returned.
     */
    private Map<String,RESTAPIResult> handleFabricCPU(String responseContent, PolledData pd){
        Map<String,RESTAPIResult> resultMap = new HashMap<>();
        try {
            Map responseMap = (Map) APIUtil.getInstance().JSONObjectToMap(new JSONObject(responseContent));
            String totalCount = (String) responseMap.get("totalCount");
            List imdata = (List) responseMap.get("imdata");
            if(imdata != null && !imdata.isEmpty()){
                for(Object obj :imdata){
                    Map nodeMap = (Map)obj;
                    Map dataMap = (Map)nodeMap.get("procSysCPUHist5min");
                    Map attributeMap = (Map)dataMap.get("attributes");
                    String avgCPU = (String)attributeMap.get("userAvg");
                    float avgCPULong = Float.parseFloat(avgCPU);
                    // Rounding first lets Long.parseLong accept decimal input: "12.6" becomes
                    // "13".
                    avgCPU = Math.round(avgCPULong)+"";
                    if(avgCPU != null){
                        RESTAPIResult result = new RESTAPIResult();
                        result.output = avgCPU;
                        Map data = new HashMap();
                        data.put("-1", Long.parseLong(avgCPU));
                        result.dataMap = data;
                        result.dataType = 1;
                        resultMap.put(pd.getName(), result);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultMap;
    }
    
    /**
     * Computes used memory as a percentage of total from each procSysMemHist5min entry; as with
     * CPU, the last entry's value is the one kept.
     */
    private Map<String,RESTAPIResult> handleFabricMemory(String responseContent, PolledData pd){
        Map<String,RESTAPIResult> resultMap = new HashMap<>();
        try {
            Map responseMap = (Map) APIUtil.getInstance().JSONObjectToMap(new JSONObject(responseContent));
            String totalCount = (String) responseMap.get("totalCount");
            List imdata = (List) responseMap.get("imdata");
            if(imdata != null && !imdata.isEmpty()){
                for(Object obj :imdata){
                    Map nodeMap = (Map)obj;
                    Map dataMap = (Map)nodeMap.get("procSysMemHist5min");
                    Map attributeMap = (Map)dataMap.get("attributes");
                    String totAvgMem = (String)attributeMap.get("totalAvg");
                    String usedAvgMem = (String)attributeMap.get("usedAvg");
                    
                    float totAvgMemLong = Float.parseFloat(totAvgMem);
                    float usedAvgMemLong = Float.parseFloat(usedAvgMem);
                    // With usedAvg "4000" and totalAvg "16000", 4000/16000*100 = 25.0, which is
                    // rounded and stored as "25".
                    float memLong = (usedAvgMemLong/totAvgMemLong)*100;
                    String memory = Math.round(memLong)+"";
                    if(memory != null){
                        RESTAPIResult result = new RESTAPIResult();
                        result.output = memory;
                        Map data = new HashMap();
                        data.put("-1", Long.parseLong(memory));
                        result.dataMap = data;
                        result.dataType = 1;
                        resultMap.put(pd.getName(), result);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultMap;
    }
   
    
}
