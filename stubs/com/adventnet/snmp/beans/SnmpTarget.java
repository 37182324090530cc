/* Stand-in for the SNMP library's SnmpTarget bean: one agent (host, port, version, community or
 * SNMPv3 user, timeout in seconds, retries) and a list of OIDs, with get, get-next, walk, get-bulk, set
 * and trap operations sent through SNMP4J. Versions: 0 SNMPv1, 1 SNMPv2c, 3 SNMPv3. A request that
 * gets no answer returns null with error code 22 (ErrorMessages.REQUEST_TIMED_OUT); an agent error
 * gives its error-status as the code; a successful request leaves code 0. Targets made without a
 * session share the process's default session and MIB store. */
package com.adventnet.snmp.beans;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.adventnet.snmp.mibs.LeafSyntax;
import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.usm.USMUserEntry;
import com.adventnet.snmp.snmp2.usm.USMUserTable;

public class SnmpTarget {

    private static final Logger LOG = Logger.getLogger("com.adventnet.snmp");
    private static MibOperations defaultMibs;

    private final SnmpSession session;
    private final MibOperations mibOps;
    private String host;
    private int port = 161;
    private String community = "public";
    private String writeCommunity;
    private int version = 0;
    private int timeout = 5;
    private int retries = 0;
    private SnmpOID[] oidList = new SnmpOID[0];
    private int maxRepetitions = 50;
    private int nonRepeaters = 0;
    private int maxNumRows = Integer.MAX_VALUE;
    private boolean attemptPartial;
    private String principal;
    private String contextName = "";
    private String contextID;
    private int authProtocol = USMUserEntry.NO_AUTH;
    private int privProtocol = USMUserEntry.NO_PRIV;
    private String authPassword;
    private String privPassword;
    private byte securityLevel = -1;
    private byte[] engineID;
    private boolean validateUser;
    private boolean debug;
    private String charEncoding;
    private int errorCode = -1;
    private int errorIndex;
    private String errorString = ErrorMessages.getErrorString(-1);

    public SnmpTarget() {
        this(null, defaultMibOperations());
    }

    public SnmpTarget(SnmpSession session, MibOperations mibs) {
        this.session = session;
        this.mibOps = mibs != null ? mibs : defaultMibOperations();
    }

    private static synchronized MibOperations defaultMibOperations() {
        if (defaultMibs == null) {
            defaultMibs = new MibOperations();
        }
        return defaultMibs;
    }

    // ------------------------------------------------------------------ settings

    public void setTargetHost(String host) {
        this.host = host;
    }

    public String getTargetHost() {
        return host;
    }

    public void setTargetPort(int port) {
        this.port = port;
    }

