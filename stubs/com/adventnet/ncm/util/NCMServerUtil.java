/* Stand-in for the configuration-manager add-on's server helper: quoting is plain string work; a query of the add-on cannot run without it. */
package com.adventnet.ncm.util;

import java.util.List;
import java.util.Properties;

public class NCMServerUtil {
    /** "a,b" becomes "'a','b'"; null stays null. */
    public static String addColumnWithSingleQuotes(String values) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String value : values.split(",")) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("'").append(value.trim()).append("'");
        }
        return sb.toString();
    }

    public static List<Properties> getListFromExecutedQuery(String query) throws Exception {
        throw new Exception("The configuration-manager add-on is not installed");
    }
}
