/* Stand-in for the CLI library's telnet options: besides the common ones, the login and password prompts. */
package com.adventnet.cli.transport;

import java.util.Properties;

public class TelnetProtocolOptionsImpl extends CLIProtocolOptions {

    private String loginPrompt = ": ";
    private String passwdPrompt = ": ";

    public TelnetProtocolOptionsImpl() {
        setRemotePort(23);
    }

    public String getLoginPrompt() {
        return loginPrompt;
    }

    public void setLoginPrompt(String loginPrompt) {
        this.loginPrompt = loginPrompt;
    }

    public String getPasswdPrompt() {
        return passwdPrompt;
    }

    public void setPasswdPrompt(String passwdPrompt) {
        this.passwdPrompt = passwdPrompt;
    }

    @Override
    public Properties getProperties() {
        Properties p = super.getProperties();
        p.setProperty("loginPrompt", loginPrompt);
        p.setProperty("passwdPrompt", passwdPrompt);
        return p;
    }
}
