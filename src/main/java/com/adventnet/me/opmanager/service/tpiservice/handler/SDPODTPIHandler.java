/*
 * Connects the monitoring server to a cloud service desk portal (SDPOD in the code). It stores the
 * integration settings and OAuth client, turns alarm notifications into service desk requests that
 * are created, noted, reopened or closed, and syncs managed devices to the portal as configuration
 * items (CIs). All methods share static state: the SDPODService passed to setService, the cached
 * open and closed status IDs, and the bulk-load job ID. Most calls read the stored
 * "OnDemandPortal" property before calling the service, so setService and setServiceModel must run
 * first. Asset sync maps and creates CI types in CMDBSyncProcess, then bulkLoadCI uploads a zip of
 * per-device JSON and polls the job on a timer before importing the results.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.constants.SDPODConstants;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.httpclient.OauthClient;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODCI;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODCIFields;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODCIMetaInfo;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODCIType;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODInputData;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODIntegrations;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODListInfo;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODNotes;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODPortal;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODRequestConfigItem;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODRequestDetails;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODRequestFieldValues;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODRequestStatus;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODSearchCriteria;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODSite;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODSubCategory;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPODDao;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler.SDPODAssetSync;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.SDPAssetUtil;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.SDPODAssetUtil;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIQueueHandler;
import com.adventnet.me.opmanager.service.tpiservice.service.SDPODService;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.dependencymapping.UnifiedLayer2MapSchedule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPODTPIHandler implements TPIHandlerInterface {

	/**
	 * Both loggers start as the same class logger; setLogger replaces them together with the
	 * caller's output and error loggers.
	 */
	private static java.util.logging.Logger tpilogout = Logger.getLogger(SDPODTPIHandler.class.getName());
	private static java.util.logging.Logger tpilogerr = Logger.getLogger(SDPODTPIHandler.class.getName());
	/**
	 * Shared map from audit message keys to operation IDs; addEntryInAuditLogsSDPOD writes an
	 * audit row only when a key it needs is present here.
	 */
	private static Map auditOperations = OpManagerServerUtil.auditOperations;
	/**
	 * Records the outcome of each sendRequest call, whether it succeeds or fails.
	 */
	LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");

	@Override
	public void setLogger(Logger tpilogout, Logger tpilogerr) {
		// The fields are static, so these loggers apply to every instance, including the singleton
		// from getInstance.
		SDPODTPIHandler.tpilogout = tpilogout;
		SDPODTPIHandler.tpilogerr = tpilogerr;
	}

	/**
	 * Shared by every instance and every method. Nearly all methods dereference it without a null
	 * check, so it must be set before they are used.
	 */
	private static SDPODService service;
	/**
	 * Written by bulkLoadCI and read by the polling timer and getDevicesHistory on every call. A
	 * second bulk load overwrites it, which changes the job that a running timer polls.
	 */
	private static String jobid;

	/**
	 * Filled by refreshRequestStatuses from the portal's status list. sendRequest reloads both IDs
	 * whenever either one is null or empty.
	 */
	private static String openRequestStatusID;
	private static String closeRequestStatusID;

	private static SDPODTPIHandler handle;

	public static SDPODTPIHandler getInstance() {
		// Lazy creation: handle is checked again inside the class lock, so a thread that waited on
		// the lock reuses the instance another thread already built.
		if (handle == null) {
			synchronized (SDPODTPIHandler.class) {
				handle = handle == null ? new SDPODTPIHandler() : handle;
			}
		}
		return handle;
	}

	public SDPODService getService() {
		return service;
	}

	@Override
	public void setService(TPIService service) {
		// The cast runs before the try block, so a service of another type fails with
		// ClassCastException at the caller and the setup below never runs.
		SDPODTPIHandler.service = (SDPODService) service;
		try {
			// Setup runs only for the "SDPOD" product: start the queue, cache the request status
			// IDs, then launch the startup handler. A null service is stored, but nothing else
			// happens.
			if (service != null && service.getTpiSettings() != null
					&& service.getTpiSettings().getProductName().equals("SDPOD")) {
				TPIQueueHandler.getInstance().initializeQueue(Integration.SDPCloud);
				refreshRequestStatuses();
				// The startup handler runs on its own thread, so setService returns without
				// waiting for it.
				TPIStartupHandler handler = new TPIStartupHandler("SDPOD");
				new Thread(handler).start();
			}
		} catch (Exception e) {
			// Any setup failure is only logged to the common error logger. The service field keeps
			// the new value even though setup did not finish.
			java.util.logging.Logger.getLogger(TPIConstants.getCommonConfHandler().getErrorLogger())
					.info("Error while initializing service - SDPCloud " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Stores the TPI settings in the database and builds the SDPOD OAuth client.
	 */
	public void setServiceModel(TPISettings tpiSettings, OauthClient oauthClient)
			throws TPIException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		// Any settings already stored under the same product name are removed first, so the new
		// settings replace them instead of sitting beside them.
		TPISettings existingTPI = TPIDao.getInstance().getTPISerivce(tpiSettings.getProductName());
		if (existingTPI != null) {
			TPIDao.getInstance().removeTPIService(tpiSettings.getProductName());
		}

		TPISettings newService = TPIDao.getInstance().addTPIService(tpiSettings);
		// The service receives the copy returned by addTPIService, not the argument, so the
		// database's version of the settings is what later reads see.
		service.setTpiSettings(newService);

		// The stored domain key picks the accounts base URL from ACCOUNTS_URL_MAP. Both OAuth
		// endpoints are that base plus /oauth/v2/token and /oauth/v2/auth.
		String domain = newService.getTPIPropWithKey("OnDemandDomain").getValue();

		// Builds a new client from the configured client ID and secret. It reuses the shared HTTP
		// client and the token response already held by the passed client, so no new authorization
		// step is needed. The scopes cover cmdb, assets, general, requests, setup and users.
		OauthClient sdpOauthClient = new OauthClient.Builder(service.getConfHandler().getSdp_oauth_client_id(),
				service.getConfHandler().getSdp_oauth_client_token(),
				SDPODConstants.ACCOUNTS_URL_MAP.get(domain) + "/oauth/v2/token",
				SDPODConstants.ACCOUNTS_URL_MAP.get(domain) + "/oauth/v2/auth", "SDPOD")
						.setScopes("SDPOnDemand.cmdb.ALL,SDPOnDemand.assets.ALL,SDPOnDemand.general.ALL,SDPOnDemand.requests.ALL,SDPOnDemand.setup.ALL,SDPOnDemand.users.ALL").setHTTPClient(service.getHttpClient().getHttpClient())
						.setRedirectURI("https://www.vendor.example/network-monitoring/integration-sdpod.html").setTokenRepsonse(oauthClient.getTokenResponse()).build();
		service.setSdpOauthClient(sdpOauthClient);

		// The queue is set up again after the new settings are stored. setServiceModel is also
		// reached from CMDBSyncProcess, not only from first-time setup.
		TPIQueueHandler.getInstance().initializeQueue(Integration.SDPCloud);
	}

	/**
	 * This method will get the details of ticket and will update it in the DB
	 */
	public boolean updateTicketDetails(TPISettings model) throws TPIException {
		// Returns true or throws. Every failure path rethrows, so false is never returned to the
		// caller.
		boolean isUpdated = false;
		try {
			service.setTpiSettings(TPIDao.getInstance().updateTPIService(model));
			isUpdated = true;
		}

		catch (TPIException tpiex) {
			tpilogerr.log(Level.INFO, "UNABLE TO UPDATE SDPOD SETTINGS IN DB: " + tpiex);
			tpiex.printStackTrace();
			throw tpiex;
		}

		catch (Exception e) {
			tpilogerr.log(Level.INFO, "UNABLE TO UPDATE SDPOD DETAILS: " + e);
			e.printStackTrace();
			// Any failure other than a TPIException is wrapped with the
			// failed_updating_ticket_details message and code 6000.
			throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("failed_updating_ticket_details"),
					6000);
		}
		return isUpdated;
	}

	/**
	 * Resets the SDPOD configuration: removes the mapped tickets and synced CIs and flushes the queue.
	 * @return true if the reset succeeded, otherwise false.
	 */
	
	public boolean resetDetails() throws Exception {
		// Order: remove the stored request mappings, delete every synced CI, mark success, then
		// flush the queue. A failure in the flush turns the result back to false. Failures are
		// returned as false instead of being thrown, despite the throws clause.
		boolean reset = false;
		try {
			SDPODDao.getInstance().deleteMappedTickets();
			SDPODAssetSync syncobj = new SDPODAssetSync();
			syncobj.deleteAllCI();			
			reset = true;
			TPIQueueHandler.getInstance().flushQueue(Integration.SDPCloud);
		} catch (Exception e) {
			reset = false;
			tpilogerr.log(Level.INFO, "ERROR IN RESETTING SDPOD CONFIGURATION TABLES");
			e.printStackTrace();
		}
		return reset;
	}

	
	
	
	/**
	 * This method will get the SDPOD details and proper SDPOD request details.
	 * @return JSONobject.
	 */
	public JSONObject getSDPOnDemandDetails() {
		// Builds the settings view shown to the UI. With stored settings, the flags come from the
		// TPI properties and the portal list is fetched live. Without settings, every flag is
		// false and the lists are empty. domainDetails is added in both cases.
		JSONObject object = new JSONObject();
		try {
			TPISettings settings = getService().getTpiSettings();
			if (settings != null) {
				String portalName = "";
				object.put("SDPODCONFIGURED", true);		
				object.put("isSelectPortal", true);
				// Property names are matched exactly. Properties other than these five are
				// ignored.
				for (com.adventnet.me.opmanager.service.tpiservice.model.TPIProps iter : settings.getTpiProps()) {
					if (iter.getProperty().equals("OnDemandReopenTicket")) {
						object.put("reopenTicket", Boolean.valueOf(iter.getValue()));
					} else if (iter.getProperty().equals("OnDemandAutoSync")) {
						object.put("autoSync", Boolean.valueOf(iter.getValue()));
					} else if (iter.getProperty().equals("OnDemandPortal")) {
						portalName = iter.getValue();
						object.put("portalName", iter.getValue());
					} else if (iter.getProperty().equals("OnDemandRelationshipSync")) {
						object.put("relationshipSync", Boolean.valueOf(iter.getValue()));
					} else if(iter.getProperty().equals("OnDemandFutureSync")) {
						object.put("futureSync", Boolean.valueOf(iter.getValue()));
					}
						
				}
				// Settings saved without the relationship flag read as false. A missing
				// future-sync flag copies autoSync. If OnDemandAutoSync is also missing, get
				// throws, and the catch returns the object without portalList or domainDetails.
				if(!object.has("relationshipSync")) 
					object.put("relationshipSync", false);
				if(!object.has("futureSync")) 
					object.put("futureSync", object.get("autoSync"));
				
				object.put("consentStatus", settings.getConsentStatus());	
				// portalName comes from the loop above, so the stored portal is marked as selected
				// in the list. A failed portal fetch throws and ends up in the catch below.
				object.put("portalList", getSDPOnDemandPortals(service.getSdpOauthClient(), portalName, service.getTpiSettings().getServerURL()));
			} else {
				object.put("reopenTicket", false);
				object.put("autoSync", false);
				object.put("SDPODCONFIGURED", false);
				object.put("odoauthToken", "");
				object.put("consentStatus", false);
				object.put("portalList", new JSONArray());
				object.put("isSelectPortal", false);
				object.put("relationshipSync", false);
				object.put("futureSync", false);
				
			}	
			object.put("domainDetails", getDomainCenterDetails());
		} catch (Exception e) {
			// Errors are only printed, and the caller receives whatever keys were added before the
			// failure.
			e.printStackTrace();
		}
		return object;
	}
	
	public JSONArray getDomainCenterDetails() {
		// Each DOMAIN_MAP entry becomes {"Name": key, "value": value}, in the map's iteration
		// order, for the domain picker.
		JSONArray newArray = new JSONArray();
		try {
			for(Iterator<Map.Entry<String,String>> iter = SDPODConstants.DOMAIN_MAP.entrySet().iterator();iter.hasNext();) {
				Map.Entry<String,String> iterator = iter.next();
				JSONObject newObject = new JSONObject();
				newObject.put("Name",iterator.getKey());
				newObject.put("value",iterator.getValue());
				newArray.put(newObject);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return newArray;
	}
	
	/**
	 * Lists the portals for the given client, marks the one whose name equals portalName as
	 * selected, and labels each with its type. For example, display name "Main" with type "live"
	 * becomes "Main [Live]", and any other type becomes "Main [Dormant]".
	 */
	public JSONArray getSDPOnDemandPortals(OauthClient oauthClient, String portalName, String baseUrl) throws TPIException {
		JSONArray array = new JSONArray();
		try {
			TPIModelList<SDPODPortal> portalTPIModelList = getService().getPortals(oauthClient, baseUrl);
			for (TPIModelInterface iter : portalTPIModelList) {
				JSONObject object = new JSONObject();
				SDPODPortal portalObject = (SDPODPortal) iter;
				if(portalObject.getPortalName().equals(portalName)) {
					object.put("isSelected", true);
				} else {
					object.put("isSelected", false);
				}
				
				if(portalObject.getPortalType().equalsIgnoreCase("LIVE")) 
					object.put("name", portalObject.getPortalDisplayName() + " [Live]");
				else 
					object.put("name", portalObject.getPortalDisplayName() + " [Dormant]" );
				object.put("value", portalObject.getPortalName());
				array.put(object);
			}
		} catch (TPIException ex) { 
			ex.printStackTrace();
			// Both catch paths throw the same getting_portals_failed error with code 6000, so the
			// original error code is not passed on.
			throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("getting_portals_failed"),6000);
		} 
		catch (Exception jsonex) {
			jsonex.printStackTrace();
			throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("getting_portals_failed"),6000);
		}
		return array;
	}

	
	/**
	 * This method will get the WOID for the corresponding entity and time.
	 */
	public String getWOID(String entity, String time) {
		// Returns "" when the lookup fails. sendRequest and processSDPODRequest treat an empty ID
		// as "no existing request", so a failed lookup leads to a new ticket.
		String retwoID = "";
		try {
			retwoID = SDPODDao.getInstance().getSDPOnDemandWOID(entity, time);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return retwoID;
	}
	

	/**
	 * This method will send a request to the SDP OnDemand server.
	 */

	public SDPODRequest sendRequest(String severity, Properties postProps, String woID, boolean isTest) throws TPIException, JSONException {
		// Entry point for a notification. It builds the request from postProps, attaches the
		// device's CI if one is mapped, makes sure the status IDs are cached, and then closes,
		// reopens, adds notes or creates a ticket depending on the severity and woID.
		SDPODRequest responseRequest = null;
		SDPODRequestConfigItem item = null;
		Map<String, Object> requestDetailsMap = null;
		try {
			 requestDetailsMap = getRequestDetailsMap(postProps);
			
			// The CI item is still null at this point. It is attached below through setCi only
			// when the source device has a CI ID.
			SDPODRequest model = new SDPODRequest(postProps.getProperty("title"),postProps.getProperty("ticketDescription"),
					"OpManager", postProps.getProperty("entity"), postProps.getProperty("createTime"), postProps.getProperty("productName"), requestDetailsMap, 
					item);
			

			if(woID != null && !woID.equals("")) {
				model.setId(woID);
			}
			Long ciId = getSDPODAssetIdFromSource(postProps.getProperty("source"));
			// A CI ID of null or 0 means the device has no synced CI, and the request goes out
			// without a configuration item.
			if (ciId != null && ciId != 0L) {
				item = new SDPODRequestConfigItem(ciId);
				model.setCi(item);
			}

			// The status IDs must be loaded before the branches below, which set the open or
			// closed status and pass the closed ID to checkTicketValidity.
			if (openRequestStatusID == null || openRequestStatusID.equals("") || closeRequestStatusID == null || closeRequestStatusID.equals("")) {
				refreshRequestStatuses();
			}
			// A "Clear" alarm with no known request creates nothing. It returns a placeholder
			// whose ID is "-1", which the success log below then reports.
			if (severity.equals("Clear")) {
				if(woID != null && !woID.equals("")) {  
					responseRequest = closeSDPODRequest(model);
				} else {
					responseRequest = new SDPODRequest();
					responseRequest.setId("-1");
				}
			} else {
				model.setStatusId(openRequestStatusID);
				responseRequest = processSDPODRequest(model, woID,service.getTpiSettings().getPassword(), service.getTpiSettings().getApikey(), isTest);
			}
		} catch (TPIException tpiException) {
			notificationLogs.log(
					"Exception occurred while executing SDPCloud notification for the entity " + postProps.getProperty("entity"),
					1);
			tpiException.printStackTrace();
			throw tpiException;
		} catch (Exception ex) {
			notificationLogs.log(
					"Exception occurred while executing SDPCloud notification for the entity " + postProps.getProperty("entity"),
					1);
			ex.printStackTrace();
		}

		// The success line is written only for a non-null result, which includes the "-1"
		// placeholder.
		if (responseRequest != null)
			notificationLogs.log(
					"SDPCloud action executed successfully : Entity : " + postProps.getProperty("entity") + " Request ID " + responseRequest.getId(),
					1);
		return responseRequest;
	}

	/**
	 * This method will get all the SDPOD Request statuses from API.
	 */

	public void refreshRequestStatuses() {
		// Searches the configured portal's statuses for the internal names "Open" and "Closed",
		// ignoring case. A status missing from the list leaves the old cached value in place.
		// Failures are only logged.
		try {
			TPIModelList<SDPODRequestStatus> statuses = service.getAllRequestStatus(TPIDao.getInstance().getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue());
			for (TPIModelInterface iter : statuses) {
				SDPODRequestStatus status = (SDPODRequestStatus) iter;
				if (status.getInternalName().equalsIgnoreCase("Open")) 
					openRequestStatusID = status.getId();
				else if (status.getInternalName().equalsIgnoreCase("Closed")) 
					closeRequestStatusID = status.getId();
			}
		} catch (Exception e) {
			tpilogout.log(Level.SEVERE, "Error while refreshing SDP OnDemand request statuses " + e.getMessage());
		}
	}
	
	
	/**
	 * This method will get the SDPOD CI id mapped to the given source device.
	 */
	
	private Long getSDPODAssetIdFromSource(String source) {
		// Resolves device name to managed object, then the "moID" property to a CI ID through the
		// DAO. Returns null for a null or empty source, an unknown device, or any failure.
		Long id = null;
		try {
			if (source != null && !source.equals("")) {
				ManagedObject obj = getManagedObject(source);
				if (obj != null) {
					id = SDPODDao.getInstance().getCiidForMoid(Long.parseLong(obj.getProperties().getProperty("moID")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	
	/**
	 * This method will return back the managed object
	 */
	
	public static ManagedObject getManagedObject(String objName) {
		// Returns null when the TopoAPI is unavailable, when no object has that name, or when the
		// lookup throws.
		ManagedObject obj = null;
		TopoAPI tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		try {
			if (tApi == null) {
				return null;
			}
			if ((obj = tApi.getByName(objName)) == null) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return obj;
	}

	
	/**
	 * This method will return back values to be sent as request to the API.
	 */
	
	private Map<String, Object> getRequestDetailsMap(Properties postProps) {
		// Converts the nine ticket field properties into API field names, each wrapped in
		// SDPODRequestDetails. For example, ticketCategory=Network becomes "category" →
		// SDPODRequestDetails("Network"). Keys such as title and entity are skipped here because
		// the request constructor takes them directly.
		Map<String, Object> returnDetailsMap = new HashMap<>();
		Enumeration iter;
		try {
			iter = postProps.propertyNames();
			while (iter.hasMoreElements()) {
				String key = (String) iter.nextElement();
				String value = postProps.getProperty(key);
				if (key.equals("ticketCategory")) 
					returnDetailsMap.put("category", new SDPODRequestDetails(value));
				else if (key.equals("ticketSubCategory")) 
					returnDetailsMap.put("subcategory", new SDPODRequestDetails(value));
				else if (key.equals("ticketTechnician")) 
					returnDetailsMap.put("technician", new SDPODRequestDetails(value));
				else if (key.equals("ticketGroup")) 
					returnDetailsMap.put("group", new SDPODRequestDetails(value));
				else if (key.equals("ticketPriority")) 
					returnDetailsMap.put("priority", new SDPODRequestDetails(value));
				else if (key.equals("siteName")) 
					returnDetailsMap.put("site", new SDPODRequestDetails(value));
				else if (key.equals("ticketUrgency")) 
					returnDetailsMap.put("urgency", new SDPODRequestDetails(value));
				else if (key.equals("ticketImpact")) 
					returnDetailsMap.put("impact", new SDPODRequestDetails(value));
				else if (key.equals("ticketItem")) 
					returnDetailsMap.put("item", new SDPODRequestDetails(value));
				
			}
		}
		catch(Exception e) { e.printStackTrace(); }
		return returnDetailsMap;
	}
	

 
	// perform WO send
	public SDPODRequest processSDPODRequest(SDPODRequest reqModel, String woID, String pass, String authKey, boolean isTest) throws TPIException {
		// Chooses how to deliver the notification. With no woID, it creates a new request. With a
		// woID, it checks whether notes can still be added (false when the request is closed or
		// returns 404) and whether the request still exists, then picks one of the paths below.
		SDPODRequest retObj = null;
		try {
			
			if (woID != null && !woID.equals("")) {
				boolean isreopenFlag = Boolean.parseBoolean(TPIDao.getInstance()
						.getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandReopenTicket")
						.getValue());
				boolean canAddNotes = checkTicketValidity(woID);
				boolean isTicketAvailable = checkRequestAvailability(woID);
				reqModel.setId(woID);
				
				
				// Notes not allowed: reopen only when the reopen setting is on and the request
				// still exists; otherwise open a new request. Notes allowed but the request is
				// missing: open a new request. Both true: append a note.
				if (!canAddNotes) {
					if (isreopenFlag && isTicketAvailable) {
						retObj = reopenSDPODRequest(reqModel);
					} else {
						retObj = addSDPODRequest(reqModel, isTest);
					}
				} else if (!isTicketAvailable) {
					retObj = addSDPODRequest(reqModel, isTest);
				} else {
					retObj = addNotestoSDPODRequest(reqModel);
				}
			} else {
				retObj = addSDPODRequest(reqModel, isTest);
			}
		} catch (TPIException ex) {
			throw ex;
		} catch (Exception e) {
			// Failures other than TPIException are swallowed, and the method returns null.
			e.printStackTrace();
		} 
		return retObj;

	}

	
	// perform AddWorkOrder and store the associated requestID unless it is a test
	private SDPODRequest addSDPODRequest(SDPODRequest model, boolean isTest) throws TPIException {
		// Creates the request on the configured portal. For a real send, the returned ID is stored
		// against the model through addRequestIDtoDB. Test sends skip that step, so they leave no
		// mapping behind.
		try {
			SDPODRequest retObj = null;
			retObj = service.addRequest(model, TPIDao.getInstance()
					.getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue());
			
			if (!isTest)
				SDPODDao.getInstance().addRequestIDtoDB(retObj.getId(), model);

			return retObj;

		} catch (TPIException ex) {
			 throw ex;
		} catch (Exception e) {
			e.printStackTrace();
			 throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("addrequest_failed"),
					6000);
		}
	}
	

	private SDPODRequest addNotestoSDPODRequest(SDPODRequest reqObj) throws TPIException {
		try {
			// The note text is the request description, so each repeated alarm adds its
			// description to the existing ticket.
			SDPODNotes notes = new SDPODNotes(reqObj.getDescription(), true, true, true);
			reqObj.setNotes(notes);
			SDPODRequest returnObj = service.addNotes(reqObj,TPIDao.getInstance()
					.getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue());
			return returnObj;
		}
		catch(TPIException ex) {
			throw ex;
		} catch (Exception e) {
			e.printStackTrace();
			throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("alterrequest_failed"),
					6000);
		}
		
	}
	

	private SDPODRequest  reopenSDPODRequest(SDPODRequest model)  throws TPIException {
		SDPODRequest retObj = null;
		try {
			// A trashed request cannot be reopened. Its ID is cleared and a new, recorded request
			// is created instead.
			boolean isTrashed = isRequestTrashed(model.getId());
			if (!isTrashed) {
				model.setStatusId(openRequestStatusID);
				// A note is added only when the portal reports that the status changed. If it did
				// not change, the method returns null.
				boolean isReopened = changeRequestStatus(model).isStatusChanged();
				if(isReopened) {
					retObj = addNotestoSDPODRequest(model);
				}
			} else {
				model.setId("");
				retObj = addSDPODRequest(model, false);
			}
		} catch (TPIException e) { 
			throw e;
		} catch (Exception ex) {
			ex.printStackTrace();
			 throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("reopenrequest_failed"),
					 6000);
		}
		return retObj;
	}

	private SDPODRequest closeSDPODRequest(SDPODRequest model) throws TPIException {
		SDPODRequest responseRequest = null;
		// The status change is sent with a separate model that carries only the ID and the closed
		// status ID, not the rest of the alarm's fields.
		SDPODRequest closeModel = new SDPODRequest();
		try {
			boolean isTrashed = isRequestTrashed(model.getId());
			if (!isTrashed) {
				closeModel.setId(model.getId());
				closeModel.setStatusId(closeRequestStatusID);

				boolean isClosed = setstatusClosed(closeModel).isStatusChanged();

				if (isClosed) {
					responseRequest = addNotestoSDPODRequest(model);
					// The request mapping is kept when the reopen setting is on, so a later alarm
					// for the same entity can find and reopen this ticket. Otherwise the mapping
					// is removed.
					if (!Boolean.parseBoolean(
							TPIDao.getInstance().getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandReopenTicket").getValue()))
						SDPODDao.getInstance().removeSDPODRequestIDfromDB(model);
				}
				
			} else {
				// For a trashed request, the old mapping is dropped and a new request is created
				// already in closed status. It is passed as a test send, so its ID is not
				// recorded.
				SDPODDao.getInstance().removeSDPODRequestIDfromDB(model);
				model.setStatusId(closeRequestStatusID);
				model.setId(""); 
				responseRequest = addSDPODRequest(model, true);
			}
		} catch(TPIException e) {
			throw e;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			 throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("reopenrequest_failed"),
					 6000);
		}
		return responseRequest;
	}

	/**
	 * Sends the closing status change to the configured portal. The body is the same as
	 * changeRequestStatus, which the reopen path uses.
	 */
	private SDPODRequest setstatusClosed(SDPODRequest obj) throws TPIException {
		try {
			SDPODRequest retObj = service.changeRequestStatus(obj, TPIDao.getInstance()
					.getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue());
			return retObj;
		} catch (TPIException e) {
			throw e;
		}
	}

	private SDPODRequest changeRequestStatus(SDPODRequest obj) throws TPIException {
		try {
			SDPODRequest retObj = service.changeRequestStatus(obj,TPIDao.getInstance()
					.getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue());
			return retObj;
		} catch (TPIException ex) {
			throw ex;
		} 
	}

	/**
	 * Wraps the ID in a request model and asks the configured portal whether the request is in the
	 * trash.
	 */
	private boolean isRequestTrashed(String woID) throws TPIException {
		boolean isTrashed = false;

		try {
			SDPODRequest sdpodRequest = new SDPODRequest();
			sdpodRequest.setId(woID);

			isTrashed = service.isRequestTrashed(sdpodRequest, TPIDao.getInstance()
					.getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue());
			return isTrashed;
		}
		catch(TPIException ex) { 
			throw ex;
		}
		catch (Exception e) {
			e.printStackTrace(); 
			throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("check_req_validity_failed"),
					6000);
		}
	}

	
	/**
	 * Asks the configured portal whether a request with this ID still exists. Any error other than
	 * TPIException becomes check_req_validity_failed with code 6000.
	 */
	private boolean checkRequestAvailability(String woID) throws TPIException {
		try {
			boolean isAvailable = service.checkRequestAvailability(woID, TPIDao.getInstance()
					.getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue());
			return isAvailable;
		}
		catch(TPIException e) {
			throw e;
		}catch(Exception ex){
			 throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("check_req_validity_failed"),
						6000);
		}
	}
	
	
	
	/**
	 * @return whether notes can be added to the request; false if the request is not found.
	 */
	private boolean checkTicketValidity(String woID) throws TPIException {
		// Sends the cached closed status ID along with the request, so closeRequestStatusID must
		// be loaded first.
		boolean canAddNotes;
		try {
			SDPODRequest sdpodRequest = new SDPODRequest();
			sdpodRequest.setId(woID);
			canAddNotes = service.checkTicketValidity(sdpodRequest, TPIDao.getInstance()
					.getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue(), closeRequestStatusID);
		} catch (TPIException e) {
			// A 404 for a deleted request is treated as "notes cannot be added" rather than as a
			// failure. Any other TPI error is rethrown.
			if(e.getErrorCode() == 404)
				canAddNotes = false;
			else
				throw e;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("check_req_validity_failed"),
					6000);
		}
		return canAddNotes;
	}

	public boolean checkForAddon() { 
		// Reports the integration as enabled when settings exist and carry a product name.
		boolean isSDPODEnabled = false;
		if(service.getTpiSettings() != null && service.getTpiSettings().getProductName() != null) {
			isSDPODEnabled = true;
		}
		return isSDPODEnabled;
	}
	
	/**
	 * Gathers every picker list for the ticket form from the configured portal: categories, sites,
	 * technicians, groups, and the priority, urgency and impact values. When no settings are
	 * stored, it returns an empty object.
	 */
	public JSONObject getSDPCategories() throws TPIException {
		JSONObject object = new JSONObject();
		try {
			if(service.getTpiSettings() != null) {
				String portalName = TPIDao.getInstance().getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue();
				JSONArray categoryArray = service.getCategories(portalName).toJSONArray();
				JSONArray siteArray = service.getSites(portalName).toJSONArray();
				JSONArray technicianArray = service.getTechnicians(portalName).toJSONArray();
				// A null site is passed, the same call that getGroupsNotInAnySite makes.
				JSONArray groupArray = service.getAllGroups(null, portalName).toJSONArray();
				SDPODRequestFieldValues sdpodRequestFieldValues = service.getRequestFieldValues(portalName);
				object.put("categoryDetails", categoryArray);
				object.put("siteDetails", siteArray);
				object.put("groupDetails", groupArray);
				object.put("priorityDetails", sdpodRequestFieldValues.getRequestField("priority").getFieldValues());
				object.put("urgencyDetails", sdpodRequestFieldValues.getRequestField("urgency").getFieldValues());
				object.put("impactDetails", sdpodRequestFieldValues.getRequestField("impact").getFieldValues());
				object.put("technicianDetails", technicianArray);
			}
		} catch (TPIException tpiex) {
			throw tpiex;
		} catch (Exception e) {
			e.printStackTrace();
			throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("error_fetching_values"),6000);
		}

		return object;
	}
	
	public JSONArray getGroupsNotInAnySite() throws TPIException {
		// Passes a null site to getAllGroups for the configured portal.
		String portalName = TPIDao.getInstance().getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue();
		return service.getAllGroups(null, portalName).toJSONArray();
	}
	
	
	public JSONArray getSDPOnDemandSubCategories(String categoryID) throws TPIException {
		// Looks up subcategories by wrapping the category ID in a model. Any failure, including a
		// TPIException, is rethrown as error_fetching_values with code 6000.
		try {
			SDPODCategory sdpodCategory = new SDPODCategory();
			sdpodCategory.setId(categoryID);
			String portalName = TPIDao.getInstance().getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue();
			JSONArray subCategoryArray =  service.getSubCategories(sdpodCategory, portalName).toJSONArray();
			return subCategoryArray;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("error_fetching_values"),6000);
		}
	}
	
	
	public JSONArray getSDPOnDemandItems(String subCatID, String categoryID) throws TPIException {
		// Items are looked up by subcategory, and the subcategory model carries its parent
		// category ID as well.
		try {
			SDPODSubCategory subCategory = new SDPODSubCategory();
			subCategory.setCategoryId(categoryID);
			subCategory.setId(subCatID);
			String portalName = TPIDao.getInstance().getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue();
			JSONArray itemsArray =  service.getItems(subCategory, portalName).toJSONArray();
			return itemsArray;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("error_fetching_values"),6000);
		}
	}
	
	
	public JSONArray getSDPOnDemandGroups(String siteID) throws TPIException {
		// Looks up groups for a site by wrapping the site ID in a model; errors are handled as in
		// the methods above.
		try {
			SDPODSite sdpodSite = new SDPODSite();
			sdpodSite.setId(siteID);
			String portalName = TPIDao.getInstance().getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue();
			JSONArray groupArray =  service.getAllGroups(sdpodSite, portalName).toJSONArray();
			return groupArray;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("error_fetching_values"),6000);
		}
	}
	
	
	/**
	 * siteID only decides which criteria are used; its value never enters them. With a site, it
	 * filters on groups.id equal to groupID. Without one, it combines "sites is null" with "groups
	 * is id groupID" using AND. Only 100 rows are requested.
	 */
	public JSONObject getSDPOnDemandTechnicians(String siteID, String groupID) throws TPIException {
		JSONObject object = new JSONObject();
		JSONArray array = null; 
		try {
			SDPODInputData inputData = new SDPODInputData();
			SDPODListInfo listInfo = new SDPODListInfo();
			
			TPIModelList<SDPODSearchCriteria> criteriaList = new TPIModelList<>();
			
			if(siteID != null) { 
				SDPODSearchCriteria searchCriteria = new SDPODSearchCriteria("groups.id", "is", (new JSONArray()).put(groupID));
				criteriaList.add(searchCriteria);
			} 
			else {
				SDPODSearchCriteria searchCriteria = new SDPODSearchCriteria("groups","is", "AND", (new JSONArray()).put(new JSONObject().put("id" , groupID)));
				SDPODSearchCriteria outerCriteria = new SDPODSearchCriteria("sites","is" , new JSONArray().put(JSONObject.NULL));
				criteriaList.add(outerCriteria);
				criteriaList.add(searchCriteria);
			}
			listInfo.setCriteriaList(criteriaList);
			listInfo.setRow_count(100);
			inputData.setList_info(listInfo);
			String portalName = TPIDao.getInstance().getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue();
			array = service.getTechnicians(portalName, inputData).toJSONArray();
			object.put("technicianDetails", array);
			
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("error_fetching_values"),6000);
		}
		return object;	
	}
	
	
	public void startCMDBSyncProcess() throws Exception {
		// Starts the asset sync only when no API name is stored for "CMDB", that is, before the CI
		// types have been mapped.
		if (SDPODDao.getInstance().getCIApiName("CMDB") == null || SDPODDao.getInstance().getCIApiName("CMDB").isEmpty()) {
			SDPODAssetSync sync = new SDPODAssetSync();
			sync.start();
		}
	}
	
	
	/**
	 * Finds the portal integrations named "OPM" and enables each one that is disabled.
	 * Integrations that are already enabled are left alone. Any failure becomes
	 * error_fetching_values.
	 */
	public void enableIntegration(OauthClient sdpOauthClient, String portalName) throws Exception{
		try {
			SDPODListInfo info_input = new SDPODListInfo();
			TPIModelList criteriaList = new TPIModelList();
			SDPODSearchCriteria criteria = new SDPODSearchCriteria("name", "is", (new JSONArray()).put("OPM"));
			criteriaList.add(criteria);
			info_input.setCriteriaList(criteriaList);
			
			SDPODInputData inputData = new SDPODInputData();
			inputData.setList_info(info_input);
			
			JSONArray integrations = service.getAllIntegrations(sdpOauthClient, portalName, inputData);
			for(int i=0 ; i<integrations.length() ; i++) {
				JSONObject opmIntegObject = integrations.getJSONObject(i);
				String integID = opmIntegObject.getString("id");
				boolean is_enabled = opmIntegObject.getBoolean("is_enabled");
				if(!is_enabled) {
					SDPODIntegrations integ = new SDPODIntegrations(true);
					service.enableIntegration(sdpOauthClient, portalName, integ, integID);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("error_fetching_values"),6000);
		}
	}

	/**
	 * Sets up the CI type mapping. It enables the integration, fetches up to 100 portal CI types,
	 * and records the ones that match local categories, server types, CMDB, Workstation or
	 * hierarchy entries. Then addCitype creates whatever is still missing. Types that are already
	 * mapped are skipped, so the method can be run again.
	 */
	public void CMDBSyncProcess(OauthClient sdpOauthClient, String portalName) throws Exception {
		try {
			OpManagerLogger.printLog(4, " ********** CMDBSyncProcess -> Started *************");
			enableIntegration(sdpOauthClient, portalName);
			SDPODListInfo info_input = new SDPODListInfo();
			info_input.setRow_count(100);
			SDPODInputData inputData = new SDPODInputData();
			inputData.setList_info(info_input);
			JSONArray ciTypes = service.getCITypes(sdpOauthClient, portalName, inputData);
			Map opmCategories = APIDBUtil.getInstance().getCategoryList();
			for (int i = 0; i < ciTypes.length(); i++) { // map the existing SDP cloud CI types to OPM categories
				String ciTypeName = ciTypes.getJSONObject(i).getString("display_name_plural");
				OpManagerLogger.printLog(4, " CI Type : " + ciTypeName);
				// A portal type whose plural name equals a local category name is mapped to that
				// category's ID. Server types and hierarchy types are stored with category 0.
				if (opmCategories.containsKey(ciTypeName) && SDPODDao.getInstance().getCITypeID(ciTypeName).isEmpty()) {
					Long catID = CategoryHandler.getInstance().getCategoryID(ciTypeName);
					SDPODDao.getInstance().addCMDBDetailstoDB(ciTypes.getJSONObject(i).getString("id"), catID,
							ciTypeName, ciTypes.getJSONObject(i).getString("api_plural_name"));
					
				} else if (Arrays.asList(SDPODConstants.SDPOD_SERVERTYPES).contains(ciTypeName) && SDPODDao.getInstance().getCITypeID(ciTypeName).isEmpty()){
						SDPODDao.getInstance().addCMDBDetailstoDB(ciTypes.getJSONObject(i).getString("id"), 0L ,ciTypeName,ciTypes.getJSONObject(i).getString("api_plural_name"));
				} 
				else {
					// The CMDB type's ID is saved as the CMDBModuleID setting. addCitype reads
					// that setting as the parent of new types, so it must be stored before
					// addCitype runs below.
					if (ciTypeName.equalsIgnoreCase("CMDB")) {
						String ciTYpeid = ciTypes.getJSONObject(i).getString("id");
						TPIProps cmdbID = new TPIProps("CMDBModuleID", ciTYpeid);
						TPISettings setting = service.getTpiSettings();
						// propList and propsModel are the same settings list. The duplicate check
						// scans it, and the new property is added to the same list.
						List propList = setting.getTpiProps();
						List<TPIProps> propsModel = setting.getTpiProps();
						boolean checkCMDBModuleID = false;
						for (TPIProps iter : propsModel) {
							if (iter.getProperty().equalsIgnoreCase("CMDBModuleID")) {
								checkCMDBModuleID = true;
								break;
							}
						}
						if (!checkCMDBModuleID) {
							propList.add(cmdbID);
							service.getTpiSettings().setTpiProps(propList);
							// Saves the settings again through setServiceModel, which deletes and
							// re-adds the stored settings and rebuilds the OAuth client from this
							// client's token.
							setServiceModel(setting, sdpOauthClient);
						}
						if (SDPODDao.getInstance().getCITypeID("CMDB").isEmpty())
							SDPODDao.getInstance().addCMDBDetailstoDB(ciTYpeid, 0L, "CMDB",
									ciTypes.getJSONObject(i).getString("api_plural_name"));
					} else if (ciTypeName.equalsIgnoreCase("Workstation") && SDPODDao.getInstance().getCITypeID(ciTypeName).isEmpty()) {
							// The portal's Workstation type maps to the local Desktop category,
							// matching getCITypeName, which reports Desktop devices as
							// "Workstation".
							SDPODDao.getInstance().addCMDBDetailstoDB(ciTypes.getJSONObject(i).getString("id"), CategoryHandler.getInstance().getCategoryID("Desktop"), ciTypeName,
									ciTypes.getJSONObject(i).getString("api_plural_name"));
					} else if (SDPODConstants.CI_HEIRARCHY.values().contains(ciTypeName) && SDPODDao.getInstance().getCITypeID(ciTypeName).isEmpty()) {
						SDPODDao.getInstance().addCMDBDetailstoDB(ciTypes.getJSONObject(i).getString("id"), 0L,
								ciTypeName, ciTypes.getJSONObject(i).getString("api_plural_name"));
					}
					
				}
			}
			addCitype(sdpOauthClient, portalName, opmCategories);
			OpManagerLogger.printLog(4, " ********** CMDBSyncProcess -> Ended *************");
		} catch (Exception e) {
			OpManagerLogger.printLog(4, "Exception has been found while syncing categories from OPM : " + e.getMessage());
			e.printStackTrace();
			throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("error_fetching_values"),
					6000);
		}
	}
	
	/**
	 * Goes through every local category. A mapped category gets its missing custom fields, and
	 * Server also gets its subtypes. Desktop gets its fields on the Workstation type. Any other
	 * category becomes a new portal CI type that inherits from its hierarchy parent or, failing
	 * that, from the CMDB module.
	 */
	public void addCitype(OauthClient sdpOauthClient, String portalName, Map categories) throws Exception {
		try {
			Long catID = (long) 0;
			OpManagerLogger.printLog(4, " ********** addCitype -> Started *************");
			// Reads CMDBModuleID, which CMDBSyncProcess stores first. New types without a mapped
			// hierarchy parent inherit from it.
			String cmdbID = TPIDao.getInstance().getTPIPropValue(getInstance().getService().getTpiSettings().getProductName(), "CMDBModuleID").getValue();
			for (Object category : categories.keySet()) {
				String catName = (String) category;
				OpManagerLogger.printLog(4, "Category present in OpManager: " + catName);
				if (!SDPODDao.getInstance().getCITypeID(catName).isEmpty()) {
					addUDFieldsForCI(sdpOauthClient, SDPODDao.getInstance().getCITypeID(catName), portalName, catName);
					if ("Server".equalsIgnoreCase(catName)) {
						addServerTypes(sdpOauthClient, SDPODDao.getInstance().getCITypeID(catName), portalName);
					}
				} else if("Desktop".equalsIgnoreCase(catName)) {
					addUDFieldsForCI(sdpOauthClient, SDPODDao.getInstance().getCITypeID("Workstation"), portalName, "Workstation");
				} else {
					SDPODCIType input_data = new SDPODCIType();
					// Name derivation example: "Wireless LAN" becomes "wireless lan", then
					// "wireless_lan", so the name and the API plural name are both
					// "ci_wireless_lan".
					String catNameValue = catName.toLowerCase();
					catNameValue = catNameValue.replace(" ", "_");
					catID = CategoryHandler.getInstance().getCategoryID(catName);
					input_data.setDisplay_name_plural(catName);
					input_data.setDisplay_name(catName);
					input_data.setCategory("CMDB");
					input_data.setName("ci_" + catNameValue);
					input_data.setApi_plural_name("ci_" + catNameValue);
					String inherits = getParentCIType(catName);
					if (inherits != null && !inherits.isEmpty())
						input_data.setInherits(inherits);
					else
						input_data.setInherits(cmdbID);

					SDPODCIType retObj = service.addCitype(portalName, input_data);
					// The mapping is checked again before it is stored, and custom fields are
					// added only for a type recorded by this call.
					if (SDPODDao.getInstance().getCITypeID(catName).isEmpty()) { 
						SDPODDao.getInstance().addCMDBDetailstoDB(retObj.getCi_id(), catID, catName,
								retObj.getApi_plural_name(), true);
						addUDFieldsForCI(sdpOauthClient, retObj.getCi_id(), portalName, catName);
					}
				}
			}
			OpManagerLogger.printLog(4, " ********** addCitype -> Ended *************");	
		} catch (Exception e) {
			OpManagerLogger.printLog(4, "Exception found while adding CI Types : " + e.getMessage());
			e.printStackTrace();
			throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("error_fetching_values"),
					6000);
		}
	}
	
	/**
	 * Returns the stored type ID of the category's hierarchy parent, or null when the category has
	 * no hierarchy entry. The result is empty when the parent is not mapped yet, and addCitype
	 * then falls back to the CMDB module.
	 */
	public String getParentCIType(String category) throws Exception
	{
		if(SDPODConstants.CI_HEIRARCHY.containsKey(category)) {
			return SDPODDao.getInstance().getCITypeID((String) SDPODConstants.CI_HEIRARCHY.get(category));
		}
		return null;
	}
	
	/**
	 * Creates each unmapped server type as a child of the Server type. The name lowercases the
	 * type name, and the API plural name also turns "-" into "_", so "A-B" gives name "ci_a-b" and
	 * API name "ci_a_b".
	 */
	public void addServerTypes(OauthClient sdpOauthClient,String serverID,String portalName) throws Exception
	{
		try {
			for (int i = 0; i < SDPODConstants.SDPOD_SERVERTYPES.length; i++) {
				// Each type has its own try block, so one failed type is printed and the loop
				// moves on to the rest.
				try {
					String catName = SDPODConstants.SDPOD_SERVERTYPES[i];
					if (SDPODDao.getInstance().getCITypeID(catName).isEmpty())
					{
						SDPODCIType input_data = new SDPODCIType();
						input_data.setDisplay_name_plural(catName);
						input_data.setDisplay_name(catName);
						input_data.setCategory("CMDB");
						input_data.setName("ci_" + catName.toLowerCase());
						input_data.setApi_plural_name("ci_" + catName.replace("-", "_").toLowerCase());
						input_data.setInherits(serverID);
						SDPODCIType retObj = service.addCitype(portalName, input_data);
						if (SDPODDao.getInstance().getCITypeID(catName).isEmpty()) { 
							SDPODDao.getInstance().addCMDBDetailstoDB(retObj.getCi_id(), 0L, catName,
									retObj.getApi_plural_name(), true);
							addUDFieldsForCI(sdpOauthClient, retObj.getCi_id(), portalName, catName);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new TPIException((String) TPIConstants.SDPOD_ERROR_CODES.get("error_fetching_values"),
					6000);
		}
	}
	
	
	/**
	 * Reads the fields the portal already has for this type. The asset utility builds only the
	 * fields that are missing, and they are posted only when there are any. The form template is
	 * regenerated only after a successful add. Errors are logged and swallowed.
	 */
	public void addUDFieldsForCI(OauthClient sdpOauthClient, String ciTypeid, String portalName, String catName) throws Exception {
		try {
			SDPODCIFields fields;
			SDPODCIFields retObj;
			OpManagerLogger.printLog(4, " ********** addUDFieldsForCI -> Started *************");
			JSONObject existingfields = getMetaInforForCI(sdpOauthClient, portalName, SDPODDao.getInstance().getCIApiNameWithID(ciTypeid));
			OpManagerLogger.printLog(4,"Existing Fields list for a category in SDPCloud " + catName + ": "+ existingfields);
			fields = SDPODAssetUtil.getInstance().getUDFInputDataModel(ciTypeid, catName, existingfields);
			if (fields != null && !fields.toJSONObject().isEmpty()) {
				retObj = service.addUDFields(sdpOauthClient, portalName, fields);
				OpManagerLogger.printLog(4, "Is missed category fields added in SDP Cloud: "+retObj.getIsSucess());
				if (retObj.getIsSucess()) {
					autoGenerateTemplate(sdpOauthClient, portalName, ciTypeid);
				}
			}
			OpManagerLogger.printLog(4, " ********** addUDFieldsForCI -> Ended *************");
		} catch (Exception e) {
			OpManagerLogger.printLog(4, "Exception found in addUDFieldsForCI : "+e.getMessage());
			e.printStackTrace();
		}
	}



	public void autoGenerateTemplate(OauthClient sdpOauthClient, String portalName, String ciTypeid) throws Exception {
		try {
			service.autoGenerateTemplate(sdpOauthClient, portalName, ciTypeid);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public JSONObject getMetaInforForCI(OauthClient sdpOauthClient, String portalName, String apiName) throws Exception {
		// Returns a map from each field's display "name" to its key under ci_attributes.fields,
		// skipping fields without a name. For example, {"k1":{"name":"N"}} becomes {"N":"k1"}.
		// Returns null when the service returns no meta info.
		SDPODCIMetaInfo input_data = new SDPODCIMetaInfo("all");
		SDPODCIMetaInfo metaInfoobj = service.getMetaInfo(sdpOauthClient, portalName, apiName, input_data);
		if (metaInfoobj == null)
			return null;
		JSONObject items = metaInfoobj.getFields().getJSONObject("ci_attributes").getJSONObject("fields");
		Iterator it = items.keys();
		String fieldKey;
		JSONObject ciProps = new JSONObject();
		while (it.hasNext()) {
			fieldKey = it.next().toString();
			if (items.getJSONObject(fieldKey).has("name")) {
				ciProps.put(items.getJSONObject(fieldKey).get("name").toString(), fieldKey);
			}
		}
		return ciProps;
	}

	public void sdpodSyncAllAssets() throws TPIException {
		// Looks up every node name known to the TopoAPI and bulk-loads all of them in a single
		// job. Errors are only printed.
		try {
			List<ManagedObject> toAdd = new ArrayList<>();
			TopoAPI topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			Vector deviceName = topoApi.getNodes();
			for (int i = 0; i < deviceName.size(); i++) {
				String assetName = deviceName.get(i).toString();
				ManagedObject mobj = topoApi.getByName(assetName);
				toAdd.add(mobj);
			}
			if (!toAdd.isEmpty()) {
				bulkLoadCI(toAdd);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes one JSON file per device into a work folder, adds a file list, zips the folder,
	 * uploads the zip as an import job, starts polling it, and then deletes the work files.
	 */
	public void bulkLoadCI(List<ManagedObject> list) throws TPIException, IOException {
		OpManagerLogger.printLog(4, "  ************ bulkLoadCI stared ********");
		String portalName = TPIDao.getInstance().getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue();
		StringBuffer files_list = new StringBuffer();
		String serverHome = System.getProperty("user.dir") + File.separator;
		// The server home is user.dir cut at the first bin segment. For example, /opt/app/bin
		// becomes /opt/app/bin/ and then /opt/app. If user.dir has no bin segment, indexOf returns
		// -1 and substring throws before any file is made.
		serverHome = serverHome.substring(0, serverHome.indexOf(File.separator + "bin" + File.separator));
		File folder = new File(serverHome + File.separator + "SDPOD");
		folder.mkdir();
		File zip = new File(serverHome + File.separator + "SDPOD" + File.separator + "OPM-SDPOD.zip");
		if (!zip.exists())
			zip.createNewFile();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		String moid;
		JSONObject ciData;
		Iterator<String> it;
		String key;
		Map<String, JSONObject> cacheMap = new HashMap<String, JSONObject>();
		// Field metadata for all CI types is fetched once. getCIObject is called with true below
		// and reads from this cache instead of asking the portal for each device.
		cacheMap = SDPODDao.getInstance().getAllCIApiName(service.getSdpOauthClient(), portalName);
		try {
			for (ManagedObject managedObject : list) {
				moid = String.valueOf(managedObject.getMoID());
				OpManagerLogger.printLog(4, " Device MOID : " + moid);
				SDPODCI ci = getCIObject(managedObject, portalName, cacheMap,true);
				// Devices whose CI object could not be built are left out of both the upload and
				// the file list.
				if (ci == null)
					continue;
				ci.setCi_type(ci.getApiName());
				ciData = ci.toJSONObject();
				OpManagerLogger.printLog(4, " CI Data value fetched from OPM : " + ciData);
				JSONObject metaobj = new JSONObject();
				it = ciData.keys();
				// Only the first top-level key of the CI JSON is used. For example, {"ci_x":{...}}
				// becomes {"meta":{"entity":ci_x},"ci_x":{...}}.
				if (it.hasNext()) {
					key = it.next();
					metaobj.put("meta", new JSONObject("{'entity':" + key + "}"));
					metaobj.put(key, ciData.get(key));
				}
				OpManagerLogger.printLog(4, "metaobj Value : " + metaobj.toString());
				// Each file is named after the device MOID. parseBulkLoadResponse later turns the
				// file name in the import history back into that MOID.
				File cifile = SDPODAssetUtil.getInstance().createFile(metaobj.toString(), folder.getCanonicalPath() + File.separator + moid, "json");
				files_list.append(cifile.getName());
				files_list.append("\n");
			}
			SDPODAssetUtil.getInstance().createFile(files_list.toString(), folder.getCanonicalPath() + File.separator + "files_list", "txt");
			SDPODAssetUtil.getInstance().createZipFile(out, folder);
			OpManagerLogger.printLog(4, "  **** bulkLoadCI  :: ZIP FILE CREATED");
			// Uploads the zip with a fixed encoded import descriptor and keeps the returned job ID
			// in the shared jobid field for the polling timer.
			jobid = service.bulkLoadCI(portalName, "%7Bimport%3A%20%7Bmode%3A%20%22INTEGRATION%22%2Cmodule%3A%20%22CMDB_INTEGRATION%22%2C%20addl_job_details%3A%7B%22data_source_name%22%3A%22OPM%22%7D%7D%7D", zip.getCanonicalPath());
			OpManagerLogger.printLog(4, "**** bulkLoadCI  Job_id : " + jobid);
			// This call only schedules the timer and returns, so the work folder and zip are
			// deleted right after the upload, while the job is still running on the portal.
			pollJOBID();
			deleteSDPODFile(folder.getCanonicalPath());
			deleteSDPODFile(zip.getCanonicalPath());
		} catch (IOException io) {
			io.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Deletes only the SDPOD work folder or its zip file.
	public void deleteSDPODFile(String filepath) throws IOException {
		// Deletes only the SDPOD work folder or its zip, comparing canonical paths. Any other path
		// returns without deleting anything. For a folder, it deletes the direct children and then
		// the folder itself.
		File inputfolder = new File(filepath);
		String serverHome = System.getProperty("user.dir") + File.separator;
		serverHome = serverHome.substring(0, serverHome.indexOf(File.separator + "bin" + File.separator));
		try {
			if (!new File(serverHome + File.separator + "SDPOD").getCanonicalPath().equals(filepath)
					&&
			!new File(serverHome + File.separator + "SDPOD"
					+ File.separator + "OPM-SDPOD.zip").getCanonicalPath().equals(filepath)) {
				return;
			}
			if (inputfolder.isDirectory()) {
				File[] fileslist = inputfolder.listFiles();
				for (File f : fileslist) {
					f.delete();
				}
				inputfolder.delete();
			} else {
				inputfolder.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void parseBulkLoadResponse() throws TPIException {
		// Resolves the configured portal and passes it to the overload below. Errors from that
		// call are printed rather than thrown.
		String portalName = TPIDao.getInstance()
				.getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue();
		try {
			parseBulkLoadResponse(portalName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pages through the job's import history 100 rows at a time and collects MOID to CI ID pairs
	 * from successful records. All pairs are stored in one bulk write after the last page.
	 */
	public void parseBulkLoadResponse(String portalName) throws TPIException {
		OpManagerLogger.printLog(4, "***** parseBulkLoadResponse -> Stared ********");
		JSONObject importResponse;
		int startindex = 1;
		boolean has_more_rows = true;
		JSONArray import_history = new JSONArray();
		try {
			HashMap<Long, Long> moid_vs_ciid = SDPODDao.getAllMOID_Vs_CIID();
			HashMap<Long, Long> moid_ciid_details = new HashMap<Long, Long>();
			while (has_more_rows) {
				importResponse = getDevicesHistory(portalName, startindex);
				import_history = importResponse.has("import_history") ? importResponse.getJSONArray("import_history") : null;
				has_more_rows = importResponse.has("list_info") ? (importResponse.getJSONObject("list_info").has("has_more_rows") ? importResponse.getJSONObject("list_info").getBoolean("has_more_rows") : false) : false;
				// The next start index is the returned start_index plus 100 while has_more_rows is
				// true. For example, a page at 1 with more rows leads to 101. With no more rows it
				// becomes -1, and the while condition ends the loop.
				startindex = importResponse.has("list_info") ? (importResponse.getJSONObject("list_info").has("start_index") ? importResponse.getJSONObject("list_info").getInt("start_index") : -1) : -1;
				startindex = has_more_rows ? (startindex + 100) : -1;
				if (import_history == null) {
					break;
				}
				for (int i = 0; i < import_history.length(); i++) {
					JSONObject obj = import_history.getJSONObject(i);
					// response_status arrives as a JSON string, so it is parsed before its status
					// is read.
					String status = new JSONObject(obj.getString("response_status")).getString("status");
					OpManagerLogger.printLog(4, " Status value in  parseBulkLoadResponse: " + status);
					String operation = obj.getString("operation");
					if (status.equalsIgnoreCase("success")) {
						String filename = obj.has("file_name") ? obj.getString("file_name") : null;
						if (filename != null && !filename.isEmpty()) {
							// The MOID is the file name before the first dot, so "12345.json"
							// gives 12345.
							Long moid = Long.valueOf(filename.substring(0, filename.indexOf(".")));
							if(operation.equalsIgnoreCase("Update")) {
								// An "Add" always records its pair. An "Update" records one only
								// when the device has no stored CI ID yet, so existing mappings
								// are kept.
								if(moid_vs_ciid.isEmpty() || moid_vs_ciid.get(moid) == null) {
									moid_ciid_details.put(moid, Long.valueOf(obj.getString("entity_id")));
								}
							} else if(operation.equalsIgnoreCase("Add")) {
								moid_ciid_details.put(moid, Long.valueOf(obj.getString("entity_id")));
							}
							tpilogout.log(Level.INFO, "DEVICE ADDED TO SDPOD MOID " + filename + " " + obj.toString());
						}
					} else {
						tpilogerr.log(Level.INFO, "UNABLE TO ADD DEVICE TO SDPOD " + obj.toString());
					}
				}
			}

			OpManagerLogger.printLog(4, "***** parseBulkLoadResponse -> Completed ********");
			SDPODDao.bulkAddAssetDetailinDB(moid_ciid_details);
		} catch (Exception e) {
			OpManagerLogger.printLog(4, " Exception found in parseBulkLoadResponse : " + e.getMessage());
			e.printStackTrace();
		}
		OpManagerLogger.printLog(4, "***** BULK LOAD CI -> Ended ********");
	}

	/**
	 * Requests the required fields of the import records for the current shared jobid, 100 rows
	 * from startindex.
	 */
	public JSONObject getDevicesHistory(String portalName, int startindex) throws TPIException {
		SDPODInputData input_data = new SDPODInputData();
		SDPODListInfo info = new SDPODListInfo();
		SDPODSearchCriteria criteria = new SDPODSearchCriteria("job_id.id", "is", jobid);
		TPIModelList<SDPODSearchCriteria> critList = new TPIModelList<>();
		critList.add(criteria);
		info.setCriteriaList(critList);
		ArrayList fields_required = new ArrayList<String>();
		fields_required.addAll(Arrays.asList(SDPODConstants.SDPOD_FIELDS_REQUIRED));
		info.setRow_count(100);
		info.setStart_index(startindex);
		info.setFields_required(fields_required);
		input_data.setList_info(info);
		JSONObject import_history = service.importUploadHistory(input_data, portalName);
		OpManagerLogger.printLog(4, "Import upload import_history: " + import_history);
		return import_history;
	}

	// Polls the bulk load job every 30 seconds and processes the import result once it is completed.
	public void pollJOBID() throws TPIException {
			try {
				OpManagerLogger.printLog(4, "**** bulkLoadCI  Polling JOB ID " + jobid);
				String portalName = TPIDao.getInstance().getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue();
				// The count is kept in a one-element array so the anonymous task can change it. It
				// counts down from 20 to 0 and only controls the retry log line; it does not stop
				// the timer.
				int[] retry = {20};
				Timer timer = new Timer("Timer");
				TimerTask repeatedTask = new TimerTask() {
					@Override
					public void run() {
						String status = null;
						try {
							// jobid is read from the shared field on every tick, so a newer bulk
							// load changes the job being polled. A null jobid cancels the timer.
							if(jobid != null) {
								status = pollJOBID(jobid, portalName);
								if (status != null && (status.equalsIgnoreCase("RUNNING") || status.equalsIgnoreCase("SCHEDULED"))) {
									if (retry[0] != 0) {
										OpManagerLogger.printLog(4, "**** bulkLoadCI  Polling JOB ID - RE-try " + retry[0] + " STATUS " + status);
										retry[0] = retry[0] - 1;
									}
								}
							} else {
								timer.cancel();
							}
						} catch (TPIException e) {
							e.printStackTrace();
						}
						// Only a COMPLETED status triggers parsing of the import history and the
						// relationship sync, and then stops the timer. Any other status apart from
						// RUNNING or SCHEDULED also stops it. A null status leaves the timer running.
						if (status != null && status.equalsIgnoreCase("COMPLETED")) {
							try {
								// Parsing runs before the relationship sync within the same tick,
								// and both finish before the timer is cancelled.
								parseBulkLoadResponse();
								syncRelationshipData();
							} catch (TPIException e) {
								e.printStackTrace();
							}
							timer.cancel();
						} else if (status != null && !status.equalsIgnoreCase("RUNNING") && !status.equalsIgnoreCase("SCHEDULED")) {
							timer.cancel();
						}
					}
				};
				// The first poll runs after one second, and later polls follow every 30 seconds at
				// a fixed rate.
				long delay = 1000L;
				long period = 30 * 1000L;
				timer.scheduleAtFixedRate(repeatedTask, delay, period);
			} catch (Exception e) {
				e.printStackTrace();
			}			
	}
	
	public void syncRelationshipData() {
		// Runs only when OnDemandRelationshipSync is "true", ignoring case. It maps relationship
		// types, refreshes the layer-2 map, pushes uplink dependencies for these settings, then
		// writes a RelationshipSyncUpdate audit entry.
		try {
			String relationshipSync = getService().getTpiSettings()
					.getTPIPropValueWithKey("OnDemandRelationshipSync");
			if (relationshipSync != null && relationshipSync.equalsIgnoreCase("true")) {
				getRelationshipTypes(getService().getTpiSettings().getTPIPropValueWithKey("OnDemandPortal"));
				UnifiedLayer2MapSchedule.getInstance().syncUnifiedLayer2Map();
				TPIRelationshipHandler.getInstance().syncAllUplinkDependencyToTPI(service.getTpiSettings().getId());
				addEntryInAuditLogsSDPOD("", "", "RelationshipSyncUpdate");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String pollJOBID(String jobid, String portalName) throws TPIException {
		// Makes a single status check of the import job on the portal and returns the status
		// string.
		String status = service.pollJobId(jobid, portalName);
		OpManagerLogger.printLog(4, "Status value after synced OPM details to SDP CLoud : " + status);
		return status;
	}
	
	public void addCI(ManagedObject moObj) throws TPIException {
		// Resolves the configured portal and passes it to the two-argument addCI.
		String portalName = TPIDao.getInstance().getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue();
		addCI(moObj, portalName);
	}
	
	public void deleteCI(String deviceName) throws TPIException {
		// Looks up the managed object by name to get its MOID, then deletes through the
		// three-argument overload.
		ManagedObject mObj = SDPAssetUtil.getManagedObject(deviceName);
		String portalName = TPIDao.getInstance().getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue();
		deleteCI(deviceName, Long.valueOf(mObj.getMoID()), portalName);
	}
	
	public void updateCI(ManagedObject moObj) throws Exception {
		String portalName = TPIDao.getInstance().getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue();
		updateCI(moObj, portalName);
	}
	
	
	/**
	 * Finds the portal API name from the device's category and deletes the CI only when the MOID
	 * has a stored CI ID. Errors are swallowed, and the stored mapping is not removed here.
	 */
	public void deleteCI(String deviceName, Long moid, String portalName) {
		try {
		
			String catName = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
			String apiName = SDPODDao.getInstance().getCIApiName(catName);
			if(moid != null) {
				Long ciid = SDPODDao.getInstance().getCiidForMoid(moid);
				if(ciid != null) {
					service.deleteCI(portalName, apiName, ciid);
				}
			}
		} catch(Exception e) {	
			e.printStackTrace();
		}

	}

	public void updateCI(ManagedObject obj, String portalName) throws TPIException, Exception {
		try {
			// Metadata is fetched fresh for a single update: getCIObject gets false and an empty
			// cache. Only devices with a nonzero stored CI ID are updated.
			Long ciid = SDPODDao.getInstance().getCiidForMoid(obj.getMoID());
			Map<String, JSONObject> cacheMap = new HashMap<>();
			if(ciid != 0) {
				SDPODCI ci = getCIObject(obj, portalName, cacheMap, false);
				ci.setCi_type(ci.getApiName());
				service.updateCi(portalName, ci, ci.getApiName(), ciid);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Chooses the portal type name. A Server with virtual type "OPM-DEVICE" stays "Server". A
	 * Server with any other non-empty virtual type uses that type, for example "X" gives "X". A
	 * Server with an empty virtual type keeps its category. Desktop becomes "Workstation".
	 * Anything else keeps its category.
	 */
	public String getCITypeName(String deviceName) throws TPIException {
		OpManagerObject opmObj = APIUtil.getInstance().getMO(deviceName);
		if ("Server".equalsIgnoreCase(opmObj.getCategory())) {
			if (!opmObj.getVirtualType().isEmpty() && opmObj.getVirtualType().equals("OPM-DEVICE")) {
				return opmObj.getCategory();
			} else if (!opmObj.getVirtualType().isEmpty()) {
				return opmObj.getVirtualType();
			}
		} else if ("Desktop".equalsIgnoreCase(opmObj.getCategory())) {
			return "Workstation";
		}
		return opmObj.getCategory();
	}
	
	
	public boolean isCIPresent(String deviceName, String category) throws TPIException {
		try {
			// Returns false when the found CI has no ID or when the lookup throws.
			SDPODCI existingCI = getCIDetails(deviceName, category);
			if(existingCI.getCi_id() == null) {
				return false;
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	public SDPODCI getCIDetails(String deviceName, String citype) throws TPIException {
		// Searches the portal by exact device name within the API of the given CI type.
		String apiName = SDPODDao.getInstance().getCIApiName(citype);
		String portalName = TPIDao.getInstance().getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue();
		SDPODCI existingCI = service.getCIDetails(getSDPInputModel(deviceName), apiName, portalName);
		return existingCI;
	}
	
	public SDPODInputData getSDPInputModel(String name) {
		// Builds a single criterion, name is [name], in the portal's list_info search format.
		SDPODListInfo listInfo = new SDPODListInfo();
		SDPODSearchCriteria searchCriteria = new SDPODSearchCriteria("name", "is", (new JSONArray()).put(name));
		TPIModelList<SDPODSearchCriteria> criteriaList = new TPIModelList<>();
		criteriaList.add(searchCriteria);
		listInfo.setCriteriaList(criteriaList);
		SDPODInputData inputData = new SDPODInputData();
		inputData.setList_info(listInfo);
		return inputData;
	}
	
	/**
	 * Before adding, it looks for a CI with the same name on the portal. A match is updated and
	 * its ID is stored for this MOID. Otherwise a new CI is created and stored when it comes back
	 * with a non-empty ID.
	 */
	public void addCI(ManagedObject obj, String portalName) throws TPIException {
		try {
			SDPODCI retCi;
			Map<String, JSONObject> cacheMap = new HashMap<>();
			SDPODCI ciObj = getCIObject(obj, portalName, cacheMap, false);
			String existingCIID = getCIDetails(obj.getName(), getCITypeName(obj.getName())).getCi_id();
			if (existingCIID != null) {
				ciObj.setCi_type(ciObj.getApiName());
				service.updateCi(portalName, ciObj, ciObj.getApiName(), Long.parseLong(existingCIID));
				SDPODDao.getInstance().addAssetDetailinDB(obj.getMoID(), Long.parseLong(existingCIID));
			} else {
				retCi = service.addCi(portalName, ciObj, SDPODDao.getInstance().getCIApiName(getCITypeName(obj.getName())));
				if (!retCi.getCi_id().isEmpty())
					SDPODDao.addAssetDetailinDB(obj.getMoID(), Long.parseLong(retCi.getCi_id()));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * value true reads the field map for the type from cacheMap (bulk load). false fetches it from
	 * the portal. Returns null on any failure, and callers skip or fail on that null.
	 */
	public SDPODCI getCIObject(ManagedObject obj, String portalName, Map<String, JSONObject> cacheMap, boolean value) throws TPIException {
		SDPODCI inputCI = null;
		JSONObject sdpFields;
		try {
			OpManagerLogger.printLog(4, " ******* Get CIObject values from the OpManager ********");
			Properties moProps = obj.getProperties();
			OpManagerObject opmObj = APIUtil.getInstance().getMO(moProps.getProperty("name"));
			String catName = getCITypeName(opmObj.getName());
			OpManagerLogger.printLog(4, " category Name: " + catName);
			String apiName = SDPODDao.getInstance().getCIApiName(catName);
			OpManagerLogger.printLog(4, " apiName : " + apiName);
			sdpFields = new JSONObject();
			if(value) {
				sdpFields = cacheMap.get(apiName);
				OpManagerLogger.printLog(4, "SDP Fields values has been fetch from the cacheMap");
			} else {
				sdpFields = getMetaInforForCI(service.getSdpOauthClient(), portalName, apiName);
			}
			Properties ciAttributes = SDPODAssetUtil.getInstance().setAllCiProps(obj, sdpFields);
			inputCI = new SDPODCI(obj.getDisplayName(), apiName, ciAttributes);
			// Every CI is marked with data source "OPM" and carries the device's MOID as its
			// source ID.
			inputCI.setDataSourceName("OPM");
			inputCI.setDataSource_id(String.valueOf(opmObj.getMoID()));
		} catch(Exception e) {	
			OpManagerLogger.printLog(4, "Exception found in getCIObject : " + e.getMessage());
			e.printStackTrace();
		}
		return inputCI;
	}

	public void deleteCITypes(String portalName, ArrayList ciTypeList) {
		// One try block wraps the whole loop, so the first failed delete stops the remaining
		// types.
		try {
			for (int i = 0; i < ciTypeList.size(); i++) {
				service.deleteciType(ciTypeList.get(i).toString(), portalName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void deleteAllCI(String portalName, ArrayList<HashMap> ciList) {
		try {
			for (int i = 0; i < ciList.size(); i++) {
				// Each entry's MOID is used twice: as a string to find the device name, and as a
				// Long for the CI lookup. The first failure stops the remaining deletions.
				deleteCI(SDPODDao.getDeviceNameforMoid(String.valueOf(ciList.get(i).get("MOID"))), (Long)ciList.get(i).get("MOID"), portalName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteSync() throws Exception {
		TPIDao.getInstance().getTPIPropValue(service.getTpiSettings().getProductName(), "OnDemandPortal").getValue();
	}
	
	/**
	 * Fetches up to 100 portal relationship types. Each name that matches a local relationship
	 * type and is not already persisted is stored with its portal ID and inverse ID, or "-1" when
	 * there is no inverse_type. Types without an ID are skipped.
	 */
	public void getRelationshipTypes(String portalName) {
		SDPODInputData input = new SDPODInputData();
		SDPODListInfo listInfo = new SDPODListInfo();
		try {
			listInfo.setRow_count(100);
			input.setList_info(listInfo);
			JSONArray sdpRelTypes = getService().getRelationshipTypes(portalName, input);
			Map opmReltypes = TPIDao.getInstance().getOPMRelationshipTypesForTPI(getService().getTpiSettings().getProductName());
			List persistedRelTypes = TPIDao.getInstance().getAllTPIRelationshipTypeMapping();
			for (Object relTypeObj : sdpRelTypes) {
				JSONObject relObj = (JSONObject) relTypeObj;
				String sdpRelTypeName = relObj.has("name") ? ((JSONObject) relTypeObj).getString("name") : "";
				long opm_relID = opmReltypes.get(sdpRelTypeName) != null ? (long) opmReltypes.get(sdpRelTypeName) : 0;
				if (opm_relID != 0 && !persistedRelTypes.contains(opm_relID)) {
					String tpi_relID = relObj.has("id") ? relObj.getString("id") : null;
					String inverse_ID = relObj.has("inverse_type")? String.valueOf(relObj.getJSONObject("inverse_type").getInt("id")): null;
					if (tpi_relID != null) {
						inverse_ID = inverse_ID == null  ? "-1" : inverse_ID;
						TPIDao.getInstance().addTPIRelationshipTypeMapping(opm_relID, tpi_relID, inverse_ID);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds the description from the fixed prefix plus the text for each non-empty argument. The
	 * operation ID comes from the last non-empty one, so relationship beats asset and asset beats
	 * operation. For example, ("", "", "RelationshipSyncUpdate") uses the relationship update text
	 * and the relationship key. Nothing is written unless an operation ID is found.
	 */
	public void addEntryInAuditLogsSDPOD(String operationname,String asset,String relationship) throws Exception{
		Properties auditProps = new Properties();
		try {
			String description  = "";
			String operationValue = "";
			String operationID = "";
			if((operationname !=null && !operationname.equals(""))|| (asset !=null && !asset.equals("")) || (relationship !=null && !relationship.equals(""))){
				description = "ServiceDeskPlus Cloud- ";
				if(operationname !=null && !operationname.equals("")){
					// Add, Update and Reset have their own texts. Any other name gets the failure
					// text, but only "Failure" also finds an operation ID.
					operationValue = operationname.equals("Add")? NmsUtil.GetString("webclient.audit.tpi.success") : operationname.equals("Update")? NmsUtil.GetString("webclient.audit.tpi.update.Success") : operationname.equals("Reset")? NmsUtil.GetString("webclient.audit.tpi.Reset") : NmsUtil.GetString("webclient.audit.tpi.failure");
					description += operationValue;
					if( operationname.equals("Add") || operationname.equals("Update")){
						operationID = auditOperations.get("webclient.audit.sdpod.success") !=null ? String.valueOf(auditOperations.get("webclient.audit.sdpod.success")) : "";
					}
					else if(operationname.equals("Reset")){
						operationID = auditOperations.get("webclient.audit.sdpod.reset.success") !=null ? String.valueOf(auditOperations.get("webclient.audit.sdpod.reset.success")) : ""; 
					}
					else if(operationname.equals("Failure")) {
						operationID = auditOperations.get("webclient.audit.sdpod.failure") !=null ? String.valueOf(auditOperations.get("webclient.audit.sdpod.failure")) : ""; 
					}
				}
				if(asset !=null && !asset.equals("")){
					if(asset.equals("AssetSync")){
						operationValue = NmsUtil.GetString("webclient.audit.tpi.assetsync.Success");
					}
					else if(asset.equals("AssetSyncUpdate")){
						operationValue = NmsUtil.GetString("webclient.audit.tpi.assetsync.update.Success");						
					}
					operationID = auditOperations.get("webclient.audit.sdpod.asset.success") !=null ? String.valueOf(auditOperations.get("webclient.audit.sdpod.asset.success")) : "";
					description += operationValue;

				}
				if(relationship !=null && !relationship.equals("")){
					if(relationship.equals("RelationshipSync")){
						operationValue = NmsUtil.GetString("webclient.audit.tpi.assetsync.relationship.success");
					}
					else if(relationship.equals("RelationshipSyncUpdate")){
						operationValue = NmsUtil.GetString("webclient.audit.tpi.assetsync.relationship.update.Success");						
					}
					operationID = auditOperations.get("webclient.audit.sdpod.asset.relationship.success") !=null ? String.valueOf(auditOperations.get("webclient.audit.sdpod.asset.relationship.success")) : "";
					description += operationValue;
				}
				if(operationID!=null && !operationID.equals("") && !operationID.isEmpty() && operationID.length()>0){
					auditProps.put("TIME", System.currentTimeMillis()+"");
					auditProps.put("LEVEL", 3);
					auditProps.put("USERNAME", "System");
					// The client address is the local host's canonical name, because these entries
					// come from the "System" user rather than a web client.
					auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
					auditProps.put("MOID", "-1");
					auditProps.put("OPERATIONID",operationID);
					auditProps.put("DESCRIPTION", description);
					AuditUtil.getInstance().auditEntry(auditProps);
				}
			}
		}
		catch(Exception e){
			// If building the entry fails and an operation name was given, it writes a failure
			// description with whatever props were already filled in.
			if(operationname !=null && !operationname.equals("")){
				auditProps.put("DESCRIPTION", " ServiceDeskPlus Cloud- "+NmsUtil.GetString("webclient.audit.tpi.failure"));
				AuditUtil.getInstance().auditEntry(auditProps);
			}
			e.printStackTrace();
		}
	}	
	
}
