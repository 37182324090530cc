/*
 * Records integration operations in the audit table through AuditUtil. audit fills a Properties
 * map with the current time, level 3, the user "System", the local host name, MOID "-1", an
 * operation id looked up by operation name and a description prefixed with the integration, then
 * hands the map to AuditUtil. Callers reach it through the one shared instance from getInstance.
 */
package com.adventnet.me.opmanager.service.tpiservice.logging;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.nms.util.NmsUtil;

import java.net.InetAddress;
import java.util.Properties;

/**
 * Util class to log Integration operation into Audit table
 *
 */
public class TPIAuditUtil
{
    private static TPIAuditUtil handle = null;

    /**
     * Creates the shared instance on first use; the second null test inside the lock stops two
     * threads that both passed the outer test from each building one.
     */
    public static TPIAuditUtil getInstance()
    {
        if (handle == null)
        {
            synchronized (TPIAuditUtil.class)
            {
                handle = (handle == null) ? new TPIAuditUtil() : handle;
            }
        }
        return handle;
    }

    public void audit(Integration integration, String operationName, String description)
    {
        Properties auditProps = new Properties();
        try
        {
            // The time is stored as the decimal text of epoch milliseconds.
            auditProps.put("TIME", System.currentTimeMillis() + "");
            // LEVEL is put as an Integer, while every other value here is a String.
            auditProps.put("LEVEL", 3);
            auditProps.put("USERNAME", "System");
            auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
            auditProps.put("MOID", "-1");
            // Concatenating with "" turns a null lookup result into the text "null".
            auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get(operationName) + "");
            auditProps.put("DESCRIPTION", integration + " - " + description);
            AuditUtil.getInstance().auditEntry(auditProps);
        }
        catch (Exception e)
        {
            // If any step above throws, such as the host name lookup, the entry is retried only
            // for a non-empty operation name. That retry keeps whatever keys were already put, and
            // its description is the integration followed directly by NmsUtil.GetString of the
            // name. An exception from this second write reaches the caller.
            if (operationName != null && !operationName.equals(""))
            {
                auditProps.put("DESCRIPTION", integration + NmsUtil.GetString(operationName));
                AuditUtil.getInstance().auditEntry(auditProps);
            }
            e.printStackTrace();
        }
    }
}
