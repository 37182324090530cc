/* Stand-in for the update manager's InstanceConfig: the settings of an installation's update manager, read from its properties file. */
package com.adventnet.tools.update.installer;

import java.util.Properties;

public class InstanceConfig {

    private final Properties props;

    public InstanceConfig(Properties props) {
        this.props = props;
    }

    /** The password of the keystore that holds the trusted patch signers (keyStorePassword). */
    public String getKeyStorePassword() {
        return props.getProperty("keyStorePassword");
    }
}
