/*
 * Runs scripts on remote devices over cached CLI sessions, one per host-and-user key. execute gets
 * the credentials from the script object and gets or opens a session through getExecutor. It runs
 * the script while holding that session's lock, or falls back to executeScript's throwaway session
 * if the lock stays busy for 30 seconds. getExecutor connects on a background thread under a
 * per-key lock from getLock and caches successful sessions. The singleton's cleanup thread closes
 * idle sessions, and clearDeviceSession evicts one device's session on request.
 */
package com.adventnet.me.opmanager.server.script;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class CLIScriptExecutionHandler {
    
	private CLIScriptExecutionHandler(){
        
        new CLIExecutorCleanUpThread().start();
    }
	/**
	 * Used only as the initial capacity of the executors map; it does not limit how many sessions
	 * are cached.
	 */
	private final int maxSession = 30;
    
    /**
     * Session cache keyed by "dnsName-userName", shared by execute, clearDeviceSession and the
     * cleanup thread, hence the synchronized wrapper.
     */
    private Map<String, CLIScriptExecutor> executors = Collections.synchronizedMap( new LinkedHashMap<String, CLIScriptExecutor>(maxSession)); 
    
    
    private static CLIScriptExecutionHandler handler;
    
    private Map<String, ReentrantLock> lockHash = new Hashtable<String, ReentrantLock>();
    
    public static synchronized CLIScriptExecutionHandler getInstance(){
        
    	if(handler == null){
            handler = new CLIScriptExecutionHandler();
        }
    	
        return handler;
    }
    
    /**
     * Each failure below becomes a result with exit code 4 and a message; with the watchdog
     * enabled the result also asks to stop data collection, and nothing is thrown.
     */
    public ScriptResult execute(ScriptObject scriptObject){
    	
    	ScriptResult result = new ScriptResult();
        result.setDataType(scriptObject.getDataType());
        result.setScriptID(scriptObject.getScriptID());
        
        try{


            HRDetails hrDetails = scriptObject.getHRDetails();
            
            if (hrDetails == null) {
                result.setExitCode(4);
                result.setMessage(MessageFormat.format(NmsUtil.GetString("webclient.script.crednotgiven"), scriptObject.getOpManagerObject().getDisplayName()));
                result.setErrMessage(MessageFormat.format(NmsUtil.GetString("webclient.script.crednotgiven"), scriptObject.getOpManagerObject().getDisplayName()));
                if (FailedPDUtil.isWatchDogEnabled()) {
                    result.setStopDataColl(true);
                }
                return result;
            }
            
            Properties hrProps =  hrDetails.getProperties();
            
            final CLIScriptExecutor executor = getExecutor(hrProps, scriptObject);
            
            hrProps = null;
            hrDetails = null;
            
            // A cached session runs one script at a time; waiting at most 30 seconds and then
            // opening a separate session keeps a busy session from stalling other scripts for the
            // same host and user.
            if(executor.lock.tryLock(30, TimeUnit.SECONDS)){
            	try{
            		result = executor.executeScript(scriptObject);
            	}finally{
            		executor.lock.unlock();
            	}
            }else{
            	OpManagerLogger.printLog(1,"SCRIPT:: Existing session is in use for "+scriptObject.getDeviceName()+". Creating new session.");
            	result = executeScript(scriptObject);
            }
            
        }catch(ScriptExecutionException ex){
        	// Connection timeouts raised in getExecutor arrive here, and their message is reported
        	// prefixed with the monitor name.
        	result.setExitCode(4);
			result.setMessage(scriptObject.getMonitorName() + ":" + ex.getMessage());
			result.setErrMessage(ex.getMessage());
			if(FailedPDUtil.isWatchDogEnabled()){
				result.setStopDataColl(true);
			}
        }
        catch(Exception ex){
        	OpManagerLogger.printErr(1, "SCRIPT::: Exception while executing script for "+scriptObject.getDeviceName()+":"+scriptObject.getScriptID(), ex);
        	result.setExitCode(4);
			result.setMessage(scriptObject.getMonitorName() + ":" + NmsUtil.GetString("webclient.general.unknownerror"));
			result.setErrMessage(NmsUtil.GetString("webclient.general.unknownerror"));
			if(FailedPDUtil.isWatchDogEnabled()){
				result.setStopDataColl(true);
			}
        }
        
        return result;
    }
    
    
  
    /**
     * Opens a fresh session (initialize with true, whereas cached sessions use false), runs one
     * script and closes it in finally; a failure while closing is only logged.
     */
    public ScriptResult executeScript(ScriptObject sciptObj) throws Exception{
    	
    	CLIScriptExecutor executor=null;

    	try{
    		OpManagerLogger.printLog(4, "SCRIPT:: executeScript() invoked for "+sciptObj.getDeviceName()+" : "+sciptObj.getScriptID());
    		executor = new CLIScriptExecutor();
    		executor.initialize(sciptObj.getHRDetails().getProperties(), true);
    		return executor.executeScript(sciptObj);
    	}finally{

    		try{
    			if(executor != null){
    				executor.close();
    			}
    		}catch(Exception ex){
    			OpManagerLogger.printErr(1, "SCRIPT:: Exception Occurred while close the executor for "+sciptObj.getDeviceName(), ex);
    		}
    		
    	}
    }
    

	protected void removeExecutor(String key){
    	
    	OpManagerLogger.printLog(1, "SCRIPT:: removeExecutor() invoked for the key:"+key);
    	executors.remove(key);
    }
     
    private CLIScriptExecutor getExecutor(final Properties hostProps, final ScriptObject scriptObject)throws Exception{
        
    	// Key example: dnsName "host1" and userName "admin" give "host1-admin"; without dnsName
    	// the agentName is used in its place.
    	String deviceName = hostProps.getProperty("agentName");
    	String id = hostProps.getProperty("dnsName", deviceName)+ "-" + hostProps.getProperty("userName");
        
    	CLIScriptExecutor executor = executors.get(id);
        
        // Double-checked creation: the unlocked lookup serves the common case, and repeating it
        // under the per-key lock stops two threads from both connecting for the same key.
        if (executor == null) { 
       
        	ReentrantLock lock = getLock(id);
            
        	lock.lock();
            
        	try {
        		if ((executor = executors.get(id)) == null) {
                    
                    final CLIScriptExecutor cliExecutor = new CLIScriptExecutor();
                    final AtomicBoolean abandoned = new AtomicBoolean(false);
                    
                    // Connecting runs on its own thread so the caller can stop waiting after the
                    // CLI timeout even if initialize blocks.
                    Thread t = (new Thread(new Runnable(){
                        public void run(){
                        	try{
                        		cliExecutor.initialize(hostProps, false);
                        	}catch(Exception ex){
                        		if(ex instanceof ScriptExecutionException){
                                    OpManagerLogger.printLog(4, "SCRIPT:: ScriptExecution Exception for the "+deviceName+" - "+ex.getMessage());
                                }else {
                                	OpManagerLogger.printErr(1, "SCRIPT:: Exception occurred while connecting to the device: "+deviceName, ex);
                                }
                        	}finally{
                        		// If the caller gave up before initialize returned, this thread
                        		// closes the executor itself, so a late connection is not left
                        		// open.
                        		if(abandoned.get()){
                        			try{
                        				cliExecutor.close();
                        			}catch(Exception ex){
                        				OpManagerLogger.printErr(1, "SCRIPT:: Exception Occurred while close the executor for "+deviceName, ex);
                        			}
                        		}
                        	}
                        }
                    }));
                    t.start();
                    
                    // cliTimeout is in seconds: "20" gives 20000 ms, about 2000 polls of 10 ms,
                    // and sleeps may overrun. A missing cliTimeout throws, and execute reports
                    // that as an unknown error.
                    long waitTime = Integer.parseInt(hostProps.get( "cliTimeout" ).toString()) * 1000;
                    
                    // Poll every 10 ms until the connection is up or the CLI timeout elapses
                    for(int i=0; !cliExecutor.isInitialized;i++){
                    	Thread.sleep(10);
                    	if((i*10)>=waitTime){
                    		break;
                    	}
                    }
                    // The abandoned flag is set before the interrupt and close so that whichever
                    // side finishes last still closes the executor; a timed-out executor is never
                    // cached.
                    if(! cliExecutor.isInitialized ){
                    	abandoned.set(true);
                    	t.interrupt();
                    	try{
                    		cliExecutor.close();
                    	}catch(Exception ex){
                    		OpManagerLogger.printErr(1, "SCRIPT:: Exception Occurred while close the executor for "+deviceName, ex);
                    	}
                    	String errMsg = cliExecutor.getErrorMsg();
                    	throw new ScriptExecutionException(NmsUtil.GetString("Unable to connect to the device: "+deviceName+( errMsg == null ? "" : " - "+errMsg)));
                    }
                    
                    executors.put(id, cliExecutor);
                    return cliExecutor;
                }
        	}finally {
	            lock.unlock();
	        }
        }
        return executor;
    }
    
    public void clearDeviceSession( final String deviceMOName, final String dnsName ){
    	
    	HRDetails hrDetails = HostResourceAPI.getInstance().getHRDetails( deviceMOName );
    	
    	String id = (dnsName != null ? dnsName : deviceMOName) +"-"+ hrDetails.getUserName();
    	
    	String debug="CLIScriptExecutionHandler.clearDeviceSession :: Executor will be removed from Cache for device "+deviceMOName;
    	
    	try{
    		
    		CLIScriptExecutor executor = executors.get(id);
    		if(executor == null){
    			return;
    		}
    		// Marking disposed and removing from the cache first makes later scripts open a new
    		// session; the executor is closed here only when no script is running on it.
    		executor.setDisposed(true);
    		removeExecutor(id);
    		
    		if(!executor.isScriptInProgress()){
    			executor.close();
        		debug="CLIScriptExecutionHandler.clearDeviceSession :: Executor is removed from Cache for device "+deviceMOName;
        	}
        	
    		OpManagerLogger.printLog(4, debug);
    	}catch(Exception ex){
    			OpManagerLogger.printErr(1, "CLIScriptExecutionHandler.clearDeviceSession :: Exception while removing executor from Cache for device "+deviceMOName, ex);
    		}
    }
    
    
    /**
     * Synchronizing on lockHash makes check-and-create one step, so all callers for a key share
     * the same fair lock.
     */
    public ReentrantLock getLock(String key){
    	
    	synchronized( lockHash ){
    		ReentrantLock lock = lockHash.get( key );
    		if(lock == null){
    			 lock = new ReentrantLock(true);
    			 lockHash.put( key, lock );
    		}
    		return lock;
    	}

    }
        
    /**
     * Periodically closes cached CLI sessions that have been idle longer than the interval.
     */
    private class CLIExecutorCleanUpThread extends Thread {
        
    	public void run(){
            
    		OpManagerLogger.printLog(1, "SCRIPT:: CLIExecutorCleanUpThread run() invoked.");
            // The same 30-minute value is both the sleep between sweeps and the idle limit.
            long interval = 30 * 60 * 1000;
            
            while(true){
            	try{
            		Thread.sleep(interval);

            		long currTime = System.currentTimeMillis();

            		Iterator<Map.Entry<String, CLIScriptExecutor>> ite = executors.entrySet().iterator();
            		while(ite.hasNext()){
            			Map.Entry<String, CLIScriptExecutor> entry = ite.next();
            			String key = entry.getKey();
            			CLIScriptExecutor executor = entry.getValue();

            			long lastExecutedTime = executor.lastExecutedTime;

            			// Example: last executed 40 minutes ago gives 40 > 30 minutes, so the idle
            			// session is closed and removed; an executor with lastExecutedTime 0 is
            			// not evicted here.
            			if(!executor.isScriptInProgress() && lastExecutedTime != 0 && (currTime - lastExecutedTime)> interval){
            				executor.close();
            				ite.remove();
            				OpManagerLogger.printLog(1, "SCRIPT:: Cached CLI session is removed for the key : "+key);
            			}
            		}
            	}catch(Exception ex){
            		// An error ends only the current sweep; the loop keeps running.
            		OpManagerLogger.printErr(1, "SCRIPT:: Exception in CLIExecutorCleanUpThread ",ex);
            	}

            }
        }	
    }
}
