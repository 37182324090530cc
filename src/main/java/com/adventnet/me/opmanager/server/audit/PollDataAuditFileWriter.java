/*
 * Buffers poll-data lines in memory, writes them in batches to a temp file, then bulk-loads that
 * file into a table named for the current day, using PostgreSQL COPY or an MSSQL file load
 * depending on the database type. Producers call save, which appends through addBuffer and, once
 * more than bufferCnt lines are pending, swaps the two builders and writes the full one to the
 * open PrintWriter. The writer is opened only by initTempFile, reached through
 * closeTempFileWriters, so that call must come before any flush can reach a file. dumpThresholdPD
 * closes the current file, opens a fresh one with the alternate name, loads the closed file and
 * deletes it. The class also stores hourly averages of poll statistics and compares measured poll
 * rates with the expected rate.
 */
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.netflow.utils.CustomStrBuilder;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.util.DBDumpUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Single shared instance, created lazily by getInstance; the constructor only reads the database
 * type.
 */
public class PollDataAuditFileWriter {

    private static PollDataAuditFileWriter pwInstOne;
    private static Logger pollLogger = Logger.getLogger("MONITOR_POLLLOG");
    public static final String FIELD_TERMINATOR = ",";
    public static final String LINE_TERM = "\\n";
    public static final String LINE_TERMINATOR = "\n";
    public static final String LINE_TERMINATOR_MSSQL = "0x0A";
    /**
     * Number of pending lines that triggers a flush in save; it also sizes each builder at 500 *
     * 300 = 150000 characters.
     */
    private static int bufferCnt = 500;
    /**
     * Set only by initTempFile, to rootDir/pdstats/tmp; it is static, so every path built here
     * depends on that call having run.
     */
    private static String tmpFileLoc = "";

    public static final String STATS_LOG_FILE = "STATSDATA_LOG";
    public static final String PD_PERF_TABLE = "PDThresholdStatsData";
    public static final String POLL_STATS_TABLE = "MonitorPerformanceStatistics";

    /**
     * Appenders write into custStrBldLocal while tempBuilder holds the batch being written;
     * swapBuilder exchanges the two references.
     */
    public CustomStrBuilder custStrBldLocal = new CustomStrBuilder(bufferCnt * 300);
    public CustomStrBuilder tempBuilder = new CustomStrBuilder(bufferCnt * 300);
    /**
     * Cleared by the thread that starts a flush and set again in swapBuilder, so save starts a new
     * flush only after the previous swap.
     */
    public boolean isReset = true;
    public boolean isLogReset = true;
    /**
     * Lines appended since the last swap; both swapBuilder and writeToFile set it back to 0.
     */
    public int pdCount = 0;
    /**
     * appenLock guards appends and the builder swap, pdWriterLock guards the writers and file
     * name, and fileLock serializes the flush started by save.
     */
    private final Lock appenLock = new ReentrantLock();
    private final Lock pdWriterLock = new ReentrantLock();

        private Lock fileLock = new ReentrantLock();
    /**
     * Flips between 1 and 0 each time a new temp file is opened, so consecutive files get
     * different names and a new file never overwrites the one being loaded.
     */
    private int fileCount = 0;
    private String currFileName = null;
    private FileWriter fWriter = null;
    private PrintWriter pWriter = null;
    /**
     * Quoted, comma-separated protocol list built once from the COLL_STATS_PROTOCOL property, e.g.
     * "a,b" becomes "'a','b'", and passed to the expected-rate lookup.
     */
    private String protoSel = null;
    /**
     * Columns that get an index after a PostgreSQL load; the index at position i is named
     * <table>_IDX<i>, giving _IDX0 to _IDX4.
     */
    private ArrayList<String> pthresholdCol = new ArrayList<String>(Arrays.asList("REQ_CRTIME", "RESP_CRTIME", "RESP_PRTIME", "SCHEDULE_TIME", "COLLECTIONTIME"));

