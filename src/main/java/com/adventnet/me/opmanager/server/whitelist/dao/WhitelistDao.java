package com.adventnet.me.opmanager.server.whitelist.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the file integrity scan knows: the extensions it checks (WhitelistedExtensions), the
 * product files with their checksums (DefaultWhitelistedFiles; ISDYNAMIC for those the setup
 * writes), the files the users whitelisted, excluded or blacklisted (CustomWhitelistedFiles), and
 * the schedule of the scan (the scheduler's whitelistTask: when it starts and whether it is on).
 * Files are named by their path below the server folder, e.g. /bin/run.sh.
 */
public class WhitelistDao {

    private static WhitelistDao dao = null;

    public WhitelistDao() {
    }

    public static synchronized WhitelistDao getInstance() {
        if (dao == null) {
            dao = new WhitelistDao();
        }
        return dao;
    }

    // ------------------------------------------------------------ schedule of the scan

    private static DataObject getScheduleDO() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Schedule"));
        sq.addSelectColumn(new Column("Schedule", "*"));
        sq.addSelectColumn(new Column("Periodic", "*"));
        sq.addSelectColumn(new Column("Scheduled_Task", "*"));
        // Left joins, so the Schedule row is found even without a Periodic or Scheduled_Task row.
        // getRow then returns null for the missing one, and every caller checks for that.
        sq.addJoin(new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Schedule", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "whitelistTask", QueryConstants.EQUAL));
        return DataAccess.get(sq);
    }

    /**
     * hours and minutes of the daily scan ("0" and "0" when no start is set).
     */
    public static Properties getWhitelistTimeValue() throws Exception {
        // These defaults are returned when no start is set or the start has fewer than three
        // parts.
        Properties p = new Properties();
        p.setProperty("hours", "0");
        p.setProperty("minutes", "0");
        DataObject dObj = getScheduleDO();
        Row periodic = dObj.getRow("Periodic");
        Object start = periodic == null ? null : periodic.get("START_DATE");
        if (start != null) {
            // "yyyy-MM-dd H:m:ss"
            String[] parts = start.toString().trim().split("[ :]");
            if (parts.length >= 3) {
                p.setProperty("hours", String.valueOf(Integer.parseInt(parts[1])));
                p.setProperty("minutes", String.valueOf(Integer.parseInt(parts[2])));
            }
        }
        return p;
    }

    /**
     * Whether the scan task is enabled (admin status 3).
     */
    public static Boolean isFileIntegrityScanEnabled() throws Exception {
        Row task = getScheduleDO().getRow("Scheduled_Task");
        // A missing task or a missing status counts as disabled.
        return Boolean.valueOf(task != null && task.get("ADMIN_STATUS") != null && ((Number) task.get("ADMIN_STATUS")).intValue() == 3);
    }

    /**
     * Whether the scan is scheduled at all.
     */
    public static Boolean isFileIntegrityScanSchedulerEnabled() throws Exception {
        // The task only has to exist; its admin status is not looked at.
        return Boolean.valueOf(getScheduleDO().getRow("Scheduled_Task") != null);
    }

    /**
     * Whether no start time is set for the scan.
     */
    public static Boolean isStartTimeNA() throws Exception {
        Row periodic = getScheduleDO().getRow("Periodic");
        return Boolean.valueOf(periodic == null || periodic.get("START_DATE") == null);
    }

    // ------------------------------------------------------------ files

    /**
     * The checked extensions (".jar", ...) with their descriptions.
     */
    public Map<String, String> getWhitelistedExtensionsMap() throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        DataObject dObj = DataAccess.get("WhitelistedExtensions", (Criteria) null);
        for (Iterator it = dObj.getRows("WhitelistedExtensions"); it.hasNext();) {
            Row row = (Row) it.next();
            // A missing description is stored as "", so the map holds no null descriptions.
            map.put((String) row.get("EXTENSION"), row.get("DESCRIPTION") == null ? "" : (String) row.get("DESCRIPTION"));
        }
        return map;
    }

    /**
     * The product files and their checksums.
     */
    public Map<String, String> getDefaultWhitelistedFilesMap() throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        DataObject dObj = DataAccess.get("DefaultWhitelistedFiles", (Criteria) null);
        for (Iterator it = dObj.getRows("DefaultWhitelistedFiles"); it.hasNext();) {
            Row row = (Row) it.next();
            // Keys are the stored FILENAME, the full path below the server folder. A repeated name
            // keeps the last row read.
            map.put((String) row.get("FILENAME"), (String) row.get("CHECKSUM"));
        }
        return map;
    }

    /**
     * The users' files of the category (Whitelisted, Excluded, BlackListed) and their checksums.
     */
    public Map<String, String> getCustomFilesMap(String category) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        DataObject dObj = DataAccess.get("CustomWhitelistedFiles", new Criteria(new Column("CustomWhitelistedFiles", "CATEGORY"), category, QueryConstants.EQUAL));
        for (Iterator it = dObj.getRows("CustomWhitelistedFiles"); it.hasNext();) {
            Row row = (Row) it.next();
            // Keys are built with fullName, so they compare with the names of the product files; a
            // repeated file keeps the last row read.
            map.put(fullName((String) row.get("FILEPATH"), (String) row.get("FILENAME")), (String) row.get("CHECKSUM"));
        }
        return map;
    }

    /**
     * Every file of the users: fileName, filePath, checksum, category, addedBy and addedTime.
     */
    public JSONArray getCustomFilesList() throws Exception {
        JSONArray list = new JSONArray();
        DataObject dObj = DataAccess.get("CustomWhitelistedFiles", (Criteria) null);
        for (Iterator it = dObj.getRows("CustomWhitelistedFiles"); it.hasNext();) {
            Row row = (Row) it.next();
            JSONObject obj = new JSONObject();
            obj.put("fileName", row.get("FILENAME"));
            obj.put("filePath", row.get("FILEPATH"));
            obj.put("checksum", row.get("CHECKSUM"));
            obj.put("category", row.get("CATEGORY"));
            obj.put("addedBy", row.get("ADDEDBY"));
            obj.put("addedTime", row.get("ADDEDTIME"));
            list.put(obj);
        }
        return list;
    }

    /**
     * Files (fileName, filePath, currentChecksum) put in the category by the user; a file the
     * user had already put somewhere moves to this category.
     */
    public void addCustomFilesInDB(JSONArray files, String category, String userName) throws Exception {
        for (int i = 0; i < files.length(); i++) {
            JSONObject obj = files.getJSONObject(i);
            String fileName = obj.getString("fileName");
            // Without a path, the file lies directly below the server folder, e.g. "/run.sh".
            String filePath = obj.optString("filePath", "");
            String checksum = obj.optString("currentChecksum", null);
            // Without a given checksum, the file's checksum as it is now is stored.
            if (checksum == null) {
                checksum = WhitelistScanUtil.getInstance().getFileChecksum(fullName(filePath, fileName));
            }
            // A file is found by path and name only, not by category, so each file has at most one
            // row, and adding it again moves it and replaces its checksum.
            Criteria crit = new Criteria(new Column("CustomWhitelistedFiles", "FILEPATH"), filePath, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("CustomWhitelistedFiles", "FILENAME"), fileName, QueryConstants.EQUAL));
            DataObject dObj = DataAccess.get("CustomWhitelistedFiles", crit);
            Row row = dObj.isEmpty() ? new Row("CustomWhitelistedFiles") : dObj.getFirstRow("CustomWhitelistedFiles");
            row.set("FILEPATH", filePath);
            row.set("FILENAME", fileName);
            row.set("CHECKSUM", checksum);
            row.set("CATEGORY", category);
            row.set("ADDEDBY", userName);
            // A moved file takes the new user and time, so the earlier ones are lost.
            row.set("ADDEDTIME", Long.valueOf(System.currentTimeMillis()));
            if (dObj.isEmpty()) {
                dObj.addRow(row);
                DataAccess.add(dObj);
            } else {
                dObj.updateRow(row);
                DataAccess.update(dObj);
            }
        }
    }

    /**
     * The stored checksum of the file (a product file, else one of the users); null when it is
     * not known.
     */
    public String getFileChecksum(String filePath, String fileName) throws Exception {
        // Product files are matched by full name, the users' files by path and name. A product
        // file's checksum wins when both exist.
        DataObject dObj = DataAccess.get("DefaultWhitelistedFiles", new Criteria(new Column("DefaultWhitelistedFiles", "FILENAME"), fullName(filePath, fileName), QueryConstants.EQUAL));
        if (!dObj.isEmpty()) {
            return (String) dObj.getFirstRow("DefaultWhitelistedFiles").get("CHECKSUM");
        }
        dObj = DataAccess.get("CustomWhitelistedFiles", new Criteria(new Column("CustomWhitelistedFiles", "FILEPATH"), filePath, QueryConstants.EQUAL)
                .and(new Criteria(new Column("CustomWhitelistedFiles", "FILENAME"), fileName, QueryConstants.EQUAL)));
        return dObj.isEmpty() ? null : (String) dObj.getFirstRow("CustomWhitelistedFiles").get("CHECKSUM");
    }

    /**
     * On a fresh start the product files that the setup writes (ISDYNAMIC) take their checksums
     * as they are now.
     */
    public void updateDynamicFilesOnFreshStart() throws Exception {
        DataObject dObj = DataAccess.get("DefaultWhitelistedFiles", new Criteria(new Column("DefaultWhitelistedFiles", "ISDYNAMIC"), Boolean.TRUE, QueryConstants.EQUAL));
        // Nothing is written when no file is marked ISDYNAMIC.
        if (dObj.isEmpty()) {
            return;
        }
        for (Iterator it = dObj.getRows("DefaultWhitelistedFiles"); it.hasNext();) {
            Row row = (Row) it.next();
            row.set("CHECKSUM", WhitelistScanUtil.getInstance().getFileChecksum((String) row.get("FILENAME")));
            dObj.updateRow(row);
        }
        // All changed rows are written in one update after the loop.
        DataAccess.update(dObj);
        OpManagerLogger.printLog(3, "FILE INTEGRITY :: checksums of the files written by the setup updated");
    }

    static String fullName(String filePath, String fileName) {
        // The platform separator joins the two parts, and File drops a doubled or trailing one on
        // Unix: ("/bin/", "run.sh") gives "/bin/run.sh", and a null path gives "/run.sh".
        return new File((filePath == null ? "" : filePath) + File.separator + fileName).toString();
    }
}
