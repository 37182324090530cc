/*
 * Keeps one process-wide pair of SNMP stacks: a default SnmpAPI taken from an SnmpTarget and
 * backed by a database, and a separately started utility SnmpAPI, each with a base session.
 * Construction reads SnmpPolling.properties, builds both APIs, then fills the default API's USM
 * user table and engine table from rows of USMTABLE, turning each row into a USMUserEntry through
 * getEntry and getBytes. Callers then get named sessions, or request servers built on them.
 * Sessions are opened on first request and cached in one table shared by both APIs. Request
 * counters feed getSnmpActualPolls, and updateSnmpPollingProps rewrites the session counts in the
 * properties file when the measured load changes them.
 */
package com.adventnet.me.opmanager.server.snmp;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.SnmpGroup;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.usm.StringEncrypter;
import com.adventnet.snmp.snmp2.usm.USMUserEntry;
import com.adventnet.snmp.snmp2.usm.USMUserTable;
import com.adventnet.utils.DatabaseOperations;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMSnmpAPIUtil {

    /**
     * Holds the two APIs under the keys DefaultAPI and UtilityAPI; getAPI and getUtilityAPI return
     * null for a key that initialization never filled.
     */
    private Map<String, SnmpAPI> opmSnmpAPIs = new HashMap<>();

    private static OPMSnmpAPIUtil opmSnmpAPIUtil = null;

    /**
     * Sessions for both APIs share this one table by name, so a name first opened through
     * getSnmpSessionForUtility is later returned by getSnmpSession too, and the reverse;
     * DefaultSession and UtilitySession are the base sessions stored at startup.
     */
    private Hashtable<String, SnmpSession> snmpSessions = new Hashtable<>();

    private Logger logger = Logger.getLogger("com.adventnet.opmanager.applnout");

    private Logger errLogger = Logger.getLogger("com.adventnet.opmanager.applnerr");

    /**
     * MIB handling taken from the startup SnmpTarget and handed to every request server built
     * here.
     */
    private MibOperations mibs;

    private Properties snmpPolling;

    /**
     * Receive buffer size from MAX_BUFFER_SIZE; it stays 0 when the key is absent, and 0 makes the
     * size-to-max overloads leave sessions unchanged.
     */
    private int maxBufferSize;

    /**
     * Session counts read from the properties file at startup, 1 when the key is absent;
     * updateSnmpPollingProps only logs them and does not refresh them when it writes new counts.
     */
    private int currentSNMPSessions;

    private int currentINTFSessions;

    /**
     * Running total of outgoing GET and GETNEXT requests at the previous getSnmpActualPolls call,
     * used as the baseline for the next difference.
     */
    private Long prevOutPkts = 0l;

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls build only
     * one, since the constructor opens sessions and starts a thread.
     */
    public static synchronized OPMSnmpAPIUtil getInstance() {
        if (opmSnmpAPIUtil == null) {
            opmSnmpAPIUtil = new OPMSnmpAPIUtil();
        }
        return opmSnmpAPIUtil;
    }

    /**
     * Failures inside initialize are logged, not thrown, so getInstance still returns an instance
     * that may lack an API, a session or the loaded USM entries.
     */
    private OPMSnmpAPIUtil() {
        logger.log(Level.INFO, "OPMSnmpAPIUtil :: Constructor invoked");
        try {
            initialize();
        } catch (Exception e) {
            errLogger.log(Level.SEVERE, "OPMSnmpAPIUtil: Exception occurred while initializing : "+e);
        }
    }

    /**
     * Properties must be read before MAX_BUFFER_SIZE is looked up, and loadSnmpEntry runs last
     * because it fills the default API's USM and engine tables and uses that API's database
     * operations. A non-numeric MAX_BUFFER_SIZE throws here and skips the remaining steps.
     */
    private void initialize() {
        readPollingProperties();
        String maxBufSize = snmpPolling.getProperty("MAX_BUFFER_SIZE");
        if (maxBufSize != null) {
            this.maxBufferSize = Integer.parseInt(maxBufSize);
        }
        initDefaultAPI();
        initUtilityAPI();
        loadSnmpEntry();
    }

    /**
     * Sums, over every session of the default API, the GET and GETNEXT counters of the SNMP group
     * for the session's last local address and its port, then subtracts the stored total. For
     * example, a previous total of 500 and a current sum of 800 return 300 and store 800. The
     * first call returns everything sent since start; on an exception 0 is returned and the
     * baseline is left as it was.
     */
    public Long getSnmpActualPolls() {
        Long actualPolls = 0l;
        Long currentOutPkts = 0l;
        try {
            Vector<SnmpSession> snmpSession = getAPI().getSessionList();
            for(int i=0; i<snmpSession.size(); i++) {
                SnmpSession session = snmpSession.get(i);
                String[] address = session.getLocalAddresses();
                int port = session.getLocalPort();
                SnmpGroup group = getAPI().getSnmpGroup(address[address.length-1], port);
                // get out pkts based on request
                currentOutPkts += (group.getSnmpOutGetRequests() + group.getSnmpOutGetNexts());
            }
            actualPolls = currentOutPkts - prevOutPkts;
            prevOutPkts = currentOutPkts;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return actualPolls;
    }
    /**
     * A missing or unreadable file is only logged and leaves the properties empty, so both session
     * counts fall back to 1; a count that is present but not numeric throws out to initialize.
     */
    private void readPollingProperties() {
        this.snmpPolling = new Properties();
        try {
            FileReader reader = new FileReader(FileConstants.CONF_DIR+"SnmpPolling.properties");
            this.snmpPolling.load(reader);
            reader.close();
        } catch (Exception e) {
            errLogger.log(Level.SEVERE, "OPMSnmpAPIUtil: Exception occurred while loading Snmp Polling properties : "+e);
        }
        String snmpSessions = snmpPolling.getProperty("SNMP_SESSION_COUNT");
        String intfSessions = snmpPolling.getProperty("INTF_SESSION_COUNT");
        this.currentSNMPSessions = snmpSessions != null ? Integer.parseInt(snmpSessions) : 1;
        this.currentINTFSessions = intfSessions != null ? Integer.parseInt(intfSessions) : 1;
    }

    /**
     * Reuses the API and session that an SnmpTarget creates instead of building new ones, marks
     * the API to use a database and gives it the relational API's JDBC settings; a failure in that
     * last step is logged and the API stays registered.
     */
    private void initDefaultAPI() {
        SnmpTarget snmpTarget = new SnmpTarget();
        SnmpSession session = snmpTarget.getSnmpSession();
        this.mibs = snmpTarget.getMibOperations();
        SnmpAPI snmpAPI = session.getSnmpAPI();
        snmpAPI.useDB = true;
        this.opmSnmpAPIs.put("DefaultAPI", snmpAPI);
        this.snmpSessions.put("DefaultSession", session);
        try {
            snmpAPI.initJdbcParams(NmsUtil.relapi.driverName, NmsUtil.relapi.url, NmsUtil.relapi.userName, NmsUtil.relapi.password);
        } catch (Exception e) {
            errLogger.log(Level.SEVERE, "OPMSnmpAPIUtil: Exception occurred while initializing JDBC Params : "+e);
        }
    }

    /**
     * Creates a second, independent API whose thread is started before its session is opened, and
     * hands it to OPMSNMPUtils. A failure to open the session is logged and leaves UtilitySession
     * unset, so getSnmpSessionForUtility(null) then returns null.
     */
    private void initUtilityAPI() {
        SnmpAPI snmpUtilityAPI = new SnmpAPI();
        this.opmSnmpAPIs.put("UtilityAPI", snmpUtilityAPI);
        snmpUtilityAPI.start();  // starts thread
        OPMSNMPUtils.setSnmpUtilityAPI(snmpUtilityAPI);
        try {
            SnmpSession snmpSession = new SnmpSession(snmpUtilityAPI);
            snmpSession.open();
            this.snmpSessions.put("UtilitySession", snmpSession);
        }
        catch(Exception e) {
            errLogger.log(Level.SEVERE, "OPMSnmpAPIUtil: Exception occurred while opening port for the session : "+e);
        }
    }

    public SnmpAPI getAPI() {
        return this.opmSnmpAPIs.get("DefaultAPI");
    }

    public SnmpAPI getUtilityAPI() {
        return this.opmSnmpAPIs.get("UtilityAPI");
    }

    private SnmpEngineTable getSnmpEngineTable() {
        return getAPI().getSnmpEngine();
    }

    private USMUserTable getUSMTable() {
        return (USMUserTable)getAPI().getUSMTable();
    }

    /**
     * Opens a new session on the given API, names it and caches it. When opening fails, the
     * unopened session is still returned but not cached, so the next request for that name tries
     * again.
     */
    private  SnmpSession getSnmpSession( SnmpAPI snmpAPI, String sessionName ) {
        SnmpSession session = new SnmpSession(snmpAPI);
        try {
            session.open();
            session.setName(sessionName);
            this.snmpSessions.put(sessionName, session);
        } catch (Exception e) {
            errLogger.log(Level.SEVERE, "OPMSnmpAPIUtil: Exception occurred while opening port for the session : "+e);
        }
        return session;
    }

    /**
     * A null name gives the base default session; any other name is served from the shared cache
     * or opened on the default API.
     */
    public SnmpSession getSnmpSession( String sessionName ) {
        if (sessionName == null) {
            return this.snmpSessions.get("DefaultSession");
        }

        SnmpSession session = this.snmpSessions.get( sessionName );
        if ( session == null ) {
            session = getSnmpSession(getAPI() ,sessionName);
        }
        return session;
    }

    /**
     * Falls back to the utility API when the name is not cached; because the cache is shared, an
     * existing session of that name from the default API is returned as it is.
     */
    public SnmpSession getSnmpSessionForUtility( String sessionName ) {
        if (sessionName == null) {
            return this.snmpSessions.get("UtilitySession");
        }

        SnmpSession session = this.snmpSessions.get( sessionName );
        if ( session == null ) {
            session = getSnmpSession(getUtilityAPI() ,sessionName);
        }
        return session;
    }

    /**
     * Sets MAX_BUFFER_SIZE as the receive buffer only when asked and when that value is non-zero.
     * The change is made on the cached session, so it stays for every later user of that name.
     */
    public SnmpSession getSnmpSession(String sessionName, boolean setBufferSizeToMax) {
        SnmpSession session = getSnmpSession(sessionName);
        try {
            if(setBufferSizeToMax && this.maxBufferSize != 0) {
                session.setReceiveBufferSize(this.maxBufferSize);
            }
        } catch (Exception e) {
            errLogger.log(Level.SEVERE, "OPMSnmpAPIUtil: Exception occurred while setting max buffer size to session created with default API : "+e);
        }

        return session;
    }

    /**
     * Utility counterpart of the buffer-sizing overload, with the same rule that a zero maximum
     * leaves the session unchanged.
     */
    public SnmpSession getSnmpSessionForUtility(String sessionName, boolean setBufferSizeToMax) {
        SnmpSession session = getSnmpSessionForUtility(sessionName);
        try {
            if(setBufferSizeToMax && this.maxBufferSize != 0) {
                session.setReceiveBufferSize(this.maxBufferSize);
            }
        } catch (Exception e) {
            errLogger.log(Level.SEVERE, "OPMSnmpAPIUtil: Exception occurred while setting max buffer size to session created with utility API : "+e);
        }

        return session;
    }

    public SnmpRequestServer getSnmpReqServer() {
            return getSnmpReqServer(null);
    }

    /**
     * Wraps the named session (the default session for null) and the shared MIB operations in a
     * new request server; construction failures are logged and give null, so callers must check
     * the result.
     */
    public SnmpRequestServer getSnmpReqServer(String sessionName) {
        try {
            SnmpRequestServer reqServer = new SnmpRequestServer(getSnmpSession (sessionName), this.mibs);
            return reqServer;
        } catch (Exception e) {
            errLogger.log(Level.SEVERE,"OPMSnmpAPIUtil: Exception occurred while creating requestServer : "+e);
            return null;
        }
    }

    /**
     * Always uses the shared UtilitySession and sets its callback-thread flag before wrapping it,
     * so the flag applies to every other holder of that session as well; returns null on failure.
     */
    public SnmpRequestServer getSnmpReqServer(boolean callBackSession) {
        SnmpRequestServer reqServer = null;
        try {
            SnmpSession newSnmpSession = getSnmpSessionForUtility(null);
            newSnmpSession.setCallbackthread(callBackSession);
            reqServer = new SnmpRequestServer( newSnmpSession , this.mibs);
        }
        catch(Exception e) {
        	errLogger.log(Level.SEVERE, "OPMSnmpAPIUtil: Exception occurred while creating utility requestServer with callBackSession : "+e);
        }
        return reqServer;
    }

    private void loadSnmpEntry() {
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            USMUserTable usmUserTable = getUSMTable();
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            String selectQuery = "select * from USMTABLE";
            resultSet = statement.executeQuery(selectQuery);
            while (resultSet.next()) {
                String address = resultSet.getString("HOST");
                address = address.contains("#") ? address.split("#")[1] : address;
                USMUserEntry usmUserEntry = this.getEntry(resultSet);
                usmUserTable.addEntry(usmUserEntry, address);
            }
            logger.log(Level.INFO, "OPMSnmpAPIUtil :: EngineEntries and UsmEntries are loaded to the cache");
        } catch (Exception e) {
            errLogger.log(Level.SEVERE, "OPMSnmpAPIUtil: Exception occurred while updating snmpEngineTable and UsmTable entries to the cache : "+e);
        } finally {
            try {
                if(resultSet != null) {
                    resultSet.close();
                }
                if(statement != null) {
                    statement.close();
                }
                if(connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                errLogger.log(Level.SEVERE, "OPMSnmpAPIUtil: Exception occurred while closing DB props : "+e);
            }
        }
    }

    /**
     * Decodes a hex string two characters at a time into bytes, so "0a1F" gives {0x0A, 0x1F}.
     * Null, empty or odd-length input, or any pair that is not hexadecimal, gives an empty array
     * rather than an error.
     */
    private byte[] getBytes(String s) {
        if (s == null) {
            return new byte[0];
        }

        int length = s.length();
        if (length == 0 || length % 2 != 0) {
            return new byte[0];
        }

        byte[] data = new byte[length/2];
        int val;
        String str;
        for (int i = 0; i < length; ) {
            str = s.substring(i, i+2);
            try {
                val = Integer.parseInt(str, 16);
                data[i/2] = (byte) (val & 0xff);
                i = i+2;
            }
            catch (NumberFormatException e) {
                return new byte[0];
            }
        }

        return data;
    }

    /**
     * Each count is the ceiling of the measured load over SESSION_CREATION_THRESHOLD, with SNMP
     * and SNMP_BULK summed. With a threshold of 1000, SNMP 1500 and SNMP_BULK 600 give ceil(2.1) =
     * 3, and INTF 0 gives 0. The map must hold all three keys and the threshold must be present,
     * or this throws before anything is written.
     */
    public void updateSnmpPollingProps(Map<String,Integer> actualPollingMap){
		long sessionThreshold = Long.valueOf(snmpPolling.getProperty("SESSION_CREATION_THRESHOLD"));
		
		int snmpSessionCount = (int) Math.ceil((actualPollingMap.get("SNMP") + actualPollingMap.get("SNMP_BULK")) / (double)sessionThreshold);
		int intfSessionCount = (int) Math.ceil(actualPollingMap.get("INTF") / (double)sessionThreshold);

        // The raw counts are compared before clamping, so a computed 0 against a stored 1 still
        // counts as a change. Each count is then raised to at least 1 and capped at its MAX_
        // value, and every property held in memory is written back; the in-memory values change
        // even if writing fails.
        if(doUpdate(snmpSessionCount, intfSessionCount)){
            FileOutputStream output = null;
            String snmpSessionStats = "ActiveSNMPSessions:"+currentSNMPSessions+", Required SnmpSessionCount:"+snmpSessionCount;
            String intfSessionStats = "ActiveINTFSessions:"+currentINTFSessions+", Required IntfSessionCount:"+intfSessionCount;
            logger.log(Level.INFO, "OPMSnmpAPIUtil ::"+snmpSessionStats+", "+intfSessionStats);
            try {
                output = new FileOutputStream(FileConstants.CONF_DIR+"SnmpPolling.properties");
                int maxSnmpSession = Integer.parseInt(snmpPolling.getProperty("MAX_SNMP_SESSION"));
                int maxintfSession = Integer.parseInt(snmpPolling.getProperty("MAX_INTF_SESSION"));
                snmpSessionCount = snmpSessionCount > 1 ? snmpSessionCount : 1;
                snmpSessionCount = snmpSessionCount < maxSnmpSession ? snmpSessionCount : maxSnmpSession;
                snmpPolling.setProperty("SNMP_SESSION_COUNT", String.valueOf(snmpSessionCount));

                intfSessionCount = intfSessionCount > 1 ? intfSessionCount : 1;
                intfSessionCount = intfSessionCount < maxintfSession ? intfSessionCount : maxintfSession;
                snmpPolling.setProperty("INTF_SESSION_COUNT", String.valueOf(intfSessionCount));
                snmpPolling.store(output, "Session Count updated");
            } catch (Exception e) {
                errLogger.log(Level.SEVERE, "OPMSnmpAPIUtil: Exception occurred while updating snmp polling properties : "+e);
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception e) {
                    errLogger.log(Level.SEVERE, "OPMSnmpAPIUtil: Exception occurred while closing output stream : "+e);
                }
            }
        }
    }

    /**
     * Reports whether either count differs from its stored value; exceeding MAX_SNMP_SESSION or
     * MAX_INTF_SESSION is only logged and does not by itself force an update. All four keys are
     * parsed, so a missing or non-numeric one throws.
     */
    private boolean doUpdate(int snmpSessionCount, int intfSessionCount){
        int prevSnmpSessionCount = Integer.parseInt(snmpPolling.getProperty("SNMP_SESSION_COUNT"));
        int prevIntfSessionCount = Integer.parseInt(snmpPolling.getProperty("INTF_SESSION_COUNT"));
        int maxSnmpSession  = Integer.parseInt(snmpPolling.getProperty("MAX_SNMP_SESSION"));
        int maxIntfSession = Integer.parseInt(snmpPolling.getProperty("MAX_INTF_SESSION"));

        boolean prevSessionCheck = prevIntfSessionCount != intfSessionCount || prevSnmpSessionCount != snmpSessionCount;

        if( snmpSessionCount > maxSnmpSession){
            logger.log(Level.SEVERE, "OPMSnmpAPIUtil :: SNMP Session Count cannot exceeed "+maxSnmpSession);
        }
        if(intfSessionCount > maxIntfSession){
            logger.log(Level.SEVERE, "OPMSnmpAPIUtil :: INTF Session Count cannot exceeed "+maxIntfSession);
        }
        if (prevSessionCheck) {
            return true;
        }
        return false;
    }

    public String getPollingProperty(String key){
            return  this.snmpPolling.getProperty(key);
    }

    /**
     * Closes the utility API before the default one; an exception from the first close skips the
     * second.
     */
    public void closeSnmpAPI() {
        try {
            getUtilityAPI().close();
            getAPI().close();
            logger.log(Level.INFO, "OPMSnmpAPIUtil :: SNMPAPI(s) have been closed");
        } catch (Exception e) {
            errLogger.log(Level.SEVERE,"OPMSnmpAPIUtil: Exception occurred while closing SNMPAPI : "+e);
        }
    }

    /**
     * Builds a USMUserEntry from one USMTABLE row and registers its engine entry. A Java null and
     * the strings "null" and "NULL" all count as absent and leave the field at its default.
     * Returns null when USERNAME is absent or any later step throws; by then the engine entry may
     * already be in the engine table.
     */
    private USMUserEntry getEntry(ResultSet resultSet) throws SQLException {
        SnmpEngineEntry snmpEntry = null;
        USMUserEntry entry = null;
        SnmpEngineTable engineTable = getSnmpEngineTable();
        DatabaseOperations dbOps = getAPI().getDbOps();
        String s = "";
        String canBeAdded = "T";
        // Creates USM EngineEntry
        s = resultSet.getString ("ENGINENAME");
        // Without an engine name, the engine entry is keyed by host and port instead, using the
        // part of HOST after the first '#'; if host or port is absent, no engine entry is created.
        if(s == null || s.equals("null") || s.equals("NULL")) {
            String host = resultSet.getString("HOST");
            int k = host.indexOf("#");
            if (k != -1) {
                host = host.substring(k + 1);
                canBeAdded = host.substring(0, k);
            }
            String port = resultSet.getString("PORT");
            if (host != null && !host.equals("null") && !host.equals("NULL") && port != null && ! port.equals("null") && !port.equals("NULL")){
                snmpEntry = new SnmpEngineEntry(host, Integer.parseInt(port));
            }
            host = null;
            port = null;
        }
        else {
            snmpEntry = new SnmpEngineEntry(s);
        }

        s = resultSet.getString("ENGINETIME");
        int et = 0;
        if (s != null && !s.equals("null") && !s.equals("NULL")) {
            et = Integer.parseInt(s);
        }

        s = resultSet.getString("USMLOCALTIME");
        long lt = 0;
        if (s != null && !s.equals("null") && !s.equals("NULL")) {
            lt = Long.parseLong(s);
        }

        s = resultSet.getString("ENGINEBOOTS");
        int eb = 0;
        if (s != null && !s.equals("null") && !s.equals("NULL")) {
            eb = Integer.parseInt(s);
        }

        // Only the presence of LATESTRCVDENGTIME is checked; the value is recomputed as the stored
        // engine time plus whole seconds since USMLOCALTIME, read as milliseconds. With ENGINETIME
        // 1000 and a local time 60000 ms ago, lrt is 1060.
        s = resultSet.getString("LATESTRCVDENGTIME");
        int lrt = 0;
        if (s != null && !s.equals("null") && !s.equals("NULL")) {
            long currentTime = System.currentTimeMillis();
            lrt = (int)(et + ((currentTime - lt)/1000l));
        }

        try {
            s = resultSet.getString("ENGINEID");
            byte[] engID = null;
            // ENGINEID is stored as hex, so an absent or malformed value becomes an empty engine
            // ID.
            if (s != null && !s.equals("null") && !s.equals("NULL")) {
                engID = getBytes(s);
            } else {
                engID = new byte[0];
            }

            s = resultSet.getString ("USERNAME");
            if (s == null || s.equals("null") || s.equals("NULL")) {
                return null;
            } else {
                // USERNAME is turned into bytes with the platform default charset, and the engine
                // timing values are set on the user entry.
                entry = new USMUserEntry(s.getBytes(), engID);
                //update engine time details
                entry.setEngineTime(et);
                entry.setLocalTime(lt);
                entry.setEngineBoots(eb);
                // The same time, boots and engine ID are copied to the engine entry so that both
                // tables hold matching values.
                if(snmpEntry != null) {
                    snmpEntry.setEngineTime(et);
                    snmpEntry.setLocalTime(lt);
                    snmpEntry.setEngineBoots(eb);
                    snmpEntry.setLatestReceived(lrt);
                    snmpEntry.setEngineID(engID);
                }
                entry.setEngineEntry(snmpEntry);
                engineTable.addEntry(snmpEntry);

                //update security level details
                s = resultSet.getString ("SECURITYLEVEL");
                if (s != null && !s.equals("null") && !s.equals("NULL")) {
                    entry.setSecurityLevel(Byte.parseByte(s));
                } else {
                    entry.setSecurityLevel((byte)0);
                }

                //update security name details
                s = resultSet.getString ("SECURITYNAME");
                if (s != null && !s.equals("null") && !s.equals("NULL")) {
                    entry.setSecurityName(s.getBytes());
                } else {
                    entry.setSecurityName(new byte[0]);
                }

                //update security auth protocol details
                s = resultSet.getString ("AUTHPROTOCOL");
                if (s != null && !s.equals("null") && !s.equals("NULL")) {
                    entry.setAuthProtocol(Integer.parseInt(s));
                } else {
                    // An absent protocol falls back to a fixed code: 20 for authentication here
                    // and 51 for privacy below.
                    entry.setAuthProtocol(20);
                }

                StringEncrypter se = new StringEncrypter();
                s = resultSet.getString ("AUTHPASSWORD");
                // A password is taken as plain bytes, but when the database encrypts passwords the
                // text is hex-decoded and then decrypted; an empty string counts as absent.
                if (s != null && !s.equals("null") && !s.equals("NULL") && !s.equals("")) {
                    byte[] b = s.getBytes();
                    if (dbOps.isPasswordEncryptionNeeded()) {
                        b = se.decrypt(getBytes(s));
                    }
                    entry.setAuthPassword(b);
                } else {
                    entry.setAuthPassword(new byte[0]);
                }

                // Keys, unlike passwords, are always hex-decoded, and are also decrypted when
                // password encryption is enabled.
                s = resultSet.getString ("AUTHKEY");
                if (s != null && !s.equals("null") && !s.equals("NULL") && ! s.equals("")) {
                    byte[] b = getBytes(s);
                    if (dbOps.isPasswordEncryptionNeeded()) {
                        b = se.decrypt(getBytes(s));
                    }
                    entry.setAuthKey(b);
                } else {
                    entry.setAuthKey(new byte[0]);
                }

                s = resultSet.getString ("PRIVPROTOCOL");
                if (s != null && !s.equals("null") && !s.equals("NULL")) {
                    entry.setPrivProtocol(Integer.parseInt(s));
                } else {
                    entry.setPrivProtocol(51);
                }

                s = resultSet.getString ("PRIVPASSWORD");
                if (s != null && !s.equals("null") && !s.equals("NULL") && ! s.equals("")) {
                    byte[] b = s.getBytes();
                    if (dbOps.isPasswordEncryptionNeeded()) {
                        b = se.decrypt(getBytes(s));
                    }
                    entry.setPrivPassword(b);
                } else {
                    entry.setPrivPassword(new byte[0]);
                }

                s = resultSet.getString ("PRIVKEY");
                if (s != null && !s.equals("null") && !s.equals("NULL") && !s.equals("")) {
                    byte[] b = getBytes(s);
                    if (dbOps.isPasswordEncryptionNeeded()) {
                        b = se.decrypt(getBytes(s));
                    }
                    entry.setPrivKey(b);
                } else {
                    entry.setPrivKey(new byte[0]);
                }
            }
        } catch (Exception e) {
            return null;
        }

        return entry;
    }
}
