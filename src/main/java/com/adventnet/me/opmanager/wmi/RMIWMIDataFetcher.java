/*
 * Publishes WMIDataFetcher over RMI, with each remote method passing its arguments straight to one
 * WMIDataFetcher field. main sets the RMI host name to the local host and picks the security
 * policy: the argument when exactly one is given, otherwise the default file. It uses the second
 * argument as codebase when two are given, otherwise lib/, installs an RMISecurityManager if none
 * is set, and rebinds under //host/WMIDataFetcherInterface, replacing any earlier binding.
 */
package com.adventnet.me.opmanager.wmi;

import java.io.File;
import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

public class RMIWMIDataFetcher extends UnicastRemoteObject implements WMIDataFetcherInterface
{
	/**
	 * All remote callers share this one fetcher, and this class adds no locking around it.
	 */
	WMIDataFetcher df = new WMIDataFetcher();
	public RMIWMIDataFetcher() throws RemoteException 
	{
		System.out.println("Starting RMIWMIDataFetcher...");
	}
	public DefaultTableModel getWMIDataAsTableModel(Properties dataFetchProps) throws WMIDataException
	{
		System.out.println("RMIWMIDataFetcher getWMIData");
		return df.getWMIDataAsTableModel(dataFetchProps);
	}
	public DefaultTableModel getWMIDataAsTableModel(String mcName, String uName, String password,String nameSpace,String query) throws WMIDataException
	{
		return df.getWMIDataAsTableModel(mcName,uName,password,nameSpace,query);
	}
    public static void main(String args[]) 
	{
		try 
		{
			String localHostName = InetAddress.getLocalHost().getHostName();
			System.setProperty("java.rmi.server.hostname", localHostName);
                        if(args.length == 1) {
                            System.setProperty("java.security.policy", args[0]);
                        } else 
                        {
                            System.setProperty("java.security.policy",
                            "conf/exchange_monitoring.policy");
                        }
			if (args.length == 2) 
			{
			    System.setProperty("java.rmi.server.codebase", new File(args[1]).toURL().toString());
			}
                        else 
                        {
			    System.setProperty("java.rmi.server.codebase", new File("lib/").toURL().toString());
			}
			if (System.getSecurityManager() == null) System.setSecurityManager(new RMISecurityManager());    
			String name = "//"+localHostName+"/WMIDataFetcherInterface";
			WMIDataFetcherInterface engine = new RMIWMIDataFetcher();
			// Naming.rebind with no port in the name uses the RMI registry on the default port of
			// this host; if no registry is reachable, the exception leads to exit.
			Naming.rebind(name, engine);
			System.out.println("RMIWMIDataFetcher bound in " + name);
		} catch (Exception e) 
                {
			System.err.println("RMIWMIDataFetcher exception: "
			+ e.getMessage());
			e.printStackTrace();
			// Not bound: the audit threads that the fetcher starts would keep the JVM up.
			System.exit(1);
		}
    }
}
