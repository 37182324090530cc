package com.adventnet.me.opmanager.migration.handlers;

import com.adventnet.db.persistence.metadata.DataDictionary;

/**
 * Moves the data of tables between a database and files, for the migration of a server's data to
 * another: one implementation per kind of database (and one across kinds).
 */
public interface DatabaseHandler {

    /** Loads the data of the table from the file written by createFile; false when it fails. */
    boolean readFile(String table, String dataFile);

    /** Writes the data of the table into the file; false when it fails. */
    boolean createFile(String table, String dataFileName);

    /** The definitions of the tables, for the handlers that need the columns' types. */
    void setDataDictionary(DataDictionary dd);
}
