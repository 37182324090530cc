/* Stand-in for the flow-analyser add-on's API helper: the add-on is not installed, so its overviews hold no data; joining a JSON array is plain work. */
package com.adventnet.netflow.api;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class APIUtil {
    private static final APIUtil INSTANCE = new APIUtil();

    public static APIUtil getInstance() {
        return INSTANCE;
    }

    /** The array's strings joined with commas. */
    public String getStringFromJSONStringArray(JSONArray array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; array != null && i < array.length(); i++) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(array.getString(i));
        }
        return sb.toString();
    }

    public HashMap getNFAOverviewData(HttpServletRequest request, HttpServletResponse response) {
        return new HashMap();
    }

    /** "intfCount": no interface's flows are analysed (the caller shows its sample page for 0); no traffic volume. */
    public HashMap getNFAOverviewForOPM(HttpServletRequest request, HttpServletResponse response) {
        HashMap overview = new HashMap();
        overview.put("intfCount", 0);
        return overview;
    }

    /** "DPI_APP": no application is inspected (the caller shows its sample page for 0); no URL count. */
    public HashMap getDPIOverviewForOPM(HttpServletRequest request, HttpServletResponse response) {
        HashMap overview = new HashMap();
        overview.put("DPI_APP", 0);
        return overview;
    }

    /** No attack data is collected without the add-on; the overview is left as it is. */
    public void getAttackData(HashMap overview, String timeZone) {
    }
}
