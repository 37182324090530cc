package com.adventnet.me.opmanager.server.report;

/**
 * Turns a value read from a result set into what a report table shows, by its row and column.
 */
public interface DataConverter
{
    /**
     * Returns what to show in place of data for that cell.
     */
    public Object covertData(Object data, int row, int column);
}
