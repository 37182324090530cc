/*
 * Works out whether this server runs as a probe or a central server from the "serverRole"
 * interface property, sends failover and standby requests to the central server, and passes
 * standby details to a module listener. The static helpers build "key=value" parameter arrays and
 * send them through sendRequestToCentral, which tries the main central address first and its
 * standby address second. isStandbyProbeRunning and sendStandbyStatusToCentral read a single line
 * of the reply and turn any failure into false. The singleton is needed only for
 * sendStandbyDetails, the one instance method.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.admin.BEServerData;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OpManagerFailoverUtil {

    /**
     * Created lazily by getInstance and kept for the life of the class.
     */
    private static OpManagerFailoverUtil foutil = null;

    public static final int CHECK_HEARTBEAT = 1;
    public static final int COPY_FILE = 2;
    public static final int GET_FAILOVER = 3;
    public static final int REGISTER_STANDBY = 4;
    public static final int LIST_DIRECTORY = 5;
    public static final int UNREGISTER_STANDBY = 6;
    public static final int SHUTDOWN_PROCESS = 8;
    public static final int DOFAILOVER = 9;
    public static final int LICENSE_UPDATE_CHECK = 12;
    public static final int STANBY_UPDATE_IN_CENTRAL = 15;
    public static final int STANDBY_PROBE_STATUS = 17;
    public static final int WEBNMS_STARTED = 20;
    public static final int AUDIT_FOS = 22;
    public static final int FETCH_MAIL_SERVER = 23;
    public static final int GET_FOS_DETAILS = 24;
    public static final int CENTRAL_STANDBY_UPDATE_IN_PROBE = 25;
    public static final int DELETE_AND_ZIP_MLMODELS = 26;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized OpManagerFailoverUtil getInstance()
    {
       if(foutil == null)
       {
            foutil = new OpManagerFailoverUtil();
       }
       return(foutil);
    }
    private OpManagerFailoverUtil()
    {
    }

     /**
      * A probe role loads the named class by reflection, calls its initialize and then its
      * isFreshStart, and sets server role 2. A central role sets role 1 without loading anything.
      * Any other value leaves the role as it was and returns "false".
      */
     public static String initializeServerRoleClasses() {
        String serverRoleImplName =  NmsUtil.loadInterfacesList().getProperty("serverRole","");
        // Returned unchanged for central or unrecognised roles, since only the probe branch asks
        // the initializer.
        String isFreshStart = "false";
        if(serverRoleImplName.equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe"))
        {
            try
            {
                Class serverRoleClass          = Class.forName(serverRoleImplName);
                Class[] params                 = {};
                Object implInstance            = serverRoleClass.newInstance();
                // initialize runs before isFreshStart is read, so the fresh-start answer reflects
                // the initialized probe.
                Method initialize                     = serverRoleClass.getDeclaredMethod("initialize", params);
                initialize.invoke(implInstance, null);
                Method freshStart                     = serverRoleClass.getDeclaredMethod("isFreshStart", params);
                isFreshStart                        = (String)freshStart.invoke(implInstance, null);                 
            }catch(Exception e){
                e.printStackTrace();
                // Any reflective or initializer failure ends the JVM, so the role is never set for
                // a probe that failed to start.
                System.exit(0);
            }  
            NmsUtil.setServerRole(2);
        }
        else if(serverRoleImplName.equals("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral"))
        {    
          NmsUtil.setServerRole(1);  
        } 
        return isFreshStart;
    }
    
    /**
     * Applies the same property-to-role mapping as initializeServerRoleClasses but skips the probe
     * initializer, so it is suited to callers that need only the role number.
     */
    public static void setServerRole()
    {
        String serverRoleImplName =  NmsUtil.loadInterfacesList().getProperty("serverRole","");
        if(serverRoleImplName.equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe"))
        {
          NmsUtil.setServerRole(2);
        }
        else if(serverRoleImplName.equals("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral"))
        {
          NmsUtil.setServerRole(1);
        }
    }
    
    /**
     * Posts the parameters to the central server and returns its response stream. If that call
     * throws, the same parameters are sent once to the configured standby central. An exception
     * from the standby call reaches the caller, and null is returned when no standby is set.
     */
    public static InputStream sendRequestToCentral(String[] params) throws Exception{
        
            NOCServerCommAPI nocServer = NOCServerCommAPI.getInstance();
            BEFailOverManager beFailOverManager = BEFailOverManager.getInstance();
            // For example, "HTTP" or "http" gives a plain connection, while "https" or any other
            // value gives a secure one.
            boolean https = !nocServer.getNOCProtocol().equalsIgnoreCase("http");
            try{
                return beFailOverManager.sendRequestToRemoteWebServer(nocServer.getNOCServerName(),
                                                                    nocServer.getNOCServerPort() + "",
                                                                    params, "POST", https);
            }catch(Exception e){
                // The standby is used only when its name is both non-null and non-empty.
                if(nocServer.getStandByNOCServerName()!=null && !"".equals(nocServer.getStandByNOCServerName())){
                    return beFailOverManager.sendRequestToRemoteWebServer(nocServer.getStandByNOCServerName(),
                                                                          nocServer.getStandByNOCServerPort() + "",
                                                                          params, "POST", https);
                }
                else{
                    // Callers that wrap this in an InputStreamReader get a NullPointerException,
                    // which their own catch blocks turn into a false result.
                    return null;
                }
            
            
        }   
    }
    /**
     * Returns true only when the first reply line equals "running", ignoring case. Any other text,
     * a failed request or an empty reply returns false.
     */
    public static boolean isStandbyProbeRunning(String probeName, String serverRole)
    {
        boolean isRunning = true;
        BufferedReader in = null;
        try
        {
            String params[] = {"operation=standbyprobestatus", "probeName="+probeName, "serverRole="+serverRole};
            in = new BufferedReader(new InputStreamReader(OpManagerFailoverUtil.sendRequestToCentral(params)));
            String result = in.readLine();
            // readLine returns null on an empty stream, so this throws and the catch block reports
            // false.
            if(! (result.equalsIgnoreCase("running")))
            {
                isRunning = false;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            isRunning = false;
        }
        finally
        {
            // Errors on close are ignored because the result has already been decided.
            try
            {
                if(in != null)
                {
                    in.close();
                }
            }
            catch(Exception e)
            {
             //Skipping
            }
        }
        return isRunning;
    }
  
    /**
     * Reports this server's standby status, its role and its address details to central. Success
     * means only that the request and the first readLine did not throw; the reply text is not
     * checked.
     */
    public static boolean sendStandbyStatusToCentral(String status, BEServerData data, String serverRole)
    {
        boolean success = true;
        BufferedReader in = null;
        try
        {
            String[] params   = new String[7];
            params[0]   = "operation=standbyUpdateInCentral";
            params[1]   = "status="+status;
            // MSP editions that are not RMM send the region ID. Otherwise the CustomerName
            // property is sent when customer info exists, and an empty value when it does not.
            if (NmsUtil.isMSPEdition && !NmsUtil.isRMMEdition) {
                params[2] = "customerName=" +  NOCServerCommAPI.getInstance().getRegionID();
            } else if ((NOCServerCommAPI.getInstance().getCustomerInfo()) != null) {
                params[2] = "customerName=" +  NOCServerCommAPI.getInstance().getCustomerInfo().getProperty("CustomerName");
            } else {
                params[2] = "customerName=";
            }
            // When no role is given, it is derived: with ITOM failover enabled it comes from the
            // startup primary check, otherwise the presence of the primary-server properties file
            // marks this server as the standby.
            if(serverRole == null)
            {
                ITOMFosUtil itomFosUtil = ITOMFosUtil.getInstance();
                if (itomFosUtil.isMickeyFosEnabled()) {
                    serverRole =  !StartupHandlerUtil.getInstance().isPrimaryServer() ? "STANDBY" : "PRIMARY";
                } else {
                    File primaryConfFile = new File(FileConstants.PRIMARYSERVER_PROPERTIES);
                    serverRole   = primaryConfFile.exists()?"STANDBY":"PRIMARY";
                }
            }
            params[3]   = "serverRole="+serverRole;
            // A null data argument throws here and makes the method return false.
            params[4]   = "probeNATName="+data.getHostAddress();
            params[5]   = "probeNATPort="+data.getWebServerPort()+"";
            params[6]   = "probeNATProtocol="+data.getWebProtocol();
            in = new BufferedReader(new InputStreamReader(OpManagerFailoverUtil.sendRequestToCentral(params)));
            // The reply line is read only so that the exchange completes; its value is discarded.
            in.readLine();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            success = false;
        }
        finally
        {
            try
            {
                if(in != null)
                {
                    in.close();
                }
            }
            catch(Exception e)
            {
             //Skipping
            }
        }   
        return success;
    }
    
   /**
    * Builds a single-element XML request. "RemoveStandby" carries only the operation, plus the
    * batch start ID when this server is a probe (role 2). Any other operation carries the standby
    * host and port. The request is sent under "StandbyDetails" with code 225, and send failures
    * are printed, not rethrown.
    */
   public void sendStandbyDetails(String standbyHost, String standbyPort, String operation) {
        Element request;
        Document doc=XmlParseUtil.createNewDocument();
        request=doc.createElement("Element");
        // A null operation throws here, before the try block, so the exception reaches the caller.
        if(operation.equals("RemoveStandby"))
        {       
            request.setAttribute("Operation", operation);
            if(NmsUtil.getServerRole() == 2)
            {
                request.setAttribute("BatchID", NmsUtil.getBatch_StartID()+"");
            }    
        }
        else
        {
            request.setAttribute("Operation",operation);
            request.setAttribute("StandbyHost",standbyHost);
            request.setAttribute("StandbyPort",standbyPort);
        }
        doc.appendChild(request);
        DataObject sendDo=DataObjectUtil.getDataObject(request);
        try {
            GetModuleListener.getInstance().sendData("StandbyDetails", sendDo, 225, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
   
}
