/* Stand-in for the host framework's GenericUtility: whether a user may do an operation, and the
 * colours of severities. Administrators (as the program's user utility named by USER_UTIL tells)
 * may do every operation; other users none of these. Colours
 * come from the server parameters SEVERITY_COLOR_<severity> (hex RGB); none are set on a fresh
 * installation. */
package com.adventnet.nms.util;

import java.awt.Color;

public class GenericUtility
{
    public static boolean isAuthorized(String userName, String domainName, String operation)
    {
        if (userName == null || operation == null)
        {
            return false;
        }
        try
        {
            String util = NmsUtil.getParameter("USER_UTIL");
            Object users = Class.forName(util).getMethod("getInstance").invoke(null);
            return Boolean.TRUE.equals(users.getClass().getMethod("isAdminUser", String.class, String.class)
                    .invoke(users, userName, domainName));
        }
        catch (Exception e)
        {
            NmsLogMgr.MISCERR.fail("Cannot tell whether " + userName + " may do " + operation, e);
            return false;
        }
    }

    /** The colour of a severity, or null when none is set. */
    public static Color getColor(String severity)
    {
        String hex = NmsUtil.getParameter("SEVERITY_COLOR_" + severity);
        if (hex == null)
        {
            return null;
        }
        try
        {
            return new Color(Integer.parseInt(hex.trim().replace("#", ""), 16));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /** A colour as six hex digits (RGB), or null for none. */
    public static String getHtmlColor(Color color)
    {
        return color == null ? null : String.format("%06X", color.getRGB() & 0xffffff);
    }
}
