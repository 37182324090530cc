/*
 * Copies a standalone server's exported tables into this central server's database, then shifts
 * IDs, edits configuration files and refreshes caches so the copied data fits the central's
 * ranges, and finally exits the JVM. The single instance from getInstance is filled through
 * setters (probe DB type, probe OS, probe name, auth key, ordered table list), and run() hands the
 * list to dumpDataToCentral, which calls every other private step in a fixed order. That order is:
 * pick a database handler, drop and recreate tables, empty the listed tables in reverse order,
 * unzip and load each table in list order, then post-process. Progress is published through the
 * static tableNameInMigration and count fields; count is set to -1 before each failure exit. The
 * migration log file opened at the start is flushed and closed inside updateEventMgrTable.
 */
package com.adventnet.me.opmanager.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.usermgmnt.UserMigrationUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.migration.handlers.CrossDBHandler;
import com.adventnet.me.opmanager.migration.handlers.DatabaseHandler;
import com.adventnet.me.opmanager.migration.handlers.MSSQLHandler;
import com.adventnet.me.opmanager.migration.handlers.PGSQLHandler;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.fault.FaultUtil;
import com.adventnet.nms.tools.confchanges.XMLUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.dohandler.ConfFileDOHandler;
import com.calvodex.opmanager.server.dohandler.MigratedEEUVHHandler;
import com.calvodex.opmanager.server.util.DBQueryUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements Runnable so the whole migration can run on its own thread; the private constructor
 * means getInstance is the only way to build one, so the static handle that run() uses is set once
 * any instance exists.
 */
public class DumpDataFromStandAlone implements Runnable{

	/**
	 * Probe database type; compared case-insensitively with "MSSQL" when the central is not
	 * PostgreSQL, so it must be non-null before dumpDataToCentral runs on such a central.
	 */
	public String probeDB;
	/**
	 * Passed only to CrossDBHandler, the handler chosen when the central is not PostgreSQL and the
	 * probe is not MSSQL.
	 */
	public String probeOS;
	/**
	 * Folder holding each table's "<entry>.zip" and the file extracted from it;
	 * unzipAndDumpDataFile also uses it as the boundary that every extracted path must stay
	 * inside.
	 */
	private String migrationLocation = PureUtils.rootDir + "state"+File.separator+"archivedata"+File.separator+"zip"+File.separator+"Migration";
	private final String dbName=PureServerUtils.getDatabaseName();
	/**
	 * Set from the central's configured database name; it selects the PostgreSQL branches for
	 * handler choice, the SQL dialect of alterQuery, procedure execution and user ID conversion.
	 */
	private final boolean isPgsql = dbName.equalsIgnoreCase("POSTGRESQL");
	/**
	 * Ordered table entries, each a table name optionally followed by ",<flag>"; dumpDataToCentral
	 * replaces it with its argument (same Vector object) and reverses it in place for a while.
	 */
	public Vector dumpVector;
	/**
	 * Used in the Probe Tester PolledData row, the auth DB update and the audit message, so it
	 * must be set before the migration runs.
	 */
	public String probeName;
	public String authKey = null;
	/**
	 * Static progress marker: the entry currently being loaded, then "MigrationCompleted" once all
	 * post-load steps up to the license push are done.
	 */
	public static String tableNameInMigration = "";
	/**
	 * Static progress value: the 1-based position of the entry being loaded, or -1 just before a
	 * failure exit.
	 */
	public static int count = 0;
	private Logger migrationLog;
	private FileHandler logFile;
	/**
	 * Chosen once in dumpDataToCentral; its readFile loads one extracted data file into its table.
	 */
	DatabaseHandler dbHandler;
	/**
	 * Pooled connection taken when the singleton is built and passed to whichever handler is
	 * chosen.
	 */
	Connection connection=ConnectionPool.getInstance().getConnection();
	
	/**
	 * Created on the first getInstance call; run() goes through this reference rather than this.
	 */
	private static DumpDataFromStandAlone handle = null;
	
	private  DumpDataFromStandAlone(){
	}
	
	public static DumpDataFromStandAlone getInstance(){
		return handle==null ? (handle = new DumpDataFromStandAlone()) : handle;
	}
		
	/**
	 * @return the probeDB
	 */
	public String getProbeDB() {
		return probeDB;
	}

	/**
	 * @param probeDB the probeDB to set
	 */
	public void setProbeDB(String probeDB) {
		this.probeDB = probeDB;
	}
	
	/**
	 * @return the probe OS
	 */
	public String getProbeOS() {
		return probeOS;
	}
	
	public void setProbeOS(String probeOS) {
		this.probeOS = probeOS;
	}
	

	/**
	 * @return the dumpVector
	 */
	public Vector getDumpVector() {
		return dumpVector;
	}

	/**
	 * @param dumpVector the dumpVector to set
	 */
	public void setDumpVector(Vector dumpVector) {
		this.dumpVector = dumpVector;
	}

	/**
	 * @return the probeName
	 */
	public String getProbeName() {
		return probeName;
	}

	/**
	 * @param probeName the probeName to set
	 */
	public void setProbeName(String probeName) {
		this.probeName = probeName;
	}
	
	/**
	 * @return the authKey
	 */
	public String getAuthKey() {
		return authKey;
	}

	/**
	 * @param authKey the authKey to set
	 */
	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	/**
	 * invokes dumpDataToCentral method
	 */
	@Override
	public void run()
	{
		// Uses the dumpVector set through setDumpVector; dumpDataToCentral then keeps working on
		// that same Vector.
		handle.dumpDataToCentral(dumpVector);
	}

