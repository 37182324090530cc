/*
 * Polls hardware sensor data from a server management controller over REST and stores it. login
 * opens a session whose endpoint and response parsing depend on the vendor prefix of the polled
 * data's policy name. processRequest then runs each queued call in apiMap through executeAPI and
 * processResponse, collecting per-category results in the inherited resultObj map, and finally
 * calls saveData to write them to the database. executeAPI sends builder.header's value as
 * X-Auth-Token on every call, so login must come first; logout ends the session and clears
 * builder, after which this object cannot poll again.
 */
package com.calvodex.opmanager.ipmi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.server.restapi.RESTAPIExecutor;
import com.calvodex.opmanager.server.restapi.RESTAPIObject;
import com.calvodex.opmanager.server.restapi.RESTAPIPoll;
import com.calvodex.opmanager.server.restapi.RESTAPIResult;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works on state inherited from RESTAPIPoll: pd for the device and its policy, builder for
 * connection, credentials and session data, apiMap for the calls to run, resultObj for their
 * results, and type for the controller type string compared against IPMIConstants.
 */
public class IPMIRESTAPIPoll extends RESTAPIPoll {

    public HardwareSensorUtil sensorutil = null;
    /**
     * Hands the polled data to RESTAPIPoll; the methods here read the device's agent, name and
     * policy name from pd.
     */
    public IPMIRESTAPIPoll(PolledData pd) {
            super(pd);
            sensorutil = new HardwareSensorUtil();
    }

    /**
     * Returns "success", "failure" or an error message taken from the controller's reply, and
     * returns null when the policy name matches none of the three vendor prefixes.
     */
    @Override
    public String login() throws Exception {
        String responseMessage = null;
        String url = "/redfish/v1/Sessions";
        Map<String,String> headers = new HashMap<>();

        // Credentials travel as a JSON body such as {"UserName":"u","Password":"p"}, built from
        // builder.apiCredential.
        JSONObject postattributes = new JSONObject();
        postattributes.put("UserName",builder.apiCredential.userName);
	postattributes.put("Password",builder.apiCredential.password);
        String policyName = pd.getPolicyName();
        // The session endpoint defaults to /redfish/v1/Sessions; a policy starting with hp_Vendor
        // adds a trailing slash, and one starting with sm_Vendor uses the SessionService path
        // instead, so a dell_Vendor policy keeps the default.
        if(policyName.startsWith(IPMIConstants.hp_Vendor)){
            url = "/redfish/v1/Sessions/";
        } 
        else if (policyName.startsWith(IPMIConstants.sm_Vendor)){
            url = "/redfish/v1/SessionService/Sessions/";
        }
        RESTAPIObject apiObj = new RESTAPIObject("login", url, "POST");
        apiObj.requestBody = postattributes.toString();

        headers.put("content-type", "application/json;charset=utf-8");
        headers.put("Accept", "application/json;charset=utf-8");

        apiObj.requestHeaders = headers;

        // Host name checks are turned off on the shared builder, so they stay off for the calls
        // that follow the login.
        builder.ignoreHostNameVerifier = true;
        // A new HTTP context and cookie store are made on every login, so no cookies from an
        // earlier session are sent with this one.
        builder.localContext = new BasicHttpContext();
        builder.cookieStore = new BasicCookieStore(); 
        builder.localContext.setAttribute("http.cookie-store",builder.cookieStore);

        // The endpoint is made absolute only after the vendor choice above, by prefixing
        // builder.connectUrl.
        apiObj.url = builder.connectUrl + apiObj.url;

        // The header name X-Auth-Token is passed along with the request; executeAPI and logout
        // later read the session token from builder.header under that same name.
        String responseContent = RESTAPIExecutor.getInstance().sendPOST(apiObj, builder, "X-Auth-Token");
        String vendor = builder.ipmiVendor;
        // The parser is chosen by the same policy prefixes as the URL, but dell_Vendor is tested
        // first here.
        if(policyName.startsWith(IPMIConstants.dell_Vendor)){
            responseMessage = parseDellLoginResponse(responseContent);
        } 
        else if(policyName.startsWith(IPMIConstants.hp_Vendor)){
            responseMessage = parseHPLoginResponse(responseContent);
        }
        else if(policyName.startsWith(IPMIConstants.sm_Vendor)){
            responseMessage = parseSuperMicroLoginResponse(responseContent);
        }
        
        return responseMessage;
    }

