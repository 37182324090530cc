package com.me.opstor.integration.dao.report;

public interface SummaryReportDao {
}
