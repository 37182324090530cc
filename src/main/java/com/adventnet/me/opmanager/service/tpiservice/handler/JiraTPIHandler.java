/*
 * Connects alarm notifications and configuration screens to a Jira server through one JiraService
 * that setService stores in a static field, so setService must run before the static methods here
 * can work. Settings calls (connect, add, update, reset) go through TPIDao, refresh the settings
 * cached on the service, write an audit entry, and start or flush the Jira queue. Form calls turn
 * service model lists into JSON for the client. processIssue uses JiraDao records keyed by
 * profile, entity and create time to create an issue, comment on and transition one, or replace
 * one. Failures surface as TPIException built from JIRA_ERROR_CODES.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.constants.JiraConstants;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraAllIssuesListResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraAllStatusesResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraArrayModel;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraAutoCompleteURLResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraComment;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssue;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssueAssignee;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssueCustomFields;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssueFields;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssueIssueType;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssueLabels;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssueOrganization;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssueParent;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssuePriority;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssueProject;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssueReporter;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssueResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssueTimeTracking;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraOrganizationResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraProject;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraServiceDesksResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraStatusResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraTransitionsResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraUsersResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiracommentResponse;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.JiraDao;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIQueueHandler;
import com.adventnet.me.opmanager.service.tpiservice.service.JiraService;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods are static. Both they and the instance methods read the one static service field,
 * so the getInstance singleton and every static caller share the same JiraService and cached
 * settings.
 */
public class JiraTPIHandler implements TPIHandlerInterface
{
    /**
     * Maps audit message keys to operation ids. Each audit entry below looks its key up and
     * appends "" to the result, so a missing key is recorded as the text null rather than raising
     * an exception.
     */
    private static Map auditOperations = OpManagerServerUtil.auditOperations;
    /**
     * Both loggers start as the same class logger. Because they are static, setLogger replaces
     * them for every caller at once.
     */
    private static Logger tpilogout = Logger.getLogger(JiraTPIHandler.class.getName());
    private static Logger tpilogerr = Logger.getLogger(JiraTPIHandler.class.getName());
    /**
     * Notification log that processIssue writes to, with the alarm entity, whether the
     * log-a-ticket action succeeded or failed.
     */
    static LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
    
    /**
     * Assigned only in setService. Settings, form and issue operations all dereference it, so none
     * of them can succeed before setService has run.
     */
    private static JiraService service;
    /**
     * Lazily created singleton returned by getInstance.
     */
    private static JiraTPIHandler handle;

    /**
     * The unlocked null check covers the common case. The second check runs under the class lock,
     * so two threads that race on first use still create only one handler.
     */
    public static JiraTPIHandler getInstance() {
        if (handle == null) {
            synchronized (JiraTPIHandler.class) {
                handle = (handle == null) ? new JiraTPIHandler() : handle;
            }
        }
        return handle;
    }

    @Override
    public void setService(TPIService tpiService) {
        // The cast sits outside the try block. A service of another type therefore throws
        // ClassCastException to the caller and is not logged here.
        service = (JiraService) tpiService;
        try {
            // The Jira queue is started only when saved settings exist and their product name is
            // JIRA in any letter case. With no settings yet, nothing is started here, and
            // updateJiraDetails starts the queue after a successful save.
            if (service != null && service.getTpiSettings() != null
                    && service.getTpiSettings().getProductName().equalsIgnoreCase("JIRA")) {
                TPIQueueHandler.getInstance().initializeQueue(Integration.Jira);
            }
        } catch (Exception e) {
            // A failure to start the queue is logged to the common error logger and swallowed, so
            // the service field stays set even when the queue did not start.
            Logger.getLogger(TPIConstants.getCommonConfHandler().getErrorLogger())
                    .info("Error while initializing service - Jira " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the shared static service, the same object the static methods use.
     */
    public JiraService getService() {
        return service;
    }

    /**
     * Replaces the two static loggers for all callers. processIssue and the other methods here log
     * through service.getTpilogout() and notificationLogs.
     */
    @Override
    public void setLogger(Logger tpilogout, Logger tpilogerr) {
        JiraTPIHandler.tpilogout = tpilogout;
        JiraTPIHandler.tpilogerr = tpilogerr;
    }


/*
Function to return the Jira settings.
*/
public static TPISettings getJiraSettings()
{
    // Reads the settings cached on the service, not the database. It returns null after
    // resetJiraDetails, and it reflects an add or update only after that method has called
    // setTpiSettings.
    return getInstance().getService().getTpiSettings();
}

    /**
     *@param url Jira server URL
     * @param userName Jira username
     * @param password Jira password
     * @return boolean
     * This function checks whether the given Jira credentials are valid
     * throws TPIException on failure
     */
    public static boolean connectJirafromOpm(String url, String userName, String password) throws TPIException {

        boolean flag = false;
        // The audit properties are filled before the credential check, so each outcome below
        // (true, false or an exception) writes one audit entry with the same time, user, address
        // and operation id.
        Properties auditProps = new Properties();
        try{
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("LEVEL", 3);
            auditProps.put("USERNAME", "System");
            // The local host lookup can throw. The catch blocks then still audit a failure using
            // whatever properties were set before the lookup.
            auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
            auditProps.put("MOID", "-1");
            // The success operation id is recorded for failed attempts as well. Only DESCRIPTION
            // tells the outcomes apart.
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.jira.success")+"");

            // checkValidAuth returns false for rejected credentials and may throw TPIException for
            // other errors. Both paths are audited as connect failures.
            flag= service.checkValidAuth(url,userName,password);

            if(flag) {
                auditProps.put("DESCRIPTION", "Jira Service Desk (On Premise) Connect - " + NmsUtil.GetString("webclient.tpi.jira.connect"));
                AuditUtil.getInstance().auditEntry(auditProps);
            }
            else {
                auditProps.put("DESCRIPTION", "Jira Service Desk (On Premise) Connect - " + NmsUtil.GetString("webclient.tpi.jira.connectfailed"));
                AuditUtil.getInstance().auditEntry(auditProps);
            }
            return flag;
        } catch (TPIException tpiexe){
            auditProps.put("DESCRIPTION", "Jira Service Desk (On Premise) Connect - " + NmsUtil.GetString("webclient.tpi.jira.connectfailed"));
            AuditUtil.getInstance().auditEntry(auditProps);
            throw tpiexe;
        } catch (Exception e) {
            auditProps.put("DESCRIPTION", "Jira Service Desk (On Premise) Connect - " + NmsUtil.GetString("webclient.tpi.jira.connectfailed"));
            AuditUtil.getInstance().auditEntry(auditProps);
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.JIRA_ERROR_CODES.get("gen_err"), 7070);
        }
    }

    /**
     *@param tpiSettingsObject
     * This function adds the TPI settings into DataBase
     * throws TPIException on failure or DB failure
     */
    public static Boolean addJiraDetails(TPISettings tpiSettingsObject) throws TPIException {
        // Follows the same audit pattern as connectJirafromOpm, with Add in the descriptions.
        Properties auditProps = new Properties();
        Boolean addedInTable = false;
        try{
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("LEVEL", 3);
            auditProps.put("USERNAME", "System");
            auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
            auditProps.put("MOID", "-1");
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.jira.success")+"");

            // TPIDao returns the stored settings or null. Only a non-null result counts as success
            // and replaces the service cache. A null result leaves the previously cached settings
            // in place and returns false.
            TPISettings tpiSettingsUpdated = TPIDao.getInstance().addTPIService(tpiSettingsObject);
            if(tpiSettingsUpdated!=null)
            {
                addedInTable = true;
                // The cache takes the object TPIDao returned rather than the argument, so later
                // reads see what the DAO produced.
                service.setTpiSettings(tpiSettingsUpdated);
                auditProps.put("DESCRIPTION", "Jira Service Desk (On Premise) Add - " + NmsUtil.GetString("webclient.tpi.jira.success"));
                AuditUtil.getInstance().auditEntry(auditProps);

            }
            else
            {
                auditProps.put("DESCRIPTION", "Jira Service Desk (On Premise) Add - " + NmsUtil.GetString("webclient.tpi.jira.failure"));
                AuditUtil.getInstance().auditEntry(auditProps);

            }
            return addedInTable;
        } catch (Exception e) {
            auditProps.put("DESCRIPTION", "Jira Service Desk (On Premise) Add - " + NmsUtil.GetString("webclient.tpi.jira.failure"));
            AuditUtil.getInstance().auditEntry(auditProps);
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.JIRA_ERROR_CODES.get("gen_err"), 7070);
        }
    }
    /**
     * Passes the properties unchanged to JiraDao.
     */
    public void addDFFields(Properties notifProp)
    {
        JiraDao.getInstance().addDFFieldsInDB(notifProp);
    }
    /**
     * Removes, through JiraDao, the DF field rows stored for one profile id.
     */
    public void deleteDFFields(String profileId)
    {
        JiraDao.getInstance().deleteDFFieldsInDB(profileId);
    }
    /**
     * Returns the JiraDao row iterator as is, and the caller walks the rows.
     */
    public Iterator<Row> getDFFields(String profileId)
    {
       return JiraDao.getInstance().getDFFieldsFromDB(profileId);
    }
    /**
     * Called from createJiraIssue only when its flag is false and a profile id is given.
     */
    public static void addIssueDetails(JiraIssue jiraIssue,JiraIssueResponse jiraIssueResponse,String profileID)
    {
        JiraDao.getInstance().addIssueDetailsInDB(jiraIssue, jiraIssueResponse, profileID);
    }


    /**
     *@param tpiServiceObject
     * This function updates the TPI settings in the DataBase
     * throws TPIException on failure or DB failure
     */
    public static Boolean updateJiraDetails(TPISettings tpiServiceObject)  throws TPIException {
        // Follows the same audit pattern as addJiraDetails, with Update in the descriptions.
        Properties auditProps = new Properties();
        Boolean updatedTable = false;
        try{
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("LEVEL", 3);
            auditProps.put("USERNAME", "System");
            auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
            auditProps.put("MOID", "-1");
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.jira.success")+"");

            // On success the cache is replaced before the queue is initialized again, so the
            // initialization sees the new settings if it reads them from the service.
            TPISettings tpiSettingsUpdated = TPIDao.getInstance().updateTPIService(tpiServiceObject);


            if(tpiSettingsUpdated!=null)
            {
                updatedTable = true;
                service.setTpiSettings(tpiSettingsUpdated);
                auditProps.put("DESCRIPTION", "Jira Service Desk (On Premise) Update - " + NmsUtil.GetString("webclient.tpi.jira.success"));
                AuditUtil.getInstance().auditEntry(auditProps);
                TPIQueueHandler.getInstance().initializeQueue(Integration.Jira);

            }
            else
            {
                auditProps.put("DESCRIPTION", "Jira Service Desk (On Premise) Update - " + NmsUtil.GetString("webclient.tpi.jira.failure"));
                AuditUtil.getInstance().auditEntry(auditProps);

            }
            return updatedTable;
        } catch (Exception e) {
            auditProps.put("DESCRIPTION", "Jira Service Desk (On Premise) Update - " + NmsUtil.GetString("webclient.tpi.jira.failure"));
            AuditUtil.getInstance().auditEntry(auditProps);
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.JIRA_ERROR_CODES.get("gen_err"), 7070);
        }
    }


