/*
 * Runs REST-API device work behind one eagerly built singleton, in three paths. Discovery and
 * credential tests pick a connector class by device type, create it by reflection, log in and
 * process requests. Named credentials are stored in and read from the CredentialManager,
 * RESTAPICREDENTIAL and user or key auth tables, with passwords and API keys encrypted by
 * module-specific keys. Graph definitions for a device type become polling entries.
 * getRESTAPIGraphDetails builds per-graph maps, addRESTAPIMonitors turns each into a PolledData
 * plus REST request rows that share one poll id, and getRESTAPIPollData later reads those rows
 * back as RESTAPIObject maps. Certificate imports are remembered per URL in a shared static map,
 * so a URL that was trusted once is not imported again.
 */
package com.calvodex.opmanager.server.restapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.util.DevicePackageUtil;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.sdn.ACIDiscoveryHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The constructor is private and the only instance is created in a static initializer, so
 * connector setup runs once, when the class is first loaded.
 */
public class RESTAPIUtil {
    /**
     * Built during class initialization, so the constructor's calls to RESTAPIConstants and
     * ACIDiscoveryHandler finish before getInstance can return.
     */
    private static RESTAPIUtil util = new RESTAPIUtil();
    public static final String NETMASK = "255.255.255.0";
    /**
     * Keys are URLs exactly as passed in, and the value is true once trustCertificateFromURL has
     * returned without an exception. It is a concurrent map because addCertificateFromURLWithProxy
     * reads it without holding the lock that addCertificateFromURL uses.
     */
    private static Map<String, Boolean> certificateImported = new ConcurrentHashMap<String, Boolean>();
    /**
     * Calls RESTAPIConstants.initializeConnectors so that later getConnector lookups made through
     * this class find their entries. It also obtains the ACIDiscoveryHandler instance.
     */
    private RESTAPIUtil() {
        RESTAPIConstants.initializeConnectors();
        ACIDiscoveryHandler.getInstance();
    }
    public static RESTAPIUtil getInstance() {
        return util;
    }

    /**
     * Passes an empty additional-properties map. The builder's vendor, credential name, child
     * credentials and discovery type therefore end up null.
     */
    private RESTAPIInstanceBuilder createInstanceBuilder(Map<String, String> connectionProps, Map<String, String> authParams) throws Exception {
        return this.createInstanceBuilder(connectionProps, authParams, new HashMap());
    }

    /**
     * Copies host, port, protocol and apiDeviceType from connectionProps, plus the optional extras
     * from addnlProps, onto a new builder that also receives authParams. If userName is present,
     * user name and password are set, and password may be null. apiKey is used only when userName
     * is absent. With neither, apiCredential is left as the builder made it. addnlProps must not
     * be null, and its values must be Strings or the casts fail.
     */
    public RESTAPIInstanceBuilder createInstanceBuilder(Map<String, String> connectionProps, Map<String, String> authParams, Map<String, Object> addnlProps) throws Exception {
        String host = connectionProps.get("host"), port = connectionProps.get("port"), protocol = connectionProps.get("protocol"), apiDeviceType = connectionProps.get("apiDeviceType");
        String userName = authParams.get("userName"), password = authParams.get("password");
        String apiKey = authParams.get("apiKey");
        String ipmiVendor = (String)addnlProps.get("vendor");
        String credentialName = (String)addnlProps.get("credentialName");
        String childCredentials = (String)addnlProps.get("childCredentials");
        String discoveryType = (String)addnlProps.get("discoveryType");
        RESTAPIInstanceBuilder builder = new RESTAPIInstanceBuilder(host, port, protocol, apiDeviceType, authParams);
        builder.ipmiVendor = ipmiVendor;
        builder.discoveryType = discoveryType;
        builder.credentialName = credentialName;
        builder.childCredentials = childCredentials;
        if(userName != null) {
            builder.apiCredential.userName = userName;
            builder.apiCredential.password = password;
        } else if(apiKey != null) {
            builder.apiCredential.apiKey = apiKey;
        }
        return builder;
    }
    
    /**
     * Resolves the connector class for apiDeviceType, creates it, logs in, and calls
     * processRequest only when login returns "success", ignoring case. The result is the builder's
     * responseDataHolder. Any exception, including an unsupported type, is printed, and the caller
     * gets the empty map created at the start. The finally block calls logout whenever a connector
     * was created, even after a failed login.
     */
    public Map<String, Object> executeAPIDiscovery(Map<String, String> connectionProps, Map<String, String> authParams) throws Exception {
        RESTAPIDiscoveryConnector connector = null;
        Map<String, Object> responseData = new HashMap<String, Object>();
        try {
            RESTAPIInstanceBuilder builder = createInstanceBuilder(connectionProps, authParams);
            String apiDeviceType = connectionProps.get("apiDeviceType");
            String connectorName = RESTAPIConstants.getConnector(apiDeviceType);
            // A null device type and a type without a registered connector both end here. The
            // exception is only printed by the catch below and never reaches the caller.
            if(apiDeviceType == null || connectorName == null ) {
                throw new Exception("not supported connector " + apiDeviceType);
            }
            // newInstance requires an accessible no-argument constructor. The cast fails if the
            // named class is not a RESTAPIDiscoveryConnector.
            connector = (RESTAPIDiscoveryConnector) Class.forName(connectorName).newInstance();
            connector.setInstanceBuilder(builder);
            String loginMessage = connector.login();
            if(loginMessage != null && loginMessage.equalsIgnoreCase("success")){
                connector.processRequest();
            }
            // Also reached when login did not return "success". In that case processRequest was
            // skipped, and the returned map is whatever the builder's holder contains.
            responseData = connector.builder.responseDataHolder;
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(connector != null) {
                connector.logout();
            }
        }
        return responseData;
    }

    /**
     * Returns at once for a URL that has already been recorded as trusted. Any other URL goes to
     * the synchronized import.
     */
    public void addCertificateFromURLWithProxy(String url) throws Exception {
        if(certificateImported.containsKey(url)) {
            return;
        } else {
            this.addCertificateFromURL(url);
        }
    }

    /**
     * Synchronized, so imports run one at a time. The URL is recorded only after
     * trustCertificateFromURL returns normally. Exceptions are swallowed, so the caller never sees
     * a failure and a failed URL is tried again on its next call.
     */
    protected synchronized void addCertificateFromURL(String url) throws Exception {
        try {
            OPMCertificateManager cert = OPMCertificateManager.getInstance();
            cert.trustCertificateFromURL(url, true);
            certificateImported.put(url, true);
	    } catch(Exception ex) {
	        //ignore
	    }
    }

    /**
     * Encrypts the password with the key named CREDENTIAL_RESTAPIUSERAUTH, then writes the user
     * name and ciphertext to RESTAPIUSERAUTH. A null credManagerRow means no auth row exists yet,
     * so a new row is added; otherwise the row linked to credManagerRow is updated. CREDENTIALID
     * is copied from the CredentialManager row already in dObj, so that row must be added or
     * loaded before this call.
     */
    private void updateRESTAPIUserAuth(DataObject dObj, Map<String, String> credentialProps, Row credManagerRow) throws DataAccessException {
        String userName = credentialProps.get("userName");
        String password = credentialProps.get("password");
        String key =  ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("CREDENTIAL_RESTAPIUSERAUTH");
        password = ITOMSecurityUtil.getInstance().encryptWithKey(key, password);
        if(credManagerRow == null) {
            Row authRow = new Row("RESTAPIUSERAUTH");
            authRow.set("CREDENTIALID", dObj.getRow("CredentialManager").get("CREDENTIALID"));
            authRow.set("USERNAME", userName);
            authRow.set("PASSWORD", password);
            dObj.addRow(authRow);
        } else {
            Row apiCredRow = dObj.getRow("RESTAPIUSERAUTH", credManagerRow);
            apiCredRow.set("CREDENTIALID", dObj.getRow("CredentialManager").get("CREDENTIALID"));
            apiCredRow.set("USERNAME", userName);
            apiCredRow.set("PASSWORD", password);
            dObj.updateRow(apiCredRow);
        }
    }

