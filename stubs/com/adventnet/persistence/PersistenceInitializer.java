/* Stand-in for the persistence framework's PersistenceInitializer: brings up the persistence layer on
 * the PostgreSQL database of database.properties (started by scripts/postgres.sh, outside this
 * program): initialising checks that it answers and applies the schema (SchemaLoader); the settings
 * are the ones of database.properties. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;

public class PersistenceInitializer
{
    private static boolean coldStart;

    /** Reads the database settings. */
    public static void loadPersistenceConfigurations() throws Exception
    {
        RelationalAPI.getSettings();
    }

    /** Connects to the database and applies the schema; a cold start when its tables were not there. */
    public static void initialize(String confPath) throws Exception
    {
        initializeDB(confPath);
        initializeMickey(true);
    }

    public static void initializeDB(String confPath) throws Exception
    {
        loadPersistenceConfigurations();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.getMetaData();
        }
    }

    public static void initializeMickey(boolean createTables) throws Exception
    {
        if (createTables) {
            coldStart = SchemaLoader.load() > 0;
        }
    }

    /** True when this start made the program's tables for the first time. */
    public static boolean isColdStart()
    {
        return coldStart;
    }

    public static String getConfigurationValue(String name)
    {
        return RelationalAPI.getSettings().getProperty(name);
    }

    /** The database server is run by scripts/postgres.sh, not by this program: nothing to stop here. */
    public static void stopDB()
    {
    }
}
