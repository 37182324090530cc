/* Stand-in for the startup checks' check of the server's files, for a failure caused by a missing or broken file. */
package com.adventnet.start.checks;

import com.adventnet.mfw.ServerFailureException;

public class StartUpFilesCheck extends StartupErrorCheck {

    public StartUpFilesCheck(ServerFailureException failure) {
        super(failure);
    }
}
