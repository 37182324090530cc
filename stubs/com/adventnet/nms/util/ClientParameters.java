/* Stand-in for the host framework's ClientParameters: the web client's parameters (date format,
 * time zone preference, ...) from conf/clientparameters.conf, and a user's own from
 * users/<user>/clientparameters.conf under the installation. */
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ClientParameters
{
    private final File file;

    /** The parameters of every client. */
    public ClientParameters()
    {
        file = new File(FileConstants.CONF_DIR + "clientparameters.conf");
    }

    /** The parameters of one user's client. */
    public ClientParameters(String userName)
    {
        file = new File(FileConstants.USERS_DIR + userName + File.separator + "clientparameters.conf");
    }

    /** Adds the parameters to props; adds nothing when there are none. */
    public void readClientParameters(Properties props)
    {
        if (props == null || !file.isFile())
        {
            return;
        }
        try (InputStream in = new FileInputStream(file))
        {
            props.load(in);
        }
        catch (Exception e)
        {
            NmsLogMgr.MISCERR.fail("Cannot read " + file, e);
        }
    }
}
