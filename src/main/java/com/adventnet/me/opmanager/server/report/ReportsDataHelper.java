/*
 * Fills the shared ReportsDataStore singleton from the report tables and keeps it current when
 * reports are added, copied or removed, or when the license changes. cacheReportsData is the entry
 * point. Depending on the product and edition flags, it first loads report definitions with their
 * data source class and report type, then the APM schedule and report names, and finally the
 * special schedule-name to user map. That last step filters on special advanced report names that
 * the APM step puts in the store, so it has to run after it. The three load methods called from
 * cacheReportsData each catch and log their own exceptions, so one failing query does not stop the
 * others.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Map;

public class ReportsDataHelper {

    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static ReportsDataHelper dataHelper = null;
    /**
     * License type recorded by the last loadReportsData run; reloadCacheReportsData compares the
     * applied license with it to decide whether to rebuild the cache.
     */
    private static String licenseType = null;

    private ReportsDataHelper() {

    }

    public static ReportsDataHelper getInstance() throws Exception {
        if (dataHelper == null) {
            dataHelper = new ReportsDataHelper();
        }
        return dataHelper;
    }

    public void cacheReportsData() {

    	// Definitions and APM names are loaded only for OPM, OPMPLUS, free and NCM builds.
    	if (NmsUtil.isOPM || NmsUtil.isOPMPLUS || NmsUtil.isFreeEdition || NmsUtil.isNCM) {
			loadReportsData();
			loadAPMReports();
    	}

    	// This step comes last because setSpecialScheduleNameCache filters on special advanced
    	// names stored by the earlier APM step; for example, a standard-edition OPM build skips
    	// it, while OPMPLUS runs it.
    	if ((NmsUtil.isOPM && !NmsUtil.isOPMStandardEdition) || NmsUtil.isOPMPLUS) {
			loadSpecialScheduleReports();

    	}
    }

    /**
     * Used to get datasource and report type assigned for each reports
     * from ReportDefinition table and put it in ReportsDataStore cache.
     * This cache will be used in reports anywhere to perform the operations.
     */
    public void loadReportsData() {
        try {
            OpManagerLogger.printLog(4,"ReportsDataHelper:: Reports Data cache started...");

            // The license type is captured here so that reloadCacheReportsData can later tell
            // whether a different license has been applied.
            LicenseUtil.getInstance();
            licenseType = LicenseUtil.getLicenseType();

            ReportsDataStore dataStore = ReportsDataStore.getInstance();
            SelectQuery sq = getBaseQuery();

            // Edition and product restrictions come first and are null when none apply; the two
            // fixed exclusions below are added in every case, so the named forecast report and the
            // downtime-maintenance data source class are never cached.
            Criteria criteria = getCriteriaBasedOnEditionAndProduct();
            if (criteria != null) {
                criteria = criteria.and(new Criteria(new Column("ReportDefinition", "NAME"), new String[]{"Disk Forecast By Time"}, QueryConstants.NOT_IN));
            } else {
                criteria = new Criteria(new Column("ReportDefinition", "NAME"), new String[]{"Disk Forecast By Time"}, QueryConstants.NOT_IN);
            }
            criteria = criteria.and(new Criteria(new Column("ReportDataSource", "CLASSNAME"), new String[]{"com.adventnet.me.opmanager.server.reports.DowntimeMaintenanceReport"}, QueryConstants.NOT_IN));
            sq.setCriteria(criteria);

            DataObject obj = DataAccess.get(sq);
            Iterator it = obj.getRows("ReportDefinition");

            // One cache entry per ReportDefinition row, keyed by its ID; updateDataStore logs and
            // skips a row it cannot read, so the loop goes on.
            while (it.hasNext()) {
                Row row = (Row) it.next();
                updateDataStore(row, obj, dataStore);
            }
            OpManagerLogger.printLog(1,"ReportsDataHelper:: Reports Data cached successfully.");
        } catch (Exception ex) {
            OpManagerLogger.printErr(1,"ReportsDataHelper:: Failed in cacheReportsData method: ", ex);
        }
        // A separate try block, so a failure while loading definitions still lets the APM names be
        // cached; the store's name setters skip names they already hold when this runs again.
        try
        {
            if(ReportDataUtil.getInstance().checkAPMReportsCompatibleEditions())
            {
                OpManagerLogger.printLog(4,"APM AdvancedReport ::APM Reports Data cache started...");
                cacheAPMReports();
            }

        }catch(Exception ex){
        	OpManagerLogger.printErr(1,"APM AdvancedReport :: Failed in cacheReportsData method: ", ex);
        }
    }

    /**
     * Runs the same edition check and APM caching as the end of loadReportsData without reloading
     * the definitions.
     */
    public void loadAPMReports() {
        try {
        	 if(ReportDataUtil.getInstance().checkAPMReportsCompatibleEditions())
             {
                 OpManagerLogger.printLog(4,"APM AdvancedReport ::APM Reports Data cache started...");
                 cacheAPMReports();
             }

         }catch(Exception ex){
         	OpManagerLogger.printErr(1,"APM AdvancedReport :: Failed in cacheReportsData method: ", ex);
         }
    }

	/**
	 * setSpecialScheduleNameCache throws instead of catching, so its failure is logged here rather
	 * than reaching cacheReportsData.
	 */
	public void loadSpecialScheduleReports() {

    	try{
       		setSpecialScheduleNameCache();
       		OpManagerLogger.printLog(4, "ReportsDataHelper :: setSpecialScheduleNameCache method executed successfully.");

    	}catch(Exception ex){
    		OpManagerLogger.printErr(1, "ReportsDataHelper :: Failed in setSpecialScheduleNameCache method: ", ex);
    	}

    }

    /**
     * Left joins keep definitions that have no matching data source or type row. If building the
     * query fails, null is returned, and the caller's use of it then fails inside the caller's own
     * catch.
     */
    public SelectQuery getBaseQuery() {
        SelectQuery sq = null;
        try {
            sq = new SelectQueryImpl(new Table("ReportDefinition"));
            sq.addSelectColumn(new Column("ReportDefinition", "*"));
            sq.addSelectColumn(new Column("ReportDataSource", "*"));
            sq.addSelectColumn(new Column("ReportType", "*"));

            sq.addJoin(new Join("ReportDefinition", "ReportDataSource", new String[]{"DATASOURCE"}, new String[]{"ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("ReportDefinition", "ReportType", new String[]{"TYPE"}, new String[]{"ID"}, Join.LEFT_JOIN));

        } catch (Exception ex) {
            OpManagerLogger.printErr(1,"ReportsDataHelper:: Failed in getBaseQuery method: ", ex);
        }
        return sq;
    }

    /**
     * Only the first matching edition among standard, MSP, free and lite adds its restriction; the
     * NCM and central flags then AND their own condition onto it. For example, a standard central
     * build gets NAME NOT IN the standard list AND NAME NOT IN the central list, and a build with
     * none of these flags gets null, meaning no restriction.
     */
    public Criteria getCriteriaBasedOnEditionAndProduct() {
        Criteria criteria = null;
        try {
            if (NmsUtil.isOPMStandardEdition) {
                criteria = new Criteria(new Column("ReportDefinition", "NAME"), ReportConstants.STANDARD_EDITION_RESTRICTED_REPORTS, QueryConstants.NOT_IN);
            } else if (NmsUtil.isMSPEdition) {
                criteria = new Criteria(new Column("ReportDefinition", "NAME"), ReportConstants.MSP_EDITION_RESTRICTED_REPORTS, QueryConstants.NOT_IN);
            } else if (NmsUtil.isFreeEdition) {
                criteria = new Criteria(new Column("ReportDefinition", "NAME"), ReportConstants.FREE_EDITION_RESTRICTED_REPORTS, QueryConstants.NOT_IN);
            } else if (NmsUtil.isOPMLiteEdition) {
                // Lite is the only edition that also restricts by report type, so a report must
                // pass both the name exclusion and the allowed type list.
                criteria = new Criteria(new Column("ReportDefinition", "NAME"), ReportConstants.LITE_EDITION_RESTRICTED_REPORTS, QueryConstants.NOT_IN)
                        .and(new Criteria(new Column("ReportType", "NAME"), ReportConstants.LITE_EDITION_ALLOWED_REPORT_TYPES, QueryConstants.IN));
            }

            // NCM uses an allow list: together with an edition exclusion, a report must be in the
            // NCM list and outside the edition's list.
            if(NmsUtil.isNCM){
                if(criteria!=null){
                criteria = criteria.and(new Criteria(new Column("ReportDefinition", "NAME"), ReportConstants.ALLOWED_REPORTS_IN_NCM, QueryConstants.IN));
                }else{
                criteria = new Criteria(new Column("ReportDefinition", "NAME"), ReportConstants.ALLOWED_REPORTS_IN_NCM, QueryConstants.IN);
                }
            }
            
            if(NmsUtil.isCentral) {
            	if(criteria != null) {
            		criteria = criteria.and(new Criteria(new Column("ReportDefinition", "NAME"), ReportConstants.CENTRAL_EDITION_RESTRICTED_REPORTS, QueryConstants.NOT_IN));
            	} else {
            		criteria = new Criteria(new Column("ReportDefinition", "NAME"), ReportConstants.CENTRAL_EDITION_RESTRICTED_REPORTS, QueryConstants.NOT_IN);
            	}
            }
           
        } catch (Exception ex) {
            OpManagerLogger.printErr(1,"ReportsDataHelper:: Failed in getCriteriaBasedOnEdition method: ", ex);
        }

        return criteria;
    }

    /**
     * Reads the data source and type rows joined to this definition in the same DataObject and
     * stores the result under the definition ID. Any failure while reading these rows is logged,
     * and the report is left out of the cache.
     */
    public static void updateDataStore(Row row, DataObject obj, ReportsDataStore dataStore) {

        try {
            ReportData reportData = new ReportData();

            reportData.reportId = (Long) row.get("ID");
            reportData.reportName = (String) row.get("NAME");
            Row dataSourceRow = obj.getRow("ReportDataSource", row);
            reportData.dataSourceName = (String) dataSourceRow.get("CLASSNAME");
            Row reportTypeRow = obj.getRow("ReportType", row);
            reportData.reportType = (String) reportTypeRow.get("NAME");
            dataStore.setReportsData(reportData.reportId, reportData);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1,"ReportsDataHelper:: Failed in updateDataStore method: ", ex);
        }
    }

    /**
     * Caches a report made at runtime without querying; its data source is always set to the
     * custom reports class.
     */
    public static void addReportIdInCache(Long reportId, String reportName, String reportType){
        try
        {
            ReportsDataStore dataStore = ReportsDataStore.getInstance();
            ReportData reportData = new ReportData();
            reportData.reportId = reportId;
            reportData.reportName = reportName;
            reportData.reportType = reportType;
            reportData.dataSourceName = "com.adventnet.me.opmanager.server.reports.CustomReports";
            dataStore.setReportsData(reportId, reportData);
        }
        catch (Exception ex)
        {
            OpManagerLogger.printErr(1,"ReportsDataHelper:: Failed in addReportIdInCache method: ", ex);
        }
    }
    
    /**
     * Copies the type and data source of the cached reportId entry to newReportId under the new
     * name; if reportId is not cached, nothing is added.
     */
    public static void addCopiedReportIdInCache(Long reportId, Long newReportId, String reportName)
    {
        try
        {
            ReportsDataStore dataStore = ReportsDataStore.getInstance();
            ReportData reportData = dataStore.getReportsData(reportId);
            if (reportData != null)
            {
                ReportData newReportData = new ReportData();
                newReportData.reportId = newReportId;
                newReportData.reportName = reportName;
                newReportData.reportType = reportData.reportType;
                newReportData.dataSourceName = reportData.dataSourceName;
                dataStore.setReportsData(newReportId, newReportData);
            }
        }
        catch (Exception ex)
        {
            OpManagerLogger.printErr(1,"ReportsDataHelper:: Failed in addCopiedReportIdInCache method: ", ex);
        }
    }

    /**
     * An ID that is not cached, or an empty cache, leaves the store unchanged.
     */
    public static void removeReportIdInCache(Long reportId){
        try
        {
            ReportsDataStore dataStore = ReportsDataStore.getInstance();
            ReportData reportData = dataStore.getReportsData(reportId);
            if (reportData != null) {
                dataStore.removeReportsData(reportId);
            }
        }catch (Exception ex){
             OpManagerLogger.printErr(1,"ReportsDataHelper:: Failed in removeReportIdInCache method: ", ex);
        }
    }

    // Reloads the reports cache when the applied license type differs from the cached one,
    // or always in the free edition
    public void reloadCacheReportsData() {
        try {
            LicenseUtil.getInstance();
            String appliedLicense = LicenseUtil.getLicenseType();
            // The free edition always reloads. Otherwise licenseType must already be set by
            // loadReportsData, and because case is ignored, the same type in different case does
            // not trigger a reload.
            if (NmsUtil.IsFreeEdition() || !licenseType.equalsIgnoreCase(appliedLicense)) {
                OpManagerLogger.printLog(1, "ReportsDataHelper:: Reports Data reload cache started for " + appliedLicense + " License");
                // The store returns its own map, or null when empty, so clearing it empties the
                // live cache before loadReportsData refills it and records the new license type.
                Map reportsData = ReportsDataStore.getInstance().getReportsData();
                if (reportsData != null) {
                    reportsData.clear();
                }
                loadReportsData();
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1,"ReportsDataHelper:: Failed in reloadCacheReportsData method: ", ex);
        }
    }
    
        //APM advanced report
        public void cacheAPMReports()
        {
        	getAPMPresentScheduleReports();
        	getSpecialAdvancedReports();
            OpManagerLogger.printLog(1,"APM AdvancedReport :: APM Reports Data cached successfully.");
                  
        }
        
        /**
         * Caches each schedule that includes a report whose AddnlReportParams has moduleId 7,
         * mapped to the last-modifying user ID of that schedule.
         */
        public void getAPMPresentScheduleReports()
        {

        	ReportsDataStore dataStore = ReportsDataStore.getInstance();

        	try{
 			   SelectQuery sq = new SelectQueryImpl(new Table("ScheduleReports"));
 			   sq.addSelectColumn(new Column("ScheduleReports", "SCHEDULEID"));
 			   sq.addSelectColumn(new Column("ScheduleReports", "SCHEDULENAME"));
 			   sq.addSelectColumn(new Column("SCHEDULETOUSERMAPPING", "*"));
 			   sq.addSelectColumn(new Column("ScheduleReportTypes", "*"));
 			   sq.addSelectColumn(new Column("ReportDefinition", "ID"));
 			   sq.addSelectColumn(new Column("ReportDefinition", "NAME"));
 			   sq.addSelectColumn(new Column("AddnlReportParams", "*"));

 			   sq.addJoin(new Join("ScheduleReports","SCHEDULETOUSERMAPPING",new String[]{"SCHEDULEID"},new String[]{"SCHEDULEID"},Join.INNER_JOIN));
 			   sq.addJoin(new Join("ScheduleReports","ScheduleReportTypes",new String[]{"SCHEDULEID"},new String[]{"SCHEDULEID"},Join.INNER_JOIN));
 			   // A left join from the schedule's report name to the definition, then an inner join
 			   // to the parameters, so only schedules whose reports carry that parameter pass the
 			   // criteria.
 			   sq.addJoin(new Join("ScheduleReportTypes","ReportDefinition",new String[]{"REPORTNAMES"},new String[]{"NAME"},Join.LEFT_JOIN));
 			   sq.addJoin(new Join("ReportDefinition","AddnlReportParams",new String[]{"ID"},new String[]{"ID"},Join.INNER_JOIN));

 			   Criteria repCriteria = new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"moduleId",QueryConstants.EQUAL).and(new Criteria(new Column("AddnlReportParams","VALUECOLUMN"),"7",QueryConstants.EQUAL));
 			   sq.setCriteria(repCriteria);
 			   DataObject repObj = DataAccess.get(sq);
 			   Iterator reportnames = repObj.getRows("ScheduleReports");
 			   while(reportnames.hasNext()){
 				   Row schRow = (Row)reportnames.next();
 				   Row userRow = repObj.getRow("SCHEDULETOUSERMAPPING",schRow);

 				   // The user ID is parsed from its text form, and a non-numeric value ends the
 				   // loop in the catch. setApmScheduleName keeps the first user stored for a name,
 				   // so later rows for the same schedule do not replace it.
 				   dataStore.setApmScheduleName(schRow.get("SCHEDULENAME").toString(),Long.parseLong(userRow.get("LAST_MODIFIED_USERID").toString()));

 			   }
 		   }
 		   catch(Exception e){
 			   OpManagerLogger.printErr(1,"APM AdvancedReport :: Exception while getting Applications Manager schedule reports ",e);
 		   }

         }
        
        /**
         * Sorts report names by their moduleId value: 5 goes to the special advanced list and 7 to
         * the APM list.
         */
        public void getSpecialAdvancedReports()
        {
        	ReportsDataStore dataStore = ReportsDataStore.getInstance();
        	try{
 			   SelectQuery sq = new SelectQueryImpl(new Table("ReportDefinition"));
 			  sq.addSelectColumn(new Column("ReportDefinition","NAME"));
 			  sq.addSelectColumn(new Column("ReportDefinition","ID"));
 			  sq.addSelectColumn(new Column("AddnlReportParams", "*"));
 			  sq.addJoin(new Join("ReportDefinition","AddnlReportParams",new String[]{"ID"},new String[]{"ID"},Join.INNER_JOIN));
 			  // The OR is built first and then ANDed, so the filter is KEYCOLUMN = moduleId AND
 			  // (VALUECOLUMN = 5 OR VALUECOLUMN = 7).
 			  Criteria criteria = new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"moduleId",QueryConstants.EQUAL).and(new Criteria(new Column("AddnlReportParams","VALUECOLUMN"),"5",QueryConstants.EQUAL).or(new Criteria(new Column("AddnlReportParams","VALUECOLUMN"),"7",QueryConstants.EQUAL)));
 			   sq.setCriteria(criteria);
 			   DataObject advObj = DataAccess.get(sq);

 			   Iterator iteration = advObj.getRows("ReportDefinition");
 			   while(iteration.hasNext()){
 				   Row row = (Row)iteration.next();
 				   Row addnlRow = advObj.getRow("AddnlReportParams", row);
 				   String moduleID = (String) addnlRow.get("VALUECOLUMN");
 				   switch(moduleID){
 				   		case "5" : dataStore.setSpecialAdvancedReport(row.get("NAME").toString());
 				   										break;
 				   		case "7" : dataStore.setApmReportName(row.get("NAME").toString());
 				   										break;
 				   }
 			   }
 		   }
 		   catch(Exception e){
 			   OpManagerLogger.printErr(1,"APM AdvancedReport :: Exception while getting Applications Manager Advanced repors",e);
 		   }

        }
        
        /**
         * Maps each schedule name to its last-modifying user ID, keeping only schedules that
         * include a report whose data source class is in DEFAULT_REPORTS_WITH_OTHER_MODULES_DATA
         * or whose name is in the store's special advanced list.
         */
        public void setSpecialScheduleNameCache() throws Exception{

       		ReportsDataStore dataStore = ReportsDataStore.getInstance();
       		SelectQuery query = new SelectQueryImpl(new Table("ScheduleReports"));
       		query.addSelectColumn(new Column("ScheduleReports", "*"));
       		query.addSelectColumn(new Column("ScheduleReportTypes", "*"));
       		query.addSelectColumn(new Column("ReportDefinition", "*"));
       		query.addSelectColumn(new Column("ReportDataSource", "*"));
       		query.addSelectColumn(new Column("SCHEDULETOUSERMAPPING", "*"));

       		Criteria reportCrit = new Criteria(new Column("ScheduleReports", "SCHEDULEID"), new Column("ScheduleReportTypes", "SCHEDULEID"),QueryConstants.EQUAL);
       		Criteria userCrit   = new Criteria(new Column("ScheduleReports", "SCHEDULEID"), new Column("SCHEDULETOUSERMAPPING", "SCHEDULEID"),QueryConstants.EQUAL);

       		Criteria dsIdCrit   = new Criteria(new Column("ScheduleReportTypes", "REPORTNAMES"), new Column("ReportDefinition", "NAME"),QueryConstants.EQUAL);
       		Criteria dsNameCrit = new Criteria(new Column("ReportDefinition", "DATASOURCE"), new Column("ReportDataSource", "ID"),QueryConstants.EQUAL);

       		Criteria dsClassCrit = new Criteria(new Column("ReportDataSource", "CLASSNAME"), ReportConstants.DEFAULT_REPORTS_WITH_OTHER_MODULES_DATA.toArray(),QueryConstants.IN);
       		// The special advanced names are read at call time, so getSpecialAdvancedReports must
       		// already have loaded them for those reports to be matched.
       		Criteria advNameCrit = new Criteria(new Column("ReportDefinition", "NAME"), dataStore.getSpecialAdvancedReportNames().toArray(),QueryConstants.IN);

       		query.addJoin(new Join("ScheduleReports", "ScheduleReportTypes", reportCrit, Join.INNER_JOIN));//Schedules
       		query.addJoin(new Join("ScheduleReports", "SCHEDULETOUSERMAPPING", userCrit, Join.INNER_JOIN));//mapping table
       		query.addJoin(new Join("ScheduleReportTypes", "ReportDefinition", dsIdCrit, Join.LEFT_JOIN));//Reports
       		query.addJoin(new Join("ReportDefinition", "ReportDataSource", dsNameCrit, Join.INNER_JOIN));//Source

       		query.setCriteria(dsClassCrit.or(advNameCrit));

       		DataObject dataObject = DataAccess.get(query);
       		Iterator iter = dataObject.getRows("ScheduleReports");
       		while (iter.hasNext()) {
       			Row srRow = (Row) iter.next();
       			Row userRow = dataObject.getRow("SCHEDULETOUSERMAPPING", srRow);
       			String scheduleName = (String) srRow.get("SCHEDULENAME");
       			Long userID = (Long) userRow.get("LAST_MODIFIED_USERID");
       			// A later row overwrites an earlier one for the same schedule name; String.valueOf
       			// stores a null user ID as the text null.
       			dataStore.setSpecialScheduleMap(scheduleName, String.valueOf(userID));
       		}
       			
       	}
        
        /**
         * Does only the moduleId 7 half of getSpecialAdvancedReports, adding APM report names
         * alone.
         */
        public void getAPMAdvancedReports()
         {
 			ReportsDataStore dataStore = ReportsDataStore.getInstance();
 			try{
 			   SelectQuery sq = new SelectQueryImpl(new Table("ReportDefinition"));
 			  sq.addSelectColumn(new Column("ReportDefinition","NAME"));
 			  sq.addSelectColumn(new Column("ReportDefinition","ID"));
 			  sq.addSelectColumn(new Column("AddnlReportParams", "*"));
 			  sq.addJoin(new Join("ReportDefinition","AddnlReportParams",new String[]{"ID"},new String[]{"ID"},Join.INNER_JOIN));
 			  Criteria criteria = new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"moduleId",QueryConstants.EQUAL).and(new Criteria(new Column("AddnlReportParams","VALUECOLUMN"),"7",QueryConstants.EQUAL));
 			   sq.setCriteria(criteria);
 			   DataObject advObj = DataAccess.get(sq);
 			   Iterator iteration = advObj.getRows("ReportDefinition");
 			   while(iteration.hasNext()){
 				   Row row = (Row)iteration.next();
 				   dataStore.setApmReportName(row.get("NAME").toString());
 			   }
 		   }
 		   catch(Exception e){
 			   OpManagerLogger.printErr(1,"APM AdvancedReport :: Exception while getting Applications Manager Advanced repors",e);
 		   }

         }
}
