/*
 * Stand-in for the CLI library's CLIMessage: a command sent on a CLI session, or the output it gave
 * back. A reply is partial when the prompt did not come back within the request timeout.
 */
package com.adventnet.cli;

public class CLIMessage {

    private String data;
    private String cliPrompt;
    private int requestTimeout = -1;
    private boolean promptEcho = false;
    private boolean commandEcho = false;
    private boolean partialResponse = false;

    public CLIMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /** The prompt that ends this command's output; the session's prompt when null. */
    public String getCLIPrompt() {
        return cliPrompt;
    }

    public void setCLIPrompt(String cliPrompt) {
        this.cliPrompt = cliPrompt;
    }

    /** Milliseconds to wait for the prompt; the session's login timeout when negative. */
    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    /** Whether the reply keeps the prompt that ended it. */
    public boolean isPromptEcho() {
        return promptEcho;
    }

    public void setPromptEcho(boolean promptEcho) {
        this.promptEcho = promptEcho;
    }

    /** Whether the reply keeps the echoed command line. */
    public boolean isCommandEcho() {
        return commandEcho;
    }

    public void setCommandEcho(boolean commandEcho) {
        this.commandEcho = commandEcho;
    }

    public boolean getPartialResponse() {
        return partialResponse;
    }

    public void setPartialResponse(boolean partialResponse) {
        this.partialResponse = partialResponse;
    }
}
