/*
 * Discovers a virtualization cluster's inventory through its REST API and keeps the local database
 * in step with it. testCredential checks one credential with a single HTTPS GET, and
 * getDiscoverableEntities tries credentials in turn until one works, then fetches the entity list.
 * performNXInventoryDiscovery, started by a user, and performRediscovery, run on a schedule, both
 * fill the static devicePropsCache through updateDevicePropsToCache. rediscoverInventory then
 * compares each cached entity list with the stored rows and queues updates, deletions and inserts
 * for each entity type. Finally, hosts and VMs with an address are sent to network discovery and
 * mapped to managed objects, with discoveryMap keyed by cluster UUID marking a run in progress and
 * the static isNxDiscSuccess flag deciding the closing audit entry.
 */
package com.calvodex.opmanager.nutanix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.InetAddress;
import java.net.URL;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.bind.DatatypeConverter;

/**
 *
 * Handles Nutanix Inventory discovery
 */
public class NutanixDiscoveryUtil {

    public static HashMap<String, Properties> deviceCredCache = new HashMap<>();
    /**
     * Cache keyed by cluster UUID, then by entity-type constant (cluster, host, VM, storage
     * container, pool, disk, volume group, virtual disk), each holding the REST property sets for
     * that type. updateDevicePropsToCache replaces a cluster's whole inner map at once.
     * getIPFromDeviceCache, rediscoverInventory and the first-time store read it. The Properties
     * objects inside are changed in place by updateSelectionState and trimmed by some of the
     * update helpers.
     */
    public static HashMap<String, HashMap< String, List<Properties>>> devicePropsCache = new HashMap<>();
    /**
     * Outcome flag shared by both discovery paths and the background discovery thread. Each run
     * sets it to true at the start, and any persistence or cache failure sets it to false. It is
     * read at the end of a run to choose between the success and failure audit entries.
     */
    private static boolean isNxDiscSuccess = false;

    /**
     * Tests one credential against the cluster and returns a map whose "Success" value is the
     * string "true" or "false", plus "ErrorMsg" when the server answers with an error body or when
     * the proxy-tunnel failure is seen. On success the credential is also stored in the device
     * credential cache, so getDiscoverableEntities can rely on it for the REST calls that follow.
     */
    public Map testCredential(String devMOName, NutanixCredential nxCred, String prismElementType, boolean acceptCookies) {

        Map<String,String> toRet = new HashMap<>();
        // Preset to failure so that every exception path below returns "false" without having to
        // set it.
        toRet.put ("Success", "false");

        try {

            // The request goes to the machine the device is polled through when one is configured,
            // and falls back to the device name itself.
            String collectMachineName = APIUtil.getInstance().getPollUsing(devMOName, true);
            if(collectMachineName == null) {
                collectMachineName = devMOName;
            }

            String userName = nxCred.getUserName();
            String password = nxCred.getPassword();
            int port = nxCred.getPort();
            // Timeout is held in seconds and converted for setReadTimeout, e.g. 30 becomes 30000
            // ms.
            int timeOut = nxCred.getTimeout() * 1000;
            // The port is turned into a string before formatting because MessageFormat groups
            // numeric arguments by locale, so 12345 passed as an int could appear as "12,345" and
            // break the URL.
            String urlStr = MessageFormat.format(NutanixConstants.tokenized_URL,collectMachineName,port+"",NutanixConstants.url_PARAM_CLUSTER);

            //Accept the SSL certificate
            OPMCertificateManager cert = OPMCertificateManager.getInstance();
            cert.trustCertificateFromURL(urlStr, true);

            // Clear all cookies
            CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
            // getDefault returns null when no process-wide handler is installed, so there may be
            // nothing to clear. Removing stored cookies makes each test authenticate with the
            // Basic header below rather than with a session cookie left by an earlier login. If
            // the installed handler is not a CookieManager, the cast throws and the generic catch
            // returns "false".
            if (cookieManager != null) {
                CookieStore rawCookieStore = cookieManager.getCookieStore();
                rawCookieStore.removeAll();
            }
            // Replaces the handler for the whole JVM, not just this connection, so every later
            // HTTP(S) connection in the process stores and returns cookies under ACCEPT_ALL.
            // getDiscoverableEntities always passes true here.
            if(acceptCookies) {
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            }

            URL url = new URL(urlStr);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(timeOut);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Basic "+getEncodedAuthDetails(userName, password));
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            // getResponseCode sends the request and waits up to the read timeout. Only an exact
            // 200 counts as success; any other status, including other 2xx codes, goes to the
            // error branch.
            if (conn.getResponseCode() == 200) {
                //update the cred cache
                NutanixUtil.getInstance().updateDeviceCredCache(devMOName, nxCred);
                toRet.put ("Success", "true");
            }else {
                StringBuilder errSb = new StringBuilder();
                // The error body is read line by line and joined without separators. If
                // getErrorStream returns null (no body), the reader constructor throws
                // NullPointerException, which the generic catch logs, and the map keeps "Success"
                // false with no "ErrorMsg".
                BufferedReader br1 = new BufferedReader(new InputStreamReader((conn.getErrorStream())));

                String errMsg;
                while ((errMsg = br1.readLine()) != null) {
                    errSb.append(errMsg);
                }
                toRet.put ("ErrorMsg", errSb.toString());
            }
        } catch (IOException ioe) {
            NutanixLogger.printErr(1,"IOException while performing test credentials for device "+devMOName,ioe);
            String exMsg=ioe.getMessage();
            // Only this exact proxy refusal text is translated into the proxy_ENABLED marker,
            // which getDiscoverableEntities compares against to show a proxy-specific message.
            // Other IOExceptions, such as timeouts or refused connections, are only logged and
            // leave no "ErrorMsg".
            if(exMsg!=null && exMsg.indexOf("Unable to tunnel through proxy. Proxy returns \"HTTP/1.1 403 Tunnel or SSL Forbidden\"")!=-1){
               toRet.put("ErrorMsg", NutanixConstants.proxy_ENABLED);
            }
        } catch (Exception e) {
            NutanixLogger.printErr(1,"Exception while performing test credentials for device "+devMOName,e);
        }
        return toRet;
    }

    /**
     * Tries the named credentials in list order and stops at the first one that passes
     * testCredential, then asks the REST handler for the entities that can be discovered. The
     * returned map holds "credentail" (the working credential) together with either "entityProps"
     * or "ErrorMessage". A null credNames means rediscovery, and the credential already stored for
     * the device is used.
     */
    public Map getDiscoverableEntities(String devMOName, String type, String[] credNames, boolean rediscovery) {

        Map discoverDetails = new HashMap();
        Map<String, List> entityPropsMap = new HashMap<>();
        try {
            if(credNames == null) {
                //Credentials are not provided by user during rediscovery
                credNames = new String[1];
                // Uses the credential already attached to the cluster MO; only its name is kept,
                // and the full credential is looked up again just below like any user-supplied
                // name.
                NutanixCredential nxCredential = NutanixCredentialUtil.getInstance().getNutanixServerMOCredential(devMOName);
                credNames[0] = nxCredential.getCredentialName();
            }
            List<NutanixCredential> credList = NutanixCredentialUtil.getInstance().getNutanixCredentialList(credNames);
            boolean success = Boolean.FALSE;
            Map<String,String> result = new HashMap<>();
            for(NutanixCredential credInfo : credList) {
                result.clear();
                result = testCredential(devMOName, credInfo, type, true);
                // "Success" is always present because testCredential puts it before anything can
                // fail, so equals cannot hit a null here.
                if(result.get("Success").equals("true")) {
                    success = Boolean.TRUE;
                    discoverDetails.put("credentail", credInfo);
                    entityPropsMap = NutanixRestAPIHandler.getInstance().getDiscoverableEntities(devMOName, rediscovery);
                    // The REST handler reports its own failure inside the entity map under
                    // "ErrorMessage". That entry is moved to the top level (removed so it does not
                    // remain among entity props), and a null map becomes the generic
                    // discovery-failed text.
                    if ((entityPropsMap != null) && (entityPropsMap.get("ErrorMessage") == null)) {
                        discoverDetails.put("entityProps", entityPropsMap);
                    }else {
                        discoverDetails.put("ErrorMessage", (entityPropsMap != null) ? entityPropsMap.remove("ErrorMessage") : NmsUtil.GetString("webclient.nutanix.discovery.failed")) ;
                    }
                    // Once a credential works, the remaining credentials are not tried, even when
                    // the entity fetch then fails.
                    break;
                }
            }
            // result holds only the last credential's test outcome, so the proxy message is chosen
            // only if the last one tried hit the proxy error. With an empty credential list result
            // is an empty map, and the plain credential error is returned.
            if(!success) {
                String errMsg = NmsUtil.GetString("webclient.nutanix.discovery.err.credential");
                if(result.get("ErrorMsg")!=null && result.get("ErrorMsg").equals(NutanixConstants.proxy_ENABLED)){
                    errMsg = NmsUtil.GetString("webclient.nutanix.rediscovery.err.proxy");
                }
                discoverDetails.put("ErrorMessage", errMsg);        // Credential Error
            }
            return discoverDetails;
        }catch (DataAccessException ex) {
            NutanixLogger.printErr(1, "Exception while getting discoverable entities from Cluster", ex);
            discoverDetails.put("ErrorMessage", NmsUtil.GetString("webclient.nutanix.discovery.failed")) ;   //Discovery failed
        }
        return discoverDetails;
    }

    /**
     * Builds the value of an HTTP Basic Authorization header: "user:password" encoded as UTF-8
     * bytes and then Base64, e.g. "a" and "b" give "a:b", which encodes to "YTpi". UTF-8 is always
     * supported by the JVM, so the null return after the catch is reached only if the encoder
     * itself throws.
     */
    public static String getEncodedAuthDetails(String userName, String password) {
        String userPass = userName + ":" + password;
        try {
            byte[] userPassStrm = userPass.getBytes("UTF-8");
            return DatatypeConverter.printBase64Binary(userPassStrm);
        } catch (Exception e) {
            NutanixLogger.printErr(1,"Exception while encoding the auth details", e);
        }
        return null;
    }

