package com.me.opstor.integration.helper.report;

public class SummaryReportHelperImpl {
}
