package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.ucs.UCSDiscovery;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.discovery.ScheduleDiscoveryUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class RestAPIDiscoveryHandler extends DefaultAPIHandler{


    /*
     * API to re-discover a UCS Device
     */
    public void rediscoverUCS(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        UCSDiscovery ucsdis = new UCSDiscovery();
        String deviceName = request.getParameter("deviceName");     
        String rediscoveryType= request.getParameter("rediscoveryType");
        // A missing or empty type means rediscover everything.
        if(rediscoveryType == null || rediscoveryType.equals("")){
            rediscoveryType = "ALL";
        }
        Properties prop = ucsdis.rediscover(deviceName,rediscoveryType);

        String result = prop.getProperty("result");
        String message=prop.getProperty("message");
        // Only the exact string "true" counts as success; anything else, including a missing
        // result, returns the message under "error".
        if (result != null && result.equals("true")) {
            params.resp.sendResponse(response,new JSONObject().put("message",message).toString());                                 
        } else {
            params.resp.sendResponse(response,new JSONObject().put("error",message).toString());
        }
    }

    /**
     * Returns false when getDiscoveryProps has already sent an error response; the profile is then
     * not added and no audit entry is written.
     */
    public boolean addDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        Properties reqProps = new Properties();
        boolean proceed = getDiscoveryProps(params,request,response,reqProps);
        if(!proceed){
            return false;
        }
        ScheduleDiscoveryUtil.getInstance().addProfile(reqProps);
        JSONObject json = new JSONObject();
        json.put("message",NmsUtil.GetString("webclient.discovery.addprofile.success"));
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID", -1);
        auditProps.put("DESCRIPTION", request.getParameter("profileName") + " " +NmsUtil.GetString("webclient.discoveryprofile.add.success"));
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);
        params.resp.sendResponse(response,json.toString());
        // Runs after the response is sent; once at least one profile exists the prompt tied to
        // ADD_DISCOVERY_PROFILE_ACTION is hidden.
        int discProfilesCount =  ScheduleDiscoveryUtil.getInstance().getProfiles(null).size();
        if(discProfilesCount > 0){
            MessageProvider.getInstance().hideMessageForAction("ADD_DISCOVERY_PROFILE_ACTION");
        }
        return true;
    }

    public void editDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        Properties reqProps = new Properties();
        String profileId = request.getParameter("profileId");
        if(profileId == null){
            params.resp.prop.put("params","profileId");
            params.resp.sendResponse(response,getResponseData(params.resp, 5003));
            return;
        }
        // profileId is put into reqProps before the request parameters are copied, so the copy
        // from the request writes the same value again.
        reqProps.put("profileId",profileId);
        boolean proceed = getDiscoveryProps(params,request,response,reqProps);
        if(!proceed){
            return;
        }
        ScheduleDiscoveryUtil.getInstance().editProfile(reqProps);
        JSONObject json = new JSONObject();
        json.put("message",NmsUtil.GetString("webclient.discovery.editprofile.success"));
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID", -1);
        auditProps.put("DESCRIPTION", request.getParameter("profileName") + " " +NmsUtil.GetString("webclient.discoveryprofile.edit.success"));
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);
        params.resp.sendResponse(response,json.toString());
    }

    public void deleteDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
      
        String profileId = request.getParameter("profileId");
        if(profileId == null){
            params.resp.prop.put("params","profileId");
            params.resp.sendResponse(response,getResponseData(params.resp, 5003));
            return;
        }
        SelectQuery sq = new SelectQueryImpl(new Table("DiscoveryProfile"));
        sq.addSelectColumn(new Column("DiscoveryProfile", "*"));
        // parseLong throws NumberFormatException for a non-numeric profileId, so the request fails
        // before anything is deleted.
        sq.setCriteria(new Criteria(new Column("DiscoveryProfile","PROFILEID"),Long.parseLong(profileId),0));
        DataObject dataObj = DataAccess.get(sq);
        // Stays empty when no profile matches the id, so the audit description then starts with a
        // space; the delete is still attempted.
        String profileName ="";
        if(!dataObj.isEmpty()){
           Row row = dataObj.getFirstRow("DiscoveryProfile");
           profileName = (String)row.get("PROFILENAME");
        }
        // Deletion takes the raw string parameter, while the lookup above used its parsed long
        // value.
        ScheduleDiscoveryUtil.getInstance().deleteProfile(request.getParameter("profileId"));
        JSONObject json= new JSONObject();
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        // All three profile operations audit under the same add-network operation id; only the
        // description text tells add, edit and delete apart.
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID", -1);
        auditProps.put("DESCRIPTION", profileName + " " +NmsUtil.GetString("webclient.discoveryprofile.delete.success"));
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);
        // The success message is sent whether or not a matching profile existed.
        params.resp.sendResponse(response,json.put("message",NmsUtil.GetString("webclient.discoveryprofile.delete.success")).toString());
        
    }
    
     public void getDiscoveryProfiles(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
       String profileType = request.getParameter("profileType");
       params.resp.sendResponse(response,util.listToJSON(ScheduleDiscoveryUtil.getInstance().getProfiles(null,profileType)));
    }
   
    public void getDiscoveryReports(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
       String profileID = request.getParameter("profileId");
       String time = request.getParameter("time");
       params.resp.sendResponse(response,util.listToJSON(ScheduleDiscoveryUtil.getInstance().getReports(profileID,time)));
    }

    public void getDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String profileId = request.getParameter("profileId");
        if(profileId == null){
            params.resp.prop.put("params","profileId");
            params.resp.sendResponse(response,getResponseData(params.resp, 5003));
            return;
        }
    // The profile id is parsed from the request again; a non-numeric value throws
    // NumberFormatException.
    params.resp.sendResponse(response,util.listToJSON(ScheduleDiscoveryUtil.getInstance().getProfiles(Long.parseLong(request.getParameter("profileId")))));
    }

    private boolean getDiscoveryProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response, Properties reqProps) throws Exception{
		// Every non-null request parameter is copied into reqProps, so callers' own keys
		// (profileId) can be overwritten by a same-named request parameter, and later keys set
		// here (clientAddress, userName, schedMap, rangeDetails) override any request parameter of
		// that name.
		SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
		Enumeration<String> paramsList = securityRequest.getParameterNames();
		while(paramsList.hasMoreElements()){
                String paramName = paramsList.nextElement();
                if(securityRequest.getParameter(paramName) !=null){
                    reqProps.put(paramName,securityRequest.getParameter(paramName));
                }
            }
            String [] discParams = ScheduleDiscoveryUtil.getInstance().getDiscoveryParameters();
            // Each name returned by getDiscoveryParameters must be present; the first absent one
            // gets error 5003 and the first present-but-null one gets 5006, and the method returns
            // false after the response is already sent, so callers must send nothing further.
            for(String paramName : discParams){
                List tempList = new ArrayList(reqProps.keySet());
                if(!tempList.contains(paramName)){
                params.resp.prop.put("params",paramName);
                params.resp.sendResponse(response,getResponseData(params.resp, 5003));
                return false;
                }else{
                String value = (String)reqProps.get(paramName);
                    if(value == null){
                    params.resp.prop.put("params",paramName);
                    params.resp.sendResponse(response,getResponseData(params.resp, 5006));
                    return false;
                    }
                }
            }
            String clientAddress = request.getRemoteHost();
            String userName = APIUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
            reqProps.put("clientAddress",clientAddress);
            reqProps.put("userName",userName);
            String sheduleDiscovery = request.getParameter("sheduleDiscovery");
            // Scheduling is only considered outside the standard edition and only when the
            // parameter, spelled "sheduleDiscovery", equals "true" ignoring case; any other value
            // leaves reqProps without a schedMap.
            if(!NmsUtil.isOPMStandardEdition && sheduleDiscovery !=null && sheduleDiscovery.equalsIgnoreCase("true")){
                Map schedMap = new HashMap();
                boolean proceed = getScheduleMap(params,request,response,schedMap);
                if(!proceed){
                    return false;
                }
                reqProps.put("schedMap",schedMap);
            }
            // discoveryType is one of the required discovery parameters checked above only if
            // getDiscoveryParameters lists it; if it is absent from the request, equalsIgnoreCase
            // throws a NullPointerException here.
            String discoveryType = (String) reqProps.getProperty("discoveryType");
            if(discoveryType.equalsIgnoreCase("singledevice"))
            {
                reqProps.put("rangeDetails",getSingleDeviceIP(request));
            }
            // For a CSV profile the result of getDevices decides whether the caller proceeds; it
            // receives the wrapped request so it reads parameters the same way as the loop above.
            if(discoveryType.equalsIgnoreCase("csv")){
                return getDevices(params,securityRequest,response,reqProps);
            }
		return true;

    }
   
    /*
     *  Populates 'schedMap' for schedule discovery.
     */
    public boolean getScheduleMap(APIRequestParams params, HttpServletRequest request, HttpServletResponse response,Map schedMap) throws Exception {
        int schedType = -1;
        boolean toRet =  false;
        try{
            // Missing or non-numeric schedType both land in the catch, since parseInt throws on
            // null as well as on bad text; this error is a plain message, not a numbered response
            // code.
            schedType = Integer.parseInt(request.getParameter("schedType"));
        }catch(Exception x){
            JSONObject json = new JSONObject();
            json.put("message","schedType must be an integer");
            params.resp.sendResponse(response,json.toString());
            return toRet;
        }
        schedMap.put("schedType",String.valueOf(schedType));
        if(schedType == 1){
           String onceDate = request.getParameter("onceDate");
           String onceHour = request.getParameter("onceHour");
           String onceMin = request.getParameter("onceMin");
           if(onceDate == null){
             params.resp.prop.put("params","onceDate");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(onceHour == null){
             params.resp.prop.put("params","onceHour");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(onceMin == null){
             params.resp.prop.put("params","onceMin");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           schedMap.put("onceDate",onceDate);
           schedMap.put("onceHour",onceHour);
           schedMap.put("onceMin",onceMin);
        }else if(schedType == 2){
           String dailyStartDate = request.getParameter("dailyStartDate");
           String dailyHour= request.getParameter("dailyHour");
           String dailyMin = request.getParameter("dailyMin"); 
           if(dailyStartDate == null){
             params.resp.prop.put("params","dailyStartDate");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(dailyHour == null){
             params.resp.prop.put("params","dailyHour");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(dailyMin == null){
             params.resp.prop.put("params","dailyMin");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           schedMap.put("dailyStartDate",dailyStartDate);
           schedMap.put("dailyHour",dailyHour);
           schedMap.put("dailyMin",dailyMin);
        }else if(schedType == 3){
           String weeklyHour = request.getParameter("weeklyHour");
           String weeklyMin = request.getParameter("weeklyMin");
           String weeklyDay = request.getParameter("weeklyDay");
           if(weeklyHour == null){
             params.resp.prop.put("params","weeklyHour");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(weeklyMin == null){
             params.resp.prop.put("params","weeklyMin");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(weeklyDay == null){
             params.resp.prop.put("params","weeklyDay");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           schedMap.put("weeklyHour",weeklyHour);
           schedMap.put("weeklyMin",weeklyMin);
           schedMap.put("weeklyDay",weeklyDay.split(","));
        }else if(schedType == 4){
           String monthlyHour = request.getParameter("monthlyHour");
           String monthlyMin = request.getParameter("monthlyMin");
           String monthlyDate= request.getParameter("monthlyDate");
           if(monthlyHour == null){
             params.resp.prop.put("params","monthlyHour");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(monthlyMin == null){
             params.resp.prop.put("params","monthlyMin");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(monthlyDate == null){
             params.resp.prop.put("params","monthlyDate");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           schedMap.put("monthlyHour",monthlyHour);
           schedMap.put("monthlyMin",monthlyMin);
           schedMap.put("monthlyDate",monthlyDate);
        }else if(schedType == 5){
           String monthlyHour = request.getParameter("monthlyHour");
           String monthlyMin = request.getParameter("monthlyMin");
           String monthlyDay = request.getParameter("monthlyDay");
           String monthlyWeekNum= request.getParameter("monthlyWeekNum");
           // For this type the week number is checked first, so its missing-parameter error takes
           // precedence over the time fields.
           if(monthlyWeekNum == null){
             params.resp.prop.put("params","monthlyWeekNum");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(monthlyHour == null){
             params.resp.prop.put("params","monthlyHour");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(monthlyMin == null){
             params.resp.prop.put("params","monthlyMin");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(monthlyDay == null){
             params.resp.prop.put("params","monthlyDay");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           schedMap.put("monthlyHour",monthlyHour);
           schedMap.put("monthlyMin",monthlyMin);
           schedMap.put("monthlyDay",monthlyDay.split(","));
           schedMap.put("monthlyWeekNum",monthlyWeekNum);
        }else if(schedType == 6){ 
           String yearlyHour = request.getParameter("yearlyHour");
           String yearlyMin = request.getParameter("yearlyMin");
           String yearlyDate= request.getParameter("yearlyDate");
           String yearlyMonth = request.getParameter("yearlyMonth");
           if(yearlyHour == null){
             params.resp.prop.put("params","yearlyHour");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(yearlyMin == null){
             params.resp.prop.put("params","yearlyMin");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(yearlyDate == null){
             params.resp.prop.put("params","yearlyDate");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(yearlyMonth == null){
             params.resp.prop.put("params","yearlyMonth");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           schedMap.put("yearlyHour",yearlyHour);
           schedMap.put("yearlyMin",yearlyMin);
           schedMap.put("yearlyDate",yearlyDate);
           schedMap.put("yearlyMonth",yearlyMonth.split(","));

        }
       return true;
    }
}
