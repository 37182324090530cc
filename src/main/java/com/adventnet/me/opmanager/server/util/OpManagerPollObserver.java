/*
 * Keeps InstanceData rows, one per table instance, for multi-instance polled data, and clears
 * related rows when polled data is removed. The update callbacks and the static
 * addToInstanceDataRunnable methods put entries on the shared static polledDataAdded queue. The
 * run loop of this same object, started by the constructor, drains that queue and does an SNMP
 * table fetch for each entry. It writes one InstanceData row per returned instance. The static
 * methods need an instance to be built first, because the queue is only created in the
 * constructor.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.commlayer.OpManagerSessionHandler;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.poll.WLCPollCacheUtils;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PollObserver;
import com.adventnet.nms.poll.PollUnitObserver;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalPollUnitObserver;
import com.me.opstor.utils.SANUtil;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Both a poll and topology listener and its own worker thread; callbacks only enqueue or delete,
 * while the SNMP fetch and database insert happen on this thread.
 */
public class OpManagerPollObserver extends Thread implements PollObserver, PollUnitObserver, TopoActionListener
{

	private boolean firstTime = false;
	private Hashtable routerDetail= new Hashtable();
	String routerName=null;
	/**
	 * Pending work, where each element is a three-element Vector of display column OID string,
	 * PolledData, and index column OID string, in that order; run() reads them back by those
	 * positions.
	 */
	private static Vector polledDataAdded=null;
	/**
	 * Creates an empty queue with room for 10000 entries before start(), so the run loop never
	 * sees a null queue.
	 */
	public OpManagerPollObserver()
	{
		this.firstTime = true;
		polledDataAdded=new Vector(10000);
		this.start();
	}

	/**
	 * The value-level callbacks and the PollingObject update are no-ops; only PolledData lifecycle
	 * events and deleted-router notices have effect here.
	 */
	public void dataUpdate( CollectedInfo aCInfo )
	{
	}

	public void dataUpdate( String aPollingKey, long ltime, long aLongVal )
	{
	}

	public void dataUpdate( String aPollingKey, long ltime, String aStrVal )
	{
	}

	public void dataUpdate( String aPollingKey, long ltime, double aDoubleVal )
	{
	}
	public void update( int actionType, PollingObject aPollobj )
	{
	}

	/**
	 * Tells clients that a router was deleted, using the agent of the vector's last PolledData; an
	 * empty vector leaves the name null, and Properties, being a Hashtable, then throws
	 * NullPointerException on put.
	 */
	public void update( Vector data )
	{
		String routerName=null;
		// Each pass overwrites the name, so for agents [r1, r2] only "r2" is sent.
		for(int i=0; i<data.size(); i++)
		{
			PolledData pdata = (PolledData)data.elementAt(i);
			routerName = pdata.getAgent();
			
		}
		Properties messageProperties = new Properties();
		messageProperties.put("DELETED_ROUTER", routerName);
		OpManagerSessionHandler.autoResponseToClient(messageProperties);
			
	}
	



