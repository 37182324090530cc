/*
 * Holds the integration error texts and the collaborators that the hosting product plugs in, all
 * as static state shared by every caller in the JVM. The static block fills the error maps once,
 * when the class is loaded, and each per-integration map is read by plain key lookup. The
 * collaborator fields start null, and the caching flag starts false, until the host calls the
 * matching setter. Code that reads them, such as getCommonConfHandler or debug, therefore sees
 * whatever was set most recently, or null or false before start-up has run.
 */
package com.adventnet.me.opmanager.service.tpiservice.constants;

import com.adventnet.me.opmanager.service.tpiservice.conf.CommonConfHandler;
import com.adventnet.me.opmanager.service.tpiservice.conf.ObjectInputStreamHandler;
import com.adventnet.me.opmanager.service.tpiservice.i18n.I18NUtil;
import com.adventnet.me.opmanager.service.tpiservice.logging.DebugLogger;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

/**
 * Error texts of the integrations, keyed by the short names that the handlers and services look
 * up, and the collaborators that the hosting product plugs in at start (texts, loggers, XML
 * parser, object stream filter, debug logger).
 */
public class TPIConstants {

    /**
     * Texts common to every integration. A lookup with a key that is not listed returns null from
     * the HashMap, so callers get no fallback text.
     */
    public static final Map<String, String> TPI_ERROR_CODES = new HashMap<String, String>();
    /**
     * The same key can appear in several maps with different texts, such as "addrequest_failed" in
     * the SDP and SDPOD maps, or "auth_failed" in the Slack and SDPOD maps. A handler must
     * therefore read the map of its own integration.
     */
    public static final Map<String, String> SLACK_ERROR_CODES = new HashMap<String, String>();
    public static final Map<String, String> SDP_ERROR_CODES = new HashMap<String, String>();
    public static final Map<String, String> SDPOD_ERROR_CODES = new HashMap<String, String>();
    public static final Map<String, String> SDP_MSP_ERROR_CODES = new HashMap<String, String>();
    public static final Map<String, String> SN_ERROR_CODES = new HashMap<String, String>();
    public static final Map<String, String> JIRA_ERROR_CODES = new HashMap<String, String>();
    /**
     * Besides named keys, this map holds some HTTP status codes as strings. A 404 response is
     * looked up as "404", while a status with no entry, such as 500, yields null.
     */
    public static final Map<String, String> WEBHOOK_ERROR_CODES = new HashMap<String, String>();
    public static final Map<String, String> MS_TEAMS_CODES = new HashMap<String, String>();

    /**
     * Each of these stays null until its setter is called, and each setter overwrites the earlier
     * value without any check.
     */
    private static I18NUtil i18NUtil;
    private static CommonConfHandler commonConfHandler;
    private static DocumentBuilder xmlDocumentBuilder;
    private static ObjectInputStreamHandler objectInputStreamHandler;
    private static DebugLogger debugLogger;
    /**
     * Off by default, so anything gated on isCachingEnabled() runs uncached until the host turns
     * it on.
     */
    private static boolean isCachingEnabled = false;

