/*
 * Connects the alarm-notification side of the product to Slack through a single shared handler
 * that wraps a SlackService and keeps its settings persisted through TPIDao. setService must run
 * before any other call, because nearly every method reads the static service field. That first
 * step also starts the Slack queue and fills in missing setup flags. The add, update and reset
 * methods change the stored settings and write audit entries. The channel and user methods page
 * through the service, and the send methods build messages and keep a shared connection flag
 * current. getSlackDetails and checkForAddon read that flag and the stored settings to build
 * status maps for callers.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackChannel;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackFile;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackMessage;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackMessageAttachment;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackUser;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SlackDao;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.TPIAlertUtil;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIQueueHandler;
import com.adventnet.me.opmanager.service.tpiservice.service.SlackService;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.start.StartupUtil;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are meant to come from getInstance, so every caller shares the static service, logger
 * and connection state held here.
 */
public class SlackTPIHandler implements TPIHandlerInterface {

    /**
     * The shared map from audit message keys to operation IDs, used to fill OPERATIONID in each
     * audit entry.
     */
    private static Map auditOperations = OpManagerServerUtil.auditOperations;
    private static Logger tpilogout = Logger.getLogger(SlackTPIHandler.class.getName());
    private static Logger tpilogerr = Logger.getLogger(SlackTPIHandler.class.getName());

    /**
     * The log for notification outcomes; sendSlackMessage writes level 1 on failure and level 3 on
     * success.
     */
    LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
    private static SlackTPIHandler handle = null;
    /**
     * Shared connection status shown by getSlackDetails. It is cleared only by sendSlackUIAlert
     * and set again by connect, reset and successful sends.
     */
    private static boolean isSlackConnected = true;
    /**
     * Static, so a service set through any instance is seen by all of them and by the singleton.
     */
    private static SlackService service;
    
    /**
     * Lazily creates the single handler, checking again inside the class lock so that two threads
     * racing past the first null check still build only one instance.
     */
    public static SlackTPIHandler getInstance(){
        if(handle == null){
            synchronized(SlackTPIHandler.class){
                handle = (handle==null)? new SlackTPIHandler() : handle;
            }
        }
        return handle;
    }
    
    public SlackService getService() {
        return service;
    }

