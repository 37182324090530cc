/* Stand-in for the historical-data migration to PostgreSQL: this installation has no older database to migrate from, so nothing is pending, fetched or stopped. */
package com.calvodex.itom.postgres.migrate.historical;

public class PGHistoricalMigrateUtil {
    private static final PGHistoricalMigrateUtil INSTANCE = new PGHistoricalMigrateUtil();

    public static PGHistoricalMigrateUtil getInstance() {
        return INSTANCE;
    }

    /** No migration is pending, so none has failed: true. */
    public boolean checkForAPMPGMigrateStatus() {
        return true;
    }

    public void scheduleFetcher() {
    }

    public void stopDBServerExternally() {
    }
}
