package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.util.OpManagerBulkDeletionHandler;
import com.adventnet.me.opmanager.server.util.OpManagerBulkDeletionListener;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;

/**
 *
 * This class implements the OpManagerBulkDeletionListener interface and gets notified about deletion of nodes,
 * removing them from the suppress alarm mapping.
 */
public class SuppressAlarmNodeDeletionListener implements OpManagerBulkDeletionListener{

    /**
     * Created lazily by getInstance without locking.
     */
    private static SuppressAlarmNodeDeletionListener handle = null;

    private SuppressAlarmDBUtil suppressDbUtil = null;
    /**
	 *	Creates the listener and registers it for bulk deletion notifications
	 */
    private SuppressAlarmNodeDeletionListener() {
        suppressDbUtil = SuppressAlarmDBUtil.getInstance();
        OpManagerBulkDeletionHandler.getInstance().registerForNotification(this);
    }

	/**
	 * Returns the handler after getting the object if already exists else initializes
	 *
	 * @return	The handler
	 */
    public static SuppressAlarmNodeDeletionListener getInstance(){
        // Not synchronized; two first calls at the same time can create two instances and register
        // both.
        if(handle==null){
            handle = new SuppressAlarmNodeDeletionListener();
        }
        return handle;
    }

    /**
     * Removes the given node from the suppress alarm mapping.
     *
     * @param deletableRowCriteria	name of the node
     * @return a <code>boolean</code> representing the success status of deletion. <code>True</code>
     * always.
     */
    public boolean deleteNode(String deletableRowCriteria){
        // Wraps the single name so the same bulk delete path handles it.
        String[] nodes = {deletableRowCriteria};
        suppressDbUtil.deleteFromsuppressAlarmMap(nodes);
        return true;
    }

    /**
     * Does nothing for a node list given as a single string.
     *
     * @param deletableRowCriteria a String consisting of the nodes
     * @return a <code>boolean</code> representing the success status of deletion. <code>True</code>
     * always.
     */
    public boolean deleteNodes(String deletableRowCriteria){
        // The single-string list form is ignored and still reports success.
        return true;
    }

    /**
     * Removes the given nodes from the suppress alarm mapping.
     *
     * @param deletableRowCriteria a String Array consisting of the node names
     * @return a <code>boolean</code> representing the success status of deletion. <code>True</code>
     * always.
     */
    public boolean deleteNodes(String[] deletableRowCriteria){
        suppressDbUtil.deleteFromsuppressAlarmMap(deletableRowCriteria);
        return true;
    }

}
