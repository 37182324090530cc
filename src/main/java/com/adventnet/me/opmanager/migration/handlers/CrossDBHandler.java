/*
 * Moves table data from PostgreSQL into SQL Server by way of text files. createFile streams a
 * table through the PostgreSQL COPY API into a local file and selects BOOLEAN columns as integers.
 * readFile loads such a file with the bcp utility, run under cmd.exe. When bcp rejects a NULL for
 * a NOT NULL column, readFile empties the table, makes that column nullable and reruns the whole
 * load; at the end it fills the NULLs with empty strings and restores NOT NULL. createFile needs
 * setDataDictionary first, and readFile needs the three-argument constructor, because only that
 * constructor reads the bcp login parameters.
 */
package com.adventnet.me.opmanager.migration.handlers;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.opm.util.DBParamsParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Class that handles migration of data between different DBs.
 *
 */
public class CrossDBHandler implements DatabaseHandler{

    Connection conn;
    DataDictionary dd;
    Logger migrationLog;
    /**
     * The executable path is wrapped in double quotes so that cmd.exe keeps a path with spaces as
     * one token.
     */
    String bcp = "\""+FileConstants.BCP_EXE+"\"" ;
    String dbhost;
    String dbname;
    String probeOS;
    DBParamsParser parser;

    /**
     * Stores the connection and logger
     *
     * @param conn
     * @param migrationLog
     */
    public CrossDBHandler(Connection conn,Logger migrationLog){
        this.conn=conn;
        this.migrationLog=migrationLog;
    }

    /**
     * Stores the connection and logger and reads the DB parameters
     *
     * @param conn
     * @param migrationLog
     * @param probeOS
     */
    public CrossDBHandler(Connection conn,Logger migrationLog, String probeOS){
        this.conn=conn;
        this.migrationLog=migrationLog;
        // toLowerCase runs before the try, so a null probeOS throws out of the constructor.
        this.probeOS=probeOS.toLowerCase();
        try{
            parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));

