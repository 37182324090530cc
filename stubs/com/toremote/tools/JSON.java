/* Stand-in for the remote-desktop gateway's JSON helper: a string escaped for a JSON string, by org.json. */
package com.toremote.tools;

import org.json.JSONObject;

public class JSON {
    public static String escape(String value) {
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }
}
