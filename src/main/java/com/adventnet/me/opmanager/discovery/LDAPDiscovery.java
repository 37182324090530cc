/*
 * Decides whether a target runs an LDAP service by reading the address, port and LDAP options from
 * the discovery info and running an LDAPConnection attempt on a separate thread. The thread lets
 * the wait be limited by a timeout given in seconds. The options are stored in instance fields
 * before the thread starts, and the inner thread reads them from there. On success, the port that
 * answered is written back into the discovery info.
 */
package com.adventnet.me.opmanager.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.discovery.server.ResourceTypeIfc;
import com.adventnet.nms.applnfw.discovery.server.model.DiscoveryInfo;

import java.util.Properties;

public class LDAPDiscovery implements ResourceTypeIfc
{
    String target = "";
    int portNo = -1;
    String portList;
    int tout = -1;
    String authenticationMethod=null;
    String password=null;
    String searchBase = null;
    
    /**
     * Keeps its outcome in result, which stays false unless the connection attempt returns true;
     * checkResourceType reads it after the join.
     */
    class DiscoveryThread extends Thread 
    {
        boolean result = false;
        @Override
        public void run() 
        {
            long startTime = System.currentTimeMillis();
            try 
            {
                LDAPConnection connection = new LDAPConnection();
                result = connection.openConnection(LDAPDiscovery.this.target, portNo, searchBase, authenticationMethod, password);
            } 
            catch(Exception e) 
            {
                result = false;
            }
        }
    }
    
    @Override
    public boolean checkResourceType(DiscoveryInfo discInfo, int timeout)
    {
        boolean discoveredOrNot = false;
        
        target = discInfo.getTargetAddress();
        portNo = discInfo.getPortNo();
        
        Properties discProps = discInfo.getProperties();
        // Mask the password before the properties are logged
        Properties loggedProps = discProps;
        if(discProps != null && discProps.containsKey("password")){
            loggedProps = (Properties) discProps.clone();
            loggedProps.setProperty("password", "****");
        }
        OpManagerLogger.printLog(4, "Disc Props For LDAP"+ loggedProps);
        
        // A port of 0 on the discovery info falls back to the number property, parsed as an
        // integer.
        if(portNo==0){
            portNo = Integer.parseInt(discProps.getProperty("number"));
        }
        searchBase = discProps.getProperty("searchBase");
        authenticationMethod = discProps.getProperty("authenticationMethod");
        password = discProps.getProperty("password");

        
        // The fields above must be set before start(), because the thread reads them when it runs.
        DiscoveryThread thread = new DiscoveryThread();
        tout = timeout*1000;
        thread.start();
        long time = System.currentTimeMillis();
        try 
        {
            // Waits at most timeout seconds plus one nanosecond; a timeout of 5 means 5000 ms,
            // after which the thread may still be running.
            thread.join(timeout*1000, 1);
        } 
        catch(Exception e) {}
        if(thread.isAlive() || (System.currentTimeMillis()-time) > (timeout*1000)) 
        {
            try 
            {
                // Interrupting does not wait for the thread to finish, so it may still be alive at
                // the check below.
                if(thread.isAlive()) 
                {
                    thread.interrupt();
                }
            } 
            catch(Exception e) 
            {
                System.err.println("LDAPDISC Exception in thread closing for "+ discInfo.getTargetAddress()+ ":" + e);
            }
        }
        if(thread.isAlive()) 
        {
            System.err.println("LDAP DISC QUITTING:"+discInfo.getTargetAddress());
        }
        // If the thread has not finished, result is still its initial false, so a server that
        // answers too slowly counts as not discovered.
        if(thread.result) 
        {
            discoveredOrNot = true;
            discInfo.setPortNo(portNo);
        }
        thread = null;
        return discoveredOrNot;
    }

    // Main method
    public static void main(String[] args) 
    {
        // The tool's results are logged at level 4, which the server's logging settings leave out;
        // this tool's own JVM shows them.
        OpManagerLogger.OpManagerOutLogger.setLevel(4);
        if ( args.length < 3 ) 
        {
            OpManagerLogger.printLog(4, "Usage: java class <targetAddress> <portNo> <timeout>");
            return;
        }

        LDAPDiscovery ldapDisc = new LDAPDiscovery();
        DiscoveryInfo d = new DiscoveryInfo();
        d.setTargetAddress(args[0]);
        d.setPortNo(Integer.parseInt(args[1]));

        // The third argument is the timeout in seconds, which checkResourceType multiplies by 1000
        // for the join.
        boolean result = ldapDisc.checkResourceType(d, Integer.parseInt(args[2]));
        OpManagerLogger.printLog(4,"RESULT ="+result);
               
    }
}
