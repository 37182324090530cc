/*
 * Tracks Applications Manager startup by polling startup-log properties for up to 30 minutes. Each
 * intermediate or final status is pushed as JSON to every push-notification websocket session.
 * In-progress startup is re-read every 30 seconds. A successful startup then waits for the
 * plugin's servlet callback and for the sync status kept in AppManagerAuthUtil to settle. A
 * reported startup error ends the wait as a failure. Outcomes are recorded through
 * AppManagerAuthUtil.setAPMSyncStatusDetails, using the same static status fields that
 * AppManagerServlet writes.
 */
package com.adventnet.me.appmanager;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.server.pns.PNSProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.websocket.Session;

import org.json.JSONObject;

public class AppManagerUtil 
{
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	static AppManagerUtil appManagerUtil = null;
	public static AppManagerUtil getInstance()
	{
		if(appManagerUtil == null)
		{
			appManagerUtil = new AppManagerUtil();
		}
		return appManagerUtil;
	}

	/**
	 * Wraps the status map under the key showAPMStartupStatus and sends it to each open session.
	 * An exception stops delivery to the remaining sessions and is only logged.
	 */
	public static void generateAPMStartupNotification(Map apmStatusMap) 
	{
		try 
		{
			OpManagerLogger.printLog(1, "APM_PLUGIN: AppManagerUtil : generateAPMStartupNotification :: Going to generate APM startup notification"+apmStatusMap);
			JSONObject dataObj = APIUtil.getInstance().mapToJSONObject(apmStatusMap);
			JSONObject notifObj = new JSONObject();
			notifObj.put("showAPMStartupStatus", dataObj);
			
			for (Object session : PNSProvider.getAllSessions().values()) 
			{
				Session webSocketSession = (Session)session;
				PNSProvider.sendToSession(webSocketSession,notifObj.toString());
			}
			OpManagerLogger.printLog(1, "APM_Plugin: AppManagerUtil : generateAPMStartupNotification :: Appmanager startup response sent successfully");
		}
		catch (Exception e) 
		{
			OpManagerLogger.printErr(1, "APM_Plugin: AppManagerUtil : generateAPMStartupNotification :: Exception occurred while sending startup notification" ,e);
		}
	}

