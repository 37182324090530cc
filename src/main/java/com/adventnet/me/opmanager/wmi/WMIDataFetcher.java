/*
 * Fetches WMI data through the native library, either from a property bag that describes the
 * table, columns and filter, or from a ready query string. Both paths end in the six-argument
 * getWMIDataAsTableModel. It counts the poll, refuses to run when the library is not loaded,
 * splits the credentials, detects whether the target is the local host and calls WMIDataClass. A
 * non-empty task switches to the delayed PollStatsRecord path. Native errors get a readable
 * message from their error code and are rethrown, and the class doubles as the RMI engine's
 * backend and a command-line test tool.
 */
package com.adventnet.me.opmanager.wmi;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.audit.PollingStatsUtil;
import com.adventnet.me.opmanager.server.hostresource.WMIProvider;
import com.adventnet.me.opmanager.server.hostresource.WMIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

public class WMIDataFetcher implements WMIDataFetcherInterface {

    private String wmiScriptExecuter;
    private String wmiDataFetcherScript;
    /**
     * Building the WMIDataClass singleton here runs its checksum check and library load once,
     * before the first query.
     */
    public WMIDataFetcher() {
    	System.out.println("Using Native(JNI) libraries to fetch WMI data.");
        WMIDataClass.getInstance();
    }
    
    
    /**
     * Builds "SELECT <columns> FROM <table> [WHERE <criteria>]". For COLUMNS [Name, Size],
     * TABLE_NAME Win32_LogicalDisk and CRITERIA DriveType=3, the query is "SELECT Name,Size FROM
     * Win32_LogicalDisk WHERE DriveType=3". A missing TABLE_NAME returns null without querying.
     */
    public DefaultTableModel getWMIDataAsTableModel(Properties dataFetchProps) throws
    WMIDataException
    {
        
        // If not passed then query is run on localhost
        String mcName = dataFetchProps.getProperty("REMOTE_MACHINE_NAME", "localhost");
        String userName = dataFetchProps.getProperty("USER_NAME", "");
        String password = dataFetchProps.getProperty("PASSWORD", "");
        ArrayList selColList = (ArrayList)dataFetchProps.get("COLUMNS");
        String nameSpace = dataFetchProps.getProperty("NAME_SPACE", "ROOT\\CIMV2");
        String tableName = dataFetchProps.getProperty("TABLE_NAME");
        String criteria = dataFetchProps.getProperty("CRITERIA", "");
        // TEST_COL becomes the task; a non-empty value makes the call return the PollStatsRecord
        // data instead of querying the machine.
        String colTask = dataFetchProps.getProperty("TEST_COL", "");
        if (tableName == null) {
            return null;
        }
        if (!criteria.trim().equals("")) {
            criteria = "WHERE " + criteria;
        }
        
        // Empty criteria leaves a trailing space after the table name.
        String query = "SELECT " + getColumnsAsCommaSeparated(selColList) + " FROM " + tableName + " " + criteria;

        DefaultTableModel dtm = getWMIDataAsTableModel(mcName, userName, password, nameSpace, query,colTask);
        userName = null;
        password = null;
        return dtm;
    }
    
    
    public DefaultTableModel getWMIDataAsTableModel(String mcName, String uName, String password,
                                                        String nameSpace, String query) throws
    WMIDataException
    {
        // A null task always takes the live native query path.
        DefaultTableModel dtm = getWMIDataAsTableModel(mcName, uName, password, nameSpace, query,null);
        uName = null;
        password = null;
        return dtm;
    }
    
    
    public DefaultTableModel getWMIDataAsTableModel(String mcName, String uName, String password,
                                                        String nameSpace, String query, String task) throws
    WMIDataException
    {
    	// Counted before the library check, so calls rejected below still raise the audit's poll
    	// count.
    	DataCollectionAudit.getInstance().incrementWmiPollCount();   
        String errCode=null;
        String errMsg=null;
        if(!WMIUtil.getInstance().isWMIDatadllLoaded()){
            throw new WMIDataException("WMIData dll is not loaded");
        }
        // Indexes 0, 1 and 2 are passed to WMIDataClass as the domain, user and password.
        String[] arr=WMIDataFetcherUtil.getDomainUsernPwd(uName,password);   
        DefaultTableModel defaultTableModel=null;
        try {
            WindowsScriptExecuter wse = new WindowsScriptExecuter();
            boolean isLocalHost = wse.isResourceLocalHost(mcName);           
		    if (WMIProvider.isWMIDebug()) {
			OpManagerLogger.WMI_JNI.log("Query  :: Hostname__Query ="+mcName + "__" + query +
                            ", UserName="+uName+", NameSpace="+nameSpace+", isLocalHost == "+isLocalHost, 3);
		    }
            
		    String wmiRespDelay = PollingStatsUtil.getInstance().getProperty("WMIRESP_DELAY");
            // The value is read as milliseconds because it feeds Thread.sleep, and it is used only
            // on the task path. A non-numeric value throws NumberFormatException, which the catch
            // below does not handle.
            long wmiDelay = (wmiRespDelay!=null && wmiRespDelay.length()> 0)? Long.parseLong(wmiRespDelay):2000;   //default delay is 2000ms
							
            // The task path sleeps and then returns stored data; otherwise the native library
            // queries mcName.
            if(task != null && !"".equals(task)){
            	defaultTableModel=WMIDataClass.getInstance().getWMIDataAsDefaultTableModel(mcName, arr[0], arr[1], arr[2], nameSpace, query,isLocalHost,task,wmiDelay);
            }else{
                defaultTableModel=WMIDataClass.getInstance().getWMIDataAsDefaultTableModel(mcName, arr[0], arr[1], arr[2], nameSpace, query,isLocalHost);
            }
            // Drops this method's own references to the credentials; the caller's strings are
            // untouched.
            uName = null;
            password = null;
            arr[0]=null;
            arr[1]=null;
            arr[2]=null;
            
		    if (WMIProvider.isWMIDebug()) {
			OpManagerLogger.WMI_JNI.log("Output :: Hostname__Query ="+mcName + "__" + query +
							", Response :  "+ defaultTableModel.getDataVector(), 3);
		    }
            return defaultTableModel;
        }
            
        catch (WMIDataException wde)
        {
            errCode = wde.getErrorCode();
            errMsg = wde.getMessage();
            // The message is replaced only when the exception carries a code and
            // WMIDataFetcherUtil has a message for it; the same exception is then rethrown to the
            // caller.
            if (errCode != null) {
                errMsg = WMIDataFetcherUtil.getErrorMsgForErrorCode(errCode);
                if (errMsg != null) {
                    wde.setMessage(errMsg);
                }
            }
            
            System.err.println(errCode + " - " + wde.getMessage() + 
                        ": While getting WMI data from " + mcName + " for " + query);
        	
            if (WMIProvider.isWMIDebug()) {
        	OpManagerLogger.WMI_JNI.log("Error  :: Hostname__Query ="+mcName + "__" + query +
        					", Error Code : "+ errCode+" - "+wde.getMessage(), 3);
            }
        	
            throw wde;
        } 
 }
    
    
    
