/*
 * Builds the archive locations and download links for historic data dumps, compresses a finished
 * CSV dump into a zip, and reports dump records to callers as JSON. The path helpers each return
 * one folder or file-name segment that ends in a separator. Those segments come from the
 * lookup-table metadata row, the start time's calendar date and the start and end hours.
 * getDataRetentionLookupDO feeds getModuleFolderPath, getDataType and getLookUpTableProperties,
 * and getURLPath turns stored file paths into web links for the two report methods. Every method
 * catches its own exceptions and returns null or false instead of throwing.
 */
package com.adventnet.me.opmanager.server.dataarchiver.historic;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class DumpHistoricDataUtil {

    /**
     * Returns null when the server role is 1; getRootPathCentral is its counterpart for that role
     * and adds a per-probe folder. Any other role gets the archive folder directly under the
     * install root, with a trailing separator.
     */
    public static String getRootPath() {
        try {
            if (NmsUtil.getServerRole() == 1) {
                return null;
            }
            return PureUtils.rootDir + File.separatorChar + HistoricDataConstants.ARCHIVE + File.separatorChar;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getRootPathCentral(String probeID) {
        try {
            if (NmsUtil.getServerRole() != 1) {
                return null;
            }
            return PureUtils.rootDir + File.separatorChar + HistoricDataConstants.ARCHIVE + File.separatorChar + probeID + File.separatorChar;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds module[/submodule][/interval]/ from the first lookup row matching the table name. A
     * missing or empty module gives null. A submodule that is empty or the literal text "null" in
     * any case is skipped. For example, module "Stats", no submodule and interval "HY" give
     * "Stats/HY/".
     */
    public static String getModuleFolderPath(String lookUpTableName) {
        try {
            String modulePath = null;
            DataObject dObj = getDataRetentionLookupDO(lookUpTableName);
            if (dObj == null || dObj.isEmpty()) {
                return null;
            }
            Row row = dObj.getFirstRow(HistoricDataConstants.HISTORIC_LOOKUP);
            String interval = (String) row.get(HistoricDataConstants.INTERVAL_COLUMN);
            String module = (String) row.get(HistoricDataConstants.MODULE_COLUMN);
            String subModule = (String) row.get(HistoricDataConstants.SUBMODULE_COLUMN);
            if (module == null || module.isEmpty()) {
                return null;
            }
            modulePath = module + File.separatorChar;
            if (subModule != null && !subModule.isEmpty() && !subModule.equalsIgnoreCase("null")) {
                modulePath += (subModule + File.separatorChar);
            }
            if (interval != null && !interval.isEmpty()) {
                modulePath += (interval + File.separatorChar);
            }
            return modulePath;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the default time zone. One is added because Calendar.MONTH counts from 0, so month
     * index 0 becomes folder "1". Parts are not zero-padded, so day 5 gives a folder named "5". A
     * non-numeric startTime fails in parseLong and yields null.
     */
    public static String getDateFolderPath(String startTime) {
        try {
            String datePath = null;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(Long.parseLong(startTime));
            datePath = String.valueOf(cal.get(Calendar.YEAR)) + File.separatorChar + String.valueOf(cal.get(Calendar.MONTH) + 1) + File.separatorChar + String.valueOf(cal.get(Calendar.DATE)) + File.separatorChar;
            return datePath;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The name carries only the start and end hours in local time. With table "T", a start at hour
     * 9 and an end at hour 10, the name is "T_9_10.csv".
     */
    public static String getFileName(String lookUpTableName, String startTime, String endTime) {
        try {
            String hoursField = getHoursFieldFromTime(startTime, endTime);
            if (hoursField == null) {
                return null;
            }
            return lookUpTableName + "_" + hoursField + ".csv";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static String getHoursFieldFromTime(String startTime, String endTime) {
        String hoursField = null;
        try {
            Calendar cal = Calendar.getInstance();
            Calendar cal1 = Calendar.getInstance();
            cal.setTimeInMillis(Long.parseLong(startTime));
            cal1.setTimeInMillis(Long.parseLong(endTime));
            hoursField = String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + "_" + String.valueOf(cal1.get(Calendar.HOUR_OF_DAY));
        } catch (Exception ex) {
            ex.printStackTrace();
            hoursField = null;
        }
        return hoursField;
    }

    /**
     * Uses the same ".csv" to ".zip" renaming as zipCSVFile, so it predicts where that method
     * writes. It replaces every ".csv" in the name, not just the suffix.
     */
    public static String getZipFilePath(File file) {
        try {
            if (file == null) {
                return null;
            }
            return (file.getParent() + File.separatorChar + file.getName().replace(".csv", ".zip"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getURLPath(String fName) {
        try {
            if (fName == null) {
                return null;
            }
            String hostName = (System.getProperty("nms.server.host").equals(NmsUtil.GetString("webclient.standard.ipaddress.unspecified"))) ? InetAddress.getLocalHost().getCanonicalHostName() : System.getProperty("nms.server.host");
            hostName = hostName.endsWith(".") ? hostName.substring(0, hostName.length() - 1) : hostName;
            String url = NmsUtil.getProtocolName() + "://" + hostName + ":" + getServerPort() + "/";
            fName = fName.replace("\\", "/");
            fName = fName.replace(PureUtils.rootDir, url);
            return fName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Falls back to "80" only when the port file cannot be read. Otherwise getProperty returns
     * whatever WEBSERVER_PORT holds in the file.
     */
    private static String getServerPort() {
        String confFilePath = FileConstants.PORT_PROPERTIES;
        Properties portProp = new Properties();
        String portNumber = null;
        try (FileInputStream in = new FileInputStream(new File(confFilePath))) {
            portProp.load(in);
        } catch (Exception exc) {
            portNumber = "80";
            exc.printStackTrace();
        }
        portNumber = portProp.getProperty("WEBSERVER_PORT", portNumber);
        return portNumber;
    }

    /**
     * Selects every column of the lookup rows whose LOOKUPTABLENAME equals the argument. Callers
     * read only the first row. A query failure gives null, which callers treat the same as no
     * match.
     */
    private static DataObject getDataRetentionLookupDO(String lookUpTableName) {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable(HistoricDataConstants.HISTORIC_LOOKUP));
            sql.addSelectColumn(Column.getColumn(HistoricDataConstants.HISTORIC_LOOKUP,"*"));
            sql.setCriteria(new Criteria(Column.getColumn(HistoricDataConstants.HISTORIC_LOOKUP, HistoricDataConstants.LOOKUP_COLUMN), lookUpTableName, QueryConstants.EQUAL));
            return DataAccess.get(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getDataType(String lookUpTableName) {
        try {
            DataObject dObj = getDataRetentionLookupDO(lookUpTableName);
            if (dObj == null || dObj.isEmpty()) {
                return null;
            }
            Row row = dObj.getFirstRow(HistoricDataConstants.HISTORIC_LOOKUP);
            return (String) row.get(HistoricDataConstants.TYPE_COLUMN);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Any null in COLUMNNAME or DATATYPE makes setProperty throw, because Properties rejects null
     * values. The catch then turns that into a null result.
     */
    public static Properties getLookUpTableProperties(String lookUpTableName) {
        try {
            DataObject dObj = getDataRetentionLookupDO(lookUpTableName);
            if (dObj == null || dObj.isEmpty()) {
                return null;
            }
            Properties prop = new Properties();
            Row row = dObj.getFirstRow(HistoricDataConstants.HISTORIC_LOOKUP);
            prop.setProperty(HistoricDataConstants.NAME_COLUMN, (String) row.get(HistoricDataConstants.NAME_COLUMN));
            prop.setProperty(HistoricDataConstants.TYPE_COLUMN, (String) row.get(HistoricDataConstants.TYPE_COLUMN));
            return prop;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Writes a single-entry zip beside the CSV, then deletes the CSV and returns true even if the
     * delete fails. Any failure while zipping returns false before the delete, so the CSV is kept.
     */
    public static boolean zipCSVFile(File file) {
        ZipOutputStream zos = null;
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            if (file == null || !file.exists() || !file.isFile()) {
                return false;
            }
            String zipFile = file.getParent() + File.separatorChar + file.getName().replace(".csv", ".zip");
            fos = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(fos);
            // The buffer is capped at 100000 bytes and shrunk to the file size for smaller files.
            // A 500-byte file gets a 500-byte buffer, and a 250000-byte file gets 100000. An empty
            // file gets 10 because BufferedInputStream rejects a size of 0.
            long bufferSize = 100000;
            long length = file.length();
            if (length == 0) {
                bufferSize = 10;
            } else if (length <= 100000) {
                bufferSize = length;
            }
            int buffer = new Long(bufferSize).intValue();
            byte[] data = new byte[buffer];
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis, buffer);
            zos.putNextEntry(new ZipEntry(file.getName()));
            int count;
            // Reads until read returns -1. Each chunk is written with its actual count, so a short
            // final read adds no padding.
            while ((count = bis.read(data, 0, buffer)) > 0) {
                zos.write(data, 0, count);
            }
            zos.closeEntry();
            zos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * When dumping is disabled, the list holds one entry whose only field is ArchivedStatus 2.
     * Otherwise there is one entry for each record archived strictly after lastSyncTime, and no
     * matches give an empty list. The file URL is filled in only for status 1; any other status
     * gets "-". An exception, including a non-numeric status, returns null.
     */
    public static List<JSONObject> getDumpFileDetails(long lastSyncTime) {
        try {
            List<JSONObject> resp = new ArrayList<JSONObject>();
            if (!HistoricDataConstants.DUMP_HISTORIC_DATA) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ArchivedStatus", HistoricDataConstants.DUMP_DISABLED);
                resp.add(jsonObject);
                return resp;
            }
            SelectQuery sql = new SelectQueryImpl(Table.getTable(HistoricDataConstants.HISTORIC_TABLE));
            sql.addSelectColumn(Column.getColumn(HistoricDataConstants.HISTORIC_TABLE,"*"));
            sql.setCriteria(new Criteria(Column.getColumn(HistoricDataConstants.HISTORIC_TABLE, HistoricDataConstants.TIME_COLUMN), lastSyncTime, QueryConstants.GREATER_THAN));
            DataObject dObj = DataAccess.get(sql);
            if (!dObj.isEmpty()) {
                Iterator itr = dObj.getRows(HistoricDataConstants.HISTORIC_TABLE);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ArchivedTime", String.valueOf(row.get(HistoricDataConstants.TIME_COLUMN)));
                    String status = String.valueOf(row.get(HistoricDataConstants.STATUS_COLUMN));
                    if (Integer.valueOf(status) == HistoricDataConstants.DUMP_SUCCESS) {
                        jsonObject.put("ArchivedFile", getURLPath((String) row.get(HistoricDataConstants.PATH_COLUMN)));
                    } else {
                        jsonObject.put("ArchivedFile", HistoricDataConstants.NULL_STR);
                    }
                    jsonObject.put("ArchivedStatus", status);
                    resp.add(jsonObject);
                }
            }
            return resp;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Same report shape as getDumpFileDetails. A record is included only if it lies wholly inside
     * the period: STARTTIME at or after startTime and ENDTIME at or before endTime. A record
     * overlapping either edge is excluded.
     */
    public static List<JSONObject> getDumpFilesForPeriod(long startTime, long endTime) {
        try {
            List<JSONObject> resp = new ArrayList<JSONObject>();
            if (!HistoricDataConstants.DUMP_HISTORIC_DATA) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ArchivedStatus", HistoricDataConstants.DUMP_DISABLED);
                resp.add(jsonObject);
                return resp;
            }
            SelectQuery sql = new SelectQueryImpl(Table.getTable(HistoricDataConstants.HISTORIC_TABLE));
            sql.addSelectColumn(Column.getColumn(HistoricDataConstants.HISTORIC_TABLE,"*"));
            sql.setCriteria(new Criteria(Column.getColumn(HistoricDataConstants.HISTORIC_TABLE, HistoricDataConstants.STARTTIME_COLUMN), startTime, QueryConstants.GREATER_EQUAL).and
                    (new Criteria(Column.getColumn(HistoricDataConstants.HISTORIC_TABLE, HistoricDataConstants.ENDTIME_COLUMN), endTime, QueryConstants.LESS_EQUAL)));
            DataObject dObj = DataAccess.get(sql);
            if (!dObj.isEmpty()) {
                Iterator itr = dObj.getRows(HistoricDataConstants.HISTORIC_TABLE);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ArchivedTime", String.valueOf(row.get(HistoricDataConstants.TIME_COLUMN)));
                    String status = String.valueOf(row.get(HistoricDataConstants.STATUS_COLUMN));
                    if (Integer.valueOf(status) == HistoricDataConstants.DUMP_SUCCESS) {
                        jsonObject.put("ArchivedFile", getURLPath((String) row.get(HistoricDataConstants.PATH_COLUMN)));
                    } else {
                        jsonObject.put("ArchivedFile", HistoricDataConstants.NULL_STR);
                    }
                    jsonObject.put("ArchivedStatus", status);
                    resp.add(jsonObject);
                }
            }
            return resp;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