    private String parseDellLoginResponse(String responseContent) throws Exception{

        Map<String,String> authParam = new HashMap<>();
        if(responseContent == null) {
            return "failure";
        }
        try{
            // A body that is not a JSON object, such as an HTML error page, skips parsing and
            // falls through to "failure".
            if(responseContent.startsWith("{"))
            {   
                JSONObject authJSON = new JSONObject(responseContent);
                boolean response = false;
                if(authJSON != null)
                {   
                    if(authJSON.has("@odata.id")) {
                        authJSON.getString("@odata.id");
                        response = true;
                    }
                    else if(authJSON.has("error"))
                    {
                        response = false;
                        JSONObject error = authJSON.getJSONObject("error");
                        // ExtendedInfo can arrive either as a single object or as an array.
                        // getJSONObject throws on an array, and the catch block below handles that
                        // case.
                        if (error.has("@Message.ExtendedInfo")) {
                            try{
                                JSONObject attributes = error.getJSONObject("@Message.ExtendedInfo");
                                if(attributes.has("Message")) {
                                    String message = attributes.getString("Message");
                                    return message;
                                }
                                return "failure";
                            } catch(Exception ex) {  //@Message.ExtendedInfo sent as an array
                                JSONArray attributes = error.getJSONArray("@Message.ExtendedInfo");
                                JSONObject attrObj = attributes.getJSONObject(0);
                                if(attrObj.has("Message")){
                                    String message = attrObj.getString("Message");
                                    return message;
                                }
                                return "failure";
                            }

                        }
                        return "failure";
                    }
                }
                if(response)
                {
                    // On success, builder.requestHeaders is replaced with an empty map, dropping
                    // any headers left from earlier calls.
                    builder.requestHeaders = authParam;
                    return "success";
                }
            }
            return "failure";
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIPoll :: parseDellLoginResponse : Error while parsing Dell Login Response - " + ex.getMessage(), ex);
            return "failure";
        }
    }

    /**
     * Success here depends only on the HTTP status left in builder.responseCode: 201 means the
     * session was created and the body is not read. Any other status parses the body for an error
     * message, using the same object-or-array handling as the Dell parser.
     */
    private String parseHPLoginResponse(String responseContent) throws Exception{

        Map<String,String> authParam = new HashMap<>();
        boolean response = false;
        if(responseContent == null) {
            return "failure";
        }
        try{
            if(builder.responseCode == 201) {
                response = true;
            } else {
                // When the status is not 201 and the body is not valid JSON, the constructor
                // throws and the outer catch returns "failure".
                JSONObject authJSON = new JSONObject(responseContent);
                if(authJSON.has("error")) {
                    response = false;
                    JSONObject error = authJSON.getJSONObject("error");
                    if (error.has("@Message.ExtendedInfo")) {
                        try{
                            JSONObject attributes = error.getJSONObject("@Message.ExtendedInfo");
                                if(attributes.has("Message"))
                                {
                                    String message = attributes.getString("Message");
                                    return message;
                                }
                                return "failure";
                        } catch(Exception ex) {  //@Message.ExtendedInfo sent as an array
                               JSONArray attributes = error.getJSONArray("@Message.ExtendedInfo");
                               JSONObject attrObj = attributes.getJSONObject(0);
                               if(attrObj.has("Message"))
                               {
                                  String message = attrObj.getString("Message");
                                  return message;
                               }
                        return "failure";
                        }

                    }
                    return "failure";
                }
            }
            if(response)
            {
                builder.requestHeaders = authParam;
                return "success";
            }
            return "failure";
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIPoll :: parseHPLoginResponse : Error while parsing HP Login Response - " + ex.getMessage(), ex);
            return "failure";
        }
    }

