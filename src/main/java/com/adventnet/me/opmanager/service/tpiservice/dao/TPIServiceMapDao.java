package com.adventnet.me.opmanager.service.tpiservice.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceMap;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads which service and handler classes serve each integration (table TPIServiceMap).
 */
public class TPIServiceMapDao {

    /**
     * Read failures go to this error log instead of reaching the caller.
     */
    private static final Logger TPILOGERR = Logger.getLogger("com.adventnet.opmanager.tpilogerr");

    private static TPIServiceMapDao handle = null;

    /**
     * This is a lazy singleton. The check inside the lock stops two first callers from creating
     * two instances.
     */
    public static TPIServiceMapDao getInstance() {
        if (handle == null) {
            synchronized (TPIServiceMapDao.class) {
                handle = (handle == null) ? new TPIServiceMapDao() : handle;
            }
        }
        return handle;
    }

    /**
     * Never null, in the order of the product names; empty when the table is empty or cannot be
     * read.
     */
    public List<TPIServiceMap> getAllTPIServiceMappings() {
        List<TPIServiceMap> mappings = new ArrayList<TPIServiceMap>();
        // Any failure, including a bad cast of a column, is caught below. Rows added before the
        // failure stay in the returned list, so the list can be partial.
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("TPIServiceMap"));
            sq.addSelectColumn(new Column("TPIServiceMap", "*"));
            // by name, so the service desk's REST API rows come before its servlet API row
            sq.addSortColumn(new SortColumn("TPIServiceMap", "PRODUCTNAME", true));
            DataObject obj = DataAccess.get(sq);
            Iterator<Row> rows = obj.getRows("TPIServiceMap");
            while (rows.hasNext()) {
                Row row = rows.next();
                // The three columns are read as Strings; a value of any other type throws
                // ClassCastException and ends the read.
                mappings.add(new TPIServiceMap((String) row.get("PRODUCTNAME"), (String) row.get("SERVICECLASS"), (String) row.get("HANDLERCLASS")));
            }
        } catch (Exception e) {
            TPILOGERR.log(Level.WARNING, "TPI :: ERROR WHILE READING THE TPI SERVICE MAPPINGS " + e);
        }
        return mappings;
    }
}