	/**
	 * Blocks the caller for up to the deadline and returns the last status map built. Each branch
	 * that settles the outcome breaks out of the loop after notifying.
	 */
	public Map getAPMStatusFromStartupLog(Properties props)
	{
		Map apmStatusMap = new HashMap();
		long startTime = System.currentTimeMillis();
		// 30 * 60 * 1000 = 1,800,000 ms after the start time.
		long endTime = startTime + (30 * 60 * 1000);

		while (System.currentTimeMillis() < endTime) 
		{
			try 
			{
				String isStartupSuccess = props.getProperty("isStartupSuccess");
				String message = props.getProperty("message");
				String errorOccurredAt = props.getProperty("errorOccurredAt");

				// Startup counts as in progress only when message is exactly empty and
				// isStartupSuccess is "false"; a null message does not match here.
				if("".equalsIgnoreCase(message) && "false".equals(isStartupSuccess))
				{
					//Means the startup is in progress. Play around with sync status and user sync status here.
					apmStatusMap.put("apmSyncStatus", "YET_TO_START");
					apmStatusMap.put("apmRunningState", false); // APM is still starting, so the server is not running yet
					apmStatusMap.put("apmUserSyncStatus", "YET_TO_START");
					generateAPMStartupNotification(apmStatusMap);
					Thread.sleep(30 * 1000);
					// Properties are reloaded only on the 30-second paths. The success branch
					// re-reads the AppManagerAuthUtil fields and never reloads the properties.
					props = AppManagerUtil.getStartupLogProps();
				}
				else if("true".equals(isStartupSuccess))
				{
					// read the sync and user sync status from AppManagerAuthUtil
					String apmSyncStatus =  AppManagerAuthUtil.apmSyncStatus;
					String apmUserSyncStatus = AppManagerAuthUtil.apmUserSyncStatus;

					OpManagerLogger.printLog(1, "APM_Plugin : AppManagerUtil: Servlet Called : "+AppManagerAuthUtil.isServletCalled);
					// If the plugin has not called back yet, an inner wait of up to 300,000 ms
					// polls every 10 seconds and sends a YET_TO_START notice each time.
					if(!AppManagerAuthUtil.isServletCalled)
					{
						//Wait up to 5 mins for the APM plugin to call the servlet
						long st = System.currentTimeMillis();
						long et = st + (300 * 1000); // 5mins
						while(System.currentTimeMillis()<et){
							if(!AppManagerAuthUtil.isServletCalled)
							{
								apmStatusMap.put("apmSyncStatus", "YET_TO_START");
								apmStatusMap.put("apmRunningState", false); // APM is still starting, so the server is not running yet
								apmStatusMap.put("apmUserSyncStatus", "YET_TO_START");
								generateAPMStartupNotification(apmStatusMap);
								Thread.sleep(10 * 1000);
								continue;
							}
							else
							{
								apmSyncStatus = AppManagerAuthUtil.apmSyncStatus;
								apmUserSyncStatus = AppManagerAuthUtil.apmUserSyncStatus;

								// The servlet has been called but the sync is still pending, so
								// the loop sleeps without sending a notification.
								if("YET_TO_START".equals(apmSyncStatus) || "IN_PROGRESS".equals(apmSyncStatus))
								{
									Thread.sleep(10 * 1000);
									continue;
								}
								else
								{
									apmStatusMap.put("apmSyncStatus", apmSyncStatus);
									apmStatusMap.put("apmRunningState", true); // APM server started and the sync has finished
									apmStatusMap.put("apmUserSyncStatus", apmUserSyncStatus);
									AppManagerAuthUtil.apmRunningState = true;
									generateAPMStartupNotification(apmStatusMap);
									AppManagerAuthUtil.setAPMSyncStatusDetails(startTime, apmSyncStatus, message);
									// This break leaves only the inner wait. Because
									// isServletCalled is now true, the check below is skipped, and
									// the outer loop's next pass takes the already-called branch,
									// which notifies and records again before ending.
									break;
								}
							}

						}
						// Five minutes without a callback is reported as a failed sync with
						// running state true, and the whole poll ends.
						if(!(AppManagerAuthUtil.isServletCalled))
						{
							apmStatusMap.put("apmSyncStatus", "INIT_SYNC_FAILURE");
							apmStatusMap.put("apmRunningState", true);
							apmStatusMap.put("apmUserSyncStatus", "USER_SYNC_FAILURE");
							AppManagerAuthUtil.setAPMSyncStatusDetails(startTime, "INIT_SYNC_FAILURE", message);
							generateAPMStartupNotification(apmStatusMap);
							break;
						}
						
					}
					else
					{
						// The already-called path polls every 10 seconds until the status leaves
						// YET_TO_START and IN_PROGRESS, or until the outer deadline passes.
						apmSyncStatus = AppManagerAuthUtil.apmSyncStatus;
						apmUserSyncStatus = AppManagerAuthUtil.apmUserSyncStatus;

						if("YET_TO_START".equals(apmSyncStatus) || "IN_PROGRESS".equals(apmSyncStatus))
						{
							Thread.sleep(10 * 1000);
							continue;
						}
						else
						{
							apmStatusMap.put("apmSyncStatus", apmSyncStatus);
							apmStatusMap.put("apmRunningState", true); // APM server started and the sync has finished
							AppManagerAuthUtil.apmRunningState = true;
							apmStatusMap.put("apmUserSyncStatus", apmUserSyncStatus);
							generateAPMStartupNotification(apmStatusMap);
							AppManagerAuthUtil.setAPMSyncStatusDetails(startTime, apmSyncStatus, message);
							break;
						}
					}
				}
				else
				{
					// Startup failure occurred. So we are generating the startupError message here
					if(errorOccurredAt != null && !"".equals(errorOccurredAt)){
						if("false".equals(isStartupSuccess))
						{
							apmStatusMap.put("apmSyncStatus", "INIT_SYNC_FAILURE");
							apmStatusMap.put("apmRunningState", false); // The server didn't start successfully
							apmStatusMap.put("apmUserSyncStatus", "USER_SYNC_FAILURE");
							apmStatusMap.put("startupErrorMessage",message);
							AppManagerAuthUtil.setAPMSyncStatusDetails(startTime, "INIT_SYNC_FAILURE", message);
							generateAPMStartupNotification(apmStatusMap);
							break;
						}
					}
					Thread.sleep(30 * 1000);
					props = AppManagerUtil.getStartupLogProps();
				}
			} 
			catch (Exception ex) 
			{
				// Any exception, including an interrupted sleep, is logged, and the loop retries
				// until the deadline.
				OpManagerLogger.printLog(1, "APM_Plugin: AppManagerUtil getAPMStatusFromStartupLog :: Exception Occured while setting apmStatusMap : "+ex.getMessage());
				continue;
			}
		}
		if(apmStatusMap.isEmpty()) // No status was determined within 30 mins
		{
			// The map stays empty only if no branch ever stored a status, for example when every
			// pass threw or took the plain wait path.
			AppManagerAuthUtil.setAPMSyncStatusDetails(startTime, "INIT_SYNC_FAILURE", "No Response");
		}
		return apmStatusMap;
	}
	
	/**
	 * Used after each wait to re-read the startup log properties kept by AppManagerAuthUtil.
	 */
	public static Properties getStartupLogProps()
	{
		Properties props = AppManagerAuthUtil.getStartupLogDetails();
		return props;
	}

}
