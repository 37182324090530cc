/* Stand-in for the host framework's ModuleStartStopProcessor: a module's hooks around the server's start and stop. */
package com.adventnet.mfw.modulestartup;

public interface ModuleStartStopProcessor {

    void initialize() throws Exception;

    void preStartProcess() throws Exception;

    void postStartProcess() throws Exception;

    void stopProcess() throws Exception;
}
