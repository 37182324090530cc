/*
 * Publishes WMI data fetching as an RMI service. The engine forwards both query methods to a
 * WMIDataFetcher it creates. main exports the engine and binds it in the RMI registry under the
 * host's name, so remote callers can run WMI queries on this machine.
 */
package com.adventnet.me.opmanager.wmi;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

public class WMIDataFetcherEngine implements WMIDataFetcherInterface {
    WMIDataFetcher df;

    public WMIDataFetcherEngine()
    throws RemoteException{
        // Creating the fetcher triggers the native library load before the engine is exported.
        df = new WMIDataFetcher();
        System.out.println("Starting WMIDataFetcherEngine...");
    }

    public DefaultTableModel getWMIDataAsTableModel(Properties dataFetchProps)
        throws WMIDataException{
        return df.getWMIDataAsTableModel(dataFetchProps);
    }

    public DefaultTableModel getWMIDataAsTableModel(String mcName, String uName, String password,
                                                    String nameSpace, String query) throws WMIDataException {
        return df.getWMIDataAsTableModel(mcName, uName, password, nameSpace, query);
    }


    public static void main(String args[]) {

        try {
            String hostName = InetAddress.getLocalHost().getHostName();
            String fileURL = "file:/" + new File(PureUtils.rootDir + "classes\\OpManagerServerClasses.jar").getAbsolutePath();
            String policyFileName = PureUtils.rootDir + "conf/remotewmi.policy";
            // The first argument replaces the local host name in the binding name and, if not
            // already set, in java.rmi.server.hostname.
            if (args.length > 0) {
                hostName = args[0];
            }
            // Each RMI property is set only when absent, so values passed with -D on the command
            // line win.
            if (System.getProperty("java.security.policy") == null) {
                System.setProperty("java.security.policy", policyFileName);
            }

            if (System.getProperty("java.rmi.server.codebase") == null) {
                System.setProperty("java.rmi.server.codebase", fileURL);
            } 

            if (System.getProperty("java.rmi.server.hostname") == null) {
                System.setProperty("java.rmi.server.hostname", hostName);
            } 

            String name = "//" + hostName + "/WMIDataFetcherInterface";
            if (System.getSecurityManager() == null)
                System.setSecurityManager(new RMISecurityManager());
            WMIDataFetcherInterface engine = new WMIDataFetcherEngine();
            // Port 0 exports on an anonymous port. rebind replaces any existing binding of the
            // same name in the registry at hostName on the default port, which must already be
            // running.
            Naming.rebind(name, UnicastRemoteObject.exportObject(engine, 0));
            System.out.println("WMIDataFetcherEngine bound.");
        }
        catch (Exception e) {
            System.err.println("WMIDataFetcherEngine exception: " +
                                e.getMessage());
            e.printStackTrace();
            // Not bound: the audit threads that the fetcher starts would keep the JVM up.
            System.exit(1);
        }
    }
}
