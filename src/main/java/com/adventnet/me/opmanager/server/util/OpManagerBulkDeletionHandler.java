package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.SuppressAlarmNodeDeletionListener;
import com.adventnet.me.opmanager.server.poll.OpManagerDataDecoder;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoListener;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.XMLNode;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/*
 * This class handles the notifications for the OpManager Deletion Process.
 * Before deleting an object from the OpManager MO Server the Entities who have registered will be notified of this deletion.
 * They can perform the processes required before the deletion of the object in order to provide an orderly deletion.
 */
public class OpManagerBulkDeletionHandler implements TopoListener{
	private static OpManagerBulkDeletionHandler handle = null;
	private ArrayList listeners  = new ArrayList();
	/**
	 * Batch size for node names passed to listeners: each string and each array holds at most this
	 * many names.
	 */
	int maxObjectsInQuery =  260;

	private OpManagerBulkDeletionHandler(){
		try{
			// Registers itself as a topology listener, so deleteObject is called for topology
			// deletions once the instance exists.
			TopoAPI topoApi = (TopoAPI) NmsWrapperUtil.getAPI("TopoAPI");
			topoApi.addTopoListener(this);
			//prepared stmt for checking whether a node with the given name exists
			String sqlStringForCheckNode =  new String("select NAME from Node where NAME=?");
			prepareStmtForCheckNodeID = NmsUtil.relapi.getPreparedStatementID(sqlStringForCheckNode);					

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public synchronized static OpManagerBulkDeletionHandler getInstance(){
		if(handle == null){
			handle = new OpManagerBulkDeletionHandler();
		}
		return handle;
	}

	/*
	 * Called when a topology object is deleted. Notifies the registered listeners
	 * of the nodes being removed, either all nodes of a network or a single node.
	 */
	public boolean deleteObject(XMLNode node){
		Hashtable attributes = null;
		Vector childNodes = node.getChildNodes();
		Enumeration en = childNodes.elements();
		while(en.hasMoreElements() ) {
			XMLNode child = (XMLNode)en.nextElement();
			if(child != null && child.getNodeName().equalsIgnoreCase("PROPS")) {
				attributes = child.getAttributeList();
				break;
			}
		}
		if(attributes == null) {
			return true;
		}
		String  parentNet = (String) attributes.get("parentNet");
		// A parentNet attribute means a network is deleted, so every node in it is reported;
		// otherwise the parentkey names a single node.
		if(parentNet != null) {
			String isNode = (String) attributes.get("isNode");
			if (isNode == null || !isNode.equals("true")) {
				return true;
			}
			Vector nodeList = null;
			try { 
				nodeList = NmsWrapperUtil.getTopoAPI().getNodesOfNetwork(parentNet);
			}catch (Exception e) {
				e.printStackTrace();
			}
			if(nodeList != null) {
				Enumeration en1 = nodeList.elements();
				while (en1.hasMoreElements()){
					String nodeName = (String)en1.nextElement();
					OpManagerDataDecoder.removeDeviceDataCollectionCache(nodeName);
				}
			}
			// The string batches must be built first, because getNodesToBeDeleted empties nodeList
			// while building the array batches.
			ArrayList strList = getStringList(nodeList); //split the nodes into batches of maxObjectsInQuery
			ArrayList nodesArrayList = getNodesToBeDeleted(nodeList);
			boolean toRet = true;
			Iterator itr = strList.iterator();
			Iterator itr1 = nodesArrayList.iterator();
			while(itr.hasNext()){
				String str = (String)itr.next();
				// Each string batch overwrites toRet, so only the last one counts toward the
				// result.
				toRet = notifyForNodesDeletion(str);
			}
			while(itr1.hasNext()){
				String str[] = (String[])itr1.next();
				toRet = toRet && notifyForNodesDeletion(str);
			}
			return toRet;
		}else {
			String parentKey = (String) attributes.get("parentkey");
			OpManagerDataDecoder.removeDeviceDataCollectionCache(parentKey);					
			if(parentKey != null && isNode(parentKey)) {
				boolean toRet = true;
				toRet = notifyForNodeDeletion(parentKey);	
				return toRet;		
			}else {
				return true;
			}
		}
	}

	/**
	 * Builds quoted, comma-separated batches, e.g. 'a','b'; with 260 names per batch, 600 nodes
	 * give batches of 260, 260 and 80.
	 */
	private ArrayList getStringList(Vector v){
		ArrayList toReturn = new ArrayList();
		int size = 0;
		int j =2;
		if((v == null) || ((size = v.size())==0)) {
			return toReturn;
		}
		StringBuffer sb = null;
		sb = new StringBuffer("'");
		sb.append((String)v.elementAt(0)).append("'");
		for (int i =1; i<size; i++){
			if(j < maxObjectsInQuery){
				sb.append(",'").append((String)v.elementAt(i)).append("'");
				j++;
			}else{
				toReturn.add(sb.toString());
				sb = new StringBuffer("'");
				sb.append((String)v.elementAt(i)).append("'");
				j=2;
			}							
		}
		toReturn.add(sb.toString()); 
		return toReturn;
	}

	private ArrayList getNodesToBeDeleted(Vector v){
		ArrayList toReturn = new ArrayList();
		if(v == null){
			return toReturn;
		}
		int size = 0;
		// Removes names from the front of v; the vector is empty when this returns.
		while((size = v.size()) > maxObjectsInQuery){
			toReturn.add(toArray(v,maxObjectsInQuery));
		}
		if(size >0) toReturn.add(toArray(v,size));
		return toReturn;
	}

	private String[] toArray(Vector v,int sizeOfArray){
		String[] nodesToDelete = new String[sizeOfArray];
		for(int i=0; i< sizeOfArray;i++){
			nodesToDelete[i] = (String)v.remove(0);
		}
		return nodesToDelete;
	}

	private void dumpNode(XMLNode node){
	}
	/*
	 * This is just to register to the list that will be notifying the other entities of the Action.
	 */
	public void registerForNotification(OpManagerBulkDeletionListener listener){
		synchronized(listeners){
			listeners.add(listener);
		}
	}

	/*
	 * This is just to De Register from the list that will be notifying the other entities of the Action.
	 */

	public void deRegister(OpManagerBulkDeletionListener listener){
		synchronized(listeners){
			listeners.remove(listener);
		}
	}

	private boolean notifyForNodeDeletion(String nodeName){
		synchronized(listeners){
			Iterator it = listeners.iterator();
			boolean toRet =true;
			while(it.hasNext()){
				OpManagerBulkDeletionListener listener = (OpManagerBulkDeletionListener)it.next();
				if(!listener.deleteNode(nodeName)){
					toRet = false;
				}

			}	
			return toRet;
		}
	}

	public boolean notifyForNodesDeletion(String nodeList){

		synchronized(listeners){
			Iterator it = listeners.iterator();
			boolean toRet =true;
			while(it.hasNext()){
				OpManagerBulkDeletionListener listener = (OpManagerBulkDeletionListener)it.next();
				if(!listener.deleteNodes(nodeList)){
					toRet = false;
				}
			}	
			return toRet;		
			
		}
	}

	
	public boolean notifyForNodesDeletion(String nodeList[]){
		synchronized(listeners){
			Iterator it = listeners.iterator();
			boolean toRet = true;
			while(it.hasNext()){
				OpManagerBulkDeletionListener listener = (OpManagerBulkDeletionListener)it.next();
				if(!listener.deleteNodes(nodeList)){
					toRet = false;
				}

			}
			return toRet;			
		}
	}
	/**
	 * Like notifyForNodesDeletion, but skips SuppressAlarmNodeDeletionListener and DownDevices
	 * listeners.
	 */
	public boolean notifyForNodesBulkDeletion(String nodeList[]){
		synchronized(listeners){
			Iterator it = listeners.iterator();
			boolean toRet = true;
			while(it.hasNext()){
				OpManagerBulkDeletionListener listener = (OpManagerBulkDeletionListener)it.next();
				if(listener instanceof SuppressAlarmNodeDeletionListener){
				    //doing nothing
				}else if( listener instanceof DownDevices){
				    //doing nothing
				}else if(!listener.deleteNodes(nodeList)){
					toRet = false;
				}

			}
			return toRet;			
		}
	}
	//prepared stmt for checking whether a node with the given name exists
	private static int prepareStmtForCheckNodeID ;

	/**
	 * Returns false if the query throws; the prepared statement is always returned to the pool.
	 */
	private boolean isNode(final String name) {
		boolean toRet = false;
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForCheckNodeID);
		ResultSet rs = null;
        try{			
			PreparedStatement preparedStmt	=	ps.getPreparedStatement();
			preparedStmt.setString(1,name);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			if(rs.next()){
				toRet = true;
			}							
			
		}catch (Exception e) {
			 e.printStackTrace();
		}finally {
			if(rs != null) {
				try { rs.close(); }catch(Exception e) {}
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return toRet;
	}			

	/**
	 * Only drops the reference; the old instance stays registered as a topology listener.
	 */
	public static void releaseResources() {
		handle = null;
	}           
}
