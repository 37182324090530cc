/* Stand-in for the CLI library's CLIProtocolOptions: where and as whom a CLI session logs in, and the prompt it waits for. */
package com.adventnet.cli.transport;

import java.util.Properties;

public abstract class CLIProtocolOptions {

    private String remoteHost;
    private int remotePort;
    private String loginName;
    private String password;
    private String prompt;
    private int loginTimeout = 10000;

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /** Milliseconds to wait for the connection and the login. */
    public int getLoginTimeout() {
        return loginTimeout;
    }

    public void setLoginTimeout(int loginTimeout) {
        this.loginTimeout = loginTimeout;
    }

    /** The options, the password left out. */
    public Properties getProperties() {
        Properties p = new Properties();
        if (remoteHost != null) {
            p.setProperty("remoteHost", remoteHost);
        }
        p.setProperty("remotePort", String.valueOf(remotePort));
        if (loginName != null) {
            p.setProperty("loginName", loginName);
        }
        if (prompt != null) {
            p.setProperty("prompt", prompt);
        }
        p.setProperty("loginTimeout", String.valueOf(loginTimeout));
        return p;
    }
}
