/* Stand-in for the host framework's ThresholdObject: one threshold of a poll (a row of the
   ThresholdObjects table, or the properties of one): its kind of comparison, value, re-arm value,
   severity and messages. */
package com.adventnet.nms.poll;

import java.util.Locale;
import java.util.Properties;

public class ThresholdObject
{
    /** Its values, under their names in lower case. */
    private Properties row = new Properties();

    public ThresholdObject()
    {
    }

    /** From a ThresholdObjects row (keys are the column names). */
    public ThresholdObject(Properties row)
    {
        setProperties(row);
    }

    /** Takes the threshold's values; their names (columns or properties) are matched ignoring case. */
    public void setProperties(Properties p)
    {
        Properties r = new Properties();
        if (p != null) {
            for (String k : p.stringPropertyNames()) {
                r.setProperty(k.toLowerCase(Locale.ROOT), p.getProperty(k));
            }
        }
        row = r;
    }

    private String s(String col)
    {
        return row.getProperty(col);
    }

    private long l(String col)
    {
        try {
            return s(col) == null ? 0L : (long) Double.parseDouble(s(col));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getName()
    {
        return s("name");
    }

    public String getKind()
    {
        return s("kind");
    }

    public String getThresholdType()
    {
        return s("thresholdtype");
    }

    public long getThresholdValue()
    {
        return l("thresholdvalue");
    }

    public long getRearmValue()
    {
        return l("rearmvalue");
    }

    public String getThresholdTextValue()
    {
        return s("thresholdtextvalue");
    }

    public String getRearmTextValue()
    {
        return s("rearmtextvalue");
    }

    public String getThresholdTextualType()
    {
        return s("thresholdtextualtype");
    }

    public String getRearmTextualType()
    {
        return s("rearmtextualtype");
    }

    public int getSeverity()
    {
        return (int) l("severity");
    }

    public String getCheckNumeric()
    {
        return s("checknumeric");
    }

    public String getOidType()
    {
        return s("oidtype");
    }

    /** Whether adaptive thresholds are on for it (IS_AT_ENABLED). */
    public boolean isATEnabled()
    {
        return "true".equalsIgnoreCase(s("is_at_enabled"));
    }

    public String getMessage()
    {
        return s("message");
    }

    public String getClrMessage()
    {
        return s("clrmessage");
    }
}