    /**
     * This function deletes the TPI settings
     * throws TPIException on failure or DB failure
     */

    public static void resetJiraDetails() throws TPIException {
        Properties auditProps = new Properties();
        try{
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("LEVEL", 3);
            auditProps.put("USERNAME", "System");
            auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
            auditProps.put("MOID", "-1");
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.jira.reset")+"");
            // The stored settings are removed first. If that throws, the cache and the queue stay
            // as they were and only a reset failure is audited.
            TPIDao.getInstance().removeTPIService("JIRA");
            // Clearing the cache makes getJiraSettings return null, so getJiraDetails reports
            // defaults and checkForAddon reports JIRA_ENABLED as false.
            service.setTpiSettings(null);
            auditProps.put("DESCRIPTION", "Jira Service Desk (On Premise) Reset - " +NmsUtil.GetString("webclient.tpi.jira.reset"));
            AuditUtil.getInstance().auditEntry(auditProps);
            // The queue is flushed last, after the settings are gone and the reset has been
            // audited.
            TPIQueueHandler.getInstance().flushQueue(Integration.Jira);
        } catch (Exception e) {
            auditProps.put("DESCRIPTION", "JJira Service Desk (On Premise) Reset - " + NmsUtil.GetString("webclient.tpi.jira.resetfailure"));
            AuditUtil.getInstance().auditEntry(auditProps);
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.JIRA_ERROR_CODES.get("gen_err"), 7070);
        }
    }

    /* Get Jira details for client */
    public static Map<Object,Object> getJiraDetails() throws Exception {

        Map<Object,Object> returnMap = new HashMap<Object, Object>();

        try
        {
            TPISettings tpiSettings = getJiraSettings();

            // Settings count as connected only when they exist and carry a product name. Otherwise
            // the defaults in the else branch are returned.
            if(tpiSettings != null && tpiSettings.getProductName() != null)
            {
                URL url = new URL(tpiSettings.getServerURL());
                returnMap.put("userName",tpiSettings.getUserName());
                // The stored password is not returned. Both branches send an empty string.
                returnMap.put("password","");
                returnMap.put("productName", tpiSettings.getProductName());
                returnMap.put("consentStatus", tpiSettings.getConsentStatus());
                returnMap.put("protocol",url.getProtocol());
                returnMap.put("host", url.getHost());
                returnMap.put("port", url.getPort());
                // Reopening is reported as false only when reopenIssueJiraOP exists and its value
                // is exactly false. A missing property or any other value reports true, and in
                // that case reopenDaysJiraOP is added when it is present.
                if(tpiSettings != null && tpiSettings.getTPIPropWithKey("reopenIssueJiraOP")!=null && tpiSettings.getTPIPropWithKey("reopenIssueJiraOP").getValue().equals("false"))
                {
                returnMap.put("reopenIssueJiraOP", false);
                }
                else {
                    returnMap.put("reopenIssueJiraOP", true);
                    if (tpiSettings.getTPIPropWithKey("reopenDaysJiraOP") != null && tpiSettings.getTPIPropWithKey("reopenDaysJiraOP").getValue() != null) {
                        returnMap.put("reopenDaysJiraOP", tpiSettings.getTPIPropWithKey("reopenDaysJiraOP").getValue());
                    }
                }
                returnMap.put("isConnected",true);

            }
            else
            {
                // Defaults for an integration with no saved settings: empty user name, password,
                // host and port, protocol http, consent and reopening off, and isConnected false.
                returnMap.put("productName","JIRA");
                returnMap.put("consentStatus", false);
                returnMap.put("userName","");
                returnMap.put("password","");
                returnMap.put("protocol","http");
                returnMap.put("host","");
                returnMap.put("port","");
                returnMap.put("isConnected",false);
                returnMap.put("reopenIssueJiraOP",false);
            }
            service.getTpilogout().log(Level.INFO,"Getting jira details.");
            return returnMap;

        } catch (Exception e) {
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.JIRA_ERROR_CODES.get("gen_err"), 7070);
        }
    }

    /**
     * Function to report whether the Jira addon is configured
     */
    public static Map<Object,Object> checkForAddon()
    {

        // Applies the same test as getJiraDetails (settings present with a product name), so the
        // two methods agree on whether Jira is configured.
        TPISettings tpiSettings = getJiraSettings();
        Map<Object,Object> returnMap = new HashMap<Object,Object>();
        returnMap.put("JIRA_ENABLED",false);
        if(tpiSettings != null && tpiSettings.getProductName()!= null )
        {
            returnMap.put("JIRA_ENABLED",true);
        }
        return returnMap;
    }

    public static JSONArray getAllProjectsList() throws TPIException {
        JSONArray responseArray = new JSONArray();
        try{
            // Each project is reduced to id, key and name, and no other project fields are sent to
            // the client.
            TPIModelList<JiraProject> jiraProjects = service.getProjectsList();
            for (Iterator iterator =  jiraProjects.iterator(); iterator.hasNext();)
            {
                TPIModelInterface jiraProject = (TPIModelInterface) iterator.next();
                JiraProject jiraProjectObj = (JiraProject)jiraProject;
                JSONObject filteredObject = new JSONObject();
                filteredObject.put("id",jiraProjectObj.getId());
                filteredObject.put("key",jiraProjectObj.getKey());
                filteredObject.put("name",jiraProjectObj.getName());
                responseArray.put(filteredObject);
            }

            return responseArray;
        } catch (TPIException tpiexe) {
            throw tpiexe;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.JIRA_ERROR_CODES.get("gen_err"), 7070);
        }
    }

    public static JSONArray getAllIssueTypes(String projectType) throws TPIException {
        JSONArray responseArray = new JSONArray();
        try{
            // Without saved settings the service is not called, and an empty array is returned
            // instead of an error.
            if (service.getTpiSettings()!= null)
            {
                // projectType is passed straight to the service as the project identifier. Each
                // issue type is reduced to id and name.
                TPIModelList<JiraAllIssuesListResponse> jiraAllIssuesListResponseList = service.getIssueTypes(projectType);
                for (Iterator iterator =  jiraAllIssuesListResponseList.iterator(); iterator.hasNext();)
                {
                    TPIModelInterface jiraIssue = (TPIModelInterface) iterator.next();
                    JiraAllIssuesListResponse jiraAllIssuesListResponseObj = (JiraAllIssuesListResponse)jiraIssue;
                    JSONObject temp = new JSONObject();
                    temp.put("id",jiraAllIssuesListResponseObj.getId());
                    temp.put("name",jiraAllIssuesListResponseObj.getName());
                    responseArray.put(temp);
                }

            }
            return responseArray;
        } catch (TPIException tpiexe) {
            throw tpiexe;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.JIRA_ERROR_CODES.get("gen_err"), 7070);
        }
    }

    /**
     * Statuses per issue type for the project. getIssueFields filters them to build the Status
     * field.
     */
    public static TPIModelList<JiraAllStatusesResponse> getStatuses(String projectType) throws TPIException {
        return service.getAllStatuses(projectType);
    }

    /**
     * Raw field metadata, which getIssueFields filters and reshapes into form entries.
     */
    public static TPIModelList<JiraIssueFields> getAllIssueFields(String issueType,String projectKey) throws TPIException {
        return service.getIssueFields(issueType,projectKey);
    }

    /**
     * Users assignable in the project, used only for the assignee field.
     */
    public static TPIModelList<JiraUsersResponse> getAssignableUsers(String projectType) throws TPIException {
        return service.getAssignableJiraUsers(projectType);
    }

    /**
     * All users for the project, used for reporter and for other user-typed fields.
     */
    public static TPIModelList<JiraUsersResponse> getAllUsers(String projectType) throws TPIException {
        return service.getJiraAllUsers(projectType);
    }
    /**
     * Service desks that getIssueFields searches for the one whose project key matches.
     */
    public static TPIModelList<JiraServiceDesksResponse> getAllServiceDesks(String projectType) throws TPIException {
        return service.getServiceDesksList(projectType);
    }
    /**
     * Organizations of one service desk, looked up by the desk id that getIssueFields found.
     */
    public static TPIModelList<JiraOrganizationResponse> getOrganisations(String serviceDeskId) throws TPIException {
        return service.getOrganizationList(serviceDeskId);
    }

    /**
     * Task issues offered as choices for the parent field.
     */
    public static TPIModelList<JiraIssueResponse> getTaskIssues(String projectType) throws TPIException {
        return service.getTasktypeissues(projectType);
    }
    /**
     * Epic issues offered for the Epic Link field.
     */
    public static TPIModelList<JiraIssueResponse> getEpicIssues(String projectType) throws TPIException {
        return service.getEpictypeissue(projectType);
    }


    public String  getIssueFields(String issueType,String projectType) throws TPIException {
        // The field metadata is fetched before the try, so a TPIException from it reaches the
        // caller directly. The rest builds one JSON object per field with fieldId, name, required,
        // type and values, appends a Status entry, orders the list by type and returns it as a
        // string.
        TPIModelList<JiraIssueFields> jiraIssueFieldsList = getAllIssueFields(issueType,projectType);
        JSONArray returnArray = new JSONArray();
        JSONArray sortedJsonArray = new JSONArray();
        try{
            for (Iterator iterator =  jiraIssueFieldsList.iterator(); iterator.hasNext();)
            {
                TPIModelInterface jiraissueFields = (TPIModelInterface) iterator.next();
                JiraIssueFields jiraIssueFieldsObj = (JiraIssueFields)jiraissueFields;
                JSONObject fieldsTemp = new JSONObject();
                // processIssue sets summary and description from the alarm subject and message,
                // and parseDynamicFieldsToissueModel reads project key and issue type from their
                // own keys. These four fields are therefore left out of the form.
                if (jiraIssueFieldsObj.getFieldId().equals("project") || jiraIssueFieldsObj.getFieldId().equals("issuetype") || jiraIssueFieldsObj.getFieldId().equals("summary") || jiraIssueFieldsObj.getFieldId().equals("description"))
                {
                    continue;
                } else {
                    // Optional components, fixVersions and versions fields with an empty value
                    // list are dropped because nothing could be chosen. Required ones stay even
                    // when empty.
                    if (!jiraIssueFieldsObj.getRequired())
                    {
                        if(jiraIssueFieldsObj.getFieldId().equals("components") && (jiraIssueFieldsObj.getJiraArrayTypeValues().size()<=0))
                        {
                            continue;
                        }
                        else if (jiraIssueFieldsObj.getFieldId().equals("fixVersions") && (jiraIssueFieldsObj.getJiraArrayTypeValues().size()<=0))
                        {
                            continue;
                        }
                        else if (jiraIssueFieldsObj.getFieldId().equals("versions") && (jiraIssueFieldsObj.getJiraArrayTypeValues().size()<=0))
                        {
                            continue;
                        }
                    }
                    // The single timetracking field becomes two text entries, originalEstimate and
                    // remainingEstimate. These match the two keys that
                    // parseDynamicFieldsToissueModel collects into JiraIssueTimeTracking, and both
                    // copy the required flag and type of timetracking.
                    if (jiraIssueFieldsObj.getFieldId().equals("timetracking"))
                    {
                        fieldsTemp.put("fieldId","originalEstimate");
                        fieldsTemp.put("name","OriginalEstimate");
                        fieldsTemp.put("required",jiraIssueFieldsObj.getRequired());
                        fieldsTemp.put("type",jiraIssueFieldsObj.getFieldType());
                        fieldsTemp.put("values","");
                        returnArray.put(fieldsTemp);

                        fieldsTemp = new JSONObject();
                        fieldsTemp.put("fieldId","remainingEstimate");
                        fieldsTemp.put("name","RemainingEstimate");
                        fieldsTemp.put("required",jiraIssueFieldsObj.getRequired());
                        fieldsTemp.put("type",jiraIssueFieldsObj.getFieldType());
                        fieldsTemp.put("values","");
                        returnArray.put(fieldsTemp);

                    }
                    else
                    {
                        fieldsTemp.put("fieldId",jiraIssueFieldsObj.getFieldId());
                        fieldsTemp.put("name",jiraIssueFieldsObj.getFieldName());
                        fieldsTemp.put("required",jiraIssueFieldsObj.getRequired());
                        fieldsTemp.put("type",jiraIssueFieldsObj.getFieldType());
                        // items is sent only when present. It is also checked below to recognise
                        // arrays whose items are users.
                        if(jiraIssueFieldsObj.getFieldItems()!=null) {
                            fieldsTemp.put("items",jiraIssueFieldsObj.getFieldItems());
                        }

                        // Fields with a fixed value list take their choices from it. Each value
                        // keeps only its non-empty id, name, key and value, and any child values
                        // are nested under child.
                        if(jiraIssueFieldsObj.getJiraArrayTypeValues()!= null)
                        {
                            JSONArray arrayValues = new JSONArray();
                            // An empty list still yields an empty values array. A required
                            // components, fixVersions or versions field reaches this point after
                            // the filter above.
                            if (jiraIssueFieldsObj.getJiraArrayTypeValues().size()>0)
                            {
                                for (TPIModelInterface jiraArray : jiraIssueFieldsObj.getJiraArrayTypeValues())
                                {
                                    JSONObject valueObj = new JSONObject();
                                    JiraArrayModel jiraArrayModel = (JiraArrayModel)jiraArray;
                                    if(jiraArrayModel.getId()!= null && jiraArrayModel.getId().length()>0)
                                    {
                                        valueObj.put("id",jiraArrayModel.getId());
                                    }
                                    if(jiraArrayModel.getName()!= null && jiraArrayModel.getName().length()>0)
                                    {
                                        valueObj.put("name",jiraArrayModel.getName());
                                    }
                                    if(jiraArrayModel.getKey()!= null && jiraArrayModel.getKey().length()>0)
                                    {
                                        valueObj.put("key",jiraArrayModel.getKey());
                                    }
                                    if(jiraArrayModel.getValue()!= null && jiraArrayModel.getValue().length()>0)
                                    {
                                        valueObj.put("value",jiraArrayModel.getValue());
                                    }
                                    if(jiraArrayModel.getChildValues() != null && jiraArrayModel.getChildValues().size()>0)
                                    {
                                        JSONArray childValueArray = new JSONArray();
                                        for (TPIModelInterface jiraChildArray : jiraArrayModel.getChildValues())
                                        {
                                            JSONObject valueChildObj = new JSONObject();
                                            JiraArrayModel jiraChildArrayModel = (JiraArrayModel)jiraChildArray;
                                            if(jiraChildArrayModel.getId()!= null && jiraChildArrayModel.getId().length()>0)
                                            {
                                                valueChildObj.put("id",jiraChildArrayModel.getId());
                                            }
                                            if(jiraChildArrayModel.getName()!= null && jiraChildArrayModel.getName().length()>0)
                                            {
                                                valueChildObj.put("name",jiraChildArrayModel.getName());
                                            }
                                            if(jiraChildArrayModel.getKey()!= null && jiraChildArrayModel.getKey().length()>0)
                                            {
                                                valueChildObj.put("key",jiraChildArrayModel.getKey());
                                            }
                                            if(jiraChildArrayModel.getValue()!= null && jiraChildArrayModel.getValue().length()>0)
                                            {
                                                valueChildObj.put("value",jiraChildArrayModel.getValue());
                                            }
                                            childValueArray.put(valueChildObj);
                                        }
                                        valueObj.put("child",childValueArray);
                                    }
                                    arrayValues.put(valueObj);
                                }
                            }
                            fieldsTemp.put("values",arrayValues);
                        }
                        else if(jiraIssueFieldsObj.getFieldName().equalsIgnoreCase("Request participants") || (jiraIssueFieldsObj.getAutoCompleteURL() != null && jiraIssueFieldsObj.getAutoCompleteURL().length()>0))
                        {
                            // Request participants skips the autocomplete call. If none of the
                            // branches below applies, it is sent with no values key at all.
                            if(!jiraIssueFieldsObj.getFieldName().equalsIgnoreCase("Request participants"))
                            {
                                JiraAutoCompleteURLResponse jiraAutoCompleteURLResponse = service.getFieldsForAutoCompleteURL(jiraIssueFieldsObj.getAutoCompleteURL());
                                fieldsTemp.put("values", jiraAutoCompleteURLResponse.getValuesArray());
                            }

                            // assignee is limited to users assignable in the project, and this
                            // list replaces any autocomplete values.
                            if(jiraIssueFieldsObj.getFieldId().equals("assignee"))
                            {
                                TPIModelList<JiraUsersResponse> userResponse = getAssignableUsers(projectType);
                                JSONArray tosenduserarray = new JSONArray();
                                for (Iterator iterator1 =  userResponse.iterator(); iterator1.hasNext();)
                                {
                                    TPIModelInterface userObj = (TPIModelInterface) iterator1.next();
                                    JiraUsersResponse jiraUsersResponse = (JiraUsersResponse)userObj;
                                    JSONObject toAddObj = new JSONObject();
                                    toAddObj.put("key",jiraUsersResponse.getKey());
                                    toAddObj.put("name",jiraUsersResponse.getName());
                                    tosenduserarray.put(toAddObj);
                                }
                                fieldsTemp.put("values",tosenduserarray);
                            }
                            else if (jiraIssueFieldsObj.getFieldId().equals("reporter") || jiraIssueFieldsObj.getFieldType().equalsIgnoreCase("user") || (jiraIssueFieldsObj.getFieldType().equalsIgnoreCase("array") && jiraIssueFieldsObj.getFieldItems() != null  && jiraIssueFieldsObj.getFieldItems().equalsIgnoreCase("user")))
                            {
                                TPIModelList<JiraUsersResponse> userResponse = getAllUsers(projectType);
                                JSONArray tosenduserarray = new JSONArray();
                                for (Iterator iterator1 =  userResponse.iterator(); iterator1.hasNext();)
                                {
                                    TPIModelInterface userObj = (TPIModelInterface) iterator1.next();
                                    JiraUsersResponse jiraUsersResponse = (JiraUsersResponse)userObj;
                                    JSONObject toAddObj = new JSONObject();
                                    toAddObj.put("key",jiraUsersResponse.getKey());
                                    toAddObj.put("name",jiraUsersResponse.getName());
                                    tosenduserarray.put(toAddObj);
                                }
                                if (tosenduserarray.length()==0)
                                {
                                    continue;
                                }
                                fieldsTemp.put("values",tosenduserarray);
                            }
                            else if (jiraIssueFieldsObj.getFieldName().equalsIgnoreCase("Organizations"))
                            {
                                String serviceDeskId = null;
                                TPIModelList<JiraServiceDesksResponse> jiraServiceDeskList = getAllServiceDesks(projectType);
                                for (Iterator iterator1 =  jiraServiceDeskList.iterator(); iterator1.hasNext();)
                                {
                                    TPIModelInterface issueResponse = (TPIModelInterface) iterator1.next();
                                    JiraServiceDesksResponse serviceDeskResponseObj = (JiraServiceDesksResponse)issueResponse;
                                    if(serviceDeskResponseObj.getProjectKey().equalsIgnoreCase(projectType))
                                    {
                                        serviceDeskId = serviceDeskResponseObj.getServicedeskId();
                                        break;
                                    }

                                }
                                if (serviceDeskId == null)
                                {
                                    continue;
                                }
                                TPIModelList<JiraOrganizationResponse> jiraOrganizationList = getOrganisations(serviceDeskId);
                                JSONArray toSendOrg = new JSONArray();
                                if(jiraOrganizationList.size()>0)
                                {
                                    for (Iterator iterator1 =  jiraOrganizationList.iterator(); iterator1.hasNext();)
                                    {
                                        TPIModelInterface issueResponse = (TPIModelInterface) iterator1.next();
                                        JiraOrganizationResponse orgResponseObj = (JiraOrganizationResponse)issueResponse;
                                        JSONObject toaddobj = new JSONObject();
                                        toaddobj.put("id",orgResponseObj.getId());
                                        toaddobj.put("name",orgResponseObj.getName());
                                        toSendOrg.put(toaddobj);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                fieldsTemp.put("values",toSendOrg);
                            }

                        }
                        else
                        {
                            // parent offers the project's task issues. The issue key is sent as
                            // both key and id, so the chosen value is a key, which
                            // parseDynamicFieldsToissueModel stores as the parent key.
                            if (jiraIssueFieldsObj.getFieldId().equals("parent"))
                            {
                                TPIModelList<JiraIssueResponse> jiraIssueResponseTPIModelList = getTaskIssues(projectType);
                                JSONArray tosendTaskissue = new JSONArray();
                                for (Iterator iterator1 =  jiraIssueResponseTPIModelList.iterator(); iterator1.hasNext();)
                                {
                                    TPIModelInterface issueResponse = (TPIModelInterface) iterator1.next();
                                    JiraIssueResponse issueResponseObj = (JiraIssueResponse)issueResponse;
                                    JSONObject toAddObj = new JSONObject();
                                    toAddObj.put("key",issueResponseObj.getKey());
                                    toAddObj.put("id",issueResponseObj.getKey());
                                    tosendTaskissue.put(toAddObj);
                                }
                                // An empty list becomes one placeholder entry with an empty id and
                                // the key No Values To Display, so the values array is never
                                // empty.
                                if(tosendTaskissue.length()==0)
                                {
                                    JSONObject toAddObj = new JSONObject();
                                    toAddObj.put("id","");
                                    toAddObj.put("key","No Values To Display");
                                    tosendTaskissue.put(toAddObj);
                                }
                                fieldsTemp.put("values",tosendTaskissue);
                            }
                            else if (jiraIssueFieldsObj.getFieldName().equalsIgnoreCase("Epic Link"))
                            {
                                if(issueType.equalsIgnoreCase("Epic"))
                                {
                                    continue;
                                }
                                TPIModelList<JiraIssueResponse> jiraIssueResponseTPIModelList = getEpicIssues(projectType);
                                JSONArray tosendepicissue = new JSONArray();
                                for (Iterator iterator1 =  jiraIssueResponseTPIModelList.iterator(); iterator1.hasNext();)
                                {
                                    TPIModelInterface issueResponse = (TPIModelInterface) iterator1.next();
                                    JiraIssueResponse issueResponseObj = (JiraIssueResponse)issueResponse;
                                    JSONObject toAddObj = new JSONObject();
                                    toAddObj.put("key",issueResponseObj.getKey());
                                    toAddObj.put("id",issueResponseObj.getKey());
                                    tosendepicissue.put(toAddObj);
                                }
                                if(tosendepicissue.length()==0)
                                {
                                    JSONObject toAddObj = new JSONObject();
                                    toAddObj.put("id","");
                                    toAddObj.put("key","No Values To Display");
                                    tosendepicissue.put(toAddObj);
                                }
                                fieldsTemp.put("values",tosendepicissue);
                            }
                            else
                            {
                                // Any other field without predefined values is sent as free input
                                // with an empty values string.
                                fieldsTemp.put("values","");
                            }

                        }
                        // Fields that hit a continue above never reach this line, so they are
                        // missing from the result.
                        returnArray.put(fieldsTemp);
                    }
                }
            }


            //Add Status values to return array
            JSONObject statusField = new JSONObject();
            TPIModelList<JiraAllStatusesResponse> statusesResponse = new TPIModelList<>();
            // Statuses come per project and are filtered to the entry whose issue name matches
            // issueType, ignoring case. These become the choices for the status that closes the
            // issue.
            statusesResponse = getStatuses(projectType);
            JSONArray statusArray = new JSONArray();
            for (Iterator iterator =  statusesResponse.iterator(); iterator.hasNext();)
            {
                TPIModelInterface obj = (TPIModelInterface) iterator.next();
                JiraAllStatusesResponse allStatusesResponse = (JiraAllStatusesResponse)obj;

                if(allStatusesResponse.getIssueName().equalsIgnoreCase(issueType)) {
                    for (TPIModelInterface statusObj : allStatusesResponse.getStatusDetails()) {
                        JiraStatusResponse statusResponse = (JiraStatusResponse) statusObj;
                        JSONObject statusToSendObj = new JSONObject();
                        // Status ids are converted to strings with String.valueOf, and the status
                        // name is sent under key.
                        statusToSendObj.put("id", String.valueOf(statusResponse.getStatusId()));
                        statusToSendObj.put("key", statusResponse.getStatusName());
                        statusArray.put(statusToSendObj);
                    }
                }
            }
            // This entry is added on every successful call and is always required. Because its
            // type is status, parseDynamicFieldsToissueModel skips it, so the chosen close status
            // never becomes an issue field.
            statusField.put("fieldId","Status");
            statusField.put("name","Status To Close Issue");
            statusField.put("required",true);
            statusField.put("type","status");
            statusField.put("values",statusArray);
            returnArray.put(statusField);


            //Sort the fields by type, then add them to the final array in reverse order
            List<JSONObject> jsonValues = new ArrayList<JSONObject>();
            for (int i = 0; i < returnArray.length(); i++) {
                jsonValues.add(returnArray.getJSONObject(i));
            }
            // Collections.sort is stable and orders by the type string ascending. Reading the list
            // backwards gives descending type order: types user, status, string and array come out
            // as user, string, status, array. Fields with the same type come out in the reverse of
            // their build order.
            Collections.sort( jsonValues, new Comparator<JSONObject>() {
                private  final String KEY_NAME = "type";

                @Override
                public int compare(JSONObject jsonArray, JSONObject jsonArray2) {
                    String valA = new String();
                    String valB  = new String();

                    try {
                        // A field whose type is missing or is not a string makes the comparator
                        // throw, and the call then ends with gen_err.
                        valA = (String)jsonArray.get(KEY_NAME);
                        valB = (String)jsonArray2.get(KEY_NAME);
                    }
                    catch (JSONException e) {
                        throw e;
                    }
                    return valA.compareTo(valB);
                }
            });
            // returnArray length equals the list size because every element was copied into
            // jsonValues.
            for (int i = returnArray.length()-1; i>=0; i--)
            {
                sortedJsonArray.put(jsonValues.get(i));
            }
        } catch (TPIException tpiexe) {
            throw tpiexe;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.JIRA_ERROR_CODES.get("gen_err"), 7070);
        }
        // Returned as a JSON string, unlike the JSONArray results of getAllProjectsList and
        // getAllIssueTypes.
        return sortedJsonArray.toString();
    }

    public static JiraIssue parseDynamicFieldsToissueModel(JiraIssue jiracreateIssue,HashMap<String,String> dynamicField) throws TPIException {

        try {
            JiraIssueTimeTracking timeTracking = new JiraIssueTimeTracking();
            TPIModelList<JiraIssueCustomFields> customFieldsTPIModelList = new TPIModelList<>();
            // Each map key has the form selector_fieldKey, and each value is a JSON string holding
            // type and value. The text before the first underscore selects the member (id, name,
            // key, value or NoKey) that receives the value, and the rest is the field key. For
            // example, value_customfield_7 splits into value and customfield_7.
            for (Map.Entry<String, String> set : dynamicField.entrySet()) {
                JSONObject valueObj = new JSONObject(set.getValue());
                // A key with no underscore keeps its whole text here, but the next substring call
                // then throws, and the call ends with gen_err.
                String keyAlone = set.getKey().substring(set.getKey().indexOf("_") + 1);
                String keyORvalueORnameORid = set.getKey().substring(0, set.getKey().indexOf("_"));
                String type = valueObj.getString("type");
                // String.valueOf turns a JSON null into the text null and a JSON array into its
                // text, such as [], which the skip test below relies on.
                String valueAlone = (String.valueOf(valueObj.get("value")));

                // Status entries and empty inputs (empty text, a quoted empty string, null or an
                // empty array) are skipped, so an untouched form field sets nothing on the issue.
                if (type.equalsIgnoreCase("status") || (valueAlone == null || valueAlone.isEmpty() || valueAlone.equals("\"\"") || valueAlone.equals("null") || valueAlone.equals("[]"))) {
                    continue;
                }
                // Standard fields are matched by field key, ignoring case, and set directly on the
                // issue. Their selector prefix is not used.
                if (keyAlone.equalsIgnoreCase("projectkey")) {
                    JiraIssueProject projectkey = new JiraIssueProject();
                    projectkey.setKey(valueAlone);
                    jiracreateIssue.setProjectKey(projectkey);
                } else if (keyAlone.equalsIgnoreCase("issuetype")) {
                    JiraIssueIssueType issueType = new JiraIssueIssueType();
                    issueType.setName(valueAlone);
                    jiracreateIssue.setIssueType(issueType);
                } else if (keyAlone.equalsIgnoreCase("reporter")) {
                    JiraIssueReporter reporter = new JiraIssueReporter();
                    reporter.setName(valueAlone);
                    jiracreateIssue.setReporter(reporter);
                } else if (keyAlone.equalsIgnoreCase("parent")) {
                    JiraIssueParent parent = new JiraIssueParent();
                    parent.setKey(valueAlone);
                    jiracreateIssue.setParent(parent);
                } else if (keyAlone.equalsIgnoreCase("originalEstimate")) {
                    timeTracking.setOriginalEstimate(valueAlone);
                } else if (keyAlone.equalsIgnoreCase("remainingEstimate")) {
                    timeTracking.setRemainingEstimate(valueAlone);
                } else if (keyAlone.equalsIgnoreCase("labels")) {
                    JiraIssueLabels labels = new JiraIssueLabels();
                    JSONArray array = new JSONArray();
                    String[] values = valueAlone.split(",");
                    for (String seperateValue : values) {
                        array.put(seperateValue);
                    }
                    labels.setLabels(array);
                    jiracreateIssue.setLabels(labels);
                } else if (keyAlone.equalsIgnoreCase("customfield_10002")) {
                    JiraIssueOrganization jiraOrgObj = new JiraIssueOrganization();
                    JSONArray jiraOrgArray = new JSONArray();
                    String tempArray = valueAlone.substring(1, valueAlone.length() - 1);
                    String[] values = tempArray.split(",");
                    for (String seperateValue : values) {
                        String tempValue = seperateValue.substring(1, seperateValue.length() - 1);
                        jiraOrgArray.put(Long.valueOf(tempValue));
                    }
                    jiraOrgObj.setOrganizationArray(jiraOrgArray);
                    jiracreateIssue.setOrganization(jiraOrgObj);
                } else if (keyAlone.equalsIgnoreCase("duedate")) {
                    jiracreateIssue.setDuedate(valueAlone);
                } else if (keyAlone.equalsIgnoreCase("assignee")) {
                    JiraIssueAssignee assignee = new JiraIssueAssignee();
                    assignee.setName(valueAlone);
                    jiracreateIssue.setAssignee(assignee);
                } else if (keyAlone.equalsIgnoreCase("priority")) {
                    JiraIssuePriority priority = new JiraIssuePriority();
                    priority.setName(valueAlone);
                    jiracreateIssue.setPriority(priority);
                } else if (valueObj.getString("type").equalsIgnoreCase("string") || valueObj.getString("type").equalsIgnoreCase("date") || valueObj.getString("type").equalsIgnoreCase("datetime")) {
                    JiraIssueCustomFields customField = new JiraIssueCustomFields();
                    customField.setFieldName(keyAlone);
                    customField.setFieldType("String");
                    customField.setStringValue(valueAlone);
                    customFieldsTPIModelList.add(customField);
                } else if (valueObj.getString("type").equalsIgnoreCase("array") && keyORvalueORnameORid.equalsIgnoreCase("NoKey")) {
                    JiraIssueCustomFields customField = new JiraIssueCustomFields();
                    customField.setFieldName(keyAlone);
                    customField.setFieldType("array-without-keys");
                    JiraIssueLabels labelsField = new JiraIssueLabels();
                    JSONArray array = new JSONArray();
                    String[] values = valueAlone.split(",");
                    for (String seperateValue : values) {
                        array.put(seperateValue);
                    }
                    customField.setStringValue(array.toString());
                    customFieldsTPIModelList.add(customField);
                } else if (valueObj.getString("type").equalsIgnoreCase("number")) {
                    JiraIssueCustomFields customField = new JiraIssueCustomFields();
                    customField.setFieldName(keyAlone);
                    customField.setFieldType("number");
                    customField.setStringValue(valueAlone);
                    customFieldsTPIModelList.add(customField);
                } else if (valueObj.getString("type").equalsIgnoreCase("option-with-child")) {
                    JiraIssueCustomFields customField = new JiraIssueCustomFields();
                    customField.setFieldName(keyAlone);
                    customField.setFieldType("option-with-child");
                    // The value is itself a JSON object that holds the parent under the selector
                    // name and the child under childValue. With selector id,
                    // {"id":"10","childValue":"11"} gives a parent with id 10 and a child with id
                    // 11.
                    JSONObject parentChildObj = new JSONObject(valueAlone);
                    JiraArrayModel parentValue = new JiraArrayModel();
                    // Only the member named by the selector is read. A selector other than id,
                    // name, key or value sets nothing, and the field is then not added at all.
                    if (keyORvalueORnameORid.equalsIgnoreCase("id") && parentChildObj.get("id") != null && String.valueOf(parentChildObj.get("id")).trim() != "" && String.valueOf(parentChildObj.get("id")).trim() != "null") {
                        parentValue.setId(parentChildObj.getString("id"));
                    } else if (keyORvalueORnameORid.equalsIgnoreCase("name") && parentChildObj.get("name") != null && String.valueOf(parentChildObj.get("name")).trim() != "" && String.valueOf(parentChildObj.get("name")).trim() != "null") {
                        parentValue.setName(parentChildObj.getString("name"));
                    } else if (keyORvalueORnameORid.equalsIgnoreCase("key") && parentChildObj.get("key") != null && String.valueOf(parentChildObj.get("key")).trim() != "" && String.valueOf(parentChildObj.get("key")).trim() != "null") {
                        parentValue.setKey(parentChildObj.getString("key"));
                    } else if (keyORvalueORnameORid.equalsIgnoreCase("value") && parentChildObj.get("value") != null && String.valueOf(parentChildObj.get("value")).trim() != "" && String.valueOf(parentChildObj.get("value")).trim() != "null") {
                        parentValue.setValue(parentChildObj.getString("value"));
                    }
                    // A child value is attached, and the field is added, only when the parent was
                    // set through one of the id, name, key or value selectors.
                    if ((parentValue.getValue() != null && parentValue.getValue() != "null" && parentValue.getValue() != "") || parentValue.getId() != null || parentValue.getName() != null || parentValue.getKey() != null) {
                        // The child is read through the same selector as the parent, so parent and
                        // child are always identified the same way.
                        JiraArrayModel childValue = new JiraArrayModel();
                        if (keyORvalueORnameORid.equalsIgnoreCase("id") && parentChildObj.get("childValue") != null && String.valueOf(parentChildObj.get("childValue")).trim() != "" && String.valueOf(parentChildObj.get("childValue")).trim() != "null") {
                            childValue.setId(parentChildObj.getString("childValue"));
                        } else if (keyORvalueORnameORid.equalsIgnoreCase("name") && parentChildObj.get("childValue") != null && String.valueOf(parentChildObj.get("childValue")).trim() != "" && String.valueOf(parentChildObj.get("childValue")).trim() != "null") {
                            childValue.setName(parentChildObj.getString("childValue"));
                        } else if (keyORvalueORnameORid.equalsIgnoreCase("key") && parentChildObj.get("childValue") != null && String.valueOf(parentChildObj.get("childValue")).trim() != "" && String.valueOf(parentChildObj.get("childValue")).trim() != "null") {
                            childValue.setKey(parentChildObj.getString("childValue"));
                        } else if (keyORvalueORnameORid.equalsIgnoreCase("value") && parentChildObj.get("childValue") != null && String.valueOf(parentChildObj.get("childValue")).trim() != "" && String.valueOf(parentChildObj.get("childValue")).trim() != "null") {
                            childValue.setValue(parentChildObj.getString("childValue"));
                        }

                        // childValue is never null at this point. The member filled by the
                        // selector decides whether the child is attached.
                        if ((childValue != null) && (((childValue.getValue() != null) && (!(childValue.getValue().equalsIgnoreCase("null"))) && (childValue.getValue().trim() != ""))
                                || (childValue.getId() != null && !childValue.getId().equalsIgnoreCase("null"))
                                || (childValue.getName() != null && !childValue.getName().equalsIgnoreCase("null"))
                                || (childValue.getKey() != null && !childValue.getKey().equalsIgnoreCase("null")))) {
                            parentValue.setChildValue(childValue);
                        }
                        customField.setOtherTypeValue(parentValue);
                        customFieldsTPIModelList.add(customField);
                    }
                } else if (valueObj.getString("type").equalsIgnoreCase("array")) {
                    JiraIssueCustomFields customField = new JiraIssueCustomFields();
                    customField.setFieldName(keyAlone);
                    customField.setFieldType("Array");
                    TPIModelList<JiraArrayModel> arrayModelTPIModelList = new TPIModelList<JiraArrayModel>();
                    String tempArray = valueAlone.substring(1, valueAlone.length() - 1);
                    String[] stringarray = tempArray.split(",");
                    for (String quotedItem : stringarray) {
                        JiraArrayModel jiraArrayModel = new JiraArrayModel();
                        if (keyORvalueORnameORid.equalsIgnoreCase("id")) {
                            jiraArrayModel.setId(quotedItem.substring(1, quotedItem.length() - 1));
                        } else if (keyORvalueORnameORid.equalsIgnoreCase("name")) {
                            jiraArrayModel.setName(quotedItem.substring(1, quotedItem.length() - 1));
                        } else if (keyORvalueORnameORid.equalsIgnoreCase("key")) {
                            jiraArrayModel.setKey(quotedItem.substring(1, quotedItem.length() - 1));
                        } else if (keyORvalueORnameORid.equalsIgnoreCase("value")) {
                            jiraArrayModel.setValue(quotedItem.substring(1, quotedItem.length() - 1));

                        }
                        arrayModelTPIModelList.add(jiraArrayModel);
                    }
                    customField.setArrayValue(arrayModelTPIModelList);
                    customFieldsTPIModelList.add(customField);
                } else if (valueObj.getString("type").equalsIgnoreCase("option")) {
                    JiraIssueCustomFields customField = new JiraIssueCustomFields();
                    customField.setFieldName(keyAlone);
                    customField.setFieldType(valueObj.getString("type"));
                    JiraArrayModel arrayModel = new JiraArrayModel();
                    if (keyORvalueORnameORid.equalsIgnoreCase("id")) {
                        arrayModel.setId(valueAlone);
                    } else if (keyORvalueORnameORid.equalsIgnoreCase("name")) {
                        arrayModel.setName(valueAlone);
                    } else if (keyORvalueORnameORid.equalsIgnoreCase("key")) {
                        arrayModel.setKey(valueAlone);
                    } else if (keyORvalueORnameORid.equalsIgnoreCase("value")) {
                        arrayModel.setValue(valueAlone);
                    }
                    customField.setOtherTypeValue(arrayModel);
                    customFieldsTPIModelList.add(customField);
                } else {
                    JiraIssueCustomFields customField = new JiraIssueCustomFields();
                    customField.setFieldName(keyAlone);
                    customField.setFieldType(valueObj.getString("type"));
                    JiraArrayModel arrayModel = new JiraArrayModel();
                    if (keyORvalueORnameORid.equalsIgnoreCase("id")) {
                        arrayModel.setId(valueAlone);
                    } else if (keyORvalueORnameORid.equalsIgnoreCase("name")) {
                        arrayModel.setName(valueAlone);
                    } else if (keyORvalueORnameORid.equalsIgnoreCase("key")) {
                        arrayModel.setKey(valueAlone);
                    } else if (keyORvalueORnameORid.equalsIgnoreCase("value")) {
                        arrayModel.setValue(valueAlone);
                    }
                    customField.setOtherTypeValue(arrayModel);
                    customFieldsTPIModelList.add(customField);
                }
            }
            // Time tracking is attached only when an estimate was supplied and is not a quoted
            // empty string. Custom fields are set only when at least one was collected, so the
            // model's custom fields are left unset otherwise.
            if ((timeTracking.getRemainingEstimate() != null && !timeTracking.getRemainingEstimate().equalsIgnoreCase("\"\"")) || (timeTracking.getOriginalEstimate() != null && !timeTracking.getOriginalEstimate().equalsIgnoreCase("\"\""))) {
                jiracreateIssue.setTimeTracking(timeTracking);
            }
            if (customFieldsTPIModelList.size() > 0) {
                jiracreateIssue.setCustomFields(customFieldsTPIModelList);
            }
            return jiracreateIssue;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.JIRA_ERROR_CODES.get("gen_err"), 7070);
        }
    }
    public static JiraIssueResponse createJiraIssue(Boolean isDeletedInJiraOrDontAddInDB,JiraIssue jiraIssue,String profileID)throws TPIException
    {
        // createIssue is called in every case. The new issue is recorded through addIssueDetails
        // only when the flag is false and a profile id is given. processIssue passes true when it
        // will repoint an existing record with updateIssueId instead.
        JiraIssueResponse jiraIssueResponse = service.createIssue(jiraIssue);
        if(!isDeletedInJiraOrDontAddInDB && profileID!=null)
        {
            addIssueDetails(jiraIssue,jiraIssueResponse,profileID);
        }
        return jiraIssueResponse;
    }

    public static Boolean getJiraIssueDetails(String issueKey) throws TPIException
    {
        // An issue counts as present when the service response carries an id. processIssue relies
        // on this to tell a stored issue id that no longer matches a Jira issue from one that
        // still exists.
        JiraIssueResponse jiraIssueResponse = service.getJiraIssue(issueKey);
        if(jiraIssueResponse.getId()!=null)
        {
        return true;
        }
        return false;
    }

    public static String getHostNameorIP() {
        // Resolves the local host name to an address and returns its canonical name, falling back
        // to the plain address text. Any lookup failure is printed and null is returned.
        try {
            InetAddress addr = InetAddress.getByName(InetAddress.getLocalHost().getHostName());
            String hostnameCanonical = addr.getCanonicalHostName();
            if(hostnameCanonical!=null)
                return hostnameCanonical;
            else
                return InetAddress.getLocalHost().getHostAddress();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    public static String checkForAvailableinDB(String profileID,String entity,String time)throws DataAccessException{

        // Returns the value that processIssue uses as the issue id for this profile, alarm entity
        // and create time. processIssue treats null as no issue yet.
        return JiraDao.checkForAvailableinDB(profileID,entity,time);


    }
    public static Long getCloseTimeFromDB(String profileID,String entity,String time)throws DataAccessException
    {
        // Close time recorded for the same profile, entity and create time. processIssue treats
        // null or 0 as not closed, and otherwise measures elapsed days from it in milliseconds.
        return JiraDao.getCloseTime(profileID,entity,time);

    }
    public static Long getCloseStatusFromDB(String profileID)throws DataAccessException
    {
        // Status id that the profile treats as closing. It is compared with issue status ids in
        // processIssue and with transition target ids in setSeverity.
        return JiraDao.getCloseStatus(profileID);

    }
    public static JiracommentResponse addComment(JiraComment jiraComment,String profileID,Long closingStatus)throws TPIException {
        // The comment is posted first, so it remains even if the status steps below fail.
        JiracommentResponse jiracommentResponse = service.addComment(jiraComment);
        try{
            JiraStatusResponse issueCurrentStatus = getStatus(jiraComment.getIssueid());
            // The closingStatus passed by the caller drives this check, while setSeverity reads
            // the profile's close status from the database again.
            Long closeStatus = closingStatus;
            // For a clear alarm, the issue is moved toward the closing status unless it is already
            // there. For any other severity, setSeverity is called only when the current status
            // category id is 3, and it then picks a to-do, intermediate or first transition.
            if(jiraComment.getAlarmSeverity().equalsIgnoreCase("clear"))
            {
                if(!issueCurrentStatus.getStatusId().equals(closeStatus)) {
                    setSeverity(jiraComment,profileID);
                }
            }else
            {
                if(issueCurrentStatus.getStatusCategory_id() == 3L)
                {
                    setSeverity(jiraComment,profileID);
                }

            }

        return jiracommentResponse;
        }catch (TPIException e)
        {
            throw e;
        }catch (Exception e)
        {
            throw new TPIException((String) TPIConstants.JIRA_ERROR_CODES.get("gen_err"), 7070);
        }
    }

    public static JiraStatusResponse getStatus(Long issueId)throws TPIException
    {

        // Current status of one issue, carrying both the status id and the category id that
        // addComment checks.
        return service.getIssueStatus(issueId);

    }

    public static TPIModelList<JiraTransitionsResponse> getTransitions(JiraComment jiraComment)throws TPIException
    {

       // Transitions the issue can take now, each with its transition id, target status id and
       // category id.
       return service.getTransitionsList(jiraComment);


    }
    public static String setSeverity(JiraComment jiraCommentModel,String profileID)throws TPIException
    {

        try{
            Long closeStatus = getCloseStatusFromDB(profileID);
            Long todo = null;
            Long done = null;
            Long inprogress = null;
            Long initailId = null;
            String response;
            int flag = 0;
            int doneFlag = 0;
            TPIModelList<JiraTransitionsResponse> jiraTransitionsResponseTPIModelList = getTransitions(jiraCommentModel);
            for (Iterator iterator =  jiraTransitionsResponseTPIModelList.iterator(); iterator.hasNext();)
            {
                TPIModelInterface jiraTransitions = (TPIModelInterface) iterator.next();
                JiraTransitionsResponse jiraTransitionsResponse = (JiraTransitionsResponse)jiraTransitions;
                // flag is 0 only on the first pass, so initailId holds the first transition in the
                // list, or stays null when the list is empty.
                if(flag==0)
                {
                    initailId = jiraTransitionsResponse.getTransitionID();
                }
                if(jiraTransitionsResponse.getStatusCategory_id().equals(JiraConstants.STATUSCATEGORYID_FOR_NEW))
                {
                    todo = jiraTransitionsResponse.getTransitionID();
                }
                if(jiraTransitionsResponse.getStatusID().equals(closeStatus))
                {
                    done = jiraTransitionsResponse.getTransitionID();
                }
                if(jiraTransitionsResponse.getStatusCategory_id().equals(JiraConstants.STATUSCATEGORYID_FOR_INTERMEDIATE))
                {
                    inprogress = jiraTransitionsResponse.getTransitionID();
                }
                if(todo!=null && done!=null && inprogress!=null)
                {
                    break;
                }
                flag++;
            }
            JiraTransitionsResponse jiraTransitionsResponse = new JiraTransitionsResponse();

            // A clear alarm must reach the closing status. If no available transition leads there,
            // the reason is logged and an error is thrown instead of picking another transition.
            if(jiraCommentModel.getAlarmSeverity().equalsIgnoreCase("clear"))
            {
                if(done==null)
                {
                    service.getTpilogout().log(Level.INFO, "jira :: SELECTED STATUS VALUE FOR CLOSE ISSUE IN JIRA IS NOT POSSIBLE FOR TRANSITION , ISSUE ID : " + jiraCommentModel.getIssueid());
                    throw new TPIException((String) TPIConstants.JIRA_ERROR_CODES.get("set_status_failed"), 7070);
                }
                else
                {
                    jiraTransitionsResponse.setTransitionID(done);
                }

            }else
            {
                // Other severities prefer a transition into the new category, then one into the
                // intermediate category, and fall back to the first listed transition. When only
                // an intermediate transition B and others exist, B is used.
                if(todo == null && inprogress == null)
                {
                    jiraTransitionsResponse.setTransitionID(initailId);
                }else if (todo==null)
                {
                    jiraTransitionsResponse.setTransitionID(inprogress);
                }else
                {
                    jiraTransitionsResponse.setTransitionID(todo);
                }

            }
            // Only the transition id is filled in. The service applies it to the issue named in
            // the comment model, and its response text is returned.
            response = service.setIssueSeverity(jiraTransitionsResponse,jiraCommentModel);

            return response;
        }catch (Exception e)
        {
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.JIRA_ERROR_CODES.get("gen_err"), 7070);
        }

    }

    public static void processIssue(String profileID,HashMap<String,String> dynamicFields,HashMap<String,String> customProps,String subj,String msg,Properties alertProps)throws Exception{

        try {


            // The alarm is identified by profile, entity and createTime, and the stored issue id
            // and close time for it are read first.
            String issueID = checkForAvailableinDB(profileID,alertProps.getProperty("entity"),alertProps.getProperty("createTime"));
            Long closeTime = getCloseTimeFromDB(profileID, alertProps.getProperty("entity"), alertProps.getProperty("createTime"));
            Boolean isPresentInJira = getJiraIssueDetails(issueID);
            Long daysDiff = 0L;
            JiraStatusResponse currentIssueStatus = new JiraStatusResponse();
            // The current status is fetched only for a stored issue that still exists. Otherwise
            // it stays an empty JiraStatusResponse.
            if(issueID != null && isPresentInJira)
            {
                currentIssueStatus = getStatus(Long.valueOf(issueID));
            }

            Long closeStatus = getCloseStatusFromDB(profileID);
            if(closeTime!=null && closeTime!=0L)
            {
                // daysDiff is the whole number of days between this alarm's modTime and the
                // recorded close time, both in milliseconds, truncated. 259200000 ms apart gives
                // 3, and 47 hours apart gives 1.
                daysDiff = (Long.valueOf(alertProps.getProperty("modTime"))-Long.valueOf(closeTime))/(1000L*60L*60L*24L);
            }
            // No stored issue: a new issue is built from the form fields, the custom properties,
            // the subject as summary and the message as description, then created and recorded for
            // this alarm.
            if (issueID == null)
            {
                Boolean isDeletedInJiraOrDontAddInDB = false;
                JiraIssue jiracreateIssue = new JiraIssue();
                jiracreateIssue = parseDynamicFieldsToissueModel(jiracreateIssue, dynamicFields);
                jiracreateIssue.setCustomProperties(customProps);
                jiracreateIssue.setSummary(subj);
                jiracreateIssue.setDescription(msg);
                createJiraIssue(isDeletedInJiraOrDontAddInDB, jiracreateIssue, profileID);
            }
            else if(issueID!= null && !isPresentInJira)
            {
                Boolean isDeletedInJiraOrDontAddInDB = true;
                JiraIssue jiracreateIssue = new JiraIssue();
                jiracreateIssue = parseDynamicFieldsToissueModel(jiracreateIssue, dynamicFields);
                jiracreateIssue.setCustomProperties(customProps);
                jiracreateIssue.setSummary(subj);
                jiracreateIssue.setDescription(msg);
                JiraIssueResponse jiraIssueResponse = createJiraIssue(isDeletedInJiraOrDontAddInDB, jiracreateIssue, profileID);
                String newID = jiraIssueResponse.getId();
                getInstance().updateIssueId(newID,alertProps.getProperty("createTime"),alertProps.getProperty("entity"),profileID);
                JiraComment jiraCommentModel = new JiraComment();
                jiraCommentModel.setIssueid(Long.valueOf(newID));
                jiraCommentModel.setAlarmSeverity(alertProps.getProperty("stringseverity"));
                jiraCommentModel.setDescription(msg);
                addComment(jiraCommentModel, profileID, closeStatus);
                // After a clear, the record is removed when reopening is off. When reopening is
                // on, the record is stamped with modTime as its close time, which the close-time
                // branch below measures against.
                if (alertProps.getProperty("stringseverity").equalsIgnoreCase("Clear") && service.getSettings().getTPIPropWithKey("reopenIssueJiraOP").getValue().equalsIgnoreCase("false")) {
                    getInstance().deleteIssueDetailsInDB(Long.valueOf(newID));
                }else if (alertProps.getProperty("stringseverity").equalsIgnoreCase("Clear") && service.getSettings().getTPIPropWithKey("reopenIssueJiraOP").getValue().equalsIgnoreCase("true")) {
                    getInstance().updateCloseTimeinDB(newID, alertProps.getProperty("createTime"), alertProps.getProperty("entity"), alertProps.getProperty("modTime"), profileID);
                }

            }
            else if(closeTime!=null && closeTime!=0L)
            {
                if((getInstance().getService().getSettings().getTPIPropWithKey("reopenIssueJiraOP").getValue().equalsIgnoreCase("true")) && (daysDiff<Long.parseLong(getInstance().getService().getSettings().getTPIPropWithKey("reopenDaysJiraOP").getValue())))
                {
                    JiraComment jiraCommentModel = new JiraComment();
                    jiraCommentModel.setIssueid(Long.valueOf(issueID));
                    jiraCommentModel.setAlarmSeverity(alertProps.getProperty("stringseverity"));
                    jiraCommentModel.setDescription(msg);
                    addComment(jiraCommentModel, profileID, closeStatus);
                    getInstance().updateCloseTimeinDB(issueID, alertProps.getProperty("createTime"), alertProps.getProperty("entity"), null, profileID);

                }
                else
                {
                     Boolean isDeletedInJiraOrDontAddInDB = false;
                        JiraIssue jiracreateIssue = new JiraIssue();
                        jiracreateIssue = parseDynamicFieldsToissueModel(jiracreateIssue, dynamicFields);
                        jiracreateIssue.setCustomProperties(customProps);
                        jiracreateIssue.setSummary(subj);
                        jiracreateIssue.setDescription(msg);
                        JiraIssueResponse jiraIssueResponse = createJiraIssue(isDeletedInJiraOrDontAddInDB, jiracreateIssue, profileID);
                       getInstance().deleteIssueDetailsInDB(Long.valueOf(issueID));
                }

            }
            else
            {

                // Otherwise the stored issue exists with no close time. A non-clear alarm on an
                // issue already at the closing status, with reopening off, gets a fresh recorded
                // issue that replaces the old record, and issueID switches so the comment below
                // targets the new issue.
                if (!alertProps.getProperty("stringseverity").equalsIgnoreCase("Clear") && currentIssueStatus.getStatusId().equals(closeStatus) && service.getSettings().getTPIPropWithKey("reopenIssueJiraOP").getValue().equalsIgnoreCase("false"))
                {
                     Boolean isDeletedInJiraOrDontAddInDB = false;
                    JiraIssue jiracreateIssue = new JiraIssue();
                    jiracreateIssue = parseDynamicFieldsToissueModel(jiracreateIssue, dynamicFields);
                    jiracreateIssue.setCustomProperties(customProps);
                    jiracreateIssue.setSummary(subj);
                    jiracreateIssue.setDescription(msg);
                    JiraIssueResponse jiraIssueResponse = createJiraIssue(isDeletedInJiraOrDontAddInDB, jiracreateIssue, profileID);
                    getInstance().deleteIssueDetailsInDB(Long.valueOf(issueID));
                    issueID = jiraIssueResponse.getId();
                }
                // Every alarm in this branch is then commented, and addComment may move the
                // issue's status.
                JiraComment jiraCommentModel = new JiraComment();
                jiraCommentModel.setIssueid(Long.valueOf(issueID));
                jiraCommentModel.setAlarmSeverity(alertProps.getProperty("stringseverity"));
                jiraCommentModel.setDescription(msg);
                addComment(jiraCommentModel, profileID, closeStatus);

                // Clear alarms either end tracking or stamp the close time, as in the branch for a
                // missing issue.
                if (alertProps.getProperty("stringseverity").equalsIgnoreCase("Clear") && service.getSettings().getTPIPropWithKey("reopenIssueJiraOP").getValue().equalsIgnoreCase("false")) {
                    getInstance().deleteIssueDetailsInDB(jiraCommentModel.getIssueid());
                }
                else if (alertProps.getProperty("stringseverity").equalsIgnoreCase("Clear") && service.getSettings().getTPIPropWithKey("reopenIssueJiraOP").getValue().equalsIgnoreCase("true")) {
                    getInstance().updateCloseTimeinDB(issueID, alertProps.getProperty("createTime"), alertProps.getProperty("entity"), alertProps.getProperty("modTime"), profileID);
                }
            }
        } catch (TPIException tpiexe) {
            // Failures are logged to the notification log with the entity before they propagate. A
            // TPIException keeps its code, and other exceptions become gen_err.
            notificationLogs.log("Jira Service Desk : Issue : Unable to process the notification for the alarm entity "+ alertProps.getProperty("entity"), 1);
            throw tpiexe;
        } catch (Exception e) {
            notificationLogs.log("Jira Service Desk : Issue : Unable to process the notification for the alarm entity "+ alertProps.getProperty("entity"), 1);
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.JIRA_ERROR_CODES.get("gen_err"), 7070);
        }
        // The success line is written only when no exception occurred above.
        notificationLogs.log("Jira Service Desk : Issue : Log a ticket action executed successfully : Entity "+ alertProps.getProperty("entity"), 1);

    }

public void updateCloseTimeinDB(String issueId,String time,String entity,String closeTime,String profileID){

     // Writes the close time for the record found by profile, entity and create time. processIssue
     // passes modTime after a clear and null after commenting on a closed issue within the reopen
     // window.
     JiraDao.getInstance().updateCloseTimeInDB(issueId,time,entity,closeTime,profileID);
}

public void updateIssueId(String issueId,String time,String entity,String profileID){

     // Repoints the record for this alarm to the id of a newly created issue.
     JiraDao.getInstance().updateIssueIdInDB(issueId,time,entity,profileID);
}

public void deleteIssueDetailsInDB(Long profileid)
{
    // Every call in this class passes an issue id here.
    JiraDao.getInstance().deleteIssueDetailsInDB(profileid);
}

}
