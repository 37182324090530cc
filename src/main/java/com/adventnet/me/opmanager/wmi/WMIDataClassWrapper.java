package com.adventnet.me.opmanager.wmi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

/**
 * Command-line tool that runs one WMI query through the native class and prints the rows and
 * column names.
 */
public class WMIDataClassWrapper
{
    public static void main(String[] args)
    {
        System.out.println("Starting Java Program");
        // All eight arguments are required. A wrong count prints the usage text and exits with
        // status 0.
        if(args.length != 8)
        {
            System.out.println("Usage : "+
                "WMIDataClassWrapper <m/c name> <domain> <username> <password> <namespace> <tablename> <criteria> <columns>");
            System.exit(0);
        }
        String machine = args[0];
        String domain = args[1];
        String user = args[2];
        String password = args[3];
        String namespace = args[4];
        String tablename = args[5];
        String criteria = args[6];
        String columns = args[7];
        Properties dataFetchProps = new Properties();
        dataFetchProps.setProperty("REMOTE_MACHINE_NAME", machine);
        dataFetchProps.setProperty("USER_NAME", user);
        dataFetchProps.setProperty("PASSWORD", password);
        dataFetchProps.setProperty("NAME_SPACE", namespace);
        dataFetchProps.setProperty("TABLE_NAME", tablename);
        dataFetchProps.setProperty("DOMAIN", domain);
        dataFetchProps.setProperty("CRITERIA", criteria);
        ArrayList al = new ArrayList();
        // The columns argument is kept as a single element, so "Name,Caption" goes into the SELECT
        // list unchanged.
        al.add(columns);
        dataFetchProps.put("COLUMNS", al);

        // Keep the password out of the console output
        Properties printableProps = (Properties) dataFetchProps.clone();
        printableProps.setProperty("PASSWORD", "******");
        System.out.println("dataFetchProps here " + printableProps);
        long startTime = 0;
        long endTime = 0;
        startTime = System.currentTimeMillis();
        System.out.println("Start time "+ startTime);
        DefaultTableModel dtm = getWMIDataAsProps(dataFetchProps);
        endTime = System.currentTimeMillis();
        System.out.println("End time time "+ endTime);
        System.out.println(" time difference "+ (endTime - startTime));
        // No data (no WMI library here): the audit threads that WMIDataClass starts would keep the JVM up.
        if(dtm == null)
        {
            System.exit(1);
        }
        System.out.println("Data Vector : "+dtm.getDataVector());
        int ci = dtm.getColumnCount();
        for(int i=0 ; i<ci ; i++)
        {
            System.out.println("Column : "+(i+1)+" "+dtm.getColumnName(i));
        }
    }

    /**
     * For example, ["Name","Caption"] gives "Name,Caption". A null or empty list gives "*".
     */
    private static String getColumnsAsCommaSeparated(ArrayList selColList) {
        
        String selColStr = "";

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
     * The WMI data returned is returned as DefaultTableModel (Similar to database table manipulation). 
     * <br>
     * The columns of interest should be passed in 'COLUMNS' of type <code>ArrayList</code>. If null, all the 
     * columns present in the table are returned.<br>
     * The table from which the records are retrieved is passed with the property 'TABLE_NAME'. If null, no data
     * will be returned. <br>
     * The property 'CRITERIA' is the where clause expressed as sql.<br>
     * It returns null if the table is not passed or the query fails.
     */
    private static DefaultTableModel getWMIDataAsProps(Properties dataFetchProps) {
        long osStartTime = 0;
        // If not passed then query is run on localhost
        String mcName = dataFetchProps.getProperty("REMOTE_MACHINE_NAME", "localhost");
        boolean isLocalHost = mcName.equals("localhost");
        // These defaults are the four-character string "null", not a null reference.
        String userName = dataFetchProps.getProperty("USER_NAME", "null");
        String password = dataFetchProps.getProperty("PASSWORD", "null");
        String domain = dataFetchProps.getProperty("DOMAIN");
        ArrayList selColList = (ArrayList)dataFetchProps.get("COLUMNS");
        String namespace = dataFetchProps.getProperty("NAME_SPACE", "ROOT\\CIMV2");
        String tableName = dataFetchProps.getProperty("TABLE_NAME");
        String criteria = dataFetchProps.getProperty("CRITERIA", "");
        String query = null;
        if (tableName == null) {
            return null;
        }
        // For example, table Win32_Service with criteria "Name='x'" and no columns gives "SELECT *
        // FROM Win32_Service WHERE Name='x'". Empty criteria leaves a trailing space.
        if (!criteria.trim().equals("")) {
            criteria = "WHERE " + criteria;
        }
        try { 
            query = "SELECT " + getColumnsAsCommaSeparated(selColList) +
                                                 " FROM "+tableName + " " + criteria;
            System.out.println("wmi query\n"+query);
            try {
                    WMIDataClass dataClassObject = WMIDataClass.getInstance();
                    return dataClassObject.getWMIDataAsDefaultTableModel(mcName, domain,
                                                                    userName, password, namespace, query, isLocalHost);
            } catch (Exception | UnsatisfiedLinkError e) {
            	System.out.println("*** Object Creation Exception ***");
            	return null;
            }
            
        }catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
}
