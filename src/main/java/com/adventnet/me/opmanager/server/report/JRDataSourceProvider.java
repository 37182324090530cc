package com.adventnet.me.opmanager.server.report;

import java.util.Properties;
import java.util.Vector;

/**
 * A source of report rows for the report designer's data sources: the rows of the requested
 * period, and the top list of the HTML reports. The first row, when there are rows, holds the
 * column names.
 */
public interface JRDataSourceProvider
{
    /**
     * reqProps carries the settings of the request, the period among them.
     */
    public Vector getResultVector(Properties reqProps);

    /**
     * The top list for the HTML reports, taken from the same kind of reqProps.
     */
    public Vector getHTMLReports(Properties reqProps);
}
