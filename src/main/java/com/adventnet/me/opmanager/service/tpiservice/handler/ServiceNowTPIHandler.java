/*
 * Connects OpManager to a ServiceNow instance through one shared handler that passes every remote
 * call to a static ServiceNowService set by setService. setService starts a startup thread and
 * sets up either the ticket queue or the event queue. The ticket path runs from
 * sendServiceNowRequest into processServiceNowTicket, which creates, reopens or adds notes to
 * incidents and stores ticket mappings through ServiceNowDao; sendServiceNowEvent posts events
 * instead. Asset sync turns a ManagedObject into an asset model, makes sure lookup records such as
 * manufacturer, OS and location exist, adds or updates the CI, and then recurses into child
 * assets. Setup methods test connectivity in both directions, install scripts and keep a
 * host-details table in ServiceNow; the static cacheMap, the service and the isServiceNowConnected
 * flag are shared by every caller.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.eventdb.servicedesk.ServiceNowScriptCreator;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.service.tpiservice.cache.TPICache;
import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.constants.ServiceNowConstants;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.customfields.TPIRequestCustomFields;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAsset;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowEvents;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowGroup;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowHostDetails;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowItem;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowMIDServer;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowPriority;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowScript;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowSubCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowTechnician;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowUserRoles;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowFCSwitch;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowFCSwitchPort;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowHyperVHost;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowHyperVVm;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixCluster;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixHost;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixStorageContainer;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixStoragePool;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixVM;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowUCS;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowUCSBladeServer;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowUCSChassis;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowUCSRackUnit;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowVCenter;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowVMWareHost;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowVMWareVM;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.ServiceNowDao;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.ServiceNowAssetUtil;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.TPIAlertUtil;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIQueueHandler;
import com.adventnet.me.opmanager.service.tpiservice.service.ServiceNowService;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.start.StartupUtil;
import com.me.opmanager.server.util.OpmVariables;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TPI Handler class responsible for doing all the
 * ServiceNow related operations.
 */
public class ServiceNowTPIHandler implements TPIHandlerInterface {

    /**
     * Both loggers start as this class's logger and are replaced by setLogger with the service's
     * loggers; because they are static, the replacement affects every caller.
     */
    private static Logger tpilogout = Logger.getLogger(ServiceNowTPIHandler.class.getName());
    private static Logger tpilogerr = Logger.getLogger(ServiceNowTPIHandler.class.getName());
    /**
     * Alias of the shared audit operation map, looked up by message key in addEntryInAuditLogsSNOW
     * to find the OPERATIONID for an audit entry.
     */
    private static Map auditOperations = OpManagerServerUtil.auditOperations;
    /**
     * Instance-level log user for the NOTIFLOGS log; notification and event outcomes for each
     * alarm entity are written here.
     */
    LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");

    /**
     * Static, so the static helpers (getItems, getItemName, getItemListFromServiceNow and others)
     * see the same service as the singleton; it stays null until setService runs, and most methods
     * dereference it without a check, so setService must come first.
     */
    private static ServiceNowService service;

    /**
     * Receives each location name that updateIncidentLocation creates or finds; entries are only
     * appended here, so repeating a location adds it again.
     */
    private static final List<String> SITE_DETAILS = new ArrayList<>();
    /**
     * Dropdown cache filled by refreshTicketFields: the keys "Category", "Priority", "Group" and
     * "Technician", plus "Subcategory_<category value>" and "Technicians_<group sys_id>" from
     * refreshAdditionalFields; this code takes no lock around it.
     */
    public static Map<String,JSONArray > cacheMap = new HashMap<>();
    /**
     * Set false by sendServiceNowAlert when processing fails with error code 5404; set true again
     * by a successful processServiceNowTicket, by canConnectServiceNowFromOpm and by
     * resetServiceNowinDB.
     */
    public static boolean isServiceNowConnected = true;

    public ServiceNowService getService() {
        return service;
    }

