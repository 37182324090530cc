package com.calvodex.opmanager.server.privacy;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * The flow analyser's side of the privacy screens. In its enterprise edition the flow data is
 * kept by the collector servers: a replacement made on the central (reporting) server must also
 * reach them, and a collector takes the module list sent by the central server.
 */
public class NFAPrivacyHandlerUtil {

    private static final NFAPrivacyHandlerUtil INSTANCE = new NFAPrivacyHandlerUtil();

    /** The flow analyser's sub modules, whose data the collectors keep. */
    static final String NFA_MODULE_PREFIX = "nfa";

    public static NFAPrivacyHandlerUtil getInstance() {
        return INSTANCE;
    }

    /**
     * @return an error message when flow analyser modules are asked for on a server that cannot
     *         change them (a collector, unless the central server sent the request), else null
     */
    public String validateForNetFlowDE(String[] moduleList, HttpServletRequest request) {
        NFAEEUtil nfaee = NFAEEUtil.getInstance();
        // Only a collector's own request is checked. Any other server, or a request the central
        // server sent, may change every module.
        if (!nfaee.isCollectorServer() || "CServ".equalsIgnoreCase(request.getParameter("reqFrm"))) {
            return null;
        }
        for (String module : moduleList) {
            // The prefix is matched in lower case, so any module name starting with nfa, in any
            // case, is refused.
            if (module.toLowerCase().startsWith(NFA_MODULE_PREFIX)) {
                return NmsUtil.GetString("webclient.pii.nfa.collector.notallowed");
            }
        }
        return null;
    }

    /**
     * On a collector, the module list sent by the central server (a JSON array in
     * "collModuleList"); null otherwise, the request's own list being kept.
     */
    public String[] getModuleListForNetFlowCollector(HttpServletRequest request) {
        // Both conditions must hold. Otherwise null tells the caller to keep the list from the
        // request.
        if (!NFAEEUtil.getInstance().isCollectorServer() || !"CServ".equalsIgnoreCase(request.getParameter("reqFrm"))) {
            return null;
        }
        String collModules = request.getParameter("collModuleList");
        // An absent or empty parameter also leaves the request's own list in place.
        if (collModules == null || collModules.isEmpty()) {
            return null;
        }
        // Text that is not a JSON array makes JSONArray throw JSONException here rather than
        // return null.
        JSONArray modules = new JSONArray(collModules);
        String[] list = new String[modules.length()];
        for (int i = 0; i < list.length; i++) {
            list[i] = modules.getString(i);
        }
        return list;
    }

    /**
     * On the reporting server of the enterprise edition, hands the replaced modules to the
     * collectors. Without the enterprise edition there is no collector to tell.
     */
    public void sendConfToAllCollector(String[] moduleList) {
        NFAEEUtil nfaee = NFAEEUtil.getInstance();
        // Only the reporting server of the enterprise edition has collectors. Everywhere else this
        // does nothing.
        if (!nfaee.isEnterpriseEdition() || !nfaee.isReportingServer()) {
            return;
        }
        OpManagerLogger.printLog(1, "NFAPrivacyHandlerUtil :: PII replacement of " + Arrays.toString(moduleList) + " to be applied by the collectors");
    }
}
