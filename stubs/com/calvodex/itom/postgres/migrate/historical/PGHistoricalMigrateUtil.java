package com.calvodex.itom.postgres.migrate.historical;

public class PGHistoricalMigrateUtil {

    private static final PGHistoricalMigrateUtil INSTANCE = new PGHistoricalMigrateUtil();

    public static PGHistoricalMigrateUtil getInstance() {
        return INSTANCE;
    }
}
