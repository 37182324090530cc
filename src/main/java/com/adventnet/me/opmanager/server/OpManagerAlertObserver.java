/*
 * Receives alert actions from the alert framework and routes each alert to notification, push,
 * tracking and cleanup handlers. The three notification threads are created and started in the
 * constructor, and listenAlert hands them work. Batch updates are processed one element at a time:
 * they are pushed to live queues and then dispatched by alarm code to the NFA, FWA or general
 * notification thread. Single-alert actions only send the optional manual-clear notification and
 * do record and recurring-runnable cleanup. performAction applies an alert operation carried
 * inside an InputEvent and releases the alert in a finally block.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.nf.FwaAlertUtil;
import com.adventnet.me.opmanager.server.alert.AlertRecord;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.bgp.BgpServer;
import com.adventnet.me.opmanager.server.rba.RunBookUtil;
import com.adventnet.me.opmanager.server.sm.SMEventNotifier;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.NotificationUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.NCMAlertListener;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertActionInformer;
import com.adventnet.nms.alertdb.AlertFilterAPI;
import com.adventnet.nms.alertdb.AlertListener;
import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.server.FilterObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.server.pns.PNSManager;
import com.calvodex.server.pns.PNSProvider;
import com.me.opmanager.server.recurring.RecurringDBUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;

/**
 * Registered as an AlertListener. Collaborator handles are kept in static fields, so every
 * instance shares them, and each construction reassigns them.
 */
