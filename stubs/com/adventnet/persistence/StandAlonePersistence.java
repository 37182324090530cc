/* Stand-in for the persistence framework's StandAlonePersistence: the base of command-line tools that
 * use the database while the server is not running; the database (scripts/postgres.sh) is reached
 * through DataAccess as usual. */
package com.adventnet.persistence;

public class StandAlonePersistence
{
    public StandAlonePersistence()
    {
    }

    /** Initialises the persistence layer for the tool. */
    public void startDB() throws Exception
    {
        PersistenceInitializer.initializeDB(null);
    }

    /** The server runs outside the tool (scripts/postgres.sh): nothing to stop. */
    public void stopDB()
    {
        PersistenceInitializer.stopDB();
    }
}
