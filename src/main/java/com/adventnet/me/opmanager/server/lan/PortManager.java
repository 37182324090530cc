/*
 * Enables, disables and renames switch ports by SNMP SET and mirrors the change in the topology
 * store. enablePort and disablePort find the device by name and, through snmpSet, write the IF-MIB
 * ifAdminStatus value 1 (up) or 2 (down) for the port index. Only when the set succeeds do they
 * call updatePortObject, which updates the stored interface and raises an up or down event.
 * configDisplayName writes the ifAlias column for an index on its own, without touching the store.
 * One instance, created on the first getInstance call, holds the clear and critical severities
 * read at construction.
 */
package com.adventnet.me.opmanager.server.lan;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.DataException;
import com.adventnet.snmp.beans.SnmpTarget;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.text.MessageFormat;

public class PortManager{
    private static PortManager handle = null;
    private int clearSeverity;
    private int criticalSeverity;
    private static final String UP_AC = "IF-UP_";
    private static final String DOWN_AC = "IF-DOWN_";
    
    /**
     * clearSeverity is the iterator's value at clear, and criticalSeverity is what getPrevious(4)
     * returns after moving back to clear.
     */
    private PortManager(){
        //initialize severities
   		SeverityIterator iter = SeverityInfo.getInstance().getIterator();
   		iter.moveToClear();
   		clearSeverity = iter.getCurrent();
   		iter.moveToClear();
   		criticalSeverity = iter.getPrevious(4);
    }//end PortManager
    
    public static PortManager getInstance(){
        if(handle == null){
            handle = new PortManager();
        }
        return handle;
    }//end getInstance