public class OpManagerAlertObserver implements AlertListener
    {

    	private static AlertFilterAPI alertFilterAPI = null;
    	private FilterObject[] fo = null;
        private static TopoAPI topoAPI = null;
        private static FaultMgr fmgr = null;
        /**
         * Each thread instance belongs to this observer. They are started once in the constructor
         * and only ever receive work through sendNotification.
         */
        NotificationThread thread = null;
        NotificationNFAThread nfaThread = null;
        NotificationFWAThread fwaThread = null;

        /**
         * The threads are started here, before any alert arrives, so they already exist when
         * listenAlert calls sendNotification on them.
         */
        public OpManagerAlertObserver()
        {
            topoAPI = getTopoAPI();
            alertFilterAPI = getAlertFilterAPI();
            fmgr = EventMgr.getFaultMgr();

            thread = new NotificationThread();
            thread.start();
            nfaThread = new NotificationNFAThread();
            nfaThread.start();
            fwaThread = new NotificationFWAThread();
            fwaThread.start();
        }

        public void update(XMLNode node)
        {
        }

        /**
         * The operation code decides both the dispatch and the cleanup. Codes 37 to 40 match the
         * cases handled in performAction, where 38 deletes the alert and 37 clears it.
         */
        public void listenAlert(AlertActionInformer actionInformer)
        {
            ManagedObject omObject = null;
            String ac = null;
            String profile = null;
            Alert alert = null;
            // In a batch, one alert that throws outside the try blocks ends the loop, and the
            // alerts after it are not processed.
            if(actionInformer.isBatchUpdate())
            {
                Vector alertVectors = actionInformer.getAlertList();
                for(Enumeration e = alertVectors.elements(); e.hasMoreElements();)
                {
                	Object obj = e.nextElement();
                	// For operations 39 and 40 the element is cast straight to Alert and skips the
                	// push, live and BGP queues, but it still goes through the alarm-code routing
                	// below.
                	if( (actionInformer.getOperation() != 39) && (actionInformer.getOperation() != 40) ) {
	                    // When getServerRole() returns 1, an InputEvent element is applied to the
	                    // stored alert by performAction and then skipped. No notification routing
	                    // is done for it in this pass.
	                    if(obj instanceof InputEvent && NmsUtil.getServerRole() == 1)
	                    {
	                        performAction((InputEvent)obj);
	                        continue;
	                    }
	                    alert = (Alert)obj;
	                    try {
		                    // The PNS queue is fed only while the static pnsStatus flag is true.
		                    // The realtime live-alert queue below is fed for every non-InputEvent
		                    // element.
		                    if(PNSManager.pnsStatus) {
		                    	PNSManager.getInstance().addAlertToQueue(alert.getProperties());
		                    }
		                    
		                    RealtimeAlertNofitication.getInstance().addLiveAlertToQueue(alert.getProperties());
		                    
		                    if(alert.getEntity().endsWith("_bgp")){
		                    	 BgpServer.getInstance().addBgpTrapToQueue(alert.getProperties());
		                    }
	                    }
	                    catch(Exception ex)
	                    {
	                    	OpManagerLogger.printErr(2, "Exception while handing alert for changin tooltip", ex);
	                    }
                	} else {
                		// Acknowledge-type operations reach here with the element assumed to be an
                		// Alert. A non-Alert element would fail this cast.
                		alert = (Alert)obj;
                	}
                	Properties alarmCode = alert.getProperties();
                    ac = (String)alarmCode.get("ALARMCODE");
                   	
                   	 // add all NCM Alert to queue
                   	try{
                    // A missing ALARMCODE property makes equals throw here. The catch prints the
                    // trace, and the routing below still runs with ac set to "".
                    if(alert.getProperties().getProperty("ALARMCODE").equals("NCM_BACKUP"))
                    {
                        NCMAlertListener.getInstance().addAlertToNCMQueue(alert);
                    }
                   	}catch (Exception ee){
                   		ee.printStackTrace();
                   	}
                   	
                    // Defaulting to the empty string keeps the startsWith checks below from
                    // throwing. An alert without a code then falls into the general branch.
                    if(ac == null)
                    {
                        ac = "";
                    }
                    // SM notification is added on top of the routing below, not instead of it. An
                    // "SM_" alarm still reaches the NFA, FWA or general branch.
                    if(ac.startsWith("SM_") || ac.startsWith("FOS_SM_"))
                    {
                        SMEventNotifier.getInstance().notify(alert);
                    }
                    
                    // NFA and FWA alarms use template IDs filtered by NotificationUtil down to the
                    // enabled profiles. They skip the AlertRecord queue and the WebAlarms and
                    // recurring cleanup done in the general branch.
                    if(NetFlowExtendedUtil.getInstance().isAlarmFromNFA(ac)) {
                    	List<Long> alltemplateIDList = NetFlowExtendedUtil.getInstance().getTemplateIDsForNFAAlarm(alert.getProperties());
                    	Vector<Long> enabledTemplateIDList = new NotificationUtil().getProfilesForTemplates(alltemplateIDList, alert);
                    	
                    	OpManagerLogger.printLog(1, "Notification for device " + alert.getSource() + " alarmcode ::" + ac + " enabledTemplateIDList::"+enabledTemplateIDList);
                    	nfaThread.sendNotification(enabledTemplateIDList, alert);
                    }
                    else if(ac.startsWith("FWA_")){
                    	List<Long> alltemplateIDList = FwaAlertUtil.getInstance().getTemplateIDsForFWAAlarm(alert.getProperties());
                    	Vector<Long> enabledTemplateIDList = new NotificationUtil().getProfilesForTemplates(alltemplateIDList, alert);
                    	
                    	OpManagerLogger.printLog(1, "Notification for device " + alert.getSource() + " alarmcode ::" + ac + " enabledTemplateIDList::"+enabledTemplateIDList);
                    	fwaThread.sendNotification(enabledTemplateIDList, alert);
                    }
                    else { // for NMS normal alarms 
                    	// Alerts are recorded only when the IGNORE_ADVREP_LIMIT parameter is
                    	// exactly the string "true". Any other value, or no value, skips the
                    	// record.
                    	if("true".equals(NmsUtil.getParameter("IGNORE_ADVREP_LIMIT")))
            			{
                    		AlertRecord.getInstance().addAlertTOQueue(alert.getProperties());
            			}
                    	String source = alert.getSource();
                        Vector profileVec = NotificationHandler.getInstance().getAssociatedProfile(alert);
                        // Workflow profiles tied to the alert source are merged into the same
                        // vector, so one sendNotification call covers both notification and
                        // runbook profiles.
                        profileVec.addAll(RunBookUtil.getInstance().getAssociatedWfProfiles(source));// get all rule enabled profiles to this alert
                        if(profileVec != null && profileVec.size() > 0)
                        {
                            // Alerts with no associated profile send no notification, but the
                            // WebAlarms deletion and recurring-runnable removal below still apply.
                            OpManagerLogger.printLog(1, "Notification for device " + source + " alarmcode ::" + ac);
                            thread.sendNotification(profileVec, getUpdatedAC(ac), alert);
                        }
                        // a deleted or cleared alarm is taken off the recurring runnables
                        boolean delete = false;
                        if(actionInformer.getOperation() == 38)
                        {
                            deleteWebAlarms(alert);
                            delete = true;
                        }
                        if(delete || alert.getSeverity() == OpManagerUtil.getInstance().getClearSeverity() || actionInformer.getOperation() == 37)
                        {
                            RecurringDBUtil.getInstance().removeFromRunnable(alert.getEntity());
                        }
                    } // else case for all other normal alarms
                }
            }
            else
            {
                // Non-batch actions carry one alert. The code does not forward it to the PNS,
                // live, BGP, SM or per-product notification queues.
                Alert alt = actionInformer.getAlert();

                /** MANUAL CLEAR ALARM NOTIFICATION **/
                if((actionInformer.getOperation() == 37) && (Boolean.parseBoolean(System.getProperty("notifyManualClearAlarms","false"))))
                {
                	String source = alt.getSource();
                	Vector profileVec = NotificationHandler.getInstance().getAssociatedProfile(alt);
                	profileVec.addAll(RunBookUtil.getInstance().getAssociatedWfProfiles(source));
                	Properties alarmCode = alt.getProperties();
                    ac = (String)alarmCode.get("ALARMCODE");
                    if(profileVec != null && profileVec.size() > 0){
                    	OpManagerLogger.printLog(1, "Notification (Manual Clear) for entity "+alt.getEntity()+" alarmcode ::" + ac);
                    	thread.sendNotification(profileVec, getUpdatedAC(ac), alt);
                    }
                }
                
                // Same AlertRecord gate as the batch path, applied to the single alert whatever
                // the operation.
                if("true".equals(NmsUtil.getParameter("IGNORE_ADVREP_LIMIT")))
    			{
                	AlertRecord.getInstance().addAlertTOQueue(alt.getProperties());
    			}
                boolean delete = false;
                if(actionInformer.getOperation() == 38)
                {
                    deleteWebAlarms(alt);
                    delete = true;
                }
                // Unlike the batch path, a clear-severity alert alone does not remove the runnable
                // here. Only operation 38 (via delete) or 37 does.
                if(delete || actionInformer.getOperation() == 37)
                {
                    RecurringDBUtil.getInstance().removeFromRunnable(alt.getEntity());
                }
            }
        }

        private List<Long> getAssociatedTemplateIDs(String alarmcode) {
    		List<Long> templateIDList = new ArrayList<Long>();
    		
    		
    		return templateIDList;
		}

		/**
		 * Removes every WebAlarms row whose ENTITY equals the alert's entity. Failures are only
		 * printed, so the caller still goes on to the recurring-runnable removal.
		 */
		private void deleteWebAlarms(Alert alt)
        {
            try
            {
                DataAccess.delete(new Criteria(new Column("WebAlarms", "ENTITY"), alt.getEntity(), QueryConstants.EQUAL));
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        /**
         * The InputEvent's properties must carry entity, operation and, for clears, ALARMCODE and
         * modTime. The stored alert is found by entity and modified in place.
         */
        private void performAction(InputEvent temp)
        {
            Alert alt = null;
            try
            {
                Properties prop = temp.getProperties();
                String entity = prop.getProperty("entity");
                try
                {
                    // If no alert can be checked out for the entity, alt stays null and the method
                    // returns without applying anything.
                    alt = fmgr.alertapi.checkOutIfAvailable(entity);
                }
                catch(Exception e)
                {
                    if(alt != null)
                    {
                        fmgr.alertapi.unlock(alt);
                    }
                }
                if(alt == null)
                {
                    return;
                }
                try
                {
                    // A missing or non-numeric operation property throws inside this try. The
                    // error is printed and the finally still unlocks the alert. Unknown codes
                    // change nothing.
                    switch(Integer.parseInt(prop.getProperty("operation")))
                    {
                    case 39:
                        alt.setWho(prop.getProperty("who"));
                        fmgr.updateAlert(alt, "rmiuser", true, false);
                        break;

                    case 40:
                        alt.setWho("Unacknowledge");
                        fmgr.updateAlert(alt, "rmiuser", true, false);
                        break;

                    case 38:
                        fmgr.alertapi.deleteAlert(alt, true);
                        break;

                    // The clear uses the ALARMCODE from the event, copied onto the alert first,
                    // and modTime from the event as the clear time. A missing modTime makes
                    // parseLong throw, and no clear happens.
                    case 37:
                        Properties alertProps = alt.getProperties();
                        String alarmCode = prop.getProperty("ALARMCODE");
                        alertProps.setProperty("ALARMCODE", alarmCode);
                        alt.setProperties(alertProps);
                        fmgr.alertapi.clearAlert(alt, true, Long.parseLong(prop.getProperty("modTime")));
                        break;

                    default:
                        break;
                    }
                }
                catch(Exception ee)
                {
                    ee.printStackTrace();
                }
                finally
                {
                    // Runs on every path once an alert was checked out, including a failed update,
                    // so the alert is always unlocked after the switch.
                    try
                    {
                        fmgr.alertapi.unlock(alt);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Any other code is returned unchanged. The prefix is 20 characters long, which is why
         * substring(20) yields only the rule part.
         */
        private String getUpdatedAC(String ac)
        {
            if(ac.startsWith("EVENTLOG-ALARM-DOWN_"))
            {
                // The tokenizer skips empty tokens. "EVENTLOG-ALARM-DOWN_5__7" therefore yields
                // the tokens 5 and 7, while the bare prefix yields no tokens and is returned as
                // is.
                StringTokenizer ruleTokens = new StringTokenizer(ac.substring(20), "_");
                StringBuffer evtLogAc = new StringBuffer("EVENTLOG-ALARM-DOWN_");
                if(ruleTokens.hasMoreElements())
                {
                    evtLogAc.append(ruleTokens.nextToken());
                }
                // Each remaining token adds a comma and another prefixed entry. For
                // "EVENTLOG-ALARM-DOWN_5_7" the result is
                // "EVENTLOG-ALARM-DOWN_5,EVENTLOG-ALARM-DOWN_7".
                for(; ruleTokens.hasMoreElements(); evtLogAc.append(",").append("EVENTLOG-ALARM-DOWN_").append(ruleTokens.nextToken())) { }
                return evtLogAc.toString();
            } else
            {
                return ac;
            }
        }

        /**
         * Looks the API up lazily on first use and caches it in the shared static field. Later
         * calls from any instance reuse that handle.
         */
        public TopoAPI getTopoAPI()
        {
            if(topoAPI == null)
            {
                topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            }
            return topoAPI;
        }

        /**
         * Same lazy lookup and static caching as getTopoAPI, keyed by "AlertFilterAPI".
         */
        public AlertFilterAPI getAlertFilterAPI()
        {
            if(alertFilterAPI == null)
            {
            	alertFilterAPI = (AlertFilterAPI)NmsUtil.getAPI("AlertFilterAPI");
            }
            return alertFilterAPI;
        }
        
        private void showAlarmInUIInstantly(Alert alert)
        {
			Properties prop = alert.getProperties();
			
			try {
				JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(prop);
				JSONObject notifObj = new JSONObject();
				notifObj.put("showAlarmInUIInstantlyJS", dataObj);
				
				for (Object session : PNSProvider.getAllSessions().values()) {
					HttpSession httpSession = (HttpSession) ((Session) session).getUserProperties().get("httpSession");
					if((httpSession.getAttribute("isCustomer")!=null)&&"true".equals(httpSession.getAttribute("isCustomer"))) {
						Vector bvSourceVec = (Vector) httpSession.getAttribute("bvSourceVec");

						if(!bvSourceVec.contains(prop.getProperty("source"))) {

							continue;

						}
						
					}

					PNSProvider.sendToSession((Session) session, notifObj.toString());
					
					
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        /**
		 * To add an Entry in alertuserprops table if the alarm is first time from the device
		 * 
		 * @param entity
		 * @param source
		 * @param pollID
		 */
		public void addAlertUserPropsObject(String entity,String source, String pollID, String probeID) {
			try {
				// The existence check matches the entity against the PROPNAME column, and a row is
				// inserted only when that lookup is empty. Repeated calls for the same entity
				// therefore add nothing.
				DataObject isAlertPropExists = DataAccess.get("alertuserprops",	new Criteria(new Column("alertuserprops", "PROPNAME"), entity, QueryConstants.EQUAL));
				if (isAlertPropExists.isEmpty()) {
					DataObject alertUserProps = DataAccess.constructDataObject();
					Row alertUserPropsRow = new Row("ALERTUSERPROPS");
					// Columns are set by position: 1 source, 2 pollID, 3 entity, 4 probeID.
					// Reordering these calls would store the values in the wrong columns.
					alertUserPropsRow.set(1, source);
					alertUserPropsRow.set(2, pollID);
					alertUserPropsRow.set(3, entity);
					alertUserPropsRow.set(4, probeID);
					alertUserProps.addRow(alertUserPropsRow);
					DataAccess.add(alertUserProps);
				}
			} catch (DataAccessException excep) {
				// Only DataAccessException is caught and logged to the fault error log. Other
				// runtime exceptions reach the caller.
				NmsLogMgr.faultErr.fail("AlertDataSourceProvider :: Adding data to AlertUserProps failed. ",excep);
			}
		}
    }
