/* Stand-in for the flow-analyser add-on's helpers: the add-on is not installed, so no alarm comes from it, it has no interfaces, engines, templates or credentials, and its address maps are empty. */
package com.adventnet.netflow.flow.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class NetFlowExtendedUtil {
    private static final NetFlowExtendedUtil INSTANCE = new NetFlowExtendedUtil();

    /** Management address to router id. */
    public static final Map mipVsrid = new ConcurrentHashMap();

    /** Router id to management address. */
    public static final Map ridVsmip = new ConcurrentHashMap();

    public static NetFlowExtendedUtil getInstance() {
        return INSTANCE;
    }

    public boolean isAlarmFromNFA(String alarmCode) {
        return false;
    }

    public List<Long> getTemplateIDsForNFAAlarm(Properties alertProps) {
        return new ArrayList<Long>();
    }

    public boolean showWebAlarmForNFAAlert(String source, Long userID) {
        return false;
    }

    /** Interface counts by state: none. */
    public Map<Long, Long> getInterfaceStateCount() {
        return new HashMap<Long, Long>();
    }

    /** Engine counts by state: none. */
    public Map<Long, Long> getDPIStateCount() {
        return new HashMap<Long, Long>();
    }

    public String getNFASnmpAssociatedCredential(String routerID) {
        return "";
    }

    public boolean isTempDetWidAccessible(long routerID) {
        return false;
    }

    /** The add-on has no widgets in the snapshot, so the details are left as they are. */
    public JSONObject nfa_removeSnapWidgetParameter(JSONObject snapDetails, String widgetName, String parameter) {
        return snapDetails;
    }
}