    static {
        TPI_ERROR_CODES.put("common_db_error", "Unable to save or read the integration details in the database.");
        TPI_ERROR_CODES.put("unexpected_error", "Unexpected response from the integrated application.");
        TPI_ERROR_CODES.put("connection_error", "Unable to connect to the integrated application. Check the server address and the proxy settings.");
        TPI_ERROR_CODES.put("service_not_found", "The integration is not configured.");
        TPI_ERROR_CODES.put("authentication_failed", "Authentication with the integrated application failed.");

        // Keys for the same kind of failure differ by integration: "connection_err" for Slack,
        // "connection_failed" for SDP and Jira, and "connection_fail" for ServiceNow. The exact
        // spelling must be used for each lookup.
        SLACK_ERROR_CODES.put("connection_err", "Unable to connect to Slack. Reconfigure the Slack integration.");
        SLACK_ERROR_CODES.put("fetch_channels_failed", "Unable to fetch the channels from Slack.");
        SLACK_ERROR_CODES.put("fetch_users_failed", "Unable to fetch the users from Slack.");
        SLACK_ERROR_CODES.put("update_channels_failed", "Unable to update the selected Slack channels.");
        SLACK_ERROR_CODES.put("revoke_failed", "Unable to revoke the Slack authentication token.");
        SLACK_ERROR_CODES.put("send_message_failed", "Unable to send the message to Slack.");
        SLACK_ERROR_CODES.put("auth_failed", "Slack authentication failed.");

        SDP_ERROR_CODES.put("check_req_validity_failed", "Unable to check the status of the request in ServiceDesk Plus.");
        SDP_ERROR_CODES.put("addrequest_failed", "Unable to add the request in ServiceDesk Plus.");
        SDP_ERROR_CODES.put("connection_failed", "Unable to connect to ServiceDesk Plus.");
        SDP_ERROR_CODES.put("asset_sync_failed", "Unable to sync the assets to ServiceDesk Plus.");

        SDPOD_ERROR_CODES.put("addrequest_failed", "Unable to add the request in ServiceDesk Plus Cloud.");
        SDPOD_ERROR_CODES.put("alterrequest_failed", "Unable to add notes to the request in ServiceDesk Plus Cloud.");
        SDPOD_ERROR_CODES.put("reopenrequest_failed", "Unable to change the status of the request in ServiceDesk Plus Cloud.");
        SDPOD_ERROR_CODES.put("check_req_validity_failed", "Unable to check the status of the request in ServiceDesk Plus Cloud.");
        SDPOD_ERROR_CODES.put("error_fetching_values", "Unable to fetch the values from ServiceDesk Plus Cloud.");
        SDPOD_ERROR_CODES.put("failed_updating_ticket_details", "Unable to update the ServiceDesk Plus Cloud settings.");
        SDPOD_ERROR_CODES.put("getting_portals_failed", "Unable to fetch the portals from ServiceDesk Plus Cloud.");
        SDPOD_ERROR_CODES.put("auth_failed", "Authentication with ServiceDesk Plus Cloud failed.");

        // Keys are matched exactly as written, including "cutomermap_fetch_failed" below.
        SDP_MSP_ERROR_CODES.put("mapping_removal_failure", "Unable to remove the customer and account mappings.");
        SDP_MSP_ERROR_CODES.put("mapping_update_failure", "Unable to update the customer and account mappings.");
        SDP_MSP_ERROR_CODES.put("cutomermap_fetch_failed", "Unable to fetch the mapped customers.");
        SDP_MSP_ERROR_CODES.put("mapping_fetch_failure", "Unable to fetch the customer and account mappings.");
        SDP_MSP_ERROR_CODES.put("accounts_fetch_failure", "Unable to fetch the accounts from ServiceDesk Plus MSP.");

        SN_ERROR_CODES.put("connection_fail", "Unable to connect to ServiceNow. Check the URL, the credentials and the proxy settings.");
        SN_ERROR_CODES.put("error_checking_role", "Unable to check the roles of the ServiceNow user.");
        SN_ERROR_CODES.put("rev_conn_unable", "ServiceNow is unable to connect to this server.");
        SN_ERROR_CODES.put("update_script", "Unable to update the scripts in ServiceNow.");
        SN_ERROR_CODES.put("add_or_update_script_failed", "Unable to add or update the script in ServiceNow.");
        SN_ERROR_CODES.put("error_updating_sncolumn", "Unable to create the host details table in ServiceNow.");
        SN_ERROR_CODES.put("error_updating_opminstance", "Unable to update the host details in ServiceNow.");
        SN_ERROR_CODES.put("custom_fields_fetch_failure", "Unable to fetch the incident custom fields from ServiceNow.");
        SN_ERROR_CODES.put("record_not_found", "The record is not found in ServiceNow.");

        JIRA_ERROR_CODES.put("gen_err", "Unable to complete the Jira operation.");
        JIRA_ERROR_CODES.put("set_status_failed", "The selected close status cannot be reached from the current status of the Jira issue.");
        JIRA_ERROR_CODES.put("connection_failed", "Unable to connect to Jira.");

        WEBHOOK_ERROR_CODES.put("invoke_failed", "Unable to invoke the webhook.");
        // Each status entry names the status in its text, so a caller can show it directly after
        // converting the response code to a string.
        WEBHOOK_ERROR_CODES.put("400", "Webhook invocation failed: bad request (400).");
        WEBHOOK_ERROR_CODES.put("401", "Webhook invocation failed: unauthorized (401).");
        WEBHOOK_ERROR_CODES.put("403", "Webhook invocation failed: forbidden (403).");
        WEBHOOK_ERROR_CODES.put("404", "Webhook invocation failed: URL not found (404).");
        WEBHOOK_ERROR_CODES.put("405", "Webhook invocation failed: method not allowed (405).");
        WEBHOOK_ERROR_CODES.put("407", "Webhook invocation failed: proxy authentication required (407).");
        WEBHOOK_ERROR_CODES.put("add_failed", "Unable to save the webhook.");
        WEBHOOK_ERROR_CODES.put("fetch_failed", "Unable to fetch the webhook.");

        MS_TEAMS_CODES.put("authentication_failure", "Authentication with Microsoft Teams failed.");
        MS_TEAMS_CODES.put("configuration_fetch_failure", "Unable to fetch the Microsoft Teams settings.");
        MS_TEAMS_CODES.put("reset_failed", "Unable to reset the Microsoft Teams integration.");
        MS_TEAMS_CODES.put("channels_update_failure", "Unable to update the selected teams and channels.");
        MS_TEAMS_CODES.put("config_status_failed", "Unable to check the Microsoft Teams integration status.");
        MS_TEAMS_CODES.put("teams_fetch_failure", "Unable to fetch the teams from Microsoft Teams.");
        MS_TEAMS_CODES.put("channels_fetch_failure", "Unable to fetch the channels from Microsoft Teams.");
        MS_TEAMS_CODES.put("send_message_failure", "Unable to send the message to Microsoft Teams.");
        MS_TEAMS_CODES.put("client_not_initialized", "Microsoft Teams is not authorized yet.");
    }