    /**
     * To Perform the inventory discovery for the Nutanix cluster
     *
     * @param parentUuid Parent UUID (Cluster UUID)
     * @param virtualMachines Virtual Machines which are selected by the user
     * @param credNames Nutanix Credential
     * @param isFirstTimeDiscovery is Fresh Discovery
     * @return Properties holding the result message and status
     */
    public static Properties performNXInventoryDiscovery(
                String parentUuid, List<String> virtualMachines,
                String[] credNames, boolean isFirstTimeDiscovery, String autoDiscInterval, String autoVmDiscovery) {
        //Initialize discovery status
        isNxDiscSuccess = true;
        // Carries "result" (a localized message) and "status" ("true"/"false") back to the caller.
        // status stays "true" when another run for the cluster is already in progress; only the
        // message changes in that case.
        Properties toRet = new Properties();
        String result="";
        String status="true";
        // Starts as rediscovery and is switched to discovery only when isFirstTimeDiscovery is
        // set; the catch block and the synchronous database sync both branch on this value.
        int discoveryType=NutanixConstants.data_type_REDISCOVERY;
        List<String> hosts = new ArrayList<>();
        final String moName;
        final String[] fCredNames = credNames;
        NutanixRestAPIHandler nxHdlr = NutanixRestAPIHandler.getInstance();
        // serverProps must carry "moName" and "entID" for this cluster. These lookups run before
        // the try block, so a missing "moName" fails with NullPointerException straight to the
        // caller.
        Map<String, String> serverProps = NutanixUtil.getInstance().getServerProps(parentUuid);
        //for audit
        Map auditOperations = OpManagerServerUtil.auditOperations;
        // The request's audit details live in a thread local, which the background thread started
        // below cannot see. They are read here on the calling thread and handed on as auditMapFnl.
        Properties auditMap = (Properties) APIThreadLocal.get();
        String operationID = auditOperations.get("webclient.audit.nutanix.inventory.initiate")+"";
        String auditMessage = NmsUtil.GetString("webclient.audit.nutanix.inventory.initiate");
        moName = serverProps.get("moName").toString();

        //Unmanaged devices cannot be rediscovered
        DeviceCache mo = DeviceCacheHandler.getInstance().getDevice(moName);
        // A device missing from the cache passes this check. For states 4 and 5 the method returns
        // before any audit entry or discoveryMap marker is written.
        if(mo != null && (mo.getState() == 4 || mo.getState() == 5)) {
            NutanixLogger.printLog(1, moName + " is unmanaged. So cannot proceed with updateInventory");
            toRet.setProperty("status", "false");
            toRet.setProperty("result", NmsUtil.GetString("webclient.device.rediscovery.unmanaged"));
            return toRet;
        }

        //Do not proceed when the HA primary state is down
        if(VirtualizationUtil.isDevicePrimaryStateDown(moName)){
            NutanixLogger.printLog(1, moName + " HA Primary state is down. So cannot proceed with updateInventory");
            toRet.setProperty("status", "false");
            String noReachErr = NmsUtil.GetString("webclient.admin.addnode.error.notreachable");
            toRet.setProperty("result", noReachErr);
            return toRet;
        }

        // The initiation audit is written only after both guards pass, but before the in-progress
        // check, so a refused attempt leaves both an initiate entry and an in-progress failure
        // entry.
        auditForNxDevice(moName, operationID,moName+" "+auditMessage,auditMap);
        // Starts from every host UUID the REST handler currently holds for this MO. On rediscovery
        // the hosts already discovered are subtracted, so only new or still-unmapped hosts are
        // passed on.
        List<Properties> hostProps = nxHdlr.getHostProps(moName);
        for(Properties hProp : hostProps) {
            hosts.add((String) hProp.get("uuid"));
        }
        Map<String, List<String>> discoveredDevices = new HashMap<>();
        if(isFirstTimeDiscovery) {
            discoveryType=NutanixConstants.data_type_DISCOVERY;
            result=NmsUtil.GetString("webclient.nutanix.inventory.discovery.started");
        }else {
            discoveredDevices = getDiscoveredDevices(parentUuid);
            // Example: REST hosts [h1, h2, h3] with h1 already discovered leaves hosts as [h2,
            // h3].
            hosts.removeAll(discoveredDevices.get(NutanixConstants.nutanix_HOST));
            result=NmsUtil.GetString("webclient.nutanix.inventory.rediscovery.started");
        }
        try {
            // discoveryMap acts as a per-cluster marker of a running discovery. A present key
            // means another run started and has not yet removed its entry.
            if(NutanixConstants.discoveryMap.containsKey(parentUuid)) {
                //Discovery is in progress for this parent uuid so do not start the thread
                result=NmsUtil.GetString("webclient.nutanix.discovery.inProgress");
                String failureOperID = auditOperations.get("webclient.audit.nutanix.inventory.failure")+"";
                String failOperMsg = MessageFormat.format(NmsUtil.GetString("webclient.audit.nutanix.inventory.failure.inprogress"),moName);
                auditForNxDevice(moName, failureOperID, failOperMsg, auditMap);
            } else {
                final boolean isFirstTimeDiscoveryFnl = isFirstTimeDiscovery;
                NutanixConstants.discoveryMap.put(parentUuid, "Discovery intiated");
                NutanixLogger.printLog(1,"Discovery intiated for cluster "+moName);
                // An absent or empty autoVmDiscovery means enabled. Any other text goes through
                // Boolean.valueOf, so only "true" (in any case) enables it; e.g. "yes" disables
                // it.
                boolean isAutoDiscoveryEnabled = Boolean.TRUE;
                if(autoVmDiscovery != null && !autoVmDiscovery.equals("")) {
                    isAutoDiscoveryEnabled = Boolean.valueOf(autoVmDiscovery);
                }
                // Defaults to 2 when not given. A non-numeric value throws NumberFormatException,
                // and the catch below then returns status "false" and clears the discoveryMap
                // marker.
                int autoDiscInt = 2;  // default interval
                if(autoDiscInterval != null && !autoDiscInterval.equals("")) {
                    autoDiscInt = Integer.parseInt(autoDiscInterval);
                }
                // The auto-discovery settings are saved on the parent row before the cache
                // refresh, so a later scheduled performRediscovery reads the same VM_DISCOVERY
                // value.
                NutanixDBUtil.getInstance().updateParentProps(serverProps.get("entID"), isAutoDiscoveryEnabled, autoDiscInt);
                // isClient TRUE means the refresh never gives up on empty REST lists. It marks the
                // hosts listed here and the VMs the user chose as selected, and every other VM as
                // unselected.
                updateDevicePropsToCache(moName, parentUuid, hosts, virtualMachines, Boolean.TRUE, isAutoDiscoveryEnabled);

                if(discoveryType == NutanixConstants.data_type_REDISCOVERY) {
                    // Already-discovered VMs are removed only after the cache update. Done
                    // earlier, they would be missing from the user's list there and be marked
                    // unselected in the cache. The removal also changes the caller's list in
                    // place.
                    virtualMachines.removeAll(discoveredDevices.get(NutanixConstants.nutanix_VM));
                }
                final List<String> devicesToDiscover = new ArrayList<>();
                // Maps each chosen host UUID to its address, or to its name when it has none.
                // Entities absent from the cache are left out.
                final Map selectedHosts = getIPFromDeviceCache(parentUuid, NutanixConstants.nutanix_HOST, hosts);
                // Removing from the values view removes the whole entry from the map, so
                // selectedHosts, passed later to updateHostMoDetails, also loses hosts with
                // neither address nor name. Example: {h2: "node-2", h3: null} keeps only h2.
                selectedHosts.values().removeAll(Collections.singleton(null));
                devicesToDiscover.addAll(new ArrayList(selectedHosts.values()));    //NO I18N
                final Map selectedVMs = getIPFromDeviceCache(parentUuid, NutanixConstants.nutanix_VM,  virtualMachines);
                selectedVMs.values().removeAll(Collections.singleton(null));
                devicesToDiscover.addAll(new ArrayList(selectedVMs.values()));  //NO I18N
                final Properties auditMapFnl = auditMap;
                // On rediscovery the database is brought in line with the cache on the calling
                // thread before the background thread starts. The marker is then cleared, so
                // network discovery and MO mapping run without it.
                if(discoveryType==NutanixConstants.data_type_REDISCOVERY){
                    rediscoverInventory(parentUuid, serverProps.get("moName"));
                    NutanixConstants.discoveryMap.remove(parentUuid);
                }

                //To Discover the inventory using a different thread
                Thread discThread = new ITOMThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isFirstTimeDiscoveryFnl) {
                            NutanixStoreData storeData = new NutanixStoreData();
                            // The first-time store must come before updateHostMoDetails and
                            // updateVMMoDetails, because they load host and VM rows from the
                            // database by UUID and return early when none are stored.
                            storeData.storeDiscoveredDataToDB(devicePropsCache, parentUuid);
                        }
                        if(devicesToDiscover.size() > 0) {
                            NutanixLogger.printLog(1,"Device to be discovered of cluster discovery "+moName+" are :: "+devicesToDiscover);
                            // Sends the collected addresses and names to network discovery with
                            // the same credential names the caller supplied for the cluster.
                            NetworkDiscovery.getInstance().startDevicesDiscovery(devicesToDiscover, fCredNames,NutanixConstants.default_NETMASK, true);  //NO I18N
                        }
                        // Collects NXHOSTTOMOMAP and NXVMTOMOMAP rows from both helpers so they
                        // are written in a single add.
                        DataObject moMapDO = new WritableDataObject();
                        updateHostMoDetails(selectedHosts, moMapDO, serverProps.get("moName"));      //No I18N
                        updateVMMoDetails(selectedVMs, moMapDO, serverProps.get("moName"));      //No I18N
                        try {
                            if(!moMapDO.isEmpty()) {
                                MickeyLiteUtil.getPersistence().add(moMapDO);
                                // With server role 2 the same data object is also forwarded
                                // through MonitorNotifier, with the code 365 passed as given. The
                                // same pattern follows every write in this class.
                                if (NmsUtil.getServerRole() == 2) {
                                    MonitorNotifier.sendData(moMapDO, 365);
                                }
                            }
                        }
                        catch(DataAccessException ex) {
                            isNxDiscSuccess = false;
                            NutanixLogger.printErr(1,"Exception while updating MO data in to DB",ex);
                        }
                        //Schedule the periodic rediscovery after the first discovery
                        if(isFirstTimeDiscoveryFnl) {
                            NutanixServerObject serverObj = NutanixServerObject.getInstance(parentUuid);
                            NutanixLogger.printLog(1," :::::::::: Calling schedule discovery for cluster: "+moName);
                            // The next run time is now plus the interval times 3600000 ms, e.g. 2
                            // gives 7,200,000 ms. The cast to long before multiplying keeps values
                            // from 597 upward from overflowing int, since 597 × 3600000 =
                            // 2,149,200,000.
                            NutanixUtil.scheduleNutanixRediscovery(serverObj, System.currentTimeMillis() + (((long)serverObj.getUpdtInterval()*60*60*1000)));
                        }

                        // Inside this thread only a persistence failure clears the flag, so in the
                        // first-time path a failed network discovery still ends in the success
                        // audit.
                        if(isNxDiscSuccess) {
                            if(isFirstTimeDiscoveryFnl) {//Update the MEtrack feature details for Nutanix
                                // Feature-usage details are updated only after a successful
                                // first-time discovery, never on rediscovery.
                                APIDBUtil.getInstance().updateMETrackFeatureDetails(NutanixConstants.nutanix_VENDOR);
                            }
                            String sucessOperationID = auditOperations.get("webclient.audit.nutanix.inventory.success")+"";
                            String successAuditMessage = NmsUtil.GetString("webclient.audit.nutanix.inventory.success");
                            auditForNxDevice(moName, sucessOperationID, moName + " " + successAuditMessage, auditMapFnl);
                        }else if(!isNxDiscSuccess) {
                            String failureOperationID = auditOperations.get("webclient.audit.nutanix.inventory.failure")+"";
                            String failureAuditMessage = NmsUtil.GetString("webclient.audit.nutanix.inventory.failure");
                            auditForNxDevice(moName, failureOperationID, moName + " " + failureAuditMessage, auditMapFnl);
                            NutanixLogger.printLog(1,"Nutanix discovery failed for the cluster : "+moName);
                        }
                    }
                }, "NutanixDiscovery");      //No I18N
                discThread.start();
            }
        }catch(Exception e) {
            // Any exception during setup marks the run failed. The message depends on the
            // discovery type, and the marker is removed so a later attempt for the cluster is not
            // refused as in progress.
            status="false";
            isNxDiscSuccess = false;
            if(discoveryType==NutanixConstants.data_type_REDISCOVERY){
                result=NmsUtil.GetString("webclient.devices.rediscovery.failuremessage");
            }else{
                result=NmsUtil.GetString("webclient.nutanix.discovery.failed");
            }
            NutanixConstants.discoveryMap.remove(parentUuid);
            NutanixLogger.printErr(1,"Inventory discovery for the device with UUID"+parentUuid+" failed",e);
        }
        toRet.put("result", result);
        toRet.put("status", status);
        return toRet;
    }

    /**
     * Get the list of discovered hosts and VMs
     */
    public static Map<String,List<String>> getDiscoveredDevices(String clusterUuid) {

        // A host counts as discovered when its selection state is anything other than 1, or when
        // it is 1 and a host-to-MO mapping row exists. Selected hosts not yet mapped are therefore
        // left out, and a rediscovery offers them again. VMs are taken as every entity row the
        // discovered-VMs query returns.
        List<String> discoveredHosts = new ArrayList<>();
        List<String> discoveredVMs = new ArrayList<>();
        Map<String, List<String>> discoveredDevices = new HashMap<>();

        try {
            DataObject clusterDO = NutanixDBUtil.getInstance().getIDFromUUID(clusterUuid);
            // The cluster's id comes from its NXENTITYPROPS row; toString before parseLong accepts
            // any numeric column type.
            long clusterId = Long.parseLong(clusterDO.getRow("NXENTITYPROPS").get("ENTITY_ID").toString());
            DataObject hostDO = NutanixDBUtil.getInstance().getHostDetailsDO(clusterId);
            DataObject vmDO = NutanixDBUtil.getInstance().getDiscoveredVMsDO(clusterId);
            {
                Iterator<Row> hostIter = hostDO.getRows("NXHOSTPROPS");
                while(hostIter.hasNext()) {
                    Row hostRow = hostIter.next();
                    // The column value is unboxed through the int cast, so a non-Integer value
                    // throws ClassCastException, which the catch list below does not cover.
                    int hSelState = (int)hostRow.get("SELECTIONSTATE");
                    Row hostEntRow = hostDO.getRow("NXENTITYPROPS", hostRow);
                    // Example: state 1 with a mapping row is included, state 1 without one is
                    // skipped, and state 0 is included.
                    if(hSelState == 1) {
                        Row hostMORow = hostDO.getRow("NXHOSTTOMOMAP", hostRow);
                        if(hostMORow != null) {
                            discoveredHosts.add((String) hostEntRow.get("ENTITY_UUID"));
                        }
                    }else {
                        discoveredHosts.add((String) hostEntRow.get("ENTITY_UUID"));
                    }
                }
            }
            {
                Iterator<Row> vmIter = vmDO.getRows("NXENTITYPROPS");
                while(vmIter.hasNext()) {
                    Row vmRow = vmIter.next();
                    discoveredVMs.add((String) vmRow.get("ENTITY_UUID")); //NO I18N
                }
            }
            discoveredDevices.put(NutanixConstants.nutanix_HOST, discoveredHosts);
            discoveredDevices.put(NutanixConstants.nutanix_VM, discoveredVMs);
        }catch(DataAccessException | NumberFormatException | NullPointerException e ) {
            NutanixLogger.printErr(1,"Failed while fetching the list of already discovered deivces from DB parent UUID is:" + clusterUuid,e);
        }
        return discoveredDevices;
    }

    /**
     * Returns entity UUID → address for the chosen UUIDs, using the entity name when there is no
     * "ipAddress". A value is null only when both are missing. It throws NullPointerException if
     * the cache holds nothing for parentUuid, so updateDevicePropsToCache must have run for that
     * cluster first.
     */
    public static Map getIPFromDeviceCache(String parentUuid, String entity, List<String> selectedEntities) {

        Map toRet = new HashMap();
        List<Properties> entityProp = devicePropsCache.get(parentUuid).get(entity);
        if(entityProp != null) {
            for(Properties prop : entityProp) {
                String entityUuid =(String) prop.get("uuid");
                // Entities are matched by UUID against the chosen list; chosen UUIDs missing from
                // the cache are simply absent from the result.
                if(selectedEntities.contains(entityUuid)) {
                    if(prop.get("ipAddress") != null) {
                        toRet.put(prop.get("uuid"),prop.get("ipAddress"));
                    }else {
                        toRet.put(prop.get("uuid"),prop.get("name"));
                    }
                }
            }
        }
        return toRet;
    }

    /**
     * Lists every stored host and VM UUID of the cluster, whatever their selection state.
     * updateDevicePropsToCache uses it to tell entities already stored from ones new to the
     * cluster. On any exception the map comes back without keys.
     */
    public static Map<String,List<String>> getAllHostsVMs(long clusterId) {

        List<String> hosts = new ArrayList<>();
        List<String> vms = new ArrayList<>();
        Map<String, List<String>> devices = new HashMap<>();
        try {
            DataObject hostDO = NutanixDBUtil.getInstance().getHostDetailsDO(clusterId);
            DataObject vmDO = NutanixDBUtil.getInstance().getVMDetailsDO(clusterId);
            {
                Iterator<Row> hostIter = hostDO.getRows("NXENTITYPROPS");
                while(hostIter.hasNext()) {
                    Row hostRow = hostIter.next();
                    hosts.add((String) hostRow.get("ENTITY_UUID"));
                }
            }
            {
                Iterator<Row> vmIter = vmDO.getRows("NXENTITYPROPS");
                while(vmIter.hasNext()) {
                    Row vmRow = vmIter.next();
                    vms.add((String) vmRow.get("ENTITY_UUID")); //NO I18N
                }
            }
            devices.put(NutanixConstants.nutanix_HOST, hosts);
            devices.put(NutanixConstants.nutanix_VM, vms);
        }catch(Exception e) {
            NutanixLogger.printErr(1, "Exception while fetching hosts and VMs list for the clusterID "+clusterId, e);
        }
        return devices;
    }


    /**
     * Pulls the latest entity lists from the REST handler into devicePropsCache for one cluster
     * and sets each host's and VM's "selectionState". With isClient false it returns false as soon
     * as the cluster, host or VM list is null or empty, and leaves the cache unchanged. Otherwise
     * it caches all entity types and returns true. The Properties objects are changed in place, so
     * the REST handler's own lists see the same selection states.
     */
    public static boolean updateDevicePropsToCache(String parentMO, String parentUuid, List<String> hosts, List<String> virtualMachines, boolean isClient, boolean autoDiscovery) throws DataAccessException {

        HashMap<String, List<Properties>> propsMap = new HashMap<>();
        NutanixRestAPIHandler nxHdlr = NutanixRestAPIHandler.getInstance();
        List<Properties> clusterProps = nxHdlr.getClusterProps(parentMO);
        if(!isClient && (clusterProps == null || clusterProps.isEmpty())) {
            return Boolean.FALSE;
        }
        propsMap.put(NutanixConstants.nutanix_CLUSTER, nxHdlr.getClusterProps(parentMO));
        List<Properties> hostProps = nxHdlr.getHostProps(parentMO);
        if(!isClient && (hostProps == null || hostProps.isEmpty())) {
            return Boolean.FALSE;
        }
        List<Properties> vmProps = nxHdlr.getVMProps(parentMO);
        if(!isClient && (vmProps == null || vmProps.isEmpty())) {
            return Boolean.FALSE;
        }
        List<String> allHosts = new ArrayList<>();
        List<String> allVMs = new ArrayList<>();
        // Collects every UUID now reported, to be compared with what is stored (scheduled path) or
        // with the user's choice (user path).
        for(Properties hProp : hostProps) {
            allHosts.add((String) hProp.get("uuid"));
        }
        for(Properties vProp : vmProps) {
            allVMs.add((String) vProp.get("uuid"));
        }
        if(!isClient) { //When not triggered by the user, only the devices not yet stored for the cluster are considered.
            hosts = new ArrayList<>(allHosts);
            virtualMachines = new ArrayList<>(allVMs);

            DataObject clusterDO = NutanixDBUtil.getInstance().getIDFromUUID(parentUuid);
            // Stored entity ids are looked up through the cluster's own entity id, read from its
            // NXENTITYPROPS row.
            long parentId = Long.parseLong(clusterDO.getRow("NXENTITYPROPS").get("ENTITY_ID").toString());
            Map<String,List<String>> devices = getAllHostsVMs(parentId);
            // Example: REST VMs [v1, v2, v3] with v1 stored leaves [v2, v3] as new. Only new
            // entities get a selection state here; v1 keeps whatever its Properties already carry.
            hosts.removeAll(devices.get(NutanixConstants.nutanix_HOST));
            virtualMachines.removeAll(devices.get(NutanixConstants.nutanix_VM));

            // With auto-discovery on, new hosts and VMs are marked selected (1) so they are
            // discovered without a user step; with it off they are marked unselected (0).
            if(autoDiscovery) {
                updateSelectionState(hosts, new ArrayList<String>(), hostProps);
                updateSelectionState(virtualMachines, new ArrayList<String>(), vmProps);
            }else {
                updateSelectionState(new ArrayList<String>(), hosts, hostProps);
                updateSelectionState(new ArrayList<String>(), virtualMachines, vmProps);
            }
        }else {
            // Every reported VM the user did not choose is marked 0, e.g. all [v1, v2, v3] with
            // [v2] chosen gives v2 = 1 and v1, v3 = 0. Hosts outside the host list are left
            // untouched.
            List<String> vmsTemp = new ArrayList<> (allVMs);
            vmsTemp.removeAll(virtualMachines);
            updateSelectionState(hosts, new ArrayList<String>(), hostProps);
            updateSelectionState(virtualMachines, vmsTemp, vmProps);
        }
        propsMap.put(NutanixConstants.nutanix_HOST, hostProps);
        propsMap.put(NutanixConstants.nutanix_VM, vmProps);
        propsMap.put(NutanixConstants.nutanix_STORAGECONTAINER, nxHdlr.getStorageContainerProps(parentMO));
        propsMap.put(NutanixConstants.nutanix_STORAGEPOOL, nxHdlr.getStoragePoolProps(parentMO));
        propsMap.put(NutanixConstants.nutanix_DISK, nxHdlr.getDiskProps(parentMO));
        propsMap.put(NutanixConstants.nutanix_VOLUMEGROUP, nxHdlr.getVolGroupProps(parentMO));
        propsMap.put(NutanixConstants.nutanix_VDISK, nxHdlr.getVDiskProps(parentMO));

        // Replaces the cluster's previous entry as a whole; other clusters' entries are not
        // affected.
        devicePropsCache.put(parentUuid, propsMap);
        return Boolean.TRUE;
    }

    /**
     * Sets "selectionState" to 1 for UUIDs in the first list and 0 for UUIDs in the second. A UUID
     * in both is treated as selected, and one in neither keeps its current value or stays unset.
     * The value is stored as a boxed Integer, which later code unboxes with an int cast.
     */
    public static void updateSelectionState(List<String> selectedEntities, List<String> unselectedEntities, List<Properties> entityProps) {
        for(Properties prop : entityProps) {
            String entityUuid = (String) prop.get("uuid");
            if(selectedEntities.contains(entityUuid)) {
                prop.put("selectionState", 1);  //No I18N
            }else if(unselectedEntities.contains(entityUuid)) {
                prop.put("selectionState", 0);  //No I18N
            }
        }
    }

    /**
     * Returns the hosts and VMs that are selected (state 1) but have no MO mapping row yet. These
     * are the ones a scheduled rediscovery still has to send to network discovery. For hosts this
     * is the opposite of the rule in getDiscoveredDevices. On any exception the map has no keys.
     */
    public static Map<String, List<String>> getDevicesToRediscover(long clusterId) {

        List<String> hosts = new ArrayList<>();
        List<String> vms = new ArrayList<>();
        Map<String, List<String>> devicesToRediscover = new HashMap<>();
        try {
            DataObject hostDO = NutanixDBUtil.getInstance().getHostDetailsDO(clusterId);
            DataObject vmDO = NutanixDBUtil.getInstance().getVMDetailsDO(clusterId);
            {
                Iterator<Row> hostIter = hostDO.getRows("NXHOSTPROPS");
                while(hostIter.hasNext()) {
                    Row hostRow = hostIter.next();
                    int hSelState = (int) hostRow.get("SELECTIONSTATE");
                    if(hSelState == 1) {
                        Row hostMORow = hostDO.getRow("NXHOSTTOMOMAP", hostRow);
                        if(hostMORow == null) {
                            Row hostEntRow = hostDO.getRow("NXENTITYPROPS", hostRow);
                            hosts.add((String) hostEntRow.get("ENTITY_UUID"));
                        }
                    }
                }
            }
            {
                Iterator<Row> vmIter = vmDO.getRows("NXVMPROPS");
                while(vmIter.hasNext()) {
                    Row vmRow = vmIter.next();
                    int vSelState = (int) vmRow.get("SELECTIONSTATE");
                    if(vSelState == 1) {
                        Row vmMORow = vmDO.getRow("NXVMTOMOMAP", vmRow);
                        if(vmMORow == null) {
                            Row vmEntRow = vmDO.getRow("NXENTITYPROPS", vmRow);
                            vms.add((String) vmEntRow.get("ENTITY_UUID"));
                        }
                    }
                }
            }
            devicesToRediscover.put(NutanixConstants.nutanix_HOST, hosts);
            devicesToRediscover.put(NutanixConstants.nutanix_VM, vms);
        }catch(Exception e) {
            NutanixLogger.printErr(1,"Exception while creating list of devices to be discovered parent ID" + clusterId, e);
        }
        return devicesToRediscover;
    }

    public static void performRediscovery(String clusterDNS, final String clusterMOName, String clusterUuid, long clusterId) {

        //Initialize discovery status
        isNxDiscSuccess = true;
        // Starts as empty collections so the audit calls below still run if the try fails before
        // assignment; a missing operation id is then recorded as the text "null".
        Map auditOperations = new HashMap();
        Properties auditMap = new Properties();
        try {

            auditOperations = OpManagerServerUtil.auditOperations;
            // On a scheduler thread this may be null; auditForNxDevice then records the user as
            // "System" with the server's host name.
            auditMap = (Properties) APIThreadLocal.get();
            TopoAPI topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject mo = topoApi.getByName(clusterMOName);
            // An unmanaged cluster ends the run silently, with no audit entry. If the MO lookup
            // itself throws, for example because no MO has that name, the error is only logged and
            // rediscovery continues.
            if(!mo.getManaged()) {
                NutanixLogger.printLog(4, "Rediscovery not proceeding for "+clusterMOName +" since it is not managed");
                return;
            }
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "exception in getting managedobject for mo " + clusterMOName, ex);
        }
        String operationID = auditOperations.get("webclient.audit.nutanix.inventory.initiate")+"";
        String auditMessage = NmsUtil.GetString("webclient.audit.nutanix.inventory.initiate");
        String moName = clusterMOName;
        auditForNxDevice(moName, operationID,moName+" "+auditMessage,auditMap);

        // Generic failure text, replaced only by the in-progress text below.
        String failureAuditMessage = moName + " " +NmsUtil.GetString("webclient.audit.nutanix.inventory.failure");
        try {
            if(NutanixConstants.discoveryMap.containsKey(clusterUuid)) {
                //Discovery is in progress for this parent uuid so do not start the thread
                NutanixLogger.printLog(1,"Discovery already in progress "+clusterDNS);
                failureAuditMessage = MessageFormat.format(NmsUtil.GetString("webclient.audit.nutanix.inventory.failure.inprogress"),moName);
                // Unlike the user-triggered path, a run already in progress counts as a failure
                // here and is audited as one. The marker is not removed, because it belongs to the
                // other run.
                isNxDiscSuccess = false;
            }else {

                NutanixConstants.discoveryMap.put(clusterUuid, "Discovery intiated");
                NutanixLogger.printLog(1,"Discovery intiated "+clusterDNS);
                boolean isAutoDiscoveryEnabled = Boolean.TRUE;

                // VM_DISCOVERY is read from the first parent-props row, defaulting to enabled when
                // there is none. A null column value fails on unboxing and is handled by the outer
                // catch.
                DataObject parentDO = NutanixDBUtil.getInstance().getParentDetails(clusterId);
                Iterator<Row> itr = parentDO.getRows("NXPARENTPROPS");
                if(itr.hasNext()) {
                    Row parentRow = itr.next();
                    isAutoDiscoveryEnabled = (Boolean) parentRow.get("VM_DISCOVERY");
                }
                // isClient false makes the cache update refuse empty REST lists and mark only
                // newly seen entities, according to the auto-discovery setting.
                boolean updateDevCache = updateDevicePropsToCache(clusterMOName, clusterUuid, null , null, Boolean.FALSE,
                isAutoDiscoveryEnabled);
                if(updateDevCache) {
                    // rediscoverInventory runs first because getDevicesToRediscover reads
                    // selection states and mapping rows from the database, and newly found
                    // entities exist there only after this sync. rediscoverInventory also clears
                    // the discoveryMap marker, so the remaining steps run without it.
                    rediscoverInventory(clusterUuid, clusterMOName);
                    Map<String, List<String>> selectedDevices = getDevicesToRediscover(clusterId);
                    List<String> selectedDevicesIP = new ArrayList<>();

                    Map selectedHostsDet = getIPFromDeviceCache(clusterUuid, NutanixConstants.nutanix_HOST, selectedDevices.get(NutanixConstants.nutanix_HOST));
                    selectedHostsDet.values().removeAll(Collections.singleton(null));
                    selectedDevicesIP.addAll(new ArrayList(selectedHostsDet.values()));
                    Map selectedVMsDet = getIPFromDeviceCache(clusterUuid, NutanixConstants.nutanix_VM, selectedDevices.get(NutanixConstants.nutanix_VM));
                    selectedVMsDet.values().removeAll(Collections.singleton(null));
                    selectedDevicesIP.addAll(new ArrayList(selectedVMsDet.values()));

                    // Network discovery here uses the credential names from
                    // getAllNonNutanixCredentials, not the credential used for the cluster's REST
                    // API.
                    String[] credNames = NutanixCredentialUtil.getAllNonNutanixCredentials();
                    // Unlike the user-triggered path, network discovery and MO mapping run on the
                    // calling thread, and mapping is skipped when there is nothing to discover.
                    if (selectedDevicesIP.size() > 0) {
                        NutanixLogger.printLog(1,"Devices sent for discovery are :: "+selectedDevicesIP);
                        NetworkDiscovery.getInstance().startDevicesDiscovery(selectedDevicesIP, credNames,NutanixConstants.default_NETMASK, true);
                        DataObject moMapDO = new WritableDataObject();
                        updateHostMoDetails(selectedHostsDet, moMapDO, clusterMOName);      //No I18N
                        updateVMMoDetails(selectedVMsDet, moMapDO, clusterMOName);      //No I18N
                        try {
                            if(!moMapDO.isEmpty()) {
                                MickeyLiteUtil.getPersistence().add(moMapDO);
                                if (NmsUtil.getServerRole() == 2) {
                                    MonitorNotifier.sendData(moMapDO, 365);
                                }
                            }
                        } catch(DataAccessException ex) {
                            isNxDiscSuccess=false;
                            NutanixLogger.printErr(1,"DataAccessException occured during rediscovery for the cluster :"+clusterDNS,ex);
                        }
                    }
                }else {
                    //Failure during the cache update
                    isNxDiscSuccess = false;
                    NutanixConstants.discoveryMap.remove(clusterUuid);
                }
            }
            if(isNxDiscSuccess) {
                String sucessOperationID = auditOperations.get("webclient.audit.nutanix.inventory.success")+"";
                String successAuditMessage = NmsUtil.GetString("webclient.audit.nutanix.inventory.success");
                auditForNxDevice(moName, sucessOperationID, moName + " " + successAuditMessage, auditMap);
                NutanixLogger.printLog(1,"Rediscovery completed successfully for the device : "+moName);
            }else if(!isNxDiscSuccess) {
                String failureOperationID = auditOperations.get("webclient.audit.nutanix.inventory.failure")+"";
                auditForNxDevice(moName, failureOperationID, failureAuditMessage, auditMap);
                NutanixLogger.printLog(1,"Rediscovery failed for the device : "+moName);
            }
        } catch(Exception e) {
            // A thrown exception marks the run failed and clears the marker, but this path writes
            // no failure audit entry.
            isNxDiscSuccess = false;
            NutanixLogger.printErr(1,"Rediscovery Failed for the device :"+clusterDNS, e);
            NutanixConstants.discoveryMap.remove(clusterUuid);
        }
    }

    /**
     * Makes the stored inventory of one cluster match devicePropsCache. Each entity-type helper
     * queues updates for entities already stored and delete criteria for stored ones no longer
     * reported, and puts rows for new ones into nutanixDO. The collected work is then applied as
     * deletions, then inserts, then updates. Being static synchronized, it also serialises with
     * the other static synchronized methods of this class. It ends by removing the discoveryMap
     * marker, including after a DataAccessException.
     */
    public static synchronized void rediscoverInventory(String clusterUuid, String clusterMOName) {

        try {
            // Stays -1 when the cluster has no NXCLUSTERPROPS row; the child lookups and delete
            // criteria below then use -1 as the parent id.
            long clusterID = -1;
            Map uuidVSEntityID = new HashMap();
            List<UpdateQueryImpl> updateQueryList=new ArrayList<>();
            List<Criteria> delCritList = new ArrayList<>();
            DataObject clusterDO = NutanixDBUtil.getInstance().getClusterDetails(clusterUuid);
            List<Properties> clusterList = devicePropsCache.get(clusterUuid).get(NutanixConstants.nutanix_CLUSTER);
            // Only the first cluster property set is used; an empty list throws
            // IndexOutOfBoundsException.
            Properties clusterProps = clusterList.get(0);
            Iterator<Row> itr = clusterDO.getRows("NXCLUSTERPROPS");
            if(itr.hasNext()) {
                Row clusterRow = itr.next();
                clusterID = Long.parseLong(clusterRow.get("CLUSTER_ID").toString());
                // uuidVSEntityID maps every entity UUID seen in this run to its database id. Child
                // helpers use it to resolve parent links, e.g. a VM's hostUuid to a HOST_ID.
                // Besides the long ids put here and in the helpers, it may hold UniqueValueHolder
                // values, which isUniqueValueGenerator detects before any cast to long.
                uuidVSEntityID.put(clusterUuid, clusterID);
                //Update cluster properties
                UpdateQueryImpl entUpdt = new UpdateQueryImpl("NXCLUSTERPROPS");
                Criteria entCrit = new Criteria(new Column("NXCLUSTERPROPS", "CLUSTER_ID"),clusterID,QueryConstants.EQUAL);
                entUpdt.setCriteria(entCrit);
                entUpdt.setUpdateColumn("NAME", clusterProps.get("name"));
                entUpdt.setUpdateColumn("NCC_VERSION", clusterProps.get("nccVersion"));
                entUpdt.setUpdateColumn("AOSVERSION", clusterProps.get("aosVersion"));
                entUpdt.setUpdateColumn("STORAGECAPACITY", clusterProps.get("capacity"));
                entUpdt.setUpdateColumn("REDUNDANCYFACTOR", clusterProps.get("redundancyFactor"));
                entUpdt.setUpdateColumn("LASTUPDATEDTIME", new Timestamp(System.currentTimeMillis()));
                updateQueryList.add(entUpdt);
            }
            DataObject nutanixDO = new WritableDataObject();
            NutanixStoreData nxStoreData = new NutanixStoreData();

            NutanixLogger.printLog(1, " Size of uuidVSEntityID after cluster entries :"+uuidVSEntityID.size());

            List<Properties> newHostProps = devicePropsCache.get(clusterUuid).get(NutanixConstants.nutanix_HOST);
            // The helpers remove already-stored entities from the list they are given, so hosts
            // and VMs are copied first. The cached lists stay complete for the later
            // getIPFromDeviceCache calls, while the copies end up holding only new entities for
            // insertion.
            List<Properties> clonedNewHostProps = new ArrayList<>(newHostProps);
            // Hosts go first because VM-to-host and disk-to-host links look up host ids in
            // uuidVSEntityID. VMs must likewise precede virtual disks, which resolve vmUuid the
            // same way.
            updateHostEntities(clusterID, clonedNewHostProps, uuidVSEntityID, updateQueryList, delCritList, nxStoreData, nutanixDO);

            NutanixLogger.printLog(1, " Size of uuidVSEntityID after host entries :"+uuidVSEntityID.size());

            List<Properties> newVMProps = devicePropsCache.get(clusterUuid).get(NutanixConstants.nutanix_VM);
            List<Properties> clonedNewVMProps = new ArrayList<>(newVMProps);
            updateVMEntities(clusterID, clonedNewVMProps, uuidVSEntityID, updateQueryList, clusterMOName, nxStoreData, nutanixDO);

            NutanixLogger.printLog(1, " Size of uuidVSEntityID after VM entries :"+uuidVSEntityID.size());

            // This list and the ones after it are passed uncopied, so entities already stored are
            // removed from the cached lists themselves.
            List<Properties> newSCProps = devicePropsCache.get(clusterUuid).get(NutanixConstants.nutanix_STORAGECONTAINER);
            updateSCEntities(clusterID, newSCProps, uuidVSEntityID, updateQueryList, delCritList, nxStoreData, nutanixDO);

            List<Properties> newSPoolProps = devicePropsCache.get(clusterUuid).get(NutanixConstants.nutanix_STORAGEPOOL);
            updateSPEntities(clusterID, newSPoolProps, uuidVSEntityID, updateQueryList, delCritList, nxStoreData, nutanixDO);

            List<Properties> newVolGrpProps = devicePropsCache.get(clusterUuid).get(NutanixConstants.nutanix_VOLUMEGROUP);
            updateVolGrpEntities(clusterID, newVolGrpProps, uuidVSEntityID, updateQueryList, delCritList, nxStoreData, nutanixDO);

            List<Properties> newDiskProps = devicePropsCache.get(clusterUuid).get(NutanixConstants.nutanix_DISK);
            updateDiskEntities(clusterID, newDiskProps, uuidVSEntityID, updateQueryList, delCritList, nxStoreData, nutanixDO);

            List<Properties> newVDiskProps = devicePropsCache.get(clusterUuid).get(NutanixConstants.nutanix_VDISK);
            updateVDiskEntities(clusterID, newVDiskProps, uuidVSEntityID, updateQueryList, delCritList, nxStoreData, nutanixDO);

            // Deletions run before inserts because each delete criterion is "UUID NOT IN the
            // already-stored list". Newly inserted rows are not in that list, so they would match
            // and be deleted if they were already present.
            if(!delCritList.isEmpty()) {
                delRemovedEntities(delCritList);
            }
            if(!nutanixDO.isEmpty()) {
                MickeyLiteUtil.getPersistence().add(nutanixDO);
                if (NmsUtil.getServerRole() == 2) {
                    MonitorNotifier.sendData(nutanixDO, 365);
                }
            }
            // Updates run last, so queries that set HOST_ID or VM_ID on mapping and virtual-disk
            // rows run after the rows inserted in this pass exist.
            if(!updateQueryList.isEmpty()) {
                updateProps(updateQueryList);
            }
            NutanixLogger.printLog(1,"Updated entity properties during rediscovery of cluster UUID :"+clusterUuid);
        }catch (DataAccessException ex) {
            NutanixLogger.printErr(1,"Updating entity properties failed during rediscovery of cluster UUID :"+clusterUuid, ex);
        }
        NutanixConstants.discoveryMap.remove(clusterUuid);
    }

    /**
     * For each reported host that has both an entity row and a host row, an update is queued, its
     * id is recorded, its UUID is kept, and it is removed from the list. The hosts left in the
     * list are inserted as new. Stored hosts of this cluster whose UUIDs were not kept are queued
     * for deletion.
     */
    private static  void updateHostEntities(long clusterID, List<Properties> newHostProps, Map uuidVSEntityID, List<UpdateQueryImpl> updateQueryList, List<Criteria> delCritList, NutanixStoreData nxStoreData, DataObject nutanixDO) throws DataAccessException {

        DataObject hostDO = NutanixDBUtil.getInstance().getHostDetailsDO(clusterID);
        List<String> uuidList = new ArrayList<>();
        for(Iterator<Properties> iter = newHostProps.iterator(); iter.hasNext(); ) {
            Properties hostProps = iter.next();
            // Matched by UUID within the data object loaded once for the cluster, not through a
            // query per host.
            Criteria uuidCrit = new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), hostProps.get("uuid"), QueryConstants.EQUAL);
            Row entRow = hostDO.getRow("NXENTITYPROPS", uuidCrit);
            Iterator<Row> hostIter = hostDO.getRows("NXHOSTPROPS", entRow);
            if((entRow != null) && (hostIter.hasNext())) {
                Row hostRow =  hostIter.next();
                long entID = (long) hostRow.get("HOST_ID");
                uuidVSEntityID.put(hostProps.get("uuid"), entID);
                //update the properties
                UpdateQueryImpl entUpdt = new UpdateQueryImpl("NXHOSTPROPS");
                Criteria entCrit = new Criteria(new Column("NXHOSTPROPS", "HOST_ID"), entID, QueryConstants.EQUAL);
                entUpdt.setCriteria(entCrit);
                entUpdt.setUpdateColumn("NAME", hostProps.get("name"));
                entUpdt.setUpdateColumn("HYPERVISORDETAIL", hostProps.get("hypervisor_full_name"));
                entUpdt.setUpdateColumn("DISKCAPACITY", hostProps.get("diskCapacity"));
                entUpdt.setUpdateColumn("MEMORYCAPACITY", hostProps.get("memCapacity"));
                entUpdt.setUpdateColumn("BOOTTIME", hostProps.get("bootTime"));
                entUpdt.setUpdateColumn("SSDCAPACITY", hostProps.get("ssdCapacity"));
                entUpdt.setUpdateColumn("NUMCPUCORES", hostProps.get("numCpuCores"));
                entUpdt.setUpdateColumn("CPUMODEL", hostProps.get("cpuModel"));
                // Selection state is only ever raised to 1 here. A reported 0 or an unset value
                // leaves the stored state alone, so a host once selected stays selected across
                // rediscoveries.
                if(hostProps.get("selectionState") != null && (int) hostProps.get("selectionState") == 1) {
                    entUpdt.setUpdateColumn("SELECTIONSTATE", hostProps.get("selectionState"));
                }
                updateQueryList.add(entUpdt);

                //Already stored, so it is not added again as a new host
                iter.remove();
                Row hostEntRow = hostDO.getRow("NXENTITYPROPS", hostRow);
                // Records the stored UUID, which equals the reported one, so the delete criterion
                // below spares this host.
                uuidList.add(hostEntRow.get("ENTITY_UUID").toString()); //No I18N
            }
        }
        //Delete Old hosts which are not in new host list
        delCritList.add(
            new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), uuidList.toArray(), QueryConstants.NOT_IN)
            .and(
                new Criteria(new Column("NXENTITYPROPS", "ENTITY_TYPE"), NutanixConstants.nutanix_HOST, QueryConstants.EQUAL)
            .and(
                new Criteria(new Column("NXENTITYPROPS", "PARENT_ID"), clusterID, QueryConstants.EQUAL)
            ))
        );

        //Add New Host properties
        if ((newHostProps != null) && (!newHostProps.isEmpty())) {
            // Whatever is left in the list was not found in the database and is added through the
            // store helper. The helper also registers the new ids in uuidVSEntityID for the VM and
            // disk steps that follow.
            nxStoreData.addHostData(newHostProps, nutanixDO, clusterID, uuidVSEntityID);
        }
    }

    /**
     * Same matching as for hosts, plus three additions: stored VMs in selection state -5 are
     * re-evaluated, VM-to-host links are inserted or corrected, and stored VMs no longer reported
     * are marked as orphaned rather than queued for deletion.
     */
    private static synchronized void updateVMEntities(long clusterID, List<Properties> newVMProps, Map uuidVSEntityID, List<UpdateQueryImpl> updateQueryList, String clusterMOName, NutanixStoreData nxStoreData, DataObject nutanixDO) throws DataAccessException {

        DataObject vmDO = NutanixDBUtil.getInstance().getVMDetailsDO(clusterID);
        List<String> uuidList = new ArrayList<>();
        Map vmToHostMap = new HashMap();
        for(Iterator<Properties> iter = newVMProps.iterator(); iter.hasNext(); ) {
            Properties vmProps = iter.next();
            Criteria uuidCrit = new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), vmProps.get("uuid"), QueryConstants.EQUAL);
            Row entRow = vmDO.getRow("NXENTITYPROPS", uuidCrit);
            Iterator<Row> vmIter = vmDO.getRows("NXVMPROPS", entRow);
            if((entRow != null) && (vmIter.hasNext())) {
                Row vmRow =  vmIter.next();
                long entID = (long) vmRow.get("VM_ID");
                uuidVSEntityID.put(vmProps.get("uuid"), entID);
                //update the properties
                UpdateQueryImpl entUpdt = new UpdateQueryImpl("NXVMPROPS");
                Criteria entCrit = new Criteria(new Column("NXVMPROPS", "VM_ID"), entID, QueryConstants.EQUAL);
                entUpdt.setCriteria(entCrit);
                entUpdt.setUpdateColumn("NAME", vmProps.get("name"));
                entUpdt.setUpdateColumn("POWERSTATE", vmProps.get("powerState"));
                entUpdt.setUpdateColumn("ISCONTROLLERVM", vmProps.get("isController"));
                entUpdt.setUpdateColumn("DISKCAPACITY", vmProps.get("diskCapacity"));
                entUpdt.setUpdateColumn("VCPUCOUNT", vmProps.get("numVCpus"));
                entUpdt.setUpdateColumn("MEMORYCAPACITY", vmProps.get("memCapacity"));
                entUpdt.setUpdateColumn("MEMRESERVEDCAPACITY", vmProps.get("memReservedCapacity"));
                entUpdt.setUpdateColumn("NUMNETWORKADAPTERS", vmProps.get("numNetworkAdapters"));
                entUpdt.setUpdateColumn("TOOLSMOUNTED", vmProps.get("toolsMounted"));
                entUpdt.setUpdateColumn("TOOLSVERSION", vmProps.get("installedVersion"));
                // As with hosts, only a reported 1 is written, so rediscovery never clears an
                // existing selection.
                if(vmProps.get("selectionState") != null && (int) vmProps.get("selectionState") == 1) {
                    entUpdt.setUpdateColumn("SELECTIONSTATE", 1);
                }
                int selState = (int) vmRow.get("SELECTIONSTATE");
                String ipAddress = null;
                if(vmProps.get("ipAddress") != null) {
                    ipAddress = (String) vmProps.get("ipAddress");
                }
                if(selState == -5 ) {
                    //A VM in state -5 is selected again when it is mapped to an MO or already monitored with its address
                    NutanixLogger.printErr(1, "Selection state is -5 for the VM "+vmProps.get("name"), null);
                    // With a mapping row the VM goes back to selected, its MO is set managed
                    // again, and checkAndUpdatePDs runs for it under the cluster MO. Without one,
                    // it is selected only when a VM with the same non-empty address is already
                    // present; otherwise it is set to 0.
                    Row moMap = vmDO.getRow("NXVMTOMOMAP", vmRow);
                    if(moMap != null) {
                        //getting the MO name from the VM
                        Row moRow = vmDO.getRow("ManagedObject", moMap);
                        String moName = moRow.get("NAME").toString();
                        entUpdt.setUpdateColumn("SELECTIONSTATE", 1);
                        NutanixLogger.printErr(1, "Calling update type and pds "+moName, null);
                        APIUtil.getInstance().setManaged(null, moName, "Device", true);
                        NutanixUtil.checkAndUpdatePDs(moName, NutanixConstants.nutanix_VM_MOTYPE, clusterMOName);
                    }else {
                        if(ipAddress != null && !ipAddress.equals("") && checkIfVMAlreadyExists(ipAddress)) {
                            entUpdt.setUpdateColumn("SELECTIONSTATE", 1);
                        }else {
                            entUpdt.setUpdateColumn("SELECTIONSTATE", 0);
                        }
                    }
                }
                updateQueryList.add(entUpdt);
                Row vmHostMap = vmDO.getRow("NXVMTOHOSTMAP", vmRow);
                // No stored link and a known hostUuid queues a new link row, with the host id
                // taken from uuidVSEntityID, which includes hosts inserted in this pass.
                if(vmHostMap == null && vmProps.get("hostUuid") != null) {
                    //VM to Host Mapping properties not present. So insert a new Entry for this VM
                    vmToHostMap.put(entID, uuidVSEntityID.get(vmProps.get("hostUuid")));
                }else if(vmHostMap != null && vmProps.get("hostUuid") != null) {
                    long hostID = Long.parseLong(vmHostMap.get("HOST_ID").toString());
                    // The placeholder check comes first so the long cast is never applied to a
                    // UniqueValueHolder. A stored link is rewritten when its HOST_ID differs, e.g.
                    // stored 12 with the map giving 15 updates the row to 15.
                    if(isUniqueValueGenerator(uuidVSEntityID.get(vmProps.get("hostUuid"))) || (hostID != (long) uuidVSEntityID.get(vmProps.get("hostUuid")))) {
                        UpdateQueryImpl entMapUpdt = new UpdateQueryImpl("NXVMTOHOSTMAP");
                        Criteria entMapCrit = new Criteria(new Column("NXVMTOHOSTMAP", "VM_ID"), entID, QueryConstants.EQUAL);
                        entMapUpdt.setCriteria(entMapCrit);
                        entMapUpdt.setUpdateColumn("HOST_ID", uuidVSEntityID.get(vmProps.get("hostUuid")));
                        updateQueryList.add(entMapUpdt);
                    }
                }
                iter.remove();
                Row vmEntRow = vmDO.getRow("NXENTITYPROPS", vmRow);
                uuidList.add(vmEntRow.get("ENTITY_UUID").toString()); //No I18N
            }
        }
        // Stored VMs of the cluster not in uuidList are looked up and passed to markVMsAsOrphaned;
        // VM rows are never added to delCritList.
        DataObject orphanedVMs = NutanixDBUtil.getInstance().getNotInVMsDO(uuidList, clusterID);
        NutanixUtil.markVMsAsOrphaned(orphanedVMs);

        //Add New VM properties
        if ((newVMProps != null) && (!newVMProps.isEmpty())) {
            nxStoreData.addVMData(newVMProps, nutanixDO, clusterID, uuidVSEntityID);
        }
        if((vmToHostMap != null) && (!vmToHostMap.isEmpty())) {
            // New VM-to-host links are added only after addVMData, alongside the new VM rows in
            // the same data object.
            nxStoreData.addVMToHostMapping(vmToHostMap, nutanixDO, clusterID);
        }
    }

    /**
     * Writes one audit entry for the named MO. The name must resolve through TopoAPI to an object
     * with an MO id; otherwise the exception is logged and no entry is written. A null auditMap
     * records user "System" and the server's canonical host name as client address. A loopback
     * client is also replaced by the server's host name.
     */
    public static void auditForNxDevice(String moName, String operationId, String auditMessage, Properties auditMap) {

        try {
            TopoAPI topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            OpManagerObject mo = (OpManagerObject) topoApi.getByName(moName);
            Properties auditProps = new Properties();
            auditProps.put("OPERATIONID", operationId);
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", String.valueOf(mo.getMoID()));
            auditProps.put("DESCRIPTION", auditMessage);
            if (auditMap == null) {
                auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
                auditProps.put("USERNAME", "System");
            } else {
                auditProps.put("USERNAME", auditMap.getProperty("USERNAME"));
                // Each "0{1}" group matches exactly one "0", so only the literal "0:0:0:0:0:0:0:1"
                // matches, not the short form "::1". A null clientAddress makes Pattern.matches
                // throw, and the entry is skipped by the catch.
                if (Pattern.matches("0{1}:0{1}:0{1}:0{1}:0{1}:0{1}:0{1}:1{1}", auditMap.getProperty("clientAddress"))) {
                    auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
                } else {
                    auditProps.put("CLIENTADDRESS", auditMap.getProperty("clientAddress"));
                }
            }
            // LEVEL is put as an Integer rather than a string, so getProperty on this key returns
            // null; it is read through get.
            auditProps.put("LEVEL", 3);
            AuditUtil.getInstance().auditEntry(auditProps);
        } catch (Exception ex) {
            NutanixLogger.printErr(1,"Exception while auditing entry for moName " + moName, ex);
        }
    }

    /**
     * Works like the host pass, matching storage containers by UUID and queuing updates for those
     * found. Matched entries are removed from the cached list itself. Stored containers of the
     * cluster no longer reported are queued for deletion, and the rest are inserted as new.
     */
    private static synchronized void updateSCEntities(long clusterID, List<Properties> newSCProps, Map uuidVSEntityID, List<UpdateQueryImpl> updateQueryList, List<Criteria> delCritList, NutanixStoreData nxStoreData, DataObject nutanixDO) throws DataAccessException {

        DataObject scDO = NutanixDBUtil.getInstance().getSCDetailsDO(clusterID);
        List<String> uuidList = new ArrayList<>();
        for(Iterator<Properties> iter = newSCProps.iterator(); iter.hasNext(); ) {
            Properties scProps = iter.next();
            Criteria uuidCrit = new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), scProps.get("uuid"), QueryConstants.EQUAL);
            Row entRow = scDO.getRow("NXENTITYPROPS", uuidCrit);
            Iterator<Row> scIter = scDO.getRows("NXSTORAGECONTAINERPROPS", entRow);
            if(scIter.hasNext()) {
                Row scRow =  scIter.next();
                // The stored id is recorded so entities inserted later in this pass can resolve
                // this container by UUID.
                long entID = (long) scRow.get("SC_ID");
                uuidVSEntityID.put(scProps.get("uuid"), entID);
                //update the properties
                UpdateQueryImpl entUpdt = new UpdateQueryImpl("NXSTORAGECONTAINERPROPS");
                Criteria entCrit = new Criteria(new Column("NXSTORAGECONTAINERPROPS", "SC_ID"), entID, QueryConstants.EQUAL);
                entUpdt.setCriteria(entCrit);
                entUpdt.setUpdateColumn("NAME", scProps.get("name"));
                entUpdt.setUpdateColumn("CAPACITY", scProps.get("capacity"));
                entUpdt.setUpdateColumn("USAGE", scProps.get("usage"));
                entUpdt.setUpdateColumn("RF", scProps.get("rf"));
                entUpdt.setUpdateColumn("COMPRESSION", scProps.get("compression"));
                entUpdt.setUpdateColumn("CACHEDEDUPLICATION", scProps.get("cacheDedup"));
                entUpdt.setUpdateColumn("ERASUREENCODING", scProps.get("erasureEncoding"));
                updateQueryList.add(entUpdt);

                //Already stored, so it is not added again as a new storage container
                iter.remove();
                Row scEntRow = scDO.getRow("NXENTITYPROPS", scRow);
                uuidList.add(scEntRow.get("ENTITY_UUID").toString()); //No I18N
            }
        }
        //Delete Old storage containers which are not in new storage container list
        delCritList.add(
            new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), uuidList.toArray(), QueryConstants.NOT_IN)
            .and(
                new Criteria(new Column("NXENTITYPROPS", "ENTITY_TYPE"), NutanixConstants.nutanix_STORAGECONTAINER, QueryConstants.EQUAL)
                .and(
                    new Criteria(new Column("NXENTITYPROPS", "PARENT_ID"), clusterID, QueryConstants.EQUAL)
                ))
        );

        //Add New SC properties
        if ((newSCProps != null) && (!newSCProps.isEmpty())) {
            nxStoreData.addSCData(newSCProps, nutanixDO, clusterID, uuidVSEntityID);
        }
    }

    /**
     * Same pattern for storage pools; the reported "capacity" is written to the MAXSIZE column.
     */
    private static synchronized void updateSPEntities(long clusterID, List<Properties> newSPoolProps, Map uuidVSEntityID, List<UpdateQueryImpl> updateQueryList, List<Criteria> delCritList, NutanixStoreData nxStoreData, DataObject nutanixDO) throws DataAccessException {

        DataObject sPoolDO = NutanixDBUtil.getInstance().getSPDetailsDO(clusterID);
        List<String> uuidList = new ArrayList<>();
        for(Iterator<Properties> iter = newSPoolProps.iterator(); iter.hasNext(); ) {
            Properties sPoolProps = iter.next();
            Criteria uuidCrit = new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), sPoolProps.get("uuid"), QueryConstants.EQUAL);
            Row entRow = sPoolDO.getRow("NXENTITYPROPS", uuidCrit);
            Iterator<Row> sPoolIter = sPoolDO.getRows("NXSTORAGEPOOLPROPS", entRow);
            if(sPoolIter.hasNext()) {
                Row sPoolRow =  sPoolIter.next();
                long entID = (long) sPoolRow.get("SP_ID");
                uuidVSEntityID.put(sPoolProps.get("uuid"), entID);
                //update the properties
                UpdateQueryImpl entUpdt = new UpdateQueryImpl("NXSTORAGEPOOLPROPS");
                Criteria entCrit = new Criteria(new Column("NXSTORAGEPOOLPROPS", "SP_ID"), entID, QueryConstants.EQUAL);
                entUpdt.setCriteria(entCrit);
                entUpdt.setUpdateColumn("NAME", sPoolProps.get("name"));
                entUpdt.setUpdateColumn("DISKS", sPoolProps.get("disks"));
                entUpdt.setUpdateColumn("MAXSIZE", sPoolProps.get("capacity"));
                updateQueryList.add(entUpdt);

                //Already stored, so it is not added again as a new storage pool
                iter.remove();
                Row sPoolEntRow = sPoolDO.getRow("NXENTITYPROPS", sPoolRow);
                uuidList.add(sPoolEntRow.get("ENTITY_UUID").toString()); //No I18N
            }
        }
        //Delete Old storage pools which are not in new storage pool list
        delCritList.add(
            new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), uuidList.toArray(), QueryConstants.NOT_IN)
            .and(
                new Criteria(new Column("NXENTITYPROPS", "ENTITY_TYPE"), NutanixConstants.nutanix_STORAGEPOOL, QueryConstants.EQUAL)
                .and(
                    new Criteria(new Column("NXENTITYPROPS", "PARENT_ID"), clusterID, QueryConstants.EQUAL)
                ))
        );

        //Add New storage pool properties
        if ((newSPoolProps != null) && (!newSPoolProps.isEmpty())) {
            nxStoreData.addSPoolData(newSPoolProps, nutanixDO, clusterID, uuidVSEntityID);
        }
    }

    /**
     * Same pattern for volume groups, updating name, disk list and capacity for groups already
     * stored.
     */
    private static synchronized void updateVolGrpEntities(long clusterID, List<Properties> newVolGrpProps, Map uuidVSEntityID, List<UpdateQueryImpl> updateQueryList, List<Criteria> delCritList, NutanixStoreData nxStoreData, DataObject nutanixDO) throws DataAccessException {

        DataObject volGrpDO = NutanixDBUtil.getInstance().getVolGrpDetailsDO(clusterID);
        List<String> uuidList = new ArrayList<>();
        for(Iterator<Properties> iter = newVolGrpProps.iterator(); iter.hasNext(); ) {
            Properties volGrpProps = iter.next();
            Criteria uuidCrit = new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), volGrpProps.get("uuid"), QueryConstants.EQUAL);
            Row entRow = volGrpDO.getRow("NXENTITYPROPS", uuidCrit);
            Iterator<Row> volGrpIter = volGrpDO.getRows("NXVOLGROUPPROPS", entRow);
            if(volGrpIter.hasNext()) {
                Row volGrpRow =  volGrpIter.next();
                long entID = (long) volGrpRow.get("VG_ID");
                uuidVSEntityID.put(volGrpProps.get("uuid"), entID);
                //update the properties
                UpdateQueryImpl entUpdt = new UpdateQueryImpl("NXVOLGROUPPROPS");
                Criteria entCrit = new Criteria(new Column("NXVOLGROUPPROPS", "VG_ID"), entID, QueryConstants.EQUAL);
                entUpdt.setCriteria(entCrit);
                entUpdt.setUpdateColumn("NAME", volGrpProps.get("name"));
                entUpdt.setUpdateColumn("DISKS", volGrpProps.get("disks"));
                entUpdt.setUpdateColumn("CAPACITY", volGrpProps.get("capacity"));
                updateQueryList.add(entUpdt);

                //Already stored, so it is not added again as a new volume group
                iter.remove();
                Row volGrpEntRow = volGrpDO.getRow("NXENTITYPROPS", volGrpRow);
                uuidList.add(volGrpEntRow.get("ENTITY_UUID").toString()); //No I18N
            }
        }
        //Delete Old vol groups which are not in new vol group list
        delCritList.add(
            new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), uuidList.toArray(), QueryConstants.NOT_IN)
            .and(
                new Criteria(new Column("NXENTITYPROPS", "ENTITY_TYPE"), NutanixConstants.nutanix_VOLUMEGROUP, QueryConstants.EQUAL)
                .and(
                    new Criteria(new Column("NXENTITYPROPS", "PARENT_ID"), clusterID, QueryConstants.EQUAL)
                ))
        );

        //Add New volmes group properties
        if ((newVolGrpProps != null) && (!newVolGrpProps.isEmpty())) {
            nxStoreData.addvolGroupData(newVolGrpProps, nutanixDO, clusterID, uuidVSEntityID);
        }
    }

    /**
     * Same pattern for physical disks, plus a disk-to-host link resolved from "node_uuid" through
     * uuidVSEntityID, which already holds every host id from the host pass.
     */
    private static synchronized void updateDiskEntities(long clusterID, List<Properties> newDiskProps, Map uuidVSEntityID, List<UpdateQueryImpl> updateQueryList, List<Criteria> delCritList, NutanixStoreData nxStoreData, DataObject nutanixDO) throws DataAccessException {

        DataObject diskDO = NutanixDBUtil.getInstance().getDiskDetailsDO(clusterID);
        List<String> uuidList = new ArrayList<>();
        Map diskToHostMap = new HashMap();
        for(Iterator<Properties> iter = newDiskProps.iterator(); iter.hasNext(); ) {
            Properties diskProps = iter.next();
            Criteria uuidCrit = new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), diskProps.get("uuid"), QueryConstants.EQUAL);
            Row entRow = diskDO.getRow("NXENTITYPROPS", uuidCrit);
            Iterator<Row> diskIter = diskDO.getRows("NXDISKPROPS", entRow);
            if((entRow != null) && (diskIter.hasNext())) {
                Row diskRow =  diskIter.next();
                long entID = (long) diskRow.get("DISK_ID");
                uuidVSEntityID.put(diskProps.get("uuid"), entID);
                //update the properties
                UpdateQueryImpl entUpdt = new UpdateQueryImpl("NXDISKPROPS");
                Criteria entCrit = new Criteria(new Column("NXDISKPROPS", "DISK_ID"), entID, QueryConstants.EQUAL);
                entUpdt.setCriteria(entCrit);
                entUpdt.setUpdateColumn("MOUNTPATH", diskProps.get("mountPath"));
                entUpdt.setUpdateColumn("CAPACITY", diskProps.get("capacity"));
                entUpdt.setUpdateColumn("USAGE", diskProps.get("usage"));
                entUpdt.setUpdateColumn("STATUS", diskProps.get("status"));
                entUpdt.setUpdateColumn("TIER", diskProps.get("tier"));
                entUpdt.setUpdateColumn("SERIALNUMBER", diskProps.get("serialNumber"));
                entUpdt.setUpdateColumn("MOUNTED", diskProps.get("mounted"));
                entUpdt.setUpdateColumn("BOOTDISK", diskProps.get("bootDisk"));
                updateQueryList.add(entUpdt);

                Row diskHostMap = diskDO.getRow("NXDISKTOHOSTMAP", diskRow);
                // Unlike the VM case, a new link is queued only when the host id is known, so a
                // disk whose host could not be resolved gets no link row.
                if(diskHostMap == null && diskProps.get("node_uuid") != null && uuidVSEntityID.get(diskProps.get("node_uuid")) != null) {
                    diskToHostMap.put(entID, uuidVSEntityID.get(diskProps.get("node_uuid")));
                }else if(diskHostMap != null && diskProps.get("node_uuid") != null) {
                    long hostID = Long.parseLong(diskHostMap.get("HOST_ID").toString());
                    // A stored link is rewritten when the resolved host id is a placeholder or
                    // differs from the stored HOST_ID, e.g. stored 7 and resolved 9 gives an
                    // update to 9.
                    if(isUniqueValueGenerator(uuidVSEntityID.get(diskProps.get("node_uuid"))) || (hostID != (long) uuidVSEntityID.get(diskProps.get("node_uuid")))) {
                        UpdateQueryImpl entMapUpdt = new UpdateQueryImpl("NXDISKTOHOSTMAP");
                        Criteria entMapCrit = new Criteria(new Column("NXDISKTOHOSTMAP", "DISK_ID"), entID, QueryConstants.EQUAL);
                        entMapUpdt.setCriteria(entMapCrit);
                        entMapUpdt.setUpdateColumn("HOST_ID", uuidVSEntityID.get(diskProps.get("node_uuid")));
                        updateQueryList.add(entMapUpdt);
                    }
                }

                //Already stored, so it is not added again as a new disk
                iter.remove();
                Row diskEntRow = diskDO.getRow("NXENTITYPROPS", diskRow);
                uuidList.add(diskEntRow.get("ENTITY_UUID").toString()); //No I18N
            }
        }
        //Delete Old disks which are not in new disk list
        delCritList.add(
            new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), uuidList.toArray(), QueryConstants.NOT_IN)
            .and(
                new Criteria(new Column("NXENTITYPROPS", "ENTITY_TYPE"), NutanixConstants.nutanix_DISK, QueryConstants.EQUAL)
                .and(
                    new Criteria(new Column("NXENTITYPROPS", "PARENT_ID"), clusterID, QueryConstants.EQUAL)
                ))
        );
        //Add New disk properties
        if ((newDiskProps != null) && (!newDiskProps.isEmpty())) {
            nxStoreData.addDiskData(newDiskProps, nutanixDO, clusterID, uuidVSEntityID);
        }
        if((diskToHostMap != null) && (!diskToHostMap.isEmpty())) {
            nxStoreData.addDiskToHostMapping(diskToHostMap, nutanixDO, clusterID);
        }
    }

    /**
     * Virtual disks are matched on NXVDISKPROPS.UUID rather than through entity rows. Their VM_ID
     * link is checked against the VM ids gathered in the VM pass, and deletions use an explicit
     * list of stale UUIDs.
     */
    private static  synchronized void updateVDiskEntities(long clusterID, List<Properties> newVDiskProps, Map uuidVSEntityID, List<UpdateQueryImpl> updateQueryList, List<Criteria> delCritList, NutanixStoreData nxStoreData, DataObject nutanixDO) throws DataAccessException {

        List<String> uuidList = new ArrayList<>();
        DataObject vDiskDO = NutanixDBUtil.getInstance().getVDiskDetailsDO(clusterID);
        for(Iterator<Properties> iter = newVDiskProps.iterator(); iter.hasNext(); ) {
            Properties vDiskProps = iter.next();
            // Entries without a vmUuid are passed over here: no update is queued and they are not
            // added to uuidList.
            if(vDiskProps.get("vmUuid") == null) {  //VMUUID will be null if the vm is orphaned
                continue;
            }
            Criteria uuidCrit = new Criteria(new Column("NXVDISKPROPS", "UUID"), vDiskProps.get("uuid"), QueryConstants.EQUAL);
            Iterator<Row> vDiskIter = vDiskDO.getRows("NXVDISKPROPS", uuidCrit);
            if(vDiskIter.hasNext()) {
                Row vDiskRow =  vDiskIter.next();
                long entID = (long) vDiskRow.get("VDISK_ID");
                long vmID = (long) vDiskRow.get("VM_ID");
                if(vDiskProps.get("vmUuid") == null) {
                    continue;
                }
                uuidVSEntityID.put(vDiskProps.get("uuid"), entID);
                //update the properties
                UpdateQueryImpl entUpdt = new UpdateQueryImpl("NXVDISKPROPS");
                Criteria entCrit = new Criteria(new Column("NXVDISKPROPS", "VDISK_ID"), entID, QueryConstants.EQUAL);
                entUpdt.setCriteria(entCrit);
                entUpdt.setUpdateColumn("DISKADDRESS", vDiskProps.get("diskAddress"));
                entUpdt.setUpdateColumn("CAPACITY", vDiskProps.get("capacity"));
                entUpdt.setUpdateColumn("FLASHMODE", vDiskProps.get("flashModeEnabled"));
                entUpdt.setUpdateColumn("NFSFILEPATH", vDiskProps.get("nfsfilePath"));

                String vmUuid = vDiskProps.get("vmUuid").toString();

                // When the VM cannot be resolved to an id, no update is queued for this virtual
                // disk.
                if(uuidVSEntityID.get(vmUuid)==null){
                    continue;
                } else if(isUniqueValueGenerator(uuidVSEntityID.get(vmUuid)) || (vmID != (long) uuidVSEntityID.get(vmUuid))){
                entUpdt.setUpdateColumn("VM_ID", uuidVSEntityID.get(vmUuid));
                }
                updateQueryList.add(entUpdt);

                //Already stored, so it is not added again as a new virtual disk
                iter.remove();
                uuidList.add(vDiskRow.get("UUID").toString()); //No I18N
            }
        }
        //Delete Old virtual disks which are not in new virtual disk list
        List<String> toDeleteList = NutanixDBUtil.getInstance().getNotInVDiskList(uuidList, clusterID);
        delCritList.add(new Criteria(new Column("NXVDISKPROPS", "UUID"), toDeleteList.toArray(), QueryConstants.IN));

        //Add New VDisk properties
        if ((newVDiskProps != null) && (!newVDiskProps.isEmpty())) {
            nxStoreData.addVDiskData(newVDiskProps, nutanixDO, clusterID, uuidVSEntityID);
        }
    }

    /**
     * True only for a UniqueValueHolder; a null or a Long gives false, so callers can safely
     * short-circuit before casting to long.
     */
    private static boolean isUniqueValueGenerator(Object idObj){
        if(idObj instanceof UniqueValueHolder){
           return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * hosts maps host UUID → address or name, as built by getIPFromDeviceCache. Host rows are
     * loaded from the database by those UUIDs. updateMO is called with the address, the stored
     * name and typing properties, and a positive MO id adds an NXHOSTTOMOMAP row to moMapDO. The
     * caller persists moMapDO; nothing is written here.
     */
    public static void updateHostMoDetails(Map hosts, DataObject moMapDO, String parentMO) {
        try {
            List uuidList = new ArrayList(hosts.keySet());
            DataObject entitiesDO = NutanixDBUtil.getInstance().getHostsDO(uuidList);
            if (entitiesDO.isEmpty()) {
                return;
            }
            Iterator<Row> itr = entitiesDO.getRows("NXENTITYPROPS");
            while(itr.hasNext()) {
                // Failures are caught per host, so one bad host is logged and the rest are still
                // mapped.
                try {
                    Row entRow = itr.next();
                    String uuid = entRow.get("ENTITY_UUID").toString();
                    Row hostRow = entitiesDO.getRow("NXHOSTPROPS", entRow);
                    String name = hostRow.get("NAME").toString();
                    String ipAddress = (String) hosts.get(uuid);
                    Map updtProps = new HashMap();
                    updtProps.put("virtualType", NutanixConstants.nutanix_HOST);        //No I18N
                    updtProps.put("uuid", uuid);
                    updtProps.put("template", NutanixConstants.nutanix_HOST_MOTYPE); //No I18N
                    updtProps.put("parentMO", parentMO);        //No I18N
                    long moId = NutanixUtil.getInstance().updateMO(ipAddress, name, updtProps);
                    if(moId >0) {
                        Row moMapRow = new Row("NXHOSTTOMOMAP");
                        // HOST_ID is set from the row value's string form, not the raw number.
                        moMapRow.set("HOST_ID", hostRow.get("HOST_ID").toString());     //No I18N
                        moMapRow.set("MOID", moId);        //No I18N
                        moMapDO.addRow(moMapRow);
                    }
                }catch(Exception ex) {
                    NutanixLogger.printErr(1,"Exception while updating MO details for host", ex);
                }
            }
        }catch(DataAccessException ex) {
            NutanixLogger.printErr(1,"Exception while retrieving HostsDO", ex);
        }
    }

    /**
     * Same as the host version for VMs, also passing the stored GUESTOS as "osType" and adding
     * NXVMTOMOMAP rows to moMapDO for each positive MO id.
     */
    public static void updateVMMoDetails(Map vms, DataObject moMapDO, String parentMO) {
        try {
            List<String> uuidList = new ArrayList(vms.keySet());
            DataObject entitiesDO = NutanixDBUtil.getInstance().getVMsDO(uuidList);
            if (entitiesDO.isEmpty()) {
                return;
            }
            Iterator<Row> itr = entitiesDO.getRows("NXENTITYPROPS");
            while(itr.hasNext()) {
                // Kept outside the inner try so the catch can name the VM when the failure happens
                // after its name was read; before that it logs an empty name.
                String name= "";
                try {
                    Row entRow = itr.next();
                    String uuid = entRow.get("ENTITY_UUID").toString();
                    Row vmRow = entitiesDO.getRow("NXVMPROPS", entRow);
                    name = vmRow.get("NAME").toString();
                    String ipAddress = (String) vms.get(uuid);
                    Map updtProps = new HashMap();
                    updtProps.put("virtualType", NutanixConstants.nutanix_VM);        //No I18N
                    updtProps.put("osType", vmRow.get("GUESTOS"));        //No I18N
                    updtProps.put("uuid", uuid);
                    updtProps.put("template", NutanixConstants.nutanix_VM_MOTYPE);  //No I18N
                    updtProps.put("parentMO", parentMO);        //No I18N

                    long moId = NutanixUtil.getInstance().updateMO(ipAddress, name, updtProps);
                    if(moId >0) {
                        Row moMapRow = new Row("NXVMTOMOMAP");
                        moMapRow.set("VM_ID", vmRow.get("VM_ID").toString());     //No I18N
                        moMapRow.set("MOID", moId);        //No I18N
                        moMapDO.addRow(moMapRow);
                    }
                }catch(Exception ex) {
                    NutanixLogger.printErr(1,  "Exception while updating MO details for the VM :"+name, ex);
                }
            }
        } catch (DataAccessException ex) {
            NutanixLogger.printErr(1,"Exception while updating VM MO details for the VM", ex);
        }
    }

    /**
     * Runs each delete criterion separately with no shared transaction. A failing criterion is
     * logged and the remaining ones still run, so a partial failure leaves some types cleaned and
     * others not.
     */
    private static synchronized void delRemovedEntities (List<Criteria> delCritList) {

        for(Iterator<Criteria> delIter = delCritList.listIterator(); delIter.hasNext(); ){
            try{
                Criteria delCri = delIter.next();
                MickeyLiteUtil.getPersistence().delete(delCri);
                if (NmsUtil.getServerRole() == 2) {
                    MonitorNotifier.sendDeleteCriteria(delCri, 365);
                }
            }
            catch(Exception e){
                NutanixLogger.printErr(1, "Exception while Deleting the entities which are removed in environment", e);
            }
        }
    }

    /**
     * Applies each queued update separately through DataAccess. A failing update is logged and
     * skipped, so the rest of the rediscovery changes are still applied.
     */
    private static synchronized void updateProps (List<UpdateQueryImpl> updtQueryList) {


        for(Iterator<UpdateQueryImpl> updtQueryItr = updtQueryList.listIterator(); updtQueryItr.hasNext(); ){

            try{
                UpdateQueryImpl updtQry = updtQueryItr.next();
                DataAccess.update(updtQry);
                if (NmsUtil.getServerRole() == 2) {
                    MonitorNotifier.sendUpdateQuery(updtQry, 365);
                }
            }
            catch(Exception e){
                NutanixLogger.printErr(1,"Exception while updating the entity details during rediscovery", e);
            }
        }
    }

    /**
     * If OPM Server contains any entities with same address, then those entities Selection should be set as True
     */
    private static Boolean checkIfVMAlreadyExists(String ipAddress) {

        // checkDevicePresentInOPM must return a "moid" that unboxes to long; a missing value
        // throws inside the try and the answer becomes false.
        try {
            Map checkMODetails = NutanixUtil.checkDevicePresentInOPM(ipAddress);
            long checkMoid = (long)checkMODetails.get("moid");
            String checkMOName = (String)checkMODetails.get("moName");
            // -1 or a missing name means no device with this address exists.
            if(checkMoid == -1 || checkMOName == null) {
                return Boolean.FALSE;
            }

            String vType = (String)checkMODetails.get("virtualType");
            // A device found at the address counts only when its virtual type is the VM constant.
            // Any other device at the same address gives false, and the -5 VM is then set to
            // unselected.
            if(!NutanixUtil.isNullOrBlank(vType) && vType.equals(NutanixConstants.nutanix_VM)) {
                return Boolean.TRUE;
            }
        }catch (Exception e) {
            NutanixLogger.printErr(1, "Exception while checking VM entity already exists", e);
        }
        return Boolean.FALSE;
    }
}
