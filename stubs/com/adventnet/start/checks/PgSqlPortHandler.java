/*
 * Stand-in for the startup checks' PostgreSQL port check: a database start failed because its port
 * is taken when the port of the database URL is in use on this machine while the database does not
 * answer on it.
 */
package com.adventnet.start.checks;

import com.adventnet.mfw.ServerFailureException;
import com.adventnet.start.opm.StartupHandlerUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.logging.Logger;

public class PgSqlPortHandler {

    private static final PgSqlPortHandler INSTANCE = new PgSqlPortHandler();
    private static final Logger LOGGER = Logger.getLogger("STARTUPLOG");

    public static PgSqlPortHandler getInstance() {
        return INSTANCE;
    }

    public boolean isPgsqlPreChecksFailure(ServerFailureException sfe) {
        int port = port();
        if (port <= 0) {
            return false;
        }
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return false;
        } catch (Exception e) {
            return sfe != null && sfe.getErrorCode() == 10001;
        }
    }

    /** Reports the taken port; freeing it is left to the operator. */
    public void handlePgsqlPort() {
        LOGGER.severe("The database port " + port() + " is used by another program; free it and start again");
    }

    private static int port() {
        try {
            return StartupHandlerUtil.getInstance().getDbParamsParser().getPort();
        } catch (Exception e) {
            return -1;
        }
    }
}