    /**
     * Same pattern as the user variant, for RESTAPIKEYAUTH. The API key is encrypted with the key
     * named CREDENTIAL_RESTAPIKEYAUTH, which getRESTAPICredentialDetails also uses to decrypt, so
     * the two names must stay the same.
     */
    private void updateRESTAPIKeyAuth(DataObject dObj, Map<String, String> credentialProps, Row credManagerRow) throws DataAccessException {
        String apiKey = credentialProps.get("apiKey");
        String key =  ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("CREDENTIAL_RESTAPIKEYAUTH");
        apiKey = ITOMSecurityUtil.getInstance().encryptWithKey(key, apiKey);
        if(credManagerRow == null) {
            Row authRow = new Row("RESTAPIKEYAUTH");
            authRow.set("CREDENTIALID", dObj.getRow("CredentialManager").get("CREDENTIALID"));
            authRow.set("APIKEY", apiKey);
            dObj.addRow(authRow);
        } else {
            Row apiCredRow = dObj.getRow("RESTAPIKEYAUTH", credManagerRow);
            apiCredRow.set("CREDENTIALID", dObj.getRow("CredentialManager").get("CREDENTIALID"));
            apiCredRow.set("APIKEY", apiKey);
            dObj.updateRow(apiCredRow);
        }
    }

    /**
     * Creates the credential when isUpdate is false, or updates it when isUpdate is true. A
     * credential is one CredentialManager row, one RESTAPICREDENTIAL row and one auth row chosen
     * by authType, all written by a single DataAccess.update. On update the rows are found by
     * credentialName and the same name is written back, so the name itself cannot be changed here.
     * timeout must be a numeric string and authType must be non-null. The method returns true
     * whenever no exception is thrown.
     */
    public boolean updateRESTAPICredential(Map<String, String> credentialProps, boolean isUpdate) throws Exception {
        String credentialName = credentialProps.get("credentialName");
        String desc = credentialProps.get("desc");
        String type = credentialProps.get("type");
        String model = credentialProps.get("model");
        String protocol = credentialProps.get("protocol");
        String port = credentialProps.get("port");
        // When no port is given, it comes from the protocol. Only an exact, case-sensitive "https"
        // gives 443; anything else, including null, gives 80. For example, protocol "HTTPS" with
        // no port gives 80, and "https" gives 443.
        port = port != null ? port : ( "https".equals(protocol) ? "443" : "80" );
        String timeout = credentialProps.get("timeout");
        String authType = credentialProps.get("authType");
        // An update starts from the rows stored under this name. A new credential starts from an
        // empty writable data object.
        DataObject dObj = isUpdate ? getRESTAPICredentialDO(credentialName): new WritableDataObject();
        if(isUpdate) {
            Row credManagerRow = dObj.getRow("CredentialManager");
            credManagerRow.set("CREDENTIALNAME", credentialName);
            credManagerRow.set("DESCRIPTION", desc);
            credManagerRow.set("TYPE", type);
            dObj.updateRow(credManagerRow);
            Row apiCredRow = dObj.getRow("RESTAPICREDENTIAL", credManagerRow);
            // Copies CREDENTIALID from the loaded CredentialManager row so the detail row stays
            // linked to it.
            apiCredRow.set("CREDENTIALID", dObj.getRow("CredentialManager").get("CREDENTIALID"));
            apiCredRow.set("PROTOCOL", protocol);
            apiCredRow.set("PORT", Integer.parseInt(port));
            apiCredRow.set("TIMEOUT", Integer.parseInt(timeout));
            apiCredRow.set("AUTHTYPE", authType);
            apiCredRow.set("MODEL", model);
            dObj.updateRow(apiCredRow);
            // Any authType other than RESTAPIUserAuth, ignoring case, is treated as key auth. The
            // existing row is passed only if an auth row of that same kind is already linked. So
            // changing the auth type on update adds a new row of the new kind, and nothing here
            // removes the row of the old kind.
            if(authType.equalsIgnoreCase("RESTAPIUserAuth")) {
                updateRESTAPIUserAuth(dObj, credentialProps, dObj.getRow("RESTAPIUSERAUTH", credManagerRow) != null ? credManagerRow : null);
            } else {
                updateRESTAPIKeyAuth(dObj, credentialProps, dObj.getRow("RESTAPIKEYAUTH", credManagerRow) != null ? credManagerRow : null);
            }
        } else {
            // CREDENTIALID is not set here. The detail and auth rows below copy whatever this
            // added row holds for it, which links them within the same data object before the
            // write.
            Row credManagerRow = new Row("CredentialManager");
            credManagerRow.set("CREDENTIALNAME", credentialName);
            credManagerRow.set("DESCRIPTION", desc);
            credManagerRow.set("TYPE", type);
            dObj.addRow(credManagerRow);
            Row apiCredRow = new Row("RESTAPICREDENTIAL");
            apiCredRow.set("CREDENTIALID", dObj.getRow("CredentialManager").get("CREDENTIALID"));
            apiCredRow.set("PROTOCOL", protocol);
            apiCredRow.set("PORT", Integer.parseInt(port));
            apiCredRow.set("TIMEOUT", Integer.parseInt(timeout));
            apiCredRow.set("AUTHTYPE", authType);
            apiCredRow.set("MODEL", model);
            dObj.addRow(apiCredRow);
            if(authType.equalsIgnoreCase("RESTAPIUserAuth")) {
                updateRESTAPIUserAuth(dObj, credentialProps, null);
            } else {
                updateRESTAPIKeyAuth(dObj, credentialProps, null);
            }
        }
        // One write persists every added or changed row, so a credential and its auth row are
        // stored together.
        DataAccess.update(dObj);
        return true;
    }

