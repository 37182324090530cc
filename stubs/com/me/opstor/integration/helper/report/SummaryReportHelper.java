package com.me.opstor.integration.helper.report;

public interface SummaryReportHelper {
}