    /**
     * Replaces the stored text utility. Passing null clears it.
     */
    public static void setI18NUtil(I18NUtil util) {
        i18NUtil = util;
    }

    /**
     * Returns null when called before setCommonConfHandler, so the logger names are only available
     * after the host has registered its handler.
     */
    public static CommonConfHandler getCommonConfHandler() {
        return commonConfHandler;
    }

    /**
     * The last call wins. Later calls to getCommonConfHandler return this handler.
     */
    public static void setCommonConfHandler(CommonConfHandler handler) {
        commonConfHandler = handler;
    }

    /**
     * Keeps a single DocumentBuilder instance for all XML parsing through this class.
     */
    public static void setXmlDocumentBuilder(DocumentBuilder builder) {
        xmlDocumentBuilder = builder;
    }

    /**
     * Stores the handler that opens object streams limited to a list of allowed classes.
     */
    public static void setObjectInputStreamHandler(ObjectInputStreamHandler handler) {
        objectInputStreamHandler = handler;
    }

    /**
     * Until this is called, debug() writes nothing.
     */
    public static void setDebugLogger(DebugLogger logger) {
        debugLogger = logger;
    }

    /**
     * Logs through the debug logger only when the product has debug prints turned on.
     */
    public static void debug(String message) {
        // Both conditions are checked on every call. With no logger set, the call does nothing.
        // With a logger set, isDebugLogsEnabled() is asked each time, so turning debug prints on
        // or off in the product takes effect on the next message without resetting the logger.
        if (debugLogger != null && debugLogger.isDebugLogsEnabled()) {
            debugLogger.log(message);
        }
    }

    /**
     * Returns false until setIsCachingEnabled(true) has been called.
     */
    public static boolean isCachingEnabled() {
        return isCachingEnabled;
    }

    /**
     * Changes the flag for every caller at once, because it is a single static field.
     */
    public static void setIsCachingEnabled(boolean enabled) {
        isCachingEnabled = enabled;
    }
}
