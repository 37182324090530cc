/* Stand-in for the CLI library's SSH options: besides the common ones, a private key file to log in with. */
package com.adventnet.cli.transport.ssh;

import com.adventnet.cli.transport.CLIProtocolOptions;

import java.io.File;
import java.util.Properties;

public class SshProtocolOptionsImpl extends CLIProtocolOptions {

    private File privateKeyFile;
    private boolean opmSession;

    public SshProtocolOptionsImpl() {
        setRemotePort(22);
    }

    public File getPrivateKeyFile() {
        return privateKeyFile;
    }

    public void setPrivateKeyFile(File privateKeyFile) {
        this.privateKeyFile = privateKeyFile;
    }

    public boolean isOPMSession() {
        return opmSession;
    }

    public void setOPMSession(boolean opmSession) {
        this.opmSession = opmSession;
    }

    @Override
    public Properties getProperties() {
        Properties p = super.getProperties();
        if (privateKeyFile != null) {
            p.setProperty("privateKeyFile", privateKeyFile.getPath());
        }
        return p;
    }
}