    /**
     * The cast runs before the try block, so a TPIService that is not a SlackService throws
     * ClassCastException to the caller instead of being logged.
     */
    public void setService(TPIService service) {
        this.service = (SlackService) service;
        try {
            // Startup work runs only when the settings exist and name the product "SLACK". A null
            // service or missing settings just stores the reference.
            if (service != null && service.getTpiSettings() != null && service.getTpiSettings().getProductName().equals("SLACK")) {
                TPIQueueHandler.getInstance().initializeQueue(Integration.Slack);
                //If App version is null its a v1 installation
                TPIProps props = service.getTpiSettings().getTPIPropWithKey("slackAppVersion");
                if(props == null){
                    updateSlackFlag("slackAppVersion", "v1");
                } 
                props = service.getTpiSettings().getTPIPropWithKey("isSlackChannelsConfigured");
                if(props == null){
                    // The flag is written only when the channel table was filled, so a failed
                    // attempt is tried again the next time the service is set.
                    boolean isUpdated = populateSlackChannelsTable();
                    if(isUpdated){
                        updateSlackFlag("isSlackChannelsConfigured", "true");
                    }        
                }
            }
            
        } catch (Exception e) {
            Logger.getLogger(TPIConstants.getCommonConfHandler().getErrorLogger()).info("Error while initializing service - Slack " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Appends the key and value to the current settings, persists them, and replaces the in-memory
     * settings with what the DAO returns. Errors, including null settings, are only logged, so the
     * flag may simply stay absent.
     */
    private void updateSlackFlag(String key, String value){
        try{
            TPISettings settings = service.getTpiSettings();
            List<TPIProps> propsList = settings.getTpiProps();
            propsList.add(new TPIProps(key, value));
            settings.setTpiProps(propsList);
            service.setTpiSettings(TPIDao.getInstance().updateTPIService(settings));
        }catch(Exception e){
            tpilogout.log(Level.INFO, "Exception while setting isSlackChannelsConfigured flag "+e);
        }
    }

    /**
     * Both loggers are static, so this replaces logging for every handler instance, not just this
     * one.
     */
    public void setLogger(Logger tpilogout, Logger tpilogerr) {
        this.tpilogout = tpilogout;
        this.tpilogerr = tpilogerr;
    }
    /**
     * Persists new Slack settings and records an audit entry. A TPIException is rethrown before
     * any audit entry is written; any other failure writes a failure audit entry and is swallowed.
     */
    public void addSlackDetails(TPISettings tpiSettingsObject) throws TPIException {
        Properties auditProps = new Properties();
        try {
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("LEVEL", 3);
            auditProps.put("USERNAME", "System");
            auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
            auditProps.put("MOID", "-1");
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.slack.success") + "");
            // The service holds the DAO's returned settings instead of the argument, so any values
            // the DAO fills in are what later reads see.
            service.setTpiSettings(TPIDao.getInstance().addTPIService(tpiSettingsObject));
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.tpi.slack.success"));
            AuditUtil.getInstance().auditEntry(auditProps);

            // The queue is started only after the save and the success audit, so a failed add
            // leaves no queue for Slack.
            TPIQueueHandler.getInstance().initializeQueue(Integration.Slack);
        } catch (TPIException ex) {
            throw ex;
        } catch (Exception e) {
            auditProps.put("DESCRIPTION", "SLACK :: Add - " + NmsUtil.GetString("webclient.tpi.slack.failure"));
            AuditUtil.getInstance().auditEntry(auditProps);
            e.printStackTrace();
        }
    }
    /**
     * The connected flag is set before the token is checked, so it reads true even when
     * checkValidAuth returns false or throws.
     */
    public boolean connectSlackfromOpm(String authtoken) throws TPIException {
        isSlackConnected = true; 
        return service.checkValidAuth(authtoken);
    }

    /**
     * Works like addSlackDetails but updates the stored settings and leaves the queue alone. A
     * TPIException is rethrown without an audit entry; other errors are audited as an update
     * failure.
     */
    public void updateSlackDetails(TPISettings tpiSettingsObject) throws TPIException {
        Properties auditProps = new Properties();
        try {
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("LEVEL", 3);
            auditProps.put("USERNAME", "System");
            auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
            auditProps.put("MOID", "-1");
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.slack.success") + "");
            service.setTpiSettings(TPIDao.getInstance().updateTPIService(tpiSettingsObject));
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.tpi.slack.success "));
            AuditUtil.getInstance().auditEntry(auditProps);
        } catch (TPIException ex) {
            throw ex;
        } catch (Exception e) {
            auditProps.put("DESCRIPTION", "SLACK :: Update - " + NmsUtil.GetString("webclient.tpi.slack.updatefailure"));
            AuditUtil.getInstance().auditEntry(auditProps);
            e.printStackTrace();
        }
    }
    /**
     * Writes one failure audit entry. If building it fails, for example on host lookup, a second
     * entry is attempted with the same failure text.
     */
    public void FailureSlackDetails() throws Exception{
        Properties auditProps = new Properties();
        try {
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("LEVEL", 3);
            auditProps.put("USERNAME", "System");
            auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
            auditProps.put("MOID", "-1");
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.slack.failure") + "");
            auditProps.put("DESCRIPTION", "SLACK :: Failure - " + NmsUtil.GetString("webclient.tpi.slack.updatefailure"));
            AuditUtil.getInstance().auditEntry(auditProps);
        } catch (Exception e) {
            auditProps.put("DESCRIPTION", "SLACK :: Update - " + NmsUtil.GetString("webclient.tpi.slack.updatefailure"));
            AuditUtil.getInstance().auditEntry(auditProps);
            e.printStackTrace();
        }
    }

    /**
     * Deletes the stored Slack settings, clears them in memory, and flushes the pending queue.
     * After this, status reads take the unconfigured branch of getSlackDetails.
     */
    public void resetSlackDetails() throws TPIException {
        Properties auditProps = new Properties();
        try {
            isSlackConnected = true; 
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("LEVEL", 3);
            auditProps.put("USERNAME", "System");
            auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
            auditProps.put("MOID", "-1");
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.slack.reset") + "");
            TPIDao.getInstance().removeTPIService("SLACK");
            // Cleared so getSlackDetails and checkForAddon report Slack as not enabled without
            // reading the DAO again.
            service.setTpiSettings(null);
            auditProps.put("DESCRIPTION", "SLACK :: Reset - " + NmsUtil.GetString("webclient.tpi.slack.success"));
            AuditUtil.getInstance().auditEntry(auditProps);
            
            // The flush runs last, so a failure in the removal or the audit leaves queued messages
            // in place.
            TPIQueueHandler.getInstance().flushQueue(Integration.Slack);
        } catch (TPIException ex) {
            throw ex;
        } catch (Exception e) {
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.tpi.slack.resetfailure"));
            AuditUtil.getInstance().auditEntry(auditProps);
            e.printStackTrace();
        }
    }

    /**
     * Builds the status map for callers. Configured settings report enabled, the new-configuration
     * flag and the shared connection state; otherwise fixed defaults are returned.
     */
    public Map<Object, Object> getSlackDetails() throws TPIException {
        Map<Object, Object> returnMap = new HashMap<Object, Object>();
        if (service.getTpiSettings() != null && service.getTpiSettings().getProductName() != null) {
            returnMap.put("productName", service.getTpiSettings().getProductName());
            returnMap.put("consentStatus", service.getTpiSettings().getConsentStatus());
            returnMap.put("SLACK_ENABLED", true);
            returnMap.put("isSlackNewConfiguration", true);
            TPIProps prop = service.getTpiSettings().getTPIPropWithKey("slackAppVersion");
            // An absent slackAppVersion or a value of "v1" in any case counts as the old setup.
            // For example, a prop of "V1" gives isSlackNewConfiguration false, and "v2" leaves it
            // true.
            if(prop == null || prop.getValue().equalsIgnoreCase("v1")){
                 returnMap.put("isSlackNewConfiguration", false);
            }
            if(isSlackConnected){
                returnMap.put("isConnected", "true");
            }else{
                returnMap.put("isConnected", "false");
            }
        } else {
            // The unconfigured defaults always report isConnected "true" so no connection error is
            // shown before setup.
            returnMap.put("productName", "SLACK");
            returnMap.put("consentStatus", false);
            returnMap.put("oauthToken", "");
            returnMap.put("SLACK_ENABLED", false);
            returnMap.put("isConnected", "true");
        }
        tpilogout.log(Level.INFO, "Getting slack details.");
        return returnMap;
    }
    
    /**
     * Rebuilds the selected-channel table from the public channels that notification profiles or
     * workflows already use. Returns true only if every step finished without an exception.
     */
    private boolean populateSlackChannelsTable(){
        boolean isUpdated = false;
        TPIModelList<SlackChannel> toRemove = new TPIModelList<SlackChannel>();
        try{
            // The table is cleared before the remote fetch, so a fetch failure leaves it empty and
            // the caller keeps the flag unset for a retry.
            SlackDao.getInstance().removeSelectedChannels();
            List<String> npTableChannelIDs = SlackDao.getInstance().getChannelIDsFromNPTable();
            List<String> workflowChannelIDs = SlackDao.getInstance().getChannelIDsFromWorkflow();
            TPIModelList<SlackChannel> channels = getAllPublicChannelsList("", true);
            for (TPIModelInterface channel : channels) {
                SlackChannel channelObj = (SlackChannel) channel;
                // A channel is kept if its ID appears in either list. For example, with public
                // channels A, B and C, A in the profile table and C in a workflow, only A and C
                // are stored.
                if (!npTableChannelIDs.contains(channelObj.getId()) && !workflowChannelIDs.contains(channelObj.getId())) {
                     toRemove.add(channelObj);
                }
             }
            // Unused channels are gathered first and removed after the loop, so the list is not
            // changed while it is being iterated.
            channels.removeAll(toRemove);
            SlackDao.getInstance().populateSlackSelectedChannels(channels);
            isUpdated = true;
        }catch(Exception ex){
            tpilogout.log(Level.INFO, "Exception while populating slack channels table during startup. " + ex.getMessage());
            ex.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Replaces the saved channel selection with a JSON array of objects that have name, id and
     * channelType fields. A channelType of exactly "private" marks the channel private; any other
     * value marks it public.
     */
    public void saveChannelPreference(String selectedChannels) throws TPIException {
        TPIModelList<SlackChannel> channelsList = new TPIModelList<SlackChannel>();
        try {
            JSONArray array = new JSONArray(selectedChannels);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                SlackChannel channel = new SlackChannel();
                channel.setName(object.getString("name"));
                channel.setId(object.getString("id"));
                channel.setIs_private(false);
                if (object.getString("channelType").equals("private")) {
                    channel.setIs_private(true);
                }
                channelsList.add(channel);
            }
            // The whole array is parsed before the table is cleared, so malformed input or a
            // missing key fails with code 7010 and leaves the old selection in place.
            SlackDao.getInstance().removeSelectedChannels();
            SlackDao.getInstance().populateSlackSelectedChannels(channelsList);
        } catch (TPIException ex) {
            tpilogout.log(Level.INFO, "Exception - updating selected slack channels failed - saveChannelPreference " + ex.getMessage());
            throw ex;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.SLACK_ERROR_CODES.get("update_channels_failed"), new Integer(7010));
        }
    }

    /**
     * isInitial must be true for a list to be built and returned; with false the list stays null,
     * nothing is fetched and null is returned. Each fetch asks the service for up to 1000 channels
     * from the given cursor, where an empty cursor means the first page.
     */
    public TPIModelList<SlackChannel> getAllPublicChannelsList(String cursor, boolean isInitial) throws TPIException {

        TPIModelList<SlackChannel> returnList = null;
        try {
            if (isInitial) {
                returnList = new TPIModelList<SlackChannel>();
            }
            if (returnList != null) {

                TPIModelList<SlackChannel> list = service.getPublicChannelsList(cursor, Integer.parseInt("1000"));
                returnList.addAll(list);
                // The service keeps the cursor from its last fetch; a non-null, non-empty value
                // triggers a follow-up call with isInitial false.
                if (service.getPublicChannelCursor() != null && !service.getPublicChannelCursor().equals("")) {
                    getAllPublicChannelsList(service.getPublicChannelCursor(), false);
                }
            }
        } catch (TPIException ex) {
            tpilogout.log(Level.INFO, "Exception - Getting all public channels - getAllPublicChannelsList " + ex.getMessage());
            throw ex;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.SLACK_ERROR_CODES.get("fetch_channels_failed"), new Integer(7010));
        }
        return returnList;
    }

    /**
     * Mirrors getAllPublicChannelsList for private channels, using the service's private cursor.
     * As there, only a call with isInitial true builds and returns a list.
     */
    public TPIModelList<SlackChannel> getAllPrivateChannelsList(String cursor, boolean isInitial) throws TPIException {
        TPIModelList<SlackChannel> returnList = null;
        try {
            if (isInitial) {
                returnList = new TPIModelList<SlackChannel>();
            }
            if (returnList != null) {

                TPIModelList<SlackChannel> list = service.getPrivateChannelsList(cursor, Integer.parseInt("1000"));
                returnList.addAll(list);
                if (service.getPrivateChannelCursor() != null && !service.getPrivateChannelCursor().equals("")) {
                    getAllPrivateChannelsList(service.getPrivateChannelCursor(), false);
                }
            }
        } catch (TPIException ex) {
            tpilogout.log(Level.INFO, "Exception - Getting all private channels - getAllPrivateChannelsList " + ex.getMessage());
            throw ex;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.SLACK_ERROR_CODES.get("fetch_channels_failed"), new Integer(7010));
        }
        return returnList;
    }

    /**
     * Returns the service's result and logs only on success. Errors that are not TPIExceptions
     * become a revoke_failed TPIException with code 7010.
     */
    public boolean revokeToken() throws TPIException {
        try {
            boolean isRevoked = service.revokeToken();
            if (isRevoked) {
                tpilogout.log(Level.INFO, "V1 auth token has been revoked successfully");
            }
            return isRevoked;
        } catch (TPIException e) {
            tpilogout.log(Level.INFO, "Exception while revoking v1 auth token " + e.getMessage());
            throw e;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new TPIException((String) TPIConstants.SLACK_ERROR_CODES.get("revoke_failed"), new Integer(7010));
        }
    }
    
    /**
     * Returns a JSON object whose url field holds the fixed Slack v2 authorization address with
     * its requested scopes. A failure to build it is only printed, which leaves the object empty.
     */
    public JSONObject getV2InstallationURL() throws TPIException {
        JSONObject object = new JSONObject();
        try {
            object.put("url", "https://slack.com/oauth/v2/authorize?client_id=<CLIENT_ID>&scope=channels:read,chat:write,chat:write.public,files:write,groups:read,im:write,users:read&state=<TEAM_ID>");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    public JSONArray getAllChannelsList() throws TPIException {
        JSONArray responseArray = new JSONArray();
        // The DAO read is outside the try block, so its TPIException reaches the caller directly
        // instead of becoming fetch_channels_failed.
        TPIModelList<SlackChannel> channelsList = SlackDao.getInstance().getAllSelectedSlackChannels();
        try {
            for (TPIModelInterface channel : channelsList) {
                SlackChannel channelObj = (SlackChannel) channel;
                // Null entries are skipped, so the array may have fewer items than the stored
                // list.
                if (channelObj != null) {
                    JSONObject innerObject = new JSONObject();
                    innerObject.put("id", channelObj.getId());
                    innerObject.put("isPrivate", channelObj.getIs_private());
                    //Private channels are marked as such in the display name
                    if (channelObj.getIs_private()) {
                        innerObject.put("channel", channelObj.getName() + "  (" + NmsUtil.GetString("webclient.common.private") + ")");
                    } else {
                        innerObject.put("channel", channelObj.getName());
                    }
                    responseArray.put(innerObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.SLACK_ERROR_CODES.get("fetch_channels_failed"), new Integer(7010));
        }
        return responseArray;
    }

    /**
     * Builds the picker list of real people with id, name and 72-pixel image. Only JSON errors are
     * turned into fetch_users_failed.
     */
    public JSONArray getUsersList() throws TPIException {
        JSONArray responseArray = new JSONArray();
        TPIModelList<SlackUser> usersList = getAllUsersList("", true);
        try {
            for (TPIModelInterface user : usersList) {
                SlackUser userObj = (SlackUser) user;
                // Bots, deleted accounts and the built-in Slackbot, named "Slackbot" or
                // "slackbot", are left out of the list.
                if (!userObj.getIs_bot() && !userObj.getDeleted() && !userObj.getReal_name().equals("Slackbot") && !userObj.getReal_name().equals("slackbot")) {
                    JSONObject innerObject = new JSONObject();
                    innerObject.put("id", userObj.getId());
                    innerObject.put("name", userObj.getReal_name());
                    innerObject.put("image", userObj.getProfile().getImage_72());
                    responseArray.put(innerObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.SLACK_ERROR_CODES.get("fetch_users_failed"), new Integer(7010));
        }
        return responseArray;
    }

    /**
     * Paged like getAllPublicChannelsList. isFirst must be true for a list to exist, and follow-up
     * calls use the service's user cursor.
     */
    public TPIModelList<SlackUser> getAllUsersList(String cursor, boolean isFirst) throws TPIException {
        TPIModelList<SlackUser> userList = null;
        try {
            if (isFirst) {
                userList = new TPIModelList<SlackUser>();
            }
            if (userList != null) {
                TPIModelList<SlackUser> list = service.getUsersList(cursor, Integer.parseInt("1000"));
                userList.addAll(list);
                if (service.getUserListCursor() != null && !service.getUserListCursor().equals("")) {
                    getAllUsersList(service.getUserListCursor(), false);
                }
            }
        } catch (TPIException ex) {
            tpilogout.log(Level.INFO, "Exception while getting users list - getAllUsersList " + ex.getMessage());
            throw ex;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TPIException((String) TPIConstants.SLACK_ERROR_CODES.get("fetch_users_failed"), new Integer(7010));
        }
        return userList;
    }

    /**
     * Sends one alarm notification as a single attachment to a channel ID or, for a user ID, to a
     * direct-message channel opened for that user. The message links back to the alarm's details
     * page when the host name can be resolved.
     */
    public String sendSlackMessage(String subject, String message, String entity, String channel, String color, String type) throws TPIException {
        String domainNameorIP = getHostNameorIP();
        String baselink = null;
        SlackChannel slackChannel = null;
        String response="";
        // A type that is neither "channel" nor "user" leaves the target channel null.
        if (type.equalsIgnoreCase("channel")) {
            slackChannel = new SlackChannel();
            slackChannel.setId(channel);
        } else {
            if (type.equalsIgnoreCase("user")) {
                SlackUser user = new SlackUser();
                user.setId(channel);
                slackChannel = service.openMessageChannel(user);
            }
        }
        // The link is built from the server's protocol, host name and port plus the alarm details
        // route ending in the entity ID. Without a resolved host the attachment has no link.
        if (domainNameorIP != null) {
            String port = StartupUtil.getServerPort(PureUtils.rootDir);
            String protocol = NmsUtil.getProtocolName();
            baselink = protocol + "://" + domainNameorIP + ":" + port + "/apiclient/ember/index.jsp#" + "/Alarms/Alarm/Details/" + entity;
        }
        TPIModelList<SlackMessageAttachment> slackMessageAttachments = new TPIModelList<SlackMessageAttachment>();
        SlackMessageAttachment messageAttachment = null;
        if (baselink != null) {
            messageAttachment = new SlackMessageAttachment(color, subject, baselink, message);
        } else {
            messageAttachment = new SlackMessageAttachment(color, subject, message);
        }
        slackMessageAttachments.add(messageAttachment);
        SlackMessage slackMessage = new SlackMessage(slackChannel, slackMessageAttachments);
        try {
            response = service.sendMessage(slackMessage);
            //Setting isSlackConnected flag as true as there is no exception.
            isSlackConnected = true;
        } catch (TPIException ex) {
            // Error code 5404 is treated as a lost connection. The UI alert is raised instead of
            // throwing, and the method goes on to log success and return the initial empty string.
            if(ex.getErrorCode().intValue() == 5404){
                //Raising UI alert for error code 5404
                sendSlackUIAlert();
            }else{
                // response is still empty here, because the send threw before it was assigned.
                notificationLogs.log("Error while executing Slack notification for the entity "+entity+" : "+response, 1);
                throw ex;
            }
        }
        notificationLogs.log("Notification has been successfully sent for the entity - "+entity, 3);
        return response;
    }
    
    /**
     * Marks Slack as disconnected for later getSlackDetails calls and raises the connection_err
     * alert in the UI.
     */
    public void sendSlackUIAlert(){
        isSlackConnected = false;
        //Sending Alert to UI -- code : connection_err
        new TPIAlertUtil((String) TPIConstants.SLACK_ERROR_CODES.get("connection_err"), "sendTPIAlert", false).sendAlertToUI();
    }

    public SlackChannel openMessageChannel(SlackUser user) throws TPIException {
        return service.openMessageChannel(user);
    }

    /**
     * The connected flag is set before sending, so it stays true even when the send throws.
     */
    public String sendSlackMessage(SlackMessage slackMessage) throws TPIException {
        isSlackConnected = true;
        return service.sendMessage(slackMessage);
    }

    public String sendFile(SlackFile file) throws TPIException {
        return service.sendFile(file);
    }

    /**
     * Resolves this machine's canonical host name for alarm links and falls back to its IP address
     * when that name is null. Any lookup error returns null, and the message is then sent without
     * a link.
     */
    private String getHostNameorIP() {
        try {
            InetAddress addr = InetAddress.getByName(InetAddress.getLocalHost().getHostName());
            String hostnameCanonical = addr.getCanonicalHostName();
            if (hostnameCanonical != null) {
                return hostnameCanonical;
            }
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A shorter form of getSlackDetails. It reports only whether Slack is enabled and, if so,
     * whether the setup is new, using the same version rule.
     */
    public Map<Object, Object> checkForAddon() {
        Map<Object, Object> returnMap = new HashMap<Object, Object>();
        returnMap.put("SLACK_ENABLED", false);
        TPISettings settings = service.getTpiSettings();
        if (settings != null && settings.getProductName() != null) {
            returnMap.put("SLACK_ENABLED", true);
            returnMap.put("isSlackNewConfiguration", true);
            TPIProps prop = service.getTpiSettings().getTPIPropWithKey("slackAppVersion");
            if(prop == null || prop.getValue().equalsIgnoreCase("v1")){
                 returnMap.put("isSlackNewConfiguration", false);
            }
        }
        return returnMap;
    }

    /**
     * Passes an OAuth authorization code to the service, which exchanges it for a token.
     */
    public String getAuthTokenFromSlack(String authCode) throws TPIException {
        return service.getAuthTokenFromSlack(authCode);
    }

}
