package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class FileMonitorDBUtil {

    private Pattern splitStrPat = null;

    /**
     * Removes a template's threshold values, then its file-contains values, then the poll entry
     * itself; the child values are keyed by association id, so they are found through the
     * association rows before those rows' owner is deleted. Each delete is mirrored to the module
     * listener with code 331. A DataAccessException stops the remaining steps and is only printed,
     * leaving a partial delete.
     */
    public void deleteTemplate(Long tempToDel){
        try {
            DataObject delDO = DataAccess.get("COMMONTHRESHOLDASSOCIATION",new Criteria(new Column("COMMONTHRESHOLDASSOCIATION","COMMONPOLLID"),tempToDel,QueryConstants.EQUAL));
            if (!delDO.isEmpty()) {
                Iterator itr = delDO.getRows("COMMONTHRESHOLDASSOCIATION");
                while (itr.hasNext()) {
                    Row delRow = (Row) itr.next();
                    // Threshold values are linked by COMMONTHRESHOLDID, which holds the
                    // association row's COMMONASSOCIATIONID, not the template id.
                    DataAccess.delete("COMMONTHRESHOLDVALUES", new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), delRow.get("COMMONASSOCIATIONID"), QueryConstants.EQUAL));
                    com.adventnet.me.opmanager.server.util.GetModuleListener.getInstance().sendData("delete",(new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), delRow.get("COMMONASSOCIATIONID"), QueryConstants.EQUAL)),331,null);
                }
            }
            DataObject delDO1 = DataAccess.get("FILECONTAINSASSOCIATION",new Criteria(new Column("FILECONTAINSASSOCIATION","COMMONPOLLID"),tempToDel,QueryConstants.EQUAL));
            if (!delDO1.isEmpty()) {
                Iterator itr = delDO1.getRows("FILECONTAINSASSOCIATION");
                while (itr.hasNext()) {
                    Row delRow = (Row) itr.next();
                    // File-contains values are linked by FILECONTAINSID, which holds the
                    // association row's FILEASSOCIATIONID.
                    DataAccess.delete("FILECONTAINSVALUES", new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), delRow.get("FILEASSOCIATIONID"), QueryConstants.EQUAL));
                    com.adventnet.me.opmanager.server.util.GetModuleListener.getInstance().sendData("delete",(new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), delRow.get("FILEASSOCIATIONID"), QueryConstants.EQUAL)),331,null);
                }
            }
            // The association rows themselves are not deleted here; only the values reached
            // through them and the COMMONPOLLEDDATAID row keyed by the template id.
            DataAccess.delete("COMMONPOLLEDDATAID",new Criteria(new Column("COMMONPOLLEDDATAID","COMMONPOLLID"),tempToDel,QueryConstants.EQUAL));
            com.adventnet.me.opmanager.server.util.GetModuleListener.getInstance().sendData("delete",(new Criteria(new Column("COMMONPOLLEDDATAID","COMMONPOLLID"),tempToDel,QueryConstants.EQUAL)),331,null);
            String s = "Template Deleted Successfully";
        } catch (com.adventnet.persistence.DataAccessException dae) {
            dae.printStackTrace();
        }
    }

    /**
     * Looks up the monitor name in filemonitors when the type is exactly "FILE" and in
     * foldermonitors for any other type. A null monType throws NullPointerException. The extra
     * false argument to Criteria makes the name match case-insensitive.
     */
    public boolean isMonitorNamePresent(String monName, String monType)throws DataAccessException{
        String tblName = ((monType.equals("FILE")) ? "filemonitors" : "foldermonitors");
        DataObject monDO = DataAccess.get(tblName,new Criteria(new Column(tblName, "monitorname"), monName, QueryConstants.EQUAL, false));
        if (!monDO.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Splits the entity string with splitStrPat and resets the matching file monitor status row.
     * The pattern is never assigned in this class, so it must be set before this is called or the
     * split throws a NullPointerException, which the catch swallows.
     */
    public void clearOrDeleteAlarm(String entityStr) {
        // Tokens are read as repeating triples of monitor type, instance and monitor id, and only
        // the last triple survives the loop, so a string with several triples updates just the
        // final monitor. The type token is read but never used to pick the update.
        String[] tokens = splitStrPat.split(entityStr);
        String monType = null;
        String instance = null;
        long monitorId = -1;
        try {
            // The loop body advances i twice more, so each pass consumes exactly three tokens; a
            // token count that is not a multiple of three throws ArrayIndexOutOfBoundsException,
            // which the catch below only prints, and no status is written.
            for (int i = 0; i < tokens.length; i++) {
                monType = tokens[i++];
                instance = tokens[i++];
                // A non-numeric id throws NumberFormatException before any update, so the status
                // row stays as it was.
                monitorId = Long.parseLong(tokens[i]);
            }
            // Clearing resets the row to status 5 with the failure count and error code both at
            // zero.
            int status = 5;
            int failureCount = 0;
            int errorCode = 0;
            updateFileMonitorStatus(monitorId, instance, status, failureCount, errorCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateFileMonitorStatus(long monitorId, String instance, int status, int failureCount, int errorCode) {
        try {
            UpdateQuery updateStatus = new UpdateQueryImpl("filemonitorstatus");
            // Both monitor id and instance must match; if no row matches, the update changes
            // nothing and no row is inserted, yet the query is still forwarded below.
            updateStatus.setCriteria(new Criteria(new Column("filemonitorstatus", "filemonitorid"), monitorId, QueryConstants.EQUAL).and(new Column("filemonitorstatus", "instance"), instance, QueryConstants.EQUAL));
            // The id and instance columns are set to the values they were matched on, so they are
            // effectively unchanged.
            updateStatus.setUpdateColumn("filemonitorid", monitorId);
            updateStatus.setUpdateColumn("instance", instance);
            updateStatus.setUpdateColumn("status", status);
            updateStatus.setUpdateColumn("failurecount", failureCount);
            updateStatus.setUpdateColumn("errorcode", errorCode);
            DataAccess.update(updateStatus);
            // The same update query is forwarded through the notifier with module code 335 after
            // the local write, so a failed local update skips the forward because the exception
            // jumps to the catch.
            MonitorNotifier.sendUpdateQuery(updateStatus, 335);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the edit-form field map for a file monitor from rows already in editDO, without a
     * further database read. An association with no matching value row adds no keys for that
     * check, and the matching value row's null columns fail the Boolean, Integer or Double casts
     * with NullPointerException.
     */
    public Map getFileMonitorThreshold(DataObject editDO) throws Exception {
        Map toReturn = new HashMap();
        SeverityInfo sevInfo = SeverityInfo.getInstance();
        Iterator itrFileContainsThresh = editDO.getRows("FILECONTAINSASSOCIATION");
        while (itrFileContainsThresh.hasNext()) {
            Row fileContainsAssocRow = (Row) itrFileContainsThresh.next();
            Iterator fileContainsThresRows = null;
            Row fileContainsThresRow = null;
            long fileContainsId = ((Long) fileContainsAssocRow.get("FILEASSOCIATIONID")).longValue();
            // Only the first value row for each association is used; if several associations
            // exist, later ones overwrite the same map keys.
            if ((fileContainsThresRows = editDO.getRows("FILECONTAINSVALUES", (new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), new Long(fileContainsId), QueryConstants.EQUAL)))).hasNext()) {
                fileContainsThresRow = (Row) fileContainsThresRows.next();
                toReturn.put("fileContains", (String) fileContainsThresRow.get("STRINGVALUE"));
                boolean matchCase = ((Boolean) fileContainsThresRow.get("MATCHCASE")).booleanValue();
                String matchCaseStr = "false";
                if (matchCase == true) {
                    matchCaseStr = "true";
                }
                toReturn.put("chkMatchCase", matchCaseStr);
                toReturn.put("fileSearchSeverity", sevInfo.getName((Integer) fileContainsThresRow.get("SEVERITY")));
                toReturn.put("fileSearchAlarmMessage", (String) fileContainsThresRow.get("MESSAGE"));
                toReturn.put("fileSearchConsecutiveTimes", (((Integer) fileContainsThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                toReturn.put("monitorFileSearch", "true");
            }
        }
        Iterator itrCommonThresh = editDO.getRows("COMMONTHRESHOLDASSOCIATION");
        while (itrCommonThresh.hasNext()) {
            Row commonAssocRow = (Row) itrCommonThresh.next();
            Iterator commonThresRows = null;
            Row commonThresRow = null;
            String dropDownVal = null;
            int choice = 0;
            long commonAssociateId = ((Long) commonAssocRow.get("COMMONASSOCIATIONID")).longValue();
            // INSTANCE must be non-null or equals throws; an unrecognised instance leaves choice
            // at 0 and the switch skips the row.
            if (((String) commonAssocRow.get("INSTANCE")).equals("FileExist")) {
                choice = 1;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FileSize")) {
                choice = 2;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FileAge")) {
                choice = 3;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FileModified")) {
                choice = 4;
            }
            switch (choice) {
                case 1:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        // A stored threshold of exactly 2.0 selects drop-down option "2"; any
                        // other value, including 1.0 or 0.0, maps to "1".
                        dropDownVal = (((Double) commonThresRow.get("THRESHOLDVALUES")).compareTo(new Double(2.0D)) == 0) ? "2" : "1";
                        toReturn.put("fileExistanceThresholdType", dropDownVal);
                        toReturn.put("fileExistanceSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("fileExistAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("fileExistConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                        toReturn.put("monitorFileExist", "true");
                    }
                    break;
                case 2:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        if ((String) commonThresRow.get("THRESHOLDCONDITION") != null) {
                            toReturn.put("fileSizeThresholdType", (String) commonThresRow.get("THRESHOLDCONDITION"));
                        }
                        if ((String) commonThresRow.get("THRESHOLDUNITS") != null) {
                            toReturn.put("fileSizeThresholdMeasureType", (String) commonThresRow.get("THRESHOLDUNITS"));
                        }
                        // The stored value is converted back into the saved units for display. The
                        // units may be null here, since only the map entry above is guarded.
                        toReturn.put("fileSizeThresholdVal", (FileMonitorUtil.restoreConversionData((Double) commonThresRow.get("THRESHOLDVALUES"), "FileSize", (String) commonThresRow.get("THRESHOLDUNITS")).toString()));
                        toReturn.put("fileSizeSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("fileSizeAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("fileSizeConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                    }
                    break;
                case 3:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        if ((String) commonThresRow.get("THRESHOLDCONDITION") != null) {
                            toReturn.put("fileAgeThresholdType", (String) commonThresRow.get("THRESHOLDCONDITION"));
                        }
                        if ((String) commonThresRow.get("THRESHOLDUNITS") != null) {
                            toReturn.put("fileAgeThresholdMeasureType", (String) commonThresRow.get("THRESHOLDUNITS"));
                        }
                        toReturn.put("fileAgeThresholdVal", (FileMonitorUtil.restoreConversionData((Double) commonThresRow.get("THRESHOLDVALUES"), "FileAge", (String) commonThresRow.get("THRESHOLDUNITS")).toString()));
                        toReturn.put("fileAgeSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("fileAgeAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("fileAgeConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                    }
                    break;
                case 4:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        toReturn.put("fileLastModifiedDateSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("chkModified", "checked");
                        toReturn.put("fileLastModifiedAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("fileLastModifiedConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                    }
                    break;
            }

        }
        return toReturn;
    }

    /**
     * Builds the edit-form field map for a folder monitor from editDO. Unlike the file version,
     * file-contains settings are read from the common threshold rows under the instance
     * "FileContains", and null THRESHOLDCONDITION is stored as a null value for size and count
     * rather than skipped.
     */
    public Map getFolderMonitorThreshold(DataObject editDO) throws Exception {
        Map toReturn = new HashMap();
        SeverityInfo sevInfo = SeverityInfo.getInstance();
        Iterator itrCommonThresh = editDO.getRows("COMMONTHRESHOLDASSOCIATION");
        while (itrCommonThresh.hasNext()) {
            Row commonAssocRow = (Row) itrCommonThresh.next();
            Iterator commonThresRows = null;
            Row commonThresRow = null;
            String dropDownVal = null;
            int choice = 0;
            long commonAssociateId = ((Long) commonAssocRow.get("COMMONASSOCIATIONID")).longValue();
            if (((String) commonAssocRow.get("INSTANCE")).equals("FolderExist")) {
                choice = 1;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FolderSize")) {
                choice = 2;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FileCount")) {
                choice = 3;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FileContains")) {
                choice = 4;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FileSize")) {
                choice = 5;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FileAge")) {
                choice = 6;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FolderModified")) {
                choice = 7;
            }
            switch (choice) {
                case 1:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        // Folder existence uses options "4" and "3" instead of "2" and "1": a
                        // value of exactly 2.0 gives "4", anything else gives "3".
                        dropDownVal = (((Double) commonThresRow.get("THRESHOLDVALUES")).compareTo(new Double(2.0D)) == 0) ? "4" : "3";
                        toReturn.put("folderExistanceThresholdType", dropDownVal);
                        toReturn.put("folderExistanceSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("folderExistAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("folderExistConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                        toReturn.put("monitorFolderExist", "true");
                    }
                    break;
                case 2:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        toReturn.put("folderSizeThresholdType", (String) commonThresRow.get("THRESHOLDCONDITION"));
                        if ((String) commonThresRow.get("THRESHOLDUNITS") != null) {
                            toReturn.put("folderSizeThresholdMeasureType", (String) commonThresRow.get("THRESHOLDUNITS"));
                        }
                        toReturn.put("folderSizeThresholdVal", (FileMonitorUtil.restoreConversionData((Double) commonThresRow.get("THRESHOLDVALUES"), "FolderSize", (String) commonThresRow.get("THRESHOLDUNITS")).toString()));
                        toReturn.put("folderSizeSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("folderSizeAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("folderSizeConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                    }
                    break;
                case 3:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        toReturn.put("fileCountThresholdType", (String) commonThresRow.get("THRESHOLDCONDITION"));
                        // Going through Double.toString keeps the decimal form the double prints
                        // as, so 10.0 becomes BigDecimal 10.0 rather than a long binary expansion.
                        BigDecimal value = new BigDecimal(Double.toString(((Double) commonThresRow.get("THRESHOLDVALUES")).doubleValue()));
                        // Rounding mode 1 is ROUND_DOWN, which truncates toward zero: 10.0 gives
                        // "10" and 12.9 gives "12".
                        toReturn.put("fileCountThresholdVal", value.setScale(0, 1).toString());
                        toReturn.put("fileCountSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("fileCountAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("fileCountConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                    }
                    break;
                case 4:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        dropDownVal = (((Double) commonThresRow.get("THRESHOLDVALUES")).compareTo(new Double(2.0D)) == 0) ? "2" : "1";
                        toReturn.put("filterFilesExistanceThresholdType", dropDownVal);
                        toReturn.put("filterFilesExistanceSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("filterFilesExistAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("filterFilesExistConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                        toReturn.put("monitorFilterFileExist", "true");
                    }
                    break;
                case 5:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        toReturn.put("filterFileSizeThresholdType", (String) commonThresRow.get("THRESHOLDCONDITION"));
                        if ((String) commonThresRow.get("THRESHOLDUNITS") != null) {
                            toReturn.put("filterFileSizeThresholdMeasureType", (String) commonThresRow.get("THRESHOLDUNITS"));
                        }
                        // Filtered file size is restored with the "FolderSize" conversion, not
                        // "FileSize" as in the file monitor.
                        toReturn.put("filterFileSizeThresholdVal", (FileMonitorUtil.restoreConversionData((Double) commonThresRow.get("THRESHOLDVALUES"), "FolderSize", (String) commonThresRow.get("THRESHOLDUNITS")).toString()));
                        toReturn.put("filterFileSizeSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("filterFileSizeAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("filterFileSizeConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                    }
                    break;
                case 6:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        if ((String) commonThresRow.get("THRESHOLDCONDITION") != null) {
                            toReturn.put("filterFileAgeThresholdType", (String) commonThresRow.get("THRESHOLDCONDITION"));
                        }
                        if ((String) commonThresRow.get("THRESHOLDUNITS") != null) {
                            toReturn.put("filterFileAgeThresholdMeasureType", (String) commonThresRow.get("THRESHOLDUNITS"));
                        }
                        toReturn.put("filterFileAgeThresholdVal", (FileMonitorUtil.restoreConversionData((Double) commonThresRow.get("THRESHOLDVALUES"), "FileAge", (String) commonThresRow.get("THRESHOLDUNITS")).toString()));
                        toReturn.put("filterFileAgeSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("filterFileAgeAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("filterFileAgeConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                    }
                    break;
                case 7:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        toReturn.put("folderLastModifiedDateSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        // The checkbox key uses "chkfldrModified", distinct from the file
                        // monitor's "chkModified", so the two forms do not share the flag.
                        toReturn.put("chkfldrModified", "checked");
                        toReturn.put("folderLastModifiedAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("folderLastModifiedConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                    }
                    break;
            }

        }
        return toReturn;
    }
}
