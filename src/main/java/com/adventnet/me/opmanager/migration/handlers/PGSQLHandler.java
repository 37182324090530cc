/*
 * Dumps PostgreSQL tables to CSV files and loads them back through the driver's COPY API over the
 * given connection, with no external tool. createFile streams COPY TO STDOUT into a file and
 * readFile streams a file into COPY FROM STDIN. Both use CSV with an empty unquoted field as NULL,
 * so a dumped file loads unchanged. Failures are logged and returned as false.
 */
package com.adventnet.me.opmanager.migration.handlers;

import com.adventnet.db.persistence.metadata.DataDictionary;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Class that handles migration of data to Postgres.
 *
 */
public class PGSQLHandler implements DatabaseHandler{

    Connection conn;
    Logger migrationLog;

    /**
     * Stores the connection and logger
     *
     * @param conn - Connection
     * @param migrationLog - logger used to log the data
     */
    public PGSQLHandler(Connection conn,Logger migrationLog){
        this.conn=conn;
        this.migrationLog=migrationLog;
    }

    //Function to migrate data to new DB
    @Override
    public boolean readFile(String table,String dataFile){
        FileInputStream filestream = null;

        try {
            String query = "COPY "+table+" FROM '"+dataFile+"";
            filestream = new FileInputStream(dataFile);

            // conn must be a PostgreSQL driver connection; any other type fails the cast, which is
            // caught, logged and returned as false.
            CopyManager cm = new CopyManager(
                    (BaseConnection) conn);

            // In CSV with null '', an unquoted empty field loads as NULL while a quoted "" loads
            // as empty text, so both survive the round trip from createFile.
            cm.copyIn("COPY " + table + " FROM STDIN csv null ''",
                    filestream);

            return true;
        }
        catch (Exception ex) {
            migrationLog.log(Level.SEVERE,"Error in table:"+table);
            ex.printStackTrace();
            return false;
        } finally {

            try {
                if (filestream != null) {
                    filestream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //Function to dump data to file
    @Override
    public boolean createFile(String table,String dataFileName){
        StringBuffer query = new StringBuffer("COPY ");
        // The CSV form and null '' match readFile's COPY FROM, e.g. a NULL is written as an empty
        // field and an empty string as "".
        query= query.append(table).append(" TO ").append("STDOUT csv null ''");
        return dumpData(query.toString() ,dataFileName, table);
    }

    //actual function that dumps
    private boolean dumpData(String query,String dataFileName,String table){
        Statement stmt = null;
        FileOutputStream filestream = null;

        try {
            // FileOutputStream creates the dump file or truncates an existing one, and the finally
            // block closes it whether or not the copy succeeds.
            filestream = new FileOutputStream(dataFileName);

            CopyManager cm = new CopyManager(
                    (BaseConnection) conn);

            // copyOut streams every row of the COPY output straight into the file.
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

    //Data dictionary is not used by this handler
    @Override
    public void setDataDictionary(DataDictionary dd){
    }
}
