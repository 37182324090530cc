/*
 * Logs into a Redfish service on a server's management controller, runs the discovery APIs with
 * the resulting session, turns the hardware-information and managed-server responses into flat
 * maps, and then deletes the session. login must run first: it builds a new cookie store and
 * context on builder and passes sendPOST the header name X-Auth-Token, whose value executeAPI and
 * logout later send from builder.header. processRequest walks builder's discovery API map, calling
 * executeAPI and then processResponse for each entry. The vendor in builder.ipmiVendor picks the
 * session path, the login-response parser, the field used as the unique value and the logout URL.
 */
package com.calvodex.opmanager.ipmi;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;
import com.calvodex.opmanager.server.restapi.RESTAPIDiscoveryConnector;
import com.calvodex.opmanager.server.restapi.RESTAPIExecutor;
import com.calvodex.opmanager.server.restapi.RESTAPIObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class IPMIRESTAPIDiscoveryConnector extends RESTAPIDiscoveryConnector {
    @Override
    public java.lang.String login() throws Exception {
        String responseMessage = null;
        // Default session path, kept for Dell and for any vendor other than HP and SuperMicro.
        String url = "/redfish/v1/Sessions";
        Map<String, String> headers = new HashMap<>();
        JSONObject postattributes = new JSONObject();
        postattributes.put("UserName", builder.apiCredential.userName);
        postattributes.put("Password", builder.apiCredential.password);

        String vendor = builder.ipmiVendor;

        if (IPMIConstants.hp_Vendor.equals(vendor)) {
            url = "/redfish/v1/Sessions/";
        } else if (IPMIConstants.sm_Vendor.equals(vendor)) {
            url = "/redfish/v1/SessionService/Sessions/";
        }
        RESTAPIObject apiObj = new RESTAPIObject("login", url, "POST");
        apiObj.requestBody = postattributes.toString();
        headers.put("content-type", "application/json;charset=utf-8");
        headers.put("Accept", "application/json;charset=utf-8");
        apiObj.requestHeaders = headers;
        // A new context holding an empty cookie store is bound under HttpClient's cookie-store
        // attribute on every login, so no cookies carry over from an earlier session on this
        // builder.
        builder.ignoreHostNameVerifier = true;
        builder.localContext = new BasicHttpContext();
        builder.cookieStore = new BasicCookieStore();
        builder.localContext.setAttribute("http.cookie-store", builder.cookieStore);
        // The session path is relative, so the host part from connectUrl is put in front of it
        // here; logout does the same for Dell and SuperMicro.
        apiObj.url = builder.connectUrl + apiObj.url;
        String responseContent = RESTAPIExecutor.getInstance().sendPOST(apiObj, builder, "X-Auth-Token");

        // A vendor that matches none of the three constants leaves responseMessage null, so login
        // returns null rather than "success" or "failure".
        if (IPMIConstants.dell_Vendor.equals(vendor)) {
            responseMessage = parseDellLoginResponse(responseContent);
        } else if (IPMIConstants.hp_Vendor.equals(vendor)) {
            responseMessage = parseHPLoginResponse(responseContent);
        } else if (IPMIConstants.sm_Vendor.equals(vendor)) {
            responseMessage = parseSuperMicroLoginResponse(responseContent);
        }
        return responseMessage;
    }

    private String parseDellLoginResponse(String responseContent) throws Exception {
        if (responseContent == null) {
            return "failure";
        }
        try {
            if (responseContent.startsWith("{")) {
                JSONObject authJSON = new JSONObject(responseContent);
                boolean response = false;
                if (authJSON != null) {
                    if (authJSON.has("@odata.id")) {
                        // Only the presence of the key decides success; the value that is read is
                        // not used.
                        authJSON.getString("@odata.id");
                        response = true;
                    } else if (authJSON.has("error")) {
                        response = false;
                        // An error body that arrives together with a 201 Created status is
                        // reported as "unsupported" instead of as a login failure.
                        if (builder.responseCode == 201) {
                            return "unsupported";
                        }

                        JSONObject error = authJSON.getJSONObject("error");
                        if (error.has("@Message.ExtendedInfo")) {
                            // ExtendedInfo may be a single object or an array of objects
                            try {
                                // getJSONObject throws when ExtendedInfo is an array, which moves
                                // control to the catch block that reads element 0 of the array
                                // instead.
                                JSONObject attributes = error.getJSONObject("@Message.ExtendedInfo");
                                if (attributes.has("Message")) {
                                    String message = attributes.getString("Message");
                                    return message;
                                }
                                return "failure";
                            } catch (Exception ex) {
                                JSONArray attributes = error.getJSONArray("@Message.ExtendedInfo");
                                // An empty array makes getJSONObject(0) throw from inside this
                                // catch block; the outer catch then returns "failure".
                                JSONObject attrObj = attributes.getJSONObject(0);
                                if (attrObj.has("Message")) {
                                    String message = attrObj.getString("Message");
                                    return message;
                                }
                                return "failure";
                            }
                        }
                        return "failure";
                    }
                }
                if (response) {
                    return "success";
                }
            }
            return "failure";
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIDiscoveryConnector :: parseDellLoginResponse : Error while parsing Dell Login response - " + ex.getMessage(), ex);
            return "failure";
        }
    }

    /**
     * For HP, a 201 status alone means success and the body is not parsed. Any other status parses
     * the body, and an "error" object yields its first ExtendedInfo Message, read the same way as
     * for Dell. A JSON body without "error" under a non-201 status is "failure", as is a body that
     * is not JSON.
     */
    private String parseHPLoginResponse(String responseContent) throws Exception {
        boolean response = false;
        if (responseContent == null) {
            return "failure";
        }
        try {
            if (builder.responseCode == 201) {
                response = true;
            } else {
                JSONObject authJSON = new JSONObject(responseContent);
                if (authJSON.has("error")) {
                    response = false;
                    JSONObject error = authJSON.getJSONObject("error"); // No I18N
                    if (error.has("@Message.ExtendedInfo")) { // No I18N

                        try {
                            JSONObject attributes = error.getJSONObject("@Message.ExtendedInfo");
                            if (attributes.has("Message")) {
                                String message = attributes.getString("Message");
                                return message;
                            }
                            return "failure";
                        } catch (Exception ex) {
                            JSONArray attributes = error.getJSONArray("@Message.ExtendedInfo");
                            JSONObject attrObj = attributes.getJSONObject(0);
                            if (attrObj.has("Message")) {// No I18N
                                String message = attrObj.getString("Message");
                                return message;
                            }
                            return "failure";
                        }

                    }
                    return "failure";
                }
            }

            if (response) {
                return "success";
            }
            return "failure";
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIDiscoveryConnector :: parseHPLoginResponse : Error while parsing HP Login response - " + ex.getMessage(), ex);
            return "failure";
        }
    }

    /**
     * For SuperMicro, only the status code counts: 201 gives "success" and anything else
     * "failure". The body only has to be non-null.
     */
    private String parseSuperMicroLoginResponse(String responseContent) throws Exception {
        boolean response = false;
        if (responseContent == null) {
            return "failure";
        }
        try {
            if (builder.responseCode != 201) {
                return "failure";
            }
            response = true;
            if (!response) {
                return "failure";
            }
            return "success";
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIDiscoveryConnector :: parseSuperMicroLoginResponse : Error while parsing SuperMicro Login response - " + ex.getMessage(), ex);
            return "failure";
        }
    }

    @Override
    public Map<String, Object> processRequest() throws Exception {
        Map<String, Object> responseMap = new HashMap<>();
        Map<String, RESTAPIObject> discoveryAPIMap = builder.getDiscoveryAPIMap();
        Iterator<Map.Entry<String, RESTAPIObject>> itr = discoveryAPIMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map tempIPMIMap = new HashMap<>();
            Map.Entry<String, RESTAPIObject> entry = itr.next();
            String apiName = entry.getKey();
            RESTAPIObject restAPIObj = entry.getValue();
            String responseContent = executeAPI(restAPIObj);

            tempIPMIMap = processResponse(restAPIObj, responseContent);
            responseMap.put(restAPIObj.apiName, tempIPMIMap);
            if (tempIPMIMap.get("error") != null) {
                responseMap.put("error", tempIPMIMap.get("error"));
                break;
            }
        }
        return responseMap;
    }

    @Override
    public String executeAPI(RESTAPIObject restAPIObj) {
        String responseContent = null;
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("content-type", "application/json;charset=utf-8");
            headers.put("Accept", "application/json;charset=utf-8");
            headers.put("X-Auth-Token", builder.header.getValue());
            restAPIObj.requestHeaders = headers;
            builder.ignoreHostNameVerifier = true;
            responseContent = RESTAPIExecutor.getInstance().sendAPI(restAPIObj, builder);
            HardwareLogger.debug("IPMIRESTAPIDiscoveryConnector :: executeAPI : API Response for " + restAPIObj.apiName + " is obtained");
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIDiscoveryConnector :: executeAPI : Exception occurred while executing the API" + restAPIObj.apiName + " - " + ex.getMessage(), ex);
        }

        return responseContent;
    }

    @Override
    public Map processResponse(RESTAPIObject restAPIObj, String responseContent) {
        Map ipmiMap = new HashMap<>();
        if ("HardwareInformation".equals(restAPIObj.apiName)) {
            ipmiMap = getHardwareInfoMap(responseContent);
        } else if ("ManagedServer".equals(restAPIObj.apiName)) {
            ipmiMap = getManagedServerMap(restAPIObj, responseContent);
        }
        HardwareLogger.debug("IPMIRESTAPIDiscoveryConnector :: processResponse : Processed API response of " + restAPIObj.apiName + " : " + ipmiMap);
        return ipmiMap;
    }

    private Map getManagedServerMap(RESTAPIObject restAPIObj, String responseContent) {
        String response = null;
        Map<Integer, HashMap> msMap = new HashMap<>();
        try {
            if (responseContent != null) {
                Map responseMap = APIUtil.getInstance().JSONObjectToMap(new JSONObject(responseContent));
                List membersList = (List) responseMap.get("Members");
                if (membersList != null && !membersList.isEmpty()) {
                    for (int i = 0; i < membersList.size(); i++) {
                        HashMap<String, String> respMap = new HashMap<>();
                        Map members = (Map) membersList.get(i);
                        String url = (String) members.get("@odata.id");
                        RESTAPIObject apiObj = new RESTAPIObject(restAPIObj.apiName, url, "GET");
                        response = executeAPI(apiObj);
                        respMap = processManagedServerResponse(response);
                        msMap.put(i, respMap);
                    }

                }
            }

        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIDiscoveryConnector :: getManagedServerMap : Error while getting managed server map - " + ex.getMessage(), ex);
        }
        return msMap;
    }

    /**
     * Builds HostName, PowerState and UniqueValue from one member's JSON. UniqueValue is SKU for
     * Dell and SerialNumber for HP and SuperMicro, and the key is absent for any other vendor. The
     * vendor match ignores case here, while login matches case exactly. A null or unparseable
     * response gives an empty map.
     */
    private HashMap<String, String> processManagedServerResponse(String response) {
        HashMap<String, String> msResponseMap = new HashMap<>();
        try {
            if (response != null) {
                Map responseMap = APIUtil.getInstance().JSONObjectToMap(new JSONObject(response));
                if (!responseMap.isEmpty()) {
                    String hostName = (String) responseMap.get("HostName");
                    String serialNumber = (String) responseMap.get("SerialNumber");
                    String serviceTag = (String) responseMap.get("SKU");
                    String powerState = (String) responseMap.get("PowerState");

                    msResponseMap.put("HostName", hostName);
                    if (IPMIConstants.dell_Vendor.equalsIgnoreCase(builder.ipmiVendor)) {
                        msResponseMap.put("UniqueValue", serviceTag);
                    } else if (IPMIConstants.hp_Vendor.equalsIgnoreCase(builder.ipmiVendor)) {
                        msResponseMap.put("UniqueValue", serialNumber);
                    } else if (IPMIConstants.sm_Vendor.equalsIgnoreCase(builder.ipmiVendor)) {
                        msResponseMap.put("UniqueValue", serialNumber);
                    }
                    msResponseMap.put("PowerState", powerState);
                }
            }
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIDiscoveryConnector :: processManagedServerResponse : Error while processing managed server response - " + ex.getMessage(), ex);
        }
        return msResponseMap;
    }

    /**
     * Copies the Manufacturer, Model, SKU (stored as ServiceTag), SerialNumber and UUID fields.
     * Architecture, OS and OSVersion are never assigned, so those three keys are always present
     * with null values whenever the body is a non-empty JSON object.
     */
    private Map<String, String> getHardwareInfoMap(String responseContent) {
        Map<String, String> hardwareInfoMap = new HashMap<>();
        String architecture = null;
        String os = null;
        String osVersion = null;
        try {
            if (responseContent != null) {
                Map responseMap = APIUtil.getInstance().JSONObjectToMap(new JSONObject(responseContent));
                if (!responseMap.isEmpty()) {
                    String manufacturer = (String) responseMap.get("Manufacturer");
                    String model = (String) responseMap.get("Model");
                    String serviceTag = (String) responseMap.get("SKU");
                    String serialNumber = (String) responseMap.get("SerialNumber");
                    String uuid = (String) responseMap.get("UUID");

                    hardwareInfoMap.put("Manufacturer", manufacturer);
                    hardwareInfoMap.put("Model", model);
                    hardwareInfoMap.put("ServiceTag", serviceTag);
                    hardwareInfoMap.put("SerialNumber", serialNumber);
                    hardwareInfoMap.put("UUID", uuid);
                    hardwareInfoMap.put("Architecture", architecture);
                    hardwareInfoMap.put("OS", os);
                    hardwareInfoMap.put("OSVersion", osVersion);
                }
            }
            return hardwareInfoMap;
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIDiscoveryConnector :: getHardwareInfoMap : Error while getting Hardware Info map - " + ex.getMessage(), ex);
            // The "error" key, which makes processRequest stop, is added only when parsing threw
            // and the last status was 404. A 404 whose body is valid JSON gives a normal map with
            // no error.
            if (builder.responseCode == 404) {
                hardwareInfoMap.put("error", String.valueOf(builder.responseCode));
            }
            return hardwareInfoMap;
        }

    }

    @Override
    public boolean logout() throws Exception {
        String response = "";
        boolean logoutSuccess = false;
        try {
            RESTAPIObject restAPIObj = new RESTAPIObject("deletesession", builder.sessionUri, "POST");

            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json;charset=utf-8");
            headers.put("X-Auth-Token", builder.header.getValue());

            restAPIObj.requestHeaders = headers;
            restAPIObj.handleRedirects = false;
            String vendor = builder.ipmiVendor;
            if (IPMIConstants.dell_Vendor.equalsIgnoreCase(vendor) || IPMIConstants.sm_Vendor.equalsIgnoreCase(vendor)) {
                restAPIObj.url = builder.connectUrl + restAPIObj.url;
            } else if (IPMIConstants.hp_Vendor.equalsIgnoreCase(vendor)) {
                restAPIObj.url = builder.sessionUri;
            }
            response = RESTAPIExecutor.getInstance().sendDelete(restAPIObj, builder);
            if (builder.responseCode == 200) {
                logoutSuccess = true;
            }
        } catch (Exception ex) {
            HardwareLogger.error("IPMIRESTAPIDiscoveryConnector :: logout : Error while getting logging out - " + ex.getMessage(), ex);
        } finally {
            // builder is set to null whether the delete worked or threw.
            this.builder = null;
        }
        return logoutSuccess;
    }
}