    public boolean enablePort(String deviceName , String portIndex, String intfName){
        ManagedObject obj = null;
        try{
            obj = (ManagedObject)NmsWrapperUtil.getTopoAPI().getByName(deviceName);
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        if(obj == null) return false;
        // The cast assumes the device found by name is an OpManagerObject; the store is only
        // updated after the device accepts the SET.
        if(snmpSet((OpManagerObject)obj , portIndex , "1")){
            updatePortObject(obj, 1, portIndex, intfName);
            return true;
        }
        return false;
    }//end enablePort()

    public boolean disablePort(String deviceName , String portIndex , String intfName){
        ManagedObject obj = null;
        try{
            obj = (ManagedObject)NmsWrapperUtil.getTopoAPI().getByName(deviceName);
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        if(obj == null) return false;
        if(snmpSet((OpManagerObject)obj , portIndex , "2")){
            updatePortObject(obj, 2, portIndex, intfName);
            return true;
        }
        return false;
    }//end disablePort

    /**
     * Builds an SnmpTarget from the device's communities, port and version. It maps "v3" to 3 with
     * user and context, "v2" to 1 and anything else to 0, then sets ifAdminStatus for the index.
     */
    private boolean snmpSet(OpManagerObject obj , String portIndex , String val){
        SnmpTarget sTarget = null;
        String result = null;
        sTarget = new SnmpTarget();
        sTarget.setCommunity(obj.getCommunity());
        sTarget.setWriteCommunity(obj.getWriteCommunity());
        sTarget.setTargetPort(obj.getSnmpport());
        String version = obj.getVersion();
        if(version.equals("v3")) {
            sTarget.setSnmpVersion(3);
            sTarget.setPrincipal(obj.getUserName());
            sTarget.setContextName(obj.getContextName());
        }
        else if(version.equals("v2")) {
            sTarget.setSnmpVersion(1);
        }
        else {
            sTarget.setSnmpVersion(0);
        }
	    try{
		    sTarget.setObjectID(".1.3.6.1.2.1.2.2.1.7."+portIndex);
            sTarget.setTargetHost(obj.getIpAddress());
            result = sTarget.snmpSet(val);
        }catch(DataException de){
            cleanUp(sTarget);
            return false;
        }

        // Success needs a reply that is neither null nor the text null and that contains both
        // parentheses. A reply of plain 1, for example, counts as failure. Resources are released
        // on each path.
        if(result == null || result.equalsIgnoreCase("null") || result.indexOf("(") == -1 || result.indexOf(")") == -1){
            cleanUp(sTarget);
            return false;
        }
        else{
            if(val.indexOf("(") != -1 && val.indexOf(")") != -1)
                val = val.substring(val.indexOf("(")+1 , val.indexOf(")"));
              cleanUp(sTarget);
              return true;
        }
    }

    /**
     * Checks out the interface by name. portState 1 gives it state 1 with clear severity and an
     * IF-UP_ code; any other value gives state 2 with critical severity and an IF-DOWN_ code.
     */
    private void updatePortObject(ManagedObject obj , int portState, String index, String intfName){
        ManagedObject mo = null;
        StringBuffer ifcsAC = null;
		int portStatus = clearSeverity;
		String text = "";
		String ifState = NmsUtil.GetString("webclient.alarm.intf.up");
        try{
            mo = (ManagedObject)NmsWrapperUtil.getTopoAPI().checkOut(intfName , 2);
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
        if(mo == null) return;
		String eventType = "";
        if(portState == 1){		//1:clear 
            mo.setState(1);
            mo.setStatus(portStatus);
            ifcsAC = new StringBuffer(UP_AC);
			eventType = "Interface Up";
        }
        else{
            mo.setState(2);
			portStatus = criticalSeverity;
            mo.setStatus(portStatus);
            ifcsAC = new StringBuffer(DOWN_AC);
			ifState = NmsUtil.GetString("webclient.alarm.intf.down");
			eventType = "Interface Down";
        }
    	String ifDispName = mo.getDisplayName();
        // Alarm text is only built for SnmpInterface objects: it quotes the display name and adds
        // the circuit ID when one is set. Other objects get an empty text.
        if(mo instanceof SnmpInterface){
            SnmpInterface si = (SnmpInterface) mo;
            si.setIfAdminStatus(portState);
			String circuitID = si.getIfCircuitID();
			ifDispName = "'"+ifDispName+"'";
			if(circuitID != null && !circuitID.equals("")){
				circuitID = "'"+circuitID+"'";
        		text = MessageFormat.format(NmsUtil.GetString("webclient.alarm.intfdetail.text"), new Object[] {ifDispName, circuitID, ifState});
			}
			else{
        		text = MessageFormat.format(NmsUtil.GetString("webclient.alarm.ifdispname.text"), new Object[] {ifDispName, ifState});
			}
        }

        // The index is parsed, so "07" gives IF-DOWN_7. A non-numeric index throws here, before
        // the store update and event but after the SET has already taken effect.
        ifcsAC.append(Integer.parseInt(index));

		try{
	        // A failed store update is only printed; the event below is still generated with the
	        // same severity and code.
	        NmsWrapperUtil.getTopoAPI().updateObject(mo, false, true);
        }catch(Exception exc){
            exc.printStackTrace();
        }
        OpManagerServerUtil.generateEvent(obj.getName() , portStatus , intfName+"_Poll", ((OpManagerObject)obj).getCategory(), text, ifcsAC.toString(), obj.getDisplayName(), eventType);
    }//end updatePortObject()
    
	/**
	 * Writes dispName to IF-MIB ifAlias for the index. Returns false if the device lookup fails or
	 * finds nothing, the SET throws a DataException, or the reply is null or the text null. Unlike
	 * snmpSet, it needs no parentheses in the reply.
	 */
	public boolean configDisplayName(String deviceName , String dispName , String index , TopoAPI tApi){
		OpManagerObject obj = null;
        SnmpTarget sTarget = null;
        String result = null;
		boolean toRet = true;
        try{
			obj = (OpManagerObject)tApi.getByName(deviceName);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		if(obj == null) toRet = false;
        else{
	        sTarget = new SnmpTarget();
	        sTarget.setCommunity(obj.getCommunity());
	        sTarget.setWriteCommunity(obj.getWriteCommunity());
            sTarget.setTargetPort(obj.getSnmpport());
	        String version = obj.getVersion();
	        if(version.equals("v3")) {
	            sTarget.setSnmpVersion(3);
	            sTarget.setPrincipal(obj.getUserName());
	            sTarget.setContextName(obj.getContextName());
	        }
	        else if(version.equals("v2")) {
	            sTarget.setSnmpVersion(1);
	        }
	        else {
	            sTarget.setSnmpVersion(0);
	        }
		    try{
			    sTarget.setObjectID(".1.3.6.1.2.1.31.1.1.1.18."+index);
	            sTarget.setTargetHost(obj.getIpAddress());
	            result = sTarget.snmpSet(dispName);
	        }catch(DataException de){
	            cleanUp(sTarget);
	            toRet = false;
	        }
	        if(result == null || result.equalsIgnoreCase("null")){
	            toRet = false;
	        }
           	cleanUp(sTarget);
		}
		return toRet;
	}//end configDisplayName()

    private void cleanUp(SnmpTarget sTarget)
    {
        sTarget.releaseResources();
    }
}//end PortManager
