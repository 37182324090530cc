package com.adventnet.me.opmanager.service.tpiservice.opmimplementation;

import com.adventnet.me.opmanager.service.tpiservice.conf.CommonConfHandler;

/**
 * The integration module logs to the product's TPI log files.
 */
public class OPMCommonConfHandler implements CommonConfHandler
{
    public String getInfoLogger()
    {
        // The error logger name below is the same one the DAOs here get directly, so both write to
        // one log.
        return "com.adventnet.opmanager.tpilogout";
    }

    public String getErrorLogger()
    {
        return "com.adventnet.opmanager.tpilogerr";
    }
}
