/*
 * Turns an on-demand report request into tab-separated data files and passes them on for transfer.
 * handleRequest asks the query helper for up to four queries (performance, availability, response
 * time with packet loss, and interface) and drops any query that the injection check flags. It
 * then runs each remaining query through the MSSQL or PostgreSQL writer, chosen by the server's
 * database name. Each writer resolves a file under the archive data directory, refuses paths
 * outside it, dumps rows through bcp, JDBC or COPY, and returns the file name only when the file
 * has content. The written names are recorded in REPORTSFILETOTRANSFER and the request cache
 * before sendFilesToCentral ships them.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports.probe;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportBuilder;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportQueryHelper;
import com.me.opmanager.extranet.remote.communication.fw.NotifyMonitorEvents;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.ProbeRequestFilesCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class OnDemandReportRequestHandler {
    /**
     * Most methods log their failures here and swallow them, so trouble shows up only as a null,
     * false or empty result.
     */
    private ReportsLogger logger = new ReportsLogger(OnDemandReportRequestHandler.class.getName());
    /**
     * Builds the queries for one request and writes one file per query type. It records and sends
     * the files only when every type produced a non-null file list. Any exception is logged and
     * the request is abandoned.
     */
    public void handleRequest(OnDemandReportBuilder odReportBuilder) {
        try{
            OnDemandReportQueryHelper queryHelper = OnDemandReportQueryHelper.getInstance();
            // The keys become both the file-type suffix of each file name and the FILETYPE value.
            // For example, "Performance" with probe request 42 gives OnDemandFiles_42Performance.
            Map<String,String> typeVsQueries = new HashMap<>();
            // These two lists are passed to every query builder below, so one pair of lists
            // gathers bind data across all query types in the request.
            List<String> preparedStatementTypes = new ArrayList<>();
            List<Object> preparedStatementValues = new ArrayList<>();
            Map<String, Vector<String>> fileTypeVsFileNames = new HashMap<>();
            String query;
            List<String> performanceMonitors = odReportBuilder.getPerformanceMonitors();
            // A performance query is built only for non-interface reports that have at least one
            // performance monitor.
            if(performanceMonitors != null && !performanceMonitors.isEmpty() && !odReportBuilder.getReportParams().isIntf) {
                String performanceQuery = queryHelper.getPerformanceQuery(odReportBuilder, preparedStatementTypes, preparedStatementValues);
                if(performanceQuery != null) {
                    // A query flagged by the injection check is logged and left out of
                    // typeVsQueries, so that type produces no file; the other types still go
                    // ahead.
                    boolean isVulnerable = ReportUtil.checkForSQLInjection(performanceQuery);
                    if(isVulnerable) {
                        logger.info("OnDemandReportRequestHandler :: handleRequest:: SQL Injection Exists in Query, for Query : " + performanceQuery);
                    } else {
                        logger.info("Performance Query for the proberequestid : " + odReportBuilder.getProbeRequestId() + " and requestid : " + odReportBuilder.getRequestId() + " is below ");
                        logger.info(performanceQuery);
                        typeVsQueries.put("Performance", performanceQuery);
                    }
                } else {
                    logger.info("OnDemandReportRequestHandler :: handleRequest:: Performance Query is null for ReportId and requestId " + odReportBuilder.getReportId() + " : " + odReportBuilder.getRequestId());
                }
            }
            List<String> availabilityMonitors = odReportBuilder.getAvailabilityMonitors();
            if(availabilityMonitors != null && !availabilityMonitors.isEmpty()) {
                // ResponseTime and Packet_Loss are moved out of the availability list into their
                // own query. For example, [ResponseTime, Packet_Loss, Up] yields a response query
                // for the first two and an availability query for Up alone. The removal changes
                // the list returned by getAvailabilityMonitors.
                List<String> responseMonitorsList = new ArrayList<>();
                if(availabilityMonitors.contains("ResponseTime")) {
                    responseMonitorsList.add("ResponseTime");
                    availabilityMonitors.remove("ResponseTime");
                }
                if(availabilityMonitors.contains("Packet_Loss")) {
                    responseMonitorsList.add("Packet_Loss");
                    availabilityMonitors.remove("Packet_Loss");
                }
                // When only ResponseTime and Packet_Loss were chosen, the list is now empty and no
                // availability query is built.
                if(!availabilityMonitors.isEmpty()) {
                    String availabilityQuery = queryHelper.getAvailQuery(odReportBuilder, availabilityMonitors, preparedStatementTypes, preparedStatementValues);
                    if(availabilityQuery != null) {
                        boolean isVulnerable = ReportUtil.checkForSQLInjection(availabilityQuery);
                        if(isVulnerable) {
                            logger.info("OnDemandReportRequestHandler :: handleRequest:: SQL Injection Exists in Query, for Query : " + availabilityQuery);
                        } else {
                            // When the helper flags time-zone handling, every literal occurrence
                            // of its time column text is swapped for the replacement text.
                            if(queryHelper.handleTZ) {
                                availabilityQuery = availabilityQuery.replace(queryHelper.timeColumnToBeReplaced, queryHelper.timeColumnToReplace);
                            }

                            logger.info("Availability Query for the proberequestid : " + odReportBuilder.getProbeRequestId() + " and requestid : " + odReportBuilder.getRequestId() + " is below ");
                            logger.info(availabilityQuery);
                            typeVsQueries.put("Availability", availabilityQuery);
                        }
                    } else {
                        logger.info("OnDemandReportRequestHandler :: handleRequest:: availability Query is null for ReportId and requestId "+odReportBuilder.getReportId() +" : "+odReportBuilder.getRequestId());
                    }
                }
                if(!responseMonitorsList.isEmpty()) {
                    String responseAndPacketLossQuery = queryHelper.getResponseTimeQuery(odReportBuilder,responseMonitorsList,preparedStatementTypes,preparedStatementValues);
                    if(responseAndPacketLossQuery != null) {
                        boolean isVulnerable = ReportUtil.checkForSQLInjection(responseAndPacketLossQuery);
                        if(isVulnerable) {
                            logger.info("OnDemandReportRequestHandler :: handleRequest:: SQL Injection Exists in Query, for Query : " + responseAndPacketLossQuery);
                        } else {
                            logger.info("Response Time and Packet Loss Query for the proberequestid : " + odReportBuilder.getProbeRequestId() + " and requestid : " + odReportBuilder.getRequestId() + " is below ");
                            logger.info(responseAndPacketLossQuery);
                            // Stored under "RESPONSETIME", which becomes the file suffix and
                            // FILETYPE value for both the response time and the packet loss data.
                            typeVsQueries.put("RESPONSETIME", responseAndPacketLossQuery);
                        }
                    } else {
                        logger.info("OnDemandReportRequestHandler :: handleRequest:: responseAndPacketLoss Query is null for ReportId and requestId "+odReportBuilder.getReportId() +" : "+odReportBuilder.getRequestId());
                    }
                }
            }

            if(odReportBuilder.isInterfaceMonitorsSelected()) {
                String interfaceMonitorsQuery = queryHelper.getInterfaceMonitorsQuery(odReportBuilder, preparedStatementTypes, preparedStatementValues);
                if(interfaceMonitorsQuery != null) {
                    boolean isVulnerable = ReportUtil.checkForSQLInjection(interfaceMonitorsQuery);
                    if(isVulnerable) {
                        logger.info("OnDemandReportRequestHandler :: handleRequest:: SQL Injection Exists in Query, for Query : " + interfaceMonitorsQuery);
                    } else {
                        if(queryHelper.handleTZ) {
                            // Here replaceAll reads timeColumnToBeReplaced as a regular expression
                            // and the replacement as a replacement pattern, whereas the
                            // availability branch uses a literal replace.
                            interfaceMonitorsQuery = interfaceMonitorsQuery.replaceAll(queryHelper.timeColumnToBeReplaced, queryHelper.timeColumnToReplace);
                        }
                        logger.info("Interface Query for the proberequestid : " + odReportBuilder.getProbeRequestId() + " and requestid : " + odReportBuilder.getRequestId() + " is below ");
                        logger.info(interfaceMonitorsQuery);
                        typeVsQueries.put("Interface", interfaceMonitorsQuery);
                    }
                } else {
                    logger.info("OnDemandReportRequestHandler :: handleRequest:: interfaceMonitors Query is null for ReportId and requestId "+odReportBuilder.getReportId() +" : "+odReportBuilder.getRequestId());
                }
            }
            // Gathers the names from every type into one list so they go out in a single send.
            Vector<String> allFileNames = new Vector<>();
            // HashMap iteration order is unspecified, so the files are written in no fixed order
            // of type.
            for(String fileType : typeVsQueries.keySet()) {
                Vector<String> fileNames = null;
                query = typeVsQueries.get(fileType);
                // Only MSSQL and POSTGRESQL are handled, compared case-insensitively. For any
                // other name fileNames stays null and the request is abandoned at the next check.
                String dbName = PureServerUtils.getDatabaseName();
                if(dbName.equalsIgnoreCase("MSSQL")) {
                    fileNames = executeQueryAndCreateFileForMSSQL(query, odReportBuilder.getProbeRequestId(), fileType);
                } else if(dbName.equalsIgnoreCase("POSTGRESQL")) {
                    fileNames = executeQueryAndCreateFileForPGSQL(query,odReportBuilder.getProbeRequestId(), fileType);
                }
                // A null list stops the whole request: nothing is recorded or sent, even for types
                // whose files were already written. A null comes from a failed path check, a
                // disconnected share or a PostgreSQL error. An empty list passes this check.
                if(fileNames != null) {
                    fileTypeVsFileNames.put(fileType, fileNames);
                    allFileNames.addAll(fileNames);
                }else {
                    logger.info("ODReports:: FileNames are null , Not Sending to Central");
                    return;
                }
            }
            // This list is empty when no query was built or when every file came out empty and was
            // deleted.
            if(!allFileNames.isEmpty()) {
                logger.info("Files to be sent to Central are "+allFileNames);
                // The rows are stored before sending, so the transfer record exists by the time
                // the files go out. If storing throws, nothing is sent.
                mapFileNamesToRequestId(fileTypeVsFileNames, odReportBuilder.getProbeRequestId(), odReportBuilder.getRequestId());
                sendFilesToCentral(allFileNames);
            } else {
                logger.info("ODReports :: allFileNames are null , Not Sending to Central");
            }
        }catch(Exception e){
            logger.warning("Exception in OnDemandReportRequestHandler:::handleRequest , Message : "+e.getMessage());
            logger.throwing(e);
        }
    }

    /**
     * Adds one REPORTSFILETOTRANSFER row per file name, holding the probe request id, the name and
     * its type. All rows are saved in a single DataAccess.add call, and then the same map is
     * registered with the request cache. requestId goes only into the cache, not into the rows.
     */
    public void mapFileNamesToRequestId(Map<String,Vector<String>> fileTypeVsFileNames, long probeRequestId, long requestId) throws Exception {
        DataObject dataObject = new WritableDataObject();
        for(String fileType : fileTypeVsFileNames.keySet()) {
            Vector<String> fileNames = fileTypeVsFileNames.get(fileType);
            for(String eachFile : fileNames) {
                Row reportFileToTransfer = new Row("REPORTSFILETOTRANSFER");
                reportFileToTransfer.set("PROBEREQUESTID",probeRequestId);
                reportFileToTransfer.set("FILENAME",eachFile);
                reportFileToTransfer.set("FILETYPE",fileType);
                dataObject.addRow(reportFileToTransfer);
            }
        }
        // If this add throws, the exception reaches handleRequest and the cache is not updated.
        DataAccess.add(dataObject);

        ProbeRequestFilesCache cache = ProbeRequestFilesCache.getInstance();
        cache.addIntoCache(fileTypeVsFileNames,probeRequestId,requestId);
    }

    /**
     * Only bare file names are passed, not paths. The two numeric arguments are fixed for every
     * call.
     */
    public void sendFilesToCentral(Vector<String> fileNames) {
        NOCServerCommAPI.getInstance().sendFiles(fileNames, 28, 1);
    }

    /**
     * Prepares the query and binds each value by its type tag. For example, types [LONG, STRING]
     * with values [42, "abc"] give setLong(1, 42) and setString(2, "abc").
     */
    public PreparedStatement getPreparedStatement(List<String> preparedStatementTypes, List<Object> preparedStatementValues, String query) throws SQLException, UserTransactionException, NmsStorageException {
        PreparedStatement preparedStatement = null;
        // Returns null without preparing anything when either list is null or the sizes differ,
        // for example three types but two values.
        if(preparedStatementTypes != null && preparedStatementValues != null && preparedStatementValues.size() == preparedStatementTypes.size()) {
            preparedStatement = NmsUtil.relapi.getPreparedStatement(query);
            int i = 0;
            int index = 1;
            // Values are bound in list order at 1-based positions. i indexes the type list and
            // index counts JDBC parameters, so the two always differ by one.
            for(Object value : preparedStatementValues) {
                String type = preparedStatementTypes.get(i);
                // Any tag other than DOUBLE or LONG binds as a string. A value whose text does not
                // parse throws NumberFormatException out of this method.
                if(type.equals("DOUBLE")) {
                    preparedStatement.setDouble(index, Double.parseDouble(value.toString()));
                } else if(type.equals("LONG")) {
                    preparedStatement.setLong(index, Long.parseLong(value.toString()));
                } else {
                    preparedStatement.setString(index, value.toString());
                }
                index++;
                i++;
            }
        }
        return preparedStatement;
    }

    /**
     * Writes the result for one query type to a file in the archive data directory and returns its
     * bare name. It returns null when the path leaves that directory or the network share is down;
     * query errors are logged, not thrown. bcp is tried first, and the JDBC row loop is the
     * fallback.
     */
    public Vector<String> executeQueryAndCreateFileForMSSQL(String query,long probeRequestId, String fileType) {
        ResultSet rs = null;
        OutputStream fos = null;
        PrintWriter pw = null;
        PreparedStatement ps = null;
        Vector<String> fileNames = new Vector<>();
        String dataDir = FileHandler.getFilePath("communication"+File.separator+"archivedata"+File.separator+"data");
        // For example, probe request 42 with type Interface gives OnDemandFiles_42Interface.
        String dataFileName = "OnDemandFiles_"+probeRequestId+fileType;
        String srcFile = dataDir + File.separator + dataFileName;

        try {
            // The check runs before FileHandler is created, so no path outside the data directory
            // is opened.
            if(!checkLFIForODFiles(srcFile)){
                logger.info("LFI detected in checkLFIForODFiles");
                return null;
            }
            FileHandler dataFileHandle = new FileHandler(srcFile);
            if (FileHandler.isNetworkShareDisconnected()) {
                logger.info("ODREPORTS:: MSSQL :: NETWORK SHARE DISCONNECTED....HENCE QUERY EXECTION IS IGNORED");
                return null;
            }
            if(checkIfBCPExists()) {
                boolean status = executeQueryForMSSQLWithBCP(query, dataFileHandle.getAbsolutePath());
                // On bcp success, the name is returned only if the file has at least one line. An
                // empty file is deleted by checkIfFileIsEmpty and an empty list comes back.
                if(status){
                    if(!checkIfFileIsEmpty(new File(srcFile)))
                    {
                        fileNames.add(dataFileName);
                    }
                    return fileNames;
                }
                // Falls through to the JDBC path, which writes the same file again.
                logger.info("FILE DUMP WITH BCP FAILED, HENCE EXECUTING QUERY NORMALLY");
            }

            // This path binds no parameters; the query text runs exactly as given.
            ps = NmsUtil.relapi.getPreparedStatement(query);
            rs = ps.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int count = rsmd.getColumnCount();
            fos = dataFileHandle.getOutputStream();
            pw = new PrintWriter(fos);
            // Each row becomes its column values joined by tabs and ended with CRLF, with SQL NULL
            // written as an empty field. For example, (7, NULL, 3.5) becomes "7\t\t3.5\r\n".
            while(rs.next()) {
                StringBuilder row = new StringBuilder();
                String data = rs.getString(1);
                if(data ==  null){
                    data = "";
                }
                row.append(data);
                for(int i=2; i<=count; i++) {
                    String subsequentData = rs.getString(i);
                    if(subsequentData == null){
                        subsequentData = "";
                    }
                    row.append("\t").append(subsequentData);
                }
                row.append("\r\n");
                pw.write(row.toString());
            }
            if(!checkIfFileIsEmpty(new File(srcFile)))
            {
                fileNames.add(dataFileName);
            }
        } catch(Exception e) {
            logger.warning("Exception occurred in executeQueryAndCreateFileForMSSQL , Message : "+e.getMessage());
            logger.throwing(e);
        } finally {
            // Resources close in the order writer, stream, result set, statement. Each close has
            // its own catch, so one failure does not skip the rest.
            if(pw != null) {
                pw.flush();
                pw.close();
            }
            if(fos != null) {
                try {
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.warning("Exception occurred in executeQueryAndCreateFileForMSSQL, Message : "+e.getMessage());
                    logger.throwing(e);
                }
            }
            if(rs != null) {
                try {
                    rs.close();
                } catch (SQLException throwables) {
                    logger.warning("Exception occurred in executeQueryAndCreateFileForMSSQL, Message : "+throwables.getMessage());
                    logger.throwing(throwables);
                }
            }
            if(ps != null) {
                try {
                    ps.close();
                } catch (SQLException throwables) {
                    logger.warning("Exception occurred in executeQueryAndCreateFileForMSSQL, Message : "+throwables.getMessage());
                    logger.throwing(throwables);
                }
            }
        }
        fileNames.add(dataFileName);
        return fileNames;
    }

    /**
     * Looks for the bcp executable and its resource file at the paths in FileConstants, and logs
     * when either is absent.
     */
    private boolean checkIfBCPExists() {
        boolean isExists = false;
        try {
            File bcpExe = new File(FileConstants.BCP_EXE);
            File bcpRll = new File(FileConstants.BCP_RLL);

            if(!bcpExe.exists()|| !bcpRll.exists()) {
                logger.info("bcp.exe or bcp.rll doesn't exist. ");
            }
            isExists = true;
        } catch (Exception e) {
            logger.warning(" Exception in checkIfBCPExists, Message :"+e.getMessage());
            logger.throwing(e);
        }
        return isExists;
    }

    /**
     * Runs the bcp command and reads its standard output line by line. It returns true once a line
     * containing "rows copied" appears. It returns false if the command cannot be built, the
     * process fails to start, or the output ends first.
     */
    private boolean executeQueryForMSSQLWithBCP(String query, String fileAbsolutePath) {
        boolean status = false;
        try {

            List<String> cmdList= getBCPCommand(query, fileAbsolutePath);

            if(cmdList==null){
                return status;
            }
            ProcessBuilder processBuilder = new ProcessBuilder(cmdList);
            Process p = processBuilder.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;

            while((line = in.readLine()) != null) {
                logger.fine("MSSQL BCP , response line is "+line);
                // After an "Error =" line, every remaining output line is logged as a warning and
                // the loop ends with status still false.
                if (line.contains("Error =")) {
                    while((line = in.readLine()) != null) {
                        logger.warning("Error in executeQueryForMSSQLWithBCP, Message : "+line);
                    }
                } else if (line.contains("rows copied")) {
                    status =true;
                    break;
                }
            }
        } catch (Exception e) {
            logger.warning(" Exception in executeQueryForMSSQLWithBCP, Message : "+e.getMessage());
            logger.throwing(e);
        }
        return status;
    }

    /**
     * Builds the bcp argument list: the query in double quotes, queryout to the given file, the
     * server as host,port, and the database, then credentials, character mode (-c), 10000-row
     * batches (-b) and a 65535-byte packet size (-a). Any exception returns null, which makes the
     * caller report failure and fall back to JDBC.
     */
    private List getBCPCommand(String query, String fileAbsolutePath) {
        try {
            String bcpExe = FileConstants.BCP_EXE;
            DBParamsParser parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
            // For example, host dbhost and port 1433 give "dbhost,1433", the host,port form that
            // -S accepts.
            String dbServerName = parser.getDbHost() + "," + parser.getPort();
            String domainName = parser.getDomainName();
            List<String> cmdList = new ArrayList<>();
            cmdList.add(bcpExe);
            cmdList.add("\""+query+"\"");
            cmdList.add("queryout");
            cmdList.add(fileAbsolutePath);
            cmdList.add("-S");
            cmdList.add(dbServerName);
            cmdList.add("-d");
            cmdList.add(parser.getDBName()) ;
            // A non-empty domain name selects -T for a trusted connection. Otherwise the user name
            // and password from the params file are passed with -U and -P.
            if(domainName != null && !domainName.equals("")) {
                cmdList.add("-T");
            } else {
                cmdList.add("-U");
                cmdList.add(parser.getUserName());
                cmdList.add("-P");
                cmdList.add(parser.getPassword());
            }
            cmdList.add("-c");
            cmdList.add("-b");
            cmdList.add("10000");
            cmdList.add("-a");
            cmdList.add("65535");
            return cmdList;
        } catch (Exception ex) {
            logger.warning("Exception in getBCPCommand, Message : "+ex.getMessage());
            logger.throwing(ex);
            return null;
        }
    }
    /**
     * Writes the result to the same file-name scheme as the MSSQL writer, either row by row over
     * JDBC or through PostgreSQL COPY. It uses a read-only pooled connection, which is handed back
     * in finally. It returns null on a failed path check, a disconnected share or any exception;
     * otherwise the name is included only when the file is non-empty.
     */
    public Vector<String> executeQueryAndCreateFileForPGSQL(String query,long probeRequestId, String fileType) {
        Vector<String> fileNames = new Vector<>();
        // This directory is built from PureUtils.rootDir, while checkLFIForODFiles compares
        // against the directory from FileHandler.getFilePath. Both must resolve to the same place,
        // or every file is refused.
        String dataDir = PureUtils.rootDir+"state"+File.separator+"communication"+File.separator+"archivedata"+File.separator+"data";
        // -1 means the lower-cased OS name does not contain "windows".
        int osCheck = System.getProperty("os.name").toLowerCase().indexOf("windows");
        // On non-Windows systems, each existing level of state/communication/archivedata/data is
        // made writable by all users (ownerOnly false). Missing levels are skipped, not created.
        if(osCheck == -1)
        {
            File f = new File(PureUtils.rootDir+File.separator+"state");
            if(f.exists()){
                f.setWritable(true, false);
            }
            File f1 = new File(PureUtils.rootDir+File.separator+"state"+File.separator+"communication");
            if(f1.exists()){
                f1.setWritable(true, false);
            }
            File f2 = new File(PureUtils.rootDir+File.separator+"state"+File.separator+"communication"+File.separator+"archivedata");
            if(f2.exists()){
                f2.setWritable(true, false);
            }
            File f3 = new File(dataDir);
            if(f3.exists()){
                f3.setWritable(true, false);
            }
        }
        // True when the central database name is mssql, ignoring case; this forces the JDBC row
        // path below.
        boolean centralDbFlag=NmsUtil.getCentralDBName().equalsIgnoreCase("mssql");
        String dataFileName = "OnDemandFiles_"+probeRequestId+fileType;
        String srcFile = dataDir + File.separator + dataFileName;
        ResultSet rs = null;
        OutputStream fos = null;
        PrintWriter pw = null;
        PreparedStatement ps=null;
        Connection con=null;

        try {
            if(!checkLFIForODFiles(srcFile))
            {
                logger.info("LFI detected in checkLFIForODFiles");
                return null;
            }
            con = ConnectionPool.getInstance().createROConnection();
            FileHandler dataFileHandle = new FileHandler(srcFile);
            if (FileHandler.isNetworkShareDisconnected()) {
                logger.info("ODREPORTS:: PGSQL :: NETWORK SHARE DISCONNECTED....HENCE QUERY EXECTION IS IGNORED");
                return null;
            }
            fos = dataFileHandle.getOutputStream();
            pw = new PrintWriter(fos);
            // The row path is used when the database is remote, when the central database is
            // MSSQL, or on non-Windows systems unless USE_PG_COPY_QUERY is "true". For example,
            // Linux with the parameter unset takes the row path, while Windows with a local
            // database and a non-MSSQL central takes COPY.
            if(NotifyMonitorEvents.isRemoteDB || centralDbFlag || (osCheck == -1 && (NmsUtil.getParameter("USE_PG_COPY_QUERY") == null || !NmsUtil.getParameter("USE_PG_COPY_QUERY").equalsIgnoreCase("true"))))
            {
                ps = con.prepareStatement(query);
                rs = ps.executeQuery();
                ResultSetMetaData rsmd = rs.getMetaData();
                int count = rsmd.getColumnCount();
                // Same layout as the MSSQL loop but with no null check, so StringBuilder appends a
                // SQL NULL as the text "null".
                while(rs.next()) {
                    StringBuilder row = new StringBuilder();
                    String data = rs.getString(1);
                    row.append(data);
                    for(int i=2; i<=count; i++) {
                        String subsequentData = rs.getString(i);
                        row.append("\t").append(subsequentData);
                    }
                    row.append("\r\n");
                    pw.write(row.toString());
                }
            }
            else
            {
                // Dump the query result straight into the file through PostgreSQL COPY
                FileOutputStream fileOut = null;
                try
                {
                    // COPY writes through its own FileOutputStream on srcFile. That stream is
                    // closed in the inner finally, before the outer finally flushes and closes pw
                    // and fos.
                    fileOut = new FileOutputStream(srcFile);
                    CopyManager cm = new CopyManager((BaseConnection)con);
                    // The query is wrapped as COPY (query) TO STDOUT. PostgreSQL's default text
                    // format for this gives tab-separated columns with newline-ended rows.
                    cm.copyOut("COPY (" + query + ") TO STDOUT", fileOut);
                }
                catch(Exception e)
                {
                    // Rethrown so that the outer catch logs it and the method returns null.
                    throw e;
                }
                finally
                {
                    if(fileOut != null)
                    {
                        try
                        {
                            fileOut.close();
                        }
                        catch(Exception e)
                        {
                            logger.warning("Exception in executeQueryAndCreateFileForPGSQL while fileClose, Message : "+e.getMessage());
                            logger.throwing(e);
                        }
                    }
                }

            }
        } catch (Exception e) {
            logger.warning("Exception occurred in executeQueryAndCreateFileForPGSQL, Message : "+e.getMessage());
            logger.throwing(e);
            return null;
        } finally {
            if(pw != null) {
                pw.flush();
                pw.close();
            }
            if(fos != null) {
                try {
                    fos.flush();
                } catch (IOException e) {
                    logger.warning("Exception occurred in executeQueryAndCreateFileForPGSQL, Message : "+e.getMessage());
                    logger.throwing(e);
                }
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.warning("Exception occurred in executeQueryAndCreateFileForPGSQL, Message : "+e.getMessage());
                    logger.throwing(e);
                }
            }
            if(rs != null) {
                try {
                    rs.close();
                } catch (SQLException throwables) {
                    logger.warning("Exception occurred in executeQueryAndCreateFileForPGSQL, Message : "+throwables.getMessage());
                    logger.throwing(throwables);
                }
            }
            if(ps != null) {
                try {
                    ps.close();
                } catch (SQLException throwables) {
                    logger.warning("Exception occurred in executeQueryAndCreateFileForPGSQL, Message : "+throwables.getMessage());
                    logger.throwing(throwables);
                }
            }
            if(con != null)
            {
                // The read-only connection goes back to the pool instead of being closed directly.
                ConnectionPool.getInstance().closeROConnection(con);
            }
            // This runs in finally, so the file is checked, and deleted if empty or unreadable,
            // even on the error paths; on those paths the method still returns null.
            if(!checkIfFileIsEmpty(new File(srcFile)))
            {
                fileNames.add(dataFileName);
            }
        }
        return fileNames;
    }

    /**
     * Treats the file as empty when its first readLine returns null, or when opening, reading or
     * closing it throws. An empty file is deleted, or marked for deletion at JVM exit if delete
     * fails. The writers rely on this to drop empty files before listing names.
     */
    private boolean checkIfFileIsEmpty(File file)
    {
        boolean isEmpty = false;
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(file));
            if (br.readLine() == null)
            {
                isEmpty = true;
                logger.info("File is empty -- FileName " + file.getCanonicalPath() + " ---- " + file.getName() );
            }
        }
        catch(Exception e)
        {
            isEmpty = true;
            logger.warning("Exception in checkIfFileIsEmpty, Message : "+e.getMessage());
            logger.throwing(e);
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    isEmpty = true;
                    logger.warning("Exception in checkIfFileIsEmpty, Message : "+e.getMessage());
                    logger.throwing(e);
                }
            }
        }
        if(isEmpty)
        {
            boolean delete = file.delete();
            if(!delete) {
                file.deleteOnExit();
            }
        }
        return isEmpty;
    }

    /**
     * Accepts a path only when its canonical form starts with the canonical archive data
     * directory. Canonicalising resolves ".." segments and symbolic links before the comparison,
     * so data/../x resolves outside the directory and is refused. Any exception also gives false.
     */
    private boolean checkLFIForODFiles(String odReportFilePath)
    {
        try
        {
            File stateDataDirectory = new File(FileHandler.getFilePath("communication" + File.separator + "archivedata" + File.separator + "data"));
            File odReportFile = new File(odReportFilePath);
            if (odReportFile.getCanonicalPath().startsWith(stateDataDirectory.getCanonicalPath()))
            {
                return true;
            }
            logger.info("LFI detected in checkLFIForODFiles, Dir Path : "+stateDataDirectory.getCanonicalPath()+" File path : "+odReportFile.getCanonicalPath());
            return false;
        }
        catch(Exception e)
        {
            logger.warning("Exception in checkLFIForODFiles, Message : "+e.getMessage());
            logger.throwing(e);
        }
        return false;
    }
}