    /**
     * Joins the list with commas, so [Name, Size] gives "Name,Size". A null or empty list gives
     * "*" to select every property.
     */
    public  String getColumnsAsCommaSeparated(ArrayList selColList) {
        
        String selColStr="";
        
        if ((selColList == null) || (selColList.size() == 0) ) {
            selColStr = "*";
        }
        else
        {
            String sep = "";
            for(Iterator ite = selColList.iterator(); ite.hasNext();) 
            {
                selColStr = selColStr + sep + ite.next();
                sep = ",";
            }
        }
        
        return selColStr;
    }
    
    
    /**
     * Arguments are machine, user, password, namespace, table and criteria, then any number of
     * columns. With fewer than six, the index error is caught and printed.
     */
    public static void main(String[] args)
    {
        try
        {
            WMIDataFetcher df = new WMIDataFetcher();
            
            Properties dataFetchProps = new Properties();
            dataFetchProps.setProperty("REMOTE_MACHINE_NAME", args[0]);
            dataFetchProps.setProperty("USER_NAME", args[1]);
            dataFetchProps.setProperty("PASSWORD", args[2]);
            dataFetchProps.setProperty("NAME_SPACE", args[3]);
            dataFetchProps.setProperty("TABLE_NAME", args[4]);
            dataFetchProps.setProperty("CRITERIA", args[5]);
            ArrayList al = new ArrayList();
            for(int i=6;i<args.length;i++)
            {
                al.add(args[i]);
            }
            dataFetchProps.put("COLUMNS", al);
            // Keep the password out of the console output
            Properties printableProps = (Properties) dataFetchProps.clone();
            printableProps.setProperty("PASSWORD", "******");
            System.out.println("dataFetchProps here " + printableProps);
            DefaultTableModel wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);
            System.out.println(" wmiOpTableModel "+ wmiOpTableModel.getDataVector());

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // The audit threads that the fetcher starts would keep the tool's JVM up.
        System.exit(0);
    }
    
}