    /**
     * Name of the table that dumpThresholdPD loads into; it is set by updateAndCreateNewTable.
     */
    private String currPDThresholdTable = null;
    /**
     * Date suffix of the last table handled, so the existence check and create run only once for
     * each calendar day.
     */
    private String prevTableCreateTime = "";

     public int pdlogCount = 0;
     public CustomStrBuilder logcustStrBldLocal = new CustomStrBuilder(bufferCnt * 300);
     public CustomStrBuilder logtempBuilder = new CustomStrBuilder(bufferCnt * 300);

     /**
      * Replaced in init; any value other than POSTGRESQL sends loads and table creation down the
      * MSSQL path.
      */
     private String dbType = "POSTGRESQL";

    private PollDataAuditFileWriter() {
        init();
    }

    /**
     * The null check is repeated inside the class lock so that two first callers cannot both
     * construct an instance.
     */
    public static PollDataAuditFileWriter getInstance() {

        if (pwInstOne == null) {
            synchronized (PollDataAuditFileWriter.class) {
                pwInstOne = (pwInstOne == null) ? new PollDataAuditFileWriter() : pwInstOne;
                pollLogger.info(" Poll Tmp File location :" + tmpFileLoc);
            }
        }
        return pwInstOne;
    }

    private void init() {
          dbType = PureServerUtils.getDatabaseName();
    }

    /**
     * Runs dumpHourlyAverage on a new thread so the caller does not wait for the database write;
     * the thread name starts with the caller's thread id.
     */
    public void updatePollStatstoDB() {
        Thread loaderHourlyAvg = new Thread(Thread.currentThread().getId() + "LoaderHourlyAvg") {

            @Override
            public void run() {
                dumpHourlyAverage();
            }

        };
        loaderHourlyAvg.start();
    }

    /**
     * Gathers each audit instance's non-null averaged row into one DataObject and stores them all
     * in a single add; null rows are skipped and nothing is written when none remain. Exceptions
     * are logged, not rethrown.
     */
    public void dumpHourlyAverage() {
        long currTime = System.currentTimeMillis();
        try {
            PollStatsAudit[] list = PollDataCollAudit.getInstance().getAuditStatsList();
            if (list == null) {
                return;
            }
            DataObject dataObj = DataAccess.constructDataObject();
            for (PollStatsAudit audtInst : list) {
                Row pdRow = audtInst.clearAndGetAvgPollStatistics(currTime, POLL_STATS_TABLE);
                if (pdRow != null) {
                    dataObj.addRow(pdRow);
                    pollLogger.info(" Data added successfully for Instance Protocol=" + audtInst.getProtocol());
                }
            }
            if (!dataObj.isEmpty()) {
                DataAccess.add(dataObj);
            } else {
                pollLogger.info(" No Data available to store...");
            }
        } catch (Exception exT1) {
            pollLogger.info(" PollPertStatsHourly Error in adding data :" + exT1.getMessage());
            exT1.printStackTrace();
        }
    }