	/**
	 * method responsible for handling the entire migration process
	 * @param v list of table to be migrated
	 */
	public void dumpDataToCentral(Vector v){
		
		// Any failure in this setup block (log file, scheduler stop, handler choice) takes the
		// failure path below before any table is touched.
		try {
			// Rotating log: each file is capped at 1,000,000 bytes, up to 10 files are kept, and
			// existing files are appended to.
			logFile = new FileHandler(PureUtils.rootDir + "logs" + File.separator + "Migration-Central.log", 1000000, 10, true);
			logFile.setFormatter(new LogFormatter()); 
			migrationLog = Logger.getLogger("StandaloneMigration");
			// Turning off parent handlers sends migration messages only to the file handler, not
			// to the root logger's outputs.
			migrationLog.setUseParentHandlers(false);
			migrationLog.addHandler(logFile);
			
			migrationLog.log(Level.INFO, "DumpDataFromStandAlone.dumpDataToCentral() Going to stop DO Handling scheduler");
			
			// The configuration-file DO scheduler is stopped before tables are emptied and
			// reloaded; nothing here restarts it, as the method ends by exiting the JVM.
			ConfFileDOHandler.getInstance().stopScheduler();
			
			// A PostgreSQL central always gets PGSQLHandler whatever probeDB says; otherwise an
			// "MSSQL" probe gets MSSQLHandler and any other probe type gets CrossDBHandler with
			// the probe OS. Example: central MSSQL and probeDB "mssql" gives MSSQLHandler; central
			// MSSQL and probeDB "PGSQL" gives CrossDBHandler.
			if(isPgsql) {
				dbHandler=new PGSQLHandler(connection,migrationLog);
			} else if(probeDB.equalsIgnoreCase("MSSQL")) {
				dbHandler=new MSSQLHandler(connection,migrationLog);
			}else {
				dbHandler=new CrossDBHandler(connection,migrationLog,probeOS);
			}
		
		} catch(Exception e) {
			e.printStackTrace();
			// Failure path used throughout: count becomes -1, the thread waits 10 seconds so the
			// marker can still be read, then the JVM exits with status 0.
			count = -1;
			try {
				Thread.sleep(10 * 1000);
			} catch (Exception ex) {
			}
			System.exit(0);
		}
		// Matches only an entry that is exactly "MetaTable" (no ",flag" suffix); only then are the
		// central's archive tables listed in MetaTable dropped.
		if (v.contains("MetaTable")) {
			migrationLog.log(Level.INFO, "-skipMetaData not used : MetaTable entries and their table data will be copied");
			dropTablesFromCentralMetaTable();
		}

		// Backed up before the delete loop can empty ReportDefaultCategory; the rows are put back
		// after loading but before updateCentralIDRange, so their REPORTID values are shifted
		// along with the migrated rows.
		String[] backup = backupReportCategories();
		try {
			// Both custom-field tables are dropped and recreated empty in the "OpManager" module;
			// a failure here is only printed and migration goes on.
			dropTableUsingMickey("CustomFieldsForDevices");
			dropTableUsingMickey("CustomFieldsForInterfaces");
			List customFieldsTables=new ArrayList();
			customFieldsTables.add("CustomFieldsForDevices");
			customFieldsTables.add("CustomFieldsForInterfaces");
			OpManagerDBUtil.getInstance().createMickeyTables(customFieldsTables, "OpManager");
			migrationLog.log(Level.INFO, "Dropped & Created CustomFieldsForDevices & CustomFieldsForInterfaces");
		} catch (Exception e) {
			e.printStackTrace();
		}
		dumpVector = v;
		// Emptying runs in reverse list order, so later entries are cleared before earlier ones;
		// the second reverse restores the original order for loading.
		Collections.reverse(dumpVector);
		Enumeration e = dumpVector.elements();
		while( e.hasMoreElements() ) {
			String tableName = (String)e.nextElement();
			deleteTables(tableName);
		}
		Collections.reverse(dumpVector);
		Enumeration e1 =dumpVector.elements();
		while( e1.hasMoreElements() ) {
			String tableName = (String)e1.nextElement();
			// Loading follows list order; unzipAndDumpDataFile exits the JVM if any table fails to
			// load.
			unzipAndDumpDataFile(tableName);
		}
		// insertSiteMap must run after loading because it reads the highest migrated IDs from
		// PolledData and related tables.
		insertSiteMap();//inserting Topo Crawling entry,commute form Probe to Central
		removeMapEntries();//Remove All The Map Entries
		restoreReportCategories(backup);
		// Runs after restoreReportCategories and insertSiteMap, so the 10000000000 shift also
		// covers rows those two steps wrote to the listed columns.
		updateCentralIDRange();
		addProbeTester();
		// This step flushes and closes the migration log file handler.
		updateEventMgrTable();
		updateSecureAuthorizedKeys();
		updateMsgContent();
		updateAuditProperties();
		OpmeeHandler.getInstance().reInitializeCache();
		LicenseQueryUtil.getInstance().sendLicenseFileToAllProbe("AdventNetLicense.xml");
		tableNameInMigration = "MigrationCompleted";
		MigratedEEUVHHandler.getInstance().handleMigratedEEUVHForMigration();
		// Waits 70 seconds and then exits, so nothing after the migration runs in this JVM.
		shutDownServer();
	}

	/**
	 * Update all the key mapping within the probe to central 
	 */
	private void updateSecureAuthorizedKeys() 
	{
		// Stores the probe name against its auth key in the central's auth data; both fields must
		// be set beforehand.
		ProbeAuthenticationHandler.getInstance().updateAuthDB(probeName, authKey);
	}

	/**
	 * Stops the server
	 */
	private void shutDownServer(){
		try
		{
			// An interrupted sleep just shortens the wait; the exit with status 0 still follows.
			Thread.sleep(70000);
		}
		catch (Exception e){}
		System.exit(0);
	}

