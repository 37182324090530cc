/*
 * Keeps one bounded in-memory task queue for each enabled integration, keyed by the identifier
 * from TPIQueueConstants, and starts a dispatcher thread for each one when it is enabled. Tasks
 * enter through addTaskInQueue and are read back through getQueue, while flushQueue discards a
 * queue and disables its integration. backUpQueuedTasks serializes every non-empty live queue and
 * hands the bytes to TPIDao. retrieveBackedUpTasks loads stored queues into a separate backup map,
 * which initializeQueue later moves into the new live queue. So retrieval must run before an
 * integration is initialized for its stored tasks to be replayed. All maps and the list are static
 * and shared by every caller.
 */
package com.adventnet.me.opmanager.service.tpiservice.queue;

import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TPIQueueHandler {
	
	private static final Logger TPI_LOG_OUT = Logger.getLogger("com.adventnet.opmanager.tpilogout");
	private static final Logger TPI_LOG_ERR = Logger.getLogger("com.adventnet.opmanager.tpilogerr");

	private static TPIQueueHandler handle = null;
	
	/**
	 * Creates the single handler on first use. The null check is repeated inside the class lock so
	 * that two threads racing past the first check still build only one instance.
	 */
	public static TPIQueueHandler getInstance(){
		if(handle == null){
			synchronized(TPIQueueHandler.class){
					handle = (handle == null) ? new TPIQueueHandler() : handle;
			}
		}
		return handle;
	}
	
	/**
	 * Live queues by identifier. An entry is added together with its integration in
	 * initializeQueue and removed with it in flushQueue.
	 */
	private static final ConcurrentHashMap<String, ArrayBlockingQueue<TPIRequestQueueTask>> QUEUE_MAPPING = new ConcurrentHashMap<>();

	/**
	 * Tasks loaded from the database wait here until initializeQueue for that integration copies
	 * them into its live queue.
	 */
	private static final ConcurrentHashMap<String, ArrayBlockingQueue<TPIRequestQueueTask>> BACKUP_QUEUE = new ConcurrentHashMap<>();

	/**
	 * Stops an integration from being initialized twice, and getQueue checks it before returning a
	 * live queue.
	 */
	private static final List<Integration> ENABLED_INTEGRATIONS = new ArrayList<>();

	public Logger getLogger() {
		return TPI_LOG_OUT;
	}

	public Logger getErrorLogger() {
		return TPI_LOG_ERR;
	}
	/**
	 * Initializing queue for Individual Integration, Check if the Queue for the integration has backed up Tasks, If yes migrate it to live queue, and initiate TPI Queue Dispatcher thread
	 */
	public void initializeQueue(Integration integration) {
		try {
			// An integration that is already enabled is skipped, so a second call neither replaces
			// its queue nor starts another dispatcher.
			if(integration != null && !ENABLED_INTEGRATIONS.contains(integration)) {
				String queueIdentifier = TPIQueueConstants.integrationVsQID.get(integration);
				// An integration absent from integrationVsQID gives a null key, which
				// ConcurrentHashMap rejects with a NullPointerException that lands in the catch
				// below before the integration is marked enabled.
				QUEUE_MAPPING.put(queueIdentifier, new ArrayBlockingQueue<TPIRequestQueueTask>(TPIQueueConstants.queueSize));
				ENABLED_INTEGRATIONS.add(integration);
				if (BACKUP_QUEUE.containsKey(queueIdentifier) && BACKUP_QUEUE.get(queueIdentifier) != null && !BACKUP_QUEUE.get(queueIdentifier).isEmpty()) {
					getLogger().log(Level.INFO, "Backup tasks present in backup queue. Adding those backup tasks to live queue for processing : Integration - "+integration);
					// ArrayBlockingQueue.addAll throws IllegalStateException if the backup holds
					// more tasks than the live queue has room for. The backup entry is removed
					// only after a successful copy.
					QUEUE_MAPPING.get(queueIdentifier).addAll(BACKUP_QUEUE.get(queueIdentifier));
					BACKUP_QUEUE.remove(queueIdentifier);
				}
				// The dispatcher is started only after the live queue is registered and any backup
				// tasks have been copied in.
				new TPIQueueTaskDispatcher(integration).start();
				getLogger().log(Level.INFO, "Initializing Queue for this Integration "+integration);
			}
		}  catch (Exception e) {
			getErrorLogger().log(Level.INFO, "Error while enabling Queue for "+integration+" Integration."+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Method to add new task to queue 
	 **/
	public void addTaskInQueue(TPIRequestQueueTask task) {
		if (task != null && task.getIntegration() != null) {
			OpManagerLogger.printLog(4, "Task added in Queue for "+task.getIntegration()+" integration at Time : "+ System.currentTimeMillis());
			// The integration must have been initialized first; otherwise the lookup returns null
			// and this throws a NullPointerException, which is not caught here. On a full queue,
			// add throws IllegalStateException instead of waiting.
			QUEUE_MAPPING.get(TPIQueueConstants.integrationVsQID.get(task.getIntegration())).add(task);
		}	
	}

	/**
	 * Returns the queue for the given integration, or null if it is not enabled
	 */
	public ArrayBlockingQueue<TPIRequestQueueTask> getQueue(Integration integration) {
		if(integration !=null && ENABLED_INTEGRATIONS.contains(integration)) {
			return QUEUE_MAPPING.get(TPIQueueConstants.integrationVsQID.get(integration));
		} else {
			return null;
		}
	}

	/**
	 * Method to flush the TPI Queue for the given integration
	 **/
	public void flushQueue(Integration integration) {
		if(integration != null) {
			// For an integration that was never initialized, get returns null and clear throws.
			// Tasks still queued are dropped, not backed up.
			QUEUE_MAPPING.get(TPIQueueConstants.integrationVsQID.get(integration)).clear();
			QUEUE_MAPPING.remove(TPIQueueConstants.integrationVsQID.get(integration));
			ENABLED_INTEGRATIONS.remove(integration);
			getLogger().log(Level.INFO, "Queue flushed for "+integration+" integration ");
		}
	}

	/**
	 * Method to retrieve backed up tasks from TPIQueue table and populate it in Backup Queue
	 *
	 **/
	public void retrieveBackedUpTasks() {
		try {
			// The cast below needs each value to be an ArrayBlockingQueue of tasks, keyed by queue
			// identifier.
			Map<String, Object> tasks = TPIDao.getInstance().retrieveBackedUpTasks();
			for (Map.Entry<String, Object> entry : tasks.entrySet()) {
				getLogger().log(Level.INFO, "Retrieving backed up tasks : Queue ID - "+entry.getKey());
				// The stored queue is copied into a new queue of the current capacity. If it holds
				// more than queueSize tasks, addAll throws, and the remaining entries are not
				// processed.
				ArrayBlockingQueue<TPIRequestQueueTask> queue = new ArrayBlockingQueue<>(TPIQueueConstants.queueSize);
				queue.addAll((ArrayBlockingQueue<TPIRequestQueueTask>)entry.getValue());
				// The stored rows are deleted right after loading, so from then on this map holds
				// the only copy until initializeQueue moves it.
				BACKUP_QUEUE.put(entry.getKey(), queue);
				//Removing backed up tasks for the given integration
				TPIDao.getInstance().removeBackedUpTaskForIntegration(getIntegrationForIdentifier(entry.getKey()));
			}
		}  catch (Exception e) {
			getErrorLogger().log(Level.INFO, "Error while retrieving backed up tasks "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Reverse lookup over integrationVsQID that returns null when no integration uses the
	 * identifier. Every value in that map is distinct, so at most one key matches.
	 */
	private Integration getIntegrationForIdentifier(String identifier) {
		Integration integration = null;
		try {
			for (Map.Entry<Integration, String> entry : TPIQueueConstants.integrationVsQID.entrySet()) {
				if (entry.getValue().equals(identifier)) {
					integration = entry.getKey();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return integration;
	}

	/**
	 * Method to backup all the tasks in the enabled queues to DB
	 *
	 **/
	public void backUpQueuedTasks() {
		Map<String, byte[]> tasksList = new HashMap<>();
		ByteArrayOutputStream byteArrayOutputStream = null;
		ObjectOutputStream objectOutputStream =  null;
		try {
			// Empty queues are skipped, so only integrations with pending tasks get a stored
			// entry. The map is still passed to the DAO when it is empty.
			for(Integration integration : ENABLED_INTEGRATIONS) {
				if (integration != null && !getQueue(integration).isEmpty()) {
					byteArrayOutputStream = new ByteArrayOutputStream();
					// Each queue is written whole with Java serialization, so every task and every
					// value in its details must be Serializable. A failure stops the loop and
					// skips the DAO call.
					objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
					objectOutputStream.writeObject(getQueue(integration));
					// Closing before toByteArray flushes the object stream's buffered bytes into
					// the byte array stream.
					objectOutputStream.close();
					getLogger().log(Level.INFO, "Backing up tasks for the Integration : "+integration+" Time : "+System.currentTimeMillis());
					tasksList.put(TPIQueueConstants.integrationVsQID.get(integration), byteArrayOutputStream.toByteArray());
				}
			}
			TPIDao.getInstance().backUpQueuedTasks(tasksList);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (byteArrayOutputStream != null) {
					byteArrayOutputStream.close();
				}
				if (objectOutputStream != null) {
					objectOutputStream.close();
				}
			} catch (Exception e) {
				getErrorLogger().log(Level.INFO, "Error while backing up Queue tasks "+e.getMessage());
				e.printStackTrace();
			}
		}
	}

}
