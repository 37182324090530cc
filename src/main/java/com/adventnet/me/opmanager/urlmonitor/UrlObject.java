package com.adventnet.me.opmanager.urlmonitor;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Enumeration;
import java.util.Properties;

/**
 * A URL monitor (type URL, or URLTEMPLATE for a template applied to devices): the address it
 * checks, kept in the URL column of the UrlObject table, and the settings of the check (method,
 * query string, content to match, timeout, credentials...) kept as its other properties. A monitor
 * of a device has the device as its parent key. The id of the poll of the monitor, set when it is
 * polled, is given to the check as "pollID".
 */
public class UrlObject extends ManagedObject {

    private static final long serialVersionUID = 1L;

    private String url = null;
    /**
     * Null until setPollID is called; getProperties leaves "pollID" out while it is null.
     */
    private Long pollID = null;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The id of the poll (PolledData) checking this URL. */
    public void setPollID(long pollID) {
        this.pollID = Long.valueOf(pollID);
    }

    /** The properties of the monitor with "url" and, once polled, "pollID" (a Long). */
    public Properties getProperties() {
        Properties prop = super.getProperties();
        if (url != null) {
            prop.put("url", url);
        }
        if (pollID != null) {
            // Stored as a Long, not a String, so Properties.getProperty("pollID") returns null;
            // read it with get.
            prop.put("pollID", pollID);
        }
        return prop;
    }

    /**
     * Takes "url" and "pollID" (in any case, as the columns come back from the table) from a copy
     * of the properties and gives the rest to the parent; a missing key leaves the value as it is.
     */
    public void setProperties(Properties props) {
        if (props == null) {
            return;
        }
        // Works on a clone so the caller's Properties keep the removed keys.
        Properties p = (Properties) props.clone();
        Object value;
        if ((value = take(p, "url")) != null) {
            url = String.valueOf(value);
        }
        if ((value = take(p, "pollID")) != null) {
            try {
                // Accepts a Number, as getProperties puts it, or text. Unparsable text clears
                // pollID instead of keeping the old value.
                pollID = value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                pollID = null;
            }
        }
        super.setProperties(p);
    }

    /** Removes the key, matched without regard to case, from p and returns its value. */
    private static Object take(Properties p, String key) {
        for (Enumeration en = p.keys(); en.hasMoreElements();) {
            Object k = en.nextElement();
            if (k instanceof String && ((String) k).equalsIgnoreCase(key)) {
                return p.remove(k);
            }
        }
        return null;
    }

    public Object clone() {
        return super.clone();
    }
}
