package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;

/**
 * The connection to the product's database of the tools and steps that run before the server's
 * own connections are up (upgrade changes, start-up checks). One connection is kept and handed to
 * every caller, who does not close it; it is opened again when it was lost.
 */
public class DBConnection {

    /**
     * Created lazily under the class lock, so every caller shares one instance.
     */
    private static DBConnection instance = null;

    private Connection connection = null;

    private DBConnection() {
    }

    public static synchronized DBConnection getInstance() {
        if (instance == null) {
            instance = new DBConnection();
        }
        return instance;
    }

    /** The connection, or null when the database cannot be reached. */
    public synchronized Connection getDatabaseConnection() {
        try {
            // Opens a connection when none was opened or the one held was closed. Both methods are
            // synchronized, so callers never race on the field.
            if (connection == null || connection.isClosed()) {
                connection = RelationalAPI.getInstance().getConnection();
            }
            return connection;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DBConnection :: cannot connect to the database", e);
            // Cleared so the next call tries to connect again.
            connection = null;
            return null;
        }
    }
}
