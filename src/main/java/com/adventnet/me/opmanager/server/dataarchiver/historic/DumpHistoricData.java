/*
 * Exports one slice of a historic table to a CSV file under the data-retention root, zips it, and
 * records the outcome as a row in the historic table. dumpDataInCSVFile drives the sequence.
 * getQuery builds the WHERE clause and stores it on the params. getFileLocation and getFileName
 * derive the folder and name, also stored on the params. writeAndZipData then runs either a
 * PostgreSQL COPY through the JDBC copy manager or an external bcp process for MSSQL. getQuery
 * must run before writeAndZipData, because both export paths read the query back from the params
 * with its ${columnNames} placeholder still unfilled.
 */
package com.adventnet.me.opmanager.server.dataarchiver.historic;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class DumpHistoricData {
    
    /**
     * Does nothing unless DUMP_HISTORIC_DATA is on. The early returns inside the try skip the
     * status row entirely. When the flow falls through instead (a null query, location or name, a
     * failed write, or an exception), a DUMP_FAILED row is written, and only if getDBUpdate is
     * true.
     */
    public void dumpDataInCSVFile(HistoricDataParams historicParams) {
        int status = HistoricDataConstants.DUMP_FAILED; // Failed
        if (HistoricDataConstants.DUMP_HISTORIC_DATA) {
            File file = null;
            try {
                String rootPath = DumpHistoricDataUtil.getRootPath();
                if(rootPath == null) {
                    OpManagerLogger.printErr(1, "rootPath is null for DataRetentionFolder ,Hence DataArchiving Failed", new Exception("null Root Path"));
                    return;
                }
                File originalFolder = new File(rootPath);
                //Get The Query
                String query = this.getQuery(historicParams);
                if (query != null) {
                    //Get The File Location
                    String fileLocation = this.getFileLocation(historicParams);
                    if (fileLocation != null) {
                        
                        File folder = new File(fileLocation);
                        // Canonical paths resolve '..' and symbolic links, so the folder must lie
                        // strictly below the root. The appended separator stops a sibling such as
                        // '/data/ret2' from matching root '/data/ret', and it also rejects the
                        // root itself.
                        if(!folder.getCanonicalPath().startsWith(originalFolder.getCanonicalPath() + File.separator))
                        {
                            OpManagerLogger.printErr(1, "LFI occurred in Folder Name,Hence DataArchiving Failed", new Exception("LFI DataRetention"));
                            return;
                        }
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        //Get The File Name
                        String fileName = this.getFileName(historicParams);
                        if (fileName != null) {
                            //Create The CSV File
                            file = new File(fileLocation + fileName);
                            // Repeats the containment check on the final file path, since the name
                            // from getFileName is appended only after the folder check was made.
                            if(!file.getCanonicalPath().startsWith(originalFolder.getCanonicalPath() + File.separator))
                            {
                                OpManagerLogger.printErr(1, "LFI occurred in File Name,Hence DataArchiving Failed", new Exception("LFI DataRetention"));
                                return;
                            }
                            boolean isSuccess = this.writeAndZipData(historicParams, file);
                            if (isSuccess) {
                                status = HistoricDataConstants.DUMP_SUCCESS; //Success
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A failed status still reaches updateStatusInDB here. file may be null when the flow
            // stopped before the name was resolved.
            if (!historicParams.getDBUpdate()) {
                return;
            }
            this.updateStatusInDB(historicParams, status,file);
        }
    }
    
    /**
     * Returns true only when a non-empty export was written and zipCSVFile succeeds; after an
     * empty or failed export the CSV is removed. Database names other than POSTGRESQL and MSSQL
     * fall through to false without creating a file.
     */
    private boolean writeAndZipData(HistoricDataParams historicParams, File file) {
        boolean isDeleteFile = false;
        try {
            if (PureServerUtils.getDatabaseName().equals("POSTGRESQL")) {
                file.createNewFile();
                FileWriter fw = null;
                long rowCount = 0;
                Connection conn = null;
                try {
                    conn = NmsUtil.relapi.getConnectionPool().getConnection();
                    CopyManager cm = new CopyManager((BaseConnection) conn);
                    fw = new FileWriter(file);
                    // copyOut streams the COPY output straight into the writer and returns the
                    // number of rows exported. Zero rows marks the file for deletion, so no empty
                    // archive is zipped.
                    rowCount = cm.copyOut(this.getPGSQLCommand(historicParams,file), fw);
                    if (rowCount == 0) {//No data About to dump ,Therefore, delete
                        isDeleteFile = true;
                    }
                    fw.flush();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    isDeleteFile = true;//Error Occurred
                } finally {
                    if (fw != null) {
                        try {
                            fw.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // The writer and connection are already closed at this point, so the file can be
                // deleted or zipped.
                if (isDeleteFile) {
                    this.deleteFile(file);
                    return false;
                }
                //Now zip the file
                return DumpHistoricDataUtil.zipCSVFile(file);
            }
            else if (PureServerUtils.getDatabaseName().equals("MSSQL")) {
                final File bcpExe = new File(FileConstants.BCP_EXE);
                final File bcpRll = new File(FileConstants.BCP_RLL);
                // Both bcp files must exist before anything runs. The CSV has not been created
                // yet, so deleteFile here only removes a file already at that path.
                if (!bcpExe.exists() || !bcpRll.exists()) {//Log the error and fail
                    OpManagerLogger.printErr(1, "bcp.exe or bcp.rll doesn't exist, Hence Data Archiving Failed. ", new Exception("bcp not found"));
                    this.deleteFile(file);
                    return false;
                }
                //File exists
                file.createNewFile();
                
                //Get The Query
                String query = historicParams.getQuery();
                
                //Select explicit columns for statsdata
                if(historicParams.getLookUpTable().toLowerCase().contains("statsdata_")) {
                    
                    // With ',' as the bcp field terminator, wrapping INSTANCE in char(34) double
                    // quotes keeps any comma inside it from reading as a column break. Other
                    // tables export every column.
                    query =  query.replace("${columnNames}", "POLLID,char(34)+INSTANCE+char(34) as INSTANCE,TTIME,VAL,MINVALUE,MAXVALUE,TINTERVAL");
                }
                else {
                    query =  query.replace("${columnNames}", "*");
                }
                
                try {
                    //Construct processBuilder
                    List<String> cmdList  = this.getBCPCommand(query, file);
                    ProcessBuilder processBuilder = new ProcessBuilder(cmdList);
                    Process p = processBuilder.start();
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    boolean status = false;
                    String line = null;
                    // Scans bcp's standard output for its summary line. A line containing 'rows
                    // copied' that is not exactly '0 rows copied', for example '1500 rows
                    // copied.', marks success.
                    while((line = in.readLine()) != null) {
                        
                        if(line.contains("rows copied")) {
                            if(!line.equalsIgnoreCase("0 rows copied")) {
                                status = true;
                                break;
                            }
                        }
                    }
                    while(in.readLine() != null) {
                        // Drain the remaining output so the process can exit.
                    }
                    // A non-zero exit code overrides any success seen in the output.
                    if(p.waitFor() != 0) {
                        status = false;
                    }
                    if(!status) {
                        this.deleteFile(file);
                        return false;
                    }
                    //Zip the CSV
                    return DumpHistoricDataUtil.zipCSVFile(file);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.deleteFile(file);
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Adds one row per call. PATH_COLUMN gets the zip path only when the dump succeeded and a file
     * exists, otherwise NULL_STR. Start and end times must parse as longs, or the row is not
     * written and the exception is only printed.
     */
    private void updateStatusInDB(HistoricDataParams historicParams, int status,File file) {
        try {
            //Update status in DB
            DataObject dObj = DataAccess.constructDataObject();
            Row fileRow = new Row(HistoricDataConstants.HISTORIC_TABLE);
            fileRow.set(HistoricDataConstants.TIME_COLUMN, new Long(System.currentTimeMillis()));
            fileRow.set(HistoricDataConstants.LOOKUP_COLUMN, historicParams.getLookUpTable());
            fileRow.set(HistoricDataConstants.STATUS_COLUMN, status);
            fileRow.set(HistoricDataConstants.STARTTIME_COLUMN, Long.parseLong(historicParams.getStartTime()));
            fileRow.set(HistoricDataConstants.ENDTIME_COLUMN, Long.parseLong(historicParams.getEndTime()));
            if(file != null && status == HistoricDataConstants.DUMP_SUCCESS) {
                
                fileRow.set(HistoricDataConstants.PATH_COLUMN, DumpHistoricDataUtil.getZipFilePath(file));
            }
            else {
                //File doesn't exists
                fileRow.set(HistoricDataConstants.PATH_COLUMN,HistoricDataConstants.NULL_STR);
            }
            fileRow.set(HistoricDataConstants.PROBEID_COLUMN, null);
            dObj.addRow(fileRow);
            DataAccess.add(dObj);
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds 'Select ${columnNames} from <target> where ...' and leaves the placeholder for the
     * export path to fill. A non-null criteria string replaces the time range entirely. Otherwise
     * equal start and end give an equality test, and different ones give the range (start, end].
     * TIMESTAMP values are quoted and TIMEINMILLIS values are not. For example, TIMEINMILLIS with
     * start 1000, end 2000 on column TTIME yields '... where TTIME > 1000 and TTIME <= 2000'. Any
     * other data type returns null and leaves the stored query unchanged.
     */
    private String getQuery(HistoricDataParams historicParams) {
        try {
            StringBuffer query = new StringBuffer();
            query.append("Select ${columnNames} from ").append(historicParams.getTargetTable()).append(" where ");
            String criteria = historicParams.getCriteriaString();
            if (criteria != null) {
                query.append(criteria);
                
                historicParams.setQuery(query.toString());
                return query.toString();
            }
            String startTime = historicParams.getStartTime();
            String endTime = historicParams.getEndTime();
            String dataType = historicParams.getDataType();
            if (startTime.equals(endTime)) {
                query.append(historicParams.getColumnName()).append(" = ");
                if (dataType.equalsIgnoreCase(HistoricDataConstants.TIMESTAMP)) {
                    query.append("'").append(startTime).append("'");
                    historicParams.setQuery(query.toString());
                    return query.toString(); 
                }
                else if (dataType.equalsIgnoreCase(HistoricDataConstants.TIMEINMILLIS)) {
                    query.append(startTime);
                    historicParams.setQuery(query.toString());
                    return query.toString(); 
                }
            }
            else {
                if (dataType.equalsIgnoreCase(HistoricDataConstants.TIMESTAMP)) {
                    query.append(historicParams.getColumnName()).append(" > ").append("'").append(startTime).append("'");
                    query.append(" and ");
                    query.append(historicParams.getColumnName()).append(" <= ").append("'").append(endTime).append("'");

                    historicParams.setQuery(query.toString());
                    return query.toString(); 
                }
                else if (dataType.equalsIgnoreCase(HistoricDataConstants.TIMEINMILLIS)) {
                    query.append(historicParams.getColumnName()).append(" > ").append(startTime);
                    query.append(" and ");
                    query.append(historicParams.getColumnName()).append(" <= ").append(endTime);

                    historicParams.setQuery(query.toString());
                    return query.toString(); 
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Assembles the bcp argument list: a queryout export to the file, a comma field terminator, a
     * newline row terminator, character mode (-c), batches of 10000 rows and packet size 65535. A
     * non-empty domain name selects a trusted connection (-T); otherwise -U and -P pass the
     * configured user and password. Returns null if reading the DB params throws, which makes the
     * ProcessBuilder constructor throw in the caller, so the file is deleted.
     */
    private List getBCPCommand(String query,File file) {
        try {
            String bb = FileConstants.BCP_EXE;
            DBParamsParser parser = DBParamsParser.getInstance(new File(com.adventnet.nms.util.FileConstants.DBPARAMS_CONF));
            // bcp's -S takes the server as host,port.
            String dbServerName = parser.getDbHost() + "," + parser.getPort();
            String domainName = parser.getDomainName();
            //prepare file content
            List<String> cmdList1 = new ArrayList<String>();
            
            cmdList1.add(bb);
            cmdList1.add("\"" + query + "\"");
            cmdList1.add("queryout");
            cmdList1.add(file.getAbsolutePath());
            cmdList1.add("-S");
            cmdList1.add(dbServerName);
            cmdList1.add("-d");
            cmdList1.add(parser.getDBName());
            if (domainName != null && !domainName.equals("")) {
                cmdList1.add("-T");
            } else {
		cmdList1.add("-U");
		cmdList1.add(parser.getUserName());
		cmdList1.add("-P");
		cmdList1.add(parser.getPassword());
            }
            cmdList1.add("-t");
            cmdList1.add("\",\"");
            cmdList1.add("-r");
            cmdList1.add("\"\\n\"");
            cmdList1.add("-c");
            cmdList1.add("-b");
            cmdList1.add("10000");
            cmdList1.add("-a");
            cmdList1.add("65535");
            return cmdList1;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Wraps the stored query in COPY (...) TO STDOUT with a comma delimiter and a CSV header row.
     * For statsdata_ tables it names the seven columns explicitly. INSTANCE is not wrapped in
     * quotes here because CSV mode quotes fields that contain the delimiter.
     */
    private String getPGSQLCommand(final HistoricDataParams historicParams,final File file) {
        try {
            StringBuffer sb = new StringBuffer("COPY ( ");
            String query = historicParams.getQuery();
            if(historicParams.getLookUpTable().toLowerCase().contains("statsdata_")) {
                query =  query.replace("${columnNames}", "POLLID,INSTANCE,TTIME,VAL,MINVALUE,MAXVALUE,TINTERVAL");
            }
            else {
                query =  query.replace("${columnNames}", "*");
            }
            sb.append(query);
            sb.append(" ) TO STDOUT delimiter ',' CSV Header");
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Joins the root, the module folder (from the lookup table) and the date folder (from the
     * start time) by plain string concatenation. Any null part yields null, and the params are
     * left without a location.
     */
    private String getFileLocation(HistoricDataParams historicParams) {
        try {
            //1.Get Root Path
            String fileLocation = DumpHistoricDataUtil.getRootPath();
            if(fileLocation == null) {
                return null;
            }
            //2.Get Module Path
            String modulePath = DumpHistoricDataUtil.getModuleFolderPath(historicParams.getLookUpTable());
            if(modulePath == null) {
                return null;
            }
            fileLocation = fileLocation + modulePath;
            //3.Get Date Path
            String datePath = DumpHistoricDataUtil.getDateFolderPath(historicParams.getStartTime());
            if(datePath == null) {
                return null;
            }
            fileLocation = fileLocation + datePath;
            historicParams.setFileLocation(fileLocation);
            return fileLocation;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * The name is derived from the lookup table and the time range, and it is stored on the params
     * before returning.
     */
    private String getFileName(HistoricDataParams historicParams) {
        try {
            String fileName = DumpHistoricDataUtil.getFileName(historicParams.getLookUpTable(),historicParams.getStartTime(),historicParams.getEndTime());
            
            if(fileName == null) {
                return null;
            }
            historicParams.setFileName(fileName);
            return fileName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * If delete fails and the file still exists, deleteOnExit schedules its removal at JVM
     * shutdown.
     */
    private void deleteFile(File file) {
        try {
            file.delete();
            if(file.exists()) {
                file.deleteOnExit();
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
