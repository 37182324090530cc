/*
 * Builds VMwareCredInfo objects from CredentialManager rows inner-joined to VICredential, and maps
 * a credential to a managed object through VICredentialMap. getVMwareCredList and
 * getVMwareServerCredential both start from the join made by getCredentialQuery, then convert each
 * found row with toCredInfo. checkWebService logs in through VMwareSessionHandler and turns the
 * outcome, or the exception, into one of the status codes. It then either hands the live session
 * to the handler or logs it out, and getErrorMessage turns a failed code into localized text.
 * Database failures are logged and end in an empty list, a null or no change, never a thrown
 * exception.
 */
package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the VMware web service credentials (CredentialManager rows with their VICredential
 * details) and tests them against a vCenter or ESX host. A test answers "SUCCESS", "VM-103" (the
 * ESX host answered but is managed by a vCenter), "VM-101" (no answer), "VM-102" (login refused)
 * or "VM-104" (any other failure).
 */
public class VMwareCredentialUtil {

    /**
     * Status codes returned by checkWebService; callers compare against these strings.
     * getErrorMessage gives UNREACHABLE and INVALID_LOGIN their own text, and every other value
     * gets the generic text.
     */
    public static final String SUCCESS = "SUCCESS";
    public static final String UNREACHABLE = "VM-101";
    public static final String INVALID_LOGIN = "VM-102";
    public static final String MANAGED_BY_VCENTER = "VM-103";
    public static final String FAILED = "VM-104";

    /**
     * Created lazily by getInstance. The class keeps no per-instance state, so the instance only
     * gives access to the non-static methods.
     */
    private static VMwareCredentialUtil credUtil = null;

    /**
     * Synchronized on the class, so concurrent first calls still share one instance.
     */
    public static synchronized VMwareCredentialUtil getInstance() {
        if (credUtil == null) {
            credUtil = new VMwareCredentialUtil();
        }
        return credUtil;
    }

    /**
     * Selects every column of both tables. The inner join drops credentials that have no
     * VICredential row, so only credentials with VMware details come back.
     */
    private static SelectQuery getCredentialQuery() {
        SelectQuery sq = new SelectQueryImpl(new Table("CredentialManager"));
        sq.addSelectColumn(new Column("CredentialManager", "*"));
        sq.addSelectColumn(new Column("VICredential", "*"));
        sq.addJoin(new Join("CredentialManager", "VICredential", new String[]{"CREDENTIALID"}, new String[]{"CRED_ID"}, Join.INNER_JOIN));
        return sq;
    }

    /**
     * Finds the VICredential row linked to credRow inside the same DataObject. Without that row
     * the result carries only the name and the VMwareCredInfo defaults, with a null user name and
     * password. PORT and TIMEOUT are read as Number, so any numeric column type converts to int.
     */
    private static VMwareCredInfo toCredInfo(DataObject credDO, Row credRow) throws Exception {
        Row viRow = credDO.getRow("VICredential", credRow);
        VMwareCredInfo cred = new VMwareCredInfo();
        cred.setCredentialName((String) credRow.get("CREDENTIALNAME"));
        if (viRow != null) {
            cred.setUserName((String) viRow.get("USERNAME"));
            cred.setPassword((String) viRow.get("PASSWORD"));
            if (viRow.get("PROTOCOL") != null) {
                cred.setProtocol((String) viRow.get("PROTOCOL"));
            }
            if (viRow.get("PORT") != null) {
                cred.setPort(((Number) viRow.get("PORT")).intValue());
            }
            if (viRow.get("TIMEOUT") != null) {
                cred.setTimeOut(((Number) viRow.get("TIMEOUT")).intValue());
            }
        }
        return cred;
    }

    /**
     * The VMware credentials with the given names, in the order given; unknown names are left out.
     */
    public static List<VMwareCredInfo> getVMwareCredList(String[] credNames) {
        // An empty list is returned, without a query, for a null or empty array, and after any
        // failure.
        List<VMwareCredInfo> credList = new ArrayList<VMwareCredInfo>();
        if (credNames == null || credNames.length == 0) {
            return credList;
        }
        try {
            SelectQuery sq = getCredentialQuery();
            // One IN query fetches all the names at once. The loop below then walks credNames
            // rather than the result, so the list follows the caller's order. A name given twice
            // appears twice, and a name with no row is skipped.
            sq.setCriteria(new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credNames, QueryConstants.IN));
            DataObject credDO = DataAccess.get(sq);
            for (String credName : credNames) {
                // getRows filters the rows already fetched, so each name costs no further database
                // round trip; only the first matching row is used.
                Iterator<Row> itr = credDO.getRows("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credName, QueryConstants.EQUAL));
                if (itr.hasNext()) {
                    credList.add(toCredInfo(credDO, itr.next()));
                }
            }
        } catch (Exception ex) {
            // A failure partway through the loop still returns the credentials added before it.
            VirtualLogger.printErr(1, "Exception while reading the VMware credentials " + java.util.Arrays.toString(credNames), ex);
        }
        return credList;
    }