            dbname=parser.getDBName();
            // bcp's -S takes the server and port joined by a comma, e.g. host localhost and port
            // 1433 give "localhost,1433".
            dbhost=parser.getDbHost()+","+parser.getPort();

        }
        catch(Exception ex){
            ex.printStackTrace();
        }

    }

    //Stores the datadictionary
    @Override
    public void setDataDictionary(DataDictionary dd){
        this.dd=dd;
    }

    /**
     * Migartes the data to a different Database
     *
     * @param table  Name of the table to be migrated
     * @param dataFile Name of the dump file from which data needs to be inserted to table.
     *
     * @return true if migration is successful
     *         false otherwise
     */
    @Override
    public boolean readFile(String table,String dataFile){
        Statement stmt = null;
        ResultSet rs = null;
        try {

            String fieldSep;

            // These three tables use a tab as the field separator and all others a pipe;
            // createFile checks the same three names, so a dumped file and its load agree only
            // while both lists match.
            if(table.equalsIgnoreCase("ScriptDetails") || table.equalsIgnoreCase("POLLDATATEMPLATE") || table.equalsIgnoreCase("xenvmprops")){
                fieldSep = "-t\"\\t\"";
            }
            else{
                fieldSep ="-t\"|\"" ;
            }
            ProcessBuilder pb = new ProcessBuilder();
            boolean flag = true;
            stmt = conn.createStatement();
            Vector misColVect = new Vector();

            List<String> cmdList = new ArrayList<String>();
            // The command runs through cmd.exe, and the lone quote tokens at the start and end
            // wrap the whole bcp line so cmd /C passes it on as one command.
            cmdList.add("CMD");
            cmdList.add("/C");
            cmdList.add("\"");
            cmdList.add(bcp);
            cmdList.add("\""+table+"\"");
            cmdList.add("in");
            cmdList.add("\""+dataFile+"\"");
            cmdList.add("-q");
            // bcp commits every 10000 rows as a separate batch, so a failed load can leave earlier
            // batches in the table; -q quotes identifiers, -h TABLOCK locks the table for the load
            // and -c reads character data.
            cmdList.add("-b");
            cmdList.add("10000");
            cmdList.add("-h");
            cmdList.add("\"TABLOCK\"");
            cmdList.add("-c");
            cmdList.add("-d");
            cmdList.add("\""+dbname+"\"");
            cmdList.add(fieldSep);
            // Rows end with a bare newline (0x0a), the line ending that COPY writes in createFile.
            cmdList.add("-r\"0x0a\"");
            cmdList.add("-S");
            cmdList.add(dbhost);
            // A configured domain name selects a trusted Windows login (-T); otherwise the SQL
            // login name and password from the parameters file are passed.
            if(parser.getDomainName() != null && !parser.getDomainName().equalsIgnoreCase("")){
                cmdList.add("-T");
            }
            else{
                cmdList.add("-U");
                cmdList.add(parser.getUserName());
                cmdList.add("-P");
                cmdList.add(parser.getPassword());

            }

            cmdList.add("\"");

            //Reruns the import after making a NOT NULL column nullable
            while(flag){
                // flag is set again only by the NULL-column branch, so the loop ends after the
                // first bcp run that reports no such error.
                flag = false;
                pb.command(cmdList);

                Process p = pb.start();
                String s;
                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));

                while ((s = in.readLine()) != null) {
                    // Lines with "Warning" or "NativeError" are ignored; an error about inserting
                    // NULL is repaired and retried, and any other error fails the table.
                    if(s.contains("Error") && !s.contains("Warning") && !s.contains("NativeError") && s.contains("NULL into column")){
                        // The column name is the text between the first pair of single quotes,
                        // e.g. "Cannot insert the value NULL into column 'DESCR', table ..." gives
                        // DESCR.
                        String col = s.split("'")[1];
                        // Lets the running import finish and removes the rows it committed, since
                        // the import is run again from the start of the file.
                        while (in.readLine() != null) {
                        }
                        p.waitFor();
                        stmt.executeUpdate("delete from "+table);
                        // The column's type and character length are read back so it can be
                        // altered to nullable now and to NOT NULL later without changing its type.
                        rs = stmt.executeQuery("SELECT DATA_TYPE,CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = '"+table+"' and COLUMN_NAME = '"+col+"'");
                        rs.next();
                        misColVect.add(col);
                        String len = rs.getString(2);
                        // A length gives a sized type such as varchar(255); a null or empty
                        // length, as for int, leaves the bare type name.
                        if(len!=null && !len.equalsIgnoreCase("")){
                            len = rs.getString(1) + "(" + len +")";
                        }
                        else{
                            len = rs.getString(1);
                        }
                        // misColVect holds a column name followed by its type, so it always grows
                        // and shrinks two entries at a time.
                        misColVect.add(len);
                        stmt.executeUpdate("alter table "+table+" ALTER COLUMN "+col+" "+len+" NULL");
                        migrationLog.log(Level.INFO, "Table "+table+" - column "+col+" modified");
                        flag = true;
                        break;
                    }
                    else if(s.contains("Error") && !s.contains("Warning") && !s.contains("NativeError")){
                        migrationLog.log(Level.INFO, "Error received"+s);
                        String cmd = String.join(" ", pb.command());
                        // The logged command is cut just before "-P", so the password and
                        // everything after it stay out of the log; with -T the full command is
                        // logged.
                        int passwordIndex = cmd.indexOf("-P");

                        migrationLog.log(Level.INFO, "Migration Failed : Reason - Error in reading table "+table+" Query Executed:  " +cmd.substring(0,passwordIndex >= 0 ? passwordIndex : cmd.length()));
                        return false;
                    }
                }

            }

            //Restores the NOT NULL constraints of the altered columns
            while(!misColVect.isEmpty()){
                String col = (String)misColVect.remove(0);
                String len = (String)misColVect.remove(0);
                // NULLs are replaced with empty strings first, because the column can't be set
                // back to NOT NULL while NULLs remain, e.g. DESCR varchar(255) gets '' in its NULL
                // rows, then "ALTER COLUMN DESCR varchar(255) NOT NULL".
                stmt.executeUpdate("update "+table+" set "+col+" = '' where "+col+" is null");
                stmt.executeUpdate("alter table "+table+" ALTER COLUMN "+col+" "+len+" NOT NULL");

            }

            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            migrationLog.log(Level.INFO, "Migration Failed : Reason - Exception occured while writing data to table.");
            return false;
        }
        finally{
            try{
                if (stmt != null) {
                    stmt.close();
                }
                if(rs != null){
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Dumps the data of the table to a file
     *
     * @param table  Name of the table to be dumped
     * @param dataFileName Name of the dump file to which the data is written.
     *
     * @return true if the dump is successful
     *         false otherwise
     */
    @Override
    public boolean createFile(String table,String dataFileName){
        // getQuery runs outside any try, so an exception there, such as a null dd before
        // setDataDictionary, reaches the caller instead of returning false.
        StringBuffer query = new StringBuffer("COPY ");
        query.append(getQuery(table)).append(" TO ").append("STDOUT");
        if(table.equalsIgnoreCase("ScriptDetails") || table.equalsIgnoreCase("POLLDATATEMPLATE") || table.equalsIgnoreCase("xenvmprops")){
            // With null '' PostgreSQL writes both NULL and empty text as an empty field;
            // readFile's restore step puts empty strings back into NULLs of columns it had to make
            // nullable.
            query = query.append(" delimiter E'\\t' null ''");
        }
        else{
            query = query.append(" delimiter '|' null ''");
        }

        return dumpData(query.toString() ,dataFileName, table);
    }

    //Dumps data to the file
    private boolean dumpData(String query,String dataFileName,String table){
        Statement stmt = null;
        FileOutputStream filestream = null;

        try {
            // FileOutputStream creates the dump file or truncates an existing one.
            filestream = new FileOutputStream(dataFileName);

            // conn must be a PostgreSQL driver connection; any other type fails the cast, which is
            // caught, logged and returned as false.
            CopyManager cm = new CopyManager(
                    (BaseConnection) conn);

            // The COPY output is streamed straight to the file; on success the stream is closed in
            // the finally block.
            cm.copyOut(query, filestream);

            return true;
        }
        catch (Exception ex) {
            migrationLog.log(Level.SEVERE,"Error in table:"+table);
            ex.printStackTrace();
            return false;
        } finally {

            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (filestream != null) {
                    filestream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //Selects boolean columns as int; returns the plain table name when there are none
    private String getQuery(String tName){
        // A table unknown to the data dictionary is copied by plain name, with no column list.
        TableDefinition td = dd.getTableDefinitionByName(tName);
        if(td == null){
            return tName;
        }
        boolean boolFlag = false;
        StringBuffer col = new StringBuffer("(SELECT ");
        // The first column is taken off the list so it can be written without a leading comma; the
        // rest follow as ",name".
        List<String> colNameList = td.getColumnNames();
        String colFirstName = colNameList.remove(0);
        // BOOLEAN columns are cast to int so the dump holds 1 and 0, e.g. columns ID and ENABLED
        // (BOOLEAN) of T give "(SELECT ID,ENABLED::int FROM T)".
        if(td.getColumnType(colFirstName).equalsIgnoreCase("BOOLEAN")){
            col.append(colFirstName+"::int");
            boolFlag=true;
        }
        else{
            col.append(colFirstName);
        }
        for(String colName : colNameList){
            if(td.getColumnType(colName).equalsIgnoreCase("BOOLEAN")){
                col.append(","+colName+"::int");
                boolFlag=true;
            }
            else{
                col.append(","+colName);
            }
        }
        // The parenthesised SELECT is used only when a cast was added; without BOOLEAN columns
        // COPY reads the table by name.
        if(boolFlag){
            return col.append(" FROM "+tName+")").toString();
        }
        else{
            return tName;
        }
    }
}
