package com.calvodex.opmanager.virtual.xen;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.xen.util.XenCredInfo;
import com.xensource.xenapi.APIVersion;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Pool;
import com.xensource.xenapi.Session;
import com.xensource.xenapi.Types;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One process-wide handler holding connections keyed by lower-cased device name; the map is a
 * synchronized map shared by the timer thread and callers.
 */
public class XenSessionHandler{ 
    
    /**
     * Reset to null by shutDown, so a later getInstance builds a new handler with a fresh timer
     * and shutdown hook.
     */
    private static XenSessionHandler user_session = null;
    /**
     * Set by shutDown; nothing in this class reads it.
     */
    public static boolean shutdown = false;
    private static Map xenConnectionInfoMap = Collections.synchronizedMap(new HashMap(10));
    private Timer timer = null;
    /**
     * In seconds; the timer period becomes 3600 * 1000 = 3,600,000 ms.
     */
    static final int KEEPALIVE_DELAY_SEC = 3600;

    /**
     * Don't ever create your session using the new Operator, always use
     * getInstance() to get your session.
     */
    public static synchronized XenSessionHandler getInstance() {
        // The method is synchronized, so concurrent first calls create one handler and run init
        // once.
        if(user_session == null){
        	user_session = new XenSessionHandler();
        	user_session.init();
        }
        return user_session;
    }
    