    /**
     * Only status 201 counts as success, and a null body returns "failure" even when the status is
     * 201.
     */
    private String parseSuperMicroLoginResponse(String responseContent) throws Exception {
        boolean response = false;
        if (responseContent == null) {
            return "failure";
        }
        try{
            if(builder.responseCode != 201){
                return "failure";
            }
            response = true;
            if (!response) {
                return "failure";
            } else {
                return "success";
            }
        }catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIDiscoveryConnector :: parseSuperMicroLoginResponse : Error while parsing SuperMicro Login response - " + ex.getMessage(), ex);
            return "failure";
        }
    }

    /**
     * Runs every queued API in apiMap's iteration order and then saves once, so saveData sees the
     * results of all categories together.
     */
    public void processRequest() throws Exception {
        String responseContent;
        Iterator<Map.Entry<Long,RESTAPIObject>> aItr = apiMap.entrySet().iterator();
        while(aItr.hasNext()) {
            Map.Entry<Long,RESTAPIObject> aEntry = aItr.next();
            RESTAPIObject restAPIObj = aEntry.getValue();
            // A failed call yields a null response, which is still handed to processResponse; the
            // category handlers then return an empty map or null, and nothing is stored for that
            // category.
            responseContent = executeAPI(restAPIObj);
            processResponse(restAPIObj,responseContent);
        }
        saveData();
    }
    
    /**
     * Sends one request with the session token and returns the body, or null if anything throws,
     * such as builder.header still being null before a login.
     */
    protected String executeAPI(RESTAPIObject restAPIObj) {
        String responseContent = null;
        try{
		   
            Map<String,String> headers = new HashMap<>();

            headers.put("content-type", "application/json;charset=utf-8");
            headers.put("Accept", "application/json;charset=utf-8");
            // A new header map is built for each call, so headers set on the passed object earlier
            // are replaced, not merged.
            headers.put("X-Auth-Token", builder.header.getValue());

            restAPIObj.requestHeaders = headers;

            // For SSL Auth
            builder.ignoreHostNameVerifier = true;

            // Any exception is only logged, so every caller must be ready for a null response.
            responseContent = RESTAPIExecutor.getInstance().sendAPI(restAPIObj, builder);
        } catch(Exception ex) {
            HardwareLogger.error("IPMIRESTAPIPoll :: executeAPI : Exception occurred while executing the API"+restAPIObj.apiName+" - "+ex.getMessage(),ex);
        }
        return responseContent;
    }	

    /**
     * Converts one API response into a sensor map according to its apiName and records it in
     * resultObj under that name.
     */
    protected Map<String,RESTAPIResult> processResponse(RESTAPIObject restAPIObj,String responseContent){
        HardwareLogger.debug("IPMIRESTAPIPoll :: processResponse : Going to process API response in ipmirestapipoll "+restAPIObj.apiName);
        HardwareLogger.debug("IPMIRESTAPIPoll :: processResponse : host "+builder.host+" : responseContent :"+responseContent);
        Map ipmiMap =  new HashMap();
        // An apiName not listed here leaves ipmiMap empty, so that category is silently left out
        // of resultObj.
        switch(restAPIObj.apiName){
            case "fan" :
                // Fan and power parsing also receive the controller type, while temperature and
                // voltage do not.
                ipmiMap = IPMIRESTAPIPollHandler.getInstance().getFanSensorMap(restAPIObj, responseContent, type);
                break;
            case "temperature" :
                ipmiMap = IPMIRESTAPIPollHandler.getInstance().getTempSensorMap(restAPIObj, responseContent);
                break;
            case "power" :
                ipmiMap = IPMIRESTAPIPollHandler.getInstance().getPowerSensorMap(restAPIObj, responseContent, type);
                break;
            case "voltage" :
                ipmiMap = IPMIRESTAPIPollHandler.getInstance().getVoltageSensorMap(restAPIObj,responseContent);
                break;
            case "processors" :
            case "memory" :
                ipmiMap = getOtherSensorMap(restAPIObj,responseContent);
                break;
            case "disk array data" :
                ipmiMap = getStorageMap(restAPIObj,responseContent);
                break;
        }
        RESTAPIResult result = new RESTAPIResult();
        // Only a non-empty map is stored, and a later response with the same apiName replaces the
        // earlier entry.
        if(ipmiMap!=null && !ipmiMap.isEmpty()) {
            result.dataMap = ipmiMap;
            resultObj.put(restAPIObj.apiName,result);
            HardwareLogger.debug("IPMIRESTAPIPoll :: processResponse : "+restAPIObj.apiName+" category response is "+ipmiMap);
        }
        // Returns the whole shared resultObj, not just this call's entry.
        return resultObj;
    }

    /**
     * Builds processor or memory sensors by following each collection member link. Returns a map
     * with "sensorNameList" and "result" lists, an empty map for a null response, and null when
     * nothing was found or anything throws.
     */
    private Map getOtherSensorMap(RESTAPIObject restAPIObj, String responseContent){
        Map<String,Object> procSensorMap = new HashMap<String,Object>(); 
        String response = null;
        try{
            // The empty map returned here is not stored by processResponse, because
            // processResponse drops empty maps.
            if(responseContent == null) {
                return procSensorMap;
            }
            List<String> sensorNameList = new ArrayList<>();
            List<HashMap> respDataList = new ArrayList<>();

            if(IPMIConstants.sm_IPMI_TYPE.equals(type)){
                HardwareLogger.debug("IPMIRESTAPIPoll :: getOtherSensorMap : response code: "+builder.responseCode+" for: "+restAPIObj.apiName);
            }
            // builder.responseCode still holds the status of the collection request that
            // processRequest just sent, so a 404 means the collection itself was not found.
            if(builder.responseCode != 404){     
                Map responseMap = APIUtil.getInstance().JSONObjectToMap(new JSONObject(responseContent));
                List membersList = (List) responseMap.get("Members");
                if(membersList!=null && !membersList.isEmpty()) {
                    // Each member costs one extra GET. For example, a collection with two
                    // processors sends two requests and, if both parse, adds two names and two
                    // detail maps.
                    for(int i=0;i<membersList.size();i++){
                        HashMap respMap = new HashMap();
                        Map members = (Map)membersList.get(i);
                        String url = (String) members.get("@odata.id");
                        RESTAPIObject apiObj = new RESTAPIObject(restAPIObj.apiName,url,"GET");
                        
                        response = executeAPI(apiObj);
                        // The handler receives the parent request object, so the category name
                        // stays the collection's apiName.
                        respMap = IPMIRESTAPIPollHandler.getInstance().getOtherSensorsMap(restAPIObj, response, type);
                        if(respMap!=null && !respMap.isEmpty()) {
                            respDataList.add(respMap);
                            sensorNameList.add((String) respMap.get("sensorName"));
                        }

                    }
                }
            } else if(IPMIConstants.sm_IPMI_TYPE.equals(type) && "memory".equals(restAPIObj.apiName)){
                // For sm_IPMI_TYPE memory that returned 404, a fixed fallback endpoint is read
                // instead, and its "MemorySummary" block becomes a single sensor.
                String memURL = IPMIConstants.sm_MEMORY_LOWER_VERSION_API;
                RESTAPIObject apiObj = new RESTAPIObject(restAPIObj.apiName,memURL,"GET");
                response = executeAPI(apiObj);
                HardwareLogger.debug("IPMIRESTAPIPoll :: getOtherSensorMap : supermicro host "+builder.host+" : memory response :"+response);
                Map memMap = APIUtil.getInstance().JSONObjectToMap(new JSONObject(response));
                HashMap respMap = new HashMap();
                if(!memMap.isEmpty()){
                    // JSONObjectToMap evidently returns nested objects as Properties, as the cast
                    // here and the ones in getStorageMap assume.
                    Properties memProps = (Properties) memMap.get("MemorySummary");
                    respMap = IPMIRESTAPIPollHandler.getInstance().getSMMemorySensorsMap(restAPIObj, memProps, type);
                    if(respMap!=null && !respMap.isEmpty()) {
                        respDataList.add(respMap);
                        sensorNameList.add((String) respMap.get("sensorName"));
                    }
                }
            }
            // Both lists grow together, so an empty pair means no sensor was found; returning null
            // keeps the category out of resultObj.
            if(sensorNameList.isEmpty() && respDataList.isEmpty()){
                return null;
            }
            procSensorMap.put("sensorNameList",sensorNameList); 
            procSensorMap.put("result",respDataList); 

        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIPoll :: getOtherSensorMap : Exception occurred while fetching the other Sensor map - "+ ex.getMessage(), ex);	
            return null;
        }
        return procSensorMap;
    }

    /**
     * Collects drive sensors by walking the storage tree three levels down: the collection, each
     * storage resource, then each drive. Controllers of hp_ILO_TYPE get a second walk through a
     * fixed disk endpoint. An exception anywhere discards every drive found so far and returns
     * null.
     */
    private Map getStorageMap(RESTAPIObject restAPIObj, String responseContent){
        Map<String,Object> diskSensorMap = new HashMap<String,Object>(); 
        String response = null ;
        String childResp = null;
        String contRespContent = null;
        String contResp = null;
        String contChildResp = null;
        String finalResp = null;
        try{
            if(responseContent == null) {
                return diskSensorMap;
            }
            Map responseMap = APIUtil.getInstance().JSONObjectToMap(new JSONObject(responseContent));
            List membersList = (List) responseMap.get("Members");
            List<String> sensorNameList = new ArrayList<>();
            List<HashMap> respDataList = new ArrayList<>();
            if(membersList!=null && !membersList.isEmpty()) {
                for(int i=0;i<membersList.size();i++){
                    Map members = (Map)membersList.get(i);
                    String url = (String) members.get("@odata.id");
                    RESTAPIObject apiObj = new RESTAPIObject(restAPIObj.apiName,url,"GET");
                    response = executeAPI(apiObj);
                    
                    // If executeAPI returned null, the JSONObject constructor throws, and the
                    // whole category ends in the catch block below.
                    Map driveMap = APIUtil.getInstance().JSONObjectToMap(new JSONObject(response));
                    if(!driveMap.isEmpty()){
                        // The storage resource's Name is passed with every drive under it, so each
                        // drive sensor is tied to its enclosing storage.
                        String diskName = (String)driveMap.get("Name");
                        List driveSensorList = (List) driveMap.get("Drives");
                        // Each entry in Drives is only a link, so each one costs one more GET
                        // before the handler can parse it.
                        if(driveSensorList!=null && !driveSensorList.isEmpty()){
                            for(int j=0;j<driveSensorList.size();j++){
                                HashMap respMap = new HashMap();
                                Map map = (Map) driveSensorList.get(j);
                                String childUrl = (String) map.get("@odata.id");
                                RESTAPIObject childObj = new RESTAPIObject(restAPIObj.apiName,childUrl,"GET");
                                childResp = executeAPI(childObj);

                                respMap = IPMIRESTAPIPollHandler.getInstance().getStorageSensorsMap(restAPIObj, childResp, type, diskName);
                                if(respMap!=null && !respMap.isEmpty()) {
                                    respDataList.add(respMap);
                                    sensorNameList.add((String) respMap.get("sensorName"));
                                }
                            }
                        } else if(IPMIConstants.sm_IPMI_TYPE.equals(type)){
                            // When there is no Drives list, sm_IPMI_TYPE controllers carry their
                            // drive data inline under "Devices", so each entry goes straight to
                            // the handler without another request.
                            List smDriveSensorList = (List) driveMap.get("Devices");
                            if(smDriveSensorList!=null && !smDriveSensorList.isEmpty()){
                                HashMap respMap = new HashMap();
                                for(int k=0;k<smDriveSensorList.size();k++){
                                    new HashMap();
                                    Map smMap = (Map) smDriveSensorList.get(k);
                                    respMap = IPMIRESTAPIPollHandler.getInstance().getSMStorageSensorsMap(restAPIObj, smMap, type, diskName);
                                    if(respMap!=null && !respMap.isEmpty()) {
                                        respDataList.add(respMap);
                                        sensorNameList.add((String) respMap.get("sensorName"));
                                    }
                                }
                            }
                        }

                    }
                }
            }
            // Runs after the generic walk, so drives found by both walks are both appended to the
            // lists.
            if(type.equals(IPMIConstants.hp_ILO_TYPE)){
                String url = IPMIConstants.hp_ILO_HDD_DISK_API;
                RESTAPIObject apiContObj = new RESTAPIObject(restAPIObj.apiName,url,"GET");
                contRespContent = executeAPI(apiContObj);
                if(contRespContent!=null){
                    Map contRespMap = APIUtil.getInstance().JSONObjectToMap(new JSONObject(contRespContent));
                    List contMembersList = (List) contRespMap.get("Members");
                    if(contMembersList!=null && !contMembersList.isEmpty()) {
                        for(int i=0;i<contMembersList.size();i++){
                            Map contMembers = (Map)contMembersList.get(i);
                            String contUrl = (String) contMembers.get("@odata.id");
                            RESTAPIObject apiObj = new RESTAPIObject(restAPIObj.apiName,contUrl,"GET");
                            contResp = executeAPI(apiObj);
                            Map diskMap = APIUtil.getInstance().JSONObjectToMap(new JSONObject(contResp));
                            if(!diskMap.isEmpty()){
                                // Both "Links" and "links" are accepted, and below both
                                // "@odata.id" and "href", so either key style resolves to the same
                                // link.
                                Properties linkProps = diskMap.get("Links") !=null ?(Properties)diskMap.get("Links"):(Properties)diskMap.get("links");
                                if(linkProps!=null && !linkProps.isEmpty()){ 
                                    linkProps = (Properties)linkProps.get("PhysicalDrives");
                                    String childUrl = linkProps.get("@odata.id") != null ? (String) linkProps.get("@odata.id") : (String) linkProps.get("href");
                                    RESTAPIObject contChildObj = new RESTAPIObject(restAPIObj.apiName,childUrl,"GET");
                                    contChildResp = executeAPI(contChildObj);
                                    Map childRespFinal = APIUtil.getInstance().JSONObjectToMap(new JSONObject(contChildResp));
                                    List membersListFinal = (List) childRespFinal.get("Members");
                                    if(membersListFinal != null && !membersListFinal.isEmpty()){
                                        // On this path the drive label comes from the controller
                                        // resource's Name.
                                        String diskName = (String) diskMap.get("Name");
                                        for(int k=0;k<membersListFinal.size();k++){
                                            HashMap respDiskMap = new HashMap();
                                            Map members = (Map)membersListFinal.get(k);
                                            String finalUrl = members.get("@odata.id") != null ?(String)members.get("@odata.id"):(String) members.get("href"); 

                                            RESTAPIObject obj = new RESTAPIObject(restAPIObj.apiName,finalUrl,"GET");
                                            finalResp = executeAPI(obj);
                                            respDiskMap = IPMIRESTAPIPollHandler.getInstance().getStorageSensorsMap(restAPIObj, finalResp, type, diskName);
                                            if(respDiskMap!=null && !respDiskMap.isEmpty()) {
                                                respDataList.add(respDiskMap);
                                                sensorNameList.add((String) respDiskMap.get("sensorName"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // As in getOtherSensorMap, returning null stops processResponse from storing an empty
            // storage category.
            if(sensorNameList.isEmpty() && respDataList.isEmpty()){
                return null;
            }
            diskSensorMap.put("sensorNameList",sensorNameList); 
            diskSensorMap.put("result",respDataList); 

        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIPoll :: getStorageMap : Exception occurred while fetching the Storage Sensor map - "+ ex.getMessage(), ex);	
            return null;
        }
        return diskSensorMap;
    }

    /**
     * Writes every category in resultObj to the device's hardware sensor data, deletes sensors by
     * name, raises alarms and updates stats. Errors are logged and the method returns true on
     * every path.
     */
    @Override
    protected boolean saveData(){
        boolean isAlarmSuppressed = false;
        boolean isHWMonitored = true;
        boolean isAnyUpdate = false;
        boolean isSensorAdded = false;
        int deleteSensorInterval = 0; //No I18N
        long componentID = -1;
        long sensorValue = -1;
        String sensorName = "";
        String status = "5";
        String enumeratedStatus = "";
        String componentTableName = "HardwareComponent"; //No i18N
        List<HashMap> alarmEventList = new ArrayList<>();
        List<String> availableSensorList = new ArrayList<>();

        Timestamp st = new Timestamp(System.currentTimeMillis());

        Iterator<Map.Entry<String,RESTAPIResult>> itr = resultObj.entrySet().iterator();
        HardwareLogger.debug("IPMIRESTAPIPoll :: saveData : RESTAPIPoll saveData - " + resultObj.keySet());

        // The managed object id comes from the device cache, keyed by the agent of the polled
        // data.
        long moid = IPMIDBUtil.getInstance().getMOIDFromDeviceCache(pd.getAgent());

        try{
            DataObject ipmiHWSensorDataObject = HardwareSensorUtil.getHardwareSensorDataObject(moid);
            DataObject sensorStatsDO = DataAccess.constructDataObject();
            // When SENSOR_FAILED_ALERT is not configured, the string "false" is passed to the
            // collected info.
            Object alertStatus = HardwareSensorUtil.getGlobalHardwareProps().get("SENSOR_FAILED_ALERT");
            String isAlertStatusEnabled = alertStatus != null ? (String) alertStatus : "false";

            // If several component rows match the MOID, the values of the last row read win. If
            // none match, componentID stays -1 and monitoring stays on by default.
            Criteria componentCriteria = new Criteria(new Column(componentTableName, "MOID"), Long.valueOf(moid), QueryConstants.EQUAL);
            Iterator<Row> iterator = ipmiHWSensorDataObject.getRows(componentTableName, componentCriteria);
            while(iterator.hasNext()) {
                Row componentRow = iterator.next();
                componentID = (long) componentRow.get("COMPONENTID");
                isAlarmSuppressed = Boolean.parseBoolean((String)componentRow.get("ISALARMSUPPRESSED"));
                isHWMonitored = Boolean.parseBoolean((String)componentRow.get("ISMONITORED"));
                deleteSensorInterval = (Integer) componentRow.get("DELETE_SENSOR_INTERVAL");
            }

            // When monitoring is off, nothing is written, not even stats.
            if(isHWMonitored) {
                IPMICollectedInfo colInfo = new IPMICollectedInfo(moid);
                // Severity mappings are looked up by the lower-cased controller type, and only
                // their "API" entry is used.
                Map<String, HashMap> sevDTMap = ((HashMap<String,HashMap>)OpManagerServerUtil.ipmiSeverityMap.get(type.toLowerCase()));
                if(!sevDTMap.isEmpty()) {
                    colInfo.setSeverityStatusMap(sevDTMap.get("API"));
                }
                colInfo.setTimeStamp(st);
                colInfo.setComponentID(componentID);
                colInfo.setIsAlarmSuppressed(isAlarmSuppressed);
                colInfo.setSensorDetails("isAlertStatusEnabled", isAlertStatusEnabled);
                colInfo.setSensorDetails("hostName", pd.getName());
                // colInfo is shared across categories and only its category changes per entry. A
                // failing category is logged and skipped, so the others are still saved.
                while(itr.hasNext()) {
                    try{
                        Map.Entry<String,RESTAPIResult> entry = itr.next();
                        RESTAPIResult result = entry.getValue();
                        colInfo.setCategory(entry.getKey());


                        Map dataMap = result.dataMap;
                        List sensorDetailsList = (List) dataMap.get("result");
                        List<String> sensorNameList = (List)dataMap.get("sensorNameList");
                        if(sensorNameList!= null && !sensorNameList.isEmpty()){
                            availableSensorList.addAll(sensorNameList); 
                        }
                        if(sensorDetailsList!=null){
                            // The handler call comes before ||, so it still runs for every
                            // category after an earlier one has already added a sensor.
                            isSensorAdded = IPMIRESTAPIPollHandler.getInstance().addOrUpdateSensorandStatsDetails(ipmiHWSensorDataObject, sensorStatsDO, colInfo, sensorDetailsList, alarmEventList) || isSensorAdded;
                        }
                    }catch(Exception ex){
                        HardwareLogger.error("IPMIRESTAPIPoll :: saveData : Exception occurred while add/update sensor/statsdeatils - "+ ex.getMessage(), ex);
                    }
                }
                // Receives the sensor names reported across all categories in this poll, together
                // with the component's delete interval; a true result marks the sensor data as
                // changed.
                if(HardwareSensorUtil.deleteSensorName(availableSensorList, ipmiHWSensorDataObject, moid, deleteSensorInterval)) {
                    isAnyUpdate = Boolean.TRUE;
                }
                // Alarms are raised on a clone, so whatever generateAlarm does to its copy does
                // not reach the object written to the database below.
                if(alarmEventList.size() > 0) {
                    DataObject eventCloneDO = (DataObject)ipmiHWSensorDataObject.clone();            
                    HardwareSensorUtil.generateAlarm(eventCloneDO, alarmEventList, moid);
                }
                // Generated values are filled in before cloning, so the copy sent to
                // MonitorNotifier carries the same ids as the stored rows.
                if(isSensorAdded || isAnyUpdate) {
                    try{
                        ipmiHWSensorDataObject = DataAccess.fillGeneratedValues(ipmiHWSensorDataObject);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                    DataObject centralCloneDO = (DataObject)ipmiHWSensorDataObject.clone();
                    DataAccess.update(ipmiHWSensorDataObject);
                MonitorNotifier.sendData(centralCloneDO, 366, 1, 2);	            
                }
                // Stats rows gathered by the handler are written on every monitored poll, whether
                // or not any sensor changed.
                DataAccess.update(sensorStatsDO);
            }
        }
        catch(Exception ex){
            HardwareLogger.error("IPMIRESTAPIPoll :: saveData : Exception occurred while saving API data in collectedinfo - "+ ex.getMessage(), ex);
        }
        return true;
    }

    /**
     * Ends the session at builder.sessionUri and reports whether the controller answered 200. Any
     * error returns false, and builder is cleared on every path.
     */
    public boolean logout() throws Exception{
        String response = "";
        boolean logoutSuccess = false;
        try{
            RESTAPIObject restAPIObj = new RESTAPIObject("deletesession",builder.sessionUri,"POST"); 
            Map<String,String> headers = new HashMap<>();
            headers.put("Accept", "application/json;charset=utf-8");
            headers.put("X-Auth-Token", builder.header.getValue());			

            restAPIObj.requestHeaders = headers;
            // Redirects are not followed, so only the direct reply's status decides success.
            restAPIObj.handleRedirects = false;

            String policyName = pd.getPolicyName();
            // dell_Vendor and sm_Vendor sessions store a relative session path, which needs
            // connectUrl in front; an hp_Vendor session path is used as it stands, as is the path
            // for any other policy.
            if(policyName.startsWith(IPMIConstants.dell_Vendor) || policyName.startsWith(IPMIConstants.sm_Vendor)){
                restAPIObj.url = builder.connectUrl+restAPIObj.url;
            } else if(policyName.startsWith(IPMIConstants.hp_Vendor)){
                restAPIObj.url = builder.sessionUri;
            }

            response = RESTAPIExecutor.getInstance().sendDelete(restAPIObj, builder);
            if(builder.responseCode == 200) {
                logoutSuccess = true;	
            }
        } catch(Exception ex){
            HardwareLogger.error("IPMIRESTAPIPoll :: logout : Error while getting logging out - " +ex.getMessage(), ex);	
        } finally {
            // After this, any method that reads builder fails, so a new builder is needed before
            // this object can log in or poll again.
            builder = null;
        }
        return logoutSuccess;
    }

}
