package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.MSPRequestDispatcher;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Customers (sites) and their probes on the central server of the managed service edition:
 * CustomerInfo, the users of each customer (UsertoCustomerMap), the probes (RegionalServerInfo,
 * whose managed object carries the customer as SITEID), the customer of each customer dashboard
 * widget, the probe that the current API request is meant for, and the certificate that the
 * probes trust.
 */
public class MSPUtil {

    private static MSPUtil instance = null;

    /** Customer id vs the name of its probe. */
    public Map<Long, String> customerVsProbeMap = new ConcurrentHashMap<Long, String>();

    private final Map<Long, Long> widgetVsCustomer = new ConcurrentHashMap<Long, Long>();
    /**
     * Per thread, so that concurrent requests each carry their own probe details. The details are
     * set by setProbeDetails and consumed by processMSPRequest.
     */
    private final ThreadLocal<Map<String, Object>> probeDetails = new ThreadLocal<Map<String, Object>>();

    private static final String PROBES = "select RegionalServerInfo.NAME, RegionalServerInfo.STARTID, ManagedObject.SITEID from RegionalServerInfo inner join ManagedObject on ManagedObject.NAME=RegionalServerInfo.NAME";

    /**
     * Lazy singleton. It is synchronized so that concurrent first calls cannot create two
     * instances.
     */
    public static synchronized MSPUtil getInstance() {
        if (instance == null) {
            instance = new MSPUtil();
        }
        return instance;
    }

    // ---------------------------------------------------------------- customers and probes

    public boolean isCustomerExist(Long customerID) {
        return customerID != null && OpManagerDBUtil.selectValue("select CUSTOMERID from CustomerInfo where CUSTOMERID=?", customerID) != null;
    }

    /** The customer of a probe (by its start id), null for an unknown probe. */
    public Long getCustomerIDForProbeId(Long probeID) {
        List<Object[]> rows = OpManagerDBUtil.selectRows(PROBES + " where RegionalServerInfo.STARTID=?", probeID);
        // Only the first matching row is used. A probe whose managed object has no SITEID gives
        // null, the same as an unknown probe.
        return rows.isEmpty() || rows.get(0)[2] == null ? null : ((Number) rows.get(0)[2]).longValue();
    }

    /** The names of the probes of a customer. */
    public List<String> getProbeListForCustomer(long customerID) {
        List<String> probes = new ArrayList<String>();
        for (Object[] row : OpManagerDBUtil.selectRows(PROBES + " where ManagedObject.SITEID=?", customerID)) {
            probes.add(String.valueOf(row[0]));
        }
        return probes;
    }

    public boolean isProbeInstalledForCustomer(Long customerID) {
        return customerID != null && !getProbeListForCustomer(customerID).isEmpty();
    }

    /** Fills customerVsProbeMap from the probes. */
    public void loadCustomerVsProbeName() {
        // The map is built before the clear, so the shared map is empty only between clear and
        // putAll, not while the query runs. Rows without a SITEID are skipped. A customer with
        // several probes keeps the name from its last row.
        Map<Long, String> map = new HashMap<Long, String>();
        for (Object[] row : OpManagerDBUtil.selectRows(PROBES)) {
            if (row[2] != null) {
                map.put(((Number) row[2]).longValue(), String.valueOf(row[0]));
            }
        }
        customerVsProbeMap.clear();
        customerVsProbeMap.putAll(map);
    }

    /** The customers a user may see; -1 alone for a user who is no customer user (every customer). */
    public List<Long> getCustomersForUser(long userID) {
        List<Long> customers = new ArrayList<Long>();
        try {
            // -1 stands for every customer and is never a real customer id.
            if (!UserUtil.getInstance().isCustomerLogin(userID)) {
                customers.add(-1L);
                return customers;
            }
        } catch (Exception e) {
            // When the check fails, the user falls through to the mapping table and gets only the
            // mapped customers, possibly none.
            OpManagerLogger.printErr(1, "MSPUtil :: Unable to find whether user " + userID + " is a customer user", e);
        }
        for (Object[] row : OpManagerDBUtil.selectRows("select CUSTOMERID from UsertoCustomerMap where USERID=?", userID)) {
            customers.add(((Number) row[0]).longValue());
        }
        return customers;
    }

