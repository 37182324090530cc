package com.adventnet.me.opmanager.server.dataarchiver.historic;

import java.util.Properties;

/**
 * One dump of archived data to a file: the family (lookUpTable) and the table it was archived
 * to (targetTable), the time range, how the rows are picked (a criteria, or the time column and
 * its type from the family's retention settings) and, once known, the query, folder and file.
 * getDBUpdate is false while the dump is to be recorded in DataArchiveHistoricFiles.
 */
public class HistoricDataParams {

    private final String lookUpTable;
    private final String targetTable;
    private final String startTime;
    private final String endTime;
    private String criteriaString = null;
    private String query = null;
    private String fileLocation = null;
    private String fileName = null;
    private String columnName = null;
    private String dataType = null;
    /**
     * Starts false, so a new dump is recorded unless setDBUpdate(true) is called.
     */
    private boolean dbUpdate = false;

    public HistoricDataParams(String lookUpTable, String targetTable, String startTime, String endTime) {
        this.lookUpTable = lookUpTable;
        this.targetTable = targetTable;
        this.startTime = startTime;
        this.endTime = endTime;
        // Column name and type come from the family's retention settings; a family with none
        // leaves both null, so rows must then be picked by criteriaString.
        Properties lookupProps = DumpHistoricDataUtil.getLookUpTableProperties(lookUpTable);
        if (lookupProps != null) {
            columnName = lookupProps.getProperty(HistoricDataConstants.NAME_COLUMN);
            dataType = lookupProps.getProperty(HistoricDataConstants.TYPE_COLUMN);
        }
    }

    public String getLookUpTable() {
        return lookUpTable;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getCriteriaString() {
        return criteriaString;
    }

    public void setCriteriaString(String criteriaString) {
        this.criteriaString = criteriaString;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDataType() {
        // A missing type reads as "" so callers can compare it without a null check.
        return dataType == null ? "" : dataType;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * True when the dump is not to be recorded.
     */
    public boolean getDBUpdate() {
        return dbUpdate;
    }

    public void setDBUpdate(boolean dbUpdate) {
        this.dbUpdate = dbUpdate;
    }
}
