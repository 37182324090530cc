/* Stand-in for the IP-address and switch-port add-on's common helpers: file copy with the JDK; the user count from the login table through the persistence stand-in. */
package com.adventnet.netutils.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public class CommonUtil {
    public static void copyFile(File source, File destination, int bufferSize) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[bufferSize];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** The number of logins. */
    public static int getNoOfUser() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
        sq.addSelectColumn(new Column("AaaLogin", "*"));
        DataObject dobj = DataAccess.get(sq);
        int count = 0;
        for (Iterator rows = dobj.getRows("AaaLogin"); rows.hasNext(); rows.next()) {
            count++;
        }
        return count;
    }
}
