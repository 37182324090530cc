/* Stand-in for the persistence framework's StandAlonePersistence: the base of command-line tools that
 * use the database while the server is not running; the database (scripts/postgres.sh) is reached
 * through DataAccess as usual. */
package com.adventnet.persistence;

public class StandAlonePersistence
{
    /** The installation folder of the tool's run, set by the tool. */
    protected String serverHome;

    public StandAlonePersistence()
    {
    }

    /** Initialises the persistence layer for the tool. */
    public void startDB() throws Exception
    {
        PersistenceInitializer.initializeDB(null);
    }

    /**
     * Makes a module's tables available to the tool: the tables of every module come from the one
     * schema file, applied here (it only creates what is missing).
     */
    public void loadModule(String moduleName) throws Exception
    {
        SchemaLoader.load();
    }

    /** The tool runs while the server is down: there is no server status to record. */
    public void populateServerStatus()
    {
    }

    /** The server runs outside the tool (scripts/postgres.sh): nothing to stop. */
    public void stopDB()
    {
        PersistenceInitializer.stopDB();
    }
}
