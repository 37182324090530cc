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

    public HashMap getNFAOverviewForOPM(HttpServletRequest request, HttpServletResponse response) {
        return new HashMap();
    }

    public HashMap getDPIOverviewForOPM(HttpServletRequest request, HttpServletResponse response) {
        return new HashMap();
    }

    /** No attack data is collected without the add-on; the overview is left as it is. */
    public void getAttackData(HashMap overview, String timeZone) {
    }
}
