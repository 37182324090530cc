/* Stand-in for the update manager's UpdateManagerUtil: reads an installation's update manager settings (a properties file). */
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.InstanceConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class UpdateManagerUtil {

    public static InstanceConfig getInstanceConfig(String path) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        }
        return new InstanceConfig(props);
    }
}