	/**
	 * Update the sequence and current event table in central
	 */
	private void updateEventMgrTable()
	{
		// The event table name from MetaTable is published to FaultUtil before
		// updateEventArchiveTable runs, so that call sees the migrated table.
		String eventTable = getCurrentEventTable();
		FaultUtil.latestEventTable = eventTable;
		EventMgr.emgr.updateEventArchiveTable();
		try{
			// EventMgr's private seqNum is set by reflection to the row count of the current event
			// table plus one; e.g. 250 migrated events give a next sequence of 251. Accessibility
			// is turned back off afterwards.
			Field seqNum = EventMgr.class.getDeclaredField("seqNum");
			seqNum.setAccessible(true);
			seqNum.setInt(EventMgr.emgr,(getCount(eventTable)+1));
			seqNum.setAccessible(false);
			migrationLog.log(Level.INFO, "Current Event Table and event sequence updated");
			// The migration log handler is closed here, after the event sequence update.
			logFile.flush();
			logFile.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the current event table from MetaTable
	 */
	private String getCurrentEventTable()
	{
		// The current event archive is the MetaTable row for lookup "Event" whose ENDTIME is -1;
		// with no such row the plain "Event" table is used.
		String eventTable = DBQueryUtil.getDataAsString("Select ARCHIVETABLENAME from MetaTable where LOOKUPTABLENAME = 'Event' and ENDTIME = -1");
		return (eventTable == null) ? "Event" : eventTable;
	}	
	
	/**
	 * creating the probe tester for the probe inside the central server
	 */
	private void addProbeTester()
	{
		// Only the first PROVIDER element is edited; if the file has none, item(0) is null, the
		// exception is logged and the file is not saved.
		try {
			Document doc = loadFile();
			Element rootElement = doc.getDocumentElement();
			NodeList nl = rootElement.getChildNodes();
			nl = doc.getElementsByTagName("PROVIDER");
			Element elem;
			Element prevelem;
			Node n = nl.item(0);
			NodeList child = n.getChildNodes();
			// The loop acts only on the last child index, so the insertions happen once when the
			// PROVIDER has children; with no children nothing is inserted but the document is
			// still saved.
			for (int i = 0; i < child.getLength(); i++) {
				Node node = child.item(i);
				if (i == child.getLength() - 1) {
					elem = doc.createElement("PROTOCOL");
					elem.setAttribute("PROBE_SPOLL","com.me.opmanager.extranet.remote.topo.server.noc.RegionalServerTester");
					prevelem = doc.createElement("PROTOCOL");
					prevelem.setAttribute("WMI","com.adventnet.me.opmanager.server.hostresource.WMIProvider");
					// Both insertNode calls pass the same newly built WMI PROTOCOL element as the
					// second argument, with the PROBE_SPOLL and then the EE_SM_POLL element as the
					// third.
					XMLUtil.insertNode(n, prevelem, elem);
					elem = doc.createElement("PROTOCOL");
					elem.setAttribute("EE_SM_POLL","com.me.opmanager.extranet.remote.communication.fw.EESelfMonitoringProvider");
					XMLUtil.insertNode(n, prevelem, elem);
				}
			}	
			migrationLog.log(Level.INFO, "Polling.conf updated with Probe Tester");
			// The whole edited document is written back to POLLING_CONF.
			XMLUtil.saveFile(FileConstants.POLLING_CONF, doc);
		} catch (Exception e) {
			migrationLog.log(Level.INFO, "Unable to save Polling.conf file.Error : "+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * loads the polling.conf file
	 */
	private Document loadFile() throws Exception {
		// Parses the polling configuration file at FileConstants.POLLING_CONF with XmlUtil's
		// document builder; parse and I/O errors go to the caller, addProbeTester.
		File file = new File(FileConstants.POLLING_CONF);
		DocumentBuilder documentBuilder = XmlUtil.getSafeDocumentBuilder();
		Document doc = documentBuilder.parse(file);
		return doc;
	}

	/**
	 * Update the ID range of the migrated data within central
	 */
	private void updateCentralIDRange()
	{
		// Order: shift the listed ID columns by 10000000000, convert migrated user IDs, then
		// record SeqGenStartValue 10000000001 in customer-config.xml.
		String createProc = getIDConversionQueries(); 
		executeProcedureQueries(createProc,"sp_centralIDMigration");
		updateCentralUserIdsRange();	
		updateCustomerConfigProps(10000000001l);	
	}

	/**
	 * To Update the migrated user IDs within central
	 */
	
	public boolean updateCentralUserIdsRange()
	{
		// Runs the conversion only when UserMigrationUtil returns a non-empty script and reports
		// whether it did; the caller here ignores the result.
		String userIdConvertProc = UserMigrationUtil.getInstance().getUserIdsConversionQueries(isPgsql);
		if( (userIdConvertProc !=null) && (!userIdConvertProc.isEmpty()) )
		{
			executeProcedureQueries(userIdConvertProc, "sp_centralUserIdsMigration");
			migrationLog.log(Level.INFO, "updateCentralUserIdsRange() :: Completed updateCentralUserIdsRange changes.");
			return true;
		}
		return false;
	}

	/**To execute the update procedure queries 
	 * @param createProc
	 * @param procedureName
	 */
	private void executeProcedureQueries(String createProc,String procedureName)
	{
		// On non-PostgreSQL centrals the text is a CREATE PROCEDURE statement: it is created,
		// called by name and dropped afterwards. On PostgreSQL the text is plain
		// semicolon-separated statements run directly.
		migrationLog.log(Level.INFO, "About to execute the procedure for Central ID Range Updation ::: "+createProc);
		Connection con = NmsUtil.relapi.getConnection();
		Statement stmt = null;
		CallableStatement cs = null;

		try{
			// The call syntax "{call name}" is the JDBC escape for a stored procedure with no
			// arguments.
			if(!isPgsql){//to execute procedure for mssql,mysql
				stmt = con.createStatement();
				stmt.executeUpdate(createProc);
				cs = con.prepareCall("{call "+procedureName+"}");
				cs.execute();
				migrationLog.log(Level.INFO, "Successfully Called Procedure for Central ID Range Updation");
			}
			else {//pgsql
				// Remote PostgreSQL runs the script on the pooled connection; bundled PostgreSQL
				// runs it on a separate postgres superuser connection closed by
				// try-with-resources.
				if (isRemotePgSQL()){//remote pgsql
					stmt = con.createStatement();
					stmt.executeUpdate(createProc);
					migrationLog.log(Level.INFO, "Successfully Called Procedure for Central ID Range Updation for Remote PG");
				}
				else {//bundled pgsql
					// Requires a postgres row with a password in DBCredentialsAudit; without one
					// the connection is null, createStatement throws, and the failure path exits
					// the JVM.
					try (Connection superUserConn = getSuperUserConnection()) {
						stmt = superUserConn.createStatement();
						stmt.executeUpdate(createProc);
						migrationLog.log(Level.INFO, "Successfully Called Procedure for Central ID Range Updation for bundled PG");
					}
				}
			}
		}
		catch(Exception e){
			migrationLog.log(Level.INFO, "Migration Failed : Reason - Problem while Calling Procedure for Central ID Range Updation");
			// Any failure here aborts the migration with count -1 and exit status 0, after part of
			// the ID shift may already have run.
			count = -1;
			try {
				Thread.sleep(10 * 1000);
			} catch (Exception ex) {
			}
			e.printStackTrace();
			System.exit(0);
		}finally{
			try{
				// The procedure is dropped after a successful call on non-PostgreSQL centrals, so
				// sp_centralIDMigration can be created again on a later run.
				if(!isPgsql){//to execute procedure for mssql,mysql
					stmt = con.createStatement();
					stmt.execute("DROP PROCEDURE "+procedureName);

				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			try {
				if(stmt != null){
					stmt.close();
				}
				if(cs != null){
					cs.close();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Template for one column shift; it relies on isPgsql being declared above it, since field
	 * initializers run in order. PostgreSQL form: disable triggers, add 10000000000, enable
	 * triggers, add the same to the UVHValues counter. Other form: same steps using NOCHECK/CHECK
	 * CONSTRAINT, separated by spaces so they fit in one procedure body.
	 */
	private final String alterQuery = isPgsql?"ALTER TABLE $tableName DISABLE TRIGGER ALL;"
			+ "UPDATE $tableName SET $columnName = $columnName+10000000000;"
			+ "ALTER TABLE $tableName ENABLE TRIGGER ALL;"
			+ "UPDATE UVHValues set GENVALUES=GENVALUES+10000000000 WHERE TABLE_NAME='$tableName' and COLUMN_NAME='$columnName';":
				"ALTER TABLE $tableName NOCHECK CONSTRAINT ALL "
				+ "UPDATE $tableName SET $columnName = $columnName+10000000000 "
				+ "ALTER TABLE $tableName CHECK CONSTRAINT ALL "
				+ "UPDATE UVHValues set GENVALUES=GENVALUES+10000000000 WHERE TABLE_NAME='$tableName' and COLUMN_NAME='$columnName'";
	/**
	 * generates the ID conversion queries
	 */
	private String getIDConversionQueries()
	{
		// Each table/column pair is shifted once across all of its rows, central rows included;
		// adding a pair twice would shift that column twice.
		StringBuilder procedureForMigration = new StringBuilder("");
		if(!isPgsql)
		{
			procedureForMigration.append("CREATE PROCEDURE sp_centralIDMigration AS ");
		}	


		/*WidgetToReport.REPORTID by ReportDefinition.ID */
		procedureForMigration.append(alterQuery("WidgetToReport","REPORTID"));
		procedureForMigration.append(alterQuery("ReportDefinition","ID"));
		procedureForMigration.append(alterQuery("DefaultFavouriteReports","ID"));
		procedureForMigration.append(alterQuery("MyFavouriteReports","ID"));
		procedureForMigration.append(alterQuery("ReportAdditionalCriteria","REPORTID"));
		procedureForMigration.append(alterQuery("ReportDefaultRange","REPORTID"));
		procedureForMigration.append(alterQuery("InterfaceReportColumns","REPORTID"));
		procedureForMigration.append(alterQuery("InterfaceReport","REPORTID"));
		procedureForMigration.append(alterQuery("ReportDefaultCategory","REPORTID"));
		procedureForMigration.append(alterQuery("ReportDefaultLogicalGroup","REPORTID"));
		procedureForMigration.append(alterQuery("CustomReport","ID"));
		procedureForMigration.append(alterQuery("AvailabilityReport","REPORTID"));
		procedureForMigration.append(alterQuery("ResponseTimeReport","REPORTID"));
		procedureForMigration.append(alterQuery("ServiceAvailabilityReport","REPORTID"));
		procedureForMigration.append(alterQuery("InventoryMOFields","REPORTID"));
		procedureForMigration.append(alterQuery("DeviceInventoryDefinition","REPORTID"));

		/*WidgetAssociation.WIDGETID by WidgetToReport.REPORTID*/

		procedureForMigration.append(alterQuery("WidgetAssociation","WIDGETID"));
		procedureForMigration.append(alterQuery("WidgetToReport","WIDGETID"));
		procedureForMigration.append(alterQuery("WidgetLevel","ASSOCIATIONID"));
		procedureForMigration.append(alterQuery("WidgetMonitorDetails","ASSOCIATIONID"));
		procedureForMigration.append(alterQuery("RealTimeWidgetDetails","ASSOCIATIONID"));
		procedureForMigration.append(alterQuery("BVIEWZOOM","ASSOCIATIONID"));
		procedureForMigration.append(alterQuery("CCTVPosition","ASSOCIATIONID"));
		procedureForMigration.append(alterQuery("CCTVZOOM","ASSOCIATIONID"));
		procedureForMigration.append(alterQuery("InfraWidgetDetails","ASSOCIATIONID"));
		procedureForMigration.append(alterQuery("WidgetHeatMapDetails","ASSOCIATIONID"));
		procedureForMigration.append(alterQuery("WidgetWanMonitorDetails","ASSOCIATIONID"));
		procedureForMigration.append(alterQuery("DashboardPosition","ASSOCIATIONID"));
		procedureForMigration.append(alterQuery("WidgetAssociation","ASSOCIATIONID"));


		procedureForMigration.append(alterQuery("AddnlReportParams","ID"));
		procedureForMigration.append(alterQuery("PLUGINWIDGET","WIDGETID"));
		procedureForMigration.append(alterQuery("PLUGINWIDGET","TYPEID"));
		procedureForMigration.append(alterQuery("PLUGINWIDGETTYPE","TYPEID"));
		procedureForMigration.append(alterQuery("WidgetAuthKey","WIDGETID"));
		procedureForMigration.append(alterQuery("GMapWidget","WIDGETID"));
		procedureForMigration.append(alterQuery("MonitorReport","REPORTID"));
		procedureForMigration.append(alterQuery("ReportDefaultBV","REPORTID"));
		procedureForMigration.append(alterQuery("ReportDefaultTimePeriod","REPORTID"));
		procedureForMigration.append(alterQuery("InventoryCustomFields","REPORTID"));
		procedureForMigration.append(alterQuery("WidgetAlarmSeverity","ID"));
		procedureForMigration.append(alterQuery("WidgetMOIDDetails","ID"));
		procedureForMigration.append(alterQuery("WidgetThresholdDetails","ID"));
		procedureForMigration.append(alterQuery("ProcessReport","REPORTID"));

		procedureForMigration.append(alterQuery("NFAWidgetInfo","ASSOCIATIONID"));
		procedureForMigration.append(alterQuery("ReportSettings","ID"));
		procedureForMigration.append(alterQuery("CustomHtmlText","ID"));

		procedureForMigration.append(alterQuery("Widget","WIDGETID"));
		procedureForMigration.append(alterQuery("ReportDefinition","TYPE"));
		procedureForMigration.append(alterQuery("ReportDefinition","DATASOURCE"));
		procedureForMigration.append(alterQuery("CctvViews","CCTVID"));
		procedureForMigration.append(alterQuery("CCTVAuthKey","cctvID"));
		procedureForMigration.append(alterQuery("Cctv","ID"));
		procedureForMigration.append(alterQuery("DashboardColumns","DASHBOARDID"));
		procedureForMigration.append(alterQuery("DefaultDashboards","DASHBOARDID"));
		procedureForMigration.append(alterQuery("WidgetAssociation","DASHBOARDID"));
		procedureForMigration.append(alterQuery("CctvViews","DASHBOARDID"));
		procedureForMigration.append(alterQuery("UserDefaultDashboard","DASHBOARDID"));
		procedureForMigration.append(alterQuery("DashboardRoleMapping","DASHBOARD_ID"));
		procedureForMigration.append(alterQuery("DashboardProperties","DASHBOARDID"));
		procedureForMigration.append(alterQuery("CCTVPosition","DASHBOARDID"));
		procedureForMigration.append(alterQuery("Dashboard","DASHBOARDID"));

		procedureForMigration.append(alterQuery("InventorySummaryField","ID"));
		procedureForMigration.append(alterQuery("InventoryMOFields","ID"));
		procedureForMigration.append(alterQuery("InventoryFieldProps","ID"));
		procedureForMigration.append(alterQuery("InventoryFieldUID","ID"));
		procedureForMigration.append(alterQuery("InventoryMOFields","PROPID"));
		procedureForMigration.append(alterQuery("LogTriggerType","ID"));
		procedureForMigration.append(alterQuery("LogType","ID"));
		procedureForMigration.append(alterQuery("MetaTable","ID"));
		procedureForMigration.append(alterQuery("MOPropsForReport","ID"));
		procedureForMigration.append(alterQuery("RunProgramProfile","PROFILEID"));
		procedureForMigration.append(alterQuery("NotificationProfile_PIDX","PROFILEID"));
		procedureForMigration.append(alterQuery("NotificationProfile","PROFILEID"));
		procedureForMigration.append(alterQuery("ReportType","ID"));
		procedureForMigration.append(alterQuery("ReportDataSource","ID"));
		procedureForMigration.append(alterQuery("Widget","DATASOURCEID"));
		procedureForMigration.append(alterQuery("WidgetDataSource","DATASOURCEID"));
		procedureForMigration.append(alterQuery("Widget","TYPEID"));
		procedureForMigration.append(alterQuery("WidgetType","TYPEID"));
		procedureForMigration.append(alterQuery("ProfileTask","ACTIONID"));
		procedureForMigration.append(alterQuery("DeviceMonitorsReportDefintion","REPORTID"));
		procedureForMigration.append(alterQuery("ReportWidgetID","ID"));


		return procedureForMigration.toString();

	}

	/**
	 * Replaces every $tableName and $columnName in the template; e.g. ("CCTVZOOM","ASSOCIATIONID")
	 * gives "UPDATE CCTVZOOM SET ASSOCIATIONID = ASSOCIATIONID+10000000000" among the other
	 * statements.
	 */
	private String alterQuery(String table,String column)
	{
		return alterQuery.replace("$tableName", table).replace("$columnName",column);
	}

	/**
	 * update the config props
	 */
	private boolean updateCustomerConfigProps(long batchStartID)
	{
		// Does nothing and returns false when batchStartID is -1 or conf/customer-config.xml is
		// missing; a parse or save error is printed and also returns false.
		File cusConfigFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "customer-config.xml");
		if((batchStartID!= -1) && cusConfigFile.exists()) {
			String seqGenStr = String.valueOf(batchStartID);
			Document serverXmlDocument = null;
			try{	
				migrationLog.log(Level.INFO, "SeqGenStartValMigration.migrateSeqGenValue() :: Entered into SeqGenStartValue changes");
				XPathFactory xPathfactory = XPathFactory.newInstance();
				XPath xpath = xPathfactory.newXPath();
				XPathExpression expr = xpath.compile("//configuration [@name = 'SeqGenStartValue']");
				serverXmlDocument = XmlUtil.parseXML(cusConfigFile);
				NodeList nl = (NodeList) expr.evaluate(serverXmlDocument, XPathConstants.NODESET);
				// A SeqGenStartValue element is appended only when none exists; an existing value
				// is left as it is and true is still returned.
				if(nl == null || nl.getLength() == 0){	
					Element ele = serverXmlDocument.createElement("configuration");
					ele.setAttribute("name", "SeqGenStartValue");
					ele.setAttribute("value", seqGenStr);
					serverXmlDocument.getDocumentElement().appendChild(ele);
					migrationLog.log(Level.INFO, "SeqGenStartValMigration.migrateSeqGenValue() :: Going to update SeqGenStartValue");
					XmlUtil.saveDocument(serverXmlDocument, cusConfigFile);
					migrationLog.log(Level.INFO, "SeqGenStartValMigration.migrateSeqGenValue() :: SeqGenStartValue updated successfully");
				}
				else{
					migrationLog.log(Level.INFO, "SeqGenStartValMigration.migrateSeqGenValue() :: SeqGenStartValue already updated.");
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Insert queries which is used to back up the report categories
	 */
	private String[] backupReportCategories()
	{
		// The array is sized from a count taken before the query, so any slot not filled stays
		// null and restoreReportCategories skips it; the local count hides the static progress
		// field.
		String query = "Select * from ReportDefaultCategory";
		int count = getCount("ReportDefaultCategory");
		ResultSet rs = null;		
		String[] tmpQueries=null;

		try{
			tmpQueries = new String[count];
			rs = NmsUtil.relapi.query(query);
			int i = 0;
			while(rs.next()){
				// Column 1 is taken as the report ID and column 2 as the category ID, giving e.g.
				// "Insert into ReportDefaultCategory values (12,3)".
				long reportId = rs.getLong(1);
				long categoryId = rs.getLong(2);
				tmpQueries[i] = "Insert into ReportDefaultCategory values ("+reportId+","+categoryId+")";
				++i;
			}
			migrationLog.log(Level.INFO, "ReportDefaultCategory Back up Completed");
		}
		catch(Exception e){
			e.printStackTrace();
		}		
		finally{
			try{
				if(rs!=null)rs.close();
			}
			catch(Exception e){}			
		}
		return tmpQueries;
	}	

	/**
	 * returns the total number of records in a table
	 */
	private int getCount(String tableName){
		// The table name is concatenated into the SQL, so it must be a plain table identifier.
		return DBQueryUtil.getDataAsInt("Select count(*) from " + tableName);
	}	

	/**
	 * Re-inserts the report categories from back up
	 * @param queries queries to be re-inserted 
	 */
	private void restoreReportCategories(String[] queries){
		String query = null;
		try{
			// A null array or the first failing insert ends the loop; the exception is only
			// printed and the remaining rows are not restored.
			for(int i = 0;i<queries.length;i++) {
				query = queries[i];
				if(query!=null)
					NmsUtil.relapi.execute(query);
			}
			migrationLog.log(Level.INFO, "ReportDefaultCategory Restored");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Drops the central's archive tables named in MetaTable, building each physical name from
	 * LOOKUPTABLENAME and ARCHIVETABLENAME.
	 */
	private void dropTablesFromCentralMetaTable() {
		ArrayList intfTables=new ArrayList();
		intfTables.add("IfHourly");
		intfTables.add("IfDaily");
		intfTables.add("IfHCHourly");
		intfTables.add("IfHCDaily");

		ArrayList availTables=new ArrayList();
		availTables.add("DownTime");
		availTables.add("DependentUnavailable");
		availTables.add("OnHold");
		availTables.add("OnMaintenance");
		availTables.add("ParentDown");
		availTables.add("ElementAvailabilityHourly");
		availTables.add("ElementAvailabilityDaily");

		ArrayList otherTables=new ArrayList();
		otherTables.add("ChassisPowerStats");
		otherTables.add("DataCollectionLog");
		otherTables.add("FabricPortStats");
		otherTables.add("HardwareSensorStatistics");
		otherTables.add("IntfDataCollectionLog");
		otherTables.add("LogDetails");
		otherTables.add("SystemLog");
		otherTables.add("ReportLog");
		otherTables.add("OPMAudit");
		otherTables.add("ProcessStatistics");
		otherTables.add("RunBookExecution");
		otherTables.add("RunBookLog");
		otherTables.add("RunBookTaskLog");
		otherTables.add("UCSFanStats");
		otherTables.add("UCSPowerStats");
		otherTables.add("UCSFanModuleStats");
		otherTables.add("VDatastoreStats");
		otherTables.add("VHostCPUStats");
		otherTables.add("VHostDatastoreStats");
		otherTables.add("VHostDiskStats");
		otherTables.add("VHostNetStats");
		otherTables.add("VHostStats");
		otherTables.add("VMCPUStats");
		otherTables.add("VMDiskStats");
		otherTables.add("VMMemStats");
		otherTables.add("VMNICStats");
		otherTables.add("VMStats");
		otherTables.add("VMNetworkAdapters");
		otherTables.add("VMStorageAdapters");
		otherTables.add("PollAudit");
		otherTables.add("ForecastedValues_AT");

		ArrayList skipDataTables=new ArrayList();
		skipDataTables.add("Audit");
		skipDataTables.add("TempDownTimeHourly");
		skipDataTables.add("TempDependentUnavailableHourly");
		skipDataTables.add("TempOnHoldHourly");
		skipDataTables.add("TempOnMaintenanceHourly");
		skipDataTables.add("TempParentDownHourly");
		skipDataTables.add("TempNotMonitoredHourly");

		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query("SELECT ARCHIVETABLENAME,LOOKUPTABLENAME FROM MetaTable ORDER BY LOOKUPTABLENAME");
			while(rs.next()) {
				String archive=rs.getString(1);
				String lookup=rs.getString(2);
				// Naming rules, with archive "A1": interface lookups such as IfHourly drop
				// "IFHOURLYRATE_A1" and "IFHOURLYSUM_A1"; availability lookups such as DownTime
				// drop "DownTimeA1"; IfRaw drops "IFRAW_A1"; skipDataTables lookups drop nothing;
				// every other lookup drops "A1" itself.
				if(intfTables.contains(lookup)) {
					String rateTable = lookup.toUpperCase() + "RATE_" + archive;
					dropTableUsingMickey(rateTable);

					String sumTable = lookup.toUpperCase() + "SUM_" + archive;
					dropTableUsingMickey(sumTable);
				} else if(availTables.contains(lookup)) {
					String tableName = lookup + archive;
					dropTableUsingMickey(tableName);
				} else if(skipDataTables.contains(lookup)) {
					continue;
				} else if(otherTables.contains(lookup)) {
					dropTableUsingMickey(archive);
				} else if(lookup.matches("IfHCRaw|IfRaw")) {
					dropTableUsingMickey(lookup.toUpperCase()+"_"+archive);
				} else {
					dropTableUsingMickey(archive);
				}
			}//while rs
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			// rs may still be null if the query failed; the resulting exception is swallowed here.
			try{rs.close();}catch(Exception notused){}
		}
	}

	/**
	 * Tries the persistence layer's dropTable first and falls back to a raw DROP TABLE only when
	 * that throws.
	 */
	private void dropTableUsingMickey(String tableName) {
		try {
			DataAccess.dropTable(tableName);
			migrationLog.log(Level.INFO, "Table dropped : " + tableName);
		} catch (Exception ex) {
			dropTable(tableName);
			migrationLog.log(Level.INFO, "Unable to drop table using Mickey : " + tableName + " About to try Drop Query ");
		}
	}

	private void dropTable(String tableName) {
		try {
			// Raw fallback; a failure is logged and printed but not passed on, so callers carry on
			// with later tables.
			NmsUtil.relapi.execute("drop Table " + tableName);
			migrationLog.log(Level.INFO, "Table dropped : " + tableName);
		} catch (Exception ex) {
			migrationLog.log(Level.INFO, "Unable to drop table  : " + tableName);
			ex.printStackTrace();
		}
	}

	/**
	 * Shifts the sequence ranges and adds the Probe Tester entry to PolledData.
	 */
	private void insertSiteMap()
	{
		// Finds the largest ID in the migrated range 10000000000–19999999999 across three ID
		// sources; a result of 0 is treated as none present.
		long maxPdId=DBQueryUtil.getDataAsLong("SELECT MAX(ID) FROM ((SELECT ID FROM PolledData WHERE ID BETWEEN 10000000000 AND 19999999999) UNION ALL (SELECT COMMONPOLLID FROM COMMONPOLLEDDATAID WHERE COMMONPOLLID BETWEEN 10000000000 AND 19999999999) UNION ALL (SELECT ID from PollIDToKeyMap where ID BETWEEN 10000000000 AND 19999999999)) AS test");
		if(maxPdId != 0) {
			migrationLog.log(Level.INFO, "Max ID from Polleddata,CommonPolleddataid,Pollidtokeymap is : " + maxPdId);
		}else {
			maxPdId=10000000000l;
		}
		
		// The Probe Tester row takes the next ID: a max of 10000000042 gives 10000000043, and no
		// IDs in range give 10000000001.
		maxPdId++;
		long time = System.currentTimeMillis();
		String key = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("TOPOLOGY_COMMUNITY");
		// quotes doubled so the name is safe inside the SQL literals
		String quotedProbeName = probeName.replace("'", "''");
		// Statements run in array order and stop at the first failure. Bigint sequence batch ends
		// move up by 10000000000 except for three named generators; MetaTable.ID is set from its
		// current max; every PolledData row is marked inactive before the new active Probe Tester
		// row is added. The insert is positional, so its value list must match PolledData's column
		// order and count.
		String[] queries = {
				"UPDATE SeqGenState SET CURRENTBATCHEND=CURRENTBATCHEND+10000000000 where seqname in(select generator_name from columndetails where generator_name is not null and data_type = 'bigint' and generator_name not in ('GeoLocation.COUNTRY_ID','NFAWidgetType.TYPEID','MetaTable.ID'))",
				"UPDATE SeqGenState SET CURRENTBATCHEND=(10000000000+(SELECT MAX(ID) FROM MetaTable)) where SEQNAME='MetaTable.ID'",
				"UPDATE MetaTable set PROBEID = 10000000000",
				"UPDATE BatchStartID set StartID = 10000000000",
				"UPDATE PolledData set ACTIVE = 'false'",
				"insert into PolledData values('Probe Tester',"+"'"+maxPdId+"'"+","+"'"+quotedProbeName.toLowerCase()+"'"+","+"'"+ITOMSecurityUtil.getInstance().encryptWithKey(key, "public")+"'"+"," +
				"'300','true','2.2.1.16','false','','true','false','false','5','-1','false','false','161','','default','0','"+time+"','"+time+"','','','"+quotedProbeName.toLowerCase()+"','','STATSDATA%','','0','1','NULL','"+quotedProbeName+"','PROBE_SPOLL','1','0','false','v1','NULL','NULL','5','0','')"
		};	
		try {
			for (int i = 0; i < queries.length; i++) {
				NmsUtil.relapi.execute(queries[i]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes the map entries from ManagedObject
	 */
	private void removeMapEntries()
	{
		try{
			// The log line comes after execute, so it is written only when the delete succeeds.
			String query = "DELETE FROM ManagedObject WHERE TYPE IN ('MOGroup','Rack','Floor','LogicalGroup')";
			NmsUtil.relapi.execute(query);
			migrationLog.log(Level.INFO, "About to remove map entries in MO : " + query);
		}catch(Exception e){
			e.printStackTrace();
		}	
	}

	/**
	 * An entry "Name,flag" with a flag other than "0" is not emptied; "IfRaw_A1,1" is left alone
	 * while "Alarm,0" and "Alarm" both get "delete from Alarm".
	 */
	private void deleteTables(String table) {

		boolean flag=false;
		String baseTable=table;
		try {
			if(table.indexOf(",")!=-1) {
				baseTable=table.substring(0, table.indexOf(","));
				String temp=table.substring(table.indexOf(",")+1);
				if(!temp.equals("0"))
					flag=true;
			}

			String delQuery = "delete from " + baseTable;
			if (!flag) {
				migrationLog.log(Level.INFO, "About to execute delete Query : " + delQuery);
				NmsUtil.relapi.execute(delQuery);
			}
		} catch (Exception e) {
			String message = e.getMessage();
			// Missing-table errors are recognised by message text from several database engines;
			// such a table is created from a reference definition instead of being emptied.
			if (message.indexOf("doesn't exist") != -1 || message.indexOf("Invalid object name") != -1 || message.indexOf("does not exist") != -1) {
				if (!flag) {
					getTableStructureAndCreate(baseTable);
				}
			} else {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Derives the reference table whose definition the missing table copies, by trimming the
	 * name's suffix.
	 */
	private void getTableStructureAndCreate(String table) {
		Pattern tablePattern = Pattern.compile("[\\d{4}[_\\d_\\d{4}]]");
		Pattern suffixPattern = Pattern.compile("(\\D[_]\\d{4})");
		String s=table;
		Matcher tableMatcher=tablePattern.matcher(s);
		Matcher suffixMatcher=suffixPattern.matcher(s);
		// A non-digit, underscore and four digits marks the suffix, cut just after the non-digit:
		// "IFHOURLYSUM_1234" becomes "IFHOURLYSUM". Otherwise the name is cut before its first
		// tablePattern match, such as a digit or underscore.
		if(suffixMatcher.find()){
			s=s.substring(0,suffixMatcher.start()+1);
		}else if(tableMatcher.find()){
			s=s.substring(0,tableMatcher.start());
		}

		// Summary tables have no definition of their own here, so they copy the raw table:
		// "IFHOURLYSUM" maps to "IFRAW", "IFHCDAILYSUM" to "IFHCRAW".
		if(s.equals("IFHCDAILYSUM") || s.equals("IFHCHOURLYSUM"))
			s="IFHCRAW";
		else if(s.equals("IFDAILYSUM") || s.equals("IFHOURLYSUM"))
			s="IFRAW";
		createTable(s, table);

	}

	private void createTable(String referenceTable, String actualTable) {
		try {
			// Copies the reference definition under the actual name and creates it in the
			// "OpManager" module; a failure is only printed, so the later load for that table
			// fails and exits.
			TableDefinition tbleDef = DynamicTableHandler.getInstance().copyTableDefinition(referenceTable, actualTable);
			DataAccess.createTable("OpManager", tbleDef);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	

	private void unzipAndDumpDataFile(String table) {
		tableNameInMigration = table;
		// Position is 1-based in list order; e.g. the third entry sets count to 3.
		count = dumpVector.indexOf(table)+1;
		String baseTable = table;
		if(table.indexOf(",")!=-1){
			baseTable=table.substring(0, table.indexOf(","));
		}
		// The extracted file and its zip both keep the full entry name, ",flag" suffix included.
		File dataFile= new File(migrationLocation + File.separator + table);
		
		try {

			String canonicalDestinationDirPath = new File(migrationLocation).getCanonicalPath();
			String canonicalDestinationfilePath = dataFile.getCanonicalPath();
			// Rejects entries whose path resolves outside migrationLocation, e.g. "../x"; if
			// canonicalisation itself throws, the error is logged and processing goes on.
			if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
				migrationLog.log(Level.SEVERE, "Entry is outside of the target directory: "+table);
				return;
			}

		}catch(Exception e) {
			migrationLog.log(Level.SEVERE, "Issue with canonical path");
		}
		File zipFile = new File(migrationLocation + File.separator + table+".zip");
		// A missing zip is not fatal: the table is logged as not migrated and skipped.
		if(!zipFile.exists())
		{
			migrationLog.log(Level.INFO, "Data is not migrating for "+ table);
			return;
		}
		FileInputStream fis = null;
		ZipInputStream zis = null;
		ZipEntry entry;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {

			fis = new FileInputStream(zipFile);
			zis = new ZipInputStream(new BufferedInputStream(fis));
			// Every zip entry is written to the same dataFile, and each new FileOutputStream
			// truncates it, so the file ends up holding the last entry's bytes.
			while ((entry = zis.getNextEntry()) != null) {
				// This local count holds the bytes read per 4096-byte chunk and hides the static
				// progress field.
				int count;
				byte data[] = new byte[4096];
				fos = new FileOutputStream(dataFile);
				bos = new BufferedOutputStream(fos, 4096);
				while ((count = zis.read(data, 0, 4096))
						!= -1) {
					bos.write(data, 0, count);
				}
				bos.flush();
			}            
		}
		catch (Exception e) {
			e.printStackTrace();
			migrationLog.log(Level.SEVERE, "Table failed : "+table);
		}finally {
			try {
				if(bos!=null) {
					bos.close();
				}
				if(fos!=null) {
					fos.close();
				}
				if(fis!=null) {
					fis.close();
				}
			} catch(Exception e) {

			}
			// Loading runs in finally, so it is tried even when extraction failed. On success the
			// data file and zip are deleted and the folder delete is tried, which succeeds only
			// once it is empty. On failure the migration aborts through the failure path.
			boolean delFile = dumpDataQuery(table);
			if(delFile)
			{
				try {
					dataFile.delete();
					zipFile.delete();
					(new File(migrationLocation)).delete();
				}catch(Exception e) {}
			}else
			{
				count = -1;
				try {
					Thread.sleep(10 * 1000);
				} catch (Exception ex) {
				}
				System.exit(0);
			}
		}
	}

	/**
	 * Based on the database type called appropriate method and dumps data into central's database
	 */
	private boolean dumpDataQuery(String table)
	{
		
		migrationLog.log(Level.INFO, "About to copy data to table : "+table);
		try {
			// The handler gets the entry name, suffix included, and the extracted file's path; any
			// exception counts as a failed load.
			return dbHandler.readFile(table, migrationLocation+File.separator+table);
		}catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
		
	}

	/**
	 * After the migration the Probe Install advertisement buttons are removed
	 */
	private void updateMsgContent()
	{
		try
		{
			MessageProvider msgProvider = MessageProvider.getInstance();
			// Hides the message tied to the "CENTRAL_PROBEINSTALL" action.
			msgProvider.hideMessageForAction("CENTRAL_PROBEINSTALL");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * After the migration audit properties are added 
	 */

	private void updateAuditProperties()
	{
		Map operationsMap = OpManagerServerUtil.auditOperations;
		try {
			// Records one audit entry with the probe name put into the "opm.audit.probe.migrate"
			// text; a missing operation key becomes the string "null" through concatenation.
			AuditUtil.getInstance().doAudit(operationsMap.get("opm.audit.probe.add")+"",MessageFormat.format(NmsUtil.GetString("opm.audit.probe.migrate"),probeName), 3, "-1");
		}catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unwraps the persistence DataObject from the transport DataObject and, for each row of the
	 * named table, deletes central rows with the same MODULENAME, then adds a new row carrying
	 * only MODULENAME and KEY. A failure stops the loop, and rows already replaced stay replaced.
	 */
	public static void dumpMickeyTableName(DataObject daObj,String mickeyTableName){
		try{
			com.adventnet.persistence.DataObject dataObj=(com.adventnet.persistence.DataObject)daObj.getObjectData();
			if(!dataObj.isEmpty()){
				Iterator itr=dataObj.getRows(mickeyTableName);
				while(itr.hasNext()){
					Row earRow=(Row)itr.next();
					String moduleName=earRow.get("MODULENAME").toString();

					Criteria delEarKeyCriteria=new Criteria(new Column(mickeyTableName,"MODULENAME"),moduleName,QueryConstants.EQUAL);
					DataAccess.delete(mickeyTableName,delEarKeyCriteria);

					Row earRowNew=new Row(mickeyTableName);
					earRowNew.set("MODULENAME", earRow.get("MODULENAME"));
					earRowNew.set("KEY", earRow.get("KEY"));

					com.adventnet.persistence.DataObject dobj=DataAccess.constructDataObject();
					dobj.addRow(earRowNew);
					DataAccess.add(dobj);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Deprecated
	private Connection getSuperUserConnection(){
		// Reads the postgres row from DBCredentialsAudit (getRow returns the first match) and
		// connects to PureServerUtils.url as postgres. Returns null when no row or password exists
		// or any step throws; the caller closes a non-null connection.
		Connection conn = null;
		try{
			String superUserPass=null;
			SelectQuery sq = new SelectQueryImpl(new Table("DBCredentialsAudit"));
			sq.addSelectColumn(new Column("DBCredentialsAudit", "*"));
			sq.setCriteria(new Criteria(new Column("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL));
			com.adventnet.persistence.DataObject dObject = DataAccess.get(sq);
			if (!dObject.isEmpty()) {
				Row row = dObject.getRow("DBCredentialsAudit");
				superUserPass = (String)row.get("PASSWORD");
			}	
			if(superUserPass!=null){
				conn = DriverManager.getConnection(PureServerUtils.url,"postgres", superUserPass);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}
	@Deprecated
	private boolean isRemotePgSQL() {
		// Reports remote PostgreSQL only when DBName is "postgres" (any case) and StartDBServer is
		// not "true". A missing StartDBServer counts as false; any parse error or missing DBName
		// returns false, which makes the caller treat the database as bundled. The local dbName
		// hides the field of the same name.
		String persistencePath=PureUtils.rootDir + File.separator + "conf" + File.separator + "Persistence" + File.separator
				+ "persistence-configurations.xml";
		try {
			ConfigurationParser cp = new ConfigurationParser(persistencePath);
			String dbName=cp.getConfigurationValue("DBName");
			boolean startDBServer = Boolean.valueOf(cp.getConfigurationValue("StartDBServer"));
			migrationLog.log(Level.INFO,"DumpDataFromStandAlone.isRemotePgSQL() : DBName ::: "+dbName+", startDBServer ::: "+ startDBServer);
			if(dbName.equalsIgnoreCase("postgres") && !startDBServer)
			{
				migrationLog.log(Level.INFO,"DumpDataFromStandAlone.isRemotePgSQL() : isRemotePgSQL ::: true");
				return true;
			}
		} catch (Exception ex) {
			migrationLog.log(Level.SEVERE,"DumpDataFromStandAlone.isRemotePgSQL() : Exception occured while parsing persistence-configurations.xml "+ ex.getMessage());
			ex.printStackTrace();
		}
		migrationLog.log(Level.INFO,"DumpDataFromStandAlone.isRemotePgSQL() : isRemotePgSQL ::: false");
		return false;
	}
}
