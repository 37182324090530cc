/*
 * Polls the operational status of a set of switch ports over SNMP and sorts the ports by how that
 * status changed since the last poll. The constructor configures one request server from the
 * switch's settings and registers a listener. startDataPoll sends a single GET for all ports. The
 * reply flows through getValues and checkPortStatus into four lists handed to the updater's
 * setResult. Every path ends in removeResultListener, so each instance serves one poll.
 */
package com.adventnet.me.opmanager.server.lan;

import com.adventnet.me.opmanager.server.StatusPollConstants;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.snmp.beans.ErrorMessages;
import com.adventnet.snmp.beans.ResultEvent;
import com.adventnet.snmp.beans.ResultListener;
import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import test.PortObject;
import test.SwitchObject;

public class PortStatusPoller implements StatusPollConstants
{
	/**
	 * Its order also sets the OID order, and getValues pairs reply varbinds with ports by
	 * position.
	 */
	ArrayList portList;
	SwitchStatusUpdater ssu = null;
	String version;
	SnmpRequestServer requestSvr;
	ResultListener listener;
	/**
	 * Read once at construction; checkPortStatus compares each port's stored status against them.
	 */
	private int clearSeverity;
	private int majorSeverity;
	private int attentionSeverity;
		
	public PortStatusPoller(SwitchObject switchObj, ArrayList ports)
	{
		this.portList = ports;
		version = switchObj.getVersion();
		requestSvr = new SnmpRequestServer();
		requestSvr.setTargetHost(switchObj.getIpAddress());
		requestSvr.setTimeout(switchObj.getSnmpTimeout());
		requestSvr.setRetries(switchObj.getSnmpRetries());
		requestSvr.setTargetPort(switchObj.getSnmpport());
		requestSvr.setCommunity(switchObj.getCommunity());
		// A null version leaves the server's default SNMP version unchanged.
		if(version != null) {
			if(version.equals("v3")) {
				requestSvr.setSnmpVersion(3);
				requestSvr.setPrincipal(switchObj.getUserName());
				requestSvr.setContextName(switchObj.getContextName());
			}
			else if(version.equals("v2")) requestSvr.setSnmpVersion(1);
			else requestSvr.setSnmpVersion(0);
		}
		requestSvr.setSendTimeoutEvents(true);
		majorSeverity = (OpManagerUtil.getInstance()).getTroubleSeverity();
		clearSeverity = (OpManagerUtil.getInstance()).getClearSeverity();
		attentionSeverity = (OpManagerUtil.getInstance()).getAttentionSeverity();
		init();
	}
	
	private void init()
	{
		// Only a successful event with error status 0 and a varbind list reaches getValues; the
		// other cases go to ssu as errors.
		ResultListener listener = new ResultListener(){
		
			public void setResult(ResultEvent evt) 
			{
				SnmpPDU pdu = (SnmpPDU)evt.getResponse();
				if(! evt.isSuccess()) {
					// The error string is read before removeResultListener, which sets requestSvr
					// to null.
					ssu.setError("Error in Switch status poll "+requestSvr.getErrorString());
					removeResultListener();
					return;
				}
				if(pdu != null && pdu.getErrstat() == 0) {
					Vector varbind = pdu.getVariableBindings();
					if(varbind == null) {
						removeResultListener();
						ssu.setError("Error in Switch status poll .. Varbind is null");
						return;
					}
					getValues(varbind);
				}
				else {
					removeResultListener();
					ssu.setError("Error in Switch status poll pdu "+ErrorMessages.getErrorString(pdu.getErrstat()));
				}
			}   
            public void setStringResult(String result){ }
            public void setNumericResult(long result){}
		};
		requestSvr.addResultListener(listener);
		this.listener = listener;
	}
	
	/**
	 * ssu is set before sending so the listener has somewhere to report. Ports with ifIndex 3 and
	 * 7 give ".1.3.6.1.2.1.2.2.1.8.3" and ".1.3.6.1.2.1.2.2.1.8.7".
	 */
	public void startDataPoll(SwitchStatusUpdater su)
	{
		ssu = su;
		String oids[] = new String[portList.size()];
		int i=0;
		// ifOperStatus column of the interfaces table
		String operStatusOid = ".1.3.6.1.2.1.2.2.1.8.";
		for(Iterator itr = portList.iterator(); itr.hasNext();) {
			oids[i++] = operStatusOid+((PortObject)itr.next()).getPortIfIndex();
		}
		requestSvr.setObjectIDList(oids);
		int id = requestSvr.sendGetRequestList();
		// A return of -1 means nothing was sent and no reply will come, so the listener is dropped
		// here.
		if((id == -1)) {
			ssu.setError("Problem in Switch status poll : Could not send request to "+requestSvr.getTargetHost()+" "+requestSvr.getErrorString());
			removeResultListener();
		}
	}
	