    @Override
    public void setService(TPIService service) {
        // The cast requires a ServiceNowService; any other TPIService fails here with
        // ClassCastException before the loggers, thread or queue are touched. The static field is
        // written, so the assignment also becomes visible to the static helper methods.
        this.service = (ServiceNowService) service;
        setLogger(service.getTpilogout(), service.getTpilogerr());
        // The startup handler runs on its own thread, so setService returns at once, and the
        // handler runs alongside the queue set-up below rather than after it.
        TPIStartupHandler startThread = new TPIStartupHandler("SERVICENOW");
        Thread thread = new Thread(startThread);
        thread.start();

        try {
            // A queue is started only when settings exist for product SERVICENOW; isEventsEnabled
            // reads those settings, so it is evaluated only after this non-null check.
            if (service.getTpiSettings() != null
                    && service.getTpiSettings().getProductName().equals("SERVICENOW")) {//Start Queue only if service now is configured
                // Event mode uses the ServiceNowEvent queue and ticket mode uses the ServiceNow
                // queue; updateServiceNowServerSettings and resetServiceNowinDB choose between the
                // same two the same way.
                if(!isEventsEnabled()) {
                    TPIQueueHandler.getInstance().initializeQueue(Integration.ServiceNow);
                }
                else{
                    TPIQueueHandler.getInstance().initializeQueue(Integration.ServiceNowEvent);
                }
            }
        } catch (Exception e) {
            // Queue set-up errors are only logged to the common error logger, so setService never
            // throws because of them.
            Logger.getLogger(TPIConstants.getCommonConfHandler().getErrorLogger()).info("Error while initializing service - ServiceNow " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void setLogger(Logger tpilogout, Logger tpilogerr) {
        // These assignments write the static loggers, so the most recent call wins for every
        // caller.
        this.tpilogout = tpilogout;
        this.tpilogerr = tpilogerr;
    }

    /**
     * Lazily created shared instance; callers reach the handler through getInstance.
     */
    private static ServiceNowTPIHandler handle = null;

    /**
     * Gets the instance of the TPI Handler.
     *
     * @return ServiceNowTPIHandler
     */
    public static ServiceNowTPIHandler getInstance() {

        // The second null check inside the class lock means that two threads passing the outer
        // check together still create only one handler.
        if (handle == null) {
            synchronized (ServiceNowTPIHandler.class) {
                handle = handle == null ? new ServiceNowTPIHandler() : handle;
            }
        }
        return handle;
    }

    /**
     * Checks whether the integration is enabled or not.
     *
     * @return boolean
     */
    public boolean isIntegrationEnabled() {
        boolean isIntegrationEnabled = false;

        try {
            // Returns true only when a service exists, its settings are loaded and the product
            // name is exactly "SERVICENOW"; a missing link anywhere gives false, and any exception
            // is logged and also yields false.
            isIntegrationEnabled = service != null
                    && service.getTpiSettings() != null
                    && service.getTpiSettings().getProductName() != null
                    && service.getTpiSettings().getProductName().equals("SERVICENOW");
        } catch (Exception e) {
            e.printStackTrace();
            tpilogout.log(Level.INFO, "Exception occurred : IsIntegrationEnabled "+e.getMessage());
        }
        return isIntegrationEnabled;
    }

    /**
     * Checks for the plugin key update status and syncs plugin key to ServiceNow
     */
    public void syncPluginKey() {

        // Re-registers OpManager's current plugin communication key in ServiceNow: it writes a new
        // host-details record carrying the key, saves the new record id and a synced flag locally,
        // deletes the old record and re-uploads the scripts.
        try{
            TPISettings settings = service.getTpiSettings();
            // Both flags count as set only when the stored value is exactly the string "true"; a
            // missing property or any other text counts as false.
            boolean isReverseSyncEnabled = (settings.getTPIPropValueWithKey("ServiceNowReverseSync") != null
                    && settings.getTPIPropValueWithKey("ServiceNowReverseSync").equals("true"));
            boolean isPluginKeySynced = (settings.getTPIPropValueWithKey("ServiceNowPluginKeySynced") != null
                    && settings.getTPIPropValueWithKey("ServiceNowPluginKeySynced").equals("true"));

            // Runs only when reverse sync is on and the key has not been synced yet; once the flag
            // has been saved as "true", later calls do nothing.
            if(isReverseSyncEnabled && !isPluginKeySynced ){

                tpilogout.log(Level.INFO, "Syncing Plugin Authentication key to ServiceNow");

                // Makes sure the u_opmhostdetails table and its columns exist before the record is
                // read and rewritten.
                createOPMTableInServiceNow(settings.getServerURL(), settings.getUserName(), settings.getPassword());

                // Reads the host-details record whose sys_id is the stored app instance id; when
                // nothing is found, the whole sync is skipped and the flag stays unset.
                JSONArray hostArray  = (JSONArray) service.queryTable("sys_id="+service.getTpiSettings().getAppinstanceid(),"","u_opmhostdetails");

                //Get previous host details from SN
                if(hostArray != null && !hostArray.isEmpty()) {

                    // Only the first row of the query result is used.
                    ServiceNowHostDetails previousDetails = ServiceNowHostDetails.responseToObject(hostArray.getJSONObject(0)); // No I18N

                    // The new record copies host, version and MID server name from the previous
                    // one; only the API key changes, to the current TPI_SERVICENOW communication
                    // key.
                    ServiceNowHostDetails newHost = new ServiceNowHostDetails();
                    newHost.setHost(previousDetails.getHost());
                    newHost.setApiKey(PluginFrameworkUtil.getInstance().getCommunicationKey("TPI_SERVICENOW"));
                    newHost.setVersion(previousDetails.getVersion());
                    newHost.setMidServerName(previousDetails.getMidServerName());
                    // The sys_id that ServiceNow returns for the written record becomes the new
                    // app instance id, which the settings save below makes permanent.
                    String newInstanceId = updateOpmHostDetailsToSN(newHost,service.getTpiSettings().getServerURL(),service.getTpiSettings().getUserName(),service.getTpiSettings().getPassword());

                    //Update new instance sys id
                    settings.setAppinstanceid(newInstanceId);

                    //Update the property as plugin key is synced.
                    TPIProps syncProp = settings.getTPIPropWithKey("ServiceNowPluginKeySynced");

                    // Tells whether the synced flag must be changed in place or added to the
                    // property list.
                    boolean isPropPresent = syncProp != null && syncProp.getValue() != null;

                    // Only a value of exactly "false" is flipped to "true"; an entry holding any
                    // other text is left as it is.
                    if(isPropPresent) {
                        for (TPIProps prop : settings.getTpiProps()) {
                            if (prop.getProperty() != null) {
                                if (prop.getProperty().equals("ServiceNowPluginKeySynced")) {
                                    if (prop.getValue() != null) {
                                        if (prop.getValue().equals("false")) {
                                            prop.setValue("true");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else{
                        // When the flag is absent it is appended to the settings' property list;
                        // getTpiProps must return a list that allows adding.
                        TPIProps addProp = new TPIProps("ServiceNowPluginKeySynced","true");
                        List<TPIProps> allProps = settings.getTpiProps();
                        allProps.add(addProp);
                        settings.setTpiProps(allProps);
                    }

                    //save
                    service.setTpiSettings(TPIDao.getInstance().updateTPIService(settings));

                    //Delete Previous host details from SN
                    tpilogout.log(Level.INFO, "Removing previous OpManager Host details from ServiceNow : Previous Instance ID : "+previousDetails.getSys_id());
                    // The old record is deleted only after the new one is written and the settings
                    // are saved, so a failure before this point leaves the old record in
                    // ServiceNow.
                    service.deleteRecord("u_opmhostdetails",previousDetails.getSys_id());

                    tpilogout.log(Level.INFO, "Uploading scripts after updating plugin authentication key.");

                    //upload scripts
                    ServiceNowScriptCreator scriptCreator = new ServiceNowScriptCreator();
                    // Scripts are uploaded again after the key change so that the ServiceNow side
                    // works with the new key.
                    scriptCreator.start();
                }
            }
        }
        catch(Exception e){
            // Errors are logged and swallowed; if the failure came before the save, the flag is
            // still unset and the next call tries the whole sequence again.
            e.printStackTrace();
            tpilogout.log(Level.INFO, "Error while syncing plugin key to ServiceNow");
        }
    }

    /**
     * Checks whether OpManager can connect to ServiceNow with the given credentials.
     * @return boolean
     * @throws TPIException
     */
    public boolean canConnectToServiceNow() throws TPIException{
        boolean isConnected ;
        try {
            // Tests the stored settings; a TPIException from the service is logged and rethrown
            // unchanged, and any other failure becomes a connection_fail TPIException.
            isConnected = service.canConnectToServiceNow(service.getTpiSettings().getServerURL(), service.getTpiSettings().getUserName(), service.getTpiSettings().getPassword());
        } catch(TPIException ex){
            tpilogout.log(Level.INFO, "Cannot connect to ServiceNow "+ ex.getMessage());
            throw ex;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TPIException(TPIConstants.SN_ERROR_CODES.get("connection_fail"),7030);
        }
        return isConnected;
    }


    /**
     * Removes the mapping for the given alarm entity.
     * @param entity
     */
    public void removeTicketMappingForEntity(String entity) {
        // When the add-on property ServiceNowReopenTicket is "true", the mapping is kept so that a
        // later alarm on the same entity can reopen the same incident; a missing property parses
        // as false, so the mapping is removed.
        boolean reopenFlag = Boolean.parseBoolean(ServiceNowDao.getAddonPropValue("ServiceNowReopenTicket"));
        if(!reopenFlag){
            ServiceNowDao.removeTicketMappingForEntity(entity);
        }
    }

    /**
     * Checks whether the given service now user is an admin user or not.
     * @param url
     * @param user
     * @param pass
     * @return boolean
     * @throws TPIException
     */
    private boolean checkAdminUser(String url, String user, String pass) throws TPIException {
        // Gets the roles of the given user and returns true as soon as one role name equals
        // "admin", ignoring case.
        boolean isAdmin = false;
        try{

            ServiceNowUserRoles roles = service.getUserRoleList(url,user,pass,user);
            if(roles != null){

                if(roles.getRoles() != null && !roles.getRoles().isEmpty()) {

                    for(ServiceNowUserRoles.Roles iter : roles.getRoles()){
                        // The loop stops at the first admin role, so duplicate roles change
                        // nothing.
                        if(iter.getRoleName().equalsIgnoreCase("admin")){
                            isAdmin = true;
                            break;
                        }
                    }
                }
            }

        } catch(TPIException ex) {
            // A TPIException with code 403 gives false; a TPIException with any other code is also
            // caught here and not rethrown, so the method again returns false. Only non-TPI
            // failures become error_checking_role.
            if(ex.getErrorCode().intValue() == 403){
                isAdmin = false;
            }
        } catch(Exception e){
            e.printStackTrace();
            throw new TPIException(TPIConstants.SN_ERROR_CODES.get("error_checking_role"),7030);
        }
        return isAdmin;
    }

    /**
     * Sends ServiceNow alerts whenever OpManager is unable to connect to ServiceNow.
     */
    private void sendServiceNowAlert(){
        // Marks the connection as lost before the UI alert goes out; the message is the
        // connection_fail text followed by the configured server URL.
        isServiceNowConnected = false;
        TPIAlertUtil tpiAlert = new TPIAlertUtil(TPIConstants.SN_ERROR_CODES.get("connection_fail")+ "\n ServiceNow : "+service.getTpiSettings().getServerURL() ,"sendTPIAlert",false); // No I18N
        tpiAlert.sendAlertToUI();
    }


    /**
     * Populates the given request parameters in the TPIProps list.
     * @param request
     * @return List<TPIProps>
     */
    public List<TPIProps> setDetailsInPropsList(HttpServletRequest request) {
        // Builds one TPIProps for each entry of PROPSMAP, which maps a request parameter name to a
        // stored property name; ServiceNowPluginKeySynced may be added as one extra entry.
        List<TPIProps> propsModel = new ArrayList<>();
        TPIProps newProps = null;
        try{

            Map<String,String> propsMap = ServiceNowConstants.PROPSMAP;

            for(Map.Entry<String,String> entry : propsMap.entrySet()){

                // A missing or empty parameter is stored as an empty value, so every mapped
                // property is present in the result.
                if (request.getParameter(entry.getKey()) != null && !request.getParameter(entry.getKey()).equals("")) {
                    // In NetFlow, FWA and NCM builds autoSync is forced to "false", whatever the
                    // request sends.
                    if(entry.getKey().equals("autoSync") && (NmsUtil.isNetFlow || NmsUtil.isFWA || NmsUtil.isNCM)) {
                        newProps = new TPIProps(entry.getValue(), "false");
                    }
                    else {
                        newProps = new TPIProps(entry.getValue(), request.getParameter(entry.getKey()));
                        // Turning on reverse sync from this form adds
                        // ServiceNowPluginKeySynced=true as well, so syncPluginKey treats a new
                        // configuration as already synced; for example, reverseSync=true yields
                        // two props for that one entry.
                        if(entry.getKey().equals("reverseSync")){
                            if(request.getParameter(entry.getKey()).equals("true")){
                                TPIProps additionalProp = new TPIProps("ServiceNowPluginKeySynced","true");
                                propsModel.add(additionalProp);
                            }
                        }
                    }
                }
                else{
                    newProps = new TPIProps(entry.getValue(), "");
                }
                propsModel.add(newProps);
            }
        } catch(Exception e){
            // An exception stops the loop, and the props gathered so far are returned.
            tpilogout.log(Level.INFO, "Error while settings props in model from request. "+e.getMessage());
            e.printStackTrace();
        }
        return propsModel;
    }

    /**
     * Checks whether ServiceNow Events is enabled or not.
     *
     * @return boolean
     */
    public boolean isEventsEnabled() {
        boolean isEnabled = false;
        // The stored ServiceNowEventEnabled property decides when it exists; only when it is
        // absent is the environment variable opmServiceNowEvent consulted, matching "true" without
        // regard to case. The settings are read without a null check, so they must already be
        // loaded.
        TPIProps prop = service.getTpiSettings().getTPIPropWithKey("ServiceNowEventEnabled");
        if(prop != null) {
            // parseBoolean treats a null value, or any text other than "true" in any case, as
            // false.
            isEnabled = Boolean.parseBoolean(prop.getValue());
        }
        else{
            isEnabled = (System.getenv("opmServiceNowEvent") != null && System.getenv("opmServiceNowEvent").equalsIgnoreCase("true")); //NO I18N
        }
        return isEnabled;
    }

    /**
     * Creates the default connection check script in ServiceNow.
     * @param url
     * @param user
     * @param pass
     * @return URI -- String
     * @throws TPIException
     */
    public String createOpmConnectionCheckScriptInSN(String url,String user ,String pass) throws TPIException{

        // Installs a two-part scripted REST endpoint: first the definition
        // opmanager_connect_script_v1, then the POST operation checkopm_script_v1 that points at
        // it by name. Returns the definition's base URI, or "" when the definition result has no
        // sys_id.
        String restAPIUrl = "";
        try{

            //Restscript Creation
            ServiceNowScript restAPI = new ServiceNowScript();
            restAPI.setName("opmanager_connect_script_v1"); // No I18N
            restAPI.setSys_class_name("sys_ws_definition"); // No I18N
            restAPI.setActive(true);

            // The definition goes first because the operation below names it in
            // web_service_definition.
            ServiceNowScript resultScript = addOrUpdateScript(restAPI,url,user,pass);

            if(resultScript != null && resultScript.getSys_id() != null){
                restAPIUrl = resultScript.getBase_uri();
                tpilogout.log(Level.INFO, "Rest API Script opmanager_connect_script_v1 has been updated in ServiceNow");
            }

            //RestService Creation
            ServiceNowScript restAPIService = new ServiceNowScript();
            restAPIService.setName("checkopm_script_v1"); // No I18N
            restAPIService.setOperation_script(ServiceNowConstants.check_opm_script); // No I18N
            restAPIService.setWeb_service_definition("opmanager_connect_script_v1"); // No I18N
            restAPIService.setMethodType("POST"); // No I18N
            restAPIService.setSys_class_name("sys_ws_operation"); // No I18N
            restAPIService.setActive(true);

            // The operation's outcome only affects logging; the returned URI always comes from the
            // definition step.
            resultScript = addOrUpdateScript(restAPIService,url,user,pass);

            if(resultScript != null && resultScript.getSys_id() != null){
                tpilogout.log(Level.INFO, "Rest API Service "+restAPIService.getName() +" has been updated in ServiceNow");
            }

        } catch(TPIException ex){
            tpilogout.log(Level.INFO, "Exception while creating Scripted Rest API and Service "+ex.getMessage());
            throw ex;
        }catch (Exception e) {
            e.printStackTrace();
            // TPIExceptions from addOrUpdateScript pass through; anything else becomes
            // update_script.
            throw new TPIException(TPIConstants.SN_ERROR_CODES.get("update_script"),7030);
        }
        return restAPIUrl;
    }

    /**
     * Checks whether OpManager can connect to ServiceNow.
     * @param url
     * @param user
     * @param pass
     * @return canConnect and isAdmin status
     * @throws TPIException
     */
    public Map<String,Boolean> canConnectServiceNowFromOpm(String url, String user, String pass) throws TPIException{
        // Resets the connection flag before testing, so a passing check clears an earlier alert
        // state.
        isServiceNowConnected = true;
        boolean canConnect = false;
        Map<String,Boolean> returnMap = new HashMap<>();

        try {
            //Check connectivity
            canConnect = service.canConnectToServiceNow(url, user, pass);

            boolean isSuccess = false;

            //Create a test incident
            if(canConnect){
                isSuccess = checkIncidentCreation(url,user,pass);
            }

            //Check for admin permission
            boolean isAdmin  = false;
            // isAdmin stays false unless both earlier steps pass; the map always holds both keys
            // when no exception is thrown.
            if(canConnect && isSuccess)
                isAdmin = checkAdminUser(url,user,pass);

            returnMap.put("canConnect",canConnect);
            returnMap.put("isAdmin",isAdmin);

        } catch(TPIException ex) {
            throw ex;
        } catch(Exception e) {
            e.printStackTrace();
            throw new TPIException(TPIConstants.SN_ERROR_CODES.get("connection_fail"),7030);
        }
        return returnMap;
    }

    /**
     *
     * Checks whether the incident can be able to create or not in ServiceNow
     * @param url
     * @param user
     * @param pass
     * @return boolean
     * @throws TPIException
     */
    private static boolean checkIncidentCreation(String url,String user,String pass) throws TPIException {

        // isRaised starts true, so the method returns true whenever createTestRequest returns
        // without throwing; the test incident is deleted only when a non-empty sys_id comes back.
        boolean isRaised = true;
        try{

            ServiceNowRequest request = new ServiceNowRequest();
            request.setShort_description("Test Incident");
            request.setDescription("Test Incident from OpManager");
            // The test incident is created active, in state 1, with the connecting user as caller.
            request.setState(1);
            request.setActive(true);
            request.setCaller_id(user);

            request = service.createTestRequest(request,url,user,pass);

            if(request.getSys_id() != null && !request.getSys_id().equals("")){
                isRaised = true;
                service.deleteTestRequest(request.getSys_id(),url,user,pass);
            }

        } catch(TPIException ex){
            throw ex;
        } catch(Exception e){
            e.printStackTrace();
            throw new TPIException(TPIConstants.SN_ERROR_CODES.get("connection_fail"),7030);
        }
        return isRaised;
    }

    /**
     * Creates or update the script in ServiceNow.
     * @param script -- ServiceNowScript
     * @param url -- String
     * @param user -- String
     * @param pass -- String
     * @return ServiceNowScript
     * @throws TPIException
     */
    private ServiceNowScript addOrUpdateScript(ServiceNowScript script, String url, String user, String pass) throws TPIException {
        // Upsert by lookup: checkForScript finds an existing script, and its sys_id is copied onto
        // the given script so that updateScript targets that record; otherwise addScript creates a
        // new one.
        ServiceNowScript resultScript;
        try {

            ServiceNowScript checkScript = service.checkForScript(script, url, user, pass);

            if (checkScript != null && checkScript.getSys_id() != null && !checkScript.getSys_id().equals("")) {
                tpilogout.log(Level.INFO, "Script " + script.getName() + " is present. Hence updating");
                // The caller's script object is changed here, so it carries the remote sys_id
                // after the call.
                script.setSys_id(checkScript.getSys_id());
                resultScript = service.updateScript(script, url, user, pass);
            } else {
                tpilogout.log(Level.INFO, "Script " + script.getName() + " is not present. Hence adding");
                resultScript = service.addScript(script, url, user, pass);
            }
            if (resultScript != null && resultScript.getSys_id() != null) {
                tpilogout.log(Level.INFO, "Script " + resultScript.getName() + " has been added or updated successfully");
            }
        }catch(Exception ex){
            // Every failure, a TPIException included, is rethrown as add_or_update_script_failed
            // followed by the original message.
            tpilogout.log(Level.INFO, "Exception while adding or updating script in ServiceNow "+ex.getMessage());
            throw new TPIException(TPIConstants.SN_ERROR_CODES.get("add_or_update_script_failed")+"\n"+ex.getMessage(),7030);
        }
        return resultScript;
    }

    /**
     * Checks whether ServiceNow can be able to connec to OpManager from the given credentials.
     * @param connectScriptURI
     * @param midServerName
     * @param hostUrl
     * @param opmBrowserUrl
     * @param url
     * @param user
     * @param pass
     * @return
     * @throws TPIException
     */
    public Map<String,String> canConnectFromServiceNow(String connectScriptURI,String midServerName, String hostUrl, String opmBrowserUrl, String url, String user, String pass) throws TPIException {
        // Asks ServiceNow, through the connect script and MID server, to call back into OpManager,
        // trying up to four base URLs in order: the manual host URL, the browser URL, the local
        // host name with server port and protocol, and the local IP address with the same port and
        // protocol. The first URL that works is returned.
        Map<String,String> retMap = new HashMap<>();
        boolean isConnected = false;
        boolean isManualUrl = false;
        boolean isBrowserUrl = false;
        boolean isHostName = false;
        boolean isHostAddress = false;

        String hostNameOrIP = "";
        String hostAddressOrIP = "";
        // The port comes from the server's startup configuration under the product root directory,
        // and the protocol from NmsUtil; both are used only for the host-name and IP attempts.
        String port = StartupUtil.getServerPort(PureUtils.rootDir);
        String protocol = NmsUtil.getProtocolName();
        String opmHost = "";

        // The callback must present this plugin key; without one, no attempt is made and
        // rev_conn_unable is thrown.
        String apikey = PluginFrameworkUtil.getInstance().getCommunicationKey("TPI_SERVICENOW");

        try {
            // A failure to resolve the local host is not a TPIException, so it ends in the generic
            // catch as rev_conn_unable.
            hostNameOrIP = InetAddress.getLocalHost().getHostName();
            hostAddressOrIP = InetAddress.getLocalHost().getHostAddress();

            if(apikey != null && !apikey.equals("")){

                if (hostUrl != null && !hostUrl.isEmpty()) {
                    tpilogout.log(Level.INFO, "Checking connectivity with host url - manual " + hostUrl);
                    if(!hostUrl.endsWith("/")){
                        hostUrl+="/";
                    }
                    isConnected = service.canConnectFromServiceNow(connectScriptURI,midServerName,apikey, hostUrl,url,user,pass);
                    if(isConnected){
                        tpilogout.log(Level.INFO, "Connected using host url - manual");
                        isManualUrl = true;
                    }
                }

                // Each later attempt runs only if every earlier one failed, so at most one of the
                // is* flags becomes true.
                if(!isConnected) {
                    tpilogout.log(Level.INFO, "Checking connectivity with browser url " + opmBrowserUrl);
                    if(opmBrowserUrl != null && !opmBrowserUrl.isEmpty()){
                        if(!opmBrowserUrl.endsWith("/")){
                            opmBrowserUrl+="/";
                        }
                        isConnected = service.canConnectFromServiceNow(connectScriptURI,midServerName,apikey, opmBrowserUrl,url,user,pass);
                        if(isConnected){
                            tpilogout.log(Level.INFO, "Connected using browser url");
                            isBrowserUrl = true;
                        }
                    }
                }

                if(!isConnected) {
                    tpilogout.log(Level.INFO, "Checking connectivity with host name " + hostNameOrIP + " Port " + port + " Protocol " + protocol + " MIDServer " + midServerName);
                    // This overload takes host, port and protocol separately instead of a
                    // ready-made base URL.
                    isConnected = service.canConnectFromServiceNow(connectScriptURI,hostNameOrIP, port, protocol, midServerName,apikey,url,user,pass);
                    if(isConnected){
                        tpilogout.log(Level.INFO, "Connected using host name");
                        isHostName = true;
                    }
                }

                if(!isConnected) {
                    tpilogout.log(Level.INFO, "Checking connectivity with host address " + hostAddressOrIP + " Port " + port + " Protocol " + protocol + " MIDServer " + midServerName);
                    isConnected = service.canConnectFromServiceNow(connectScriptURI,hostAddressOrIP, port, protocol, midServerName,apikey,url,user,pass);
                    if(isConnected){
                        tpilogout.log(Level.INFO, "Connected using host address");
                        isHostAddress = true;
                    }
                }

                if(isConnected) {

                    if(isManualUrl){
                        opmHost = hostUrl;
                    }
                    else if(isBrowserUrl){
                        opmHost = opmBrowserUrl;
                    }
                    else if(isHostName){
                        opmHost = protocol+"://"+hostNameOrIP+":"+port+"/"; // No I18N
                    }
                    else if(isHostAddress){
                        opmHost = protocol+"://"+hostAddressOrIP+":"+port+"/"; // No I18N
                    }

                    retMap.put("opmHost", opmHost);
                    retMap.put("opmapikey",apikey);
                }
                // "isConnected" is always set; "opmHost" and "opmapikey" are added only on
                // success.
                retMap.put("isConnected", String.valueOf(isConnected));
            }
            else{
                throw new TPIException(TPIConstants.SN_ERROR_CODES.get("rev_conn_unable"),7030);
            }
        }catch (TPIException ex) {
            tpilogout.log(Level.INFO, "Exception while checking connection from ServiceNow to OpManager "+ex.getMessage());
            throw ex;
        } catch(Exception e){
            e.printStackTrace();
            throw new TPIException(TPIConstants.SN_ERROR_CODES.get("rev_conn_unable"),7030);
        }
        return retMap;
    }

    /**
     * Updates the given attributes in the settings table.
     * @param model
     * @throws TPIException
     */
    public void updateServiceNowServerSettings(TPISettings model, boolean flag) throws TPIException{
        // flag true inserts new settings and false updates existing ones; the DAO's returned copy
        // replaces the service's settings.
        try {
            if(flag){
                service.setTpiSettings(TPIDao.getInstance().addTPIService(model));
            }
            else {
                service.setTpiSettings(TPIDao.getInstance().updateTPIService(model));
            }
            // The queue is set up after the save, so isEventsEnabled reads the settings that were
            // just stored.
            if(isEventsEnabled()) {
                TPIQueueHandler.getInstance().initializeQueue(Integration.ServiceNowEvent);
            }
            else {
                TPIQueueHandler.getInstance().initializeQueue(Integration.ServiceNow);
            }
        }catch(TPIException e){
            tpilogout.log(Level.INFO, "Exception while updating settings "+e.getMessage());
            throw e;
        }catch(Exception ex){
            tpilogout.log(Level.INFO, "Exception while updating settings");
            // Only TPIExceptions keep their own message; every other failure is reported as
            // common_db_error.
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"),7030);
        }
    }

    /**
     * Gets all the MID Server details for the given ServiceNow credentials.
     * @param url
     * @param user
     * @param pass
     * @return MIDServer JSONArray
     * @throws TPIException
     */
    public JSONArray getMidServerDetails(String url, String user, String pass) throws TPIException {
        // Each MID server becomes a JSON object with name and status; a non-TPI failure is
        // swallowed, and the servers already added are returned.
        JSONArray retArray = new JSONArray();
        try{
            JSONObject object;
            TPIModelList<ServiceNowMIDServer> list = service.getMidServerDetails(url,user,pass);
            ServiceNowMIDServer midServer;
            for(TPIModelInterface iter : list) {
                midServer = (ServiceNowMIDServer)iter;
                object = new JSONObject();
                object.put("name",midServer.getName());
                object.put("status",midServer.getStatus());
                retArray.put(object);
            }
        }catch(TPIException ex){
            tpilogout.log(Level.INFO, "Failed to get the MIDServer details from ServiceNow "+ex.getMessage());
            throw ex;
        }catch(Exception e) {
            e.printStackTrace();
        }
        return retArray;
    }

    /**
     * Initializes the default required scripts to synchronize ServiceNow tickets with OpManager.
     */
    public void initializeServiceNowScripts() { //No I18n
        // Installs or refreshes five ServiceNow scripts in a fixed order through
        // addOrUpdateScript, so a rerun updates any script that checkForScript finds instead of
        // adding it again.
        try {
            TPISettings settings = (TPISettings) service.getTpiSettings();

            ServiceNowScript script;

            tpilogout.log(Level.INFO, "Updating script OpmRestAPI_v1"); //No I18N
            // Script include that the business rules below use as the REST helper; it is client
            // callable with package_private access.
            script = new ServiceNowScript().setName("OpmRestAPI_v1") //No I18N
                    .setSys_class_name("sys_script_include") //No I18N
                    .setScript(ServiceNowConstants.script_include_script)
                    .setDescription("Rest Api helper for OpManager Integration") //No I18N
                    .setSys_created_by(settings.getUserName()) //No I18N
                    .setActive(true)
                    .setAccess("package_private") //No I18N
                    .setClient_callable(true);


            addOrUpdateScript(script, settings.getServerURL(), settings.getUserName(), settings.getPassword());

            tpilogout.log(Level.INFO, "Updating script OpManagerSync_v1"); //No I18N
            // After-update rule on incident that fires when state changes to 6, the same state
            // value sendServiceNowRequest sets when it closes an incident.
            script = new ServiceNowScript().setName("OpManagerSync_v1") //No I18N
                    .setSys_class_name("sys_script") //No I18N
                    .setScript(ServiceNowConstants.syncbusiness_rule_script)
                    .setSys_created_by(settings.getUserName()) //No I18N
                    .setAction_update(true)
                    .setAdvanced(true)
                    .setWhen("after") //No I18N
                    .setActive(true)
                    .setCollection("incident") //No I18N
                    .setFilter_condition("state=6^EQ")
                    .setCondition("current.state.changesTo(6)"); //No I18N
            addOrUpdateScript(script, settings.getServerURL(), settings.getUserName(), settings.getPassword());


            tpilogout.log(Level.INFO, "Updating script OpManagerSyncActivity_v1"); //No I18N
            // After-update rule on incident whose filter fires when any of the listed fields
            // changes (assignee, CI, impact, incident state, opener, priority or close code).
            script = new ServiceNowScript().setName("OpManagerSyncActivity_v1") //No I18N
                    .setSys_class_name("sys_script") //No I18N
                    .setScript(ServiceNowConstants.activitybusiness_rule_script)
                    .setSys_created_by(settings.getUserName()) //No I18N
                    .setAction_update(true)
                    .setAdvanced(true)
                    .setWhen("after") //No I18N
                    .setActive(true)
                    .setCollection("incident") //No I18N
                    .setCondition("")//No I18N
                    .setFilter_condition("assigned_toVALCHANGES^ORcmdb_ciVALCHANGES^ORimpactVALCHANGES^ORincident_stateVALCHANGES^ORopened_byVALCHANGES^ORpriorityVALCHANGES^ORclose_codeVALCHANGES^EQ");
            addOrUpdateScript(script, settings.getServerURL(), settings.getUserName(), settings.getPassword());

            tpilogout.log(Level.INFO, "Updating script OpManagerSyncNotes_v1"); //No I18N
            // Rule on sys_journal_field inserts and updates, limited to incident work_notes or
            // comments entries.
            script = new ServiceNowScript().setName("OpManagerSyncNotes_v1") //No I18N
                    .setSys_class_name("sys_script") //No I18N
                    .setSys_created_by(settings.getUserName())
                    .setScript(ServiceNowConstants.notebusiness_rule_script)
                    .setAction_insert(true)
                    .setAction_update(true)
                    .setAdvanced(true)
                    .setWhen("after") //No I18N
                    .setActive(true)
                    .setCollection("sys_journal_field") //No I18N
                    .setFilter_condition("name=incident^element=work_notes^NQname=incident^element=comments^EQ");
            addOrUpdateScript(script, settings.getServerURL(), settings.getUserName(), settings.getPassword());

            tpilogout.log(Level.INFO, "Updating script NCM_DEVICE_SYNC_v1");
            // After insert or update rule on the cmdb_ci table.
            script = new ServiceNowScript().setName("NCM_DEVICE_SYNC_v1") //No I18N
                    .setSys_class_name("sys_script") //No I18N
                    .setSys_created_by(settings.getUserName())
                    .setScript(ServiceNowConstants.ncm_sync_sndevices_script)
                    .setAction_insert(true)
                    .setAction_update(true)
                    .setAdvanced(true)
                    .setWhen("after") //No I18N
                    .setActive(true)
                    .setCollection("cmdb_ci"); //No I18N
            addOrUpdateScript(script, settings.getServerURL(), settings.getUserName(), settings.getPassword());

        }catch(Exception e) {
            // The first failure skips every script after it; the error is only logged and the
            // method returns normally.
            tpilogout.log(Level.INFO, "Exception while creating scripts in ServiceNow "+e.getMessage());
        }

    }

    /**
     * Gets the actions page html string.
     * @param sys_id
     * @return
     */
    private static String getOpmActionsPageHTML(String sys_id) { //NO I18N
        // Builds a Jelly UI page listing device snapshot, alarm snapshot and remote control
        // actions; the stylesheet link is "<sys_id>.cssdbx?". The workflow entry sits inside an
        // HTML comment and is not shown.
        String html = "";
        try {
            html =
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n" + // No I18N
                            "<j:jelly trim=\"false\" xmlns:j=\"jelly:core\" xmlns:g=\"glide\" xmlns:j2=\"null\" xmlns:g2=\"null\">\r\n" + // No I18N
                            "\t<link href=\"" + sys_id + ".cssdbx?\" rel=\"stylesheet\" type=\"text/css\" />\r\n" + // No I18N
                            "\t<ul class=\"opmMenulList\">\r\n" + // No I18N
                            "\t\t<li onclick=\"gotoDeviceSnapshot()\">\r\n" + // No I18N
                            "\t\t\tGo to Device Snapshot\r\n" + // No I18N
                            "\t\t</li>\r\n" + // No I18N
                            "\t\t<li onclick=\"gotoAlarmSnapshot()\">\r\n" + // No I18N
                            "\t\t\tGo to Alarm Snapshot\r\n" + // No I18N
                            "\t\t</li>\r\n" + // No I18N
                            "\t\t<li onclick=\"gotoRemoteDesktop()\">\r\n" + // No I18N
                            "\t\t\tTake Remote Control\r\n" + // No I18N
                            "\t\t</li>\r\n" + // No I18N
                            "<!-- \t\t<li onclick=\"getWorkflowList()\">\r\n" + // No I18N
                            "\t\t\tExecute Workflow\r\n" + // No I18N
                            "\t\t</li> -->\r\n" + // No I18N
                            "\t</ul>\r\n" + // No I18N
                            "\t<div class=\"workflowListWrapper\" style=\"display:none\">\r\n" + // No I18N
                            "\t\t<div class=\"backButton\">Back</div>\r\n" + // No I18N
                            "\t\t<header>WorkflowList</header>\r\n" + // No I18N
                            "\t\t<ul class=\"workflowList\">\r\n" + // No I18N
                            "\t\t\t\r\n" + // No I18N
                            "\t\t</ul>\r\n" + // No I18N
                            "\t</div>\r\n"+ // No I18N
                            "</j:jelly>"; // No I18N
        } catch(Exception e) {
            e.printStackTrace();
        }
        return html;
    }


    /**
     * Creates the opm host details table if it is not present in ServiceNow.
     * @throws TPIException
     */
    public void createOPMTableInServiceNow(String url, String user, String pass ) throws TPIException {

        // Makes sure the u_opmhostdetails table and its four columns exist in ServiceNow, using
        // the caller's credentials rather than the stored settings.
        tpilogout.log(Level.INFO, "Creating OPM Host Details table in ServiceNow");
        try{

            String columnName = "element=";// No i18N

            //check for the table presence - if present skip, else create table.

            JSONArray array = (JSONArray) service.queryTable("name=u_opmhostdetails", "sys_id", "sys_db_object", url, user, pass); // No i18N

            // An empty or missing result from sys_db_object means there is no table yet.
            String tableSysId = getSysIdFromResponse(array);

            if (tableSysId == null || tableSysId.equals("")) {

                JSONObject object = new JSONObject();

                object.put("label", "OPM Host Details"); // No i18N
                // The table is created under the name "opmhostdetails" but looked up as
                // "u_opmhostdetails", which follows ServiceNow's u_ prefix for custom tables.
                object.put("name", "opmhostdetails"); // No i18N

                service.addRecordInTable(object, "sys_db_object", url, user, pass); // No i18N

                tpilogout.log(Level.INFO, "Created OPM Host Details table");
            }

            //Update table column names
            Map<String, String[]> tableColumnsMap = new HashMap<String, String[]>();

            // Each column is checked in sys_dictionary with an element=u_<col>^name=<table> query,
            // for example "element=u_apikey^name=u_opmhostdetails"; a missing column is added, and
            // an existing one is updated to the current type and length.
            String[] opmdetailsCols = {"host", "apikey", "midservername", "opm_version"}; //No I18N

            tableColumnsMap.put("u_opmhostdetails", opmdetailsCols); //No I18N

            Iterator<String> it = tableColumnsMap.keySet().iterator();

            //Add columns to existing table
            while (it.hasNext()) {

                JSONObject object;

                String key = it.next();

                String[] cols = tableColumnsMap.get(key);

                for (int i = 0; i < cols.length; i++) {

                    JSONArray responseArray = (JSONArray) service.queryTable(columnName + "u_" + cols[i] + "^name=" + key, "sys_id", "sys_dictionary", url, user, pass);//No I18N

                    String columnSysId = getSysIdFromResponse(responseArray);

                    if (columnSysId == null || columnSysId.equals("")) {
                        object = getAddColumnJSONObject(cols[i], key);
                        service.addRecordInTable(object, "sys_dictionary", url, user, pass);//No I18N
                    } else {
                        object = getUpdateColumnJSONObject(cols[i], key);
                        service.updateRecordInTable(object, "sys_dictionary", columnSysId, url, user, pass);//No I18N
                    }
                }
            }


        }catch(Exception e){
            e.printStackTrace();
            tpilogout.log(Level.INFO, "Exception while creating table in ServiceNow "+e.getMessage());
            throw new TPIException(TPIConstants.SN_ERROR_CODES.get("error_updating_sncolumn")+"\n"+e.getMessage(),7030);
        }

    }

    /**
     * Gets the sys_id from the JSONArray response object.
     * @param array
     * @return sys_id -- String
     * @throws TPIException
     */
    private String getSysIdFromResponse(JSONArray array) throws TPIException {
        // Returns the sys_id of the first element, or "" for a null or empty array; a
        // JSONException (such as a missing sys_id key) is logged with the whole response and
        // rethrown as unexpected_error.
        String sysId = "";
        try {
            if (array != null && array.length() > 0) {
                JSONObject obj = (JSONObject) array.get(0);
                sysId = (String) obj.get("sys_id"); //No I18N
            }
        } catch (JSONException e) {
            tpilogout.log(Level.INFO, "SN :: " + e.getMessage());
            tpilogout.log(Level.INFO, "Response  :: " + array);
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("unexpected_error"),7030);
        }
        return sysId;
    }

    /**
     * Gets the JSONObject to add the column in ServiceNow.
     * @param columnName
     * @param tableName
     * @return
     */
    private static JSONObject getAddColumnJSONObject(String columnName, String tableName) { //No I18n
        // Column type rule: "opm_mo_name" (any case) gets string_full_utf8, exactly "apikey" gets
        // password2, and anything else gets string; max_length is always "255". Of the
        // host-details columns only apikey is stored as a password type.
        JSONObject object = new JSONObject();
        try {
            object.put("column_label", columnName); //No I18N
            object.put("element", columnName); //No I18N
            object.put("name", tableName); //No I18N

            if ("opm_mo_name".equalsIgnoreCase(columnName)) { //No I18N
                object.put("internal_type", "string_full_utf8"); //No I18N
            } else if ("apikey".equals(columnName)) {
                object.put("internal_type", "password2");
            } else {
                object.put("internal_type", "string"); //No I18N
            }

            object.put("max_length", "255"); //No I18N
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Gets the JSONObject to update the column in ServiceNow.
     * @param columnName
     * @param tableName
     * @return
     */
    private static JSONObject getUpdateColumnJSONObject(String columnName, String tableName) { //No I18n
        // For "description" (any case), only internal_type is set to html, leaving label, name and
        // length alone; any other column gets the same fields as an add, except element.
        JSONObject object = new JSONObject();
        try {

            if ("description".equalsIgnoreCase(columnName)) {
                object.put("internal_type", "html"); //No I18N
            } else {
                object.put("column_label", columnName);//No I18N
                object.put("name", tableName);//No I18N

                if ("opm_mo_name".equalsIgnoreCase(columnName)) { //No I18N
                    object.put("internal_type", "string_full_utf8"); //No I18N
                } else if ("apikey".equals(columnName)) {
                    object.put("internal_type", "password2");
                } else {
                    object.put("internal_type", "string"); //No I18N
                }
                object.put("max_length", "255"); //No I18N

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }


    /**
     * Adds the OpManager host details in ServiceNow.
     * @param hostDetails
     * @param url
     * @param user
     * @param pass
     * @return
     * @throws TPIException
     */
    public String updateOpmHostDetailsToSN(ServiceNowHostDetails hostDetails, String url, String user, String pass ) throws TPIException{
        // Upserts a host-details record by its sys_id: when the lookup finds it, the record is
        // updated and that sys_id is returned; otherwise a new record is added and the sys_id from
        // response.result is returned.
        String instanceId = "";
        try {
            JSONObject object;

            JSONArray array = (JSONArray) service.queryTable("sys_id=" + hostDetails.getSys_id(), "sys_id", "u_opmhostdetails", url, user, pass); // No i18N

            String entrySysId = getSysIdFromResponse(array);

            if (entrySysId == null || entrySysId.equals("")) {

                //Add record in the table
                object = hostDetails.toJSONObject();
                JSONObject response = service.addRecordInTable(object, "u_opmhostdetails", url, user, pass); // No i18N

                // When the add response has no "result" object, instanceId stays "".
                if(response != null && response.has("result")) {

                    if (response.getJSONObject("result").getString("sys_id") != null) {
                        instanceId = response.getJSONObject("result").getString("sys_id");
                    }
                }
            } else {
                instanceId = entrySysId;
                service.updateRecordInTable(hostDetails.toJSONObject(), "u_opmhostdetails", hostDetails.getSys_id(), url, user, pass); // No i18N
            }
        }catch(JSONException jsonException){
            tpilogout.log(Level.INFO, "Exception while updating host details to ServiceNow "+jsonException.getMessage());
            // JSON parsing errors become unexpected_error; all other failures become
            // error_updating_opminstance with the cause's message.
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("unexpected_error"),7030);
        }catch(Exception e){
            tpilogout.log(Level.INFO, "Exception while updating host details to ServiceNow "+e.getMessage());
            throw new TPIException(TPIConstants.SN_ERROR_CODES.get("error_updating_opminstance")+"\n"+e.getMessage(),7030);
        }
        return instanceId;
    }

    /**
     * Gets the ManagedObject for the given name.
     * @param objName
     * @return
     */
    public static ManagedObject getManagedObject(String objName) {
        // Returns null when the TopoAPI is unavailable, when no object has the given name, or when
        // the lookup throws.
        ManagedObject obj = null;
        TopoAPI tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        try {
            if (tApi == null) {
                return null;
            }

            obj = tApi.getByName(objName);
            if (obj == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }


    /**
     * Deletes the asset in ServiceNow.
     * @param name
     * @param moID
     * @throws TPIException
     */
    public void deleteAssetInServiceNow(String name, String moID) throws TPIException {
        // Removes an asset's ServiceNow CI and its local mapping, found by the managed object's
        // display name and CI class.
        try {
            ManagedObject obj = getManagedObject(name);
            if (obj != null) {

                // The moID argument is replaced by the managed object's own moID, so the value
                // passed in only matters when no object is found, and in that case nothing is
                // done.
                moID = obj.getProperties().getProperty("moID");
                // The CI class defaults to the "General" entry of CI_CLASS_MAP and is replaced
                // only when the object's category has its own entry.
                String className = ServiceNowConstants.CI_CLASS_MAP.get("General");
                String category = obj.getProperties().getProperty("category");
                if (category != null && !(category.isEmpty()) && ServiceNowConstants.CI_CLASS_MAP.containsKey(category)) {
                    className = ServiceNowConstants.CI_CLASS_MAP.get(category);
                }

                Map<String, String> conditionsMap = new HashMap<>();
                conditionsMap.put("sysparm_query","name="+obj.getProperties().getProperty("displayName"));

                ServiceNowAsset reqAsset = new ServiceNowAsset();
                reqAsset.setSys_class_name(className);
                ServiceNowAsset assetwithSysId = service.getAssetDetails(reqAsset,conditionsMap);
                // A non-numeric moID throws NumberFormatException here, which the generic catch
                // swallows.
                assetwithSysId.setMoid(Long.parseLong(moID));

                if (assetwithSysId.getSys_id() != null && !assetwithSysId.getSys_id().equals("")) {

                    TPISettings settings = service.getTpiSettings();

                    ServiceNowAsset asset = new ServiceNowAsset();
                    asset.setSys_class_name(assetwithSysId.getSys_class_name());
                    asset.setMoid(assetwithSysId.getMoid());
                    asset.setSys_id(assetwithSysId.getSys_id());

                    // The third character of asset_permission decides: '1' deletes the CI in
                    // ServiceNow and removes the mapping only if isDeleted confirms it; any other
                    // character removes only the local mapping.
                    if (service.getTpiSettings().getAsset_permission().charAt(2) == '1') {
                        ServiceNowAsset deleteAsset = service.deleteAsset(asset, settings.getServerURL(), settings.getUserName(), settings.getPassword());
                        if(deleteAsset.isDeleted()){
                            deleteAsset.setMoid(asset.getMoid());
                            ServiceNowDao.deleteAssetinMappingTable(asset);
                        }
                    }
                    else {
                        ServiceNowDao.deleteAssetinMappingTable(asset);
                    }
                }
            }
        }
        catch(TPIException ex){
            throw ex;
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Gets the array of sub category for the given category.
     * @param categoryID
     * @return JSONArray
     * @throws TPIException
     */
    public JSONArray getSubCategory(String categoryID) throws TPIException {
        // Converts the subcategories of one category into label/value objects; a non-TPI failure
        // returns the entries gathered so far.
        JSONArray array = new JSONArray();

        try {
            JSONObject innerObj;
            ServiceNowCategory category = new ServiceNowCategory();
            category.setID(categoryID);

            TPIModelList<ServiceNowSubCategory> list = service.getSubCategory(category);

            ServiceNowSubCategory subCat;

            for(TPIModelInterface iter : list) {
                subCat = (ServiceNowSubCategory)iter;
                innerObj = new JSONObject();
                innerObj.put("label",subCat.getLabel());
                innerObj.put("value", subCat.getValue());
                array.put(innerObj);
            }
        } catch(TPIException ex){
            tpilogout.log(Level.INFO," Exception while getting subcategories " + ex.getMessage());
            throw ex;
        } catch(Exception e){
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Gets the technicians for the given group id.
     * @param groupID
     * @return JSONArray
     * @throws TPIException
     */
    public JSONArray getTechnician(String groupID) throws TPIException {
        JSONArray array = new JSONArray();

        try {
            JSONObject object;
            TPIModelList<ServiceNowTechnician> list = null;
            ServiceNowTechnician tech;

            // A null or empty group id returns an empty array without any remote call.
            if(groupID != null && !groupID.isEmpty()){
                ServiceNowGroup group = new ServiceNowGroup();
                group.setId(groupID);

                list = service.getTechniciansByGroup(group);

                for(TPIModelInterface iter : list) {
                    tech = (ServiceNowTechnician) iter;
                    object = new JSONObject();
                    object.put("name", tech.getName());
                    object.put("sys_id", tech.getSys_id());
                    array.put(object);
                }
            }
        } catch(TPIException ex){
            tpilogout.log(Level.INFO," Exception while getting technicians for group "+groupID+". "+ex.getMessage());
            throw ex;
        } catch(Exception e){
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Gets the list of items from ServiceNow for the given search term.
     * @param searchTerm
     * @param offset
     * @return JSONObject
     * @throws TPIException
     */
    public static JSONObject getItems(String searchTerm, String offset) throws TPIException {
        // Returns one page of items in the shape {results:[{id,text}], pagination:{more}, offset};
        // the page size is fixed at 50.
        JSONObject returnJsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        boolean paginationFlag = false;

        try{

            // A null offset means the first page, "0".
            if(offset == null) {
                offset = String.valueOf(0);
            }

            int count = 0;
            JSONObject object;
            JSONObject newObject;

            // A null return (response without "result", or a non-TPI error) makes the loop below
            // throw; the generic catch then returns the object without any keys.
            JSONArray responseArray = getItemListFromServiceNow(searchTerm, offset, 50);

            for(int i=0;i < responseArray.length(); i++){
                count++;
                object = responseArray.getJSONObject(i);
                newObject = new JSONObject();
                newObject.put("id",object.getString("sys_id"));
                newObject.put("text", object.getString("name"));
                array.put(newObject);
            }

            // more is true exactly when a full page of 50 came back; for example, offset "100"
            // with 37 rows gives more=false and a next offset of 150.
            if(responseArray.length() == 50 ){
                paginationFlag  = true;
            }
            else if(responseArray.length() < 50){
                paginationFlag = false;
            }

            returnJsonObject.put("results", array);
            JSONObject paginationObject = new JSONObject().put("more", paginationFlag);
            returnJsonObject.put("pagination", paginationObject);
            // The next offset is always the current one plus 50; a non-numeric offset throws here
            // and ends in the generic catch.
            returnJsonObject.put("offset", Integer.parseInt(offset) + 50);
        } catch(TPIException ex) {
            tpilogout.log(Level.INFO, "Excpetion while getting item details from ServiceNow "+ex.getMessage());
            throw ex;
        } catch(Exception e){
            e.printStackTrace();
        }
        return returnJsonObject;

    }

    /**
     * Gets the list of items from ServiceNow for the given search term, offset and limit.
     * @param searchTerm
     * @param offset
     * @param limit
     * @return JSONArray
     * @throws TPIException
     */
    public static JSONArray getItemListFromServiceNow(String searchTerm, String offset, int limit) throws TPIException {
        // Parses the raw response string and returns its "result" array; it returns null when that
        // key is missing or on any non-TPI failure, while TPIExceptions propagate.
        JSONArray array = new JSONArray();
        String responseString = "";
        try {
            responseString = service.getItems(searchTerm, offset,limit, service.getTpiSettings().getServerURL() , service.getTpiSettings().getUserName() , service.getTpiSettings().getPassword());
            JSONObject obj = new JSONObject(responseString);
            if(!obj.has("result")){
                return null;
            }
            array = obj.getJSONArray("result");
        } catch(TPIException ex){
            throw ex;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return array;
    }

    /**
     * Gets the network device list from the ServiceNow CMDB.
     * @return JSONArray
     * @throws TPIException
     */
    public static JSONArray getDeviceListFromServiceNow() throws TPIException{
        // Queries CMDB devices of category "network" with the stored settings; every failure,
        // TPIException included, is caught and yields null, so nothing is thrown.
        JSONArray array = new JSONArray();

        try{
            String category = "network";
            OpManagerResponse responseString = service.getCMDBDevices(category , service.getTpiSettings().getServerURL() , service.getTpiSettings().getUserName() , service.getTpiSettings().getPassword());
            JSONObject obj = new JSONObject(responseString.getContent());
            if(!obj.has("result")){
                return null;
            }
            array = obj.getJSONArray("result");
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return array;
    }

    /**
     * Gets the item name for the given item sys_id.
     * @param itemSysID
     * @return String
     * @throws TPIException
     */
    public static String getItemName(String itemSysID) throws TPIException {

        // The name of the last item returned wins; "" comes back when none match or on any error,
        // and despite the signature nothing is thrown.
        String itemName = "";
        try{
            TPIModelList<ServiceNowItem> retList = service.getItemDetails(itemSysID,service.getTpiSettings().getServerURL(),service.getTpiSettings().getUserName(),service.getTpiSettings().getPassword());

            ServiceNowItem item;

            for(TPIModelInterface iter : retList) {
                item = (ServiceNowItem)iter;
                itemName = item.getName();
            }
        } catch(TPIException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return itemName;
    }


    /**
     *  Sends events to ServiceNow
     * @param prop
     * @return ServiceNowEvents
     * @throws TPIException
     */
    public ServiceNowEvents sendServiceNowEvent(Properties prop)  throws TPIException{

        // Posts one ServiceNow event for an alarm; with null properties or no "source", nothing is
        // sent and null is returned.
        ServiceNowEvents responseEvent = null;
        String ciName="";
        String messageKey=null;
        String additionalInfo = null;
        try {
            if (prop != null && prop.getProperty("source") != null) {

                // Event source defaults to "OpManager" and can be replaced by the
                // SNOW_EVENT_SOURCE parameter.
                String source = "OpManager";
                if(NmsUtil.getParameter("SNOW_EVENT_SOURCE") != null){
                    source = NmsUtil.getParameter("SNOW_EVENT_SOURCE");
                }

                ManagedObject mo = getManagedObject(prop.getProperty("source"));

                if (mo != null) {

                    Properties moProps = mo.getProperties();

                    ciName = moProps.getProperty("displayName");

                    String ipAddress = moProps.getProperty("ipAddress");
                    messageKey = ipAddress + "_" + prop.getProperty("entity");

                    // Extra text comes from the system property SNOW_ADDITIONAL_INFO; its
                    // "$probeName" placeholder is replaced with the probe name looked up by the
                    // object's moID.
                    additionalInfo = System.getProperty("SNOW_ADDITIONAL_INFO", "");

                    if (additionalInfo != null && !additionalInfo.isEmpty()) {
                        if (moProps.getProperty("moID") != null && !moProps.getProperty("moID").equals("")) {
                            additionalInfo = additionalInfo.replace("$probeName", APIDBUtil.getInstance().getProbeName(Long.parseLong(moProps.getProperty("moID"))));
                        }
                    }
                }

                // Node name is "<source> on <local IP>", or just the source when the local address
                // cannot be resolved.
                String hostName;
                try{
                    hostName = source + " on " + InetAddress.getLocalHost().getHostAddress();
                } catch (UnknownHostException ex) {
                    hostName = source;
                }

                // ciName stays "" when the managed object is not found, and is then passed as the
                // empty CI name.
                ServiceNowEvents event = new ServiceNowEvents(source,ciName,prop.getProperty("instance_eventtype"), ciName, prop.getProperty("ALARMCODE"),hostName,prop.getProperty("severity"),prop.getProperty("ticketDescription"),ciName);

                if(messageKey != null){
                    event.setMessageKey(messageKey);
                }

                if(additionalInfo!=null && !additionalInfo.isEmpty()) {
                    event.setAdditionalInfo(additionalInfo);
                }
                responseEvent = addServiceNowEvent(event);

                notificationLogs.log("ServiceNow Event : Event has been successfully raised for the entity "+ prop.getProperty("entity")+" Event ID "+responseEvent.getSysId() , 1);


            }

        } catch (TPIException ex) {
            tpilogout.log(Level.INFO, "Exception occurred while sending events to ServiceNow "+ex.getMessage());
            throw ex;
        }catch (Exception e) {
            // Non-TPI failures are only logged and null is returned; TPIExceptions are logged and
            // rethrown.
            tpilogout.log(Level.INFO, "Exception occurred while sending events to ServiceNow "+e.getMessage());
        }
        return responseEvent;

    }


    /**
     * Sends the notification to ServiceNow.
     * @param sev
     * @param prop
     * @param ticketSysId
     * @return IncidentSysId
     * @throws TPIException
     */
    public ServiceNowRequest sendServiceNowRequest(String sev, Properties prop, String ticketSysId) throws TPIException{
        // Maps an alarm's properties to an incident: a "clear" severity closes the mapped
        // incident, and any other severity creates, reopens or adds notes through
        // processServiceNowTicket.
        ServiceNowRequest responseRequest = null;

        TPISettings tpiSettings = service.getTpiSettings();

        // Impact and urgency come from the ticket priority, for example priority "4" gives impact
        // 2 and urgency 3.
        HashMap<String,String> retMap = getImpactAndUrgencyFromPriority(prop.getProperty("ticketPriority"));

        ServiceNowRequest request = new ServiceNowRequest();
        request.setCategory(prop.getProperty("ticketCategory"));
        request.setSubcategory(prop.getProperty("ticketSubcategory"));
        request.setAssigned_to(prop.getProperty("ticketTechnician"));

        request.setAssignment_group(prop.getProperty("ticketGroup"));
        // This parse runs outside the try block, so a non-numeric ticketPriority throws
        // NumberFormatException straight to the caller.
        if(prop.getProperty("ticketPriority") != null && !prop.getProperty("ticketPriority").equals(""))
            request.setPriority(Integer.parseInt(prop.getProperty("ticketPriority")));

        if(retMap.get("impact") != null && !retMap.get("impact").equals(""))
            request.setImpact(Integer.parseInt(retMap.get("impact")));

        request.setUrgency(retMap.get("urgency"));
        request.setDescription(prop.getProperty("ticketDescription"));
        request.setAlarmId(prop.getProperty("entity"));
        request.setOpened_by(tpiSettings.getUserName());
        request.setCaller_id(tpiSettings.getUserName());
        request.setClose_notes("Ticket Closed by OpManager - "+prop.getProperty("title"));
        request.setSys_created_on(prop.getProperty("createTime"));
        request.setSys_id(ticketSysId);
        request.setShort_description(prop.getProperty("title"));
        request.setActive(true);
        request.setCaller_id(tpiSettings.getUserName());

        // The CMDB CI is set to the object's display name only when the source's managed object
        // has a non-empty probeID.
        String alertSource = (String) prop.getOrDefault("source","");

        if(!(alertSource.equals(""))) {
            ManagedObject mo = getManagedObject(alertSource);
            if (mo != null) {
                Properties moProps = mo.getProperties();
                if (moProps != null && moProps.getProperty("probeID") != null && !moProps.getProperty("probeID").equals("")) {
                    String ciName = moProps.getProperty("displayName");
                    request.setCmdb_ci(ciName);
                }
            }
        }

        try {
            // "clear" in any case only closes: it needs a known ticket sys_id and a '1' as the
            // third character of incident_permission; otherwise nothing is sent and null is
            // returned.
            if(sev.equalsIgnoreCase("clear")) {

                if(request.getSys_id() != null && !request.getSys_id().equals("")) {
                    tpilogout.log(Level.INFO, "Closing incident in ServiceNow for incident ID " + request.getSys_id()); // No i18N

                    if (tpiSettings.getIncident_permission().charAt(2) == '1') {
                        // State 6, close code and comments are set just before closing;
                        // doCloseServiceNowRequest then removes the local ticket mapping.
                        request.setState(6);
                        request.setCaller_id(tpiSettings.getUserName());
                        request.setClose_code("Closed/Resolved by caller");
                        request.setComments(request.getDescription());
                        responseRequest = doCloseServiceNowRequest(request);
                    }
                }
            } else {
                request.setState(1); // sending state as new instead of clear alert
                // Custom fields selected for the notification profile have their OpManager
                // variables filled from the alarm properties before they are attached.
                TPIModelList<TPIRequestCustomFields> customFields = service.getSelectedCustomFields(prop.getProperty("profileId"));
                if(customFields != null && !customFields.isEmpty()){
                    OpmVariables opmVar = new OpmVariables(prop);
                    for(TPIModelInterface field : customFields){
                        String valueBefore = ((TPIRequestCustomFields)field).getValue();
                        ((TPIRequestCustomFields)field).setValue(opmVar.replaceOpmVariables(valueBefore));
                    }
                    request.setCustomFields(customFields);
                }
                // isTest false means a newly created incident is recorded against the alarm entity
                // in the ticket mapping.
                responseRequest = processServiceNowTicket(request,false);

            }
        } catch (TPIException ex){
            notificationLogs.log("ServiceNow : Unable to process the notification for the entity "+prop.getProperty("entity") , 1);
            throw ex;
        } catch (Exception e) {
            // Non-TPI failures are logged to the notification log and swallowed, so null is
            // returned.
            notificationLogs.log("ServiceNow : Unable to process the notification for the entity "+prop.getProperty("entity") , 1);
            e.printStackTrace();
        }
        if (responseRequest != null) {
            notificationLogs.log("ServiceNow : Incident : Log a ticket action executed successfully for the entity "+prop.getProperty("entity")+" Incident ID "+responseRequest.getSys_id() , 1);
        }
        return responseRequest;
    }

    /**
     * Closes the given ticket in ServiceNow.
     * @param request
     * @return Incident SysId
     * @throws TPIException
     */
    public ServiceNowRequest doCloseServiceNowRequest(ServiceNowRequest request) throws TPIException {
        // Closes the incident with the stored settings and removes its local mapping once a sys_id
        // comes back.
        ServiceNowRequest responseRequest = null;
        try {
            TPISettings settings = service.getTpiSettings();

            responseRequest = service.closeRequest(request, settings.getServerURL(), settings.getUserName(), settings.getPassword());

            if(responseRequest.getSys_id() != null) {
                tpilogout.log(Level.INFO, "Incident with sys id " + responseRequest.getSys_id() + " has been closed.");
                ServiceNowDao.getInstance().removeTicket(request);
            }
        } catch(TPIException ex){
            tpilogout.log(Level.INFO,ex.getMessage());

            // A 404 means the incident no longer exists, so its mapping is deleted before the
            // exception is rethrown.
            if(ex.getErrorCode() == 404){
                tpilogout.log(Level.INFO,"Incident with sys id "+request.getSys_id()+" is not found. Hence removing mapping.");
                ServiceNowDao.deleteInvalidRequestID(request.getSys_id());
            }
            throw ex;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseRequest;
    }


    /**
     * Add Workflow ticket to ServiceNow.
     * @param request
     * @return IncidentID
     * @throws TPIException
     */
    public int addWorkflowTicket(ServiceNowRequest request) throws TPIException {

        // Returns 1 when an incident with a non-empty sys_id was created, otherwise 0; isTest true
        // keeps the workflow ticket out of the ticket mapping.
        int status = 0;
        try {

            ServiceNowRequest responseRequest = processServiceNowTicket(request,true);

            if(responseRequest.getSys_id() != null && !responseRequest.getSys_id().equals("")) {
                status = 1;
            }
        } catch (TPIException ex) {
            throw ex;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Processes the ServiceNow ticket. Based on the add-on settings, creates, reopen or adds notes on the ticket.
     * @param request
     * @param isTest
     * @return IncidentID
     * @throws TPIException
     */
    public ServiceNowRequest processServiceNowTicket(ServiceNowRequest request, boolean isTest) throws TPIException {

        // Decides the incident action: with no sys_id, create one; with a sys_id whose incident is
        // still open, add notes; when it is closed, reopen it if the reopen flag and permission
        // allow, or else create a fresh incident.
        ServiceNowRequest responseRequest = null;

        boolean reopenFlag = Boolean.parseBoolean(ServiceNowDao.getAddonPropValue("ServiceNowReopenTicket"));

        // backupRequest refers to the same object as request; after request is reassigned to the
        // created incident, it still points to the original, which supplies the alarm id for the
        // mapping.
        ServiceNowRequest backupRequest = request;

        try {
            TPISettings settings = service.getTpiSettings();

            if(request.getSys_id() != null && !request.getSys_id().equals("")) {

                // True here means the remote incident carries a close code, that is, it is closed.
                boolean isClose = checkTicketValidity(request);

                if(isClose) {

                    if (reopenFlag) {
                        // Reopening needs the second character of incident_permission to be '1';
                        // without it responseRequest stays null and nothing is sent.
                        if (settings.getIncident_permission().charAt(1) == '1') {

                            //Reopen the incident, optionally as in progress
                            if (NmsUtil.getParameter("SN_INCIDENT_REOPEN_AS_INPROGRESS") != null
                                    && (NmsUtil.getParameter("SN_INCIDENT_REOPEN_AS_INPROGRESS").equalsIgnoreCase("true"))) {
                                request.setState(2);
                            }
                            request.setReopened_by(settings.getUserName());
                            request.setComments(request.getDescription());
                            responseRequest = service.updateRequest(request, settings.getServerURL(), settings.getUserName(), settings.getPassword());
                        }
                    } else { //Create a new one if the incident is closed.
                        //remove ID from request
                        request.setSys_id("");
                        // A closed incident with reopen off is replaced: the sys_id is cleared so
                        // a new incident is created, and the mapping then points at the new one.
                        request = addServiceNowRequest(request);

                        if (!isTest) {

                            request.setAlarmId(backupRequest.getAlarmId());

                            // NCM and NCMEE builds never store ticket mappings.
                            if(!NmsUtil.isNCM && !NmsUtil.isNCMEE) {
                                ServiceNowDao.getInstance().addTicketSysIDInDB(request); // No i18N
                            }
                        }

                        responseRequest = request;
                    }

                } else { //If the ticket is open, just add the notes.
                    responseRequest = addNotesToServiceNowRequest(request);
                }

            } else {
                responseRequest = addServiceNowRequest(request);

                if (!isTest) {
                    responseRequest.setAlarmId(backupRequest.getAlarmId());

                    if (!NmsUtil.isNCM && !NmsUtil.isNCMEE) {
                        ServiceNowDao.getInstance().addTicketSysIDInDB(responseRequest); // No i18N
                    }
                }
            }

            // Any path that gets here without an exception marks ServiceNow as reachable again.
            isServiceNowConnected = true;

        } catch(TPIException ex){

            tpilogout.log(Level.INFO,"Exception while processing ServiceNow Incident "+ex);

            // Error code 404 in any branch (update, notes, validity check) falls back to creating
            // a new incident with reopened_by cleared, and the new mapping follows the same test
            // and NCM rules.
            if(ex.getErrorCode() == 404){ //If the record is not found, re-try the process with a new incident - no matter the cases reopen ticket is enable or disabled
                backupRequest.setReopened_by("");
                backupRequest.setSys_id(""); //set sys id as empty to create a new incident.
                responseRequest = addServiceNowRequest(backupRequest);
                if(!isTest) {
                    responseRequest.setAlarmId(backupRequest.getAlarmId());
                    if (!NmsUtil.isNCM && !NmsUtil.isNCMEE) {
                        ServiceNowDao.getInstance().addTicketSysIDInDB(responseRequest);
                    }
                }
            } else if(ex.getErrorCode() == 5404){
                // Error code 5404 raises the UI alert and returns null instead of throwing; every
                // other code is rethrown.
                sendServiceNowAlert();
            } else{
                throw ex;
            }

        } catch (Exception e) {
            // Non-TPI failures are only logged and null is returned.
            tpilogout.log(Level.INFO,"Exception while processing ServiceNow Incident "+e.getMessage());
        }

        return responseRequest;
    }

    /**
     * Adds new Incident in ServiceNow.
     * @param request
     * @return Incident
     * @throws TPIException
     */
    private ServiceNowRequest addServiceNowRequest(ServiceNowRequest request) throws TPIException {

        // Creates the incident with the stored settings; non-TPI failures are swallowed and return
        // null.
        ServiceNowRequest responseObject = null;

        try {
            TPISettings settings = service.getTpiSettings();
            responseObject = service.addRequest(request, settings.getServerURL(), settings.getUserName(), settings.getPassword());

        } catch(TPIException ex) {
            tpilogout.log(Level.INFO,"Exception in addServiceNowRequest "+ex.getMessage());
            throw ex;
        }catch(Exception e) {
            e.printStackTrace();
        }
        return responseObject;
    }

    /**
     * Adds new Events to ServiceNow.
     *
     * @param event
     * @return Events
     * @throws TPIException
     * @throws JSONException
     */
    private ServiceNowEvents addServiceNowEvent(ServiceNowEvents event) throws TPIException, JSONException {

        // Not wrapped, so TPIException and JSONException reach sendServiceNowEvent directly.
        TPISettings settings = service.getTpiSettings();
        ServiceNowEvents eventsObject = service.addEvent(event, settings.getServerURL(), settings.getUserName(), settings.getPassword());
        return eventsObject;
    }

    /**
     * Adds notes to the given incident in ServiceNow.
     * @param request
     * @return Incident object
     * @throws TPIException
     */
    private ServiceNowRequest addNotesToServiceNowRequest(ServiceNowRequest request) throws TPIException {
        // Adds notes with the stored settings; non-TPI failures return null.
        ServiceNowRequest responseObject = null;
        try {
            TPISettings settings = service.getTpiSettings();
            responseObject = service.addNotesToRequest(request, settings.getServerURL(), settings.getUserName(), settings.getPassword());
        } catch(TPIException ex) {
            tpilogout.log(Level.INFO,ex.getMessage());
            throw ex;
        }catch(Exception e) {
            e.printStackTrace();
        }
        return responseObject;
    }

    /**
     * Checks whether the ticket is valid or not.
     * @param request
     * @return
     * @throws TPIException
     */
    private boolean checkTicketValidity(ServiceNowRequest request) throws TPIException{
        // Returns true when the remote close code is neither "" nor a single space; a null close
        // code throws inside the try and is swallowed, giving false.
        boolean isValid = false;
        try {
            TPISettings settings = (TPISettings) service.getTpiSettings();

            ServiceNowRequest responseRequest = (ServiceNowRequest) service.getRequestDetails(request.getSys_id(), settings.getServerURL(), settings.getUserName(), settings.getPassword());
            String close_code = responseRequest.getClose_code();
            if(!close_code.equals(" ") && !close_code.equals("")){
                isValid = true;
            }
        } catch(TPIException ex) {
            tpilogout.log(Level.INFO,ex.getMessage());
            throw ex;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isValid;
    }

    /**
     * Gets the Impact and Urgency based on the priority.
     * @param priority
     * @return Map
     */
    public static HashMap<String,String> getImpactAndUrgencyFromPriority(String priority){
        // Maps priority to impact and urgency: "1"→1/1, "2"→1/2, "3"→1/3, "4"→2/3, "5"→3/3; null
        // or any other value leaves both as "", which sendServiceNowRequest then does not set as
        // impact.
        HashMap<String,String> toRet = new HashMap<>();

        String impact = "";
        String urgency = "";
        if (priority != null) {
            switch (priority){
                case "1":
                    impact = "1";
                    urgency = "1";
                    break;
                case "2":
                    impact = "1";
                    urgency = "2";
                    break;
                case "3":
                    impact = "1";
                    urgency = "3";
                    break;
                case "4":
                    impact = "2";
                    urgency = "3";
                    break;
                case "5":
                    impact = "3";
                    urgency = "3";
                    break;
                default:
                    break;
            }
        }

        toRet.put("impact",impact);
        toRet.put("urgency",urgency);
        return toRet;
    }

    /**
     * Executes the API to delete the OpManager host details from ServiceNow.
     * @param instanceSysId
     * @throws TPIException
     */
    public void deleteOpmHostDetailsFromSN(String instanceSysId) throws TPIException {
        // Calls the ServiceNow clear-data API named by the ServiceNowClearDataAPI property for the
        // given instance sys_id; success is only logged, and every failure is swallowed.
        String api = "";

        try{
            TPISettings settings = (TPISettings) service.getTpiSettings();

            // The last matching property wins, and api stays "" when none exists; a property with
            // a null name throws and ends in the catch.
            for(TPIProps iter : settings.getTpiProps()) {
                if (iter.getProperty().equals("ServiceNowClearDataAPI")) {
                    api = iter.getValue();
                }
            }

            JSONObject response = service.clearData(instanceSysId,api,settings.getApikey(),settings.getServerURL(),settings.getUserName(),settings.getPassword());

            if(response != null  && !response.toString().equals("") && response.has("result")) {
                // Success is recognised only when response.result.result prints as "true".
                if(String.valueOf(response.getJSONObject("result").get("result")).equals("true")) {
                    tpilogout.log(Level.INFO, "SERVICENOW :: OpmHostDetails" + " Deleted Successfully in ServiceNow !!");
                }
            }
        } catch(Exception e){
            tpilogout.log(Level.INFO, "Exception while executing clear data API in ServiceNow "+e.getMessage());
        }
    }

    /**
     * Resets OpManager's ServiceNow details from the database.
     * @throws TPIException
     */
    public void resetServiceNowinDB() throws TPIException {
        try {

            // Event mode must be read before the settings are cleared below, because
            // isEventsEnabled reads them; the same value then picks which queue to flush.
            boolean isEventEnabled = isEventsEnabled();

            isServiceNowConnected = true;

            //Delete asset mapping in DB
            ServiceNowDao.getInstance().deleteMappedAssets();
            //Delete mapped tickets in DB
            ServiceNowDao.getInstance().deleteMappedTickets();
            //Remove service now from current service map
            TPIDao.getInstance().removeTPIService("SERVICENOW");
            //Remove service from service object
            service.setTpiSettings(null);

            if (isEventEnabled) {
                TPIQueueHandler.getInstance().flushQueue(Integration.ServiceNowEvent);
            } else {
                TPIQueueHandler.getInstance().flushQueue(Integration.ServiceNow);
            }
        }catch(TPIException e) {
            throw e;
        }catch(Exception e) {
            e.printStackTrace();
            tpilogerr.log(Level.INFO, "SERVICENOW :: Error occured in servicenow resetSettings"+e);
        }
    }

    /**
     * Updates the asset auto sync status in DB.
     * @param assetSyncStatus
     */
    public void updateAssetSyncStatus(boolean assetSyncStatus){
        try{
            // Enabled asset sync stores status 7 and the current time in epoch seconds; disabled
            // stores status 6 and leaves the time unchanged. The DAO's saved copy replaces the
            // in-memory settings, and errors are swallowed.
            TPISettings settings = (TPISettings) service.getTpiSettings();
            if(assetSyncStatus){
                settings.setStatus(7);
                settings.setLastUpdatedTime(System.currentTimeMillis()/1000);
            }
            else{
                settings.setStatus(6);
            }
            service.setTpiSettings(TPIDao.getInstance().updateTPIService(settings));
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Gets the entity values for the given ServiceNow ticket sys id.
     * @param ticketSysId
     * @return String
     */
    public static String getEntityOfServiceNowTicket(String ticketSysId) {
        // Returns "" when the DAO lookup throws.
        String retString = "";
        try{
            retString = ServiceNowDao.getEntityOfTicket(ticketSysId);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return retString;
    }


    /**
     * Updates the asset mapping in DB.
     *
     * @param asset
     */
    private void updateAssetinMappingTable(ServiceNowAsset asset) {
        // Updates the mapping row from the asset's name, moid and sys_id; errors are swallowed.
        try {
            ServiceNowDao.getInstance().updateAssetinMappingTable(asset.getName(), String.valueOf(asset.getMoid()), asset.getSys_id());
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the asset in ServiceNow. Before that, it adds all the required metadata to ServiceNow.
     * @param mo
     */
    public void updateAsset(ManagedObject mo) {

        // Sync runs in any build that is neither NCM nor NCMEE, and also in NCM builds that also
        // report OPM or NetFlow.
        if((!NmsUtil.isNCM && !NmsUtil.isNCMEE) || NmsUtil.isOPM || NmsUtil.isNetFlow) {

            tpilogout.log(Level.INFO, "ServiceNow Asset Sync - Asset name " + mo.getProperties().getProperty("displayName"));

            // Objects whose virtualType is listed in VIRTUAL_TYPES are converted by
            // getVirtualDeviceProperties, and all others by getAssetModelFromMoObj.
            boolean isVirtual = isVirtualDevice(mo);

            ServiceNowAssetModel asset = null;
            ServiceNowAssetModel aModel = null;
            try {
                if (!isVirtual) {
                    asset = ServiceNowAssetUtil.getInstance().getAssetModelFromMoObj(mo);
                } else {
                    asset = ServiceNowAssetUtil.getInstance().getVirtualDeviceProperties(mo);
                }

                if (asset != null) {
                    aModel = updateAsset(asset);
                }
                if (aModel != null && (aModel.isAdded() || aModel.isUpdated())) {
                    tpilogout.log(Level.INFO, "Asset " + aModel.getName() + " has been added / updated successfully");
                }
            } catch (TPIException ex) {
                // Errors are logged and not rethrown, so one failing device does not stop the
                // caller.
                tpilogout.log(Level.INFO, ex.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                tpilogout.log(Level.INFO, e.getMessage());
            }
        }
        else{
            tpilogout.log(Level.INFO, "ServiceNow Asset Sync is disabled for NCM");
        }
    }

    /**
     * Updates the asset to ServiceNow - adds it if the asset is not present, else updates it.
     * If the asset category is VMware-Host, FCSwitch it does update their children also.
     * @param asset
     * @return ServiceNowAssetModel
     */
    public ServiceNowAssetModel updateAsset(ServiceNowAssetModel asset) {

        // Looks the CI up by name and class, adds or updates it, then recurses into child assets
        // by category; children go through this same method, so chains such as vCenter → hosts →
        // VMs are synced to full depth.
        ServiceNowAssetModel resultantAsset = null;

        String assetSysId =  checkForAssetInServiceNow(asset.getName(),asset.getClassName());

        Properties assetProps = asset.getAllProps();
        // Metadata goes first so that the manufacturer, OS choice and location the CI refers to
        // already exist when the CI is written.
        updateAssetMetaData(assetProps);

        // An empty sys_id, including one caused by a failed lookup, leads to an add rather than an
        // update.
        if(assetSysId != null && !assetSysId.equals("")) {
            asset.setSysId(assetSysId);
            resultantAsset = updateCIinServiceNow(asset);
        }
        else {
            resultantAsset = addCIinServiceNow(asset);
        }

        // The FC switch and UCS paths take the parent's sys_id from resultantAsset to link the
        // children; the VMware, Hyper-V and Nutanix paths pass only the model.
        if(asset.getCategory().equals("FCSwitch")) {
            syncFCSwitchDetails(asset,resultantAsset);
        }
        else if(asset.getCategory().equals("UCS")) {
            syncUCSRackAndChassis(asset,resultantAsset);
        }
        else if(asset.getCategory().equals("UCSChassis")) {
            syncBladeServers(asset,resultantAsset);
        }
        else if(asset.getCategory().equals("VMware-vCenter")){
            syncAllVMWareHosts(asset,resultantAsset);
        }
        else if(asset.getCategory().equals("VMware-Host")) {
            syncAllVMWareVMs(asset,resultantAsset);
        }
        else if(asset.getCategory().equals("HyperV-Host")) {
            syncAllHyperVVms(asset);
        }
        else if(asset.getCategory().equals("Nutanix-Cluster")) {
            syncNutanixClusterDetails(asset);
        }
        else if(asset.getCategory().equals("Nutanix-Host")) {
            syncNutanixVms(asset);
        }
        return resultantAsset;
    }

    /**
     * Syncs Nutanix cluster, host, storage containers and storage pool details to ServiceNow.
     * @param model
     */
    private void syncNutanixClusterDetails(ServiceNowAssetModel model) {

        // Syncs hosts first, then storage containers, then storage pools; each host's own sync
        // also syncs its VMs through the Nutanix-Host branch.
        ServiceNowNutanixCluster cluster = (ServiceNowNutanixCluster) model;
        ServiceNowNutanixHost host;
        ServiceNowNutanixStorageContainer container;
        ServiceNowNutanixStoragePool pool;

        if(cluster.getHosts() != null && !cluster.getHosts().isEmpty()) {
            for (ServiceNowAssetModel iterator : cluster.getHosts()) {
                host = (ServiceNowNutanixHost) iterator;
                updateAsset(host);
            }
        }

        if(cluster.getStorageContainers() != null && !cluster.getStorageContainers().isEmpty()){
            for(ServiceNowAssetModel iterator : cluster.getStorageContainers()){
                container = (ServiceNowNutanixStorageContainer) iterator;
                updateAsset(container);
            }
        }

        if(cluster.getStoragePools() != null && !cluster.getStoragePools().isEmpty()) {

            for (ServiceNowAssetModel iterator : cluster.getStoragePools()) {
                pool = (ServiceNowNutanixStoragePool) iterator;
                updateAsset(pool);
            }
        }
    }

    /**
     * Syncs Nutanix host vm details to ServiceNow.
     * @param asset
     */
    private void syncNutanixVms(ServiceNowAssetModel asset) {
        // Each VM goes through updateAsset; a null or empty VM list is skipped.
        ServiceNowNutanixHost host = (ServiceNowNutanixHost) asset;
        ServiceNowNutanixVM vm;

        if (host.getVms() != null && !host.getVms().isEmpty()) {
            for (ServiceNowAssetModel iterator : host.getVms()) {
                vm = (ServiceNowNutanixVM) iterator;
                updateAsset(vm);
            }
        }
    }


    /**
     * Syncs Hyper V host vm details to ServiceNow.
     * @param asset
     */
    private void syncAllHyperVVms(ServiceNowAssetModel asset) {
        // Each Hyper-V VM goes through updateAsset; a null or empty list is skipped.
        ServiceNowHyperVHost host = (ServiceNowHyperVHost) asset;
        ServiceNowHyperVVm vm;

        if (host.getVms() != null && !host.getVms().isEmpty()) {
            for (ServiceNowAssetModel iterator : host.getVms()) {
                vm = (ServiceNowHyperVVm) iterator;
                updateAsset(vm);
            }
        }
    }

    /**
     * Syncs VMWare host vm details to ServiceNow.
     * @param asset
     */
    private void syncAllVMWareVMs(ServiceNowAssetModel asset, ServiceNowAssetModel resultantModel) {
        // The VM list is read without a null check, unlike the Nutanix and Hyper-V lists;
        // resultantModel is not used.
        ServiceNowVMWareHost host = (ServiceNowVMWareHost) asset;
        ServiceNowVMWareVM vm;
        if(!host.getVmList().isEmpty()){
            for(ServiceNowAssetModel iterator : host.getVmList()){
                vm = (ServiceNowVMWareVM) iterator;
                updateAsset(vm);
            }
        }
    }

    /**
     * Syncs VCenter host details to ServiceNow.
     * @param asset
     */
    private void syncAllVMWareHosts(ServiceNowAssetModel asset, ServiceNowAssetModel resultantModel) {
        // Each host goes through updateAsset, which in turn syncs that host's VMs.
        ServiceNowVCenter vCenter = (ServiceNowVCenter) asset;
        ServiceNowVMWareHost host;
        if(!vCenter.getVmWareHostList().isEmpty()){
            for(ServiceNowAssetModel iterator : vCenter.getVmWareHostList()){
                host = (ServiceNowVMWareHost) iterator;
                updateAsset(host);
            }
        }
    }

    /**
     * Syncs UCS rack and chassis details to ServiceNow.
     * @param asset
     */
    private void syncUCSRackAndChassis(ServiceNowAssetModel asset, ServiceNowAssetModel resultantModel) {
        // Rack units and chassis both get the UCS parent's ServiceNow sys_id as their
        // ucs_equipment link before they are written.
        ServiceNowUCS ucs = (ServiceNowUCS) asset;
        ServiceNowUCSRackUnit rack;
        ServiceNowUCSChassis chassis;

        if(!ucs.getRackUnits().isEmpty()){
            for(ServiceNowAssetModel iterator : ucs.getRackUnits()){
                rack = (ServiceNowUCSRackUnit) iterator;
                // The parent's sys_id must be set before updateAsset so that the link is part of
                // the payload.
                rack.setUcsEquipment(resultantModel.getSysId());
                updateAsset(rack);
            }
        }
        if(!ucs.getChassisList().isEmpty()){
            for(ServiceNowAssetModel iterator : ucs.getChassisList()){
                chassis = (ServiceNowUCSChassis) iterator;
                // Each chassis then syncs its blade servers through the UCSChassis branch of
                // updateAsset.
                chassis.setUcsEquipment(resultantModel.getSysId());
                updateAsset(chassis);
            }
        }
    }

    /**
     * Syncs UCS Chassis server details to ServiceNow.
     * @param asset
     */
    private void syncBladeServers(ServiceNowAssetModel asset, ServiceNowAssetModel resultantModel) {
        // Each blade server is linked to the chassis sys_id that resultantModel returns before it
        // is written.
        ServiceNowUCSChassis chassis = (ServiceNowUCSChassis) asset;
        ServiceNowUCSBladeServer bladeServer;

        if(!chassis.getServers().isEmpty()){
            for(ServiceNowAssetModel iterator : chassis.getServers()){
                bladeServer = (ServiceNowUCSBladeServer) iterator;
                bladeServer.setUcsChassis(resultantModel.getSysId());
                updateAsset(bladeServer);
            }
        }
    }

    /**
     * Syncs FC switch port details to ServiceNow.
     * @param asset
     */
    private void syncFCSwitchDetails(ServiceNowAssetModel asset, ServiceNowAssetModel resultantAsset) {

        // Each port is linked to the switch's ServiceNow sys_id as its computer before it is
        // written; the cast goes through Object because the list holds ServiceNowAssetModel.
        ServiceNowFCSwitch fcSwitch = (ServiceNowFCSwitch) asset;
        ServiceNowFCSwitchPort port;
        if(!fcSwitch.getPorts().isEmpty()){
            for(ServiceNowAssetModel model : fcSwitch.getPorts()){
                port = (ServiceNowFCSwitchPort) (Object) model;
                port.setComputerSysId(resultantAsset.getSysId());
                updateAsset(model);
            }
        }
    }

    /**
     * Checks whether it is a virtual device or not.
     * @param mo
     * @return boolean
     */
    private boolean isVirtualDevice(ManagedObject mo) {
        // Returns true only when the object has a category and a non-empty virtualType that
        // appears in VIRTUAL_TYPES.
        Properties moProp = mo.getProperties();
        if(moProp != null && moProp.getProperty("category") != null) {
            String category = moProp.getProperty("category");
            String virtualType = moProp.getProperty("virtualType");

            if (virtualType != null && !virtualType.equals("") && ServiceNowConstants.VIRTUAL_TYPES.contains(virtualType)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Checks for the asset in ServiceNow.
     * @param name
     * @param className
     * @return String
     */
    private String checkForAssetInServiceNow(String name, String className){
        // Returns "" when no CI matches or the lookup throws, which makes updateAsset add the CI.
        String assetSysId = "";
        ServiceNowAssetModel model = null;
        try {

            model = service.checkForAssetInServiceNow(name,className);

            if(model == null) {
                return assetSysId;
            }
            assetSysId = model.getSysId();
        } catch(Exception e) {
            tpilogout.log(Level.INFO, "Exception in checkForAssetInServiceNow "+ e);
        }
        return assetSysId;
    }

    /**
     * Adds the given asset model details to ServiceNow.
     * @param asset
     * @return ServiceNowAssetModel
     */
    private ServiceNowAssetModel addCIinServiceNow(ServiceNowAssetModel asset){
        // Returns null when the add throws; the error is only logged.
        ServiceNowAssetModel responseAssetModel = null;
        tpilogout.log(Level.INFO,"Adding CI in ServiceNow "+asset.getName()+" Class "+asset.getClassName());

        try {

            responseAssetModel = service.addCIinServiceNow(asset);

            if(responseAssetModel.isAdded()) {
                tpilogout.log(Level.INFO,"Asset added in ServiceNow "+responseAssetModel.getName()+" Class "+ responseAssetModel.getClassName() +" Sys ID "+responseAssetModel.getSysId());
            }
        } catch(TPIException ex) {
            tpilogout.log(Level.INFO,"Exception while adding asset in ServiceNow "+ex);
        } catch(Exception e){
            tpilogout.log(Level.INFO,"Exception while adding asset in ServiceNow "+e);
        }

        return responseAssetModel;
    }

    /**
     * Updates the given asset model details to ServiceNow.
     * @param asset
     * @return ServiceNowAssetModel
     */
    private ServiceNowAssetModel updateCIinServiceNow(ServiceNowAssetModel asset) {
        // Returns null when the update throws; the error is only logged.
        ServiceNowAssetModel responseAssetModel = null;
        tpilogout.log(Level.INFO,"Updating CI in ServiceNow "+asset.getName()+" Class "+asset.getClassName());

        try {

            responseAssetModel = service.updateCIinServiceNow(asset);

            if(responseAssetModel.isUpdated()) {
                tpilogout.log(Level.INFO,"Asset updated in ServiceNow "+responseAssetModel.getName()+" Class "+responseAssetModel.getClassName()+" Sys ID "+responseAssetModel.getSysId());
            }
        } catch(TPIException ex) {
            tpilogout.log(Level.INFO,"Exception while updating asset in ServiceNow "+ex);
        } catch(Exception e){
            tpilogout.log(Level.INFO,"Exception while updating asset in ServiceNow "+e);
        }
        return responseAssetModel;
    }

    /**
     * Adds the incident location in ServiceNow.
     * @param location
     */
    private void updateIncidentLocation(String location){
        // Creates a cmn_location record when none has this name, then records the name in
        // SITE_DETAILS whether it was created or found.
        try{
            JSONArray jsonResponse = (JSONArray) service.queryTable("name=" + location,"sys_id","cmn_location");

            if(jsonResponse == null || jsonResponse.isEmpty() || jsonResponse.length() <= 0) {

                JSONObject object = new JSONObject();

                object.put("name",location);
                service.addRecordInTable(object, "cmn_location");
            }
            else{

                JSONObject response = jsonResponse.getJSONObject(0);

                if (!response.getString("sys_id").equals("")) {
                    tpilogout.log(Level.INFO, "Location Present "+response.getString("sys_id") + " Name "+location);
                }
            }

            SITE_DETAILS.add(location);
        }catch(Exception e){
            tpilogout.log(Level.INFO, "Exception while updating incident location "+e.getMessage());
        }
    }

    /**
     * Updates all the metadata information from OpManager to ServiceNow like OS, site, manufacturer, device type.
     * @param properties
     */
    private void updateAssetMetaData(Properties properties) {

        // Makes sure each lookup value the CI refers to exists in ServiceNow; each check is a
        // query, followed by an insert when nothing is found, and the first exception skips the
        // remaining checks.
        tpilogout.log(Level.INFO, "Updating asset metadata for " + properties.getProperty("name"));

        try {

            String category = properties.getProperty("category");

            if(properties.containsKey("manufacturer")) {

                // Manufacturer is matched by name in core_company and, when absent, created with
                // manufacturer=true.
                JSONArray jsonResponse = (JSONArray) service.queryTable("name=" + properties.getProperty("manufacturer") , "sys_id" , "core_company");

                if(jsonResponse == null || jsonResponse.isEmpty() || jsonResponse.length() <= 0)
                {
                    JSONObject object = new JSONObject();
                    object.put("name",properties.getProperty("manufacturer"));
                    object.put("manufacturer",true);
                    service.addRecordInTable(object, "core_company");
                }
                else{
                    JSONObject response = jsonResponse.getJSONObject(0);
                    if (!response.getString("sys_id").equals("")) {
                        tpilogout.log(Level.INFO, "Manufacturer present "+response.getString("sys_id"));
                    }
                }
            }

            if(properties.containsKey("os")){

                // OS is a sys_choice on cmdb_ci_computer.os whose value and label both equal the
                // OS string.
                JSONArray jsonResponse = (JSONArray) service.queryTable("name=cmdb_ci_computer^element=os^value=" + properties.getProperty("os") + "^label="+properties.getProperty("os"),"sys_id","sys_choice");

                if(jsonResponse == null || jsonResponse.isEmpty() || jsonResponse.length() <= 0)
                {
                    JSONObject object = new JSONObject();
                    object.put("name","cmdb_ci_computer");
                    object.put("element","os");
                    object.put("label",properties.getProperty("os"));
                    object.put("value",properties.getProperty("os"));
                    service.addRecordInTable(object, "sys_choice");
                }
                else{
                    JSONObject response = jsonResponse.getJSONObject(0);
                    if (!response.getString("sys_id").equals("")) {
                        tpilogout.log(Level.INFO, "OS Present "+response.getString("sys_id"));
                    }
                }
            }

            // device_type is handled only for the value "Wireless", as a sys_choice on
            // cmdb_ci_netgear.device_type.
            if(properties.containsKey("device_type") && properties.getProperty("device_type").equals("Wireless")){

                JSONArray jsonResponse = (JSONArray) service.queryTable("name=cmdb_ci_netgear^element=device_type^value=" + properties.getProperty("device_type") + "^label="+properties.getProperty("device_type"),"sys_id","sys_choice");

                if(jsonResponse == null || jsonResponse.isEmpty() || jsonResponse.length() <= 0)
                {
                    JSONObject object = new JSONObject();
                    object.put("name","cmdb_ci_netgear");
                    object.put("element","device_type");
                    object.put("label",properties.getProperty("device_type"));
                    object.put("value",properties.getProperty("device_type"));
                    service.addRecordInTable(object, "sys_choice");
                }
                else{
                    JSONObject response = jsonResponse.getJSONObject(0);
                    if (!response.getString("sys_id").equals("")) {
                        tpilogout.log(Level.INFO, "Device Type Present "+response.getString("sys_id"));
                    }
                }
            }

            // Location is matched and created by name in cmn_location, as updateIncidentLocation
            // also does.
            if(properties.containsKey("location")){

                JSONArray jsonResponse = (JSONArray) service.queryTable("name=" + properties.getProperty("location"),"sys_id","cmn_location");

                if(jsonResponse == null || jsonResponse.isEmpty() || jsonResponse.length() <= 0)
                {
                    JSONObject object = new JSONObject();
                    object.put("name",properties.getProperty("location"));
                    service.addRecordInTable(object, "cmn_location");
                }
                else {
                    JSONObject response = jsonResponse.getJSONObject(0);
                    if (!response.getString("sys_id").equals("")) {
                        tpilogout.log(Level.INFO, "Location Present "+response.getString("sys_id"));
                    }
                }
            }
        } catch (Exception e) {
            tpilogout.log(Level.INFO, "Exception while updating asset metadata in ServiceNow "+e);
        }
    }

    /**
     * Refreshes the log a ticket panel fields and add ticket panel fields
     * @param isFirstTime
     */
    public void refreshTicketFields(boolean isFirstTime) {

        // The four top-level lists are loaded only when SERVICENOW is configured; each getter
        // returns an empty array on failure, so a key may hold an empty list.
        try{
            if(service != null
                    && service.getTpiSettings() != null
                    && service.getTpiSettings().getProductName() != null
                    && service.getTpiSettings().getProductName().equals("SERVICENOW")){
                cacheMap.put("Category",getAllCategories());
                cacheMap.put("Priority",getAllPriorities());
                cacheMap.put("Group",getAllGroups());
                cacheMap.put("Technician",getAllTechnicians());
                // The service's own cache is loaded as well when caching is enabled.
                if(TPIConstants.isCachingEnabled()) {
                    service.loadCache();
                }
            }

            // Subcategories and technicians for each group are loaded only on the first refresh,
            // because that makes one remote call per category and per group.
            if(isFirstTime) {
                refreshAdditionalFields();
            }
        }catch(Exception e){
            tpilogout.log(Level.INFO, "Error while loading ticket fields in cache. Reason : "+ e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the additional fields (subcategories, technicians, etc.,)
     */
    private void refreshAdditionalFields(){
        try{
            // Keys are built from the cached lists: category value "network" gives
            // "Subcategory_network", and a group's sys_id gives "Technicians_<sys_id>"; the first
            // failure stops the remaining keys.
            if(cacheMap != null && !cacheMap.isEmpty()) {

                JSONArray categoryArray = cacheMap.get("Category");

                for (int i = 0; i < categoryArray.length(); i++) {
                    JSONObject categoryObject = categoryArray.getJSONObject(i);
                    cacheMap.put("Subcategory_" + categoryObject.getString("value"), getSubCategory(categoryObject.getString("value")));
                }

                JSONArray groupsArray = cacheMap.get("Group");

                for (int i = 0; i < groupsArray.length(); i++) {
                    JSONObject groupObject = groupsArray.getJSONObject(i);
                    cacheMap.put("Technicians_" + groupObject.getString("sys_id"), getTechnician(groupObject.getString("sys_id")));
                }
            }
        } catch(Exception e) {
            tpilogout.log(Level.INFO, "Error while loading ticket fields additional values in cache. Reason : "+ e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Gets all the categories from Service Now
     * @return JSONArray
     */
    private JSONArray getAllCategories() {
        // Categories are cached as label/value pairs, the same shape getSubCategory uses.
        JSONArray array = new JSONArray();
        try{
            TPIModelList<ServiceNowCategory> categoryList = (TPIModelList<ServiceNowCategory>) service.getAllCategories();
            if(categoryList != null && !categoryList.isEmpty()){
                for(TPIModelInterface category : categoryList){
                    ServiceNowCategory categoryObject = (ServiceNowCategory) category;
                    JSONObject object = new JSONObject();
                    object.put("label",categoryObject.getLabel());
                    object.put("value",categoryObject.getValue());
                    array.put(object);
                }
            }
        }catch(Exception e){
            tpilogout.log(Level.INFO, "Error while fetching log a ticket values : categories. Reason : "+ e.getMessage());
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Gets all the priorities from Service Now
     * @return JSONArray
     */
    private JSONArray getAllPriorities() {
        // Priorities are cached as label/value pairs; failures yield an empty array.
        JSONArray array = new JSONArray();
        try{
            TPIModelList<ServiceNowPriority> priorityList = (TPIModelList<ServiceNowPriority>) service.getAllPriorities();
            if(priorityList != null && !priorityList.isEmpty()){
                for(TPIModelInterface priority : priorityList){
                    ServiceNowPriority priorityObject = (ServiceNowPriority) priority;
                    JSONObject object = new JSONObject();
                    object.put("label",priorityObject.getLabel());
                    object.put("value",priorityObject.getValue());
                    array.put(object);
                }
            }
        }catch(Exception e){
            tpilogout.log(Level.INFO, "Error while fetching log a ticket values : priorities. Reason : "+ e.getMessage());
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Gets all the groups from Service Now
     * @return JSONArray
     */
    private JSONArray getAllGroups() {
        // Groups are cached as name/sys_id pairs; refreshAdditionalFields reads sys_id from them.
        JSONArray array = new JSONArray();
        try{
            TPIModelList<ServiceNowGroup> groupList = (TPIModelList<ServiceNowGroup>) service.getAllGroups();
            if(groupList != null && !groupList.isEmpty()){
                for(TPIModelInterface group : groupList){
                    ServiceNowGroup groupObject = (ServiceNowGroup) group;
                    JSONObject object = new JSONObject();
                    object.put("name",groupObject.getName());
                    object.put("sys_id",groupObject.getSys_id());
                    array.put(object);
                }
            }
        }catch(Exception e){
            tpilogout.log(Level.INFO, "Error while fetching log a ticket values : groups. Reason : "+ e.getMessage());
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Gets all the technicians from Service Now
     * @return JSONArray
     */
    public JSONArray getAllTechnicians(){
        // Technicians are cached as name/sys_id pairs; failures yield an empty array.
        JSONArray array = new JSONArray();
        try{
            TPIModelList<ServiceNowTechnician> techniciansList = (TPIModelList<ServiceNowTechnician>) service.getAllTechnicians();
            if(techniciansList != null && !techniciansList.isEmpty()){
                for(TPIModelInterface technicians : techniciansList){
                    ServiceNowTechnician technicianObject = (ServiceNowTechnician) technicians;
                    JSONObject object = new JSONObject();
                    object.put("name",technicianObject.getName());
                    object.put("sys_id",technicianObject.getSys_id());
                    array.put(object);
                }
            }
        }catch(Exception e){
            tpilogout.log(Level.INFO, "Error while fetching log a ticket values : technicians. Reason : "+ e.getMessage());
            e.printStackTrace();
        }
        return array;
    }


    /**
     * Validates the given token in the request with the plugin api key.
     * @param token
     * @return
     */
    public boolean validatePluginKey(String token) {
        // Accepts only a non-empty token that exactly equals the current TPI_SERVICENOW
        // communication key.
        boolean isApiKeyProper = false;

        if(token != null && !token.isEmpty() && PluginFrameworkUtil.getInstance().getCommunicationKey("TPI_SERVICENOW").equals(token)){
            isApiKeyProper = true;
        }

        return isApiKeyProper;
    }

    /**
     * Adds the entry in Audit logs.
     * @param operationname
     * @param asset
     * @param events
     * @throws Exception
     */
    public void addEntryInAuditLogsSNOW(String operationname, String asset, String events) throws Exception {
        // Builds the description "ServiceNow - " followed by the text for each given argument; the
        // OPERATIONID comes from the last argument that sets one, so events overrides asset and
        // asset overrides operationname.
        Properties auditProps = new Properties();
        try {
            String desc = "";
            String Operationname = "";
            String operationID ="";
            if (((operationname != null && !operationname.equals("")) || (asset != null && !asset.equals("")) || (events != null && !events.equals("")))) {
                desc = "ServiceNow - ";

                if (operationname != null && !operationname.equals("")) {
                    // "Add", "Update" and "Reset" have their own texts; any other name gets the
                    // failure text, but only "Failure" also gets an operation id.
                    Operationname = operationname.equals("Add") ?   NmsUtil.GetString("webclient.audit.tpi.success") : operationname.equals("Update") ? NmsUtil.GetString("webclient.audit.tpi.update.Success") : operationname.equals("Reset") ? NmsUtil.GetString("webclient.audit.tpi.Reset") : NmsUtil.GetString("webclient.audit.tpi.failure");
                    desc += Operationname;
                    if (operationname.equals("Add") || operationname.equals("Update")) {
                        operationID = auditOperations.get("webclient.audit.snow.success") != null ? String.valueOf(auditOperations.get("webclient.audit.snow.success")) : "";
                    } else if (operationname.equals("Reset")) {
                        operationID = auditOperations.get("webclient.audit.snow.reset.success") != null ? String.valueOf(auditOperations.get("webclient.audit.snow.reset.success")) : "";
                    } else if (operationname.equals("Failure")) {
                        operationID = auditOperations.get("webclient.audit.snow.failure") != null ? String.valueOf(auditOperations.get("webclient.audit.snow.failure")) : "";
                    }
                }
                if (asset != null && !asset.equals("")) {

                    if (asset.equals("AssetSync")) {
                        Operationname = NmsUtil.GetString("webclient.audit.tpi.assetsync.Success");
                    } else if (asset.equals("AssetSyncUpdate")) {
                        Operationname = NmsUtil.GetString("webclient.audit.tpi.assetsync.update.Success");
                    }

                    // Any non-empty asset value sets the asset-sync id, even when it is neither
                    // "AssetSync" nor "AssetSyncUpdate"; in that case the previous Operationname
                    // text is appended again.
                    operationID = auditOperations.get("webclient.audit.snow.asset.success") != null ? String.valueOf(auditOperations.get("webclient.audit.snow.asset.success")) : "";

                    desc += Operationname;
                }
                if (events != null && !events.equals("")) {

                    if (events.equals("Events")) {
                        operationID = auditOperations.get("webclient.audit.snow.Events.enabled") != null ? String.valueOf(auditOperations.get("webclient.audit.snow.Events.enabled")) : "";
                        Operationname = NmsUtil.GetString("webclient.audit.tpi.events.enabled");
                    }
                    else if (events.equals("reverseSync"))
                    {
                        operationID = auditOperations.get("webclient.audit.snow.twowaysync.enabled") != null ? String.valueOf(auditOperations.get("webclient.audit.snow.twowaysync.enabled")) : "";
                        Operationname = NmsUtil.GetString("webclient.audit.tpi.twowaysync.enabled");
                    }

                    desc += Operationname;
                }

                // An entry is written only when an operation id was found; for example
                // operationname "Add" with events "Events" writes one entry under the events id
                // whose description carries both texts.
                if (operationID != null && !operationID.equals("") && !operationID.isEmpty() && operationID.length() > 0) {
                    auditProps.put("TIME", System.currentTimeMillis() + "");
                    auditProps.put("LEVEL", 3);
                    auditProps.put("USERNAME", "System");
                    auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
                    auditProps.put("MOID", "-1");
                    auditProps.put("OPERATIONID", operationID);
                    auditProps.put("DESCRIPTION", desc);
                    AuditUtil.getInstance().auditEntry(auditProps);
                }
            }
        } catch (Exception e) {
            // On failure, a failure description is added to whatever props were already set and
            // written again, but only when an operation name was given.
            if (operationname != null && !operationname.equals("")) {
                auditProps.put("DESCRIPTION", "ServiceNow - " + " " + NmsUtil.GetString("webclient.audit.tpi.failure"));
                AuditUtil.getInstance().auditEntry(auditProps);
            }
            e.printStackTrace();
        }
    }

    /**
     * Gets the list of incident custom fields.
     * @return
     * @throws TPIException
     */
    public TPIModelList<TPIRequestCustomFields> getIncidentCustomFields() throws TPIException {
        // With caching on, the cache is loaded if the key is missing and then read again; the
        // value is used only when it is a TPIModelList whose first element is a
        // TPIRequestCustomFields, otherwise null is returned.
        TPIModelList<TPIRequestCustomFields> customFields = null;
        try {
            if (TPIConstants.isCachingEnabled()) {
                Object value = TPICache.getInstance().get("SNOW_CUSTOM_FIELDS");

                if (value == null) {
                    service.loadCache();
                }

                value = TPICache.getInstance().get("SNOW_CUSTOM_FIELDS");

                if(value instanceof TPIModelList && ((TPIModelList) value).get(0) instanceof TPIRequestCustomFields ) {
                    customFields = (TPIModelList<TPIRequestCustomFields>) value;
                }
            } else {
                customFields = service.getIncidentCustomFields();
            }
        }catch(Exception e) {
            // Every failure is rethrown as custom_fields_fetch_failure.
            e.printStackTrace();
            throw new TPIException(TPIConstants.SN_ERROR_CODES.get("custom_fields_fetch_failure"),7030);
        }
        return customFields;
    }

    /**
     * Refreshes the incident custom fields in the cache.
     */
    public void refreshSNOWCustomFields() {

        // Writes an audit entry whether or not the cache reload succeeds; the id is the map value
        // turned into a string, so a missing key gives "null", and failures are not rethrown.
        Properties auditProps = new Properties();
        auditProps.put("MOID", "-1");
        auditProps.put("LEVEL", 3);
        auditProps.put("USERNAME", "System");
        auditProps.put("CLIENTADDRESS", NmsUtil.localHostName);
        auditProps.put("TIME", System.currentTimeMillis() + "");

            try {
                service.loadCache();
                auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.snow.fieldsrefresh.success") + "");
                auditProps.put("DESCRIPTION", "ServiceNow - Incident custom fields refreshed successfully");
                AuditUtil.getInstance().auditEntry(auditProps);
            } catch (Exception e) {
                e.printStackTrace();
                auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.snow.fieldsrefresh.failure") + "");
                auditProps.put("DESCRIPTION", "ServiceNow - Incident custom fields refresh failed");
                AuditUtil.getInstance().auditEntry(auditProps);
            }
    }

    /**
     * Updates the selected SNOW incident custom fields.
     * @param profileID
     * @param data
     * @throws Exception
     */
    public void updateSNOWCustomFields(String profileID,String data) throws Exception {

        // Parses the JSON array of field definitions for the profile and stores them through the
        // service, then writes an audit entry for success or failure.
        TPIModelList<TPIRequestCustomFields> customFields = new TPIModelList<>();

        Properties auditProps = new Properties();
       auditProps.put("MOID", "-1");
       auditProps.put("LEVEL", 3);
       auditProps.put("USERNAME", "System");
       auditProps.put("CLIENTADDRESS", NmsUtil.localHostName);
       auditProps.put("TIME", System.currentTimeMillis() + "");

        try {
            // With a missing profile id or missing data, nothing is stored and no audit entry is
            // written.
            if(profileID != null && !profileID.isEmpty() && data != null && !data.isEmpty()) {

                JSONArray array = new JSONArray(data);

                if(array.length()>0) {

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);

                        TPIRequestCustomFields field = new TPIRequestCustomFields(object, Integration.ServiceNow);
                        customFields.add(field);

                        // The store call runs inside the loop with the list so far, so three
                        // fields give three calls with one, two and three entries, and the last
                        // call holds the full selection.
                        service.updateSNOWCustomFields(profileID, customFields);
                    }
                }
                else{
                    // An empty array stores an empty list, clearing the profile's selection.
                    service.updateSNOWCustomFields(profileID, new TPIModelList<TPIRequestCustomFields>());
                }
                auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.snow.customfields.success") + "");
                auditProps.put("DESCRIPTION", "ServiceNow - Incident Custom Fields have been updated successfully for the profile - "+profileID);
                AuditUtil.getInstance().auditEntry(auditProps);
            }
        } catch(Exception e){
            auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.snow.customfields.failure") + "");
            auditProps.put("DESCRIPTION", "ServiceNow - Incident Custom Fields update failed for the profile - "+profileID);
            AuditUtil.getInstance().auditEntry(auditProps);
            e.printStackTrace();
            // Failure is audited with the profile id and then rethrown to the caller.
            throw e;
        }
    }

    /**
     * Get Selected custom fields
     * @param profileID
     * @return
     * @throws TPIException
     */
    public TPIModelList<TPIRequestCustomFields> getSelectedCustomFields(String profileID) throws TPIException {
        TPIModelList<TPIRequestCustomFields> customFields = null;
        try {

            // Returns null when the profile id is empty or ServiceNow is not configured; otherwise
            // the service's selection for that profile.
            if(profileID != null && !profileID.isEmpty() && service != null && service.getTpiSettings() != null) {
                customFields = service.getSelectedCustomFields(profileID);
            }

        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }

        return customFields;
    }

}