    public int getTargetPort() {
        return port;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public String getCommunity() {
        return community;
    }

    public void setWriteCommunity(String writeCommunity) {
        this.writeCommunity = writeCommunity;
    }

    public void setSnmpVersion(int version) {
        this.version = version;
    }

    public int getSnmpVersion() {
        return version;
    }

    /** Time to wait for each answer, in seconds. */
    /** The timeout in milliseconds; kept in whole seconds, rounded up. */
    public void setTimeoutInMilliSec(int timeoutMillis) {
        // This keeps whole seconds only, unlike the library's SnmpTarget, which keeps the
        // milliseconds. For example, 1500 ms becomes 2 s, and anything up to 1000 ms, including 0
        // or less, becomes 1 s.
        this.timeout = Math.max(1, (timeoutMillis + 999) / 1000);
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getRetries() {
        return retries;
    }

    /** Sets the OID list to one OID, given by number or by MIB name. */
    public void setObjectID(String oid) {
        setObjectIDList(new String[] {oid});
    }

    public void setObjectIDList(String[] oids) {
        SnmpOID[] list = new SnmpOID[oids == null ? 0 : oids.length];
        for (int i = 0; i < list.length; i++) {
            list[i] = toOID(oids[i]);
        }
        this.oidList = list;
    }

    /** Appends one OID, given by number or by MIB name, to the OID list. */
    public void addObjectID(String oid) {
        SnmpOID[] list = java.util.Arrays.copyOf(oidList, oidList.length + 1);
        list[oidList.length] = toOID(oid);
        this.oidList = list;
    }

    public void setSnmpOID(SnmpOID oid) {
        this.oidList = oid == null ? new SnmpOID[0] : new SnmpOID[] {oid};
    }

    public void setSnmpOIDList(SnmpOID[] oids) {
        this.oidList = oids == null ? new SnmpOID[0] : oids.clone();
    }

    public void setMaxRepetitions(int maxRepetitions) {
        this.maxRepetitions = maxRepetitions;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setNonRepeaters(int nonRepeaters) {
        this.nonRepeaters = nonRepeaters;
    }

    public int getNonRepeaters() {
        return nonRepeaters;
    }

    /** Most rows a walk returns. */
    public void setMaxNumRows(int maxNumRows) {
        this.maxNumRows = maxNumRows;
    }

    /** When set, a get whose agent rejects one OID is sent again without it. */
    public void setAttemptPartial(boolean attemptPartial) {
        this.attemptPartial = attemptPartial;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextID(String contextID) {
        this.contextID = contextID;
    }

    public String getContextID() {
        return contextID;
    }

    public void setAuthProtocol(int authProtocol) {
        this.authProtocol = authProtocol;
    }

    public int getAuthProtocol() {
        return authProtocol;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setPrivProtocol(int privProtocol) {
        this.privProtocol = privProtocol;
    }

    public int getPrivProtocol() {
        return privProtocol;
    }

    public void setPrivPassword(String privPassword) {
        this.privPassword = privPassword;
    }

    public String getPrivPassword() {
        return privPassword;
    }

    /** 0 noAuthNoPriv, 1 authNoPriv, 3 authPriv. Without it the level follows the passwords set. */
    public void setSecurityLevel(byte securityLevel) {
        this.securityLevel = securityLevel;
    }

    /** The SNMPv3 engine ID: the agent's for requests, this sender's for notifications. */
    public void setSnmpEngineID(byte[] engineID) {
        this.engineID = engineID;
    }

    /** When set, create_v3_tables and manage_v3_tables check the user against the agent. */
    public void validateUser(boolean validate) {
        this.validateUser = validate;
    }

    /** Logs each request and its answer. */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** Character set OCTET STRING values are read in. */
    public void setCharacterEncoding(String charEncoding) {
        this.charEncoding = charEncoding;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getErrorIndex() {
        return errorIndex;
    }

    public String getErrorString() {
        return errorString;
    }

    public MibOperations getMibOperations() {
        return mibOps;
    }

    /** Loads the MIB files named (several separated by spaces) into this target's MIB store. */
    public void setMibModules(String mibFiles) throws com.adventnet.snmp.mibs.MibException {
        mibOps.loadMibModules(mibFiles);
    }

    /** The session requests go out on, or null when the default session cannot be opened. */
    public SnmpSession getSnmpSession() {
        try {
            return session();
        } catch (SnmpException e) {
            LOG.log(Level.WARNING, "SnmpTarget: " + e.getMessage());
            return null;
        }
    }

    public USMUserTable getUSMTable() {
        SnmpSession s = getSnmpSession();
        return s != null ? s.getSnmpAPI().getUSMTable() : null;
    }

    public SnmpEngineTable getSnmpEngineTable() {
        SnmpSession s = getSnmpSession();
        return s != null ? s.getSnmpAPI().getSnmpEngine() : null;
    }

    /** Nothing to free: the session is shared, or owned by whoever passed it in. */
    public void releaseResources() {
    }

    /** True when oid lies in the subtree rooted at root. */
    public static boolean isInSubTree(SnmpOID root, SnmpOID oid) {
        return oid != null && oid.isInSubTree(root);
    }

    // ------------------------------------------------------------------ get

    public String snmpGet() {
        SnmpVar v = snmpGetVariable();
        return v == null ? null : text(v);
    }

    /** A GET of the one OID given (the OID list is left as it is); null on failure. */
    public SnmpVar snmpGet(SnmpOID oid) {
        SnmpVarBind vb = get(oid);
        return vb == null ? null : vb.getVariable();
    }

    public SnmpVar snmpGetVariable() {
        SnmpVarBind vb = snmpGetVariableBinding();
        return vb == null ? null : vb.getVariable();
    }

    public SnmpVarBind snmpGetVariableBinding() {
        if (oidList.length == 0) {
            return noOid();
        }
        return get(oidList[0]);
    }

    /** A GET of one OID; null on failure, also when the agent answers an exception value
     *  (noSuchObject, noSuchInstance, endOfMibView) for it: the error is then noSuchName (RFC 3584,
     *  4.4). */
    private SnmpVarBind get(SnmpOID oid) {
        SnmpVarBind[] r = request(PDU.GET, new SnmpOID[] {oid});
        if (r != null && r[0].getErrindex() != 0) {
            setError(PDU.noSuchName);
            return null;
        }
        return r == null ? null : r[0];
    }

    public String[] snmpGetList() {
        return texts(snmpGetVariableBindings());
    }

    public SnmpVar[] snmpGetVariables() {
        return vars(snmpGetVariableBindings());
    }

    public SnmpVarBind[] snmpGetVariableBindings() {
        if (oidList.length == 0) {
            return noOid();
        }
        return request(PDU.GET, oidList);
    }

    public SnmpVarBind snmpGetNextVariableBinding() {
        if (oidList.length == 0) {
            return noOid();
        }
        SnmpVarBind[] r = request(PDU.GETNEXT, new SnmpOID[] {oidList[0]});
        return r == null ? null : r[0];
    }

    public SnmpVarBind[] snmpGetNextVariableBindings() {
        if (oidList.length == 0) {
            return noOid();
        }
        return request(PDU.GETNEXT, oidList);
    }

    public String[] snmpGetNextList() {
        return texts(snmpGetNextVariableBindings());
    }

    /** Walks the OID list as table columns: each row is the next instance of every column. A column
     *  that has left its subtree is empty (an SNMP NULL value at the column's OID) in the rows that
     *  follow; the walk ends when every column has left, the MIB ends or maxNumRows rows are read.
     *  Null when no row came. */
    public SnmpVarBind[][] snmpGetAllVariableBindings() {
        if (oidList.length == 0) {
            return noOid();
        }
        SnmpOID[] roots = oidList.clone();
        SnmpOID[] cur = roots.clone();
        int n = roots.length;
        List<Integer> live = new ArrayList<>();
        for (int c = 0; c < n; c++) {
            live.add(c);
        }
        List<SnmpVarBind[]> rows = new ArrayList<>();
        walk:
        while (rows.size() < maxNumRows && !live.isEmpty()) {
            SnmpOID[] ask = new SnmpOID[live.size()];
            for (int k = 0; k < ask.length; k++) {
                ask[k] = cur[live.get(k)];
            }
            SnmpVarBind[] resp;
            if (version == 0) {
                resp = send(PDU.GETNEXT, ask, 0, 0);
                if (resp == null && errorCode == PDU.noSuchName) {
                    // an SNMPv1 agent answers noSuchName past the end of its MIB
                    setError(0);
                    break;
                }
            } else {
                int reps = Math.max(1, Math.min(maxRepetitions, maxNumRows - rows.size()));
                resp = send(PDU.GETBULK, ask, 0, reps);
            }
            int m = ask.length;
            if (resp == null || resp.length < m) {
                break;
            }
            List<Integer> asked = new ArrayList<>(live);
            for (int r = 0; r + m <= resp.length && rows.size() < maxNumRows; r += m) {
                SnmpVarBind[] row = new SnmpVarBind[n];
                for (int k = 0; k < m; k++) {
                    int c = asked.get(k);
                    SnmpOID o = resp[r + k].getObjectID();
                    if (!live.contains(c) || resp[r + k].getErrindex() != 0 || !isInSubTree(roots[c], o) || o.equals(roots[c])
                            || compare(o, cur[c]) <= 0) {
                        live.remove((Integer) c);
                    } else {
                        row[c] = resp[r + k];
                        cur[c] = o;
                    }
                }
                if (live.isEmpty()) {
                    break walk;
                }
                for (int c = 0; c < n; c++) {
                    if (row[c] == null) {
                        row[c] = new SnmpVarBind(roots[c], SnmpVar.wrap(new Null()));
                    }
                }
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            return null;
        }
        if (errorCode != 0 && errorCode != -1) {
            // a later page failed: the rows read before it stand
            LOG.log(Level.FINE, "SnmpTarget: walk of " + host + " ended early: " + errorString);
        }
        return rows.toArray(new SnmpVarBind[0][]);
    }

    public String[][] snmpGetAllList() {
        SnmpVarBind[][] all = snmpGetAllVariableBindings();
        if (all == null) {
            return null;
        }
        String[][] res = new String[all.length][];
        for (int i = 0; i < all.length; i++) {
            res[i] = texts(all[i]);
        }
        return res;
    }

    /** One GETBULK of the OID list: [repetition][column]; non-repeaters appear in every row. */
    public SnmpVarBind[][] snmpGetBulkVariableBindings() {
        if (oidList.length == 0) {
            return noOid();
        }
        if (version == 0) {
            setError(ErrorMessages.SEND_FAILED, "GETBULK needs SNMPv2c or SNMPv3");
            return null;
        }
        int nonRep = Math.max(0, Math.min(nonRepeaters, oidList.length));
        SnmpVarBind[] resp = send(PDU.GETBULK, oidList, nonRep, Math.max(1, maxRepetitions));
        if (resp == null) {
            return null;
        }
        int rep = oidList.length - nonRep;
        List<SnmpVarBind[]> rows = new ArrayList<>();
        if (rep == 0) {
            rows.add(resp);
        } else {
            for (int r = nonRep; r + rep <= resp.length; r += rep) {
                SnmpVarBind[] row = new SnmpVarBind[oidList.length];
                System.arraycopy(resp, 0, row, 0, nonRep);
                System.arraycopy(resp, r, row, nonRep, rep);
                rows.add(row);
            }
        }
        return rows.isEmpty() ? null : rows.toArray(new SnmpVarBind[0][]);
    }

    // ------------------------------------------------------------------ set

    /** Sets the first OID of the list; the answer's value as text, or null on failure. */
    public String snmpSet(String value) throws DataException {
        if (oidList.length == 0) {
            return noOid();
        }
        SnmpVarBind[] r = set(new SnmpOID[] {oidList[0]}, new String[] {value});
        return r == null ? null : mibText(r[0]);
    }

    /** Sets each OID of the list to the value at the same place, in one request. */
    public String[] snmpSetList(String[] values) throws DataException {
        if (oidList.length == 0 || values == null || values.length != oidList.length) {
            throw new DataException("The values do not match the OID list");
        }
        SnmpVarBind[] r = set(oidList, values);
        if (r == null) {
            return null;
        }
        String[] res = new String[r.length];
        for (int i = 0; i < r.length; i++) {
            res[i] = mibText(r[i]);
        }
        return res;
    }

    /** A value as the MIB store formats it for its OID (for example "up(1)"), else as plain text. */
    private String mibText(SnmpVarBind vb) {
        if (charEncoding != null && vb.getVariable() instanceof SnmpString) {
            ((SnmpString) vb.getVariable()).enc = charEncoding;
        }
        return mibOps.toString(vb.getVariable(), vb.getObjectID());
    }

    private SnmpVarBind[] set(SnmpOID[] oids, String[] values) throws DataException {
        VariableBinding[] vbs = new VariableBinding[oids.length];
        for (int i = 0; i < oids.length; i++) {
            try {
                vbs[i] = new VariableBinding(oids[i].toOID(), valueFor(oids[i], values[i], true).toVariable());
            } catch (SnmpException e) {
                setError(ErrorMessages.SEND_FAILED, e.getMessage());
                throw new DataException(e.getMessage());
            }
        }
        PDU pdu = newPDU(PDU.SET);
        for (VariableBinding vb : vbs) {
            pdu.add(vb);
        }
        PDU resp = exchange(pdu, true);
        return resp == null || resp.getErrorStatus() != 0 ? null : toBinds(resp);
    }

    /** A value for oid from its text: typed by the MIB node when one is loaded, else by the type the
     *  agent holds now (probe), else INTEGER for a number, octets for 'hex:pairs', text otherwise. */
    private SnmpVar valueFor(SnmpOID oid, String value, boolean probe) throws SnmpException {
        MibNode node = mibOps.getMibNode(oid);
        LeafSyntax syntax = node == null ? null : node.getSyntax();
        byte type = syntax == null ? 0 : syntax.getType();
        if (type != 0) {
            if (syntax.isEnumerated() && !isInteger(value)) {
                Integer n = syntax.getEnumValue(value);
                if (n != null) {
                    value = String.valueOf(n);
                }
            }
        } else if (probe) {
            SnmpVarBind[] now = request(PDU.GET, new SnmpOID[] {oid});
            if (now != null && now[0].getErrindex() == 0 && now[0].getVariable() != null) {
                type = now[0].getVariable().getType();
            }
        }
        String v = value == null ? "" : value.trim();
        boolean hex = v.length() >= 2 && v.startsWith("'") && v.endsWith("'");
        if (type == 0) {
            type = (byte) (isInteger(v) ? 2 : 4);
        }
        if (type == 4 && hex) {
            String h = v.substring(1, v.length() - 1);
            return new SnmpString(OctetString.fromHexString(h.contains(":") ? h : h.replaceAll("(..)(?!$)", "$1:")).getValue());
        }
        return SnmpVar.createVariable(type == 4 ? value : v, type);
    }

    private static boolean isInteger(String v) {
        return v != null && v.trim().matches("-?\\d+");
    }

    // ------------------------------------------------------------------ traps

    /** Sends an SNMPv1 trap with the OID list and values as its varbinds. */
    public void snmpSendTrap(String enterprise, String agentAddress, int genericType, int specificType, long timeTicks,
            String[] values) throws SnmpException {
        PDUv1 pdu = new PDUv1();
        pdu.setType(PDU.V1TRAP);
        SnmpOID ent = toOID(enterprise);
        if (ent == null || ent.toOID() == null) {
            throw new SnmpException("Invalid enterprise OID " + enterprise);
        }
        pdu.setEnterprise(ent.toOID());
        try {
            pdu.setAgentAddress(new IpAddress(InetAddress.getByName(agentAddress)));
        } catch (IOException e) {
            throw new SnmpException("Invalid agent address " + agentAddress);
        }
        pdu.setGenericTrap(genericType);
        pdu.setSpecificTrap(specificType);
        pdu.setTimestamp(timeTicks);
        addTrapBinds(pdu, values);
        int saved = version;
        version = 0;
        try {
            session().getSnmp().trap(pdu, snmp4jTarget(false));
            setError(0);
        } catch (IOException e) {
            setError(ErrorMessages.SEND_FAILED, e.getMessage());
            throw new SnmpException("Trap not sent: " + e.getMessage());
        } finally {
            version = saved;
        }
    }

    /** Sends an SNMPv2c or SNMPv3 notification: sysUpTime.0, snmpTrapOID.0, then the OID list with
     *  the values. An SNMPv3 one is sent from an engine whose ID is the one set by setSnmpEngineID. */
    public void snmpSendNotification(long timeTicks, String trapOID, String[] values) throws SnmpException {
        SnmpOID trap = toOID(trapOID);
        if (trap == null || trap.toOID() == null) {
            throw new SnmpException("Invalid trap OID " + trapOID);
        }
        PDU pdu = newPDU(PDU.TRAP);
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(timeTicks)));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, trap.toOID()));
        addTrapBinds(pdu, values);
        try {
            if (version == 3) {
                sendV3Notification(pdu);
            } else {
                session().send(pdu, snmp4jTarget(false));
            }
            setError(0);
        } catch (IOException e) {
            setError(ErrorMessages.SEND_FAILED, e.getMessage());
            throw new SnmpException("Notification not sent: " + e.getMessage());
        }
    }

    private void addTrapBinds(PDU pdu, String[] values) throws SnmpException {
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length && i < oidList.length; i++) {
            pdu.add(new VariableBinding(oidList[i].toOID(), valueFor(oidList[i], values[i], false).toVariable()));
        }
    }

    private void sendV3Notification(PDU pdu) throws IOException, SnmpException {
        byte[] local = engineID != null && engineID.length > 0 ? engineID : null;
        if (local == null) {
            session().send(pdu, snmp4jTarget(false));
            return;
        }
        USM usm = new USM(SnmpAPI.securityProtocols(), new OctetString(local), 0);
        OctetString name = new OctetString(principal == null ? "" : principal);
        usm.addUser(name, new OctetString(local), user(name));
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv3(local, null, SnmpAPI.securityProtocols(),
                SecurityModels.getCollection(new SecurityModel[] {usm}), CounterSupport.getInstance()));
        Snmp snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
        try {
            UserTarget t = (UserTarget) snmp4jTarget(false);
            t.setAuthoritativeEngineID(local);
            snmp.send(pdu, t);
        } finally {
            snmp.close();
        }
    }

    // ------------------------------------------------------------------ SNMPv3 user set-up

    /** Finds the agent's engine and sets up this target's user for it. Returns 0 when done, -3 when
     *  the user was already set up for this agent (use manage_v3_tables), -1 on failure, with the
     *  reason in the error code (51 discovery failed, 46 unknown user, 48 wrong digest, ...). */
    public int create_v3_tables() {
        setError(-1);
        if (version != 3 || principal == null) {
            setError(ErrorMessages.UNKNOWN_USER_NAME);
            return -1;
        }
        USMUserTable table = getUSMTable();
        if (table != null && table.getEntry(host, port, principal) != null) {
            return -3;
        }
        return setUpUser();
    }

    /** Sets up the user again with this target's current credentials. */
    public int manage_v3_tables() {
        setError(-1);
        if (version != 3 || principal == null) {
            setError(ErrorMessages.UNKNOWN_USER_NAME);
            return -1;
        }
        return setUpUser();
    }

    private int setUpUser() {
        byte[] agentEngine = discoverEngine();
        if (agentEngine == null) {
            if (errorCode == -1 || errorCode == ErrorMessages.REQUEST_TIMED_OUT) {
                setError(ErrorMessages.DISCOVERY_FAILED);
            }
            return -1;
        }
        USMUserEntry entry = new USMUserEntry(principal.getBytes(), agentEngine);
        entry.setSecurityLevel(level());
        entry.setAuthProtocol(authProtocol);
        entry.setPrivProtocol(privProtocol);
        entry.setAuthPassword(authPassword == null ? new byte[0] : authPassword.getBytes());
        entry.setPrivPassword(privPassword == null ? new byte[0] : privPassword.getBytes());
        entry.setSecurityName(principal.getBytes());
        entry.setPort(port);
        entry.setEngineEntry(getSnmpEngineTable().getEntry(host, port));
        USMUserTable table = getUSMTable();
        table.addEntry(entry, host);
        if (validateUser) {
            PDU probe = newPDU(PDU.GET);
            PDU resp = exchange(probe, false);
            if (resp == null) {
                table.removeEntry(entry);
                return -1;
            }
            setError(-1);
        }
        return 0;
    }

    /** The agent's engine ID, from the engine table or found by SNMPv3 discovery. */
    private byte[] discoverEngine() {
        if (engineID != null && engineID.length > 0) {
            return engineID;
        }
        SnmpEngineTable engines = getSnmpEngineTable();
        SnmpEngineEntry known = engines == null ? null : engines.getEntry(host, port);
        if (known != null && known.getEngineID() != null && known.getEngineID().length > 0) {
            return known.getEngineID();
        }
        try {
            Snmp snmp = session().getSnmp();
            byte[] id = null;
            for (int i = 0; i <= Math.max(0, retries) && id == null; i++) {
                id = snmp.discoverAuthoritativeEngineID(address(), timeout * 1000L);
            }
            if (id != null && engines != null) {
                SnmpEngineEntry e = new SnmpEngineEntry(host, port);
                e.setEngineID(id);
                e.setLocalTime(System.currentTimeMillis());
                engines.addEntry(e);
            }
            return id;
        } catch (IOException | SnmpException e) {
            setError(ErrorMessages.SEND_FAILED, e.getMessage());
            return null;
        }
    }

    /** Before an SNMPv3 request: a target that carries its own passwords (or an explicit level)
     *  registers its user for the agent's engine; others use the user already set up. */
    private boolean prepareV3() {
        if (version != 3) {
            return true;
        }
        if (principal == null) {
            setError(ErrorMessages.UNKNOWN_USER_NAME);
            return false;
        }
        boolean ownCredentials = notEmpty(authPassword) || securityLevel == 0;
        if (!ownCredentials) {
            return true;
        }
        byte[] agentEngine = discoverEngine();
        if (agentEngine == null) {
            if (errorCode == -1 || errorCode == ErrorMessages.REQUEST_TIMED_OUT) {
                setError(ErrorMessages.DISCOVERY_FAILED);
            }
            return false;
        }
        OctetString name = new OctetString(principal);
        try {
            SnmpAPI.usm().addUser(name, new OctetString(agentEngine), user(name));
        } catch (IllegalArgumentException e) {
            // SNMP4J refuses passwords shorter than 8 characters
            setError(ErrorMessages.WRONG_DIGEST, e.getMessage());
            return false;
        }
        return true;
    }

    private UsmUser user(OctetString name) {
        byte level = level();
        OID auth = (level & 1) != 0 ? USMUserEntry.authOID(authProtocol) : null;
        OID priv = auth != null && (level & 2) != 0 ? USMUserEntry.privOID(privProtocol) : null;
        return new UsmUser(name, auth, auth == null ? null : new OctetString(authPassword == null ? "" : authPassword),
                priv, priv == null ? null : new OctetString(privPassword == null ? "" : privPassword));
    }

    /** The security level: as set, else from the passwords set, else from the user set up. */
    private byte level() {
        if (securityLevel >= 0) {
            return securityLevel;
        }
        if (notEmpty(authPassword) && USMUserEntry.authOID(authProtocol) != null) {
            return (byte) (notEmpty(privPassword) && USMUserEntry.privOID(privProtocol) != null ? 3 : 1);
        }
        USMUserTable table = getUSMTable();
        USMUserEntry e = table == null || principal == null ? null : table.getEntry(host, port, principal);
        return e == null ? 0 : e.getSecurityLevel();
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    // ------------------------------------------------------------------ plumbing

    private SnmpSession session() throws SnmpException {
        return session != null ? session : SnmpAPI.getDefaultSession();
    }

    private SnmpOID toOID(String oid) {
        SnmpOID o = mibOps.getSnmpOID(oid);
        return o != null ? o : new SnmpOID(oid);
    }

    private Address address() throws IOException {
        if (host == null) {
            throw new IOException("No target host set");
        }
        return new UdpAddress(InetAddress.getByName(host), port);
    }

    private Target snmp4jTarget(boolean write) throws IOException {
        Target t;
        if (version == 3) {
            UserTarget ut = new UserTarget();
            ut.setSecurityName(new OctetString(principal == null ? "" : principal));
            ut.setSecurityLevel(USMUserEntry.snmp4jLevel(level()));
            ut.setSecurityModel(SecurityModel.SECURITY_MODEL_USM);
            if (engineID != null && engineID.length > 0) {
                ut.setAuthoritativeEngineID(engineID);
            }
            ut.setVersion(SnmpConstants.version3);
            t = ut;
        } else {
            String c = write && writeCommunity != null ? writeCommunity : community;
            CommunityTarget ct = new CommunityTarget();
            ct.setCommunity(new OctetString(c == null ? "" : c));
            ct.setVersion(version == 1 ? SnmpConstants.version2c : SnmpConstants.version1);
            t = ct;
        }
        t.setAddress(address());
        t.setTimeout(timeout * 1000L);
        t.setRetries(Math.max(0, retries));
        return t;
    }

    private PDU newPDU(int type) {
        PDU pdu;
        if (version == 3) {
            ScopedPDU s = new ScopedPDU();
            if (contextName != null) {
                s.setContextName(new OctetString(contextName));
            }
            if (contextID != null && !contextID.isEmpty()) {
                s.setContextEngineID(new OctetString(contextID));
            }
            pdu = s;
        } else if (version == 0) {
            pdu = new PDUv1();
        } else {
            pdu = new PDU();
        }
        pdu.setType(type);
        return pdu;
    }

    /** A GET or GET-NEXT of the OIDs; with attemptPartial, an OID the agent rejects is dropped and
     *  the rest asked again, its place left with a null value. Null on failure. */
    private SnmpVarBind[] request(int type, SnmpOID[] oids) {
        List<Integer> asked = new ArrayList<>();
        for (int i = 0; i < oids.length; i++) {
            asked.add(i);
        }
        while (true) {
            SnmpOID[] list = new SnmpOID[asked.size()];
            for (int i = 0; i < list.length; i++) {
                list[i] = oids[asked.get(i)];
            }
            PDU pdu = buildPDU(type, list, 0, 0);
            if (pdu == null) {
                return null;
            }
            PDU resp = exchange(pdu, false);
            if (resp == null) {
                return null;
            }
            int status = resp.getErrorStatus();
            if (status == 0) {
                SnmpVarBind[] got = toBinds(resp);
                if (asked.size() == oids.length) {
                    return got;
                }
                SnmpVarBind[] res = new SnmpVarBind[oids.length];
                for (int i = 0; i < oids.length; i++) {
                    res[i] = new SnmpVarBind(oids[i], null);
                }
                for (int i = 0; i < got.length && i < asked.size(); i++) {
                    res[asked.get(i)] = got[i];
                }
                return res;
            }
            int bad = resp.getErrorIndex() - 1;
            if (!attemptPartial || bad < 0 || bad >= asked.size() || asked.size() == 1) {
                return null;
            }
            asked.remove(bad);
        }
    }

    /** One request of the given type; null on failure or an agent error. */
    private SnmpVarBind[] send(int type, SnmpOID[] oids, int nonRep, int maxRep) {
        PDU pdu = buildPDU(type, oids, nonRep, maxRep);
        if (pdu == null) {
            return null;
        }
        PDU resp = exchange(pdu, false);
        return resp == null || resp.getErrorStatus() != 0 ? null : toBinds(resp);
    }

    private PDU buildPDU(int type, SnmpOID[] oids, int nonRep, int maxRep) {
        PDU pdu = newPDU(type);
        for (SnmpOID o : oids) {
            if (o == null || o.toOID() == null) {
                setError(ErrorMessages.SEND_FAILED, "Invalid OID " + o);
                return null;
            }
            pdu.add(new VariableBinding(o.toOID()));
        }
        if (type == PDU.GETBULK) {
            pdu.setNonRepeaters(nonRep);
            pdu.setMaxRepetitions(maxRep);
        }
        return pdu;
    }

    /** Sends the PDU and waits for the answer. Sets the error code and returns the answer, or
     *  returns null when none came, it was a report or the request could not be sent. */
    private PDU exchange(PDU pdu, boolean write) {
        errorIndex = 0;
        if (!prepareV3()) {
            return null;
        }
        try {
            Target t = snmp4jTarget(write);
            if (debug) {
                LOG.info("SNMP request to " + host + ":" + port + " " + pdu);
            }
            ResponseEvent ev = session().send(pdu, t);
            PDU resp = ev == null ? null : ev.getResponse();
            if (debug) {
                LOG.info("SNMP answer from " + host + ":" + port + " " + resp);
            }
            if (resp == null) {
                if (ev != null && ev.getError() instanceof MessageException) {
                    setError(codeOf(((MessageException) ev.getError()).getSnmp4jErrorStatus()));
                } else if (ev != null && ev.getError() != null) {
                    setError(ErrorMessages.SEND_FAILED, ev.getError().getMessage());
                } else {
                    setError(ErrorMessages.REQUEST_TIMED_OUT);
                }
                return null;
            }
            if (resp.getType() == PDU.REPORT) {
                setError(reportCode(resp));
                return null;
            }
            if (resp.getErrorStatus() != 0) {
                setError(resp.getErrorStatus());
                errorIndex = resp.getErrorIndex();
                return resp;
            }
            setError(0);
            for (int i = 0; i < resp.size(); i++) {
                if (resp.get(i).getVariable() != null && resp.get(i).getVariable().isException()) {
                    errorIndex = i + 1;
                    break;
                }
            }
            return resp;
        } catch (MessageException e) {
            setError(codeOf(e.getSnmp4jErrorStatus()), e.getMessage());
        } catch (IOException | SnmpException | IllegalArgumentException e) {
            setError(ErrorMessages.SEND_FAILED, e.getMessage());
        }
        return null;
    }

    private static int codeOf(int snmp4jStatus) {
        switch (snmp4jStatus) {
            case SnmpConstants.SNMPv3_USM_UNKNOWN_SECURITY_NAME:
                return ErrorMessages.UNKNOWN_USER_NAME;
            case SnmpConstants.SNMPv3_USM_UNSUPPORTED_SECURITY_LEVEL:
                return ErrorMessages.UNSUPPORTED_SECURITY_LEVEL;
            case SnmpConstants.SNMPv3_USM_AUTHENTICATION_FAILURE:
            case SnmpConstants.SNMPv3_USM_AUTHENTICATION_ERROR:
            case SnmpConstants.SNMPv3_USM_UNSUPPORTED_AUTHPROTOCOL:
                return ErrorMessages.WRONG_DIGEST;
            case SnmpConstants.SNMPv3_USM_DECRYPTION_ERROR:
            case SnmpConstants.SNMPv3_USM_UNSUPPORTED_PRIVPROTOCOL:
                return ErrorMessages.DECRYPTION_ERROR;
            case SnmpConstants.SNMPv3_USM_ENCRYPTION_ERROR:
                return ErrorMessages.ENCRYPTION_ERROR;
            case SnmpConstants.SNMPv3_USM_UNKNOWN_ENGINEID:
                return ErrorMessages.UNKNOWN_ENGINE_ID;
            case SnmpConstants.SNMPv3_USM_NOT_IN_TIME_WINDOW:
                return ErrorMessages.TIME_SYNC_FAILED;
            case SnmpConstants.SNMP_ERROR_TIMEOUT:
                return ErrorMessages.REQUEST_TIMED_OUT;
            default:
                return ErrorMessages.SEND_FAILED;
        }
    }

    static int reportCode(PDU report) {
        OID o = report.size() > 0 ? report.get(0).getOid() : null;
        if (o == null) {
            return ErrorMessages.SEND_FAILED;
        }
        if (o.startsWith(SnmpConstants.usmStatsUnsupportedSecLevels)) {
            return ErrorMessages.UNSUPPORTED_SECURITY_LEVEL;
        }
        if (o.startsWith(SnmpConstants.usmStatsNotInTimeWindows)) {
            return ErrorMessages.TIME_SYNC_FAILED;
        }
        if (o.startsWith(SnmpConstants.usmStatsUnknownUserNames)) {
            return ErrorMessages.UNKNOWN_USER_NAME;
        }
        if (o.startsWith(SnmpConstants.usmStatsUnknownEngineIDs)) {
            return ErrorMessages.UNKNOWN_ENGINE_ID;
        }
        if (o.startsWith(SnmpConstants.usmStatsWrongDigests)) {
            return ErrorMessages.WRONG_DIGEST;
        }
        if (o.startsWith(SnmpConstants.usmStatsDecryptionErrors)) {
            return ErrorMessages.DECRYPTION_ERROR;
        }
        return ErrorMessages.SEND_FAILED;
    }

    private void setError(int code) {
        setError(code, null);
    }

    private void setError(int code, String detail) {
        errorCode = code;
        String s = ErrorMessages.getErrorString(code);
        errorString = code > 0 && detail != null ? s + ": " + detail : s;
    }

    private SnmpVarBind[] toBinds(PDU resp) {
        SnmpVarBind[] res = new SnmpVarBind[resp.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = new SnmpVarBind(resp.get(i));
            if (charEncoding != null && res[i].getVariable() instanceof SnmpString) {
                ((SnmpString) res[i].getVariable()).enc = charEncoding;
            }
        }
        return res;
    }

    private static int compare(SnmpOID a, SnmpOID b) {
        return a.toOID().compareTo(b.toOID());
    }

    private <T> T noOid() {
        setError(ErrorMessages.SEND_FAILED, "No OID set");
        return null;
    }

    private String text(SnmpVar v) {
        if (v == null) {
            return null;
        }
        if (charEncoding != null && v instanceof SnmpString) {
            ((SnmpString) v).enc = charEncoding;
        }
        return v.toString();
    }

    private String[] texts(SnmpVarBind[] vbs) {
        if (vbs == null) {
            return null;
        }
        String[] res = new String[vbs.length];
        for (int i = 0; i < vbs.length; i++) {
            // an octet string as its MIB object's display hint shows it (a date and time as a date),
            // a type identification by the MIB node it names
            res[i] = vbs[i] == null ? null : vbs[i].getVariable() instanceof SnmpString || vbs[i].getVariable() instanceof SnmpOID ? mibText(vbs[i]) : text(vbs[i].getVariable());
        }
        return res;
    }

    private static SnmpVar[] vars(SnmpVarBind[] vbs) {
        if (vbs == null) {
            return null;
        }
        SnmpVar[] res = new SnmpVar[vbs.length];
        for (int i = 0; i < vbs.length; i++) {
            res[i] = vbs[i] == null ? null : vbs[i].getVariable();
        }
        return res;
    }

    // used by SnmpRequestServer
    PDU requestPDU(int type) {
        PDU pdu = buildPDU(type, oidList, 0, 0);
        return pdu;
    }

    boolean readyForV3() {
        return prepareV3();
    }

    Target requestTarget() throws IOException {
        return snmp4jTarget(false);
    }

    SnmpSession requestSession() throws SnmpException {
        return session();
    }

    void fail(int code, String detail) {
        setError(code, detail);
    }
}
