/*
 * Builds SNMP targets from SnmpDevice settings and uses them to read a device's sysObjectID and
 * map it to a device type through a FoundFilterList held by the instance. Callers obtain the
 * single shared instance from getInstance. The overloads taking an SnmpDevice create their own
 * target and release it in a finally block. The overloads taking an SnmpTarget leave releasing to
 * the caller.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.FoundFilterList;
import com.adventnet.snmp.beans.SnmpTarget;

/*
 * This util class is used to initiate Snmp related work like setting SnmpTarget instance and resolving device type.
 */

public class SnmpCommonUtil
{
	
	/**
	 * volatile makes the double-checked locking in getInstance hand other threads a fully
	 * constructed instance.
	 */
	private volatile static SnmpCommonUtil snmpUtil = null;
	
	/**
	 * Shared by every getDeviceType call on the singleton.
	 */
	protected FoundFilterList fFilterList = new FoundFilterList();
	
	public static final String SYSOBJECTID = ".1.3.6.1.2.1.1.2.0";
	
	/**
	 * The outer null check skips locking once the instance exists. The check inside the lock stops
	 * two racing threads from both creating one.
	 */
	public static SnmpCommonUtil getInstance()
    {
		
		if( snmpUtil == null )
		{
			synchronized( SnmpCommonUtil.class )
			{
				snmpUtil = ( snmpUtil == null ) ? new SnmpCommonUtil() : snmpUtil;
			}
		}
		return snmpUtil;
    }
	
    /**
     * Versions 1 and 0 use the community string; any other value, including 2, takes the v3 branch
     * with user, context, auth and priv settings. The returned target holds resources that the
     * caller must free with releaseResources.
     */
    public SnmpTarget getSnmpTarget(SnmpDevice snmpDevice)
    {
        SnmpTarget snmpTarget = new SnmpTarget();
        snmpTarget.setTargetHost(snmpDevice.getTargetHost());
        snmpTarget.setTargetPort(snmpDevice.getTargetPort());
        snmpTarget.setTimeout(snmpDevice.getTimeout());
        snmpTarget.setRetries(snmpDevice.getRetries());
        snmpTarget.setAttemptPartial(true);
        if (snmpDevice.getVersion() == 1)
        {
            snmpTarget.setSnmpVersion(1);
            snmpTarget.setCommunity(snmpDevice.getCommunity());
        }
        else if (snmpDevice.getVersion() == 0)
        {
            snmpTarget.setSnmpVersion(0);
            snmpTarget.setCommunity(snmpDevice.getCommunity());
        }
        else
        {
            boolean alreadyExists = false;
            snmpTarget.setSnmpVersion(3);
            snmpTarget.setPrincipal(snmpDevice.getUserName());
            snmpTarget.setContextName(snmpDevice.getContextName());
            snmpTarget.setAuthProtocol(snmpDevice.getAuthProtocol());
            snmpTarget.setAuthPassword(snmpDevice.getAuthPassword());
            snmpTarget.setPrivProtocol(snmpDevice.getPrivProtocol());
            snmpTarget.setPrivPassword(snmpDevice.getPrivPassword());
            int discoveryResult = snmpTarget.create_v3_tables();
            // A create_v3_tables result of -3 leads to manage_v3_tables instead. The result and
            // the target's error code are both logged.
            if (discoveryResult == -3)
            {
                snmpTarget.manage_v3_tables();
                alreadyExists = true;
            }
            OpManagerLogger.printLog(1, "SnmpCommonUtil getSnmpTarget SNMP v3 alreadyExists ::::" + alreadyExists);
            OpManagerLogger.printLog(1, "SnmpCommonUtil getSnmpTarget SNMP v3 errorcode ::::" + snmpTarget.getErrorCode());
        }
        return snmpTarget;
    }
    
    /**
     * Reads sysObjectID.0 and returns it, or null when the get returns nothing. If getSnmpTarget
     * throws, snmpTarget stays null, which is why the finally block checks it.
     */
    public String checkSnmpCredential(SnmpDevice snmpDevice)
    {
        SnmpTarget snmpTarget = null;
        try
        {
        	snmpTarget = getSnmpTarget(snmpDevice);
            snmpTarget.setObjectID(SYSOBJECTID);
            final String sysOID = snmpTarget.snmpGet();

            if (snmpTarget.getErrorCode() == -1)
            {
                if (sysOID == null)
                {
                    return null;
                }
            }
            return sysOID;
        }
        finally
        {
        	 if (snmpTarget != null)
             {
            	 snmpTarget.releaseResources();
             }
        }
        
    }

    /**
     * Overwrites the caller's object ID with sysObjectID.0 and does not release the target.
     */
    public String checkSnmpCredential(SnmpTarget snmpTarget)
    {
        snmpTarget.setObjectID(SYSOBJECTID);
        final String sysOID = snmpTarget.snmpGet();

        if (snmpTarget.getErrorCode() == -1)
        {
            if (sysOID == null)
            {
                return null;
            }
        }
        return sysOID;
    }
    
    /**
     * sysOID must be non-null. For example, ".1.3.6.1.4.1.311.1.1.3.1.2" matches the first prefix
     * and goes to getWindowsVersion with sysDescr. Any other OID is first replaced by the nearest
     * OID the filter list knows and then resolved with the target, so sysDescr is used only on the
     * first path.
     */
    public String getDeviceType(String sysOID, final String sysDescr, final SnmpTarget snmpTarget)
    {
        if (sysOID.startsWith(".1.3.6.1.4.1.311.1.1.3.") || (sysOID.equals(".1.3.6.1.4.1.8072.3.2.13")))
        {
        	 return fFilterList.getWindowsVersion(sysOID, sysDescr);
        }
        sysOID = fFilterList.getNearestOID(sysOID);
        final String deviceType = fFilterList.getDeviceType(sysOID, snmpTarget);
        return deviceType;
    }
    
    public String getDeviceType(String sysOID, final String sysDescr, SnmpDevice snmpDevice){

        // The target built here is released before this method returns.
        SnmpTarget snmpTarget = getSnmpTarget(snmpDevice);
        try
        {
            final String deviceType = getDeviceType(sysOID, sysDescr, snmpTarget);
            return deviceType;
        }
        finally
        {
            snmpTarget.releaseResources();
        }
    }
    
}
