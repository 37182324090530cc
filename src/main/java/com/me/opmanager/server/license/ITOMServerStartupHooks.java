/*
 * Startup hooks for the server. preStartServer stores the startup trigger time as a system
 * property, holds startup, updates the fresh-start flag, runs the pre-checks and validates the
 * license. postStartServer, only on a cold start that is not for data prepopulation, stores the
 * time the start took, in seconds, as the ColdStart_Time row of SystemSettings.
 */
package com.me.opmanager.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.nms.util.CheckLicense;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.start.checks.StartupCheckHandler;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.opmanager.server.util.CommonUtil;
import com.zoho.mickey.startup.ServerStartupHooks;

public class ITOMServerStartupHooks implements ServerStartupHooks {

    @Override
    public void preStartServer() {
        // This must run first, because postStartServer measures the start duration from this
        // millisecond timestamp.
        System.setProperty("StartupTriggeredTime", String.valueOf(System.currentTimeMillis()));
        //Hold the server startup
        StartupHandlerUtil.getInstance().setHoldOn(true);
        // Fresh start or not (DBPrepopulatedDetails), before the services read it
        CommonUtil.updateFreshStart();
        // A pre-check failure is printed and does not stop license validation.
        try{
            StartupCheckHandler.getInstance().doPreCheck();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        CheckLicense.getInstance().doLicenseValidation();    
        
        
    }

    @Override
    public void postStartServer() {
		try {
			if (PersistenceInitializer.isColdStart()
					&& !Boolean.getBoolean("isDataPrePopulationStart")) {
                            /*
                             * Skip coldstart_time duration if the start up is triggered for data prepopulation tasks.
                             */
                            String start = System.getProperty("StartupTriggeredTime", "");
			// An empty value means no trigger time was recorded, so nothing is stored.
			if(!"".equalsIgnoreCase(start)){
			long startTime = Long.parseLong(start);
			// Integer division truncates: a trigger at 1,000,000 ms and a current time of
			// 1,045,500 ms give 45 seconds.
			long serverStartedTimeInMillis = (System.currentTimeMillis() - startTime) / 1000;
			SelectQuery sq = new SelectQueryImpl(
					new Table("SystemSettings"));
			sq.addSelectColumn(new Column("SystemSettings", "*"));
			sq.setCriteria(new Criteria(new Column("SystemSettings",
					"PROPNAME"), "ColdStart_Time", QueryConstants.EQUAL));
			DataObject dObject = DataAccess.get(sq);
			// The row is inserted only when none exists, so a later cold start never overwrites
			// the stored duration.
			if (dObject.isEmpty()) {
				Row row = new Row("SystemSettings");
				row.set("PROPNAME", "ColdStart_Time");
				row.set("PROPVAL", serverStartedTimeInMillis);
				dObject.addRow(row);
				DataAccess.add(dObject);
			}
                        }
		}
		} catch (Exception e) {
			// Failures are printed and not rethrown, so startup goes on.
			e.printStackTrace();
		}
    }
}
