/* Stand-in for the host framework's Parse: reads "-name value" command-line options into
 * properties, printing the usage message for -? or -help. */
package com.adventnet.nms.extranet.utils.server;

import java.util.Properties;

public class Parse
{
    private String message = "";

    public void setMessage(String message)
    {
        this.message = message;
    }

    /** The options by name (without the dash); null after printing the usage for -?, -help or an option without a value. */
    public Properties parseCmdLineArgs(String[] args)
    {
        Properties p = new Properties();
        if (args == null)
        {
            return p;
        }
        for (int i = 0; i < args.length; i++)
        {
            String a = args[i];
            if ("-?".equals(a) || "-help".equalsIgnoreCase(a) || !a.startsWith("-") || i + 1 >= args.length)
            {
                System.out.println(message);
                return null;
            }
            p.setProperty(a.substring(1), args[++i]);
        }
        return p;
    }
}
