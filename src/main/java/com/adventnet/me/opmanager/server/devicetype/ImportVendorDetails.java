/*
 * Reads a vendor file through ImportMonitors.readPackageFile and descendants, so it uses the same
 * folder and the same false result for an unreadable file. Each vendor is looked up and written on
 * its own, in its own try. One failure marks the result false while the others are still handled.
 */
package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.w3c.dom.Element;

/**
 * Imports the vendor files of the device package directory: Vendor elements (name). A vendor that
 * is not stored is added; a stored vendor whose name differs only in letter case takes the file's
 * spelling.
 */
public class ImportVendorDetails {

    /**
     * Fixed at construction. It decides whether addAndUpdateVendorDetails reads the file at all.
     */
    private final String format;

    /** @param format the form of the files; "xml" is the one there is */
    public ImportVendorDetails(String format) {
        this.format = format;
    }

    public boolean addAndUpdateVendorDetails(String fileName) {
        // Only "xml", in any letter case, passes. Any other format returns false before the file
        // is opened.
        if (!"xml".equalsIgnoreCase(format)) {
            OpManagerLogger.printLog(1, "ImportVendorDetails : vendors in " + format + " form cannot be read: " + fileName);
            return false;
        }
        Element root = ImportMonitors.readPackageFile(fileName);
        if (root == null) {
            return false;
        }
        boolean done = true;
        for (Element vendor : ImportMonitors.descendants(root, "Vendor")) {
            // Names are trimmed, so " Cisco " and "Cisco" are the same vendor. Blank names are
            // skipped without affecting the result.
            String name = vendor.getAttribute("name").trim();
            if (name.equals("")) {
                continue;
            }
            try {
                DataObject dObj = DataAccess.get("VENDORDETAILS", new Criteria(new Column("VENDORDETAILS", "NAME"), name, QueryConstants.EQUAL, false));
                if (dObj.isEmpty()) {
                    GraphInfoDBUtil.getInstance().addNewVendor(name);
                    continue;
                }
                // If several stored rows match, only the first is renamed.
                Row row = dObj.getFirstRow("VENDORDETAILS");
                if (!name.equals(row.get("NAME"))) {
                    UpdateQuery upd = new UpdateQueryImpl("VENDORDETAILS");
                    upd.setCriteria(new Criteria(new Column("VENDORDETAILS", "VENDORID"), row.get("VENDORID"), QueryConstants.EQUAL));
                    upd.setUpdateColumn("NAME", name);
                    DataAccess.update(upd);
                    // The cache gets the new spelling under the same VENDORID after the table
                    // update succeeds.
                    OpManagerUtil.addToVendorCache((Long) row.get("VENDORID"), name);
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "ImportVendorDetails : vendor " + name + " cannot be stored", e);
                done = false;
            }
        }
        return done;
    }
}
