/* Stand-in for the startup checks' database failure check: finds the database's own error code in a start failure. */
package com.adventnet.start.checks;

import com.adventnet.mfw.ServerFailureException;

import java.sql.SQLException;

public class MickeyErrorAndDBChecks extends StartupErrorCheck {

    public MickeyErrorAndDBChecks(ServerFailureException failure) {
        super(failure);
    }

    /** The vendor error code of the first SQLException among the failure's causes; -1 when there is none. */
    public int getMSSQLFailureCode() {
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (t instanceof SQLException) {
                return ((SQLException) t).getErrorCode();
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return -1;
    }
}
