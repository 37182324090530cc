package com.calvodex.opmanager.server.privacy.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A place where personal data (PII) is kept: one text column of one table, belonging to a
 * module and sub module, holding values of some PII types. The handler finds the rows whose
 * column holds a text and replaces that text in them.
 */
public class DefaultPrivacyHandler {

    /** Rows shown by {@link #getModuleData}. */
    static final int MAX_ROWS = 500;

    private final long handlerId;
    private final String moduleName;
    private final String subModule;
    private final String displayKey;
    private final String tableName;
    private final String keyColumn;
    private final String columnName;
    private final Set<String> piiTypes;

    public DefaultPrivacyHandler(long handlerId, String moduleName, String subModule, String displayKey,
                                 String tableName, String keyColumn, String columnName, String... piiTypes) {
        this.handlerId = handlerId;
        this.moduleName = moduleName;
        this.subModule = subModule;
        this.displayKey = displayKey;
        this.tableName = tableName;
        this.keyColumn = keyColumn;
        this.columnName = columnName;
        // The types are kept in argument order and duplicates collapse. The set cannot be changed
        // through getPiiTypes.
        this.piiTypes = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(piiTypes)));
    }

    public long getHandlerId() {
        return handlerId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getSubModule() {
        return subModule;
    }

    public String getDisplayName() {
        // The name is looked up on each call, not stored.
        return NmsUtil.GetString(displayKey);
    }

    public Set<String> getPiiTypes() {
        return piiTypes;
    }

    /** Number of rows whose column holds the text. */
    public int countMatches(String searchText) throws Exception {
        try (Connection con = NmsUtil.relapi.getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + tableName + " WHERE " + columnName + " LIKE ?")) {
            ps.setString(1, likePattern(searchText));
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) gives one row. The 0 covers a result with no row.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * Replaces the text in every row of this source that holds it.
     *
     * @param reqFrm where the request came from; the collector servers of the flow analyser
     *               apply the same replacement on their side
     * @return false when the type is not kept here or the update failed
     */
    public boolean updatePIIValues(String piiType, String searchText, String replaceText, String subModuleName, String reqFrm) {
        // An empty search text is refused because its pattern would match every row. An empty
        // replaceText is allowed and removes the text.
        if (piiType == null || !piiTypes.contains(piiType) || searchText == null || searchText.isEmpty() || replaceText == null) {
            return false;
        }
        try (Connection con = NmsUtil.relapi.getConnection();
             PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET " + columnName + "=REPLACE(" + columnName + ", ?, ?) WHERE " + columnName + " LIKE ?")) {
            // REPLACE takes the raw text while LIKE takes the escaped pattern, so the two
            // parameters must stay different.
            ps.setString(1, searchText);
            ps.setString(2, replaceText);
            ps.setString(3, likePattern(searchText));
            // A count of 0 still returns true. Only an exception reports failure.
            int count = ps.executeUpdate();
            OpManagerLogger.printLog(1, "DefaultPrivacyHandler :: " + subModuleName + " :: " + piiType + " replaced in " + count + " rows of " + tableName + (reqFrm != null ? " (request from " + reqFrm + ")" : ""));
            return true;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "DefaultPrivacyHandler :: Error while replacing " + piiType + " in " + tableName, ex);
            return false;
        }
    }

    /** Sends the rows (key and text) that hold the request's searchPIIText, at most 500. */
    public void getModuleData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String searchText = request.getParameter("searchPIIText");
        JSONArray rows = new JSONArray();
        if (searchText != null && !searchText.isEmpty()) {
            try (Connection con = NmsUtil.relapi.getConnection();
                 PreparedStatement ps = con.prepareStatement("SELECT " + keyColumn + ", " + columnName + " FROM " + tableName + " WHERE " + columnName + " LIKE ?")) {
                ps.setString(1, likePattern(searchText));
                // The database stops handing out rows after MAX_ROWS.
                ps.setMaxRows(MAX_ROWS);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        rows.put(new JSONObject().put("id", rs.getObject(1)).put("value", rs.getString(2)));
                    }
                }
            }
        }
        // The response is sent even without a search text, with an empty rows array.
        JSONObject data = new JSONObject();
        data.put("handlerId", handlerId);
        data.put("moduleName", subModule);
        data.put("displayName", getDisplayName());
        data.put("rows", rows);
        params.resp.sendResponse(response, data.toString());
    }

    /** The text as a LIKE pattern, its own wildcards escaped. */
    static String likePattern(String text) {
        // Backslashes are escaped first, so the ones added for % and _ are not doubled. For
        // example "10_0%" becomes "%10\_0\%%".
        return "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }
}
