/* Stand-in for the startup checks' base of a failure check: the start failure it looks at. */
package com.adventnet.start.checks;

import com.adventnet.mfw.ServerFailureException;

public abstract class StartupErrorCheck {

    protected final ServerFailureException failure;

    protected StartupErrorCheck(ServerFailureException failure) {
        this.failure = failure;
    }

    public ServerFailureException getFailure() {
        return failure;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": error " + (failure == null ? "-" : failure.getErrorCode() + " " + failure.getMessage());
    }
}
