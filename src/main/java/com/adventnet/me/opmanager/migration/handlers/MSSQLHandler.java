/*
 * Dumps SQL Server tables to text files and loads them back, both with the bcp utility run under
 * cmd.exe, using the host, database and login read from the DB parameters file in the constructor.
 * createFile writes a table with bcp out and readFile loads a file with bcp in. Both use the same
 * field and row terminators, so a dumped file loads unchanged. When a load reports a NULL for a
 * NOT NULL column, readFile makes the column nullable and reruns the load, then fills the
 * remaining NULLs with empty strings and restores NOT NULL. conn is used only by readFile, for the
 * schema lookups and column changes.
 */
package com.adventnet.me.opmanager.migration.handlers;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.opm.util.DBParamsParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that handles migration of data to MS SQL Server.
 *
 */
public class MSSQLHandler implements DatabaseHandler{

    String dbhost;
    String dbname;
    Connection conn;
    Logger migrationLog;
    /**
     * The executable path is quoted so that a path with spaces stays one token for cmd.exe.
     */
    String bcp = "\""+FileConstants.BCP_EXE+"\"";
    /**
     * The multi-character terminator #OPMEE# serves as the field separator for both bcp out and
     * bcp in, so dumped files match what readFile expects.
     */
    String fieldSep ="-t#OPMEE#" ;
    DBParamsParser parser;

    /**
     * Stores the connection and logger and reads the DB parameters
     *
     * @param conn - Connection
     * @param migrationLog - logger used to log the data
     */
    public MSSQLHandler(Connection conn,Logger migrationLog){
        this.migrationLog = migrationLog;
        this.conn=conn;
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

    //Function to migrate data to new DB
    @Override
    public boolean readFile(String table,String dataFile){
        Statement stmt = null;
        ResultSet rs = null;

        List<String> cmdList = new ArrayList<String>();
        cmdList.add("CMD");
        cmdList.add("/C");
        // The lone quote tokens at the start and end wrap the whole bcp line, so cmd /C runs it as
        // one command.
        cmdList.add("\"");
        cmdList.add(bcp);
        cmdList.add("\""+table+"\"");
        cmdList.add("in");
        cmdList.add("\""+dataFile+"\"");
        // -q quotes identifiers and -c loads character data; rows end with a newline, the same
        // terminator that dumpData writes.
        cmdList.add("-q");
        cmdList.add("-c");
        cmdList.add("-d");
        cmdList.add("\""+dbname+"\"");
        cmdList.add(fieldSep);
        cmdList.add("-r\"\\n\"");
        cmdList.add("-S");
        cmdList.add(dbhost);
        // A configured domain name selects a trusted Windows login (-T); otherwise the SQL login
        // name and password from the parameters file are passed.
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

        try {
            ProcessBuilder pb = new ProcessBuilder();
            boolean flag = true;
            stmt = conn.createStatement();
            Vector misColVect = new Vector();
            //Reruns the import after making a NOT NULL column nullable
            while(flag){
                // flag is set again only by the NULL-column branch, so the loop stops after the
                // first run with no such error.
                flag = false;
                pb.command(cmdList);

                Process p = pb.start();
                String s;
                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));

                while ((s = in.readLine()) != null) {
                    if(s.contains("Error") && !s.contains("Warning") && !s.contains("NativeError") && s.contains("NULL into column")){
                        // The column name is the text between the first pair of single quotes,
                        // e.g. "Cannot insert the value NULL into column 'DESCR', table ..." gives
                        // DESCR.
                        String col = s.split("'")[1];
                        // The type and character length are read back so the column can be altered
                        // to nullable now and to NOT NULL later with the same type.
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
                        // misColVect holds each altered column name followed by its type, two
                        // entries per column.
                        misColVect.add(len);
                        stmt.executeUpdate("alter table "+table+" ALTER COLUMN "+col+" "+len+" NULL");
                        migrationLog.log(Level.INFO, "Table "+table+" - column "+col+" modified");
                        // The break leaves the rest of this run's output unread, and the loop
                        // starts a new bcp run from the start of the file.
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
                // NULLs become empty strings first, because NOT NULL can't be restored while NULLs
                // remain, e.g. DESCR gets '' in its NULL rows, then "ALTER COLUMN DESCR
                // varchar(255) NOT NULL".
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

    //Function to dump data to file
    @Override
    public boolean createFile(String table,String dataFileName){
        try{
            // The shared fieldSep is passed, so the dump uses the same terminator that readFile
            // loads with.
            return dumpData(table,dataFileName ,fieldSep);
        }
        catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    //actual function that dumps
    private boolean dumpData(String table,String dataFileName, String fieldSep){
        try{
            List<String> cmdList = new ArrayList<String>();
            cmdList.add("CMD");
            cmdList.add("/C");
            cmdList.add("\"");
            cmdList.add(bcp);
            cmdList.add(table);
            // bcp out writes the table in character mode (-c) with the same field and newline row
            // terminators that readFile uses.
            cmdList.add("out");
            cmdList.add("\""+dataFileName+"\"");
            cmdList.add("-c");
            cmdList.add("-d");
            cmdList.add(dbname);
            cmdList.add(fieldSep);
            cmdList.add("-r\"\\n\"");
            cmdList.add("-S");
            cmdList.add(dbhost);
            // A configured domain name selects a trusted Windows login; otherwise the SQL login
            // and password are passed.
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

            ProcessBuilder pb = new ProcessBuilder();
            pb.command(cmdList);

            Process p = pb.start();
            String s;
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            boolean flag = false;
            while ((s = in.readLine()) != null) {
                // The first error line, other than warnings and NativeError lines, fails the dump;
                // if the output ends without one, the dump counts as successful.
                if(s.contains("Error") && !s.contains("Warning") && !s.contains("NativeError")){
                    migrationLog.log(Level.INFO, "error received"+s);
                    String cmd = String.join(" ", pb.command());
                    // The command is cut just before "-P", so the password stays out of the log.
                    int passwordIndex = cmd.indexOf("-P");
                    migrationLog.log(Level.INFO, "Migration Failed : Reason - Error in dumping table "+table+" Query Executed:  " +cmd.substring(0,passwordIndex >= 0 ? passwordIndex : cmd.length()));
                    flag = true;
                    return false;
                }
            }
            return true;
        }
        catch(Exception ex){
            ex.printStackTrace();
            migrationLog.log(Level.INFO, "Migration Failed : Reason - Exception occured while reading data to table.");
            return false;
        }

    }

    //Data dictionary is not used by this handler
    @Override
    public void setDataDictionary(DataDictionary dd){
    }
}