    public List<Long> getCustomersForUser(Long userID) {
        // A null user is looked up as user id -1.
        return getCustomersForUser(userID == null ? -1L : userID.longValue());
    }

    /** User id vs the customers mapped to that user. */
    public Map<Long, List<Long>> getUserCustomerMap() {
        Map<Long, List<Long>> map = new HashMap<Long, List<Long>>();
        for (Object[] row : OpManagerDBUtil.selectRows("select USERID, CUSTOMERID from UsertoCustomerMap")) {
            map.computeIfAbsent(((Number) row[0]).longValue(), k -> new ArrayList<Long>()).add(((Number) row[1]).longValue());
        }
        return map;
    }

    // ---------------------------------------------------------------- customer widgets

    public void setCustomerIDVsWidgetIDMap(Long customerID, Long widgetID) {
        // Null ids are ignored. Registering a widget again under another customer replaces the
        // earlier customer.
        if (customerID != null && widgetID != null) {
            widgetVsCustomer.put(widgetID, customerID);
        }
    }

    /** Whether the widget belongs to a customer of the user of the current request. */
    public boolean isWidgetAssociatedWithUser(Long widgetID) {
        Long customerID = widgetVsCustomer.get(widgetID);
        List<Long> customers = getCustomersForUser(APIUtil.getInstance().getUserId());
        // -1 grants every widget. A widget never registered (no customer) is visible only to such
        // users.
        return customers.contains(-1L) || (customerID != null && customers.contains(customerID));
    }

    // ---------------------------------------------------------------- requests for probes

    /** The probe (PROBEID, CUSTOMERID, PROBENAME) of the element the current request is about. */
    public void setProbeDetails(Map<String, Object> details) {
        probeDetails.set(details);
    }

    /**
     * Hands a request to the probe of the element it is about when its operation runs there:
     * flow "PROBE" is answered by the probe; flow "BOTH" is also sent to the probe, and the
     * central server answers it too. True when the request has been answered.
     */
    public boolean processMSPRequest(HttpServletRequest request, HttpServletResponse response, ApiOperation operation, String requestFlow, boolean priority) {
        Map<String, Object> details = probeDetails.get();
        // Removed before any return, so the details set for one request never reach a later
        // request that runs on the same pooled thread.
        probeDetails.remove();
        if (requestFlow == null || "".equals(requestFlow) || "CENTRAL".equalsIgnoreCase(requestFlow)) {
            return false;
        }
        String probeName = details != null && details.get("PROBENAME") != null ? String.valueOf(details.get("PROBENAME")) : null;
        if (probeName == null || "".equals(probeName)) {
            probeName = request.getParameter("probeName");
            // A probe named in the request parameter is honoured only when it belongs to a
            // customer of the current user. Otherwise the request stays on the central server.
            if (probeName != null && !"".equals(probeName) && !isProbeOfCurrentUser(probeName)) {
                return false;
            }
        }
        if (probeName == null || "".equals(probeName)) {
            return false;
        }
        OpManagerLogger.printLog(4, "MSPUtil :: " + operation.getName() + " (" + requestFlow + ") handed to probe " + probeName);
        // The request goes to the probe with false. The priority flag decides the answer: true
        // means the request counts as answered, and false lets the caller answer it centrally too.
        if ("BOTH".equalsIgnoreCase(requestFlow)) {
            MSPRequestDispatcher.getInstance().processRequest(request, response, probeName, false);
            return priority;
        }
        MSPRequestDispatcher.getInstance().processRequest(request, response, probeName, true);
        return true;
    }