    /**
     * Rounds totalPolls / diffInSec to two decimals, e.g. 7200 polls over 3600 s gives 2.0, and
     * returns true when that is below the expected rate for protoSel. The US symbols keep the
     * decimal separator a dot so parseDouble can read it back. Any exception makes the result
     * false.
     */
    public boolean checkAndGenerateAlert(double totalPolls,double diffInSec) {
        try{
          DecimalFormat dft = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
          double actPDR = Double.parseDouble(dft.format(totalPolls / diffInSec));
          double expPDR = Double.parseDouble(OpManagerDBUtil.getInstance().getPdPerSecRate(null, protoSel));
            return (actPDR < expPDR);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * proto only labels the event and alarm code, falling back to protoSel when null; the expected
     * rate is always looked up for protoSel. A critical event is raised only when genAlert is set
     * and the rate is low. A parse failure in the lookup is not caught and reaches the caller.
     */
    public HashMap<String,String> getPollRateDetails(String protoCol,double lastHourPDRate, boolean genAlert) {
        HashMap<String,String> details = new HashMap<String,String>(5);
        String proto = (protoCol == null?protoSel:protoCol);
         double expPDR = Double.parseDouble(OpManagerDBUtil.getInstance().getPdPerSecRate(null, protoSel));

        if(genAlert && lastHourPDRate < expPDR){
           String productName = "OpManager";
           String errMessage = " Poll Rate for :"+proto+" is less than Expected Poll Rate :"+expPDR;
           String alarmCode = "OpManager_PollRateErr_"+proto;
           pollLogger.info(" PolLRateDetails generate Event" );
           OpManagerServerUtil.generateEvent(productName,
                         OpManagerUtil.getInstance().getCriticalSeverity(), alarmCode, productName,
                     errMessage, alarmCode, productName,productName+" Error");
         }
         details.put("expectedRate", String.valueOf(expPDR));
         details.put("lastHourRate", String.valueOf(lastHourPDRate));
         details.put("dataPollThCount",String.valueOf(Scheduler.getNoOfThreadsSpecified("datapoll")));
         details.put("pdRateLow",String.valueOf(lastHourPDRate < expPDR));
         pollLogger.info(" PolLRateDetails :"+details);
         return details;
    }


    /**
     * Loads the closed temp file into the current day's table and then deletes it. Nothing is
     * loaded, and the file is kept, while pdCount is 0 and the file is still empty. The file is
     * deleted in the finally block, even when the load fails.
     */
    public void dumpThresholdPD() {
        File tmpFile = null;
        // Runs first so currPDThresholdTable names the table for the day of the dump before any
        // load uses it.
        updateAndCreateNewTable(PD_PERF_TABLE,false);
        try {
            String file = getTempFileName();
            if (file == null) {
                return;
            }
            tmpFile = new File(tmpFileLoc + File.separator + file);
            // Skips the load only when no lines are pending and the file is empty; pending lines
            // are written to the file by closeTempFileWriters before loading.
            if (pdCount == 0 && tmpFile.length() == 0) {
                tmpFile = null;
            }
            if (tmpFile != null && tmpFile.exists()) {
                String filePath = tmpFile.getCanonicalPath();
                // Uses forward slashes because the path is embedded in the load statement.
                filePath = filePath.replace('\\', '/');
                // Flushes pending lines, closes this file and opens the alternate one, so tmpFile
                // is complete and closed while new lines go to the next file.
                closeTempFileWriters("PDStats");
                if("POSTGRESQL".equals(dbType) == true){
                    loadAggFileForPgsql(filePath,currPDThresholdTable,null);
                    pollLogger.info(" PollData for Threshold Viloation is added to DB successfully to :"+currPDThresholdTable);
                } else {
                      // Rows are split on commas and ended by the 0x0A newline; load errors go to
                      // pdSqlError.txt.
                      DBDumpUtil.getInstance().loadMSSqlTableFromFile(filePath, currPDThresholdTable, FIELD_TERMINATOR, LINE_TERMINATOR_MSSQL, null, "pdSqlError.txt");
                      pollLogger.info(" PollData for Threshold Viloation is added to DB successfully to MSSQL :"+currPDThresholdTable);
                }
               
            } 
        } catch (Exception ex) {
            pollLogger.info(" Error while dumping data into the Table: " + currPDThresholdTable + " Error Message:" + ex.getMessage());
        } finally {
             try {
                    if (tmpFile != null && tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    tmpFile = null;
             } catch (Exception al) {
                        al.printStackTrace();
             }
        }
    }


    /**
     * Produces, for example, COPY T FROM '/p/f.txt' WITH DELIMITER  AS ','. columnList is inserted
     * as given, so it must carry its own parentheses. COPY FROM a file reads it on the database
     * server, so the path must be visible to that server.
     */
    private String getLoadPSQLQuery(String fileName, String tableName, String columnList) throws Exception {
        StringBuilder query = new StringBuilder();
        query = query.append("COPY ").append(tableName).append((columnList != null)?columnList:"").append(" FROM '").
                              append(fileName).append("' WITH DELIMITER  AS '").
                              append(FIELD_TERMINATOR).append("'");
        return query.toString();
    }


    /**
     * Drops _IDX0 to _IDX4, runs COPY, then recreates one index per pthresholdCol column, all on
     * one connection. An exception is printed and stops the remaining statements.
     */
    private void loadAggFileForPgsql(String fName,String tableName,String columnList) {
        Connection con = null;
        Statement stmt = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.createStatement();
            stmt.executeUpdate(getDropIndexQryPSQL(tableName,4));
            stmt.executeUpdate(getLoadPSQLQuery(fName, tableName, columnList));
            stmt.executeUpdate(getCreateIndexQryPSQL(tableName,pthresholdCol));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Runs one statement on its own connection; failures are printed and not reported to the
     * caller.
     */
    private void insertAndUpdateDB(String qry) {
        Connection con = null;
        Statement stmt = null;
        try {
                con = RelationalAPI.getInstance().getConnection();
                stmt = con.createStatement();
                stmt.executeUpdate(qry);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes a new connection and statement for each query; the first failure ends the loop and
     * skips the rest.
     */
    private void insertAndUpdateDB(ArrayList<String> qry) {
        Connection con = null;
        Statement stmt = null;
        try {
            for(int i=0,j=qry.size();i<j;i++){
                String qryStr = qry.get(i);
                con = RelationalAPI.getInstance().getConnection();
                stmt = con.createStatement();
                stmt.executeUpdate(qryStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The loop includes indexCount, so 4 yields five DROP INDEX IF EXISTS statements (_IDX0 to
     * _IDX4) joined by semicolons and run in one call.
     */
    private String getDropIndexQryPSQL(String tableName,int indexCount) {
        StringBuilder sb = new StringBuilder();
        String prefix = "DROP INDEX IF EXISTS ";
        for (int i = 0; i <= indexCount; i++) {
          sb.append(prefix).append(tableName).append("_IDX").append(i).append(";");
        }
        return sb.toString();
    }

    /**
     * One CREATE INDEX per column, numbered by its position in cols.
     */
    private String getCreateIndexQryPSQL(String tableName,ArrayList cols) {
        String s = " CREATE INDEX ";
        StringBuilder sb = new StringBuilder();
        for(int i=0,j=cols.size();i<j;i++){
           sb.append(s).append(tableName).append("_IDX").append(i).append(" ON ").append(tableName).append(" (" + cols.get(i) + "); ");
        }
        return sb.toString();
    }

    /**
     * PostgreSQL gets CREATE TABLE IF NOT EXISTS with five indexes. Any other database gets a
     * T-SQL batch that creates the table only when sysobjects has no user table ('U') of that
     * name, followed by the same indexes.
     */
    private String getTableCreateQuery(String tableName){

        StringBuilder sb = new StringBuilder();
        if("POSTGRESQL".equals(dbType)){
             sb.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append("(POLLID bigint NOT NULL,THRESHOLD int NOT NULL default '0', " +
                     "REQ_CRTIME bigint NOT NULL default '0',RESP_CRTIME bigint NOT NULL default '0', RESP_PRTIME bigint NOT NULL default '0'," +
                     "SCHEDULE_TIME bigint NOT NULL default '0',COLLECTIONTIME bigint NOT NULL default '0');");
             sb.append("CREATE INDEX ").append(tableName+"IDX0 ON ").append(tableName+" (REQ_CRTIME);");
             sb.append("CREATE INDEX ").append(tableName + "_IDX1 ON " + tableName + " (RESP_CRTIME);");
             sb.append("CREATE INDEX " + tableName + "_IDX2 ON " + tableName + "(RESP_PRTIME);");
             sb.append("CREATE INDEX " + tableName + "_IDX3  ON " + tableName + " (SCHEDULE_TIME);");
             sb.append("CREATE INDEX " + tableName + "_IDX4 ON " + tableName + " (COLLECTIONTIME);");
        }   else
        {
             sb.append("IF NOT EXISTS (select * from sysobjects where name='").append(tableName).append("' and xtype='U') CREATE TABLE ").append(tableName).append(" (POLLID bigint NOT NULL,THRESHOLD int NOT NULL default '0', " +
                     "REQ_CRTIME bigint NOT NULL default '0',RESP_CRTIME bigint NOT NULL default '0', RESP_PRTIME bigint NOT NULL default '0'," +
                     "SCHEDULE_TIME bigint NOT NULL default '0',COLLECTIONTIME bigint NOT NULL default '0') ");
             sb.append(" CREATE INDEX ").append(tableName+"IDX0 ON ").append(tableName+" (REQ_CRTIME)");
             sb.append(" CREATE INDEX ").append(tableName + "_IDX1 ON " + tableName + " (RESP_CRTIME)");
             sb.append(" CREATE INDEX " + tableName + "_IDX2 ON " + tableName + "(RESP_PRTIME)");
             sb.append(" CREATE INDEX " + tableName + "_IDX3  ON " + tableName + " (SCHEDULE_TIME)");
             sb.append(" CREATE INDEX " + tableName + "_IDX4 ON " + tableName + " (COLLECTIONTIME);");
        }
        return sb.toString();
    }


   /**
    * Creates the table only when connection metadata lists no table of that name. It returns true
    * only if the create ran and reported 0 rows, as DDL does, and false when the table exists or
    * an error occurs.
    */
   public boolean createPDThresholdTable(String tableName) {
        Connection con = null;
        Statement stmt = null;
        DatabaseMetaData dbm = null;
        ResultSet rs = null;
        boolean created = false;
        try {
                   con = RelationalAPI.getInstance().getConnection();
                   dbm = con.getMetaData();
                   rs = dbm.getTables(null, null, tableName, null);
                   if (!rs.next()) {
                    stmt = con.createStatement();
                    int rowCount = stmt.executeUpdate(getTableCreateQuery(tableName));
                    if (rowCount == 0) {
                        pollLogger.info(" PollThresholdStatsData Table Created successfully");
                        created = true;
                    } else {
                        return false;
                    }
                   }
        } catch (Exception e) {
            pollLogger.info(" Table Creation message :" + e.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return created;
    }

    public String getCurrentTableName() {
        return currPDThresholdTable;
    }

    /**
     * Both parameters go unread; the name always comes from PD_PERF_TABLE and the current date.
     * prevTableCreateTime is updated whether or not the create happened, so later calls on the
     * same day return at the first check.
     */
    private void updateAndCreateNewTable(String tableName,boolean isPerfTable) {
        try {
             String newDate = getDateString(System.currentTimeMillis()).replace('-', '_');
             if (newDate.equals(prevTableCreateTime)) {
                    // Request to update or create same table return in such case
                    return;
              }
             currPDThresholdTable = PD_PERF_TABLE + newDate;
             if (createPDThresholdTable(currPDThresholdTable)) {
                    prevTableCreateTime = newDate;
                    pollLogger.info(" PD Stats Table created :" + currPDThresholdTable);
              } else {
                    prevTableCreateTime = newDate;
                    pollLogger.info(" PD Stats Table already exists :" + currPDThresholdTable + " prevTableCreateTime:" + prevTableCreateTime + " new Date:" + newDate);
              }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds month-day-year in the default time zone with no zero padding; 1 is added because
     * Calendar.MONTH counts from 0. Month 3, day 5, year Y gives "3-5-Y".
     */
    private String getDateString(long time) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(new Date(time));
        String tmp = cal.get(cal.MONTH) + 1 + "-" + cal.get(cal.DATE) + "-" + cal.get(cal.YEAR);
        return tmp;
    }

    /**
     * Same format for a given year and month; the day field is never set, so it keeps the current
     * day of the month.
     */
    private String getDateString(String year, String month) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        cal.set(Calendar.YEAR, Integer.parseInt(year));
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        String tmp = cal.get(cal.MONTH) + 1 + "-" + cal.get(cal.DATE) + "-" + cal.get(cal.YEAR);
        return tmp;
    }


    /**
     * Takes today's year, month and day as seen in timeZone, then builds a Date with the given
     * time of day in the JVM's default zone. The deprecated constructor counts years from 1900,
     * hence year1 - 1900. An unknown zone ID falls back to GMT.
     */
    public static Date getTZDate(int hr, int min, int sec, String timeZone) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone(timeZone));
        cal.setTime(new Date());
        int year1 = cal.get(Calendar.YEAR);
        int month1 = cal.get(Calendar.MONTH);
        int date1 = cal.get(Calendar.DAY_OF_MONTH);
        Date dt = new Date(year1-1900, month1, date1);
        dt.setHours(hr);
        dt.setMinutes(min);
        dt.setSeconds(sec);
        return dt;
    }


    /**
     * Returns false if getting the connection or running the statement throws, and true otherwise;
     * close errors are only printed.
     */
    public boolean executeUpdate(String query) {
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            stmt.executeUpdate(query);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }catch(Exception ee){
                ee.printStackTrace();
            }
        }
        return true;
    }


    /**
     * Gives the same name format as updateAndCreateNewTable, so callers can find the table written
     * for that period.
     */
    public String getPDThresholdTableName(String yyyy, String mm){
        String dt = getDateString(yyyy, mm).replace('-', '_');
        return PD_PERF_TABLE+dt;
    }

    public String getPDThresholdTableName(long time){
        String dt = getDateString(time).replace('-', '_');
        return PD_PERF_TABLE+dt;
    }

    /**
     * mkdir creates only the last directory, which is why initTempFile creates pdstats before its
     * tmp child. The result is logged, not thrown.
     */
    private void createAggDataDirectory(String file, String message) {
        boolean flag = true;
        File f = new File(file);
        if (!f.exists()) {
            flag = f.mkdir();
            pollLogger.info("Creating " + message + "...." + flag);
        }
    }

    /**
     * The isReset and pdCount test runs without a lock, so several threads may pass it. fileLock
     * lets them flush one at a time; with bufferCnt 500 the first flush happens on the 501st line.
     */
    public void save(CustomStrBuilder cusStrBuilder) {
        addBuffer(cusStrBuilder);
        if (isReset && pdCount > bufferCnt) {
            // First get the lock and reset the flag, hence allowing
            // other threads to get in else return the parent.
            try {
                fileLock.lock();
                // Here only single thread will get entry.
                isReset = false;
                pdCount = 0;
                writeToFile();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                fileLock.unlock();
            }
        }
    }


    /**
     * Swapping first lets appenders keep filling the other builder while this batch is written.
     * Clearing afterwards leaves tempBuilder empty as the next swap target. pdCount is zeroed in
     * finally even if the write fails.
     */
    public void writeToFile() {
        pdWriterLock.lock();
        try {
            swapBuilder();
            pWriter.write(this.tempBuilder.getCharArrRef(), 0, tempBuilder.getCharCount());
            pWriter.flush();
            tempBuilder.clear();
        } catch (Exception ex2) {
            ex2.printStackTrace();
        } finally {
            pdCount = 0;
            pdWriterLock.unlock();
        }
    }

    public int getFileCount() {
        return fileCount;
    }

    public String getTempFileName() {
        return currFileName;
    }

    public void setTempFileName(String fileName) {
        this.currFileName = fileName;
    }

    /**
     * Directories are ensured and tmpFileLoc is set even when a writer is already open; only then
     * does the call return early. Otherwise it flips fileCount, creates and truncates the new
     * file, and builds protoSel once. Autoflush on the PrintWriter applies only to println and
     * format, so writeToFile flushes explicitly.
     */
    private void initTempFile(String protocol) {
        pdWriterLock.lock();
        try {
            tmpFileLoc = PureUtils.rootDir + File.separator + "pdstats"+ File.separator +"tmp";
            try {
                createAggDataDirectory(PureUtils.rootDir + File.separator + "pdstats", " pdstats ");
                createAggDataDirectory(tmpFileLoc, " pd tmp logs ");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (pWriter != null) {
               return;
            }
            fileCount = (fileCount == 0) ? 1 : 0;
            currFileName = getFileName(protocol);
            StringBuilder tempFilName = new StringBuilder();
            tempFilName.append(tmpFileLoc).append(File.separator).append(currFileName);
            File tempFlowLog = new File(tempFilName.toString());
            tempFlowLog.createNewFile();
            fWriter = new FileWriter(tempFlowLog, Boolean.FALSE);
            pWriter = new PrintWriter(new BufferedWriter(fWriter), Boolean.TRUE);
            pollLogger.info(" PollWriter Inside initTempFile :"+currFileName+" FileCount ="+fileCount);
            String collStatsProto = PollingStatsUtil.getInstance().getProperty("COLL_STATS_PROTOCOL");
              if (protoSel == null && collStatsProto != null) {
                String[] slist = collStatsProto.split(",");
                StringBuilder s = new StringBuilder();
                s.append("'" + slist[0] + "'");
                for (int i = 1; i < slist.length; i++) {
                    s.append(",").append("'").append(slist[i]).append("'");
                }
                if (protoSel == null) {
                    protoSel = s.toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            pdWriterLock.unlock();
        }
    }


    /**
     * Gives PollDataLog_<protocol>_<0 or 1>.txt, e.g. PollDataLog_PDStats_1.txt for the threshold
     * dump.
     */
    public String getFileName(String protocol) {
        StringBuilder fileName = new StringBuilder("PollDataLog_").append(protocol).append("_").append(getFileCount()).append(".txt");
        return fileName.toString();
    }


     /**
      * Holds pdWriterLock for the whole sequence, which the nested writeToFile and initTempFile
      * take again because the lock is reentrant. pWriter must be nulled first, since initTempFile
      * returns early while a writer exists.
      */
     public void closeTempFileWriters(String protocol) {
            pdWriterLock.lock();
            try{
                    if (pWriter != null) {
                        writeToFile();
                    }
                    closeFlowWriters();
                    pWriter = null;
                    fWriter = null;

                    currFileName = null;
                    initTempFile(protocol);
            } finally {
                  pdWriterLock.unlock();
            }
    }


    /**
     * Closing the PrintWriter also closes the BufferedWriter and FileWriter beneath it; closing
     * fWriter again does nothing.
     */
    private void closeFlowWriters() {
        try {
            if (pWriter != null) {
                pWriter.close();
            }
            if (fWriter != null) {
                fWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the caller's characters plus a newline under appenLock, so each save adds one line
     * and one count.
     */
    private void addBuffer(CustomStrBuilder custStrBldRef) {
        // this call directly adds log to most global builder instance
        try {
            appenLock.lock();
            custStrBldLocal.append(custStrBldRef.getCharArrRef(), 0, custStrBldRef.getCharCount()).append("\n");
            pdCount++;
        } finally {
            appenLock.unlock();
        }
    }

    /**
     * Exchanges the builders under appenLock so no append lands in the batch being written, then
     * resets the count and lets save trigger again.
     */
    public void swapBuilder() {
          try {
                    CustomStrBuilder loadBuilder = custStrBldLocal;
                    appenLock.lock();
                    custStrBldLocal = tempBuilder;
                    tempBuilder = loadBuilder;
                    pdCount = 0;
                    isReset = true;
           } finally {
                   appenLock.unlock();
          }
    }


    /**
     * Closes both writers and deletes the file named by currFileName under tmpFileLoc; errors are
     * only printed.
     */
    public void deleteTempFiles() {
        try {
            closeFlowWriters();
            java.io.File tmpFile = new java.io.File(tmpFileLoc + File.separator + getTempFileName());
            if (tmpFile.exists()) {
                tmpFile.delete();
                tmpFile = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
