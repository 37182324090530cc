package com.me.opstor.integration.dao.report;

public class SummaryReportDaoImpl {
}
