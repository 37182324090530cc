/*
 * Receives POST callbacks from the Applications Manager plugin and answers each one with a
 * java.util.Properties text body. The request must carry an APM_AUTHTOKEN header that validates,
 * and the stored plugin token, once refreshed from the plugin database and decrypted, must be
 * non-empty. Otherwise the reply is SyncResult=false and apmSyncStatus becomes INIT_SYNC_FAILURE.
 * After validation the servlet updates static state in AppManagerAuthUtil, which AppManagerUtil
 * polls during startup. It then dispatches on the action parameter: initiateSync performs user
 * sync, license, configuration, edition and role-cache work, and discoveryCall syncs application
 * details.
 */
package com.adventnet.me.appmanager;

import com.adventnet.me.appmanager.install.APMPluginConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AppManagerServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  public AppManagerServlet()
  	{ 
	super(); 
  	}

  
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
	  OpManagerLogger.printLog(1, "APM_Plugin: initiateSync servlet invoked");

	  // With a valid token, an action other than initiateSync or discoveryCall, or a null action,
	  // produces an empty response body.
	  final String action = request.getParameter("action");
	  String apmAuthToken = request.getHeader("APM_AUTHTOKEN");
	  Properties syncProp = new Properties();

	  if (apmAuthToken != null)
	  {
		OpManagerLogger.printLog(1, "APM_Plugin: OPM and APM Plugin communicates using AuthToken Model");

		if (!AppManagerAuthUtil.getInstance().validateAPMAuthToken(apmAuthToken))
		{
		  OpManagerLogger.printLog(1, "APM_Plugin: Error :: Invalid Authtoken passed from APM Plugin");
		  syncProp.setProperty("SyncResult", "false");
		  syncProp.store(response.getOutputStream(), "AppManagerServlet - initiateSync - invalid authToken");
		  AppManagerAuthUtil.apmSyncStatus = "INIT_SYNC_FAILURE";
		  return;
		}
		OpManagerLogger.printLog(1, "APM_Plugin: Authtoken validation passed");
		// These flags are set only after the token check, so only the plugin's own call counts as
		// the plugin having called back. AppManagerUtil polls isServletCalled.
		if("initiateSync".equalsIgnoreCase(action))
		{
			// IN_PROGRESS keeps AppManagerUtil's poll waiting until the initiateSync branch below
			// replaces it. A discoveryCall leaves apmSyncStatus unchanged.
			AppManagerAuthUtil.apmSyncStatus = "IN_PROGRESS";
		}
		AppManagerAuthUtil.isServletCalled = true;
		AppManagerAuthUtil.getInstance().setAPMServerType();
		// Flags that OPM and the APM plugin communicate using the AuthToken model
		AppManagerAuthUtil.isAuthTokenBasedAPMPlugin = true;
		// The stored token is refreshed from the plugin database before it is read and decrypted
		// under the APM_PLUGIN module key.
		CommonUtil.setAuthTokenFromAPMDB();
		String apm_authToken= AppManagerAuthUtil.getAPMAuthToken();
		apm_authToken = ITOMSecurityUtil.getInstance().decrypt("APM_PLUGIN", apm_authToken);

		// Only the presence of the decrypted token is checked, and its value is cleared at once. A
		// null or empty token leads to the failure reply in the else branch.
		if (apm_authToken != null && !"".equals(apm_authToken))
		{
			apm_authToken = null;
			if (action != null && action.equalsIgnoreCase("initiateSync"))
			{
				AppManagerRequestUtil apmRequestUtil = new AppManagerRequestUtil();
				Properties prop = new Properties();

				// The result string decides apmUserSyncStatus below. Only "true", compared
				// case-insensitively, counts as success.
				String result = apmRequestUtil.initiateSync(request);
				prop.setProperty("SyncResult", result);
				prop.setProperty("PopulateFeedLoginResult", "true");

	            String earKeyForAPIKey = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey ("Auth_APIKey");
	            prop.setProperty("EARKeyForAPIKey", earKeyForAPIKey);

				// The reply is written to the response stream before the license, configuration
				// and role-cache steps that follow it.
				prop.store(response.getOutputStream(), "AppManagerServlet - initiateSync, insert into created users, returned performed");

				// The init sync is marked successful whatever the user sync result was, because
				// the user sync outcome is tracked separately in apmUserSyncStatus.
				AppManagerAuthUtil.apmSyncStatus = "INIT_SYNC_SUCCESS";
				AppManagerRequestUtil.getApmLicenseDetails(request);
				if(result.equalsIgnoreCase("true"))
				{
				  // On success the temporary license is deleted and user tokens are loaded right
				  // away.
				  OpmCommonUtil.deleteTempAPMLicense(FileConstants.APM_TEMPDIR_LICENSE,true);
				  AppManagerAuthUtil.apmUserSyncStatus = "USER_SYNC_SUCCESS";
				  AppManagerAuthUtil.getInstance().loadUserTokensFromAPMDB();
				} 
				else {
					AppManagerAuthUtil.apmUserSyncStatus = "USER_SYNC_FAILURE";
				}
				AppManagerRequestUtil.pushBasicConfigurations();
				//store the edition of plugin in AppManagerAuthUtil class
				HttpSession session = request.getSession();

				// The edition comes from the session and is accepted only if it appears in
				// POSSIBLE_APM_EDITIONS. Otherwise the previous apmEdition is kept.
				String appManagerEdition = (String) session.getAttribute("apmEdition");
				if(appManagerEdition != null && APMPluginConstants.POSSIBLE_APM_EDITIONS.contains(appManagerEdition))
				{
					AppManagerAuthUtil.apmEdition = appManagerEdition;
				}
				OpManagerLogger.printLog(1,"APM_Plugin :: AppManagerServlet - initiateSync :: apmEdition :" +AppManagerAuthUtil.apmEdition);
				// Tokens are loaded again when the last load is flagged unsuccessful, which also
				// covers the failed user sync branch, where no load was attempted.
				if (!AppManagerAuthUtil.isLoadUserTokenSuccess)
				{
				  AppManagerAuthUtil.getInstance().loadUserTokensFromAPMDB();
				}
				AppManagerRequestUtil.loadUserRoleCache();
			}
			else if ("discoveryCall".equalsIgnoreCase(action))
			{
				Properties prop = new Properties();
				String result = "false";
				String errorMsg = "";
				OpManagerLogger.printLog(1,"APM_Plugin: AppManagerServlet discoveryCall :: apmEdition :" +AppManagerAuthUtil.apmEdition);

				// When getServerRole() returns 1, no sync runs, and the reply carries SyncResult
				// false with a fixed error message.
				if (NmsUtil.getServerRole() != 1)
				{
					Map<String,String> resMap = new AppManagerRequestUtil().syncApplicationDetails();
					result = resMap.get("result");
					errorMsg = resMap.get("errorMsg");
				}
				else
				{
					errorMsg = "APM professional edition in OPM Central";
				}

				prop.setProperty("SyncResult", result);
				// ErrorMessage is added only when the sync or role check produced non-empty text.
				if (errorMsg != null && !"".equals(errorMsg))
				{
					prop.setProperty("ErrorMessage", errorMsg);
				}
				prop.store(response.getOutputStream(), "AppManagerServlet - discoveryCall, return response of startPluginDiscovery details");
			}
		}
		else
		{
	      OpManagerLogger.printLog(1, "APM_Plugin: Error :: Authtoken is not generated in APM Plugin");
		  syncProp.setProperty("SyncResult", "false");
		  syncProp.store(response.getOutputStream(), "AppManagerServlet - initiateSync - Authtoken is not generated in APM Plugin");
		  AppManagerAuthUtil.apmSyncStatus = "INIT_SYNC_FAILURE";
        }
      }
      else
      {
        OpManagerLogger.printLog(1, "APM_Plugin: Error :: No Authtoken passed from APM Plugin");
        syncProp.setProperty("SyncResult", "false");
        syncProp.store(response.getOutputStream(), "AppManagerServlet - initiateSync - invalid authToken");
        AppManagerAuthUtil.apmSyncStatus = "INIT_SYNC_FAILURE";
      }
  }
}
