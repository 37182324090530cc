/*
 * Assembles a storage summary report with four sections: RAID, switch, tape library and disk. The
 * data map and the header map key each section by the same localized title, so a section's rows
 * can be matched to its columns. generateReport builds the headers and a key-to-title map and
 * calls getData. getData fetches each section's rows for the requesting user from a helper or DAO.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.me.opstor.integration.dao.report.SummaryReportDao;
import com.me.opstor.integration.dao.report.SummaryReportDaoImpl;
import com.me.opstor.integration.helper.report.SummaryReportHelper;
import com.me.opstor.integration.helper.report.SummaryReportHelperImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StorageSummaryReport implements ReportDataSource
{

	@Override
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
		// Maps fixed section keys to localized titles and is sent as additionalRespData; its
		// values are the same titles that key columnMap and the data map.
		Map<String, String> hMap = new HashMap<>();
		hMap.put("raidSummary", NmsUtil.GetString("webclient.widget.raidSummary"));
		hMap.put("switchSummary", NmsUtil.GetString("webclient.widget.switchSummary"));
		hMap.put("librarySummary", NmsUtil.GetString("webclient.widget.librarySummary"));
		hMap.put("diskSummary", NmsUtil.GetString("webclient.widget.diskSummary"));
		
		String[] raidColumn = { NmsUtil.GetString("dashboard.desc.opstor"), NmsUtil.GetString("webclient.report.noofdrives"),
								NmsUtil.GetString("webclient.report.systemcapacity.unit"),
								NmsUtil.GetString("webclient.report.configcapacity.unit"), NmsUtil.GetString("webclient.report.usedcapacity.unit"),
								NmsUtil.GetString("webclient.report.freecapacity.unit")
			  				  };

		String[] tapeLibraryColumn = { NmsUtil.GetString("dashboard.desc.opstor"), NmsUtil.GetString("webclient.report.noofdrives"),
									   NmsUtil.GetString("webclient.report.operdrive"), NmsUtil.GetString("webclient.report.probdrive")
									 };

		String[] switchColumn = { NmsUtil.GetString("dashboard.desc.opstor"), NmsUtil.GetString("webclient.switchport.header.ports"),
			    				  NmsUtil.GetString("webclient.report.operport"), NmsUtil.GetString("webclient.report.unusedport"), 
			    				  NmsUtil.GetString("webclient.report.probport"), NmsUtil.GetString("webclient.report.conport")};

		String[] diskColumn = { NmsUtil.GetString("webclient.report.totaldisk"), NmsUtil.GetString("webclient.report.online"),
				                NmsUtil.GetString("webclient.report.offline"), NmsUtil.GetString("webclient.report.spare")};
		
		ReportResponse toRet = new ReportResponse();
		// getData returns null when a category, business view or logical group is requested; the
		// headers and the title map are still filled in that case.
		toRet.reportData = getData(params);
		toRet.pageDef = "StorageSummary";
		// A HashMap, so header sections have no fixed order, while the data map from getData keeps
		// its insertion order.
		Map<String, List> columnMap = new HashMap<>();
		
		columnMap.put(NmsUtil.GetString("webclient.widget.raidSummary"), new ArrayList<>(Arrays.asList(raidColumn)));
		columnMap.put(NmsUtil.GetString("webclient.widget.switchSummary"), new ArrayList<>(Arrays.asList(switchColumn)));
		columnMap.put(NmsUtil.GetString("webclient.widget.librarySummary"), new ArrayList<>(Arrays.asList(tapeLibraryColumn)));
		columnMap.put(NmsUtil.GetString("webclient.widget.diskSummary"), new ArrayList<>(Arrays.asList(diskColumn)));
		
		toRet.headers = columnMap;
		toRet.additionalRespData = hMap;
		return toRet;
	}

	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
		return true;
	}

	private Object getData(ReportParams params) {
		if (params.category != null) {
			OpManagerLogger.printLog(1, "StorageSummaryReport:: category parameter is not supported for this report");
			return null;
		}
		
		if (params.bview != null) {
			OpManagerLogger.printLog(1, "StorageSummaryReport:: bview parameter is not supported for this report");
			return null;
		}
		if (params.logicalGroupId != 0L) {
			OpManagerLogger.printLog(1, "StorageSummaryReport:: logicalGroup parameter is not supported for this report");
			return null;
		}
		
		SummaryReportHelper summaryReportHelper = new SummaryReportHelperImpl();
		SummaryReportDao summaryReportDao = new SummaryReportDaoImpl();

		// The linked map keeps sections in the order they are put: RAID, switch, library, disk.
		Map<String, Object> summaryList = new LinkedHashMap<>();
		// Switch and disk rows come from the helper, RAID and library rows from the DAO, each
		// filtered by the requesting user's name.
		List<List> switchSummary = summaryReportHelper.getSwitchSummary(params.userName);
		List<List> raidSummary = summaryReportDao.getRaidDetails(params.userName);
		List<List> librarySummary = summaryReportDao.getLibraryDetails(params.userName);
		List diskSummary = summaryReportHelper.getDiskSummaryList(params.userName);

		summaryList.put(NmsUtil.GetString("webclient.widget.raidSummary"), raidSummary);
		summaryList.put(NmsUtil.GetString("webclient.widget.switchSummary"), switchSummary);
		summaryList.put(NmsUtil.GetString("webclient.widget.librarySummary"), librarySummary);
		// The disk summary is a single list, wrapped here as one row, so that each section's value
		// is a list of rows.
		List list = new ArrayList<>();
		list.add(diskSummary);
		summaryList.put(NmsUtil.GetString("webclient.widget.diskSummary"), list);
		return summaryList;
	}
}