    /**
     * To clear the connection map
     * 
     * @param deviceName
     */
    public static void clearXenSessionConnection(String deviceName) {
        // Lower-cased so the key matches what updateNewConnection stored. The lookup may already
        // evict an entry whose session reference is null.
        deviceName = deviceName.toLowerCase();
        XenConnection xenConnInfo = getXenConnectionInfoIfExists(deviceName);
        try {
            if(xenConnInfo != null) {
                if (xenConnInfo != null && xenConnInfo.getServerConnection() != null) {
                    String sessionRef = xenConnInfo.getServerConnection().getSessionReference();
                    // A null or empty session reference means there is no server session, so
                    // logout is skipped.
                    if (sessionRef != null && !sessionRef.equals("")) {
                        Session.logout(xenConnInfo.getServerConnection());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        
        } finally {
        	// Removal runs even when logout fails, so the entry never outlives a failed logout.
            xenConnectionInfoMap.remove(deviceName);
        }
    }
    
    /**
     * Creates a new xen session for the given device
     * @param deviceName
     * @return xen connection info, or null on failure
     */
    public synchronized XenConnection getXenConnectionInfo(String deviceName, XenCredInfo credInfo) throws Exception {
        try {           
        	// The new connection is returned but not cached. An exception is logged without its
        	// cause, and null is returned.
        	deviceName = deviceName.toLowerCase();
                return XenSessionHandler.createXenSession(deviceName, credInfo);
        } catch (Exception eee) {
            VirtualLogger.printErr(1, "Exception in getting Xen Connection Info for host : "+deviceName, null);
        }
        
        return null;
    }
    
    /**
     * Returns the stored connection for the host if its session is still set
     * @param xenHost
     * @return xen connection info, or null
     */
    public static XenConnection getXenConnectionInfoIfExists(String xenHost) {
        // Returns null for an unknown host. An entry whose session reference is null is removed
        // and null is returned. Any exception, such as one from an entry with no Connection, is
        // printed and also gives null.
        xenHost = xenHost.toLowerCase();
        try {
            XenConnection xenInfo = (XenConnection)xenConnectionInfoMap.get(xenHost);
            if(xenInfo==null){
            	return xenInfo;
            }
            String sessRef = xenInfo.getServerConnection().getSessionReference();
            if(sessRef!=null){
            	return xenInfo;
            }
            else {
            	xenConnectionInfoMap.remove(xenHost);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }
    
    /**
     * To clear the xen connection info.:
     * Currently this method can take an argument of xen
     * connection info . the other overloaded method
     * takes connection obj as arg.
     * 
     * @param connInfo
     */
    public static void clearXenSessionConnectionInfo(XenConnection connInfo) {
        // Logs out the session only. The cached map entry stays; clearXenSessionConnection(String)
        // is the variant that also removes it.
        if (connInfo != null) {
            try {
            	clearXenSessionConnection(connInfo.getServerConnection());
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }
    
    /**
     * To clear the xen connection obj/port
     * connection obj as arg.
     * 
     * @param xenConnect
     */
    public static void clearXenSessionConnection(Connection xenConnect) {
      
        try {
            if (xenConnect != null) {
                    String sessionRef = xenConnect.getSessionReference();
                    if (sessionRef != null && !sessionRef.equals("")) {
                        Session.logout(xenConnect);
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        
        } finally {
        	if (xenConnect != null) {
        		xenConnect = null;
        	}
        }
    }
    
    /**
     * Replaces any existing entry for the name without logging out the connection it held.
     */
    public static void updateNewConnection(String deviceName, XenConnection xenConnInfo) {
        deviceName = deviceName.toLowerCase();
        xenConnectionInfoMap.put(deviceName, xenConnInfo);
    }
    
    private void init()
    {
    	// The shutdown hook is registered before the timer starts, so sessions are logged out at
    	// JVM exit even if scheduling fails.
    	addShutdownHook();
    	keepAliveSession();
    }
    
    private void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(){
            public void run() {
            	shutDown();
            }
        });
    }
    
    /**
     * Call this method to shutdown the session handler.
     * Cancels the keep-alive timer and logs out
     * all stored xen sessions.
     *
     */
    public void shutDown() { 
        VirtualLogger.printLog(1, "xenmonitor shutdown hook called!!!");
        shutdown = true;
        
        if(this.timer!=null){
        	this.timer.cancel();
        }
        
        Collection sessionObjList = xenConnectionInfoMap.values();
        // Copies the values into an array so the logouts do not iterate the synchronized map's
        // live view. Entries stay in the map; each logout failure is printed and the loop goes on.
        XenConnection[] valArr = (XenConnection[])sessionObjList.toArray(new XenConnection[sessionObjList.size()]);      
        for(int j = 0,size = valArr.length; j < size; j++) {
            XenConnection xenInfo = valArr[j];
            try {
                VirtualLogger.printLog(1, "xen logout session for -->" + xenInfo.getServerConnection());
                Session.logout(xenInfo.getServerConnection());
                xenInfo = null;
            } catch (Exception clexp) {
                clexp.printStackTrace();
            }
        }
        // Cleared so getInstance can build a new handler after shutdown.
        user_session=null;
    }
    
    private void keepAliveSession() {
    	timer = new Timer();
		try {
		// Delay 0 runs the first check at init, then every hour at a fixed rate. The check runs on
		// the Timer's own thread, alongside the callers of this class.
		timer.scheduleAtFixedRate(new TimerTask() {    		  
    		    public void run() {
    		    	long startTime = System.currentTimeMillis();
    		    	printDebug(" xenserver.keepalivecheck.started !! ");
    		    	XenConnection xenInfo = null;     		    	
    		    	String[] keyArr  = new ArrayList<String>(2).toArray(new String[2]);
    		    	int size = xenConnectionInfoMap.size();
    		    	printDebug(" xenserver.keepalive.session.size  " + size);
    		    	// Key snapshot. If an entry is removed after it is taken, the lookup returns
    		    	// null, and the exception from the next line is caught and logged per device
    		    	// without stopping the loop.
    		    	String[] devNameArr = (String[])xenConnectionInfoMap.keySet().toArray(new String[size]);    		    	
    		    	for(int k=0; k<size; k++) {
    		    		String deviceName = null;
    		    			try{
    		    				deviceName = devNameArr[k];
    		    				xenInfo = getXenConnectionInfoIfExists(deviceName);
    		    				boolean alive = isAlive(xenInfo.getServerConnection());
    		    				printDebug("KeepAlive check for " + deviceName + " : " + alive);
    		    				if(!alive) {
    		    					xenConnectionInfoMap.remove(deviceName);    		    						
    		    					xenInfo = null;
    		    				}
    		    			}catch(Exception e){
    		    				VirtualLogger.printErr(1, "Error occured on sending keep alive : "+deviceName,e);
    		    			}
    		    	}
    		    	long endTime = System.currentTimeMillis();
	    	        // Elapsed milliseconds divided by 1000, so a 4500 ms check logs 4.
	    	        printDebug(" xenserver.keepalivecheck.totaltime "+((endTime - startTime)/1000) + "msec");
    		  }
    		}
    		, 0,KEEPALIVE_DELAY_SEC * 1000);
		}catch(Exception e) {
	    	VirtualLogger.printErr(1, "XenServer KeepAlive session could not be completed.",e);
		}
    }
    
    
    /**
     * This method returns boolean value to 
     * mention whether connection is alive
     * @param conn connection object
     * @return False if connection is dead
     * 			False if any exception occurs
     */
    public boolean isAlive(Connection  conn) { 
    	// A null connection or a null session reference counts as dead. Otherwise a
    	// Pool.getAllRecords round trip decides, and any exception from it counts as dead.
    	boolean alive = false;
    	if(conn == null){
    		return alive;
    	}    	
    	try {
    		String sessionRef = conn.getSessionReference();
    		if(sessionRef != null) {
    			Pool.getAllRecords(conn);
    			alive = true;
    		}
    	} catch (Exception e) {
    		printDebug("xenserver.keepalivecheck.failed");
    	}
    	return alive;
    }

    private static void printDebug(String str) {
    	VirtualLogger.printLog(4, "xenserver session debug " + str);
    }
	
    /**
     * Creates a new session for a XenServer/Pool Master
     * @param xenHost
     * @return Xen Connection info
     */
    public static synchronized XenConnection createXenSession(String xenHost,XenCredInfo credInfo) throws Exception{
    	if(credInfo == null) {
            return null;
        }
    	// The poll-using machine, when set, replaces the host in the URL; the connection is still
    	// recorded under xenHost.
    	String collectMachineName = APIUtil.getInstance().getPollUsing(xenHost,true);
    	if (collectMachineName == null) {
        	collectMachineName = xenHost;
        }
        Session clientSession = null;
        XenConnection xenConnInfo;
        try {
            String userName = credInfo.getUserName();
            String password = credInfo.getPassword();
            int port = credInfo.getPort();
            String url = String.format("https://%s:%d", collectMachineName, port);
            Connection xenConnect = new Connection(new URL(url));
            if(xenConnect == null){
            	VirtualLogger.printErr(1, "Could not establish the xen Connection for host : " + xenHost, null);
            	return null;
            }
            xenConnInfo = new XenConnection();
            xenConnInfo.setServerConnection(xenConnect);
            xenConnInfo.setConnectedDevice(xenHost);
            // A null session from loginXen leads to the final return null.
            clientSession = loginXen(userName,password,xenConnInfo);
            if (clientSession != null) { 
            	// Pool mode is set only when the pool has a non-empty name label; isPoolConnection
            	// also copies the pool name, UUID and master reference onto the connection info.
            	if(isPoolConnection(xenConnInfo))
            		xenConnInfo.setIsPoolMode(Boolean.TRUE);
                return xenConnInfo;
            }
        }
        catch(Exception xexp){
        	VirtualLogger.printErr(1, "Could not establish the xen session for host : " + xenHost, xexp);
        	return null;
        }
		return null;
    }
    
    private static boolean isPoolConnection(XenConnection connInfo){
    	Map poolRecords;
    	 try{
    		 poolRecords = Pool.getAllRecords(connInfo.getServerConnection());
    		 // Takes the first pool record. An empty result throws, and the catch below turns that
    		 // into false.
    		 Pool.Record poolRec = (Pool.Record)poolRecords.values().iterator().next();
    		 String poolName = poolRec.nameLabel;
    		 if(poolName == null || "".equals(poolName)){
    			 return Boolean.FALSE;
    		 }else if(poolName!=null && !"".equals(poolName)){
    			 connInfo.setPoolName(poolName);
    			 connInfo.setPoolUuid(poolRec.uuid);
    			 connInfo.setPoolMaster(poolRec.master);
    			 return Boolean.TRUE;
    		 }
    		 
    	 }catch(Types.BadServerResponse er){
    		 return Boolean.FALSE;
    	 }catch(Exception e){
    		 return Boolean.FALSE;
    	 }	
    	return Boolean.FALSE;
    }
    
    /**
     * Establish the Xen Session . return the
     * appropriate session
     */
    private static Session  loginXen(String userName,String password,XenConnection connInfo) throws Exception {
    	Session clientSession = null;
    	// Starts as false and becomes true only after a normal password login succeeds; the
    	// slave-local path leaves it false.
    	connInfo.setIsPoolMaster(Boolean.FALSE); //No I18N
    	try {
            clientSession =
                 Session.loginWithPassword(connInfo.getServerConnection(), userName, password, APIVersion.latest().toString());
            connInfo.setIsPoolMaster(Boolean.TRUE); // No I18N
        } catch (Types.HostIsSlave slvExp)
        {
            try {
            	// The master's address comes from the HostIsSlave exception and is kept on the
            	// connection info.
            	String masterIPAddress = slvExp.masterIPAddress;
            	connInfo.setSlaveMasterIP(masterIPAddress);
                // Logs in locally on the non-master host. Authentication and other failures are
                // printed, and clientSession stays null.
                clientSession =
                    Session.slaveLocalLoginWithPassword(connInfo.getServerConnection(), userName, password);
                
            }
            catch(Types.SessionAuthenticationFailed safExc){
            	safExc.printStackTrace();
            }
            catch (Exception exp)
            {
            	exp.printStackTrace();
            }
        }
        catch(Exception exp){
        	exp.printStackTrace();
        	
        }
        // A failed login drops the connection, so createXenSession returns null and leaves
        // nothing open.
        if(clientSession == null && connInfo !=null){
        		try{
        			connInfo = null;
        		}
         		catch(Exception e){
        			
        		}
        }
        return clientSession;
    }

}