    /**
     * Loads a named credential with its RESTAPICREDENTIAL row and only the auth table that matches
     * authType. All joins are inner joins, so a credential without the detail row, or without that
     * kind of auth row, gives an empty result. authType must be non-null.
     */
    public DataObject getRESTAPICredentialDO(String credentialName, String authType) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("CredentialManager"));
        sq.addSelectColumn(new Column("CredentialManager","*"));
        sq.addSelectColumn(new Column("RESTAPICREDENTIAL","*"));
        if(authType.equalsIgnoreCase("RESTAPIUserAuth")) {
            sq.addSelectColumn(new Column("RESTAPIUSERAUTH","*"));
            sq.addJoin(new Join("CredentialManager","RESTAPIUSERAUTH", new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},Join.INNER_JOIN));
        } else {
            sq.addSelectColumn(new Column("RESTAPIKEYAUTH","*"));
            sq.addJoin(new Join("CredentialManager","RESTAPIKEYAUTH", new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},Join.INNER_JOIN));
        }
        sq.addJoin(new Join("CredentialManager","RESTAPICREDENTIAL", new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},Join.INNER_JOIN));
        Criteria crit = new Criteria(new Column("CredentialManager","CREDENTIALNAME"),credentialName,QueryConstants.EQUAL);
        sq.setCriteria(crit);
        DataObject credManagerDO = DataAccess.get(sq);
        return credManagerDO;
    }
	
	/**
	 * Finds the credential mapped to a device through RESTAPICREDENTIALMAP and ManagedObject.NAME,
	 * narrowed by MODEL when model is not null. Both auth tables are left-joined, so whichever
	 * auth row exists comes back. The other joins are inner, so a device with no mapping gives an
	 * empty data object.
	 */
	public DataObject getRESTAPIMOCredentialDO(String deviceName, String model) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("RESTAPICREDENTIAL"));
        sq.addSelectColumn(new Column("RESTAPICREDENTIAL","*"));
        sq.addSelectColumn(new Column("CredentialManager","*"));
		sq.addSelectColumn(new Column("RESTAPICREDENTIALMAP","*"));
		sq.addSelectColumn(new Column("ManagedObject","*"));
        sq.addSelectColumn(new Column("RESTAPIUSERAUTH","*"));
		sq.addSelectColumn(new Column("RESTAPIKEYAUTH","*"));
        sq.addJoin(new Join("RESTAPICREDENTIAL","CredentialManager", new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},Join.INNER_JOIN));
		sq.addJoin(new Join("RESTAPICREDENTIAL","RESTAPIKEYAUTH", new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("RESTAPICREDENTIAL","RESTAPIUSERAUTH", new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("RESTAPICREDENTIAL","RESTAPICREDENTIALMAP", new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},Join.INNER_JOIN));
		sq.addJoin(new Join("RESTAPICREDENTIALMAP","ManagedObject", new String[]{"MOID"},new String[]{"MOID"},Join.INNER_JOIN));
        Criteria crit = new Criteria(new Column("ManagedObject","NAME"),deviceName,QueryConstants.EQUAL);
        if(model != null) {
            crit.and(new Criteria(new Column("RESTAPICREDENTIAL","MODEL"),model,QueryConstants.EQUAL));
        }
		sq.setCriteria(crit);
        DataObject credManagerDO = DataAccess.get(sq);
        return credManagerDO;
    }

    /**
     * Looks up a credential by name with every other table left-joined. A CredentialManager row is
     * therefore returned even when it has no detail or auth rows. updateRESTAPICredential uses
     * this query to load the rows it rewrites.
     */
    public DataObject getRESTAPICredentialDO(String credentialName) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("CredentialManager"));
        sq.addSelectColumn(new Column("CredentialManager","*"));
        sq.addSelectColumn(new Column("RESTAPICREDENTIAL","*"));
        sq.addSelectColumn(new Column("RESTAPIUSERAUTH","*"));
        sq.addSelectColumn(new Column("RESTAPIKEYAUTH","*"));
        sq.addJoin(new Join("CredentialManager","RESTAPICREDENTIAL", new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},Join.LEFT_JOIN));
        sq.addJoin(new Join("RESTAPICREDENTIAL","RESTAPIKEYAUTH", new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},Join.LEFT_JOIN));
        sq.addJoin(new Join("RESTAPICREDENTIAL","RESTAPIUSERAUTH", new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},Join.LEFT_JOIN));
        Criteria crit = new Criteria(new Column("CredentialManager","CREDENTIALNAME"),credentialName,QueryConstants.EQUAL);
        sq.setCriteria(crit);
        DataObject credManagerDO = DataAccess.get(sq);
        return credManagerDO;
    }

    /**
     * Device-based lookup that feeds the shared conversion from data object to map. An unmapped
     * device gives an empty map.
     */
    public Map<String, Object> getRESTAPICredentialDetails(String deviceName, String model) throws DataAccessException {
        DataObject dObj = getRESTAPIMOCredentialDO(deviceName, model);
        return getRESTAPICredentialDetails(dObj);
    }

    /**
     * Name-based lookup that feeds the same conversion. An unknown name gives an empty map.
     */
    public Map<String, Object> getRESTAPICredentialDetails(String credentialName) throws DataAccessException {
        DataObject dObj = getRESTAPICredentialDO(credentialName);
        return getRESTAPICredentialDetails(dObj);
    }

    /**
     * Returns the credential mapping rows of one managed object, each with its credential detail
     * row. Inner joins drop mappings whose credential has no detail row.
     */
    public DataObject getRESTAPICredentialMapDO(Long moId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("RESTAPICREDENTIAL"));
        sq.addSelectColumn(new Column("RESTAPICREDENTIAL","*"));
        sq.addSelectColumn(new Column("RESTAPICREDENTIALMAP","*"));
        sq.addJoin(new Join("RESTAPICREDENTIAL","RESTAPICREDENTIALMAP", new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},Join.INNER_JOIN));
        Criteria crit = new Criteria(new Column("RESTAPICREDENTIALMAP","MOID"), moId, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        DataObject credManagerDO = DataAccess.get(sq);
        return credManagerDO;
    }

    /**
     * Returns the child credential rows linked to a managed object, each joined with its
     * CredentialManager row.
     */
    public DataObject getDeviceChildCredentialMapDO(Long moId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl( new Table("DEVICECHILDCREDENTIALS") );
        sq.addSelectColumn( new Column("DEVICECHILDCREDENTIALS", "*"));
        sq.addSelectColumn( new Column("CredentialManager", "*"));
        sq.addJoin( new Join("DEVICECHILDCREDENTIALS","CredentialManager", new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},Join.INNER_JOIN) );
        Criteria crit = new Criteria(new Column("DEVICECHILDCREDENTIALS","MOID"), moId, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        DataObject credManagerDO = DataAccess.get(sq);
        return credManagerDO;
    }

    /**
     * Upserts the credential mapping of a device. A mapping row is added when the query finds
     * none; otherwise the found mapping row is rewritten with the new credential id.
     */
    public void addRESTAPICredentialMap(Long moId, Long credentialId) throws DataAccessException {
        DataObject dObj = getRESTAPICredentialMapDO(moId);
        if(dObj.isEmpty()) {
            Row row = new Row("RESTAPICREDENTIALMAP");
            row.set("MOID", moId);
            row.set("CREDENTIALID", credentialId);
            dObj.addRow(row);
        } else {
            Row row = dObj.getRow("RESTAPICREDENTIALMAP");
            row.set("MOID", moId);
            row.set("CREDENTIALID", credentialId);
            dObj.updateRow(row);
        }
        DataAccess.update(dObj);
    }

    public void addDeviceChildCredentialMap(Long moId, Long[] credentialIds) throws DataAccessException {
        // Replaces rather than merges. Every existing child credential row of the device is
        // deleted first, then one row is added for each id. An empty array therefore only clears
        // the old rows, and the isEmpty check below skips the write.
        DataAccess.delete(new Criteria(new Column("DEVICECHILDCREDENTIALS","MOID"), moId, QueryConstants.EQUAL));
        DataObject dObj = new WritableDataObject();
        for( Long credentialId : credentialIds ) {
            Row row = new Row("DEVICECHILDCREDENTIALS");
            row.set("MOID", moId);
            row.set("CREDENTIALID", credentialId);
            dObj.addRow(row);
        }
        if( !dObj.isEmpty() ) {
            DataAccess.update(dObj);
        }
    }
    
    /**
     * Flattens credential rows into one map. The keys are protocol, authType, port, timeout,
     * model, the decrypted userName/password or apiKey, and credentialName, credentialId, desc and
     * type. Each RESTAPICREDENTIAL row overwrites the same keys, so with several rows the last one
     * iterated wins, and an empty data object gives an empty map. Both auth tables are checked, so
     * a credential with rows in both carries password and apiKey together.
     */
    public Map<String, Object> getRESTAPICredentialDetails(DataObject dObj) throws DataAccessException {
        Map<String, Object> credProps = new HashMap<String, Object>();
        Iterator<Row> cRows = dObj.getRows("RESTAPICREDENTIAL");
        while(cRows.hasNext()) {
            Row credRow = cRows.next();
            String protocol = (String) credRow.get("PROTOCOL");
            String authType = (String) credRow.get("AUTHTYPE");
            String model = (String) credRow.get("MODEL");
            Integer port = (Integer) credRow.get("PORT");
            Integer timeout = (Integer) credRow.get("TIMEOUT");
            credProps.put("protocol", protocol);
            credProps.put("authType", authType);
            credProps.put("port", port);
            credProps.put("timeout", timeout);
            credProps.put("model", model);
            // The auth and manager rows are fetched relative to credRow, so they belong to the
            // credential being read rather than to another one in the same data object.
            Row authRow = dObj.getRow("RESTAPIUSERAUTH", credRow);
            if(authRow != null) {
                String userName = (String) authRow.get("USERNAME");
                String password = (String) authRow.get("PASSWORD");
                credProps.put("userName", userName);
                // Uses the same key name as updateRESTAPIUserAuth used to encrypt. If either name
                // changes alone, stored passwords no longer decrypt to their original text.
                String key = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("CREDENTIAL_RESTAPIUSERAUTH");
                password = ITOMSecurityUtil.getInstance().decryptWithKey(key, password);
                credProps.put("password", password);
            }
            authRow = dObj.getRow("RESTAPIKEYAUTH", credRow);
            if(authRow != null) {
                String apiKey = (String) authRow.get("APIKEY");
                String key = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("CREDENTIAL_RESTAPIKEYAUTH");
                apiKey = ITOMSecurityUtil.getInstance().decryptWithKey(key, apiKey);
                credProps.put("apiKey", apiKey);
            }
            authRow = dObj.getRow("CredentialManager", credRow);
            if(authRow != null) {
                String desc = (String) authRow.get("DESCRIPTION");
                String type = (String) authRow.get("TYPE");
                String credName = (String) authRow.get("CREDENTIALNAME");
                credProps.put("credentialName", credName);
                credProps.put("credentialId", (Long) authRow.get("CREDENTIALID"));
                credProps.put("desc", desc);
                credProps.put("type", type);
            }
        }
        return credProps;
    }

    /**
     * Collects every graph attached to a device type through DevicePackageToGraph, with its poll
     * template, protocol, graph type, REST request definitions, parameters and thresholds. Inner
     * joins drop any graph that lacks a REST mapping, poll template, protocol or graph type.
     * Thresholds and parameters are left joins and may be absent.
     */
    public DataObject getRESTAPIGraphsDO(String deviceType) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
        sq.addSelectColumn(new Column("DevicePackage","*"));
        sq.addSelectColumn(new Column("GRAPHDETAILS","*"));
        sq.addSelectColumn(new Column("RESTAPIGRAPHMAP","*"));
        sq.addSelectColumn(new Column("RESTAPIGRAPHDETAILS","*"));
        sq.addSelectColumn(new Column("DevicePackageToGraph","*"));
        sq.addSelectColumn(new Column("DeviceToGraphToThreshold","*"));
        sq.addSelectColumn(new Column("RESTAPIGRAPHPARAMS","*"));
        sq.addSelectColumn(new Column("POLLDATATEMPLATE","*"));
        sq.addSelectColumn(new Column("PROTOCOLDETAILS","*"));
        sq.addSelectColumn(new Column("GRAPHTYPE","*"));
        sq.addJoin(new Join("DevicePackage","DevicePackageToGraph", new String[]{"DEVICETYPEID"},new String[]{"DEVICETYPEID"},Join.INNER_JOIN));
        sq.addJoin(new Join("DevicePackageToGraph","GRAPHDETAILS", new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
        sq.addJoin(new Join("DevicePackageToGraph","DeviceToGraphToThreshold", new String[]{"DEVICEGRAPHID"},new String[]{"DEVICEGRAPHID"},Join.LEFT_JOIN));
        sq.addJoin(new Join("GRAPHDETAILS","RESTAPIGRAPHMAP", new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
        sq.addJoin(new Join("GRAPHDETAILS","POLLDATATEMPLATE", new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
        sq.addJoin(new Join("GRAPHDETAILS","PROTOCOLDETAILS", new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},Join.INNER_JOIN));
        sq.addJoin(new Join("GRAPHDETAILS","GRAPHTYPE", new String[]{"GRAPHTYPEID"},new String[]{"GRAPHTYPEID"},Join.INNER_JOIN));
        sq.addJoin(new Join("RESTAPIGRAPHMAP","RESTAPIGRAPHDETAILS", new String[]{"APIGRAPHID"},new String[]{"APIGRAPHID"},Join.INNER_JOIN));
        sq.addJoin(new Join("RESTAPIGRAPHDETAILS","RESTAPIGRAPHPARAMS", new String[]{"APIGRAPHID"},new String[]{"APIGRAPHID"},Join.LEFT_JOIN));
        Criteria crit = new Criteria(new Column("DevicePackage","DEVICETYPE"),deviceType,QueryConstants.EQUAL);
        sq.setCriteria(crit);
        DataObject apiDO = DataAccess.get(sq);
        return apiDO;
    }

    /**
     * Dedicated query for one device type. It starts from RESTAPIGRAPHMAP and keeps only graphs
     * named in the fixed list, without the device package or threshold tables.
     */
    public DataObject getMerakiNetworkGraphsDO() throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("RESTAPIGRAPHMAP"));
        sq.addSelectColumn(new Column("GRAPHDETAILS","*"));
        sq.addSelectColumn(new Column("RESTAPIGRAPHMAP","*"));
        sq.addSelectColumn(new Column("RESTAPIGRAPHDETAILS","*"));
        sq.addSelectColumn(new Column("RESTAPIGRAPHPARAMS","*"));
        sq.addSelectColumn(new Column("POLLDATATEMPLATE","*"));
        sq.addSelectColumn(new Column("PROTOCOLDETAILS","*"));
        sq.addSelectColumn(new Column("GRAPHTYPE","*"));
        sq.addJoin(new Join("RESTAPIGRAPHMAP","GRAPHDETAILS", new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
        sq.addJoin(new Join("GRAPHDETAILS","POLLDATATEMPLATE", new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
        sq.addJoin(new Join("GRAPHDETAILS","PROTOCOLDETAILS", new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},Join.INNER_JOIN));
        sq.addJoin(new Join("GRAPHDETAILS","GRAPHTYPE", new String[]{"GRAPHTYPEID"},new String[]{"GRAPHTYPEID"},Join.INNER_JOIN));
        sq.addJoin(new Join("RESTAPIGRAPHMAP","RESTAPIGRAPHDETAILS", new String[]{"APIGRAPHID"},new String[]{"APIGRAPHID"},Join.INNER_JOIN));
        sq.addJoin(new Join("RESTAPIGRAPHDETAILS","RESTAPIGRAPHPARAMS", new String[]{"APIGRAPHID"},new String[]{"APIGRAPHID"},Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("GRAPHDETAILS","GRAPHNAME"),new String[]{"MerakiNetworksPD"},QueryConstants.IN));
        DataObject apiDO = DataAccess.get(sq);
        return apiDO;
    }

    /**
     * Builds one map per graph name. Each holds poll settings under GraphConstants keys, threshold
     * info, a groupName, and an "apiGraph" map keyed by the REST graph id as text. Each "apiGraph"
     * entry holds the request method, URL, formats, redirect flag and URL, body and header
     * parameters. Graph names are the keys, so when two graphs share a name only the last is kept.
     * The result has the shape addRESTAPIMonitors expects.
     */
    public Map<String, Map<String, Object>> getRESTAPIGraphDetails(String deviceType) throws Exception {
        DataObject apiDO = null;
        // This device type uses the dedicated query, whose result has no DevicePackage,
        // DevicePackageToGraph or threshold rows.
        if("MerakiNetwork".equals(deviceType)) {
            apiDO = getMerakiNetworkGraphsDO();
        } else {
            apiDO = getRESTAPIGraphsDO(deviceType);
        }
        Iterator<Row> gItr = apiDO.getRows("GRAPHDETAILS");
        Map<String, Map<String, Object>> allGraphDetails = new HashMap<String, Map<String, Object>>();
        while(gItr.hasNext()) {
            Map<String, Object> graphMap = new HashMap<String, Object>();
            Row gdRow = gItr.next();
            String graphName = (String) gdRow.get("GRAPHNAME");
            Long graphId = (Long) gdRow.get("GRAPHID");
            Long protocolId = (Long) gdRow.get("PROTOCOLID");
            String desc = (String) gdRow.get("DESCRIPTION");
            String displayName = (String) gdRow.get("DISPLAYNAME");
            // Takes the first row of each of these tables directly. The inner joins in both
            // queries only return graphs that have at least one row in each.
            Row pdRow = (Row) apiDO.getRows("POLLDATATEMPLATE", gdRow).next();
            Row pdsRow = (Row) apiDO.getRows("PROTOCOLDETAILS", gdRow).next();
            Row gRow = (Row) apiDO.getRows("GRAPHTYPE", gdRow).next();
            String oid = (String) pdRow.get("OID");
            Long timeInterval = (Long) pdRow.get("TIMEINTERVAL");
            Boolean timeAvg = (Boolean)pdRow.get("TIMEAVG");
            Boolean isNumeric = (Boolean)pdRow.get("ISNUMERIC");
            Boolean saveAbsolute = (Boolean)pdRow.get("SAVEABSOLUTES");
            String protocolName = (String) pdsRow.get("PROTOCOLNAME");
            String graphType = (String) gRow.get("GRAPHTYPENAME");
            Row mapRow = apiDO.getRow("DevicePackageToGraph", gdRow);
            Iterator thresItr = apiDO.getRows("DeviceToGraphToThreshold", mapRow);
            List<String> thresholdNames = new ArrayList<String>();
            while(thresItr.hasNext()) {
                Row thresRow = (Row)thresItr.next();
                String thresholdName = (String) thresRow.get("THRESHOLDNAME");
                thresholdNames.add(thresholdName);
            }
            Properties thresholdProps = new Properties();
            // Thresholds are resolved only when names were found. Otherwise thresholdProps stays
            // empty, thresholdEnabled becomes null, and addPolledData treats the poll as having
            // thresholds off.
            if(!thresholdNames.isEmpty()) {
                thresholdProps = DevicePackageUtil.getInstance().populateThresholdInfo(thresholdProps, thresholdNames);
                Set<Properties> thresholdSet = (Set<Properties>) thresholdProps.get("thresholdSet");
                graphMap.put("thresholdSet", thresholdSet);
            }
            String thresholdEnabled = thresholdProps.getProperty("THRESHOLDENABLED");
            graphMap.put("thresholdEnabled", thresholdEnabled);
            Iterator apiGmItr = apiDO.getRows("RESTAPIGRAPHMAP", gdRow);
            graphMap.put("graphId", graphId);
            graphMap.put(GraphConstants.GRAPHNAME, graphName);
            graphMap.put(GraphConstants.DESCRIPTION, desc);
            graphMap.put(GraphConstants.DISPLAYNAME, displayName);
            graphMap.put(GraphConstants.OID, oid);
            graphMap.put(GraphConstants.TIMEINTERVAL, timeInterval );
            graphMap.put(GraphConstants.ISNUMERIC,isNumeric);
            graphMap.put(GraphConstants.TIMEAVG,timeAvg);
            graphMap.put(GraphConstants.SAVEABSOLUTES,saveAbsolute);
            graphMap.put(GraphConstants.DESCRIPTION,desc);
            graphMap.put(GraphConstants.PROTOCOLNAME,protocolName);
            graphMap.put(GraphConstants.PROTOCOLID,protocolId);
            graphMap.put(GraphConstants.GRAPHTYPENAME, graphType);
            Map<String, Object> apiGraph = new HashMap<String, Object>();
            while(apiGmItr.hasNext()) {
                Row gmRow = (Row) apiGmItr.next();
                Long apiGraphId = (Long) gmRow.get("APIGRAPHID");
                // Finds the REST graph detail rows by an APIGRAPHID criterion taken from the
                // mapping row.
                Criteria apiGraphCrit = new Criteria(new Column("RESTAPIGRAPHDETAILS","APIGRAPHID"),apiGraphId,QueryConstants.EQUAL);
                Iterator apiGraphItr = apiDO.getRows("RESTAPIGRAPHDETAILS", apiGraphCrit);
                while(apiGraphItr.hasNext()) {
                    Map<String, Object> apiGraphMap = new HashMap<String, Object>();
                    Row apiGraphRow = (Row) apiGraphItr.next();
                    String apiName = (String) apiGraphRow.get("APINAME");
                    String apiGroup = (String) apiGraphRow.get("APIGROUP");
                    String method = (String) apiGraphRow.get("METHOD");
                    String apiUrl = (String) apiGraphRow.get("APIURL");
                    String headers = (String) apiGraphRow.get("HEADERS");
                    String requestFormat = (String) apiGraphRow.get("REQUEST_FORMAT");
                    String responseFormat = (String) apiGraphRow.get("RESPONSE_FORMAT");
                    Boolean handleRedirects = (Boolean) apiGraphRow.get("HANDLEREDIRECTS");
                    apiGraphMap.put("apiName", apiName);
                    apiGraphMap.put("apiGroup", apiGroup);
                    apiGraphMap.put("apiGraphId", apiGraphId);
                    apiGraphMap.put("method", method);
                    apiGraphMap.put("apiUrl", apiUrl);
                    apiGraphMap.put("headers", headers);
                    apiGraphMap.put("requestFormat", requestFormat);
                    apiGraphMap.put("responseFormat", responseFormat);
                    apiGraphMap.put("handleRedirects", handleRedirects);
                    // Overwritten for each REST graph, so the graph keeps the group of the last
                    // REST graph iterated.
                    graphMap.put("groupName", apiGroup);
                	getRESTAPIParams(apiDO, apiGraphRow, apiGraphMap);
                    // The key is the id as text. addRESTAPIPolledData iterates these entries but
                    // stores only their values.
                    apiGraph.put(apiGraphId+"", apiGraphMap);
                }
            }
            graphMap.put("apiGraph", apiGraph);
            allGraphDetails.put(graphName, graphMap);
        }
        return allGraphDetails;
    }

    /**
     * Returns "ACI" for the three device type names listed and "RESTAPI" for any other. deviceType
     * must be non-null, because a switch on a null String throws.
     */
    private String getPDGroup(String deviceType){
    	String group = "RESTAPI";
    	switch(deviceType) {
    		case "Cisco ACI":
    		case "Cisco APIC":
    		case "Cisco ACI Nexus 9000":
    			group = "ACI";
    	}
    	return group;
    }

	/**
	 * Sorts the parameter rows of one REST graph into URL, body and header maps by an exact match
	 * on PARAMHOLDER. Other holder values are ignored, and a repeated name keeps its last value.
	 * Any error is printed and leaves the three keys unset in apiGraphMap.
	 */
	private void getRESTAPIParams(DataObject apiDO, Row apiGraphRow, Map<String, Object> apiGraphMap) {
		try{
			Map<String, String> reqUrlParams = new HashMap<String, String>();
			Map<String, String> reqBodyParams = new HashMap<String, String>();
			Map<String, String> reqHeaderParams = new HashMap<String, String>();
			Iterator apiParamsItr = apiDO.getRows("RESTAPIGRAPHPARAMS", apiGraphRow);
			while(apiParamsItr.hasNext()) {
                Row apiParamRow = (Row) apiParamsItr.next();
                String paramName = (String) apiParamRow.get("PARAMNAME");
                String paramVal = (String) apiParamRow.get("PARAMVALUE");
                String paramHolder = (String) apiParamRow.get("PARAMHOLDER");
                if(paramHolder.equals("URL")) {
                    reqUrlParams.put(paramName, paramVal);
                } else if(paramHolder.equals("BODY")) {
                    reqBodyParams.put(paramName, paramVal);
                } else if(paramHolder.equals("HEADER")) {
                    reqHeaderParams.put(paramName, paramVal);
                }
            }
            apiGraphMap.put("reqUrlParams", reqUrlParams);
            apiGraphMap.put("reqBodyParams", reqBodyParams);
            apiGraphMap.put("reqHeaderParams", reqHeaderParams);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
    
    /**
     * Same as the three-argument form, with no reporting server.
     */
    public boolean addRESTAPIMonitors(Map<String, Map<String, Object>> graphProps, ManagedObject mObj) {
        return addRESTAPIMonitors(graphProps, mObj, null);
    }

    /**
     * For each graph, takes a new poll id and stores reportServer in the graph map, which changes
     * the caller's map. It then registers the PolledData and writes the REST request rows under
     * the same id. A failure for one graph is printed and the loop moves on. The method returns
     * true even when some or all graphs failed.
     */
    public boolean addRESTAPIMonitors(Map<String, Map<String, Object>> graphProps, ManagedObject mObj, String reportServer) {
        try {
            Iterator<Map.Entry<String,  Map<String, Object>>> itr = graphProps.entrySet().iterator();
            while(itr.hasNext()) {
                try {
                    Map.Entry<String,  Map<String, Object>> entry = itr.next();
                    String key = entry.getKey();
                    // This id links the PolledData to its RESTAPIPOLLEDDATA rows, which
                    // getRESTAPIPollData later finds by POLLID.
                    long pollId  = PollMgr.getNextPollId();
                    Map<String, Object> graphProp = entry.getValue();
                    graphProp.put("reportServer", reportServer);
                    // Runs before the REST rows are written, so if it throws, no REST rows are
                    // stored for that graph.
                    addPolledData(graphProp, mObj, pollId);
                    addRESTAPIPolledData(graphProp, mObj, pollId);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Builds one PolledData from the device's properties and one graph map, then passes it to
     * PollAPI.addPoll. GRAPHTYPENAME, TIMEINTERVAL, TIMEAVG and SAVEABSOLUTES must be present and
     * non-null, or the equals call and unboxing throw. isNumeric, policyName, groupName,
     * thresholdEnabled, thresholdSet and reportServer are optional.
     */
    @SuppressWarnings("unchecked")
    public void addPolledData(Map<String,Object> graphProps, ManagedObject mObj, long pollId) throws Exception
    {
        PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
        Properties moProps = mObj.getProperties();
        String moName = moProps.getProperty("name");
        String dnsName = moProps.getProperty("dnsName");
        String snmpport = (String)moProps.get("snmpport");
        String version = moProps.getProperty("version", "");
        String userName = moProps.getProperty("userName","");
        String contextName = moProps.getProperty("contextName","");
        String webNMS = (String)moProps.get("webNMS");
        String failureThreshold = "1";
        String dhcp = (String)moProps.get("isDHCP");
        String community = (String)moProps.get("community");
        String communityStr = moProps.getProperty("COMMUNITY");

        // Timeout and retries stay 0 unless the object is an OpManagerObject, in which case they
        // are read from it as a TopoObject.
        int snmpTimeout = 0, snmpRetries = 0;
        if(mObj instanceof OpManagerObject) {
                TopoObject topoObject = (TopoObject)mObj;
                snmpTimeout = topoObject.getSnmpTimeout();
                snmpRetries = topoObject.getSnmpRetries();
        }
        // 161 is only a local default and never reaches the PolledData on its own. setPort is
        // called only when the device has an snmpport property, which must then parse as an int.
        int port = 161;
        String graphType = (String) graphProps.get(GraphConstants.GRAPHTYPENAME);
        String graphName =  (String)graphProps.get(GraphConstants.GRAPHNAME);
        Boolean isNumeric = (Boolean)graphProps.get(GraphConstants.ISNUMERIC);
        Long graphId = (Long) graphProps.get("graphId");
        Long interval = (Long) graphProps.get(GraphConstants.TIMEINTERVAL);
        String reportServer = (String) graphProps.get("reportServer");
        String thresholdEnabled = (String) graphProps.get("thresholdEnabled");
        PolledData pd = new PolledData();
        pd.setId(pollId);
        pd.setActive(true);
        pd.setAgent(moName);
        // This device type uses a fixed host as both DNS name and reporting server; a non-null
        // reportServer below still replaces the reporting server. Both branches schedule the first
        // poll 5*60*1000 = 300000 ms, or five minutes, from now.
        if("MerakiNetwork".equals(mObj.getType())) {
        	pd.setDnsName("api.meraki.com");
        	pd.setReportingServer("api.meraki.com");
        	pd.setTimeVal(System.currentTimeMillis()+5*60*1000);
        } else {
        	pd.setDnsName(dnsName);
        	pd.setTimeVal(System.currentTimeMillis()+5*60*1000);
        }
        pd.setName(graphName);
        // Numeric type is 2 only when isNumeric is explicitly false. Null or true give 1.
        int isNumericVal = (isNumeric != null && !isNumeric ? 2 :1);
        pd.setNumericType(isNumericVal);
        String policyName = (String) graphProps.get("policyName");
        // A missing or empty policy name falls back to the graph name.
        policyName = (policyName == null || policyName.equals("") ? graphName : policyName);
        pd.setPolicyName(policyName);
        // The COMMUNITY property wins over community when it is present.
        community = communityStr == null ? community : communityStr;
        pd.setCommunity(community);
        pd.setGraphID(graphId+"");
        pd.setSnmpTimeout(snmpTimeout);
        pd.setSnmpRetries(snmpRetries);
        if(failureThreshold != null)
        {
            pd.setFailureThreshold(Integer.parseInt(failureThreshold));
        }

        if(snmpport !=null)
        {
            port = Integer.parseInt(snmpport);
            pd.setPort(port);
        }

        pd.setSnmpVersion(version);
        // The poll is created inactive when any of these three NmsUtil flags is set.
        if(com.adventnet.nms.util.NmsUtil.isNCM || com.adventnet.nms.util.NmsUtil.isNetFlow || com.adventnet.nms.util.NmsUtil.isOpUtils)
        {
            pd.setActive(false);
        }
        pd.setUserName(userName);
        pd.setContextName(contextName);
        pd.setWebNMS(webNMS);
        pd.setParentObj(mObj.getName());
        pd.setOwnerName(mObj.getOwnerName());
        // TIMEINTERVAL must be a Long, because the graph map cast reads it that way. It is
        // narrowed to int for the poll period.
        int period = interval.intValue();
        pd.setPeriod(period);
        String protocol = (String)graphProps.get(GraphConstants.PROTOCOLNAME);
        pd.setProtocol(protocol);

        String groupName = (String)graphProps.get("groupName");
        if(groupName != null)
             pd.setGroupName(groupName);

        // A "multiple" graph type, matched case-sensitively, marks the poll as multiple polled
        // data.
        if(graphType.equals("multiple"))
        {
            pd.setIsMultiplePolledData(true);
        }
        String oid = (String)graphProps.get(GraphConstants.OID);
        pd.setOid(oid);

       // Thresholds apply only when thresholdEnabled equals "Enabled", ignoring case. Each
       // Properties in thresholdSet is registered under a new name from
       // ThresholdSupport.getThresholdName(1), and the collected names are attached to the poll.
       // With the flag on but no set, the threshold flag is true and no names are added here.
       if((thresholdEnabled != null) && thresholdEnabled.equalsIgnoreCase("Enabled"))
       {
           pd.setThreshold(true);
           Set<Properties> thSet = (Set<Properties>)graphProps.get("thresholdSet");
           if((thSet != null) && !thSet.isEmpty())
           {
                pd.setThreshold(true);
                Vector thresholdList = new Vector();
                for(Properties thProp : thSet)
                {
                    String threshName = ThresholdSupport.getInstance().getThresholdName(1);
                    ThresholdSupport.getInstance().addThresholdObject(threshName, thProp);
                    thresholdList.addElement(threshName);
                }
                pd.setThresholdNames(thresholdList);
            }
        }
        else
        {
             pd.setThreshold(false);
        }

        Boolean bool = (Boolean) graphProps.get(GraphConstants.TIMEAVG);
        boolean timAvg = bool.booleanValue();
        pd.setTimeAvg(timAvg);

        boolean saveAbs = ((Boolean)graphProps.get(GraphConstants.SAVEABSOLUTES)).booleanValue();
        pd.setSaveAbsolutes(saveAbs);

        // Replaces any reporting server set above, including the fixed host of the dedicated
        // device type.
        if(reportServer != null) {
            pd.setReportingServer(reportServer);
        }

        pollAPI.addPoll(pd);
    }

    /**
     * Writes one RESTAPIPOLLEDDATA row for each entry of the graph's apiGraph map, with its URL,
     * body and header parameter rows, under the poll id that addPolledData used. Each entry is
     * stored by its own DataAccess.add, so an exception partway leaves the earlier entries stored.
     * The parameter maps must be present, since the parameter writer iterates them directly.
     */
    private void addRESTAPIPolledData(Map<String,Object> graphProps, ManagedObject mObj, long pollId) throws Exception
    {
        Map<String,Object> apiGraph = (Map<String,Object>)graphProps.get("apiGraph");
        Iterator<Map.Entry<String, Object>> itr = apiGraph.entrySet().iterator();
        while(itr.hasNext()) {
            DataObject apiGraphDO = new WritableDataObject();
            Map.Entry<String, Object> entry = itr.next();
            String apiGraphId = entry.getKey();
            Map<String, Object> apiGraphMap = (Map<String, Object>) entry.getValue();
            String apiName = (String) apiGraphMap.get("apiName");
            String method= (String) apiGraphMap.get("method");
            String apiUrl = (String) apiGraphMap.get("apiUrl");
            String headers = (String) apiGraphMap.get("headers");
            String apiGroup = (String) apiGraphMap.get("apiGroup");
            String requestFormat = (String) apiGraphMap.get("requestFormat");
            String responseFormat = (String) apiGraphMap.get("responseFormat");
            Boolean handleRedirects = (Boolean) apiGraphMap.get("handleRedirects");
            Map<String, Object> reqUrlParams = (Map<String, Object>) apiGraphMap.get("reqUrlParams");
            Map<String, Object> reqBodyParams = (Map<String, Object>) apiGraphMap.get("reqBodyParams");
            Map<String, Object> reqHeaderParams = (Map<String, Object>) apiGraphMap.get("reqHeaderParams");
            Row apiPollRow = new Row("RESTAPIPOLLEDDATA");
            apiPollRow.set("POLLID", pollId);
            apiPollRow.set("APINAME", apiName);
            apiPollRow.set("METHOD", method);
            apiPollRow.set("APIURL", apiUrl);
            apiPollRow.set("APIGROUP", apiGroup);
            apiPollRow.set("RESPONSE_FORMAT", responseFormat);
            apiPollRow.set("REQUEST_FORMAT", requestFormat);
            apiPollRow.set("HEADERS", headers);
            apiPollRow.set("HANDLEREDIRECTS", handleRedirects);
            apiGraphDO.addRow(apiPollRow);
            // APIPOLLID is not set here. The parameter rows copy whatever the added row holds for
            // it, which links them to that row within the same data object before the add.
            Object apiPollId = apiGraphDO.getRow("RESTAPIPOLLEDDATA").get("APIPOLLID");
            addRESTAPIParams(apiGraphDO, reqUrlParams, "URL", apiGraphMap, apiPollId);
            addRESTAPIParams(apiGraphDO, reqBodyParams, "BODY", apiGraphMap, apiPollId);
            addRESTAPIParams(apiGraphDO, reqHeaderParams, "HEADER", apiGraphMap, apiPollId);
            DataAccess.add(apiGraphDO);
        }
    }

    /**
     * Adds one RESTAPIPOLLEDDATAPARAMS row for each map entry, tagged with the holder so that
     * getRESTAPIPollData can sort the rows back by "URL", "BODY" or "HEADER". Values must be
     * Strings. Rows are only added to apiGraphDO; the caller persists them.
     */
    private void addRESTAPIParams(DataObject apiGraphDO, Map<String, Object> paramMap, String paramHolder, Map<String, Object> apiGraphMap,  Object apiPollId) throws Exception
    {
        Iterator<Map.Entry<String, Object>> itr = paramMap.entrySet().iterator();
        String apiName = (String) apiGraphMap.get("apiName");
        while(itr.hasNext()) {
            Map.Entry<String, Object> entry = itr.next();
            String key = entry.getKey();
            String val = (String) entry.getValue();
            Row apiPollRow = new Row("RESTAPIPOLLEDDATAPARAMS");
            apiPollRow.set("APIPOLLID",apiPollId);
            apiPollRow.set("APINAME", apiName);
            apiPollRow.set("PARAMNAME", key);
            apiPollRow.set("PARAMVALUE", val);
            apiPollRow.set("PARAMHOLDER", paramHolder);
            apiGraphDO.addRow(apiPollRow);
        }
    }

    /**
     * Loads the REST request rows of all poll ids in one query, then regroups them as a map from
     * poll id to a map from api poll id to RESTAPIObject. Each requested id gets an entry, which
     * is empty if nothing was stored for it. The exception is an id whose processing throws: the
     * error is printed and that id is left out of the result.
     */
    public Map<Long, Map<Long, RESTAPIObject>> getRESTAPIPollData(Long[] pollIds) throws Exception {
        DataObject dObj = getRESTAPIPollDataDO(pollIds);
        Map<Long, Map<Long, RESTAPIObject>> pollMap = new HashMap<Long, Map<Long, RESTAPIObject>>();
        for(Long pId : pollIds) {
            try {
                Criteria crit = new Criteria(new Column("RESTAPIPOLLEDDATA", "POLLID"), pId, QueryConstants.EQUAL);
                Iterator<Row> itr = dObj.getRows("RESTAPIPOLLEDDATA", crit);
                Map<Long, RESTAPIObject> apiPollMap = new HashMap<Long, RESTAPIObject>();
                while (itr.hasNext()) {
                    Row apiRow = itr.next();
                    Long apiPollId = (Long) apiRow.get("APIPOLLID");
                    Long pollId = (Long) apiRow.get("POLLID");
                    String apiName = (String) apiRow.get("APINAME");
                    String method = (String) apiRow.get("METHOD");
                    String apiUrl = (String) apiRow.get("APIURL");
                    String resFormat = (String)apiRow.get("RESPONSE_FORMAT");
                    String reqFormat = (String)apiRow.get("REQUEST_FORMAT");
                    String apiGroup = (String)apiRow.get("APIGROUP");
                    String headers = (String)apiRow.get("HEADERS");
                    Boolean handleRedirects = (Boolean) apiRow.get("HANDLEREDIRECTS");
                    Map<String, Object> reqUrlParams = new HashMap<String, Object>();
                    Map<String, String> reqBodyParams = new HashMap<String, String>();
                    Map<String, String> reqHeaderParams = new HashMap<String, String>();
                    // Parameter rows are read relative to apiRow, so each request gets only its
                    // own parameters.
                    Iterator<Row> paramItr = dObj.getRows("RESTAPIPOLLEDDATAPARAMS", apiRow);
                    RESTAPIObject restAPIObj = new RESTAPIObject(apiName, apiUrl, method, pollId, apiPollId);
                    restAPIObj.requestType = reqFormat;
                    restAPIObj.responseType = resFormat;
                    restAPIObj.handleRedirects = handleRedirects;
                    while (paramItr.hasNext()) {
                        Row paramRow = paramItr.next();
                        String paramName = (String) paramRow.get("PARAMNAME");
                        String paramVal = (String) paramRow.get("PARAMVALUE");
                        String paramHolder = (String) paramRow.get("PARAMHOLDER");
                        if(paramHolder.equals("URL")) {
                            reqUrlParams.put(paramName, paramVal);
                        } else if(paramHolder.equals("BODY")) {
                            reqBodyParams.put(paramName, paramVal);
                        }else if(paramHolder.equals("HEADER")) {
                            reqHeaderParams.put(paramName, paramVal);
                        }
                    }
                    // Only one body value is used, the first entry of a HashMap whose order is
                    // unspecified. With a single BODY row its value becomes requestBody unchanged.
                    // With none, requestBody is left unset. With several, which one is chosen
                    // depends on HashMap order.
                    Iterator<Map.Entry<String, String>> bodyReqItr = reqBodyParams.entrySet().iterator();
                    if(bodyReqItr.hasNext()) {
                        restAPIObj.requestBody = bodyReqItr.next().getValue();
                    }
                    restAPIObj.requestParams = reqUrlParams;
                    restAPIObj.requestHeaders = reqHeaderParams;
                    restAPIObj.apiGroup = apiGroup;
                    apiPollMap.put(apiPollId, restAPIObj);
                }
                pollMap.put(pId, apiPollMap);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return pollMap;
    }

    /**
     * The left join keeps request rows that have no parameters. All pollIds go into a single IN
     * criterion.
     */
    private DataObject getRESTAPIPollDataDO(Long[] pollIds) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("RESTAPIPOLLEDDATA"));
        sq.addSelectColumn(new Column("RESTAPIPOLLEDDATA","*"));
        sq.addSelectColumn(new Column("RESTAPIPOLLEDDATAPARAMS","*"));
        sq.addJoin(new Join("RESTAPIPOLLEDDATA","RESTAPIPOLLEDDATAPARAMS", new String[]{"APIPOLLID"},new String[]{"APIPOLLID"},Join.LEFT_JOIN));
        Criteria crit = new Criteria(new Column("RESTAPIPOLLEDDATA","POLLID"),pollIds,QueryConstants.IN);
        sq.setCriteria(crit);
        DataObject apiDO = DataAccess.get(sq);
        return apiDO;
    }

    /**
     * Builds a builder without credentials, for the discovery overload that is given the APIs to
     * run.
     */
    private RESTAPIInstanceBuilder createInstanceBuilder(Map<String, String> connectionProps) throws Exception {
        String host = connectionProps.get("host"), port = connectionProps.get("port"), protocol = connectionProps.get("protocol"), apiDeviceType = connectionProps.get("apiDeviceType");
        RESTAPIInstanceBuilder builder = new RESTAPIInstanceBuilder(host, port, protocol, apiDeviceType);
        return builder;
    }

    /**
     * Follows the same flow as the credential-based overload, but the builder has no credentials.
     * The given RESTAPIObject list is handed to the connector only after a successful login, just
     * before processRequest. Errors are printed, the map created at the start is returned instead,
     * and logout runs in finally whenever a connector was created.
     */
    public Map<String, Object> executeAPIDiscovery(Map<String, String> connectionProps, List<RESTAPIObject> apisToExecute) throws Exception {
        RESTAPIDiscoveryConnector connector = null;
        Map<String, Object> responseData = new HashMap<String, Object>();
        try {
            RESTAPIInstanceBuilder builder = createInstanceBuilder(connectionProps);
            String apiDeviceType = connectionProps.get("apiDeviceType");
            String connectorName = RESTAPIConstants.getConnector(apiDeviceType);
            if(apiDeviceType == null || connectorName == null ) {
                throw new Exception("not supported connector " + apiDeviceType);
            }
            connector = (RESTAPIDiscoveryConnector) Class.forName(connectorName).newInstance();
            connector.setInstanceBuilder(builder);
            String loginMessage = connector.login();
            if(loginMessage != null && loginMessage.equalsIgnoreCase("success")){
                connector.setAPIsToExecute(apisToExecute);
                connector.processRequest();
            }
            responseData = connector.builder.responseDataHolder;
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(connector != null) {
                connector.logout();
            }
        }
        return responseData;
    }

    /**
     * Returns true only when the connector's login returns "success", ignoring case. An
     * unsupported type, any exception or any other login result gives false. No request is
     * processed.
     */
    public boolean restAPITestCredential(Map<String, String> connectionProps, Map<String, String> authParams, Map<String, Object> addnlProps) {
        RESTAPIDiscoveryConnector connector = null;
        try {
            RESTAPIInstanceBuilder builder = createInstanceBuilder(connectionProps, authParams, addnlProps);
            String apiDeviceType = connectionProps.get("apiDeviceType");
            String connectorName = RESTAPIConstants.getConnector(apiDeviceType);
            if(apiDeviceType == null || connectorName == null ) {
                throw new Exception("not supported connector " + apiDeviceType);
            }
            connector = (RESTAPIDiscoveryConnector) Class.forName(connectorName).newInstance();
            connector.setInstanceBuilder(builder);
            String loginMessage = connector.login();
            if(loginMessage != null && loginMessage.equalsIgnoreCase("success")){
                return true;
            }
        } catch(Exception ex) {
           ex.printStackTrace();
        } 
        return false;
    }
}
