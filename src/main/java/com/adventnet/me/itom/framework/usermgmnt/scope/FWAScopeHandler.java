/*
 * Scope checks that decide whether the current user may act on a firewall-related parameter value.
 * Each check takes a ScopeValidationData carrying the user id, user name and parameter name and
 * value. Most methods return true at once when the user holds "adminAccess". Otherwise they
 * compare the value with the resources assigned to the user, through a database, cache or settings
 * helper. Some also pass when NmsUtil.isCentral is set. The rule-admin checks instead read the
 * user's RA mode string. Several methods catch exceptions, log them and return false.
 */
package com.adventnet.me.itom.framework.usermgmnt.scope;

import com.adventnet.fa.server.api.FwSettingsUtil;
import com.adventnet.fa.server.api.FwaApiDBUtil;
import com.adventnet.fa.server.api.FwaApiUtil;
import com.adventnet.fa.webclient.FwUtil;
import com.adventnet.la.LaCacheManager;
import com.adventnet.la.util.nf.FwaAlertUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class FWAScopeHandler
{
    private static final Logger LOGGER = Logger.getLogger(FWAScopeHandler.class.getName());
    
    /**
     * Passes for admins or when NmsUtil.isCentral is set. Otherwise the raw parameter value is
     * checked as a resource id of the user.
     */
    public boolean isAuthorisedFW(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        if ( ( ITOMAAAUtil.checkUserPermission("adminAccess") ) || ( NmsUtil.isCentral ) )
        {
            return true;
        }

        return FwaApiDBUtil.getInstance().isAuthorisedResource(scopeData.getUserId(), scopeData.getParamValue());
    }
    
    /**
     * The parameter value must be a JSON object. "rid" is checked before "reportId". For example,
     * {"rid":"all","reportId":"5"} skips the rid branch and checks report 5. A null value, or one
     * with neither key, passes.
     */
    public boolean isValidParam(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if (!ITOMAAAUtil.checkUserPermission("adminAccess") && scopeData.getParamValue() != null && !NmsUtil.isCentral  )
        {
            JSONObject params = new JSONObject(scopeData.getParamValue());
            
            if( ( params.opt("rid") != null ) && !"all".equals(params.getString("rid")) )
            {
                return FwaApiDBUtil.getInstance().isAuthorisedResource(scopeData.getUserId(), params.getString("rid"));
            }
            else if( ( params.opt("reportId") != null ) && !"all".equals(params.getString("reportId")) ) 
            {
                return FwaApiDBUtil.getInstance().isAuthorisedReport(scopeData.getUserId(), params.getString("reportId"));
            }
       }
        return true;
    }

    /**
     * Non-admins must own the alert profile named by the parameter value. Admins always pass.
     */
    public boolean isAuthorisedAlertProfile(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if ( !ITOMAAAUtil.checkUserPermission("adminAccess") )
        {
            return FwaAlertUtil.getInstance().isAuthorisedAlertProfile(scopeData.getUserId(), scopeData.getParamValue());
        }
        return true;
    }

    /**
     * Non-admins must own the report named by the parameter value.
     */
    public boolean isAuthorisedReport(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if ( !ITOMAAAUtil.checkUserPermission("adminAccess") )
        {
            return FwaApiDBUtil.getInstance().isAuthorisedReport(scopeData.getUserId(), scopeData.getParamValue());
        }
        return true;
    }

    /**
     * Interface ownership is checked only for non-admins when not running as central.
     */
    public boolean isAuthorisedInterface(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if ( !ITOMAAAUtil.checkUserPermission("adminAccess") && !NmsUtil.isCentral  )
        {
            return FwaApiDBUtil.getInstance().isAuthorisedInterface(scopeData.getUserId(), scopeData.getParamValue());
        }
        return true;
    }
    /**
     * Passes when the RA mode is "1" or "2". Any other value, or an exception, gives false.
     */
    public boolean isRuleAdminAllowedUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try {
        	Long userId = scopeData.getUserId();
        	String raUser = FwUtil.getRAMode(String.valueOf(userId));
        	if("1".equalsIgnoreCase(raUser) || "2".equalsIgnoreCase(raUser)) 
        	{
        		return true;
        	}
        	return false;
		} catch (Exception e)
		{
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "### Exception in isRuleAdminAllowedUser : ", e);
		}
		return false;
    }
    /**
     * Passes only for RA mode "2". isRuleAdminApprovalAllowedUser below is the matching check for
     * mode "1".
     */
    public boolean isRuleAdminApprovalRestrictedUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try {
        	Long userId = scopeData.getUserId();
        	String raUser = FwUtil.getRAMode(String.valueOf(userId));
        	if(!"2".equalsIgnoreCase(raUser))
        	{
        		return false;
        	}
        	return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "### Exception in isRuleAdminAllowedUser : ", e);
		}
		return false;
    }
    public boolean isRuleAdminApprovalAllowedUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try {
        	Long userId = scopeData.getUserId();
        	String raUser = FwUtil.getRAMode(String.valueOf(userId));
        	if(!"1".equalsIgnoreCase(raUser))
        	{
        		return false;
        	}
        	return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "### Exception in isRuleAdminAllowedUser : ", e);
		}
		return false;
    }
    /**
     * Uses both the user id and the user name. An exception gives false.
     */
    public boolean isRuleAdminSuperUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try {
        	Long userId = scopeData.getUserId();
        	String uname = scopeData.getUserName();
       
        	return FwUtil.isSuperAdmin(String.valueOf(userId), uname);
        	
		} catch (Exception e)
		{
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "### Exception in isRuleAdminAllowedUser : ", e);
		}
		return false;
    }

    /**
     * For non-admins, the parameter value is checked as a ddid owned by the user. An exception
     * gives false.
     */
    public boolean isAuthorisedDdId(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try {
        	
            if ( ITOMAAAUtil.checkUserPermission("adminAccess") )
            {
                return true;
            }
            return FwaApiDBUtil.getInstance().isAuthorisedDdid(scopeData.getUserId(), 
            		 scopeData.getParamValue());
		} catch (Exception e)
		{
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "### Exception in isRuleAdminAllowedUser : ", e);
		}
		return false;
    }
    
    /**
     * The value is a comma-separated list of device names. Each name is mapped to a firewall id
     * through the cache and compared as a string against the user's device ids. With "fw1,fw2",
     * one unassigned device fails the whole list. For non-admins, a null value gives false.
     */
    public boolean isAuthorisedDeviceName(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try {
        	
            if ( !ITOMAAAUtil.checkUserPermission("adminAccess") )
            {
            	Long userId = scopeData.getUserId();
            	List deviceIDList = FwaApiDBUtil.getInstance().getUserDeviceList(userId);
            	String selectedDeviceName = scopeData.getParamValue();
            	if (selectedDeviceName != null) {
            		String[] devArr = selectedDeviceName.split(",");
            		for (String devName : devArr) {
            			Long deviceID = (Long) LaCacheManager.getInstance().getFirewallId(devName);
            			if (!deviceIDList.contains(String.valueOf(deviceID))) {
            				return false;
            			}
            		}
            		return true;
            	}
            	return false;
            }
            return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "### Exception in isRuleAdminAllowedUser : ", e);
		}
		return false;
    }
    
    /**
     * A request with mode=add passes without any filter ownership check.
     */
    public boolean isAuthorisedFilter(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	boolean isAdd = false;
    	String mode = request.getParameter("mode");
    	if ("add".equals(mode)) 
    	{
    		isAdd = true;
    	}
        if ( !ITOMAAAUtil.checkUserPermission("adminAccess") && !isAdd )
        {
        	return FwaApiDBUtil.getInstance().isAuthorisedFilter(scopeData.getUserId(), scopeData.getParamValue());
        }
        return true;
    }
    
    /**
     * Non-admins must be authorised for the availability alert named by the parameter value.
     */
    public boolean isAuthorisedFWAvailAlert(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if ( !ITOMAAAUtil.checkUserPermission("adminAccess") )
        {
            return FwSettingsUtil.getInstance().isAuthorisedFWAvailAlert(scopeData.getUserId(), scopeData.getParamValue());
        }
        return true;
    }
    
    /**
     * Non-admins must be authorised for the archived file named by the parameter value.
     */
    public boolean isAuthorisedArchivedFile(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if ( !ITOMAAAUtil.checkUserPermission("adminAccess") )
        {
            return FwSettingsUtil.getInstance().isAuthorisedArchivedFile(scopeData.getUserId(), scopeData.getParamValue());
        }
        return true;
    }
    
    /**
     * The profileType request parameter is passed along with the id, so the same id is checked
     * within its profile type.
     */
    public boolean isAuthorisedProfileID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if ( !ITOMAAAUtil.checkUserPermission("adminAccess") )
        {
            return FwaAlertUtil.getInstance().isAuthorisedProfileID(scopeData.getUserId(), scopeData.getParamValue(), request.getParameter("profileType"));
        }
        return true;
    }

    /**
     * Only the "advancedFilters" parameter is inspected, and an empty JSON object passes. Every
     * InterfaceInfo__RID entry, as a string, must be in the user's comma-separated device list.
     * For example, [101,102] against "101,103" fails on 102.
     */
    public boolean isAllowedId(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
 	   if ( !ITOMAAAUtil.checkUserPermission("adminAccess") ) 
 	   {
 		   if("advancedFilters".equalsIgnoreCase(scopeData.getParamName())) 
 		   {
 			   JSONObject obj = new JSONObject(scopeData.getParamValue());
 			   if(!obj.isEmpty()) 
 			   {
 				   JSONArray arr = obj.getJSONArray("InterfaceInfo__RID");
 				   List<String> idList = new ArrayList<>();
 				   for (Object resourceId : arr)
 				   {
 					   idList.add(resourceId.toString());
 				   }
 				   List deviceList = Arrays.asList(FwUtil.getUserDevice(scopeData.getUserId()).split(","));
 				   
 				   if (!deviceList.containsAll(idList)) 
 				   {
 					   return false;
 				   }
 			   }
 		   }
 		} 
 	   return true;
 	}

  /**
   * The value is a JSON array of display names. Each name is resolved to its RESOURCEID, which
   * must appear in the user's device list. A null value passes.
   */
  public boolean isAuthorisedDispName(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
  {

    if (!ITOMAAAUtil.checkUserPermission("adminAccess"))
    {
      String dispNames = scopeData.getParamValue();
      List deviceList = Arrays.asList(FwUtil.getUserDevice(scopeData.getUserId()).split(","));

      if (dispNames != null)
      {
        JSONArray dev = new JSONArray(dispNames);    
        for (Object dispName : dev)
        {        
      	  FwaApiUtil.getInstance();
		  Object redID = FwaApiUtil.getValFromResTable("DISPLAYNAME", dispName, "RESOURCEID");    
      	  if (!deviceList.contains(String.valueOf(redID))) 
      	  {
			return false;
		  }
        } 
      }
    }
    return true;
  }

  /**
   * The comma-separated values are compared directly with the user's device ids, with no lookup
   * and no trimming. "101, 102" therefore fails on " 102" even if 102 is assigned.
   */
  public boolean isAuthorisedDeviceList(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
  {

    if (!ITOMAAAUtil.checkUserPermission("adminAccess"))
    {
      String dispNames = scopeData.getParamValue();
      List deviceList = Arrays.asList(FwUtil.getUserDevice(scopeData.getUserId()).split(","));

      if (dispNames != null)
      {
        String[] dev = dispNames.split(",");
        for (String dispName : dev)
        {      
      	  if (!deviceList.contains(dispName)) 
      	  {
			return false;
		  }
        } 
      }
    }
    return true;
  }
  
    /**
     * Checks a single device name mapped to its firewall id. Unlike isAuthorisedDeviceName, a null
     * value passes here. An exception gives false.
     */
    public boolean isAuthorisedResNameForCreValidation(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
  	  	try {
  	  		
  	  		if (ITOMAAAUtil.checkUserPermission("adminAccess"))
  	  	  	{
  	  	  		return true;
  	  	  	}
  		  	Long userId = scopeData.getUserId();
   		  	List deviceIDList = FwaApiDBUtil.getInstance().getUserDeviceList(userId);
  		  	String selectedDeviceName = scopeData.getParamValue();
  		  	if (selectedDeviceName == null) {
  		  		return true;
  		  	}
  			Long deviceID = (Long) LaCacheManager.getInstance().getFirewallId(selectedDeviceName);
  			if (deviceIDList.contains(String.valueOf(deviceID))) 
  			{
  				return true;
  			}
  			return false;
  		} catch (Exception e)
  		{
  			e.printStackTrace();
  			LOGGER.log(Level.SEVERE, "### Exception in isRuleAdminAllowedUser : ", e);
  		}
  	  	return false;
    }
}
