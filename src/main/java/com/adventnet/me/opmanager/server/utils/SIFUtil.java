/*
 * Gathers configuration files, logs, database logs and diagnostic text files into a support folder
 * under the install root. It zips that folder into a timestamped archive, records the archive's
 * checksum in the whitelist table, deletes most staged copies and returns a download path.
 * createSupportZip drives the run through the copy helpers, the recursive zipper and the cleanup
 * helper, and it reads dbType, which it or initRelationalAPI must set first. Other helpers format
 * query results, scheduler counts and health data as padded text lines, which checkAndWrite
 * appends to a file in batches. UploadSIF posts an archive from the support folder to a remote
 * service as a multipart form.
 */
package com.adventnet.me.opmanager.server.utils;

import HTTPClient.HTTPResponse;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.reports.ServerHealthReport;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.SupportAnalysisUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.server.whitelist.dao.WhitelistDao;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.calvodex.opmanager.server.util.DBQueryUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SIFUtil {

    /**
     * Batch size for checkAndWrite: a buffered line list is written out only once it holds at
     * least this many lines, and smaller lists stay with the caller.
     */
    static final int MAXSIZE = 1000;
    
    /**
     * Database name shared across calls. createSupportZip compares it with "POSTGRESQL" and
     * "MSSQL" to decide whether to copy PostgreSQL logs and how to cut the database name out of
     * the JDBC URL.
     */
    static String dbType;
    
    /**
     * Ends with a separator, which zipRecursively relies on when it cuts entry names with
     * home.length()-1.
     */
    private static String am_home = PureUtils.rootDir + File.separator;
    /**
     * Staging folder that the whole support archive is built from. zipRecursively recognises its
     * top level by comparing its directory argument with this exact string.
     */
    private static String supportDirectory = am_home + "support" + File.separator;
    
    /**
     * When false, files are still staged and a link is still returned, but no archive is built,
     * nothing is whitelisted and the staged copies are kept.
     */
    private static boolean createZip = true;
    
    private static ExecutorService executor = Executors.newFixedThreadPool(3);
    
    /**
     * Synchronized on the class so that two requests never stage into or delete from the shared
     * support folder at once. On success it returns "/support/" plus the given name without the
     * ".zip" that the archive gets. If any exception reaches the outer catch, it returns null.
     * Copy failures inside the inner try blocks are only logged and do not change the result.
     */
    public synchronized static String createSupportZip(String messageToSupport,String fileName) throws Exception{        
        String downLoadLink="/support/";
        // Each name is looked up in CONF_DIR and copied into support/conf only if it exists, so a
        // missing file is skipped without an error.
        String[] confFileList = {"alert.filters", "clientparameters.conf", "database_params.conf","data-dictionary.xml",   
        		"DataManagement.xml", "driverURLs.properties", "maps.conf", "NmsProcessesBE.conf", 
        		"OIDType.data", "opmanager_categoryInfo.xml", "opmanager_diagnostics.xml","opmanager_snapshot_dial.xml",
        		"opmanager_snapshotInfo.xml", "Ping.properties", "Polling.conf", "Ports.properties", "securitydbData.xml",
        		"seed.file", "serverparameters.conf", "SMSServer.conf", "Threshold.conf", "ups_monitors.xml",
        		"opmanager_graphInfo.xml","threads.conf","discovery.properties","FailOver.xml","NOCServerDetails.xml",
        		"ZohoCreator.properties"};
        
        // The wrapper files are looked up in CONF_ACTUALDIR rather than CONF_DIR, and they land in
        // the same support/conf folder.
        String[] wrapperConfFileList = {"wrapper.conf", "wrapper_linux.conf","framework_wrapper.conf", 
        		"framework_wrapper_linux.conf","itom_wrapper.conf", "itom_wrapper_linux.conf"};
        
        // dbType must be set before the equals calls further down. initRelationalAPI sets it while
        // it builds the shared API, and otherwise it is read from the running server.
        if(com.adventnet.nms.util.NmsUtil.relapi == null){
        	initRelationalAPI();
        }else{
            dbType = com.adventnet.nms.util.PureServerUtils.getDatabaseName();                   
        }
        
        // Built before staging starts. During zipping, other .zip files at the top of the support
        // folder are skipped, but a file named SupportAnalysis.zip is kept.
        SupportAnalysisUtil.getInstance().createZipOfSupportAnalysis(false);
        
        try{
            // Holds the copied logs and the restore logs, and it is deleted again after zipping.
            String DbInfoDirectory =  supportDirectory + "logs" ;
            File dirTemp = new File(DbInfoDirectory);
            dirTemp.mkdirs();
            
            String debug = supportDirectory + "debug";
            File debugF = new File(debug);
            debugF.mkdirs();
            
            String confDebug = supportDirectory + "conf";
            File confDebugF = new File(confDebug);
            confDebugF.mkdirs();
            
            for (int i = 0; i < confFileList.length; i++) {
            	if(new File(com.adventnet.nms.util.FileConstants.CONF_DIR+confFileList[i]).exists()){
            		copyFile(new File(com.adventnet.nms.util.FileConstants.CONF_DIR+confFileList[i]), confDebugF);
            	}
			}
            
            for (int i = 0; i < wrapperConfFileList.length; i++) {
            	if(new File(com.adventnet.nms.util.FileConstants.CONF_ACTUALDIR+wrapperConfFileList[i]).exists()){
            		copyFile(new File(com.adventnet.nms.util.FileConstants.CONF_ACTUALDIR+wrapperConfFileList[i]), confDebugF);
            	}
			}
            
            // Target for the admin user's Tree.xml, and removed with the rest of support/users
            // after zipping.
            String usersDebug = supportDirectory + "users" + File.separator + "admin";
            File usersDebugF = new File(usersDebug);
            usersDebugF.mkdirs();
            
            // Each category of copies has its own try block, so a failure in one is logged and the
            // run continues with the next.
            try{
                String copyLog = DbInfoDirectory;
                File logFile = new File(am_home + "logs");
                // Total byte count of the logs tree, all subfolders included, which selects the
                // full or the limited copy below.
                long size =  org.apache.commons.io.FileUtils.sizeOfDirectory(logFile);
                OpManagerLogger.printLog(1, "Size of the file --" + size);
                String excludeExtn = ".lck";
                // Up to 50 MB the whole logs directory is copied, otherwise only a limited set of files
                if(size <= 52428800){
                    // copyDirectory places the source folder under the target by its own name, so
                    // the files land in support/logs/logs, the same place the limited branch uses.
                    // Files ending in .lck are skipped.
                    SIFUtil.copyDirectory(am_home + "logs", copyLog,excludeExtn);
                }
                else{
                	 File dirLogTemp = new File(supportDirectory + "logs"+File.separator + "logs");
                     dirLogTemp.mkdirs();
                     // These folders must exist before copyLogFiles runs, because copyFile treats
                     // its target as a folder only when it already is one.
                     String[] logSubFolders = new String[]{"ncm","netflow","opm","oputils","fwa"};
                     for(String folderName : logSubFolders){
                    	 File temp = new File(dirLogTemp + File.separator + folderName);
                         temp.mkdirs();
                     }
                     copyLogFiles(logFile, dirLogTemp);
                }
            }
            catch(Exception el){
                OpManagerLogger.printErr(1, "Exception in coping Logs Directory",el);
            }
            
            try{                
                // Only the .txt files at the top level of the backup folder are copied, into
                // support/logs/restorelogs.
                File restoreLogs = new File(am_home+ File.separator + "backup");
                if (restoreLogs.exists()){
                    File dirRestoreLogTemp = new File(DbInfoDirectory+File.separator+"restorelogs");
                    dirRestoreLogTemp.mkdirs();
                    File[] restoreFileList = restoreLogs.listFiles();
                    for (int i = 0; i < restoreFileList.length; i++) {
                        String restoreFileName = restoreFileList[i].getName();
                        if (restoreFileName.endsWith(".txt")) {
                            copyFile(new File(am_home+ File.separator + "backup"+File.separator+restoreFileName), dirRestoreLogTemp);
                        }
                    }                
                }                
            }
            catch (Exception ex){
                OpManagerLogger.printErr(1, "Exception in coping Files ",ex);
            }  
            String osName = System.getProperty("os.name");                
            try{
                 
                if(dbType.equals("POSTGRESQL")){
                    File pgsqlLog = new File(supportDirectory+"pgsql");
                    pgsqlLog.mkdirs();
                    File[] fileList;
                    int fileCount =0;
                    String pgsqlLogLocation = am_home + File.separator+"pgsql"+File.separator+"data"+File.separator+"pg_log";
                    File pgsqllogFile = new File(pgsqlLogLocation);
                    // Sorting newest first means the first two .csv files found are the two most
                    // recent. The loop stops as soon as two have been copied.
                    fileList = sortFileListByDecendingDate(pgsqllogFile.listFiles());
                    for (int i = 0; i < fileList.length; i++) {
                        String logfileName = fileList[i].getName();
                        if ((logfileName.endsWith(".csv"))&& (fileCount<2)){
                            fileCount = fileCount+1;
                            copyFile(new File(pgsqlLogLocation+File.separator+logfileName), pgsqlLog);
                        }
                        else if (fileCount >= 2){
                            break;
                        }
                    }                
                }

                // Each of the following optional files is copied only if it exists, into
                // users/admin, conf or debug.
                if(new File(am_home+File.separator+"users"+File.separator+"admin"+File.separator+"Tree.xml").exists()){
                    copyFile(new File(am_home+File.separator+"users"+File.separator+"admin"+File.separator+"Tree.xml"), usersDebugF);
                }
                
                if(new File(FileConstants.HOSTRESOURCE_XML).exists()){
                    copyFile(new File(FileConstants.HOSTRESOURCE_XML), confDebugF);
                }
                
                if(new File(am_home+File.separator+"Patch"+File.separator+"specs.xml").exists()){
                    copyFile(new File(am_home+File.separator+"Patch"+File.separator+"specs.xml"), debugF);
                }
                
                if(new File(FileConstants.ABOUT_PROPERTIES).exists()){
                    copyFile(new File(FileConstants.ABOUT_PROPERTIES), debugF);
                }

                if(new File(FileConstants.ADVENTNETLICENSE_XML).exists()){
                    copyFile(new File(FileConstants.ADVENTNETLICENSE_XML), debugF);
                }
                
                if(new File(am_home +"ipconfig.txt").exists()){
                    copyFile(new File(am_home+"ipconfig.txt"), debugF);
                }
                if(new File(am_home+"Dblog.txt").exists()){
                    copyFile(new File(am_home+"Dblog.txt"), debugF);
                }
                if(new File(am_home+"i18nlog.txt").exists()){
                    copyFile(new File(am_home+"i18nlog.txt"), debugF);
                }
                if(new File(am_home+"netstat.txt").exists()){
                    copyFile(new File(am_home+"netstat.txt"), debugF);
                }
                if(new File(am_home+"portconfigerr.txt").exists()){
                    copyFile(new File(am_home+"portconfigerr.txt"), debugF);
                }
                if(new File(am_home+"Serviceerr.txt").exists()){
                    copyFile(new File(am_home+"Serviceerr.txt"), debugF);
                }
                if(new File(am_home+"startserviceerr.txt").exists()){
                    copyFile(new File(am_home+"startserviceerr.txt"), debugF);
                }
                if(new File(am_home+ File.separator +"blog"+File.separator+"customerInfo.txt").exists()){
                    copyFile(new File(am_home+ File.separator +"blog"+File.separator+"customerInfo.txt"), debugF);
                }
                      
            }
            catch(Exception e){
                OpManagerLogger.printErr(1, "Exception in Copying dbinfo log file ", e);
            }  
            // Reads the JDBC URL from database_params.conf and, for the two databases handled
            // below, keeps only the database name part of it.
            String currentTablename=  com.adventnet.opm.util.DBParamsParser.getInstance(new File(com.adventnet.nms.util.PureUtils.rootDir+ File.separator +"conf"+File.separator+"database_params.conf")).getURL();;
            if (dbType.equals("POSTGRESQL")){
                // For PostgreSQL the name runs from after the last "/" up to the last "?". For
                // example, ".../host:5432/mydb?ssl=true" gives "mydb", and a URL without "?" keeps
                // everything after the last "/".
                int endIndex = currentTablename.lastIndexOf("?") == -1 ? currentTablename.length() : currentTablename.lastIndexOf("?");
                currentTablename = currentTablename.substring(currentTablename.lastIndexOf("/")+1, endIndex);        
            }
            else if (dbType.equals("MSSQL")){
                currentTablename=currentTablename.substring(currentTablename.lastIndexOf("/")+1,currentTablename.length());        
            }            
            
            // When this is true, the NetFlow utilities run before zipping so that their output can
            // be part of the archive.
            boolean  netflowDetailsNeeded =  isNetflowDetailsNeeded();
            if (netflowDetailsNeeded){
                com.adventnet.netflow.dbutils.SupportUtility.callMain();
                com.adventnet.netflow.dbutils.DBInfo.callMain();
            }

            // The name without the extension is used for the returned link, and the name with
            // ".zip" is used for the archive itself.
            String outFilename = fileName;
            fileName = fileName +".zip";
            if (createZip){
                // The archive is written to tempzip, outside the support folder, so the zipper
                // never reads the file it is writing. The archive is then copied into support and
                // the temporary copy and folder are removed.
                File dirZipTemp = new File(am_home+File.separator+"tempzip");
                dirZipTemp.mkdirs();
                String supportfileName = am_home+File.separator+"tempzip"+File.separator+fileName;
                String zipDir = supportDirectory;
                ZipOutputStream out =
                        new ZipOutputStream(new FileOutputStream(supportfileName));
                zipRecursively(out,zipDir,am_home);    
                out.close();   
                
                // support already exists as a folder, so copyFile keeps the archive's own name
                // inside it.
                copyFile(new File(supportfileName), new File(supportDirectory));
                new File(supportfileName).delete();
                dirZipTemp.delete();
                
                // The whitelist record holds the archive name, its folder and its checksum. A
                // failure here is only logged and does not stop the run or change the returned
                // link.
                JSONArray json = new JSONArray();
                JSONObject obj = new JSONObject();
                try{
                    obj.put("fileName", fileName);
                    obj.put("filePath", File.separator + "support");
                    obj.put("currentChecksum", WhitelistScanUtil.getInstance().getFileChecksum("support"+File.separator+fileName));
                    json.put(obj);
                    new WhitelistDao().addCustomFilesInDB(json, "Whitelisted", "System");
                }catch (Exception e){
                    e.printStackTrace();
                    OpManagerLogger.DAIO_ERR.log("SIFUtil :: Exception occurred while whitelist the file " + fileName, 3);
                }
                
                // After zipping, the logs, conf, users and debug staging folders are deleted. The
                // pgsql folder and the archives in support are left in place.
                File supportConfDir = new File(supportDirectory+"conf");
                File supportUsersDir = new File(supportDirectory+"users");

                try {
                    // emptyFile deletes the folder itself as well, and it stops at its first
                    // failed delete. Any exception is logged, and the link is still returned.
                    emptyFile(dirTemp);
                    emptyFile(supportConfDir);
                    emptyFile(supportUsersDir);
                    emptyFile(debugF);
                } 
                catch (Exception dte) {
                    OpManagerLogger.printErr(1, "Exception in deleting the Folder under support directory",dte);

                }
            }
            
            downLoadLink =  downLoadLink +outFilename;            
        } 
        catch (Exception e) {
            OpManagerLogger.printErr(1, "There was a problem in creating the support file. Please zip it manually." , e);
            downLoadLink = null;
        }
        return downLoadLink;
    }

    /**
     * Copies log files into dirLogTemp, recursing into subfolders. A file inside a subfolder goes
     * to dirLogTemp/<name of its immediate folder>, so logs/opm/a.txt lands in .../logs/opm, and
     * logs/opm/x/b.txt lands in .../logs/x. Files are visited newest first, and each folder keeps
     * its own counters, so at most the 20 newest stderr* files and the 20 newest stdout* files of
     * every folder are copied. Lock files ending in .lck are never copied.
     */
    private static void copyLogFiles(File logFile, File dirLogTemp) {
        File[] fileList;
        String dirName = "";
        String logFileName = logFile.getName();
        if(logFile.isDirectory() && !logFileName.equals("logs")){
            dirName = File.separator + logFileName;
        }
        fileList = sortFileListByDecendingDate(logFile.listFiles());
        int errCount = 0;
        int outCount = 0;
        for (int i = 0; i < fileList.length; i++){
            if (fileList[i].isDirectory()){
                copyLogFiles(fileList[i], dirLogTemp);
            }
            else{
                String logfileName = fileList[i].getName();
                boolean isCopyFile = true;
                // Pattern.matches must match the whole name, so "stderr.*" accepts any name that
                // starts with "stderr".
                if(Pattern.matches("stderr.*", logfileName)){
                	errCount = errCount + 1;
                	isCopyFile = errCount <= 20 ? true : false;
            	}else if(Pattern.matches("stdout.*", logfileName)){
            		outCount = outCount + 1;
                	isCopyFile = outCount <= 20 ? true : false;
            	}
                if(isCopyFile && !logfileName.endsWith(".lck")){
                	copyFile(new File(logFile+File.separator+logfileName), new File(dirLogTemp + dirName));
                }
            }
        }
    }
    
  
    /**
     * Runs the query through DBQueryUtil and turns each returned row, a String[], into one line of
     * left-padded, tab-separated cells under a three-line title block. The lines are appended to
     * toWrite, and checkAndWrite may then flush the list to the file at home. An empty result adds
     * nothing, not even the title. Any exception is printed and the list is left as it was before
     * the call.
     */
    public static void executeDBQry(String sqlQry, String title, String home, ArrayList toWrite) {
        ArrayList list = new ArrayList();
        ArrayList newToWrite = new ArrayList<String>();
        try{
            newToWrite.add("================================================================================================================================");
            newToWrite.add(title);
            newToWrite.add("================================================================================================================================");
            list = DBQueryUtil.getDataAsArrays(sqlQry, true, false);
            if (!list.isEmpty()){
                // The column width is the longest cell in the result. Above 50 it becomes 40. For
                // example, a longest cell of 30 gives "%-30s\t", and 60 gives "%-40s\t", which
                // pads shorter cells but never cuts longer ones.
                int maxLength = getMaxStrLength(list);
                if(maxLength > 50){
                    maxLength = 40;
                }
                for (int i = 0; i < list.size(); i++) {
                    String tempLine="";
                    String[] lineArray = (String[])list.get(i);
                    for (int k = 0; k < lineArray.length; k++) {
                    	// Each pass formats the next column on its own and appends it, so earlier
                    	// columns are never parsed as a format again.
                    	String cellFormat = "%-"+maxLength+"s\t";
                    	// Cells that contain "%" are URL-decoded before formatting, and a failed
                    	// decode leaves the raw value. A null cell is not decoded and prints as
                    	// "null".
                    	if(lineArray[k]!= null && !(lineArray[k].equalsIgnoreCase("null")) && lineArray[k].indexOf("%") != -1){
                    		try {
                				lineArray[k] = URLDecoder.decode(lineArray[k], "UTF-8");
								} catch (Exception ex) {
									ex.printStackTrace();
								}
                    	}
                        tempLine += String.format(cellFormat, lineArray[k]);
                    }
                    newToWrite.add(tempLine);
                }
                // The title and rows go into toWrite together, and only when the query returned at
                // least one row.
                toWrite.addAll(newToWrite);
                SIFUtil.checkAndWrite(toWrite,home);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    private static boolean isNetflowDetailsNeeded(){
        // Editions other than OPM and OPM Plus always include NetFlow details. Otherwise the
        // answer comes from supportinfo. If that file has no NetFlow module, the details are left
        // out.
        if(!NmsUtil.isOPM && !NmsUtil.isOPMPLUS){
            return true;
        }
        Map<String, Boolean> moduleMap = getModulesToZip();
        return Boolean.TRUE.equals(moduleMap.get("NetFlow"));
    }
    
    /**
     * Builds a map from each Module element's name to its include flag in the supportinfo XML.
     * Boolean.valueOf gives true only for "true" in any letter case. A missing file gives an empty
     * map, and a repeated module name keeps its last value.
     */
    private static Map<String, Boolean> getModulesToZip(){
        File f = new File(com.adventnet.nms.util.FileConstants.SUPPORTINFO_XML);
        Map<String, Boolean> moduleMap = new HashMap<String, Boolean>(3);
        if (f.exists()) {
            Document sDoc = XmlUtil.createDocument(f.toString());
            NodeList moduleList = sDoc.getElementsByTagName("Module");
            int length = moduleList.getLength();
            for (int i = 0; i < length; i++) {
                Element elt = (Element) moduleList.item(i);
                moduleMap.put(elt.getAttribute("name"), Boolean.valueOf(elt.getAttribute("include")));
            }
        }
        return moduleMap;
    }
    
    /**
     * Returns a three-line title, a header row, and one row per registered scheduler with its
     * total, active and idle thread counts, each column padded to 30 characters.
     */
    public static ArrayList schedulerDetails(){
        ArrayList toRet = new ArrayList();
        toRet.add("====================================================================================================");
        toRet.add("SCHEDULER DETAILS");
        toRet.add("====================================================================================================");
        toRet.add(String.format("%-30s\t","THREAD NAME")
                            +String.format("%-30s\t","TOTAL THREAD COUNT")
                            +String.format("%-30s\t","ACTIVE THREAD COUNT")
                            +String.format("%-30s\t","IDLE THREAD COUNT")
                            );
          Vector v= Scheduler.getAllSchedulerNames();
        for(int e= 0;e<v.size();e++){
                String schedulerName = v.get(e).toString();
                Scheduler scheduler = Scheduler.getScheduler(schedulerName);
                toRet.add(String.format("%-30s\t",schedulerName)
                              +String.format("%-30s\t",scheduler.getNumThreads())
                              +String.format("%-30s\t",scheduler.getActiveThreads())
                              +String.format("%-30s\t",scheduler.getIdleThreads())
                              );
            }
        return toRet;
    }
    
    /**
     * Walks a nested map from ServerHealthReport: device name, then protocol, then a map whose
     * "repList" holds Properties. Each Properties becomes one line with the device, the protocol,
     * DispName and LtimeVal. If an exception occurs, it is printed and the title plus the lines
     * built so far are returned.
     */
    public static ArrayList getServerHealthReport(){
        Map healthReportMap = new LinkedHashMap();
        ServerHealthReport healthReport = new ServerHealthReport();
        ArrayList healthList= new ArrayList();
        healthList.add("================================================================================================");
        healthList.add("SEARVER HEALTH REPORT [ DIAGNOSTICS ]");
        healthList.add("=================================================================================================");
        try{
            healthReportMap = (Map)healthReport.getData("ALL",null);

            for(Object key:healthReportMap.keySet()) {
                HashMap outHashMap = (HashMap)healthReportMap.get(key);
                String devName= key.toString();
                for(Object key2: outHashMap.keySet()) {
                	HashMap innerHashMap = (HashMap)outHashMap.get(key2);
                	String protoclName = key2.toString();
                	ArrayList templist = (ArrayList)innerHashMap.get("repList");
                	for (int k = 0; k < templist.size(); k++) {
                		Properties prop  = (Properties)templist.get(k);
                		String propLine = String.format("%-10s\t",prop.get("DispName"))+String.format("%-40s\t",prop.get("LtimeVal"));
                		healthList.add(String.format("%-40s\t",devName) + String.format("%-40s\t",protoclName) + propLine);
                	}
                }
            } 
        }
        catch(Exception ee){
            ee.printStackTrace();
        }
    return healthList;
    }
    
    /**
     * Returns the length of the longest non-null cell. It returns 0 for an empty list or for
     * all-null cells. Every element must be a String[], or the cast fails.
     */
    public static int getMaxStrLength(ArrayList toWrite) {
    int maxLength = 0;
    for (int i = 0; i < toWrite.size(); i++) {
        String[] temp = (String[]) toWrite.get(i);
        for (int j = 0; j < temp.length; j++) {
            if ((temp[j] != null) && (maxLength < temp[j].length())) {
                maxLength = temp[j].length();
            }    
        }
    }
    return maxLength;
}


    /**
     * With fewer than MAXSIZE lines it does nothing, so 999 lines stay buffered while 1000 are
     * appended to the file. The list is cleared only after a successful write, so after a failure
     * the lines stay and are written again on the next call. Callers must write the final short
     * remainder themselves.
     */
    public static void checkAndWrite(ArrayList toWrite, String home) {
        if (toWrite.size() < MAXSIZE) {
            return;
        }
        if (writeIntoFile(toWrite,home)) {
            toWrite.clear();
        }
    }

    /**
     * Opens the file at home in append mode and prints each element, cast to String, as one line.
     * It returns false when printing throws, and the finally block flushes and closes the writer
     * in every case.
     */
    public static boolean writeIntoFile(ArrayList toWrite, String home){
    PrintWriter printwriter = null;
    try {
        printwriter = new PrintWriter(new BufferedWriter(new FileWriter(home, true)));
        
    }
    catch (Exception pwexp) {
        OpManagerLogger.printErr(1, "Exception in print writer initialization" , pwexp);
    }
    boolean toRet=true;
    try {
        for (Iterator ite = toWrite.iterator(); ite.hasNext();) {
            printwriter.println((String) ite.next());
        }
    }
    catch (Exception pwexp) {
        OpManagerLogger.printErr(1, "problem in print writer", pwexp);
        toRet=false;
        return toRet;
    }
    finally {
        if (printwriter != null) {
            printwriter.flush();
            printwriter.close();
        }
    }
    return toRet;
}

    /**
     * Deletes a file, or a folder depth first together with all its contents and the folder
     * itself. It returns false at the first child that cannot be deleted and leaves the remaining
     * entries in place.
     */
    public static boolean emptyFile(File dir) {
    if (dir.isDirectory()) {
        String[] children = dir.list();
        for (int i = 0; i < children.length; i++) {
            boolean success = emptyFile(new File(dir, children[i]));
            if (!success) {
                return false;
            }
        }
    }
    return dir.delete();
}

    /**
     * Adds every file under the given folder to the open zip stream, recursing into subfolders and
     * adding an entry with a trailing separator for each folder. A failed entry or read is logged
     * and skipped, and the walk goes on. putNextEntry closes the previous entry, so no closeEntry
     * call is needed. The caller owns the stream and closes it.
     */
    public static void zipRecursively(ZipOutputStream jos, String directory, String home){
          File dir = new File(directory);
          File[] files = dir.listFiles();
          ZipEntry je = null;
          String fi = null;        
          File file=null;
          for (int i = 0; i < files.length; i++) {
              file = files[i];
              fi = file.getAbsolutePath();
              // The archives of earlier runs, copied into support, are left out, so no archive
              // holds an older one. The support analysis zip of this run is kept.
              if(directory.equals(supportDirectory) && file.getName().endsWith(".zip") && !file.getName().equals("SupportAnalysis.zip")){
                  continue;
              }
              if(file.isDirectory()){
                  // Entry names are the absolute path cut at home.length()-1, which keeps a
                  // leading separator. With home "/opt/app/", the file
                  // "/opt/app/support/conf/x.conf" becomes "/support/conf/x.conf".
                  String supportdir= fi.substring(home.length()-1, fi.length());
                  je = new ZipEntry(supportdir+File.separator);
                  try{
                      jos.putNextEntry(je);
                  }
                  catch(IOException ioe){
                      OpManagerLogger.printErr(1,"", ioe);
                  }
                  zipRecursively(jos,fi,home);
              }
              else{
                  String supportfile= fi.substring(home.length()-1, fi.length());
                  je = new ZipEntry(supportfile);
                  try{
                      jos.putNextEntry(je);
                  }
                  catch(IOException ioex){
                      OpManagerLogger.printErr(1,"", ioex);
                  }
                  try{
                      getFileContents(file.getAbsolutePath(),jos);   
						}
                  catch(Exception fe){
                      OpManagerLogger.printErr(1, "Exception in getFileContents" , fe);
                  }
                                    
              }
          }
    }   
    
    /**
     * Copies the named file into ous in 1 KB chunks. It returns false if the file is missing or
     * cannot be read. It closes only its own input streams, so the zip stream stays open for the
     * next entry.
     */
    public static boolean getFileContents(String fileName,OutputStream ous){
    File fi = new File(fileName);
    FileInputStream fis = null;
    BufferedInputStream bis = null;
    try{        
            fis = new FileInputStream(fi);
            bis = new BufferedInputStream(fis);
            byte[] bytes = new byte[1024];
            int i;
            while((i=bis.read(bytes))!=-1){
                ous.write(bytes, 0, i);                
            }        
    }
    catch(FileNotFoundException fnfe){
        OpManagerLogger.printErr(1 , "Exception thrown in getfilecontents method" , fnfe);
        return false;
    }
    catch(IOException ioe){
        OpManagerLogger.printErr(1 , "Exception thrown in getContentfiles method" , ioe);
        return false;
    }
    finally{
        try{
            if(fis != null){
                fis.close();
            }
            if(bis != null){
                bis.close();
            }
        }
        catch(Exception e){
            OpManagerLogger.printErr(1 , "Exception thrown in getContentfiles method" , e);
        }
    }
    return true;
    }   
    
    /**
     * Builds the fixed prefix, the build number and the current time as month name, day, year,
     * hour, minute and second joined by "_", with no zero padding, so 9:07:03 appears as "9_7_3".
     * Calendar.MONTH counts from 0, which matches the array index. Server role 1 adds "_Central",
     * role 2 adds "_Probe", and any other role adds nothing.
     */
    public static String getFileName(){
        String[] Months =new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
        Calendar rightNow = Calendar.getInstance();
        String uniqueTimeStr= Months[rightNow.get(Calendar.MONTH)] +"_"+ rightNow.get(Calendar.DAY_OF_MONTH) +"_"+ rightNow.get(Calendar.YEAR) +"_"+ rightNow.get(Calendar.HOUR_OF_DAY) +"_"+ rightNow.get(Calendar.MINUTE) +"_"+rightNow.get(Calendar.SECOND);

        String fileName = "OpMan_" + OpManagerUtil.getInstance().getBuildNumber() + "_" + uniqueTimeStr ;
        if(NmsUtil.getServerRole() == 1){
            fileName += "_Central";
        }
        else if(NmsUtil.getServerRole() == 2){
            fileName += "_Probe";
        }
        return fileName;
    }
    
    /**
     * Returns false for a missing, non-folder or empty source. Otherwise it copies the tree into
     * destination/<source name>, so ("/a/logs", "/b/logs") fills "/b/logs/logs", and it skips
     * files ending in excludeExtn.
     */
    public static boolean copyDirectory(String source, String destination, String excludeExtn) {
        File src = new File(source);
        if (!src.exists() || !src.isDirectory() || src.list().length == 0) {
            return false;
        }
        File dest = new File(destination);
        File destsrc = new File(dest.getPath() + File.separator + src.getName());
        copyRecursively(getListOfFiles(src), destsrc.getPath(),excludeExtn);
        return true;
    }
    
    /**
     * Returns false for a null argument or an I/O failure. It creates the target's parent folders
     * first. If the target is an existing folder, the copy goes inside it under the source's name.
     * Otherwise the target path is written as a file, and any existing file there is overwritten.
     * Bytes are copied one at a time through buffered streams.
     */
    public static boolean copyFile(File sourceFile, File destFile){
        BufferedOutputStream bos = null;
        FileInputStream fr = null;
        BufferedInputStream bis = null;
        PrintStream ps = null;
        try{
            if ((sourceFile == null) || (destFile == null)) {
                return false;
            }
            File parentDestFile_lv = new File(destFile.getParent());
            if (parentDestFile_lv != null && !parentDestFile_lv.exists()) {
                parentDestFile_lv.mkdirs();
            }
            if (destFile.isDirectory()) {
                destFile = new File(appendFileSeparator(destFile.getAbsolutePath()) + sourceFile.getName());
            }
            ps = new PrintStream(new FileOutputStream(destFile));
            bos = new BufferedOutputStream(ps);
            fr = new FileInputStream(sourceFile);
            bis = new BufferedInputStream(fr);
            int i;
            while ((i = bis.read()) != -1) {
                bos.write(i);
            }
            bos.flush();
       }
       catch(IOException io){
           OpManagerLogger.printErr(1 , "Exception in copyFile" , io);
           return false;
      }
      finally
      {
          try
          {
              if(bis != null){
                  bis.close();
              }
              if(fr != null){
                  fr.close();
              }
              if(bos != null){
                  bos.close();
              }
              if(ps != null){
                  ps.close();
              }
          }
          catch(Exception e){
              OpManagerLogger.printErr(1 , "Exception in copyFile" , e);
          }
      }
        return true;
    }
    
    /**
     * Creates dest first so that copyFile treats it as a folder. It then mirrors each subfolder
     * under its own name and copies files whose names do not end in excludeExtn.
     */
    public static void copyRecursively(File[] files, String dest, String excludeExtn) {
          File f = new File(dest);
          if (!f.exists()) {
              f.mkdirs();
          } 
        for (int i = 0; i < files.length; i++) {
            f = files[i];
            if (f.isDirectory()){
                copyRecursively(getListOfFiles(f), appendFileSeparator(dest) + f.getName(),excludeExtn);
            }
            else{
            	if(!f.getName().endsWith(excludeExtn)){
            		copyFile(f, new File(dest));
            	}
            }
        }
    }
    
    /**
     * Turns the child names of src into File objects under src's absolute path, in the order that
     * list() returns them.
     */
    public static File[] getListOfFiles(File src) {
        String tmpStr = src.getAbsolutePath() + File.separator;
        String[] fileArr = src.list();
        File[] file = new File[fileArr.length];
        for (int i = 0; i < fileArr.length; i++) {
            file[i] = new File(tmpStr + fileArr[i]);
        }
        return file;
    }
    
    /**
     * Returns the path ending in exactly one separator: "/a" becomes "/a/", "/a/" is unchanged,
     * and null gives the separator alone.
     */
    public static String appendFileSeparator(String path)
    {
        if (path == null) {
            return File.separator;
        }
        if (!path.endsWith(File.separator)) {
            return path + File.separator;
        }
        return path;
    }

    /**
     * Reads the connection settings from the database params file, sets dbType and installs a new
     * RelationalAPI as NmsUtil.relapi. Any exception is printed, and relapi and dbType are left as
     * they were.
     */
    public static void initRelationalAPI(){
        try{
            DBParamsParser parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
            if(parser != null){
                String url = parser.getURL();
                String driverName = parser.getDriverName();
                String userName = parser.getUserName();
                String passWord = parser.getPassword();
                dbType = parser.getDatabaseName();
                NmsUtil.relapi = new RelationalAPI(url,userName,passWord,driverName,
                	true,parser.getNumberOfTransactionalConnections(), parser.getNumberOfNonTransactionalConnections(),null);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    
   /**
    * Sorts the array in place by last-modified time, newest first, and returns the same array.
    * Files modified at 100 and 200 come out as 200, then 100.
    */
   public static File[] sortFileListByDecendingDate(File[] files){
    	Arrays.sort(files, new Comparator(){
    		public int compare(Object obj1, Object obj2) {
    			return new Long(((File) obj2).lastModified()).compareTo(new Long(((File) obj1).lastModified()));
    		}
    	});
    	return files;
    }
    
    /**
     * Sends a file from the support folder as a multipart POST with the form fields taken from
     * prop, and a null requestID is sent as an empty string. It returns true only for a 200
     * response, and false for a name that resolves outside support or for any exception.
     */
    public static boolean  UploadSIF(Properties prop) {
        String urlStr = "https://upload.vendor.example/upload_file/" ;
        String subject=(String) prop.get("subject");
        String build=(String) prop.get("build");
        String customerName=(String) prop.get("customerName");
        String phone=(String)prop.get("phone");
        String userType=(String)prop.get("userType");
        String fromAddress=(String)prop.get("fromAddress");
        String userMessage=(String)prop.get("userMessage");
        String supportFile=(String)prop.get("supportFile");
        String supportFilePath=com.adventnet.nms.util.PureUtils.rootDir + File.separator +"support" + File.separator + supportFile ;
        String requestID=(String)prop.get("requestID");
        
        if(requestID ==null ){
                requestID="";
        }
        boolean flag=false;
        HTTPResponse rsp=null;
        try {
            File supportDir = new File(com.adventnet.nms.util.PureUtils.rootDir + File.separator + "support");
            // A name such as "../conf/x" resolves outside support and is refused before anything
            // is sent.
            if (!isInsideDirectory(supportDir, new File(supportFilePath))) {
                return false;
            }
            long starttime=System.currentTimeMillis();
            String toAddress;
            // The recipient depends on the edition, and the MSP edition overrides the NetFlow
            // choice.
            if(NmsUtil.isNetFlow || NmsUtil.isNetFlowDE){
                toAddress = "flow-support@vendor.example";
            }
            else{
                toAddress = "product-support@vendor.example";
            }
            if(NmsUtil.isMSPEdition) {
                toAddress = "msp-support@vendor.example";
            }
            
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urlStr);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            File file = new File(supportFilePath);
            builder.addPart("uploadfile", new FileBody(file));
            builder.addTextBody("toAddress", toAddress);
            builder.addTextBody("todo", "upload");
            builder.addTextBody("fromAddress",fromAddress);
            builder.addTextBody("reason", userMessage);
            builder.addTextBody("subject", subject);
            builder.addTextBody("name", customerName);
            builder.addTextBody("phone",phone);
            builder.addTextBody("user", userType);
            builder.addTextBody("build", build);
            builder.addTextBody("requestID", requestID);
            HttpEntity entity = builder.build();
            httppost.setEntity(entity);
            HttpResponse response = null;
            try {
                response = httpclient.execute(httppost);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            HttpEntity r_entity = response.getEntity();
            String responseString = null;
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                responseString = EntityUtils.toString(r_entity);
            }
            long endtime = System.currentTimeMillis();
            long restime = endtime - starttime;
            // The upload counts as done only for a 200 response, whose body is read.
            flag = statusCode == 200;
        } 
        catch (Exception e){
            e.printStackTrace();
        }
        return flag;
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The added trailing
     * separator makes a sibling such as "/x/support2/a" fail against "/x/support/", and it also
     * means the base folder itself does not count as inside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
    
    /**
     * Reads the stream line by line on a new thread and logs each line, then closes the reader.
     * The call returns at once, so the caller can go on while the stream is drained. A null stream
     * is ignored.
     */
    public static void printProcess(final InputStream inpStr) {
		if (inpStr == null) {
			return;
		}
		new Thread() {
			public void run() {
				BufferedReader br = null;
				String line = null;
				try {
					br = new BufferedReader(new InputStreamReader(inpStr));
					while ((line = br.readLine()) != null) {
						OpManagerLogger.printLog(1,line);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (br != null) {
							br.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
}