	/**
	 * Dispatches on action codes 22, 21 and 26; any exception not caught inside a branch is caught
	 * by the outer handler and only printed.
	 */
	public void update(int actionType, PolledData polledData)
	{
		try{
		
			// Code 22: finds graph info for the policy, queues the polled data for instance
			// discovery when it is multi-instance, and records its graph-to-poll mapping.
			if(actionType == 22){
				String policyName = polledData.getPolicyName();
				String protocol = polledData.getProtocol();
				Properties prop = CustomGraphInfoParser.getInstance()
						.getSingleGraphInfo(policyName);
				/**
				* SAN multi protocol support: for storage devices the prop is reset to null,
				* so that the graph info is looked up by OID below.
				*/
				try {
					// Devices whose lowercased category is in SANUtil.storageTypes drop the
					// policy-name match, so the OID-based search below decides; a failed lookup is
					// printed and the name-based result kept.
					TopoAPI topo = (TopoAPI)NmsUtil.getAPI("TopoAPI");
					ManagedObject mo = topo.getByName(polledData.getAgent());
					if ((mo != null) &&(mo instanceof OpManagerObject) && 
						(SANUtil.storageTypes.contains(((OpManagerObject) mo).getCategory().toLowerCase()))) 
					{
						prop = null;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// Fallback search by graph name plus OID; only the first match is used.
				if(prop == null) {
					Properties p = new Properties();
					p.setProperty(GraphConstants.GRAPHNAME, policyName);
					p.setProperty(GraphConstants.OID, polledData.getOid());
					Vector v = CustomGraphInfoParser.getInstance()
							.getGraphInfos(p);
					if (v != null && v.size() > 0) 
					{
						prop = (Properties) v.elementAt(0);
					}
				}
				// An entry is queued only when a DisplayColumn exists; the index column may be
				// null and is stored as is.
				if (prop != null && polledData.getIsMultiplePolledData()) {
					String displayColumn = (String) prop.get("DisplayColumn");
					String indexColumn = (String) prop.get("Index");
					if (displayColumn != null) {
						Vector pdVector = new Vector();
						pdVector.addElement(displayColumn);
						pdVector.addElement(polledData);
						pdVector.addElement(indexColumn);
						polledDataAdded.add(pdVector);
					}
				}
				// The graph ID string is parsed with new Long(String), so a non-numeric value
				// throws and lands in the outer catch.
				long pollID = polledData.getId();
				String graphID = polledData.getGraphID();
				if(graphID != null) {
					OIDDataUtil.getInstance().addGraphToPollMap(new Long(graphID), new Long(pollID));
				}
			} else if (actionType == 21) {
				// Code 21: for SNMP multi-instance data, excluding the name "stat" and the
				// SelfMonitoring and IPSLA policies, instances are fetched again only if none are
				// stored yet, so existing rows are not duplicated.
				try {
							{
					if("SNMP".equalsIgnoreCase(polledData.getProtocol()) && polledData.getIsMultiplePolledData() && !polledData.getName().equals("stat") && !polledData.getPolicyName().equals("SelfMonitoring") && !polledData.getPolicyName().equalsIgnoreCase("IPSLA")) {
						long 				pollId= polledData.getId();
						Row 				instanceIDs	= null;

						// getRow returns an InstanceData row for this poll id, or null when the
						// query finds none.
						instanceIDs = DataAccess.get("InstanceData", new Criteria(new Column("InstanceData", "POLLID"),pollId,QueryConstants.EQUAL)).getRow("InstanceData");
						if(instanceIDs == null){ // null means there no InstanceData for the polled data. so add it in polledDataAdded.
							String policyName = polledData.getPolicyName();
							// Unlike code 22 there is no OID fallback here; a missing policy match
							// is only logged.
							Properties prop   = CustomGraphInfoParser.getInstance().getSingleGraphInfo(policyName);
							if(prop != null){
								String displayColumn = (String)prop.get("DisplayColumn");
								String indexColumn   = (String)prop.get("Index");
								if(displayColumn != null){
									Vector pdVector = new Vector();
									pdVector.addElement(displayColumn);
									pdVector.addElement(polledData);
									pdVector.addElement(indexColumn);
									polledDataAdded.add(pdVector);
								}
							}else{
								OpManagerLogger.printLog(1,"getSingleGraphInfo prop is null for policyName " +policyName);
							}
						}					
					}
						}
					
				}
				catch(Exception ex) {
					OpManagerLogger.printErr(4, "Exception while Modifying Object Details.", ex);
				}
			} else if (actionType == 26) {
				// Code 26: cleanup for removed polled data; each delete has its own try, so one
				// failing table does not stop the others.
				if (polledData.getIsMultiplePolledData()) {
					try {
						Criteria criteria = new Criteria(new Column(
								"InstanceData", "POLLID"), new Long(polledData
								.getId()), QueryConstants.EQUAL);
						DataAccess.delete("InstanceData", criteria);
					} catch (Exception dae) {
						OpManagerLogger.printLog(1,
								"Exception while deleting InstanceData for polled data with id "
										+ polledData.getId() + " " + dae);
					}
				}
				// Alert removal sits after the delete in the same try, so a failed GRAPHTOPOLLMAP
				// delete also skips it.
				try {
					Criteria criteria = new Criteria(new Column(
							"GRAPHTOPOLLMAP", "POLLID"), new Long(polledData
							.getId()), QueryConstants.EQUAL);
					DataAccess.delete("GRAPHTOPOLLMAP", criteria);
					OpManagerUtil.getInstance().removeAlertForAGraph(polledData);
				} catch (Exception dae) {
					OpManagerLogger.printLog(1,
							"Exception while deleting GRAPHTOPOLLMAP for polled data with id "
									+ polledData.getId() + " " + dae);
				}
				
				try {
					Criteria criteria = new Criteria(new Column(
							"RESTAPIPOLLEDDATA", "POLLID"), new Long(polledData
							.getId()), QueryConstants.EQUAL);
					DataAccess.delete("RESTAPIPOLLEDDATA", criteria);
					OpManagerUtil.getInstance().removeAlertForAGraph(polledData);
				} catch (Exception dae) {
					OpManagerLogger.printLog(1,
							"Exception while deleting RESTAPIPOLLEDDATA for polled data with id "
									+ polledData.getId() + " " + dae);
				}
			
			try {
					Criteria criteria = new Criteria(new Column(
							"RESTAPIPOLLEDDATA", "POLLID"), new Long(polledData
							.getId()), QueryConstants.EQUAL);
					DataAccess.delete("RESTAPIPOLLEDDATA", criteria);
				} catch (Exception dae) {
					OpManagerLogger.printLog(1,
							"Exception while deleting RESTAPIPOLLEDDATA for polled data with id "
							+ polledData.getId() + " " + dae);
					}
			
		}
	}catch(Exception epx){epx.printStackTrace();}
}
	/**
	 * Batch form that fetches column info for all distinct policies in one GraphInfoDBUtil call,
	 * then does a name-plus-OID lookup per item that missed. For example, three items with
	 * policies A, A, B query {A, B} once. A single try wraps the whole batch, so an exception
	 * drops the remaining items.
	 */
	public static void addToInstanceDataRunnable(List<PolledData> multiplePDs) {
		try {
			Set<String> policyNameSet = new HashSet<String>();
			for(PolledData pd : multiplePDs) {
				policyNameSet.add(pd.getPolicyName());
			}
			int arrSize = policyNameSet.size();
			Map<String, Properties> grphDetMap = GraphInfoDBUtil.getInstance().getGraphOIDColumnInfo(policyNameSet.toArray(new String[arrSize]));
			for(PolledData pd : multiplePDs) {
				String policyName = pd.getPolicyName();
				String protocol = pd.getProtocol();
				Properties prop = grphDetMap.get(policyName);
				if(prop == null) {
					Properties p = new Properties();
					p.setProperty(GraphConstants.GRAPHNAME, policyName);
					p.setProperty(GraphConstants.OID, pd.getOid());
					Map<String, Properties> resultMap = GraphInfoDBUtil.getInstance().getGraphOIDColumnInfo(p);
					// The fallback result map is also keyed by policy name; a miss leaves prop
					// null and the item is skipped.
					prop = resultMap.get(policyName);
				}
				if (prop != null && pd.getIsMultiplePolledData()) {
					String displayColumn = (String) prop.get("DisplayColumn");
					String indexColumn = (String) prop.get("Index");
					if (displayColumn != null) {
						Vector pdVector = new Vector();
						pdVector.addElement(displayColumn);
						pdVector.addElement(pd);
						pdVector.addElement(indexColumn);
						polledDataAdded.add(pdVector);
					}
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	/**
	 * Single-item form using CustomGraphInfoParser, like code 22 but without the storage-category
	 * override.
	 */
	public static void addToInstanceDataRunnable(PolledData pd) {
		try {
				String policyName = pd.getPolicyName();
				String protocol = pd.getProtocol();
				Properties prop = CustomGraphInfoParser.getInstance()
						.getSingleGraphInfo(policyName);
				if(prop == null) {
					Properties p = new Properties();
					p.setProperty(GraphConstants.GRAPHNAME, policyName);
					p.setProperty(GraphConstants.OID, pd.getOid());
					Vector v = CustomGraphInfoParser.getInstance()
							.getGraphInfos(p);
					if (v != null && v.size() > 0) 
					{
						prop = (Properties) v.elementAt(0);
					}
				}
				if (prop != null && pd.getIsMultiplePolledData()) {
					String displayColumn = (String) prop.get("DisplayColumn");
					String indexColumn = (String) prop.get("Index");
					if (displayColumn != null) {
						Vector pdVector = new Vector();
						pdVector.addElement(displayColumn);
						pdVector.addElement(pd);
						pdVector.addElement(indexColumn);
						polledDataAdded.add(pdVector);
					}
				}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	/**
	 * Endless worker loop that snapshots the queue with clone(), processes the snapshot, then
	 * sleeps in 200 ms steps while the queue is empty. The outer catch keeps the thread alive
	 * after any failure.
	 */
	public void run(){
		while (true) {
			try{
			Vector pDA = (Vector)polledDataAdded.clone();
			for (int j = 0; j < pDA.size(); j++) {
				Vector pdVector = (Vector) pDA.elementAt(j);
				// Each entry is removed from the live queue before processing, so entries added
				// during the pass remain for the next one, and a failed fetch is not retried.
				polledDataAdded.remove(pdVector);
				String displayColumn = (String) pdVector.elementAt(0);
				PolledData pd = (PolledData) pdVector.elementAt(1);
				String indexColumn = (String) pdVector.elementAt(2);
				{
					String agent = pd.getAgent();
					String category = MODBUtil.getInstance().getCategoryByMoName(agent);
					String apMacInstanceForWLC = "";
					String reportServer = pd.getReportingServer();
					// For wireless access points with a reporting server, the AP MAC in decimal is
					// appended to every requested OID, so the table fetch is scoped to that access
					// point's rows.
					if ("WirelessAccessPoint".equals(category)
							&& (reportServer != null && !reportServer.trim().isEmpty())) {
						apMacInstanceForWLC = WLCPollCacheUtils.getInstance().getAPMacInDecimal(agent);
					}
					SnmpOID[] oid = null;
					// OID layout is display column 0, then the index column, then the other
					// display columns; "a,b,c" gives [a, idx, b, c]. getDisplayName depends on
					// this order, reading value at 0, index at 1 and extras from 2.
					if(displayColumn.contains(",")){
						String[] displayPropOIDs = displayColumn.split(",");
						oid = new SnmpOID[displayPropOIDs.length+1];
						oid[0] = new SnmpOID(displayPropOIDs[0]+apMacInstanceForWLC);
						oid[1] = new SnmpOID(indexColumn+apMacInstanceForWLC);
						for(int i=1;i<displayPropOIDs.length;i++){
							String displayColumnOID = displayPropOIDs[i];
							oid[1+i] = new SnmpOID(displayColumnOID+apMacInstanceForWLC);
						}
					}else{
						oid = new SnmpOID[2];
						oid[0] = new SnmpOID(displayColumn+apMacInstanceForWLC);
						oid[1] = new SnmpOID(indexColumn+apMacInstanceForWLC);
					}
					SnmpTarget target = new SnmpTarget();
					target.setTargetHost(pd.getDnsName());
					target.setTargetPort(pd.getPort());
					target.setCommunity(pd.getCommunity());

					target.setTimeout(pd.getSnmpTimeout());
					target.setRetries(pd.getSnmpRetries());
					// "v3" maps to 3 with user and context, "v2" to 1, any other string to 0; a
					// null version leaves the SnmpTarget default.
					String snmpVersion = pd.getSnmpVersion();
					if (snmpVersion != null) 
					{
						if (snmpVersion.equals("v3")) 
						{
							target.setSnmpVersion(3);
							target.setPrincipal(pd.getUserName());
							target.setContextName(pd.getContextName());
						} 
						else if (snmpVersion.equals("v2")) 
						{
							target.setSnmpVersion(1);
						} 
						else 
						{
							target.setSnmpVersion(0);
						}
					}
					target.setSnmpOIDList(oid);

					// Each varbinds[i] is one table row holding one binding per requested OID in
					// array order; null means the fetch failed, and the entry is only logged.
					SnmpVarBind[][] varbinds = target.snmpGetAllVariableBindings();
					if (varbinds == null) 
					{
						NmsLogMgr.MISCERR
								.log(NmsUtil
										.GetString("Error while fetching Instance data for host-")
										+ agent + " : " + target.getErrorString(),
										2);
					} else {
						// adding instanceData to instanceData table
						long id = pd.getId();
						try {
							boolean enableDispPortIndex = false;
							DataObject data = DataAccess.constructDataObject();
							TopoAPI topo = (TopoAPI)NmsUtil.getAPI("TopoAPI");
							ManagedObject mo 	= null;
							// One candidate row per table row; rows whose value variable is null
							// are skipped.
							for (int i = 0; i < varbinds.length; i++) {
								Row row = new Row("InstanceData");
								row.set("POLLID", new Long(id));
								SnmpVar valueVar = varbinds[i][0].getVariable();
								SnmpVar indexVar = varbinds[i][1].getVariable();
								SnmpOID oidVal = varbinds[i][0].getObjectID();
								if (valueVar != null && !valueVar.equals("NULL")
										&& !valueVar.equals("null")) {
									String indxval = indexVar.toString();
									String value = getDisplayName(varbinds, i);
									// For the listed Cisco VPN tunnel policies on Firewall
									// devices, the display value is read as a byte string and then
									// converted to an IPv4 address.
									if (category.equalsIgnoreCase("Firewall") && (("CiscoVPNTunnelStatus").equals(pd.getName()) || ("CiscoVPNTunnel-UpTime").equals(pd.getName()) || ("CiscoVPNTunnel-TxBytes").equals(pd.getName()) || ("CiscoVPNTunnel-RxBytes").equals(pd.getName()) )) {
										value = getDisplayNameForVPN(varbinds, i);
										value = VPNDBUtil.getInstance().convertToIpv4Address(value);
									}
									// When the value and index variables are equal, the instance
									// is the OID suffix after the first requested OID; a returned
									// OID equal to the requested one plus ".5" gives ".5".
									if (valueVar.equals(indexVar)) {
										String indxval1 = oidVal.toString().substring(oid[0].toString().length());
										String instance = null;
										// INSTANCE is capped at 255 characters as the first 100,
										// "...", and the last 152 (100+3+152=255); FULL_INSTANCE
										// keeps the whole string.
										if(indxval1.length()>255){
											instance = indxval1.substring(0,100)+"..."+indxval1.substring(indxval1.length()-152,indxval1.length()); // first 100 and last 152 chars of the OID instance
										}else{
											instance = indxval1;
										}
										row.set("INSTANCE", instance);
										row.set("FULL_INSTANCE", indxval1);
										// A blank display name falls back to the instance text.
										if("".equals(value.trim())){//if empty, we set the display name as instance itself
											value = indxval1;
										}
										row.set("VALUE", value);
									} else {
											String instance = null;
										// Otherwise the index value is prefixed with a dot, so 5
										// becomes ".5" to match the OID-suffix form.
										indxval = "." + indxval;
										if(indxval.length()>255){
											instance = indxval.substring(0,100)+"..."+indxval.substring(indxval.length()-152,indxval.length()); // first 100 and last 152 chars of the OID instance
										}else{
											instance = indxval;
										}
										row.set("INSTANCE", instance);
										row.set("FULL_INSTANCE", indxval);
										if("".equals(value.trim())){//if empty, we set the display name as instance itself
											value = indxval;
										}
										row.set("VALUE", value);
									}
									data.addRow(row);
								}
							}
							// All rows for this polled data go in one add call; on server role 2
							// the same DataObject is also forwarded through
							// RegionalPollUnitObserver.
							DataAccess.add(data);
							if(NmsUtil.getServerRole() == 2){
								RegionalPollUnitObserver.getInstance().sendDO(data);
								
							}
						} catch (Exception dae) {
							dae.printStackTrace();
							OpManagerLogger.printLog(4,
									"Exception while populating InstanceData for polled data with id "
											+ id + " " + dae);
						}
					}
				}
			}
			
			// Polls every 200 ms until new work arrives.
			while(polledDataAdded.size()==0)
			{
				try{
					this.sleep(200);
				}catch(InterruptedException ie)
				{ie.printStackTrace();}
			}
			
			}catch(Exception f)
			{
				f.printStackTrace();
			}
		}
	}

	/**
	 * Builds the display text from the first column with NUL characters removed and trimmed. Extra
	 * display columns are appended as " - " plus their MIB-formatted value, so "eth0" with
	 * "Uplink" becomes "eth0 - Uplink". An empty first value or a row with only value and index
	 * returns right away.
	 */
	private String getDisplayName(SnmpVarBind[][] varbinds, int arrayIndex) {
		SnmpVar valueVar = varbinds[arrayIndex][0].getVariable();
		String value = valueVar.toString();
		value = value.replaceAll("\0", "").trim();
		if(value.equals("") || varbinds[arrayIndex].length == 2)
			return value;
		MibOperations mibops = PureServerUtils.getSnmpTarget().getMibOperations();
		for(int i=2;i<varbinds[arrayIndex].length;i++) {
			SnmpVar secondaryDisplay = varbinds[arrayIndex][i].getVariable();
			if(secondaryDisplay != null && !secondaryDisplay.equals("NULL") && !secondaryDisplay.equals("null")) {
				value += " - "+mibops.toString(secondaryDisplay, varbinds[arrayIndex][i].getObjectID());
			}
		}
		return value.replaceAll("\0", "");
	}

	/**
	 * Byte-string form of getDisplayName for VPN tunnels; it casts the first value to SnmpString,
	 * and on any exception logs and returns whatever text was built so far, possibly "".
	 */
	private String getDisplayNameForVPN(SnmpVarBind[][] varbinds, int arrayIndex) {
		String value = "";
		try {
			SnmpVar valueVar = varbinds[arrayIndex][0].getVariable();
			value = ((SnmpString)valueVar).toByteString();
			value = value.replaceAll("\0", "").trim();
			if(value.equals("") || varbinds[arrayIndex].length == 2)
				return value;
			MibOperations mibops = PureServerUtils.getSnmpTarget().getMibOperations();
			for(int i=2;i<varbinds[arrayIndex].length;i++) {
				SnmpVar secondaryDisplay = varbinds[arrayIndex][i].getVariable();
				if(secondaryDisplay != null && !secondaryDisplay.equals("NULL") && !secondaryDisplay.equals("null")) {
					value += " - "+mibops.toByteString(secondaryDisplay, varbinds[arrayIndex][i].getObjectID());
				}
			}
			return value.replaceAll("\0", "");
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "Exception while fetching Display name for VPN Monitor : ", e);
		}
		return value;
	}

	/**
	 * No-op listener callbacks.
	 */
	public void update(XMLNode xmlNode)
	{

	}

	public void update(TopoNotificationEvent topoNotificationEvent)
	{
	}
}
