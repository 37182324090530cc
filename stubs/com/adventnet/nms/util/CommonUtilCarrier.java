/* Stand-in for the host framework's CommonUtilCarrier: texts and the error log for shared code. */
package com.adventnet.nms.util;

public class CommonUtilCarrier
{
    private static final CommonUtilCarrier instance = new CommonUtilCarrier();

    public static CommonUtilCarrier getInstance()
    {
        return instance;
    }

    public String GetString(String key)
    {
        return NmsUtil.GetString(key);
    }

    /** Writes an error to the framework's error log. */
    public void err(String message)
    {
        NmsLogMgr.MISCERR.fail(message, null);
    }
}
