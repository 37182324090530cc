package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.TrapFilter;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * TrapFilter to convert the received SNMP trap variables into the encoding 
 * configured for the corresponding managed device.
 */
public class OpManagerTrapFilter implements TrapFilter{
	
	TopoAPI tApi=null;
	/**
	 * Default constructor
	 */
	public OpManagerTrapFilter()
	{
		// The topology API is fetched once and reused for every trap.
		tApi = NmsWrapperUtil.getTopoAPI();
		NmsLogMgr.EVENTUSER.log("OpManagerTRAPFILTER : Trap Filter instantiated" ,4);
	}

	/**
	 * This method gets an instance of SnmpPDU sent as argument by NMS server, looks up the managed 
	 * device that sent it and re-creates every string variable of the pdu using the encoding 
	 * configured for that device.
	 */
	public Object applyTrapFilter(SnmpPDU pdu) {
		
		NmsLogMgr.EVENTUSER.log("OpManagerTRAPFILTER : HOSTNAME = "+pdu.getRemoteHost()+" AgentAddr :"+pdu.getAgentAddr() ,4);
		OpManagerObject omObject=null;
		try {
			
			// version 0 is SNMPv1
			if(pdu.getVersion()==0){
				// For v1 the agent address is used directly. Any failure in the lookup lands in
				// the catch, leaving omObject null.
				omObject=(OpManagerObject)tApi.getByName(tApi.getNodeNameByIP(pdu.getAgentAddr()));
			}else{
				
				String agentAddr=pdu.getAgentAddr();
				if(agentAddr!=null)
				{
					omObject=(OpManagerObject)tApi.getByName(tApi.getNodeNameByIP(pdu.getAgentAddr()));
				}
				else
				{
					// Without an agent address, the device is looked up by the remote host name.
					omObject=(OpManagerObject)tApi.getByName(pdu.getRemoteHost());
				}
			}
			
		} catch (Exception e) {
			
			// A failed lookup is only logged; the pdu is then returned unchanged.
			OpManagerLogger.printLog(4, e);
		}
		
		if(omObject!=null)
		{
			String encoding=omObject.getEncoding();
			NmsLogMgr.EVENTUSER.log("OpManagerTRAPFILTER : ENCODING = "+encoding ,4);
			int varbindSize = pdu.getVariableBindings().size();
			NmsLogMgr.EVENTUSER.log("OpManagerTRAPFILTER : VARBIND SIZE = "+varbindSize ,4);
			for(int i=0;i<varbindSize;i++)
			{
				try {
					SnmpVar varBind=pdu.getVariable(i);
					NmsLogMgr.EVENTUSER.log("OpManagerTRAPFILTER : BEFORE ENCODING : VALUE  = "+varBind.toString() ,4);
					// type 4 is OCTET STRING
					if(varBind.getType() == 4)
					{
						// An unknown charset throws UnsupportedEncodingException. That varbind is
						// kept as it was and the loop goes on.
						String value=new String(varBind.toBytes(),encoding);
						NmsLogMgr.EVENTUSER.log("OpManagerTRAPFILTER :AFTER ENCODING : VALUE  = "+value ,4);
						SnmpString snmpString=(SnmpString)varBind;
						snmpString.enc=encoding;
						NmsLogMgr.EVENTUSER.log("OpManagerTRAPFILTER : ENCODING IS SET" ,4);
						SnmpVar newVar=SnmpVar.createVariable(value,varBind.getType());
						NmsLogMgr.EVENTUSER.log("OpManagerTRAPFILTER : NEW SNMPVAR : VALUE  = "+newVar ,4);
						// The new variable is written back at the same index, so varbind order is
						// kept.
						pdu.setVariable(i, newVar);
					}
				} catch (SnmpException snmpEx) {
					
					OpManagerLogger.printLog(4, snmpEx);
				} catch (UnsupportedEncodingException usee) {
					OpManagerLogger.printLog(4, usee);
				} 
			}
			// The pdu is changed in place and returned on both paths.
			return pdu;
		}
			
		return pdu;
	}

	/**
	 * Not implemented
	 */
	public List getProcessedOidList() {
		
		return null;
	}

}