	private void getValues(Vector varbind)
	{
		int i=0;
		ArrayList portsCameUp = new ArrayList();
		ArrayList portsWentDown = new ArrayList();
		ArrayList portsRemainingDown = new ArrayList();
		ArrayList portsNoLinkCameUp = new ArrayList();
		// i advances before any skip, so a skipped varbind still uses up its port and later ports
		// stay aligned.
		for(Enumeration e = varbind.elements(); e.hasMoreElements(); ) {
			PortObject pObj = (PortObject)portList.get(i);
			SnmpVarBind bind = (SnmpVarBind)e.nextElement();
			i++;
			// Per-varbind error indexes are checked only for v2 and v3 requests.
			if(version != null && (version.startsWith("v2") || version.startsWith("v3"))) {
				if(bind.getErrindex() != 0)  {
					System.err.println("Error in Switch status poll.Could not get proper response from "+requestSvr.getTargetHost()+" "+ErrorMessages.getErrorString(bind.getErrindex()));
					continue;
				}
			}
			SnmpVar var = bind.getVariable();
			if(var == null){
				System.err.println("Error in Switch status poll. Null variable in response"+requestSvr.getTargetHost());
				continue;
			}
			// Skipped ports and code 7 or 8 keep their stored state.
			int currState = manipulateSnmpVar(bind, var, pObj); 
			// 8: no change
			if(currState == 8) continue;
			// 5: came up
			if(currState == 5) {
				pObj.setState(1);
				portsCameUp.add(pObj);
			}
			// 6: went down
			else if(currState == 6) {
				pObj.setState(2);
				portsWentDown.add(pObj);
			}
			// 7: still down
			else if(currState == 7) {
				portsRemainingDown.add(pObj);
			}
			// 9: came up from attention state
			else if(currState == 9){
				pObj.setState(1);
				portsNoLinkCameUp.add(pObj);
			}
		}
		removeResultListener();
		ssu.setResult(portsCameUp, portsWentDown, portsRemainingDown,portsNoLinkCameUp);
	}
	
	/**
	 * Only type 2 is read as an Integer; any other type returns 8, so the port counts as
	 * unchanged.
	 */
	private int manipulateSnmpVar(SnmpVarBind varbind, SnmpVar var, PortObject pObj)
	{
		int status = -1;
		int varType = var.getType();
		if(varType != 2) {
			return 8;
		}
		else {
			Integer svar = (Integer)var.toValue();
			status = svar.intValue();
			return checkPortStatus(pObj.getStatus(), status);
		}
	}
	
	/**
	 * Afterwards requestSvr is null, so another poll needs a new instance.
	 */
	void removeResultListener()
	{
		requestSvr.removeResultListener(listener);
		listener = null;
		requestSvr = null;
	}
	
	/**
	 * Example: a stored majorSeverity maps to 2, so a polled 1 returns 5 and a polled 2 returns 7.
	 * A stored status matching no severity maps to 4, giving 5 for 1 and 6 for 2. Polled values
	 * other than 1 or 2 always give 8.
	 */
	private int checkPortStatus(int prevStatus, int currStatus)
	{
		// map the stored severity onto the same scale as the polled status
		if(prevStatus == clearSeverity) prevStatus = 1;
		else if(prevStatus == majorSeverity) prevStatus = 2;
		else if(prevStatus == attentionSeverity) prevStatus = 3;
		else prevStatus = 4;
		if(currStatus == prevStatus) {
			if(currStatus == 2) return 7;
			return 8;
		}
		if(currStatus == 1) {
			if(prevStatus == 2
				|| prevStatus == 4) return 5;
			else if(prevStatus == 3) return 9;
		}	
		else if(currStatus == 2)
		{
			if(prevStatus == 1 
				|| prevStatus == 4) return 6;
		}
		return 8;
	}
}
