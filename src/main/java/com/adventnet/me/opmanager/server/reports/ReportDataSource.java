package com.adventnet.me.opmanager.server.reports;

import com.adventnet.persistence.DataObject;

/**
 * A report: makes its response for the parameters, and copies its own settings when the report
 * is copied (rows added to toWrite for toCopyID, from those of originalID).
 */
public interface ReportDataSource {

    /**
     * Throws DataNotFoundException when the parameters give no data or the data cannot be read.
     */
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException;

    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException;
}
