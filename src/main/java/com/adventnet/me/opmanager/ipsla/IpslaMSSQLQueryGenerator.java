/*
 * Builds the MSSQL form of the IP SLA report query fragments. Row limits go into a TOP clause
 * placed after SELECT, so every suffix is empty. Paging is added to the end of the query text as
 * OFFSET ... FETCH. The overloads that take a report object pass its page values on to the
 * page-number version.
 */
package com.adventnet.me.opmanager.ipsla;

import com.adventnet.me.opmanager.ipsla.reports.IpslaReportObject;

import java.util.List;

/**
 * The IP SLA report queries on an MSSQL database: rows are limited with TOP n after SELECT, pages
 * with OFFSET ... FETCH, and strings joined with +.
 */
public class IpslaMSSQLQueryGenerator extends IpslaQueryGenerator {

    protected IpslaMSSQLQueryGenerator() {
        LIMIT_10_PREFIX = "TOP 10";
        LIMIT_10_SUFFIX = "";
    }

    @Override
    public String getLimitPrefix(int limit) {
        // A negative limit gives an empty prefix, so the query has no TOP clause.
        return limit < 0 ? "" : "TOP " + limit;
    }

    @Override
    public String getLimitSuffix(int limit) {
        return "";
    }

    @Override
    public String getLimitPrefix(String limit) {
        return "TOP " + limit;
    }

    @Override
    public String getLimitSuffix(String limit) {
        return "";
    }

    @Override
    public String getLimitSuffix(int pageNumber, int pageLength) {
        return "";
    }

    @Override
    public String constructLimitQuery(String qry, IpslaReportObject tableInfo) {
        // Leave the query unpaged when there is no table info or the request is for a PDF.
        if (tableInfo == null || tableInfo.isFromPdfRequest) {
            return qry;
        }
        return constructLimitQuery(qry, tableInfo.getPageNumber(), tableInfo.getPageLength(), -1);
    }

    @Override
    public String constructLimitQuery(String qry, IpslaReportObject tableInfo, List param) {
        return constructLimitQuery(qry, tableInfo);
    }

    /** Pages a query that has an ORDER BY with OFFSET ... FETCH NEXT. */
    @Override
    public String constructLimitQuery(String qry, int pageNumber, int pageLength, int noOfRecords) {
        if (pageNumber < 1 || pageLength < 1) {
            return qry;
        }
        String q = qry.trim();
        // The trailing semicolon is removed because the paging clause is added after it.
        if (q.endsWith(";")) {
            q = q.substring(0, q.length() - 1);
        }
        // OFFSET needs an ORDER BY, so order by the first column when the text has none.
        if (!q.toUpperCase().contains("ORDER BY")) {
            q = q + " ORDER BY 1";
        }
        // For example, page 3 with length 20 gives OFFSET 40 ROWS FETCH NEXT 20 ROWS ONLY.
        return q + " OFFSET " + ((pageNumber - 1) * pageLength) + " ROWS FETCH NEXT " + pageLength + " ROWS ONLY;";
    }

    @Override
    public String concat(String value, String prefix, String suffix) {
        // For example, value x with prefix # and no suffix gives " ('#'+CAST(x AS VARCHAR(50)))".
        StringBuilder buffer = new StringBuilder(" (");
        if (prefix != null) {
            buffer.append("'").append(prefix).append("'+");
        }
        buffer.append("CAST(").append(value).append(" AS VARCHAR(50))");
        if (suffix != null) {
            buffer.append("+'").append(suffix).append("'");
        }
        buffer.append(")");
        return buffer.toString();
    }
}
