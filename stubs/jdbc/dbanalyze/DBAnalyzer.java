/*
 * Stand-in for the database tools' DBAnalyzer: in "scheduler" mode it refreshes the database's
 * planner statistics (ANALYZE) every db.analyze.interval.hours (24 when unset), on a scheduled
 * executor, through the persistence stand-in's connection.
 */
package jdbc.dbanalyze;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.FrameworkSettings;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAnalyzer {

    private static final Logger LOGGER = Logger.getLogger(DBAnalyzer.class.getName());
    private static final DBAnalyzer INSTANCE = new DBAnalyzer();

    private ScheduledExecutorService executor;

    public static DBAnalyzer getInstance() {
        return INSTANCE;
    }

    public synchronized void init(String mode) {
        if (!"scheduler".equals(mode) || executor != null) {
            return;
        }
        long hours = FrameworkSettings.getInt("db.analyze.interval.hours", 24);
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DBAnalyzer");
            t.setDaemon(true);
            return t;
        });
        executor.scheduleWithFixedDelay(this::analyze, hours, hours, TimeUnit.HOURS);
    }

    private void analyze() {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                Statement st = con.createStatement()) {
            st.execute("ANALYZE");
            LOGGER.info("Database statistics refreshed");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Refreshing the database statistics failed", e);
        }
    }

    public synchronized void shutdownDBAnalyzerThread() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