    /**
     * The credential mapped to the server with this DNS name (or managed object name); null when
     * none is.
     */
    public VMwareCredInfo getVMwareServerCredential(String dnsName) {
        // The inner joins require a VICredential row, a VICredentialMap row and a ManagedObject
        // for the credential to be found at all.
        try {
            SelectQuery sq = getCredentialQuery();
            sq.addSelectColumn(new Column("VICredentialMap", "*"));
            sq.addJoin(new Join("CredentialManager", "VICredentialMap", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("VICredentialMap", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            // Left join, so a managed object without a Node row can still match through its own
            // NAME in the OR criteria below.
            sq.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, Join.LEFT_JOIN));
            sq.setCriteria(new Criteria(new Column("Node", "DNSNAME"), dnsName, QueryConstants.EQUAL)
                    .or(new Criteria(new Column("ManagedObject", "NAME"), dnsName, QueryConstants.EQUAL)));
            DataObject credDO = DataAccess.get(sq);
            Iterator<Row> itr = credDO.getRows("CredentialManager");
            // If several mapped servers match, for example one by DNS name and another by managed
            // object name, only the first CredentialManager row in DataAccess order is used.
            return itr.hasNext() ? toCredInfo(credDO, itr.next()) : null;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while reading the VMware credential of " + dnsName, ex);
            return null;
        }
    }

    /**
     * Maps the credential to the server (its managed object name) in VICredentialMap, in place of
     * the one mapped before: the server's credential from then on (getVMwareServerCredential).
     */
    public void setVMwareServerCredential(String moName, VMwareCredInfo cred) {
        try {
            DataObject moDO = DataAccess.get("ManagedObject", new Criteria(new Column("ManagedObject", "NAME"), moName, QueryConstants.EQUAL));
            DataObject credDO = DataAccess.get("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), cred.getCredentialName(), QueryConstants.EQUAL));
            // Nothing is written when the server name or the credential name is unknown, so any
            // earlier mapping stays.
            if (moDO.isEmpty() || credDO.isEmpty()) {
                return;
            }
            Object moid = moDO.getFirstValue("ManagedObject", "MOID");
            // Deleting the server's old rows first leaves it with at most the one mapping added
            // below. The delete and the add are separate calls: if the add throws, the exception
            // is logged and the server has no mapping.
            DataAccess.delete(new Criteria(new Column("VICredentialMap", "MOID"), moid, QueryConstants.EQUAL));
            Row mapRow = new Row("VICredentialMap");
            mapRow.set("MOID", moid);
            mapRow.set("CREDENTIALID", credDO.getFirstValue("CredentialManager", "CREDENTIALID"));
            DataObject mapDO = new WritableDataObject();
            mapDO.addRow(mapRow);
            DataAccess.add(mapDO);
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while mapping the credential " + cred.getCredentialName() + " to " + moName, ex);
        }
    }

    /**
     * Logs in to the server with the credential. With keepSession the session stays in
     * VMwareSessionHandler for the discovery that follows; otherwise it is logged out.
     */
    public static String checkWebService(String deviceName, VMwareCredInfo credInfo, boolean isRediscovery, boolean keepSession) {
        // si is set to null once the session is handed to the handler, so the finally block logs
        // out only a session this method still owns.
        ServiceInstance si = null;
        String result;
        try {
            si = VMwareSessionHandler.getInstance().login(deviceName, credInfo);
            result = SUCCESS;
            // An ESX host reports the API type HostAgent. If it names a management server,
            // MANAGED_BY_VCENTER replaces SUCCESS even though the login worked. A vCenter, or a
            // host with no management server, stays SUCCESS.
            if ("HostAgent".equalsIgnoreCase(si.getAboutInfo().getApiType())) {
                String managementServer = VMwareSessionHandler.getManagementServerIp(si);
                if (managementServer != null && !managementServer.isEmpty()) {
                    result = MANAGED_BY_VCENTER;
                }
            }
            // Only keepSession decides this, so the session is also kept when the result is
            // MANAGED_BY_VCENTER.
            if (keepSession) {
                VMwareSessionHandler.getInstance().putSession(deviceName, si);
                si = null;
            }
        } catch (InvalidLogin ex) {
            VirtualLogger.printErr(1, "VMware login refused by " + deviceName, null);
            result = INVALID_LOGIN;
        } catch (java.net.ConnectException | java.net.UnknownHostException | java.net.SocketTimeoutException ex) {
            VirtualLogger.printErr(1, "VMware server " + deviceName + " does not answer", ex);
            result = UNREACHABLE;
        } catch (Exception ex) {
            // A network error wrapped in another exception is recognized through its direct cause
            // only, one level deep. Such errors still map to UNREACHABLE; anything else maps to
            // FAILED.
            Throwable cause = ex.getCause();
            if (cause instanceof java.net.ConnectException || cause instanceof java.net.UnknownHostException || cause instanceof java.net.SocketTimeoutException) {
                result = UNREACHABLE;
            } else {
                result = FAILED;
            }
            VirtualLogger.printErr(1, "Exception while testing the VMware credential on " + deviceName, ex);
        } finally {
            // Also covers a login that succeeded before a later step threw, so a failed test does
            // not leave the session open.
            if (si != null) {
                VMwareSessionHandler.logout(si);
            }
        }
        return result;
    }

    /**
     * The text of a failed test's answer.
     */
    public String getErrorMessage(String response) {
        // Example: VM-101 gives the not-reachable text and VM-102 the verify-credential text.
        // VM-103, VM-104 and any other string, SUCCESS included, fall through to the generic test
        // error text.
        if (UNREACHABLE.equals(response)) {
            return NmsUtil.GetString("webclient.admin.addnode.error.notreachable");
        } else if (INVALID_LOGIN.equals(response)) {
            return NmsUtil.GetString("opm.perf.watchdog.credential.test.failed.verify");
        }
        return NmsUtil.GetString("opm.perf.watchdog.credential.test.error");
    }

    /**
     * Drops the session kept for the server.
     */
    public static void clearServiceCache(String moName) {
        // Static, so it needs no getInstance call; VMwareSessionHandler decides which sessions of
        // that server are dropped.
        VMwareSessionHandler.getInstance().clearServerSessions(moName);
    }
}
