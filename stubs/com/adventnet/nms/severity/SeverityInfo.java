/* Stand-in for the host framework's SeverityInfo: the severities the program names, from the most
 * severe to clear (1 Critical, 2 Trouble, 3 Attention, 4 Service Down or Warning, 5 Clear), plus
 * Info (6) and Unknown (7) outside that order. Names are matched without regard to case. */
package com.adventnet.nms.severity;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class SeverityInfo
{
    public static final int CRITICAL = 1;
    public static final int TROUBLE = 2;
    public static final int ATTENTION = 3;
    public static final int SERVICE_DOWN = 4;
    public static final int CLEAR = 5;
    public static final int INFO = 6;
    public static final int UNKNOWN = 7;

    /** The severities from the most severe to clear. */
    static final int[] ORDER = { CRITICAL, TROUBLE, ATTENTION, SERVICE_DOWN, CLEAR };

    private static final SeverityInfo instance = new SeverityInfo();

    private final Map<Integer, SeverityNode> nodes = new LinkedHashMap<Integer, SeverityNode>();
    private final Map<String, Integer> values = new LinkedHashMap<String, Integer>();

    private SeverityInfo()
    {
        add(CRITICAL, "Critical");
        add(TROUBLE, "Trouble");
        add(ATTENTION, "Attention");
        add(SERVICE_DOWN, "Service Down", "Warning");
        add(CLEAR, "Clear");
        add(INFO, "Info");
        add(UNKNOWN, "Unknown");
    }

    private void add(int value, String name, String... otherNames)
    {
        nodes.put(Integer.valueOf(value), new SeverityNode(name, value));
        values.put(name.toLowerCase(Locale.ENGLISH), Integer.valueOf(value));
        for (String other : otherNames)
        {
            values.put(other.toLowerCase(Locale.ENGLISH), Integer.valueOf(value));
        }
    }

    public static SeverityInfo getInstance()
    {
        return instance;
    }

    /** The name of a severity, or null for a value that is none. */
    public String getName(int value)
    {
        SeverityNode node = nodes.get(Integer.valueOf(value));
        return node == null ? null : node.getName();
    }

    /** The value of a severity name, or -1 for a name that is none. */
    public int getValue(String name)
    {
        if (name == null)
        {
            return -1;
        }
        Integer v = values.get(name.trim().toLowerCase(Locale.ENGLISH));
        return v == null ? -1 : v.intValue();
    }

    public boolean isClear(int value)
    {
        return value == CLEAR;
    }

    public boolean contains(int value)
    {
        return nodes.containsKey(Integer.valueOf(value));
    }

    /** The names of the severities from the most severe to clear, then the others (the argument is not used). */
    public Vector getNames(int type)
    {
        Vector names = new Vector();
        for (SeverityNode node : nodes.values())
        {
            names.add(node.getName());
        }
        return names;
    }

    public SeverityNode getSeverityNode(int value)
    {
        return nodes.get(Integer.valueOf(value));
    }

    public int getClear()
    {
        return CLEAR;
    }

    public int getInfo()
    {
        return INFO;
    }

    public int getUnknown()
    {
        return UNKNOWN;
    }

    /** A cursor over the severities from the most severe to clear, standing on clear. */
    public SeverityIterator getIterator()
    {
        return new SeverityIterator(ORDER);
    }
}