    private boolean isProbeOfCurrentUser(String probeName) {
        List<Long> customers = getCustomersForUser(APIUtil.getInstance().getUserId());
        if (customers.contains(-1L)) {
            return true;
        }
        List<Object[]> rows = OpManagerDBUtil.selectRows(PROBES + " where RegionalServerInfo.NAME=?", probeName);
        // An unknown probe, or one without a SITEID, is refused.
        return !rows.isEmpty() && rows.get(0)[2] != null && customers.contains(((Number) rows.get(0)[2]).longValue());
    }

    // ---------------------------------------------------------------- certificate

    private Map<String, String> storedCertificate() {
        Map<String, String> props = new HashMap<String, String>();
        for (Object[] row : OpManagerDBUtil.selectRows("select PROPNAME, PROPVALUE from MSPCertificateDetails")) {
            props.put(String.valueOf(row[0]), row[1] == null ? null : String.valueOf(row[1]));
        }
        return props;
    }

    /** Keeps the details of the server's certificate, which the probes trust. */
    public void storeCertificateDetails() {
        try {
            Map<String, String> details = OPMCertificateManager.getInstance().getSSLCertificateDetails();
            for (Map.Entry<String, String> e : details.entrySet()) {
                // Update first; zero changed rows means the property has no row yet, so it is
                // inserted. A failed update returns -1, not 0, so no insert is tried after it.
                if (OpManagerDBUtil.updateRows("update MSPCertificateDetails set PROPVALUE=? where PROPNAME=?", e.getValue(), e.getKey()) == 0) {
                    OpManagerDBUtil.updateRows("insert into MSPCertificateDetails (PROPNAME, PROPVALUE) values (?,?)", e.getKey(), e.getValue());
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "MSPUtil :: Unable to store the certificate details", e);
        }
    }

    /**
     * Compares the server's certificate with the one the probes were given; when it changed, the
     * new details are kept (the probes take the new certificate when they connect again).
     */
    public void checkAndRegenerateCertificate() {
        try {
            Map<String, String> current = OPMCertificateManager.getInstance().getSSLCertificateDetails();
            Map<String, String> stored = storedCertificate();
            for (Map.Entry<String, String> e : current.entrySet()) {
                String old = stored.get(e.getKey());
                // Null-aware comparison: a key missing from the stored details counts as changed
                // when its current value is not null. Keys that exist only in the stored details
                // are not checked.
                if (old == null ? e.getValue() != null : !old.equals(e.getValue())) {
                    OpManagerLogger.printLog(1, "MSPUtil :: The server certificate changed (" + e.getKey() + ")");
                    // One difference is enough, because storeCertificateDetails rewrites every
                    // current key.
                    storeCertificateDetails();
                    return;
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "MSPUtil :: Unable to check the certificate", e);
        }
    }

    /**
     * The name at which the probes reach this server: the stored NAT name, else the name of the
     * certificate (a wildcard certificate with this host's name), else this host's name.
     */
    public String getNATName() {
        String name = storedCertificate().get("NATName");
        if (name != null && !name.trim().isEmpty()) {
            return name.trim();
        }
        try {
            name = OPMCertificateManager.getInstance().getSSLCertificateDetails().get("CertificateName");
            // A wildcard name keeps its domain with this host's name in front. For example,
            // "*.corp.example" on host "nms1" gives "nms1.corp.example". A "*" name without a dot
            // is returned as it is.
            if (name != null && name.startsWith("*") && name.indexOf(".") != -1) {
                name = InetAddress.getLocalHost().getHostName() + name.substring(name.indexOf("."));
            }
            if (name == null || name.trim().isEmpty()) {
                name = InetAddress.getLocalHost().getCanonicalHostName();
            }
        } catch (Exception e) {
            // On failure the name found so far is returned, which may be null or the unchanged
            // certificate name.
            OpManagerLogger.printErr(1, "MSPUtil :: Unable to find the name of this server", e);
        }
        return name;
    }
}
