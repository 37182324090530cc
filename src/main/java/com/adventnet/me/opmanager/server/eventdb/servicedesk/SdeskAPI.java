/*
 * Sends service desk requests as HTTP form posts: adding or reopening a ticket, closing it, adding
 * a site, and adding, updating or deleting an asset. Each public method asks SDPTPIHandler for a
 * PostMethod built from an operation name and a servlet path, adds form fields, and hands it to
 * executePostMethod. That method runs the post on the shared ConcurrentHttpClient and returns the
 * response body as a string. The static customParams map is appended only to the ticket add and
 * close posts. Failures are caught inside each public method and become an empty string or a
 * partly filled map instead of an exception.
 */
package com.adventnet.me.opmanager.server.eventdb.servicedesk;

import com.adventnet.me.opmanager.server.util.ConcurrentHttpClient;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetFirewall;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetPrinter;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetRouter;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetServer;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetSwitch;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetUPS;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetUnknown;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetWorkstation;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.methods.PostMethod;

public class SdeskAPI
{
    /**
     * Extra form fields shared by all callers. addCustomParamsTOPostURL reads this map on every
     * ticket add, reopen and close, and sends each entry's key and value through toString.
     */
    private static Map customParams = new HashMap();
    
    /**
     * Runs once when the class is loaded, so the custom fields are set up before any post can be
     * built.
     */
    static
    {
        setCustomParamsMap(); 
    }       
    /**
     * The returned map always holds Model, woID, bvName and reopenFlag. flag and response are
     * added only after the post returns, so a failed call yields a map without them. flag is true
     * for a new request and false for a reopen. Example: woID 42 with reopenFlag "true" sends
     * UpdateRequest for work order 42 with status Open and flag false. A reopenFlag of "yes" or
     * null parses as false and sends AddRequest.
     */
    public static Map<Object,Object> doPostAsTicket(SDPRequest model, String reopenFlag, Long woID)
    {
    
            Map<Object,Object> returnMap = new HashMap<Object,Object>();
            returnMap.put("Model", model);
            returnMap.put("woID", woID);
            // Called before the try, so a null model throws NullPointerException to the caller
            // instead of being caught.
            returnMap.put("bvName", model.getBvName());
            returnMap.put("reopenFlag", reopenFlag);
            
            String response = "";

        try
        {
            PostMethod method = SDPTPIHandler.getInstance().getCustomPostMethod("AddRequest", "/servlets/RequestServlet");
            
            String entity = null;
            if(model.getEntity()!= null)
            {
                entity = model.getEntity();
            }
               
            boolean flag = true;
            if(woID != null && Boolean.valueOf(reopenFlag))
            {
                // setParameter replaces any operation value already on the method, which turns the
                // post into an update of the given work order. The ticket fields below are still
                // sent with it.
                method.setParameter("operation", "UpdateRequest");
                method.setParameter("workOrderID", woID + "");
                method.setParameter("status", "Open");
                
                flag = false;
            }
            
            method.addParameter("title", model.getSubject());
            method.addParameter("subject", model.getDescription());
            method.addParameter("category", model.getCategory());
            method.addParameter("subcategory", model.getSubcategory());
            method.addParameter("item", model.getItem());
            method.addParameter("technician", model.getTechnician());
            method.addParameter("group", model.getGroup());
            method.addParameter("priority", model.getPriority());
            method.addParameter("description", model.getDescription());

            // Custom fields are added after the standard ones with addParameter, which appends. A
            // custom key equal to a standard name is therefore sent as a second value rather than
            // replacing it.
            addCustomParamsTOPostURL(method);
             
            if(model.getSource() != null)
            {
                // The asset is named by the DNS name looked up for the source, not by the raw
                // source string.
                method.addParameter("asset",OpManagerDBUtil.getInstance().getDNSName(model.getSource()));
            }
            if(model.getBvName() != null)
            {
                method.addParameter("BusinessService",model.getBvName());
            }
                // If the post throws, the two puts below are skipped and the caller gets the map
                // without flag or response.
                response = executePostMethod(method);
                returnMap.put("flag", flag);
                returnMap.put("response", response);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return returnMap;
    }
    
    public static void setCustomParamsMap()
    {
        try
        {
           String xmlFilePath = FileConstants.CONF_DIR+"SDPMSPConfig.xml";
           if(new File(xmlFilePath).exists()){
           }
	}
	catch (Exception ex)
	{
              // Errors are logged rather than thrown, so a failure here cannot stop the static
              // initializer or class loading.
              OpManagerLogger.printErr(1, "SDP API:: Error occured on parsing xml file - customParams", ex);
	}
    }
    
    /**
     * Adds nothing when the map is empty. An exception partway through, such as a null key or
     * value, is logged and ends the loop, and the fields already added stay on the method.
     */
    public static void addCustomParamsTOPostURL(PostMethod method)
    {
        try
        {
            if(!customParams.isEmpty())
            {
                Iterator<Map.Entry> entry = customParams.entrySet().iterator();
                while(entry.hasNext())
                {
                    Map.Entry customEntry = entry.next();
                    method.addParameter(customEntry.getKey().toString(), customEntry.getValue().toString());
                }
            }
        }
        catch(Exception e)
        {
            OpManagerLogger.printErr(1, "SDP API:: Error occured on adding customParams", e);
        }    
    }
    
    
    /**
     * The model's description is sent as the close comment. Returns the response body, or an empty
     * string when any step fails. A null woID fails at toString and is caught here.
     */
    public static String closeTicket(SDPRequest model, Long woID) 
    {
        String response = "";
        try {
            PostMethod method = SDPTPIHandler.getInstance().getCustomPostMethod("CloseRequest", "/servlets/RequestServlet");
            method.addParameter("workOrderID", woID.toString());
            method.addParameter("closeComment",model.getDescription()); 
            addCustomParamsTOPostURL(method);
            response = executePostMethod(method); 
                
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Uses the host configuration stored on the method, so the target host is whatever
     * getCustomPostMethod set. Exceptions propagate to the public caller, which catches them.
     */
    private static String executePostMethod(PostMethod method) throws Exception 
    {
        String response = new String();
        HostConfiguration hostConfig = method.getHostConfiguration();
        ConcurrentHttpClient.getHttpClient().executeMethod(hostConfig, method);
        response = method.getResponseBodyAsString();
        return response;
    }

    /**
     * Identifies the asset by the DNS name looked up for moName. Returns the response body, or an
     * empty string after logging a failure.
     */
    public static String deleteAssetDetails(String moName,String moid)
    {
            String response = "";
        try
        {
            PostMethod method = SDPTPIHandler.getInstance().getCustomPostMethod("DeleteAsset", "servlets/AssetServlet");
            String dnsName = OpManagerDBUtil.getInstance().getDNSName(moName);
            method.addParameter("assetName", dnsName);
            response = executePostMethod(method);
        }
        catch(Exception e)
        {
            OpManagerLogger.printErr(1, "SDP API:: Error occured on delete asset details", e);
        }
            return response;
    }
    
    /**
     * The response body is discarded and failures are only printed. Despite the throws clause, no
     * exception reaches the caller, so it cannot tell whether the site was added.
     */
    public static void addSite(String probeName) throws Exception
    {
        try
        {            
            PostMethod method = SDPTPIHandler.getInstance().getCustomPostMethod("AddSite", "/servlets/SiteServlet");
            method.addParameter("siteName", probeName);
            executePostMethod(method);        
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Divides the parsed number by 1024 and rounds half up, so "3072" gives 3 and "1536" gives 2.
     * A null, zero or unparsable string gives 0, and a parse error is printed.
     */
    private static long getRaminGB(String ram)
        {
                double ramsize = 0;
                try
                {

                        if(ram != null)
                        {
                                double tempRam = Double.parseDouble(ram);
                                ramsize = tempRam != 0 ? Double.parseDouble(ram) / 1024.0 : 0;
                        }                    
                }
                catch(Exception e)
                {
                        e.printStackTrace();
                }
                return Math.round(ramsize);
        }     

    /**
     * Each supported record type exposes its fields through getAllDetailsasProperties. A record of
     * any other type, or null, gives null.
     */
    private static Properties getAssetProperties(SDPAssetRecord assetRecord)
    {
        Properties prop = null;

        if(assetRecord instanceof SDPAssetServer)
        {
            prop = ((SDPAssetServer)assetRecord).getAllDetailsasProperties();
        }
        else if(assetRecord instanceof SDPAssetFirewall)
        {
            prop = ((SDPAssetFirewall)assetRecord).getAllDetailsasProperties();
        }
        else if(assetRecord instanceof SDPAssetPrinter)
        {
            prop = ((SDPAssetPrinter)assetRecord).getAllDetailsasProperties();
        }
        else if(assetRecord instanceof SDPAssetRouter)
        {
            prop = ((SDPAssetRouter)assetRecord).getAllDetailsasProperties();
        }
        else if(assetRecord instanceof SDPAssetSwitch)
        {
            prop = ((SDPAssetSwitch)assetRecord).getAllDetailsasProperties();
        }
        else if(assetRecord instanceof SDPAssetUnknown)
        {
            prop = ((SDPAssetUnknown)assetRecord).getAllDetailsasProperties();
        }
        else if(assetRecord instanceof SDPAssetUPS)
        {
            prop = ((SDPAssetUPS)assetRecord).getAllDetailsasProperties();
        }
        else if(assetRecord instanceof SDPAssetWorkstation)
        {
            prop = ((SDPAssetWorkstation)assetRecord).getAllDetailsasProperties();
        }

    return prop;
    }
    
    /**
     * operation names the call passed to getCustomPostMethod and also decides how vendor is
     * filled. Any property that is null is left out of the post. Returns the response body, or an
     * empty string when anything fails.
     */
    public static String setAssetDetails(SDPAssetRecord asset,String operation,Map<String,String>additionalProp)
    {
        String response = "";
        try
        {
            Properties prop = getAssetProperties(asset);
            // A null prop from an unsupported record fails here with NullPointerException, which
            // the catch below turns into an empty response.
            String ciName = prop.getProperty("name");
            String assetType = prop.getProperty("type");
            String ipAddress = prop.getProperty("ipAddress");
            String ramSize = prop.getProperty("ram");
            
            PostMethod method = SDPTPIHandler.getInstance().getCustomPostMethod(operation, "servlets/AssetServlet");
		
            if(ciName != null)
            {
                method.addParameter("assetName", ciName);
            }
            if(assetType != null)
            {
                method.addParameter("assetType", assetType);
            }
            if(ipAddress != null)
            {
                method.addParameter("ipAddress", ipAddress);
            }
            if(ramSize != null)
            {
                method.addParameter("ramSize", ramSize);
            }
            // For UpdateAsset the vendor comes from manufacturer. Because && binds tighter than
            // ||, AddAsset sends productName whenever it is set, while SaveAsset sends it only
            // when manufacturer is also set.
            if(operation.equals("UpdateAsset") && prop.getProperty("manufacturer") != null)
            {
                method.addParameter("vendor", prop.getProperty("manufacturer"));
            }
            else if((operation.equals("AddAsset") || operation.equals("SaveAsset") && prop.getProperty("manufacturer") != null) && prop.getProperty("productName") != null)
            {
                method.addParameter("vendor", prop.getProperty("productName"));
            }	
            // The probe ID is mapped to a name with a database query. No siteName is sent when
            // additionalProp, its probeID entry or the query result is missing.
            if(additionalProp != null && additionalProp.get("probeID") != null)
            {
                // escape quotes so the probe id cannot break out of the SQL literal
                String probeName = OpManagerDBUtil.getInstance().executeQuery("SELECT NAME FROM RegionalServerInfo WHERE STARTID='"+additionalProp.get("probeID").replace("'", "''")+"'");
                // The site is attached only when NmsUtil.getServerRole() returns 1.
                if(NmsUtil.getServerRole() == 1 && probeName != null)
                {
                    method.addParameter("siteName", probeName);
                }
            }
                response = executePostMethod(method);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return response;
    }
}
