/* Stand-in for the device-configuration library's command result: one command sent to a device and its outcome. */
package com.adventnet.wifi.mediation;

public class CmdResult {
    private final int index;
    private final String command;
    private final String commandOutput;
    private final int status;
    private final int rootCauseID;

    public CmdResult(int index, String command, String commandOutput, int status, int rootCauseID) {
        this.index = index;
        this.command = command;
        this.commandOutput = commandOutput;
        this.status = status;
        this.rootCauseID = rootCauseID;
    }

    public int getIndex() {
        return index;
    }

    public String getCommand() {
        return command;
    }

    public String getCommandOutput() {
        return commandOutput;
    }

    public Integer getStatus() {
        return status;
    }

    public int getRootCauseID() {
        return rootCauseID;
    }
}
