/*
 * Holds the CLI login settings for one device on top of the base host details: prompts, protocol,
 * port, key file and a command timeout in seconds. getProperties and setProperties convert these
 * to and from a Properties object under fixed keys, so both must use the same key names. The
 * defaults are "$" for the prompt, ":" for the login and password prompts, Telnet on port 23, an
 * empty key file and a 10 second timeout.
 */
package com.adventnet.me.opmanager.server.hostresource;

import java.util.Properties;

public class CLIDetails extends HRDetails {

    private String agentName = null;
    private String prompt = "$";
    private String loginPrompt = ":";
    private String passWordPrompt = ":";
    private String protocol = "Telnet";
    private String fileName = "";
    private int port = 23;
    /**
     * Kept as text. CLIPerformDataCollectionIfcImpl parses it and multiplies by 1000, so "10"
     * becomes 10000 ms.
     */
    private String timeout = "10"; // 10 sec timeout by default
    
    public CLIDetails() {
        super();
    }

    @Override
    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setLoginPrompt(String loginPrompt) {
        this.loginPrompt = loginPrompt;
    }

    public void setPasswordPrompt(String passWordPrompt) {
        this.passWordPrompt = passWordPrompt;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setPort(int portNo) {
        this.port = portNo;
    }
    
    /**
     * The key file is held in fileName but exported under the sshKeyFile key.
     */
    public void setKeyFile(String fileName)
    {
        this.fileName=fileName;
    }

    @Override
    public String getAgentName() {
        return this.agentName;
    }

    public String getPrompt() {
        return this.prompt;
    }

    public String getLoginPrompt() {
        return this.loginPrompt;
    }

    public String getPasswordPrompt() {
        return this.passWordPrompt;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public int getPort() {
        return this.port;
    }
    
    public String getKeyFile()
    {
        return this.fileName;
    }
    
    /**
     * Sets command execution timeout in seconds
     *
     * @param timeout
     */
    public void setTimeout (String timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns command execution timeout in seconds
     *
     * @return timeout
     */
    public String getTimeout ( ) {
        return this.timeout;
    }

    @Override
    public Properties getProperties() {

        // Starts from the base class properties and adds the CLI keys after them, so a CLI key
        // replaces any base key of the same name.
        Properties prop = super.getProperties();

        // agentName is added only when set, because Properties, being a Hashtable, rejects null
        // values.
        if (getAgentName() != null) {
            prop.put("agentName", getAgentName());
        }
        prop.put("prompt", getPrompt());
        prop.put("loginPrompt", getLoginPrompt());
        prop.put("passWordPrompt", getPasswordPrompt());
        prop.put("protocol", this.protocol);
        // The port is written as text, and setProperties parses it back with Integer.parseInt.
        prop.put("port", String.valueOf(getPort()));
        prop.put("sshKeyFile", getKeyFile());
        prop.put("cliTimeout", getTimeout());
        return prop;

    }

    @Override
    public void setProperties(Properties prop) {
        // Each setting changes only when its key is present, so missing keys keep their current
        // values or defaults.
        if (prop.getProperty("agentName") != null) {
            setAgentName(prop.getProperty("agentName"));
        }
        if (prop.getProperty("prompt") != null) {
            setPrompt(prop.getProperty("prompt"));
        }
        if (prop.getProperty("loginPrompt") != null) {
            setLoginPrompt(prop.getProperty("loginPrompt"));
        }
        if (prop.getProperty("passWordPrompt") != null) {
            setPasswordPrompt(prop.getProperty("passWordPrompt"));
        }
        if (prop.getProperty("protocol") != null) {
            setProtocol(prop.getProperty("protocol"));
        }
        if (prop.getProperty("port") != null) {
            // A non-numeric port throws NumberFormatException here, before the base class sees the
            // properties.
            setPort(Integer.parseInt(prop.getProperty("port")));
        }
        if (prop.getProperty("sshKeyFile") != null) {
            setKeyFile(prop.getProperty("sshKeyFile"));
        }
        String timeout = prop.getProperty("cliTimeout");
        // An empty cliTimeout is ignored as well, keeping the previous timeout.
        if (timeout != null && !timeout.equals("")) {
            setTimeout (timeout);
        }
        // The base class receives the same properties last.
        super.setProperties(prop);
    }
}
