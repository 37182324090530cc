/*
 * Watches the topology database once an hour for a device that has at least one credential mapped
 * and, when it finds one, stops watching and reports a true flag to the central server. The class
 * is a singleton that subscribes to module 25 notifications with NOCServerCommAPI when first
 * built; shutDown unsubscribes and drops the instance so the next getInstance subscribes again.
 * startDeviceScheduler must be called for any checking to happen, and the check stops its own
 * executor on first success, so the flag is sent once per start.
 */
package com.adventnet.me.opmanager.server.scheduler;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MSPDeviceScheduler implements ModuleListener {

    private static MSPDeviceScheduler deviceScheduler = null;
    private static ScheduledExecutorService deviceScheduleExecutor = null;
    private static boolean isRegistered = false;

    private MSPDeviceScheduler() {
        this.registerNotification();
    }

    /**
     * Synchronized so concurrent first calls build and register only one instance.
     */
    public synchronized static MSPDeviceScheduler getInstance() {
        if (deviceScheduler == null) {
            deviceScheduler = new MSPDeviceScheduler();
        }
        return deviceScheduler;
    }

    private void registerNotification()
    {
        if (!isRegistered)
        {
            try
            {
                NOCServerCommAPI.getInstance().registerForNotification(25, this);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setRequest(DataObject dataObject)
    {
    }

    @Override
    public int getModuleID()
    {
        return 25;
    }

    @Override
    public void shutDown()
    {
        SPPNOCHandler.getInstance().deRegister(25);
        isRegistered = false;
        deviceScheduler = null;
    }


    public void startDeviceScheduler()
    {
        Runnable task = new Runnable(){
            @Override
            public void run()
            {
                checkDevicewithCredential();
            }
        };
        deviceScheduleExecutor = Executors.newSingleThreadScheduledExecutor();
        // First run is immediate, then one every 3600 seconds on the single scheduler thread.
        deviceScheduleExecutor.scheduleAtFixedRate(task, 0, TimeUnit.HOURS.toSeconds(1), TimeUnit.SECONDS);
    }

    public void shutdownDeviceScheduler()
    {
        if (deviceScheduleExecutor != null)
        {
            // Lets a run already in progress finish but starts no new ones; calling it before any
            // start does nothing.
            deviceScheduleExecutor.shutdown();
        }
    }

    private void checkDevicewithCredential()
    {
        boolean result = isDevicewithCredentialAvailable();
        if (result)
        {
            // Stopping before sending ensures the flag is reported for one found device and the
            // hourly check does not repeat.
            shutdownDeviceScheduler();
            sendDataToCentral();
        }
    }

    private boolean isDevicewithCredentialAvailable()
    {
    	// Unions devices having SNMP, CLI, WMI, VI or UCS credentials; UNION drops duplicate rows,
    	// so a device with the same name, address and credential appears once, then the names are
    	// counted.
    	String query = "select count(name) from "
				+ "((select topo.name, topo.ipaddress, cred.credentialname,cred.type from topoobject topo inner join managedobject mo on mo.name=topo.name inner join SnmpCredentialMap snmp on snmp.moid = mo.moid inner join CredentialManager cred on cred.CREDENTIALID=snmp.CREDENTIALID) "
				+ "union (select topo.name, topo.ipaddress, cred.credentialname,cred.type from topoobject topo inner join managedobject mo on mo.name=topo.name inner join CLICredentialMap cli on cli.moid = mo.moid inner join CredentialManager cred on cred.CREDENTIALID=cli.CREDENTIALID) "
				+ "union (select topo.name, topo.ipaddress, cred.credentialname,cred.type from topoobject topo inner join managedobject mo on mo.name=topo.name inner join WmiCredentialMap wmi on wmi.moid = mo.moid inner join CredentialManager cred on cred.CREDENTIALID=wmi.CREDENTIALID) "
				+ "union (select topo.name, topo.ipaddress, cred.credentialname,cred.type from topoobject topo inner join managedobject mo on mo.name=topo.name inner join VICredentialMap vm on vm.moid = mo.moid inner join CredentialManager cred on cred.CREDENTIALID=vm.CREDENTIALID) "
				+ "union (select topo.name, topo.ipaddress, cred.credentialname,cred.type from topoobject topo inner join managedobject mo on mo.name=topo.name inner join UCSCredentialMap ucs on ucs.moid = mo.moid inner join CredentialManager cred on cred.CREDENTIALID=ucs.CRED_ID))"
				+ " as CredentialVsDevices";
        // The statement is taken from the relapi pool by id and handed back in the finally block
        // even when the query fails.
        int count = NmsUtil.relapi.getPreparedStatementID(query);
        PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(count);
        ResultSet rs = null;
        int devices = 0;
        try
        {
            PreparedStatement prepareStmt = psw.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(prepareStmt);
            while (rs.next())
            {
                // The count query yields a single row; the loop keeps its value.
                devices = rs.getInt(1);
            }
            if (devices > 0)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            NmsUtil.relapi.returnPreparedStatement(psw);
        }
        // Any query error also lands here, so a failed check is treated as no device found and
        // retried next hour.
        return false;
    }

    private void sendDataToCentral()
    {
        Properties props = new Properties();
        props.setProperty("isDevicewithCredentialAvailable", "true");
        com.me.opmanager.extranet.remote.communication.fw.DataObject sendDo = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
        sendDo.setUserProperties(props);
        // Sent on module 25, the same id this instance registers and deregisters with.
        NOCServerCommAPI.getInstance().sendData(sendDo, 25, 0);
    }
}
