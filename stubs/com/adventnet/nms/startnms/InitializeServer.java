/* Stand-in for the host framework's InitializeServer: sets up the server parameters. */
package com.adventnet.nms.startnms;

import com.adventnet.nms.util.NmsUtil;

public class InitializeServer
{
    /** Reads the server parameters and the product flags again. */
    public static void setServerParams() throws Exception
    {
        NmsUtil.readServerParams();
        NmsUtil.setProductType();
    }
}
