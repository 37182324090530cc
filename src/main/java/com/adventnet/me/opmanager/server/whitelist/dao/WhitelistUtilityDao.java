/*
 * Makes single-file changes to the file integrity lists. One method files a file under a category,
 * recorded as added by "System", by wrapping it in the one-element JSON array that
 * WhitelistDao.addCustomFilesInDB takes. The other refreshes a stored checksum, looking first
 * among the product files and then among the users' files. Checksums are computed by
 * WhitelistScanUtil on the path that WhitelistDao.fullName builds.
 */
package com.adventnet.me.opmanager.server.whitelist.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single-file changes of the file integrity lists, for the product's own use (as System).
 */
public class WhitelistUtilityDao {

    private static WhitelistUtilityDao dao = null;

    private WhitelistUtilityDao() {
    }

    public static synchronized WhitelistUtilityDao getInstance() {
        if (dao == null) {
            dao = new WhitelistUtilityDao();
        }
        return dao;
    }

    /**
     * Puts the file (with its checksum now) in the category.
     */
    public Boolean addNewWhitelistedFileInDB(String filePath, String fileName, String category) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("fileName", fileName);
        obj.put("filePath", filePath);
        // Passing currentChecksum lets addCustomFilesInDB use this value rather than computing its
        // own.
        obj.put("currentChecksum", WhitelistScanUtil.getInstance().getFileChecksum(WhitelistDao.fullName(filePath, fileName)));
        JSONArray arr = new JSONArray();
        arr.put(obj);
        // A row with the same path and name is updated and moves to this category; otherwise a new
        // row is added.
        WhitelistDao.getInstance().addCustomFilesInDB(arr, category, "System");
        // TRUE whenever no exception was thrown.
        return Boolean.TRUE;
    }

    /**
     * Stores the checksum the file has now; false when the file is in no list.
     */
    public Boolean updateWhitelistedFileChecksum(String filePath, String fileName) throws Exception {
        // The checksum is computed before the lookup, so it is computed even when the file turns
        // out to be in no list.
        String checksum = WhitelistScanUtil.getInstance().getFileChecksum(WhitelistDao.fullName(filePath, fileName));
        // Product files are keyed by the joined full name in one column, while the users' table
        // keys on separate FILEPATH and FILENAME columns, hence the two query shapes.
        DataObject dObj = DataAccess.get("DefaultWhitelistedFiles", new Criteria(new Column("DefaultWhitelistedFiles", "FILENAME"), WhitelistDao.fullName(filePath, fileName), QueryConstants.EQUAL));
        // The table is remembered so that getFirstRow reads from whichever table matched.
        String table = "DefaultWhitelistedFiles";
        if (dObj.isEmpty()) {
            table = "CustomWhitelistedFiles";
            dObj = DataAccess.get(table, new Criteria(new Column(table, "FILEPATH"), filePath, QueryConstants.EQUAL).and(new Criteria(new Column(table, "FILENAME"), fileName, QueryConstants.EQUAL)));
        }
        if (dObj.isEmpty()) {
            return Boolean.FALSE;
        }
        Row row = dObj.getFirstRow(table);
        row.set("CHECKSUM", checksum);
        dObj.updateRow(row);
        DataAccess.update(dObj);
        return Boolean.TRUE;
    }
}
