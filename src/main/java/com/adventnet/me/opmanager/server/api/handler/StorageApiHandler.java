/*
 * Handles the storage pages of a web API: most public methods read servlet request parameters,
 * check them, hand the work to storage, credential, topology or database helpers, and write JSON
 * or an error through params.resp. The four credential methods for CLI, SMI, NetAppAPI and
 * StorageAPI share one flow. Absent parameters fail with code 5003, then empty values fail with
 * 5009, and only after that is a Properties object built, saved and audited. getResponseData turns
 * such a code, plus the parameter names the caller left in resp.prop, into the formatted error
 * text. The snapshot methods build a device summary or paged component rows. Audits look up their
 * operation id in the shared auditOperations map, under the same message key shown to the user.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.ServiceResponseTime;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.storage.StorageUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opstor.common.SANSeed;
import com.me.opstor.common.SANSeedParser;
import com.me.opstor.common.metadata.device.Component;
import com.me.opstor.discovery.util.SANDiscoveryUtil;
import com.me.opstor.framework.exception.StorageException;
import com.me.opstor.integration.service.OpStorSnapshotService;
import com.me.opstor.license.SANLicenseChecker;
import com.me.opstor.performance.testconnection.MonitorInstanceCacheHandler;
import com.me.opstor.performance.testconnection.StorageTestMonitor;
import com.me.opstor.utils.MetaDataXMLUtil;
import com.me.opstor.utils.SANUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StorageApiHandler extends DefaultAPIHandler {

    /**
     * Shared map of audit operation ids. Values are cast to Long and looked up by the same
     * resource key whose text goes into the response, so each key used in a doAudit call here
     * needs an entry.
     */
    private Map auditOperations = OpManagerServerUtil.auditOperations;

    public StorageApiHandler() {
    }

    /**
     * Builds the counters for the storage inventory tab. The map is filled only when subTab is
     * absent; with any subTab value an empty map is sent.
     */
    public void getOpStorInventoryTabViewDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String subTab = request.getParameter("subTab");
        LinkedHashMap map = new LinkedHashMap();
        if (subTab == null) {
            Map filters = new HashMap();
            String isStorage = request.getParameter("isStorage");
            // Only isStorage is dropped when blank. Every other filter is added whenever the
            // parameter is present, even as an empty string.
            if (isStorage != null && !"".equals(isStorage.trim())) {
                filters.put("isStorage", isStorage);
            }
            String categoryName = request.getParameter("storageCategory");
            if (categoryName != null) {
                filters.put("categoryName", categoryName);
            } else {//default Raid inside San
                filters.put("categoryName", "RAID");
            }
            String customerID = request.getParameter("selCustomerID");
            if (customerID != null) {
                filters.put("customerID", customerID);
            }
            String regionID = request.getParameter("regionID");
            if (regionID != null) {
                filters.put("regionID", regionID);
            }
            String severity = request.getParameter("severity");
            if (severity != null) {
                filters.put("severity", severity);
            }
            String vendor = request.getParameter("vendor");
            if (vendor != null) {
                filters.put("vendor", vendor);
            }
            String type = request.getParameter("type");
            if (type != null) {
                filters.put("deviceType", type);
            }
            String category = request.getParameter("category");
            if (category != null) {
                filters.put("category", category);
            }
            String protocol = request.getParameter("protocol");
            if (protocol != null) {
                filters.put("protocol", protocol);
            }
            // For the "severity" grouping only the inner "bySeverity" entry of the returned map is
            // kept. The other three groupings are stored as returned. These four calls must run
            // before the protocol block below, because that block overwrites the "protocol"
            // filter.
            map.put("bySeverity", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity"));
            map.put("byType", dbUtil.getDeviceCounters("type", filters));
            map.put("byCategory", dbUtil.getDeviceCounters("category", filters));
            map.put("byVendor", dbUtil.getDeviceCounters("vendor", filters));
            // Each of the four calls reuses the same filters but replaces "protocol". A protocol
            // given in the request therefore narrows the four counters above but not byProtocol.
            // After this block filters holds "StorageAPI" for protocol.
            Map protocolMap = new HashMap();
            filters.put("protocol", "SNMP");
            protocolMap.put("SNMP", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity"));
            filters.put("protocol", "CLI");
            protocolMap.put("CLI", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity"));
            filters.put("protocol", "SMI");
            protocolMap.put("SMI", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity"));
            filters.put("protocol", "StorageAPI");
            protocolMap.put("StorageAPI", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity"));
            map.put("byProtocol", protocolMap);
        }
        params.resp.sendResponse(response, util.mapToJSON(map));
    }

    public void enableStorageAddOn(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        params.resp.sendResponse(response, util.mapToJSON(SANLicenseChecker.getInstance().enableStorageAddOn(request)));
    }

    /**
     * This method accepts the device type and returns only the credentials
     * related to the specified device type
     */
    public void listStorageCredentials(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        new FillCredentialDetails();
        // Stays "" when devicetype matches no known device. "".split("-") then gives one empty
        // string that matches no branch, so no criteria are set and every credential row is read.
        // Those rows are still filtered by credList below.
        String providerTemp = "";
        String devicetype = request.getParameter("devicetype");
        SANSeed deviceProps = SANSeedParser.getInstance().getStorageDeviceByType(devicetype);
        if (deviceProps != null) {
            providerTemp = deviceProps.getProperty("provider");
        }
        SelectQuery credentialManRow = new SelectQueryImpl(new Table("CredentialManager"));
        credentialManRow.addSelectColumn(new Column("CredentialManager", "*"));
        // The provider string is dash-separated. For example "SMI-CLI" builds TYPE = 'SMI' OR TYPE
        // = 'CLI'. Names match case-insensitively, but each criterion uses the fixed spelling
        // shown. Names with no branch add nothing.
        String providers[] = providerTemp.split("-");
        Criteria credentialCriteria = null;
        for (String provider : providers) {
            if (provider.equalsIgnoreCase("CLI")) {
                if (credentialCriteria == null) {
                    credentialCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "CLI", QueryConstants.EQUAL);
                } else {
                    credentialCriteria = credentialCriteria.or(new Criteria(new Column("CredentialManager", "TYPE"), "CLI", QueryConstants.EQUAL));
                }
            } else if (provider.equalsIgnoreCase("SMI")) {
                if (credentialCriteria == null) {
                    credentialCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "SMI", QueryConstants.EQUAL);
                } else {
                    credentialCriteria = credentialCriteria.or(new Criteria(new Column("CredentialManager", "TYPE"), "SMI", QueryConstants.EQUAL));
                }
            } else if (provider.equalsIgnoreCase("NetAppAPI")) {
                if (credentialCriteria == null) {
                    credentialCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "NetAppAPI", QueryConstants.EQUAL);
                } else {
                    credentialCriteria = credentialCriteria.or(new Criteria(new Column("CredentialManager", "TYPE"), "NetAppAPI", QueryConstants.EQUAL));
                }
            } else if (provider.equalsIgnoreCase("SNMP")) {
                if (credentialCriteria == null) {
                    // SNMP alone uses a LIKE pattern instead of equality, so one provider name can
                    // match several TYPE values.
                    credentialCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "SNMP*", QueryConstants.LIKE);
                } else {
                    credentialCriteria = credentialCriteria.or(new Criteria(new Column("CredentialManager", "TYPE"), "SNMP*", QueryConstants.LIKE));
                }
            } else if (provider.equalsIgnoreCase("StorageAPI")) {
                if (credentialCriteria == null) {
                    credentialCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "StorageAPI", QueryConstants.EQUAL);
                } else {
                    credentialCriteria = credentialCriteria.or(new Criteria(new Column("CredentialManager", "TYPE"), "StorageAPI", QueryConstants.EQUAL));
                }
            }

        }
        if (credentialCriteria != null) {
            credentialManRow.setCriteria(credentialCriteria);
        }

        // Rows come back in ascending name order. Entries are appended in that order, so each
        // per-type list below stays sorted by name.
        credentialManRow.addSortColumn(new SortColumn("CredentialManager", "CREDENTIALNAME", true));
        DataObject credDO = DataAccess.get(credentialManRow);

        // The first pass copies each row into Properties. Properties.setProperty rejects null, so
        // every row read here needs a name, a description and a type.
        Vector credentialvec = new Vector();

        Iterator ite = credDO.getRows("CredentialManager");
        while (ite.hasNext()) {
            Properties prop = new Properties();
            Row credrow = (Row) ite.next();
            String credentialname = (String) credrow.getOriginalValue("CREDENTIALNAME");
            String desc = (String) credrow.getOriginalValue("DESCRIPTION");
            String type = (String) credrow.getOriginalValue("TYPE");
            prop.setProperty("credentialName", credentialname);
            prop.setProperty("desc", desc);
            prop.setProperty("type", type);
            credentialvec.addElement(prop);
        }

        Iterator itr = credentialvec.iterator();
        // Keyed by the internationalization key of the type. The TreeMap returns the groups sorted
        // by that key.
        Map toRet = new TreeMap();
        Map map = null;
        List list = null;
        // Only types in this add-device credential list survive. Any other type is skipped at the
        // continue below, before it is grouped.
        ArrayList credList = CredentialsUtil.getInstance().getCredentialsList(null, "addDevice", false);
        while (itr.hasNext()) {
            Properties prp = (Properties) itr.next();
            String type = prp.getProperty("type");
            if (!credList.contains(type)) {
                continue;
            }
            type = util.getInternationalizationKey(type);
            // An existing group is taken out with remove, extended, and put back at the end of the
            // loop. Otherwise a new list is started. Both branches build the same entry:
            // HTML-escaped name and description, and the type localized by NmsUtil.GetString. For
            // example, CLI rows "a" and "b" end up as one list of two entries under the CLI key.
            if ((toRet != null) && ((list = (ArrayList) toRet.remove(type)) != null)) {
                map = new HashMap();
                new StringEscapeUtils();
                map.put("credentialName", StringEscapeUtils.escapeHtml4(prp.getProperty("credentialName")));
                map.put("type", NmsUtil.GetString(prp.getProperty("type")));
                new StringEscapeUtils();
                map.put("desc", StringEscapeUtils.escapeHtml4(prp.getProperty("desc")));
                list.add(map);
            } else {
                list = new ArrayList();
                map = new HashMap();
                new StringEscapeUtils();
                map.put("credentialName", StringEscapeUtils.escapeHtml4(prp.getProperty("credentialName")));
                map.put("type", NmsUtil.GetString(prp.getProperty("type")));
                new StringEscapeUtils();
                map.put("desc", StringEscapeUtils.escapeHtml4(prp.getProperty("desc")));
                list.add(map);
            }
            toRet.put(type, list);
        }

        // The grouped map is handed to listStorageCredentialsResponse through resp.prop under
        // "CredentialList", not sent directly.
        params.resp.prop.put("CredentialList", toRet);
        params.resp.listStorageCredentialsResponse(params, request, response);
    }

    public void listStorageCountByCategory(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONArray resultArr = new JSONArray();
        try {
            JSONObject dataObj = new JSONObject();
            String userName = null;
            // A customer login limits the counts to that user name. For any other login userName
            // stays null.
            if (UserUtil.getInstance().isCustomerLogin(util.getUserId())) {
                userName = util.getUserName();
            }
            String customerID = request.getParameter("selCustomerID");
            Properties countMap = new SANUtil().getOpStorDeviceCountsByCategory(userName, customerID);
            dataObj.put("RAID", countMap.get("RAID"));
            dataObj.put("TapeLibrary", countMap.get("TapeLibrary"));
            dataObj.put("FCSwitch", countMap.get("FCSwitch"));
            String disk = request.getParameter("disk");
            // Only when disk is "true" (any case). The flag is whether the license allows more
            // than zero of module 15.
            if ("true".equalsIgnoreCase(disk)) {
                dataObj.put("disk", (LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(15) > 0));
            }
            // The response is a JSON array holding this single object.
            resultArr.put(dataObj);
            params.resp.prop.put("DeviceCountByCategory", resultArr);
            params.resp.sendResponse(response, util.listToJSON(util.JSONArrayToList(resultArr)));
        } catch (Exception ex) {
            OpManagerLogger.printErr(4, "Exception occured in  getOpStorDevicesCount() in AdminApiHandler.java ==>{0} ", ex);
            ex.printStackTrace();
        }

    }

    public void addOpStorCLICredentials(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String credentialName = request.getParameter("credentialName");
        String description = request.getParameter("description");
        String userName = request.getParameter("userName");
        String password = request.getParameter("password");
        String prompt = request.getParameter("prompt");
        String timeout = request.getParameter("timeout");
        String update = request.getParameter("update");
        // Boolean.valueOf treats only "true", in any case, as an update. Absent or other values
        // mean add.
        boolean isUpdate = update != null ? Boolean.valueOf(update) : false;
        List errList = new ArrayList();
        // First pass: every absent parameter is collected, so one 5003 error names all of them
        // under the "params" key.
        if (credentialName == null) {
            errList.add("credentialName");
        }
        if (userName == null) {
            errList.add("userName");
        }
        if (password == null) {
            errList.add("password");
        }
        if (prompt == null) {
            errList.add("prompt");
        }
        if (timeout == null) {
            errList.add("timeout");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        // Second pass: parameters that are present but empty fail with 5009 under "param". An
        // empty password is allowed only when isUpdate is true.
        if ("".equals(credentialName)) {
            errList.add("credentialName");
        }
        if ("".equals(userName)) {
            errList.add("userName");
        }
        if (!isUpdate && "".equals(password)) {
            errList.add("password");
        }
        if ("".equals(prompt)) {
            errList.add("prompt");
        }
        if ("".equals(timeout)) {
            errList.add("timeout");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("param", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        Properties prop = new Properties();

        prop.setProperty("credentialName", credentialName);
        prop.setProperty("description", description != null ? description : "");
        prop.setProperty("credentialType", "CLI");
        prop.setProperty("username", userName);
        // An empty password, possible only on update, is left out of prop rather than stored as
        // "".
        if (!"".equals(password)) {
            prop.setProperty("password", password);
        }
        prop.setProperty("prompt", prompt);
        prop.setProperty("timeout", timeout);
        // update becomes "false" when absent. The add message is chosen only when it equals
        // "false" exactly; any other string gets the update message.
        if (update == null) {
            update = "false";
        }
        prop.setProperty("update", update);
        // The response is sent before the audit entry is written. A false result gives error 5189
        // with the credential name label.
        if (util.addOpStorCLICredential(prop)) {
            OpManagerLogger.printLog(4, "Storage - CLI Credential updated successfully");
            if (update.equals("false")) {
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.discovery.addcredential.success")));
                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.discovery.addcredential.success"), "CLI: " + credentialName + " - " + NmsUtil.GetString("webclient.discovery.addcredential.success"), 3, null);
            } else {
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.action.message")));
                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.action.message"), "CLI: " + credentialName + " - " + NmsUtil.GetString("webclient.action.message"), 3, null);
            }
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5189, NmsUtil.GetString("webclient.discovery.credentialname")));
        }
    }

    public void addOpStorSMICredentials(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String credentialName = request.getParameter("credentialName");
        String description = request.getParameter("description");
        String userName = request.getParameter("userName");
        String password = request.getParameter("password");
        String port = request.getParameter("port");
        String ssl = request.getParameter("ssl");
        String namespace = request.getParameter("namespace");
        String timeout = request.getParameter("timeout");
        String update = request.getParameter("update");
        // Same two-pass check as the CLI method, with port, ssl and namespace also required. The
        // first pass reports absent names, the second reports empty ones.
        boolean isUpdate = update != null ? Boolean.valueOf(update) : false;
        List errList = new ArrayList();
        if (credentialName == null) {
            errList.add("credentialName");
        }
        if (userName == null) {
            errList.add("userName");
        }
        if (password == null) {
            errList.add("password");
        }
        if (port == null) {
            errList.add("port");
        }
        if (ssl == null) {
            errList.add("ssl");
        }
        if (namespace == null) {
            errList.add("namespace");
        }
        if (timeout == null) {
            errList.add("timeout");
        }

        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        if ("".equals(credentialName)) {
            errList.add("credentialName");
        }
        if ("".equals(userName)) {
            errList.add("userName");
        }

        if (!isUpdate && "".equals(password)) {
            errList.add("password");
        }

        if ("".equals(port)) {
            errList.add("port");
        }
        if ("".equals(ssl)) {
            errList.add("ssl");
        }
        if ("".equals(namespace)) {
            errList.add("namespace");
        }
        if ("".equals(timeout)) {
            errList.add("timeout");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("param", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        Properties prop = new Properties();

        // smiServerIP is optional and copied only when present. Its value is not checked.
        if (request.getParameter("smiServerIP") != null) {
            prop.setProperty("smiServerIP", request.getParameter("smiServerIP"));
        }
        prop.setProperty("credentialName", credentialName);
        // A null description becomes "".
        prop.setProperty("description", description != null ? description : "");
        prop.setProperty("credentialType", "SMI");
        prop.setProperty("username", userName);
        if (!"".equals(password)) {
            prop.setProperty("password", password);
        }
        prop.setProperty("port", port);
        prop.setProperty("ssl", ssl);
        prop.setProperty("namespace", namespace);
        prop.setProperty("timeout", timeout);
        if (update == null) {
            update = "false";
        }
        prop.setProperty("update", update);

        // The response message is chosen with isUpdate here, unlike the other credential methods,
        // which compare the update string with "false".
        if (util.addOpStorSMICredential(prop)) {
            OpManagerLogger.printLog(4, "Storage - SMI Credential updated successfully");
            if (!isUpdate) {
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.discovery.addcredential.success")));
                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.discovery.addcredential.success"), "SMI: " + credentialName + " - " + NmsUtil.GetString("webclient.discovery.addcredential.success"), 3, null);
            } else {
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.action.message")));
                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.action.message"), "SMI: " + credentialName + " - " + NmsUtil.GetString("webclient.action.message"), 3, null);
            }
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5189, NmsUtil.GetString("webclient.discovery.credentialname")));
        }
    }

    public void checkStorageConnection(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The three required parameters are checked one at a time. The first absent one gets a
        // 5006 error naming it, and the method returns.
        String ipAddress = request.getParameter("ipAddress");
        if (ipAddress == null) {
            params.resp.prop.put("params", "ipAddress");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        String deviceTemplateSelected = request.getParameter("deviceTemplateSelected");
        if (deviceTemplateSelected == null) {
            params.resp.prop.put("params", "deviceTemplateSelected");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        String provider = request.getParameter("provider");
        if (provider == null) {
            params.resp.prop.put("params", "provider");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }

        // The credential name is optional and may reach testConnection as null.
        String credName = request.getParameter("credentialName");
        // Passed into testConnection, which may fill its exception map with messages grouped by
        // type and then by key.
        StorageException exception = new StorageException();
        boolean result = new SANDiscoveryUtil().testConnection(ipAddress, provider, deviceTemplateSelected, credName, request, exception);
        if (result) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.testconnection.success")));
        } else {
            Map<String, Map<Integer, List<String>>> exceptionMap = exception.getExceptionMap();
            if (exceptionMap.containsKey(StorageException.Type.Critical.key)) {
                Map<Integer, List<String>> map = new HashMap<>();
                if (!map.isEmpty()) {
                    // Report the first available error message
                    for (Integer key : map.keySet()) {
                        List<String> exceptionList = map.get(key);
                        if (!exceptionList.isEmpty()) {
                            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, exceptionList.get(0)));
                            return;
                        }
                    }

                }
            }
            // Reached whenever no specific message was sent. The generic test-connection failure
            // text is sent with code 5000.
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.testconnection.failed")));
        }
    }

    /**
     * creates NetApp API credential or edits the details
     * params=>credentialName,description,userName,password,port,timeout
     *
     * @throws Exception
     */
    public void addOpStorNetAppAPICredentials(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String credentialName = request.getParameter("credentialName");
        String description = request.getParameter("description");
        String userName = request.getParameter("userName");
        String password = request.getParameter("password");
        String port = request.getParameter("port");
        String timeout = request.getParameter("timeout");
        String update = request.getParameter("update");
        // Same add/update flow as the CLI method, for the NetAppAPI type, with port instead of
        // prompt. Both validation passes return their own error code.
        boolean isUpdate = update != null ? Boolean.valueOf(update) : false;

        List errList = new ArrayList();
        if (credentialName == null) {
            errList.add("credentialName");
        }
        if (userName == null) {
            errList.add("userName");
        }
        if (password == null) {
            errList.add("password");
        }
        if (port == null) {
            errList.add("port");
        }
        if (timeout == null) {
            errList.add("timeout");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(credentialName)) {
            errList.add("credentialName");
        }
        if ("".equals(userName)) {
            errList.add("userName");
        }
        // As elsewhere, an empty password passes only when updating, and it is then left out of
        // prop.
        if (!isUpdate && "".equals(password)) {
            errList.add("password");
        }
        if ("".equals(port)) {
            errList.add("port");
        }
        if ("".equals(timeout)) {
            errList.add("timeout");
        }

        if (!errList.isEmpty()) {
            params.resp.prop.put("param", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        Properties prop = new Properties();
        prop.setProperty("credentialType", "NetAppAPI");
        prop.setProperty("username", userName);
        if (!"".equals(password)) {
            prop.setProperty("password", password);
        }
        prop.setProperty("port", port);
        prop.setProperty("timeout", timeout);
        prop.setProperty("credentialName", credentialName);
        prop.setProperty("description", description != null ? description : "");
        if (update == null) {
            update = "false";
        }
        prop.setProperty("update", update);
        if (util.addOpStorNetAppAPICredential(prop)) {
            OpManagerLogger.printLog(4, "Storage - NetApp API Credential updated successfully");
            if (update.equals("false")) {
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.discovery.addcredential.success")));
                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.discovery.addcredential.success"), "NetAppAPI: " + credentialName + " - " + NmsUtil.GetString("webclient.discovery.addcredential.success"), 3, null);
            } else {
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.action.message")));
                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.action.message"), "NetAppAPI: " + credentialName + " - " + NmsUtil.GetString("webclient.action.message"), 3, null);
            }
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5189, NmsUtil.GetString("webclient.discovery.credentialname")));
        }
    }

    /**
     * creates Storage API credential or edits the details
     * params=>credentialName,description,userName,password,port,ssl,timeout
     *
     * @throws Exception
     */
    public void addOpStorStorageAPICredentials(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String credentialName = request.getParameter("credentialName");
        String description = request.getParameter("description");
        String userName = request.getParameter("userName");
        String password = request.getParameter("password");
        String port = request.getParameter("port");
        String ssl = request.getParameter("ssl");
        String timeout = request.getParameter("timeout");
        String update = request.getParameter("update");
        // Same flow again for the StorageAPI type. Here ssl is required and also rewritten before
        // saving.
        boolean isUpdate = update != null ? Boolean.valueOf(update) : false;

        List errList = new ArrayList();
        if (credentialName == null) {
            errList.add("credentialName");
        }
        if (userName == null) {
            errList.add("userName");
        }
        if (password == null) {
            errList.add("password");
        }
        if (port == null) {
            errList.add("port");
        }
        if (timeout == null) {
            errList.add("timeout");
        }
        if (ssl == null) {
            errList.add("ssl");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(credentialName)) {
            errList.add("credentialName");
        }
        if ("".equals(userName)) {
            errList.add("userName");
        }
        if (!isUpdate && "".equals(password)) {
            errList.add("password");
        }
        if ("".equals(port)) {
            errList.add("port");
        }
        if ("".equals(timeout)) {
            errList.add("timeout");
        }
        if ("".equals(ssl)) {
            errList.add("ssl");
        }

        if (!errList.isEmpty()) {
            params.resp.prop.put("param", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        Properties prop = new Properties();
        prop.setProperty("credentialType", "StorageAPI");
        // ssl is non-null by now. "enabled" in any case is stored as "https", and every other
        // value as "http". For example "Enabled" gives https and "no" gives http.
        if (ssl != null && ssl.equalsIgnoreCase("enabled")) {
            ssl = "https";
        } else {
            ssl = "http";
        }
        prop.setProperty("ssl", ssl);
        prop.setProperty("username", userName);
        if (!"".equals(password)) {
            prop.setProperty("password", password);
        }
        prop.setProperty("port", port);
        prop.setProperty("timeout", timeout);
        prop.setProperty("credentialName", credentialName);
        prop.setProperty("description", description != null ? description : "");
        if (update == null) {
            update = "false";
        }
        prop.setProperty("update", update);
        if (util.addOpStorStorageAPICredential(prop)) {
            OpManagerLogger.printLog(4, "Storage API Credential updated successfully");
            if (update.equals("false")) {
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.discovery.addcredential.success")));
                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.discovery.addcredential.success"), "StorageAPI: " + credentialName + " - " + NmsUtil.GetString("webclient.discovery.addcredential.success"), 3, null);
            } else {
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.action.message")));
                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.action.message"), "StorageAPI: " + credentialName + " - " + NmsUtil.GetString("webclient.action.message"), 3, null);
            }
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5189, NmsUtil.GetString("webclient.discovery.credentialname")));
        }
    }

    public void mapStorageToVmHost(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Long.valueOf below throws NumberFormatException for a non-numeric storageMOID. Only
        // absence is checked here.
        String storageMOID = request.getParameter("storageMOID");
        if (storageMOID == null) {
            params.resp.prop.put("params", "storageMOID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String selectedHostMOIDs = request.getParameter("selectedHostMOIDs");
        String deletedHostMOIDs = request.getParameter("deletedHostMOIDs");
        // Both id lists are comma-separated. Added ids go to the database helper as strings;
        // removed ids are first converted to Long. Blank lists are skipped.
        if (selectedHostMOIDs != null && !"".equals(selectedHostMOIDs.trim())) {
            dbUtil.mapStorageToVmHost(Long.valueOf(storageMOID), selectedHostMOIDs.split(","));
        }
        if (deletedHostMOIDs != null && !"".equals(deletedHostMOIDs.trim())) {
            Long moIDs[] = util.stringArrayToLongArray(deletedHostMOIDs.split(","));
            dbUtil.removeStorageMap(Long.valueOf(storageMOID), moIDs);
        }
        // The success message and the audit entry are produced even when both lists were blank.
        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.storage.map.updatesuccess")));
        AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.storage.map.updatesuccess"), NmsUtil.GetString("webclient.storage.map.updatesuccess"),3,null);
    }

    public void getStorageDependency(APIRequestParams params,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        String storageID = request.getParameter("storageID");
        if (storageID == null) {
            params.resp.prop.put("params", "storageID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        // storageID must parse as a long, or Long.valueOf throws. The dependency map is sent
        // as-is.
        params.resp.sendResponse(response, util.mapToJSON(util.getStorageDependencyData(Long.valueOf(storageID))));
    }

    public void getStorageManagedDevicesForLicense(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String isOpmPlusLicenseView = request.getParameter("isOpmPlusLicenseView");
        // The license view runs only when isOpmPlusLicenseView is "true" in any case. Its category
        // and type may be null and are passed through.
        if (isOpmPlusLicenseView != null && "true".equalsIgnoreCase(isOpmPlusLicenseView)) {
            String category = request.getParameter("category");
            String type = request.getParameter("type");
            params.resp.sendResponse(response, util.listToJSON(SANLicenseChecker.getInstance().getStorageManagedDeviceForLicenseView(category, type)));
        } else {
            params.resp.sendResponse(response, util.listToJSON(dbUtil.getStorageManagedDevice()));
        }

    }

    public void getAllStorageMonitors(APIRequestParams params,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Note the capitalized parameter name "DeviceName", which differs from the "deviceName"
        // used by the list methods below.
        String deviceName = request.getParameter("DeviceName");

        TopoAPI topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        ManagedObject obj = null;
        String deviceType = "";
        if (deviceName != null && !deviceName.equals("")) {
            obj = topoApi.getByName(deviceName);
        }

        // Covers an absent or empty name as well as an unknown device. getResponseData has no case
        // for 5379, so it passes a null message.
        if (obj == null) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5379));
            return;
        }
        deviceType = obj.getType();
        Map returnMap = new HashMap();
        // A device with an empty type gets an empty map instead of a lookup.
        if (!deviceType.isEmpty()) {
            returnMap = new SANUtil().getAllStorageMonitors(deviceType, deviceName);
        }
        params.resp.sendResponse(response, util.mapToJSON(returnMap));

    }

    public void getStorageDiskDriveList(APIRequestParams params,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        // The device name is resolved to an MO id, and the disk drive rows for it are sent as a
        // JSON list. The volume, aggregate and LUN methods below follow the same steps.
        Long moid = MODBUtil.getInstance().getMoID(deviceName);
        List toRet = StorageUtil.getDiskDriveList(moid);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    public void getStorageVolumeList(APIRequestParams params,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        // Same name-to-id lookup as the disk drive list, returning volume rows.
        Long moid = MODBUtil.getInstance().getMoID(deviceName);
        List toRet = StorageUtil.getVolumeList(moid);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    public void getStorageAggregateList(APIRequestParams params,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        // Same name-to-id lookup, returning aggregate rows.
        Long moid = MODBUtil.getInstance().getMoID(deviceName);
        List toRet = StorageUtil.getAggregateList(moid);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    public void getStorageLUNList(APIRequestParams params,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        // Same name-to-id lookup, returning LUN rows.
        Long moid = MODBUtil.getInstance().getMoID(deviceName);
        List toRet = StorageUtil.getLUNList(moid);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    public void getOpStorDeviceDetails(APIRequestParams params, HttpServletRequest req, HttpServletResponse response) throws Exception {
        String nameOfTheMO = req.getParameter("name");
        String tabName = req.getParameter("tabName");
        // A missing or empty tabName falls back to the summary tab, which is the only tab that
        // gets the extra summaryData below.
        if (tabName == null || "".equals(tabName)) {
            tabName = "webclient.storage.summary";
        }
        OpStorSnapshotService opstorSnapshotObj = new OpStorSnapshotService();
        // The service data is fetched for every tab. The summary branch only adds a "summaryData"
        // entry to it.
        Map snapshotData = opstorSnapshotObj.getDeviceData(nameOfTheMO, tabName);
        if (tabName.equals("webclient.storage.summary")) {
            Map resultMap = new HashMap();

            OpManagerObject obj = util.getMO(nameOfTheMO);
            resultMap.put("opmdetails", util.getOPMDetails(obj));
            resultMap.put("availability", dbUtil.getAvailGraphDataForDevice(nameOfTheMO));
            resultMap.put("todayTimeAvail", util.getTodayStartEndTime());

            Properties moProps = obj.getProperties();
            resultMap.put("statusNum", moProps.getProperty("status"));
            // An unreachable device that is not in the "virtualdevice" category overrides the
            // status. statusNum becomes the integer 7, where it is otherwise the string from the
            // properties.
            if (obj.getUserProperty("DeviceReachable") != null && obj.getUserProperty("DeviceReachable").equalsIgnoreCase("no") && !"virtualdevice".equalsIgnoreCase(obj.getCategory())) {
                resultMap.put("statusStr", NmsUtil.GetString("webclient.snapshot.notreachable.title"));
                resultMap.put("statusNum", 7);
            } else if (moProps.getProperty("stringstatus").equals("Unknown") && moProps.getProperty("status").equals("7")) {
                resultMap.put("statusStr", NmsUtil.GetString("UnManaged"));
            } else {
                resultMap.put("statusStr", NmsUtil.GetString(moProps.getProperty("stringstatus")));
            }
            resultMap.put("dnsName", moProps.getProperty("dnsName"));
            resultMap.put("type", moProps.getProperty("type"));
            // A null vendor name is sent as "Unknown".
            String vendor = OIDDataUtil.getInstance().getVendorName(nameOfTheMO);
            if (vendor != null) {
                resultMap.put("vendorName", vendor);
            } else {
                resultMap.put("vendorName", "Unknown");
            }
            long moid = obj.getMoID();
            Properties data = AvailRepGenerator.getInstance().getAvailData(moid, null);
            resultMap.put("availdata", data);
            Properties respTimes = null;
            new Vector();

            long probeId = obj.getProbeID();
            // Response times are read from today's raw stats table for the device's probe. A
            // missing "DEVICE" entry becomes "-1", which later shows as "NA".
            String statsTableName = ReportUtil.getInstance().getTodayRawTableName(probeId);
            respTimes = ServiceResponseTime.getResponseTimes(nameOfTheMO, new Properties(), statsTableName);
            String responseTime = respTimes.getProperty("DEVICE", "");
            if (responseTime.equals("")) {
                responseTime = "-1";
            }
            long pollID = -1;

            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            // The polled-data key is "stat", the lowercased and trimmed device name, and the fixed
            // id, separated by tab characters. The name must be given in that normalized form.
            // pollID stays -1 when no data exists.
            String pollDataKey = "stat" + '\t' + nameOfTheMO.toLowerCase().trim() + '\t' + "2.2.1.16";
            PolledData pollData = pollAPI.getPolledData(pollDataKey);
            if (pollData != null) {
                pollID = pollData.getId();
            }

            // The staleness check runs only for devices with a port above zero. The one-minute
            // offsets cancel out, so the test is now - lastTime > pollPeriod*1000. For example,
            // with pollPeriod 300, now 1,000,000 and lastTime 690,000, the gap of 310,000 is over
            // 300,000, so the value becomes "-1".
            if (obj.getPortNumber() > 0) {

                try {

                    Properties prop = obj.getProperties();
                    long currTime = System.currentTimeMillis();

                    if (pollData != null) {
                        long ONEMINUTE = (60000);
                        long time = (pollData.getLastTimeValue() - ONEMINUTE);
                        long currT = (currTime - ONEMINUTE);
                        // A missing or non-numeric pollPeriod throws here. The empty catch below
                        // then keeps the response time already read.
                        long compTime = (currT - (Long.parseLong(prop.getProperty("pollPeriod").trim()) * 1000));

                        if (compTime > time) {
                            responseTime = "-1";
                        }
                    }
                } catch (Exception e) {
                }
            }

            Properties resProps = null;
            // "-1" or empty becomes "NA". Any other value is formatted as value plus units, for
            // example "12" with units "ms".
            if ((!responseTime.equals("")) && !(responseTime.equals("-1"))) {
                resProps = util.getFormattedTimeValue(responseTime);
                responseTime = resProps.getProperty("timeVal") + resProps.getProperty("Units");
            } else {
                responseTime = "NA";
            }
            String packetLoss = dbUtil.getPacketLossString(nameOfTheMO, pollID, statsTableName);
            resultMap.put("packetLoss", packetLoss);
            resultMap.put("responseTime", responseTime);

            // The time zone comes from the JVM's user.timezone property. The date format is the
            // report default pattern.
            resultMap.put("timeZone", System.getProperty("user.timezone"));
            resultMap.put("format", ReportUtil.getInstance().getDefaultDateTimeformat().toPattern());
            resultMap.put("productInfo", opstorSnapshotObj.getTabInfo(nameOfTheMO, "ProductInfo"));

            snapshotData.put("summaryData", resultMap);
        }

        params.resp.sendResponse(response, util.mapToJSON(snapshotData));

    }

    public void getV2OpStorDeviceDetails(APIRequestParams params, HttpServletRequest req, HttpServletResponse response) throws Exception {
        // Serves either one component grid (when componentId is given) or a whole tab of the
        // device snapshot.
        String moName = req.getParameter("name");
        OpStorSnapshotService snapObj = new OpStorSnapshotService();
        TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");

        Map<String, String> parameterMap = new HashMap<>();

        ManagedObject mo = tApi.getByName(moName);
        Map snapshotData = new HashMap<>();
        if (mo != null) {
            try {
                // The model id is remapped through uiXMLProps and falls back to itself when
                // unmapped. The metadata must be loaded onto snapObj before getComponentById is
                // called below.
                String modelId = snapObj.commonServiceHelper.getModelIdFromMoName(mo.getName());
                modelId = snapObj.parser.uiXMLProps.getProperty(modelId, modelId);
                snapObj.deviceModelMetaData = MetaDataXMLUtil.loadDeviceMetadata(modelId);

                if (req.getParameter("componentId") != null) {

                    // "records" is copied even when null. "rows" is stored under the key "offset".
                    // page, total and the sort fields are copied only when non-empty.
                    parameterMap.put("records", req.getParameter("records"));
                    String page = req.getParameter("page");
                    if (page != null && !page.isEmpty()) {
                        parameterMap.put("page", req.getParameter("page"));
                    }
                    String rows = req.getParameter("rows");
                    if (rows != null && !rows.isEmpty()) {
                        parameterMap.put("offset", req.getParameter("rows"));
                    }
                    String total = req.getParameter("total");
                    if (total != null && !total.isEmpty()) {
                        parameterMap.put("total", req.getParameter("total"));
                    }

                    String sortByColumn = req.getParameter("sortByColumn");
                    if (sortByColumn != null && !sortByColumn.isEmpty()) {
                        parameterMap.put("sortByColumn", sortByColumn);
                    }

                    String sortOrder = req.getParameter("sortByType");
                    if (sortOrder != null && !sortOrder.isEmpty()) {
                        parameterMap.put("sortByType", sortOrder);
                    }

                    String isSearch = req.getParameter("_search");
                    // An absent or empty _search counts as "false". Only "true" (any case) copies
                    // the search field, string and operator.
                    isSearch = isSearch == null || isSearch.isEmpty() ? "false" : isSearch;
                    parameterMap.put("isSearch", isSearch);

                    if (isSearch.equalsIgnoreCase("true")) {
                        String searchField = req.getParameter("searchField");
                        if (searchField != null) {
                            parameterMap.put("searchColumn", searchField);
                        }

                        String searchString = req.getParameter("searchString");
                        if (searchString != null) {
                            parameterMap.put("searchString", searchString);
                        }

                        String searchOper = req.getParameter("searchOper");
                        if (searchOper != null) {
                            int operation = 0;
                            // Operator names map to the numbers the service expects: eq 0, ne 1,
                            // bw 10, ew 11, cn 12. Any other name falls to the default and also
                            // sends 0, the same as eq.
                            switch (searchOper.toLowerCase()) {
                                case "eq":
                                    operation = 0;
                                    break;
                                case "ne":
                                    operation = 1;
                                    break;
                                case "bw":
                                    operation = 10;
                                    break;
                                case "ew":
                                    operation = 11;
                                    break;
                                case "cn":
                                    operation = 12;
                                    break;
                                default:
                                    break;
                            }
                            parameterMap.put("searchOper", operation + "");
                        }
                    }
                    // A non-numeric componentId throws here. The catch below then prints the
                    // trace, and the still-empty map is sent.
                    long componentID = Long.parseLong(req.getParameter("componentId"));
                    parameterMap.put("componentId", componentID + "");
                    Component component = snapObj.deviceModelMetaData.getComponentById(componentID);
                    snapshotData = snapObj.getV2ComponentData(mo.getMoID(), parameterMap, component, true);
                } else {
                    String tabName = req.getParameter("tabName");
                    // tabName is passed as-is and may be null. parameterMap is empty on this path.
                    snapshotData = snapObj.getV2DeviceData(mo.getMoID(), parameterMap, mo.getName(), tabName);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // An unknown device gets an empty grid: zero page, records and total, no rows, plus an
            // error with code 422 and the device name.
            snapshotData.put("page", 0);
            snapshotData.put("records", 0);
            snapshotData.put("total", 0);
            snapshotData.put("rows", new ArrayList<>());
            snapshotData.put("error", new JSONObject().put("code", 422).put("message", NmsUtil.GetString("webclient.devices.devprop.csv.nomatchfordevice") + " : " + moName));

        }

        params.resp.sendResponse(response, util.mapToJSON(snapshotData));

    }

    public void getOpStorDeviceTemplates(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Map resultMap = SANUtil.getDeviceTemplates();
        params.resp.sendResponse(response, util.mapToJSON(resultMap));
    }

    public void getSupportedModelsAndPrerequisites(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String deviceTemplateSelected = request.getParameter("deviceTemplateSelected");
        if (deviceTemplateSelected == null) {
            // A missing template gets error 5000. A template with no data gets a plain JSON object
            // with "errorMessage" instead of an error response.
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opstor.deviceTemplate.not.selected")));
        } else {
            Map supportedModelsAndPrereqs = new SANUtil().getSupportedModelsAndPrerequisites(deviceTemplateSelected);
            if (supportedModelsAndPrereqs == null) {
                Map errorMessage = new HashMap();
                errorMessage.put("errorMessage", NmsUtil.GetString("opstor.device.doesnot.exists"));
                params.resp.sendResponse(response, util.mapToJSON(errorMessage));
            } else {
                try {
                    params.resp.sendResponse(response, util.mapToJSON(supportedModelsAndPrereqs));
                } catch (Exception ex) {
                    // Only a failure while sending is caught here. It is logged under the
                    // AdminApiHandler logger name.
                    Logger.getLogger(AdminApiHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

    }

    /**
     * Builds the message for the parameter-check codes. Codes 5003 and 5006 read resp.prop
     * "params", and 5009 reads "param", so callers must store the names under the matching key.
     * Any other code gets a null message. For example, errList ["userName","timeout"] is joined by
     * getListAsString and put into the missing-parameter text.
     */
    private String getResponseData(APIResponse resp, int respCode) {
        String msg = null;
        switch (respCode) {
            //Storage additional statuscodes
            case 5003:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
                break;
            case 5006:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterempty"), resp.prop.get("params"));
                break;
            case 5009:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), resp.prop.get("param"));
                break;

        }
        return resp.getErrorResponse(respCode, msg);
    }

    public void listMonitorInstance(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String moName = request.getParameter("name");
        String graphId = request.getParameter("graphId");
        StorageTestMonitor smtc = new StorageTestMonitor(moName);
        // graphId is required and numeric. Long.parseLong throws on null or bad text, and nothing
        // is caught here.
        Map dataMap = smtc.getIgnoredInstances(moName, Long.parseLong(graphId));
        params.resp.sendResponse(response, util.mapToJSON(dataMap));
    }

    public void updateIgnoredMonitorInstance(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        MonitorInstanceCacheHandler mich = MonitorInstanceCacheHandler.getInstance();
        String deviceName = request.getParameter("name");
        // Boolean.valueOf turns a missing or non-"true" value into false, which means unmanage.
        boolean isManage = Boolean.valueOf(request.getParameter("manage"));
        long graphId = Long.parseLong(request.getParameter("graphId"));
        // The checks run in order: graph name from the cache, device, then polled data. The first
        // failure sends an error map and skips the update.
        String graphName = mich.getGraphName(graphId);
        OpManagerObject opm = APIUtil.getInstance().getMO(deviceName);

        Map resultMap = new HashMap();
        Map<String, String> errorMap = new HashMap<>();
        if (opm == null) {
            errorMap.put("message", NmsUtil.GetString("webclient.snapshot.notreachable.title"));
            resultMap.put("error", errorMap);
        } else {
            if (graphName == null) {
                errorMap.put("message", "Graph not found");
                resultMap.put("error", errorMap);
            } else {
                PolledData pd = SANUtil.getPD(deviceName, graphName);
                if (pd == null) {
                    errorMap.put("message", "Graph PD not found");
                    resultMap.put("error", errorMap);
                } else {
                    String instance = request.getParameter("instanceList");
                    List<Integer> instanceList = new ArrayList<>();
                    if (instance != null && !instance.trim().isEmpty()) {
                        // Ids are split on commas and parsed as ints. Spaces around an id such as
                        // "1, 2" make Integer.parseInt throw. A blank value sends an empty list.
                        instanceList = Arrays.asList(instance.split(",")).stream().map(Integer::parseInt).collect(Collectors.toList());
                    }
                    if (mich.updateIgnoredInstance(pd.getId(), opm.getMoID(), instanceList, isManage)) {
                        String message = "opstor.monitor.instance.manage";
                        String desc = "opstor.monitor.instance.audit.enable";
                        if (!isManage) {
                            message = "opstor.monitor.instance.unmanage";
                            desc = "opstor.monitor.instance.audit.disable";
                        }
                        resultMap.put("success", NmsUtil.GetString(message));
                        // The placeholders are replaced with String.replace, not MessageFormat:
                        // {0} gets the number of instances, and {1} the graph display name. For
                        // example, three ids give "3".
                        desc = NmsUtil.GetString(desc).replace("{0}", (instanceList.size() + "")).replace("{1}", dbUtil.getGraphDisplayName(graphId));
                        // The audit operation id is looked up by the same message key as the
                        // success text. The MO id is passed as a string.
                        AuditUtil.getInstance().doAudit(((Long) auditOperations.get(message)), desc, 3, opm.getMoID() + "");
                    } else {
                        errorMap.put("message", NmsUtil.GetString("webclient.fwa.userip.failure"));
                        resultMap.put("error", errorMap);
                    }
                }
            }
        }
        params.resp.sendResponse(response, util.mapToJSON(resultMap));
    }

}
