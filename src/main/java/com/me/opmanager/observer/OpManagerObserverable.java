/*
 * Collects topology notification events in a queue and hands each one, after a five-second pause,
 * to the registered observers and listeners on one background thread. The singleton is built
 * lazily by getInstance, and construction does several things in order: it registers with the
 * topology API, starts the dispatch thread, starts a five-minute repeating scheduler task, and
 * starts a startup thread that waits for the backend before replaying stored events. Replayed
 * events are recorded in topoNfeDBBuffer against a cache id, and the dispatch thread removes each
 * one after delivering it. Observers and listeners are added through addObserver and addListener
 * and read by the dispatch thread.
 */
package com.me.opmanager.observer;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.commonbe.GenericBEAPI;
import com.adventnet.nms.commonbe.GenericBEAPIImpl;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.topodb.TopoObserver;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class OpManagerObserverable implements TopoActionListener,Runnable{

	
	  /**
	   * Volatile together with the locked second check in getInstance, so another thread never
	   * sees a half-built instance.
	   */
	  private static volatile OpManagerObserverable observerable ;
	  
	  /**
	   * Unbounded FIFO queue: update puts events in and run takes them out, so events are
	   * delivered in the order they arrived.
	   */
	  private BlockingQueue<TopoNotificationEvent>  topoBuffer ;
	  private List< TopoObserver> topoObservers; 
	  private List< TopoActionListener> topoListeners ;  
	  private Scheduler scheduler  = null;
	  /**
	   * 1000 * 60 * 5 ms = 300000 ms, or five minutes, between runs of the scheduler task.
	   */
	  private static final long SCHEDULE_INTERVAL = 1000 * 60 * 5 ;
	  
	  
	  private AtomicLong topoCacheCount;
      /**
       * Maps a replayed event to its cache id; notifyBufferObjects adds entries and run removes
       * them once the event has been dispatched.
       */
      private  ConcurrentMap<TopoNotificationEvent,Long> topoNfeDBBuffer ;
      
      
      private static int preparedStmtForRemoveBuffer;


	private OpManagerObserverable(){
           init();
	}
	
	

	/**
	 * The collections are created before registration and before the thread starts, because update
	 * may be called, and run starts taking from topoBuffer, as soon as those two steps happen.
	 */
	private void init(){
		topoBuffer = new LinkedBlockingQueue<TopoNotificationEvent>();
		topoObservers = new ArrayList<TopoObserver>();
		topoListeners = new ArrayList<TopoActionListener>();
		topoNfeDBBuffer = new ConcurrentHashMap<TopoNotificationEvent,Long>();
		NmsWrapperUtil.registerWithTopoAPI(this);		
		new Thread(this,"OpManagerObserverable").start();
		startDBCacheScheduler();
		notifyDBBufferObjects();
	}
	
	public static OpManagerObserverable getInstance(){
		if(observerable == null){
			synchronized (OpManagerObserverable.class) {
				// The null check is repeated under the lock so that two threads that both passed
				// the first check still create only one instance.
				observerable = observerable == null ? new OpManagerObserverable() : observerable ;
			}
		}
		return observerable;
	}
	
	
	
	/**
	 * Only enqueues, so neither the topology API nor notifyBufferObjects waits on slow observers.
	 */
	@Override
	public void update(TopoNotificationEvent topoNfe) throws RemoteException {	
		try {
			topoBuffer.put(topoNfe);
		} catch (InterruptedException e) {
			// interrupted: the event is dropped
		}
	}
	    
	
	
	@Override
	//Notifes all the Observers or Listeners when a TopoEvent is triggered.
	public void run() { 

		TopoNotificationEvent topoNfe = null;
		
		// Never exits; any exception is printed and the loop moves on to the next event. Each
		// event waits five seconds after it is taken, so twelve queued events take at least 60
		// seconds to clear.
		while (true) {
			try {
				topoNfe = 	topoBuffer.take();		
				//Wait for a while before dispatching the event
				Thread.sleep(5000);
				// Observers get only the update type and the observer object, then listeners get
				// the whole event.
				notifyObservers(topoNfe);
				notifyListeneres(topoNfe);
				// For events that did not come from the startup replay this check is false and
				// nothing happens.
				if(topoNfeDBBuffer.containsKey(topoNfe)){
					topoNfeDBBuffer.remove(topoNfe);	
				}
			} catch (Exception x) {
				x.printStackTrace();
			}			
		}		
	}
	

	
	public void addObserver(TopoObserver observer){
		this.topoObservers .add(observer);		
	}
	public void addListener(TopoActionListener listener){
		this.topoListeners .add(listener);
	}
	
    /**
     * Clears only the static reference; a later getInstance call builds a new instance with its
     * own thread, registration and scheduler.
     */
    public void shutDown(){
    	observerable = null;
    }
	
    
    private byte[] getByteArray(TopoNotificationEvent topoNfe){
    	ByteArrayOutputStream  stream  = null ;
    	ObjectOutput out = null;    	
    	try{
    		stream  = new ByteArrayOutputStream();
    		out = new ObjectOutputStream(stream);
    		out.writeObject(topoNfe);
    		return stream.toByteArray();
    	}
    	catch(Exception x){
    		x.printStackTrace();
    	}
    	finally{
    		try{
    			if(stream != null){
    				stream.close();
    			}
    			if(out != null){
    				 out.close();
    			}
    				
    		}
    		catch(Exception x){
    			x.printStackTrace();
    		}
    	}
    	return new byte[0];
    }
    
	/**
	 * Each failure is logged per observer, so one throwing observer does not stop the rest from
	 * being notified.
	 */
	private void notifyObservers(TopoNotificationEvent topoNfe){		
		  for(TopoObserver observer : this.topoObservers){
			  try{
				  observer.update(topoNfe.getUpdateType(), topoNfe.getObserverObject());
			  }catch(Exception x){
				  OpManagerLogger.printErr(3,"Exception occured when OpManagerObserverable.notifyObservers for "+topoNfe, x);
			  }
			  
		  }				
	}
	
  
	private void notifyListeneres(TopoNotificationEvent topoNfe){		
		for(TopoActionListener listener : this.topoListeners){
			try{
				listener.update(topoNfe);
			}catch(Exception x){
				OpManagerLogger.printErr(3,"Exception occured when OpManagerObserverable.notifyListeneres for "+topoNfe, x);
			}
			
		}	
	
	}
	
	/**
	 * Single-thread scheduler; the first run happens five minutes after start.
	 */
	private void startDBCacheScheduler(){
		scheduler = Scheduler.createScheduler("OpManagerObserverable_DBCache_Scheduler", 1);
		scheduler.start();
		scheduler.scheduleTask(new TopoNotificationCacheRunnable(),System.currentTimeMillis() + SCHEDULE_INTERVAL);
	
	}
	
	class  TopoNotificationCacheRunnable implements Runnable{
		
		/**
		 * Schedules itself again on every run, so the task fires every five minutes.
		 */
		public void run() {
			scheduler.scheduleTask(this,System.currentTimeMillis() + SCHEDULE_INTERVAL);
		}
		
		
	}
	
	class NotifyDBBufferRunnable implements Runnable{
		
		public void run() {
			  waitUntilAllTheProcessStarted();	
			Map< TopoNotificationEvent,Long> dbObjectsMap = new HashMap< TopoNotificationEvent,Long>();
			if(!dbObjectsMap.isEmpty()){
				notifyBufferObjects(dbObjectsMap);
			}
			
			
		}
		/**
		 * Polls readiness every five seconds for up to five minutes, about 60 polls if the backend
		 * never becomes ready. It returns on readiness or timeout and prints any exception instead
		 * of throwing it.
		 */
		private void waitUntilAllTheProcessStarted(){
			try{
				long timeout = 1000 * 60 * 5 ;
				long timeoutsInMills = System.currentTimeMillis() + timeout;
				GenericBEAPI api = GenericBEAPIImpl.getInstance();
				boolean isProcessCompleted = api.isReadyForConnection(); 
				while(!isProcessCompleted && System.currentTimeMillis() < timeoutsInMills){
					try {
						Thread.sleep(5 * 1000);
						if((isProcessCompleted = api.isReadyForConnection())){
							break;
						}
					} catch (InterruptedException x) {
						x.printStackTrace();
					}
				}
			}
			catch(Exception x){
				x.printStackTrace();
			}
		}
        
        /**
         * Reads the cache id from column 1 and the serialized event from column 2 of the current
         * row, then puts event to id into the map. If anything fails, the exception is printed and
         * that row adds nothing.
         */
        private void  getDBBufferObject(ResultSet rs ,Statement stmt , Map dbObjectsMap){
        	
        	
        	ObjectInputStream objectIn = null;
            ByteArrayInputStream byteInStream = null;
            
        	try{
        		Long cacheId        =  rs.getLong(1);
        		byte[] buf          =  rs.getBytes(2);
        		if (buf != null) {
        			byteInStream = new ByteArrayInputStream(buf);
        			objectIn = new ObjectInputStream(byteInStream);
        		}

        		TopoNotificationEvent deSerializedObject =(TopoNotificationEvent) objectIn.readObject();
        		OpManagerLogger.printLog(3,"OpManagerObserverable startup notifyListeneres done for "+deSerializedObject);
        		dbObjectsMap.put(deSerializedObject,cacheId);
        		
        	}
        	catch(Exception x){
        		x.printStackTrace();
        	}
        	finally{
        		try{
        			if (byteInStream != null) {
        				byteInStream.close();
        			}
        			if (objectIn != null) {
        				objectIn.close();
        			}
        		}
        		catch (IOException x) {
        			x.printStackTrace();
        		}
        	}
        }
		
	}
	
	 private void notifyDBBufferObjects(){		
		 
			(new Thread(new NotifyDBBufferRunnable())).start();
		
				
		}
 
	 /**
	  * Fills topoNfeDBBuffer before enqueuing, so the dispatch thread finds each entry to remove
	  * after it delivers the event.
	  */
	 private void notifyBufferObjects(Map< TopoNotificationEvent,Long> dbObjectsMap){
		  topoNfeDBBuffer.putAll(dbObjectsMap);
		  for(Map.Entry< TopoNotificationEvent,Long> entry :dbObjectsMap.entrySet()){
			  try {
				update(entry.getKey());
			} catch (RemoteException x) {
				x.printStackTrace();
			}
		  }
	 }
	
	
}
