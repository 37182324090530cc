/*
 * Runs as a framework service. create reads the service's property rows into a key/value argument
 * array. start applies one-off startup files, subscribes the message listeners, loads security,
 * mail and proxy settings and the edition-specific pieces, then launches the server with that
 * array. The startup and shutdown notifications later reach onMessage, which finishes the failover
 * handoff, removes upgrade leftovers and starts the schedulers, caches and observers that need a
 * running server. stop shuts the schedulers down, records the failover status and asks for a
 * server shutdown unless one was already requested. The static flag set in onMessage tells other
 * code that startup has finished.
 */
package com.calvodex.opmanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.framework.mobileapp.MobileAppUtil;
import com.adventnet.me.itom.framework.usermgmnt.DownloadUserMgmntDOAtStartup;
import com.adventnet.me.itom.framework.usermgmnt.ITOMSessionChangeListener;
import com.adventnet.me.itom.framework.usermgmnt.RMMPasswordSyncListener;
import com.adventnet.me.itom.framework.usermgmnt.saml.ITOMSAMLUtil;
import com.adventnet.me.itom.framework.usermgmnt.tfa.TFAUtil;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.application.discovery.ApplnDiscoveryFilter;
import com.adventnet.me.opmanager.server.StartOpManagerJdbc;
import com.adventnet.me.opmanager.server.alert.PPMAlarmNotesStartupTransfer;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.server.DynamicIPUpdate;
import com.adventnet.me.opmanager.server.HealthReport;
import com.adventnet.me.opmanager.server.ScheduleReports.CheckScheduleTime;
import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReportDeletionListener;
import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleRefresh;
import com.adventnet.me.opmanager.server.billing.BillingScheduler;
import com.adventnet.me.opmanager.server.eventdb.servicedesk.AssetSyncObserver;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorPollOperation;
import com.adventnet.me.opmanager.server.mfw.OpmPreprocessor;
import com.adventnet.me.opmanager.server.policy.SummaryDataCleanup;
import com.adventnet.me.opmanager.server.report.ReportsDataHelper;
import com.adventnet.me.opmanager.server.scheduler.MSPDeviceScheduler;
import com.adventnet.me.opmanager.server.sm.ProblemHandler;
import com.adventnet.me.opmanager.server.sm.SelfMonitoringUtil;
import com.adventnet.me.opmanager.server.syslog.SysLogListener;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.me.opmanager.server.util.SyncCentralUserEntities;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.wineventlog.DefaultEventRulesHandler;
import com.adventnet.me.opmanager.server.wineventlog.EventLogTopoObserver;
import com.adventnet.me.opmanager.tools.confchanges.HyperVDataSyncToCentral;
import com.adventnet.me.opmanager.tools.confchanges.MSPMapsDataMigration;
import com.adventnet.management.policydb.NmsPolicyAPI;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.admin.BEServerData;
import com.adventnet.nms.admin.ShutDownAPIImpl;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtilsBE;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.start.checks.FileCorruptionHandler;
import com.adventnet.start.checks.StartupLogUtil;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.calvodex.itom.postgres.migrate.historical.PGHistoricalMigrateUtil;
import com.calvodex.opmanager.nutanix.NutanixUtil;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsConfigParser;
import com.calvodex.opmanager.server.diagnostics.DataCollectionRate;
import com.calvodex.opmanager.server.layer2.Layer2DiscoveryHandler;
import com.calvodex.opmanager.server.util.CommonUtil;
import com.calvodex.opmanager.server.util.DBConfPopulator;
import com.calvodex.opmanager.server.re.discovery.DiscoveryActionTopoListener;
import com.calvodex.opmanager.server.re.discovery.LogicalGroupDiscoveryActionTopoListener;
import com.calvodex.opmanager.server.util.OpManagerFailoverUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;
import com.calvodex.server.websocket.NCInitializer;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.tools.zcutil.METrack;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.Naming;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import jdbc.dbanalyze.DBAnalyzer;

import org.json.JSONObject;

/**
 * Is both the service the framework drives through create, start and stop and the listener for the
 * two startup topics it subscribes itself to.
 */
public class OpManagerService implements Service, MessageListener {

	/**
	 * Key/value pairs in fixed slots, passed whole to StartOpManagerJdbc.main in start. Each even
	 * index holds a key and the next odd index holds its value. Slots 0 to 7 are filled only when
	 * create finds the matching property row, so a missing row leaves its two slots null. Slots 8
	 * to 13 are always set.
	 */
	String[] serverPorts = new String[14];
	/**
	 * Made on the first call to subscribeForAPIKeyListener and reused by later calls; stop
	 * unsubscribes it from the data model topic.
	 */
	private MessageListener listener =null;
	/**
	 * Made on the first subscribeForAaaAccSessionListener call and reused by later calls.
	 */
	private MessageListener sessionChangeListener = null;
	/**
	 * Made on the first subscribeForPasswordSyncListener call, which start makes only on RMM
	 * central.
	 */
	private MessageListener passwordSyncListener = null;
	/**
	 * Static, so it is shared by every instance. Set at the top of onMessage before the topic is
	 * checked, so any delivered notification sets it, and it is never reset to false.
	 */
	private static boolean isServerStartedCompletely = false;

	/**
	 * Must run before start, because start hands serverPorts on as they stand. A null data object
	 * throws. Each ServiceProperties row is compared against all four keys, so a repeated key lets
	 * the later row overwrite. For example, a row with PROPERTY TOMCAT_DIR and VALUE x fills slot
	 * 6 with TOMCAT_DIR and slot 7 with x. Rows with other keys are ignored.
	 */
	@Override
	public void create(DataObject dobj) throws Exception {
		if(dobj==null)
			{
			throw new Exception("OpManager Service not initialized as service dataobject is empty");
			}
		// Publishes the install root as the server.home system property before anything else reads
		// it.
		System.setProperty("server.home", PureUtils.rootDir);
		Iterator itr=dobj.getRows("ServiceProperties");
		Row temp=null;
		while(itr.hasNext())
		{
			temp=(Row)itr.next();
			if(((String)temp.get("PROPERTY")).equals("APACHE_DIR")){				
				serverPorts[0]="APACHE_DIR";							  
				serverPorts[1]=(String)temp.get("VALUE");
			}
			if(((String)temp.get("PROPERTY")).equals("WEBSERVER_PORT")){
				serverPorts[2]="WEBSERVER_PORT";
				serverPorts[3]=(String)temp.get("VALUE");
				serverPorts[3]="8080";
			}
			if(((String)temp.get("PROPERTY")).equals("WEBCONTAINER_PORT")){
				serverPorts[4]="WEBCONTAINER_PORT";
				serverPorts[5]=(String)temp.get("VALUE");
			}
			if(((String)temp.get("PROPERTY")).equals("TOMCAT_DIR")){
				serverPorts[6]="TOMCAT_DIR";
				serverPorts[7]=(String)temp.get("VALUE");
			}
		}
		// Fixed pairs for the root directory, native ping and back-end failover, added whatever
		// the rows hold.
		serverPorts[8]="ROOT_DIR";
		serverPorts[9]=PureUtils.rootDir;
		serverPorts[10]="NATIVE_PING";
		serverPorts[11]="true";

		serverPorts[12] = "NMS_BE_FAILOVER";
		serverPorts[13]= "true";


	}

	/**
	 * Most steps share one try block, so the first exception skips every later step in that block.
	 * The fresh-start reset, the server launch and the role 2 user sync below it still run. The
	 * elapsed time is logged at the end.
	 */
	@Override
	public void start()
	{
		long startTime = System.currentTimeMillis();
		StartupLogUtil.getInstance().logMessage("OpManagerService","[Start Method Called]");
		try {
			// Each of these two steps acts only when its superuser properties file exists, and the
			// file is deleted once used, so the change applies to one start only.
			doOPMPrePopulateStartChanges();
			doDBMigrationStartChanges();
			// Boolean.getBoolean is true only when the system property equals "true" ignoring
			// case. The later checks in this class use "true".equals, which is case-sensitive.
			if(Boolean.getBoolean("isDataPrePopulationStart")) {
				updateOPMPrePopulatePropValue();
			}
			if (BEFailOverManager.getInstance().isOpmFos()) {
				PluginFrameworkUtil.getInstance().getCommunicationKey("FOS");
			}
			// Subscribed before StartOpManagerJdbc.main is called below, so that onMessage is
			// already registered when the launch proceeds.
			subscribeForStartUpNotification();

			subscribeForAPIKeyListener();
			// the module's shipped rows go into a new database only: a row the user removed stays removed
			if (PersistenceInitializer.isColdStart()) {
				DBConfPopulator dbConf = new DBConfPopulator();
				dbConf.populate();
			}

			ITOMSecurityUtil.getInstance().loadSecuredKeys();


			NmsUtil.loadMailServerSettings();

			ProxyUtil.getInstance().initProxy();
			UserCacheUtil.getInstance().loadOpManagerAPICache();
			TFAUtil.startTFATokenCleanupScheduler();
			// The session listener is always subscribed; the password sync listener only on RMM
			// central.
			subscribeForAaaAccSessionListener();
			if (NmsUtil.isRMMCentral) {
				subscribeForPasswordSyncListener();
			}
			// The database analyzer's scheduler is not started during data prepopulation, in the
			// online demo or on a fresh start.
			if(!"true".equals(System.getProperty("isDataPrePopulationStart")) && !OnLineDemoXMLParser.getInstance().isOnLineDemo() && !NmsUtil.isFreshStart()) {
				DBAnalyzer.getInstance().init("scheduler");
			}
			if(NmsUtil.isRMMEdition)  {
				generateRMMRedirectHtml();
			}
			if (NmsUtil.isMSPProbe || NmsUtil.isOPMProbe) {
				// The notification client starts on its own thread, so start does not wait for it
				// to connect.
				Thread notificationServer = new ITOMThread("WebsocketClient") {
					@Override
					public void run() {
						NCInitializer.getInstance().initializeNotificationClient();
					}
				};
				notificationServer.start();
			}
			// Check for moving file to share folder
			if(ITOMFosUtil.getInstance().isMickeyFosEnabled()) {
				ITOMFosUtil.getInstance().moveFilesToSharedFolder();
			}
			// Started only on probes; stop shuts it down under the same condition.
			if(NmsUtil.isMSPProbe || NmsUtil.isOPMProbe){
				MSPDeviceScheduler.getInstance().startDeviceScheduler();
			}
			// A fresh MSP central stores its certificate details. Any MSP central that runs in
			// neither failover mode checks its certificate and regenerates it if needed.
			if(NmsUtil.isFreshStart() && NmsUtil.isMSPCentral){
				MSPUtil.getInstance().storeCertificateDetails();
			}

			// ppm-applied.txt is deleted by deletePPMAppliedFile from onMessage, so this also
			// covers a central server's first start after an upgrade, besides a fresh start.
			if (NmsUtil.isCentral && (NmsUtil.isFreshStart() || new File(PureUtils.rootDir + "ppm-applied.txt").exists())) {
				DistributedNocUtil.updateAlertTableLimit();
			}
			if(NmsUtil.isMSPCentral && !ITOMFosUtil.getInstance().isMickeyFosEnabled() && !BEFailOverManager.getInstance().isOpmFos() ){
				MSPUtil.getInstance().checkAndRegenerateCertificate();
			}
			if(!"true".equals(System.getProperty("isDataPrePopulationStart"))){
				ITOMSAMLUtil.getInstance().populateSPDetails();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The stored isFreshStart value is set to false once the startup steps above have run,
		// even if one of them failed.
		if(NmsUtil.isFreshStart()) {
			CommonUtil.getInstance().updatePrePopulatePropValue("isFreshStart", "false");
		}

		// Launches the server with the pairs assembled in create.
		StartOpManagerJdbc.main(serverPorts);

		// For server role 2 on a fresh start, the user data is requested from the central server.
		// requestCentralDO runs only on OPMEE, and the user management data is populated on the
		// listed editions.
		if(NmsUtil.getServerRole() == 2 && NmsUtil.isFreshStart()) {
			if(NmsUtil.isOPMEE){
				SyncCentralUserEntities.getInstance().requestCentralDO(true);
			}
			if(NCMEEUtil.getInstance().isEnterpriseEdition() || NCMEEUtil.getInstance().isValidOPMMSPInstallation() || NmsUtil.isOPMEE) {
				DownloadUserMgmntDOAtStartup.getInstance().populateDOFromCS();
			}
		}

		StartupLogUtil.getInstance().logMessage("OpManagerService","[Started]",System.currentTimeMillis()-startTime);

	}

	/**
	 * Sets isPPMFirstStart before deleting the marker, because the marker is gone by the time
	 * onMessage reads that property. A failed delete is not checked.
	 */
	public void deletePPMAppliedFile(){
		File ppmApplied = new File(PureUtils.rootDir+"ppm-applied.txt");
		if (ppmApplied.exists()) {
			System.setProperty("isPPMFirstStart", "true");
			ppmApplied.delete();
		}
	}

	/**
	 * Removes the two Patch property files and upgrade_hprof, skipping any that do not exist; the
	 * result of each delete is ignored.
	 */
	private void deleteUpgradeRelatedFiles() {

		List<String> upgradeRelatedFileList = new ArrayList<String>();

		upgradeRelatedFileList.add(PureUtils.rootDir + File.separator + "Patch" + File.separator + "NewlyCreatedTables.properties");
		upgradeRelatedFileList.add(PureUtils.rootDir + File.separator + "Patch" + File.separator + "JarFilesInBase.properties");
		upgradeRelatedFileList.add(PureUtils.rootDir + File.separator + "upgrade_hprof");

		for (String fileName : upgradeRelatedFileList) {
			File upgradeRelatedFiles = new File(fileName);
			if (upgradeRelatedFiles.exists()) {
				upgradeRelatedFiles.delete();
			}
		}

	}

	/**
	 * The calls before the first try block are not guarded, so an exception there ends stop before
	 * the failover status, region map and shutdown steps run. Each later step has its own try, so
	 * a failure in one does not skip the next.
	 */
	@Override
	public void stop()
	{
		long stopTime = System.currentTimeMillis();
		StartupLogUtil.getInstance().logMessage("OpManagerService","[Stop Method Called]");
		PGHistoricalMigrateUtil.getInstance().stopDBServerExternally();
		DBAnalyzer.getInstance().shutdownDBAnalyzerThread();
		TFAUtil.shutdownTFATokenCleanupScheduler();
		if(NmsUtil.isMSPProbe || NmsUtil.isOPMProbe){
			MSPDeviceScheduler.getInstance().shutdownDeviceScheduler();
		}
		MobileAppUtil.getInstance().moveAllCacheToDB();
		BillingScheduler.getInstance().shutdownBillingScheduler();
		ConsoleOut.println("Interrupt signal received Shutting down Web NMS Server");
		// Runs before the shutdown request below, so that PureServerUtilsBE.rmiBind is already
		// cleared if the registry cannot be reached.
		checkForRMIRegistry();
		if("true".equals(System.getProperty("isDataPrePopulationStart"))){
			NmsUtil.updateServerNameInServerStatusTable();
		}

		try
		{
			File primaryFile = new File(FileConstants.PRIMARYSERVER_PROPERTIES);
			if(primaryFile.exists()){ // While shutting down this server in Failover Environment
				FailOverUtil.updateFailoverStatus(2,-1);
			}
			else{
				FailOverUtil.updateFailoverStatus(1,-1);
			}
			// On role 2, reports SHUTDOWN to the central server together with this host, its web
			// port and protocol, and whether it is the primary or the standby. A missing
			// webserver.port property fails parseInt and is caught below.
			if(NmsUtil.getServerRole() == 2){
				BEServerData be = new BEServerData();
				be.setHostAddress(FailOverUtil.getLocalHostName());
				be.setWebServerPort(Integer.parseInt(System.getProperty("webserver.port")));
				be.setWebProtocol(NmsUtil.getProtocolName());
				OpManagerFailoverUtil.sendStandbyStatusToCentral("SHUTDOWN", be, (!StartupHandlerUtil.getInstance().isPrimaryServer() ? "STANDBY" : "PRIMARY"));
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		try	{
			// Deletes the region map page only when DISABLE_REGION_MAP is "true", ignoring case; a
			// missing file is left alone.
			if(NmsUtil.getParameter("DISABLE_REGION_MAP")!=null && "true".equalsIgnoreCase(NmsUtil.getParameter("DISABLE_REGION_MAP")))
			{
				String filePath = PureUtils.rootDir+File.separator+"apiclient"+File.separator+"fluidicv2"+File.separator+"regionmap.html";
				File file = new File(filePath);
				if(file.exists())
				{
					file.delete();
					ConsoleOut.println("Region Map configuration removed successfully");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try	{
			// Not called when a shutdown request has already been received, so the server is not
			// asked to shut down a second time.
			if(!NmsUtil.isShutdownRequestReceived) {
				ShutDownAPIImpl api = ShutDownAPIImpl.getInstance();
				api.shutDownNMSServer(false);
			}
		}
		catch(Exception e){
			e.printStackTrace();

		}
		try {
			// Only the API key listener is unsubscribed here; the session and password sync
			// listeners are left as they are.
			if (listener != null) {
				Messenger.unsubscribe("ApiKeyNotification", listener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		StartupLogUtil.getInstance().logMessage("OpManagerService","[Stopped]",System.currentTimeMillis()-stopTime);
	}

	@Override
	public void destroy()
	{

	}

	/**
	 * Both topics deliver to this object; onMessage tells them apart by the TopicName property.
	 */
	private void subscribeForStartUpNotification() throws Exception
	{
		Messenger.subscribe("startupNotification",this,true,null);
		Messenger.subscribe("SERVER_SHUTDOWN_NOTIFICATION",this,true,null);
	}


	/**
	 * Only probes the registry. A port of -1 from NmsUtil falls back to 1099, the standard RMI
	 * registry port. Any failure to list, such as an unknown host or no registry, sets
	 * PureServerUtilsBE.rmiBind to false, and success leaves it unchanged.
	 */
	private void checkForRMIRegistry(){
		try
		{
			String host_name = InetAddress.getLocalHost().getHostName();
			int registryport  = NmsUtil.getRegistryPort();
			if(registryport==-1)
			{
				registryport = 1099;
			}
			Naming.list("rmi://" + host_name + ":" + registryport);
		}
		catch (Exception rmlist) {
			PureServerUtilsBE.rmiBind = false;
		}
	}

	/**
	 * A shutdown notification only sets skipMSSQLExceptionHandler and returns before any startup
	 * work. Every other message is treated as startup completion. If the argument is not a
	 * Properties, the cast fails, the error is printed, and the startup work still continues from
	 * the second try block.
	 */
	public void onMessage(Object arg0)
	{
		isServerStartedCompletely = true;
		try{
			Properties props = (Properties) arg0;
			if(props != null && props.getProperty("TopicName").equals("SERVER_SHUTDOWN_NOTIFICATION")){
				System.setProperty("skipMSSQLExceptionHandler", "true");
				return;
			}
			if(NmsUtil.isFreshStart()){
				new OpManagerServerUtil().addMSSQLVersion(StartupHandlerUtil.getInstance().getStartupPropValue("sqlVersion"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try {
			if(NmsUtil.isFreshStart()) {
				new OpManagerServerUtil().updateProductColdStart();
			}
			
			// Posts operation=dofailover with the standby details as JSON to the standby host's
			// web server. It reads one line of the reply, whose content is not used, and then
			// updates the failover status. WEBPROTOCOL "HTTPS" gives https true, because the match
			// ignores case. Any failure here, including a missing property, calls
			// shutdownRemoteServer(false).
			if(NmsUtil.standByStartupNotify){
				Properties standByServerDetails=OpmPreprocessor.standByServerDetails;
				JSONObject standbyJSON=FailOverUtil.propertiesToJSONObject(standByServerDetails);
				String op="operation=dofailover";
				String data="beserverdata="+standbyJSON;
				String[] params = {op,data};
				String host=standByServerDetails.getProperty("HOSTNAME");
				String port=standByServerDetails.getProperty("WEBSERVER_PORT");
				String httpsValue=standByServerDetails.getProperty("WEBPROTOCOL");
				boolean https=httpsValue.equalsIgnoreCase("https");
				BufferedReader in =new BufferedReader(new InputStreamReader(BEFailOverManager.getInstance().sendRequestToRemoteWebServer(host,port,params,"POST",https)));
				in.readLine();
				FailOverUtil.updateFailoverStatus(2, 0);
				in.close();
			}
		} catch (Exception ex) {
			FailOverUtil.shutdownRemoteServer(false);
			ex.printStackTrace();
		}
		finally{
			// Runs even when the failover request fails. Deleting the marker sets isPPMFirstStart,
			// which is read just below and again for the PPM first-start transfers at the end.
			deletePPMAppliedFile();
			deleteUpgradeRelatedFiles();
			ppmErrFileHandling();
		}
		if (Boolean.getBoolean("isPPMFirstStart")) {
			updateVSSMETrackData();
		}
		// Backup the corruption file produced during start up.
		FileCorruptionHandler.getInstance().doFileBackup();

		// The flags are reset only after the corruption backup above has run.
		StartupHandlerUtil.getInstance().resetAllFlags();
		StartupLogUtil.getInstance().log("Server started successfully");
		// Skipped during data prepopulation: the startup logs, the restored config properties, the
		// migration conf cleanup and the historical fetcher schedule.
		if(!"true".equals(System.getProperty("isDataPrePopulationStart"))) {
			APIDBUtil.getInstance().saveStartupLogsinDB();
			StartupHandlerUtil.getInstance().saveConfigPropsAfterRestoration();
			StartupHandlerUtil.getInstance().cleanDBMigrationConfFiles();
			PGHistoricalMigrateUtil.getInstance().scheduleFetcher();
		}
		// Started only once the server is up, and shut down in stop.
		BillingScheduler.getInstance().startBillingScheduler();
		// The scheduled reports: their runs, looked up every five minutes, and the daily move of
		// missed runs to the next.
		try {
			// If ScheduleRefresh cannot be built, only its thread is skipped; CheckScheduleTime
			// below still starts.
			new ITOMThread(ScheduleRefresh.getInstance(), "ScheduleReports").start();
		} catch (BadInitializeException e) {
			e.printStackTrace();
		}
		new ITOMThread(new CheckScheduleTime(), "CheckScheduleTime").start();
		// The reports: the definitions cached by id, and the modules of the advanced reports read
		// from conf/AdvancedReportsConfiguration.xml.
		try {
			ReportsDataHelper.getInstance().cacheReportsData();
			AdvancedReportsConfigParser.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The syslog receiver, on the syslog ports of the settings.
		SysLogListener.getInstance();
		// The virtualization servers already monitored: the vCenters' child credentials, their
		// rediscoveries (with the vCenters' event monitors), the Xen pools' and the Nutanix
		// clusters'.
		VMwareUtil.getInstance().populateCache();
		VMwareUtil.getInstance().scheduleVMwareRediscovery();
		XenUtil.getInstance().scheduleXenRediscovery();
		NutanixUtil.getInstance().scheduleNutanixRediscovery();
		// The layer 2 maps' rediscoveries, each scheduled by its interval when the handler is made.
		Layer2DiscoveryHandler.getInstance();
		// The file and folder monitors, each scheduled to poll when the operation is made.
		FileMonitorPollOperation.getInstance();
		// The topology observers of the rule engine, the event-log, service-desk, report and
		// application discovery modules; each registers itself with the topology module when made.
		DiscoveryActionTopoListener.getInstance();
		LogicalGroupDiscoveryActionTopoListener.getInstance();
		EventLogTopoObserver.getInstance();
		// A new installation's Windows event logs and their rules (conf/application/default_event_rules.xml).
		if(NmsUtil.isFreshStart()) {
			DefaultEventRulesHandler.getInstance();
		}
		AssetSyncObserver.getInstance();
		ScheduleReportDeletionListener.getInstance();
		ApplnDiscoveryFilter.getInstance();
		// The business views' names and shortcuts, which the business view operations look up.
		BusinessViewUtil.getInstance().loadBVShortcuts();
		// The addresses of the devices polled by their DNS names, resolved anew every DYNAMICIPTIMER
		// hours.
		DynamicIPUpdate.getInstance();
		// The server health report's monitors without values (SERVERDIAGNOSTICS), worked out every
		// DIAGNOSTICS_SCHEDULE_PERIOD.
		HealthReport.getInstance().InitializeHealhReportTimer();
		// The diagnostics' data collection rate of each protocol, recorded every interval.
		DataCollectionRate.getInstance().start();
		// The data management: the cleanups and archives of conf/DataManagement.xml on its scheduler.
		DataMgmtHandler.getInstance();
		// Both policies are added on every start; addSelfMonitoringPolls checks first for existing
		// polls.
		addRawDataRetention();
		// The server's own maintenance (interface counts, missing status polls, orphan interfaces,
		// stray entries...), scheduled when made.
		ProblemHandler.getInstance();
		addSelfMonitoringPolls();

		//To transfer alarm notes in PPM setups
		if("true".equals(System.getProperty("isPPMFirstStart", "false")) && NmsUtil.getServerRole() == 2) {
			PPMAlarmNotesStartupTransfer transferObj = new PPMAlarmNotesStartupTransfer();
			transferObj.syncNotes();

			HyperVDataSyncToCentral hypervObj = new HyperVDataSyncToCentral();
			hypervObj.syncData();
		}
		if("true".equals(System.getProperty("isPPMFirstStart", "false")) && NmsUtil.isMSPProbe) {
			MSPMapsDataMigration mspMapsInfoMigration =  new MSPMapsDataMigration();
			mspMapsInfoMigration.syncMSPMapsData();
		}
		// The condition reduces to (isOPM or isOPMEE), not Lite, not MSP, and a previous build
		// below 126311. For example, a previous build of 126300 passes, and 126311 does not.
		if("true".equals(System.getProperty("isPPMFirstStart", "false")) && !(!(NmsUtil.isOPM || NmsUtil.isOPMEE) || NmsUtil.isOPMLiteEdition || NmsUtil.isMSPEdition) && isMigratedToVersion(126311L)) {
			UserUtil.getInstance().updateVisibleModulesForSuperAdmin();
		}
	}

	/**
	 * The raw data's day tables (STATSDATA...) dropped once older than the raw data's days of
	 * DatabaseMaintenance, by the periodic policy statsDataCleanUp.
	 */
	public void addRawDataRetention() {
		SummaryDataCleanup statsDataCleanUp = new SummaryDataCleanup();
		// The cleanup interval is in milliseconds, and dividing it by the milliseconds in a day
		// gives whole days, truncated. For example, 604800000 gives "7", and 36 hours gives "1".
		statsDataCleanUp.setUserProperty("DeleteAfter", String.valueOf(DataMgmtHandler.getInstance().getCleanupInterval(1) / (24 * 60 * 60 * 1000L)));
		((NmsPolicyAPI) NmsUtil.getAPI("NmsPolicyAPI")).addPolicy(statsDataCleanUp);
	}

	/**
	 * The self-monitoring polls of localhost (protocol SM_POLL, collected by SMProvider), added
	 * when not there.
	 */
	public void addSelfMonitoringPolls() {
		try {
			Properties smPolls = new Properties();
			smPolls.setProperty("protocol", "SM_POLL");
			// The polls are added only when no polled data with protocol SM_POLL exists, so
			// restarts do not add duplicates.
			if (((PollAPI) NmsUtil.getAPI("PollAPI")).getObjects("PolledData", smPolls).isEmpty()) {
				SelfMonitoringUtil.getInstance().addSMPolledData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when the first SUCCESS row's BUILD_NUMBER is below the given version: 126300
	 * against 126311 gives true, and 126311 gives false. A null data object, an unparsable number
	 * or any other exception gives false.
	 */
	private boolean isMigratedToVersion(long version) {

		try {

			DataObject doForBuildNumber = APIDBUtil.getInstance().getInstalledPatchDetailsDO("SUCCESS");
			if (doForBuildNumber == null) {
				return false;
			}
			Row installedPatchDetails = doForBuildNumber.getFirstRow("InstalledPatchDetails");
			int previousBuildNumber = Integer.parseInt(installedPatchDetails.get("BUILD_NUMBER").toString());

			if (previousBuildNumber >= version) {
				return false;
			} else {
				return true;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * The filter is given the tables this listener handles, with CommunicationKeys added only on
	 * server role 2. Calling this again reuses the same listener but subscribes it again.
	 */
	private void subscribeForAPIKeyListener() {
		try {
			if(listener == null) {
				listener = new OpManagerMessageListener();
			}
			OpManagerMessageFilter filter = new OpManagerMessageFilter();
			List tableList = null;
			if (NmsUtil.getServerRole() == 2) {
				tableList = Arrays.asList("ApiKey", "AaaAuthorizedRole", "User_TZone", "USERTOBUSINESSVIEWMAPPINGS", "AaaRole", "ITOMUserModules", "CommunicationKeys");
			} else {
				tableList = Arrays.asList("ApiKey", "AaaAuthorizedRole", "User_TZone", "USERTOBUSINESSVIEWMAPPINGS", "AaaRole", "ITOMUserModules");
			}
			filter.setTableList(tableList);
			Messenger.subscribe("DataModelTopic", listener, true, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The session listener subscribes on the data model topic with a filter limited to the
	 * AaaAccSession table.
	 */
	private void subscribeForAaaAccSessionListener() {
		try {
			if (sessionChangeListener == null) {
				sessionChangeListener = new ITOMSessionChangeListener();
			}
			OpManagerMessageFilter filter = new OpManagerMessageFilter();
			filter.setTableList(Collections.singletonList("AaaAccSession"));
			Messenger.subscribe("DataModelTopic", sessionChangeListener, true, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called only on RMM central; the password sync listener's filter is limited to the
	 * AaaPassword table.
	 */
	private void subscribeForPasswordSyncListener() {
		try {
			if (passwordSyncListener == null) {
				passwordSyncListener = new RMMPasswordSyncListener();
			}
			OpManagerMessageFilter filter = new OpManagerMessageFilter();
			filter.setTableList(Collections.singletonList("AaaPassword"));
			Messenger.subscribe("DataModelTopic", passwordSyncListener, true, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Acts only when conf/superuser.properties exists. After the password update, the API keys of
     * the admin user are regenerated. If the file has no superuser_pass, the keys are still
     * regenerated.
     */
    private void doOPMPrePopulateStartChanges() {

        File superUserPropsFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "superuser.properties");
        if (!superUserPropsFile.exists()) {
            return;
        }
        updateSuperUserPass(superUserPropsFile);
        regenerateAPIKey();
    }

    /**
     * Same as the pre-population step, but for conf/superuser_dbmig.properties, and without
     * regenerating the API keys.
     */
    private void doDBMigrationStartChanges() {
        File superUserDBMigPropsFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "superuser_dbmig.properties");
        if (!superUserDBMigPropsFile.exists()) {
            return;
        }
        updateSuperUserPass(superUserDBMigPropsFile);
    }

    /**
     * If superuser_pass is missing or empty, the method returns before the try, so the file is not
     * deleted. Otherwise the value is decrypted and written as PASSWORD, with the current time, to
     * the DBCredentialsAudit rows whose USERNAME is postgres. The file is then deleted even if
     * that failed, falling back to deleteOnExit when delete returns false.
     */
    private void updateSuperUserPass(File superUserPropsFile) {
        Properties superUserProps = new Properties();
        superUserProps = loadFile(superUserPropsFile);
        if (superUserProps.getProperty("superuser_pass") == null || superUserProps.getProperty("superuser_pass").isEmpty()) {
            return;
        }
        try {
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("DBCredentialsAudit");
            updateQuery.setUpdateColumn("PASSWORD", CryptoUtil.decrypt(superUserProps.getProperty("superuser_pass"), 2));
            updateQuery.setUpdateColumn("LAST_MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
            updateQuery.setCriteria(new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL));
            DataAccess.update(updateQuery);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!superUserPropsFile.delete()) {
                superUserPropsFile.deleteOnExit();
            }
        }
    }

    /**
     * Returns an empty Properties when the file is missing, and whatever was loaded before an
     * error if reading fails. The stream is always closed.
     */
    private Properties loadFile(File superUserPropsFile) {
        FileInputStream fis = null;
        Properties superUserProps = new Properties();
        try {
            if (!superUserPropsFile.exists()) {
                return superUserProps;
            }
            fis = new FileInputStream(superUserPropsFile);
            superUserProps.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(fis != null) fis.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return superUserProps;
    }

	/**
	 * Called only when isDataPrePopulationStart is set; marks the OPM module's
	 * DBPrepopulatedDetails row as prepopulated.
	 */
	private void updateOPMPrePopulatePropValue() {
		try {
			UpdateQueryImpl uq = new UpdateQueryImpl("DBPrepopulatedDetails");
			uq.setUpdateColumn("ISPREPOPULATED", "true");
			uq.setCriteria(new Criteria(new Column("DBPrepopulatedDetails", "MODULE_NAME"), "OPM", QueryConstants.EQUAL));
			DataAccess.update(uq);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the users named admin to their API keys. Each matching ApiKey row gets a new random
	 * key, lowercased and stored encrypted, with EXPIRESON set to -1 and CREATIONTIME set to now.
	 * The database is written only when at least one row changed, so no matching key means no
	 * update.
	 */
	private void regenerateAPIKey() {
		try {
			SelectQuery selQuery = new SelectQueryImpl(new Table("AaaUser"));
			selQuery.addJoin(new Join("AaaUser", "ApiKeyToUserMap", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
			selQuery.addJoin(new Join("ApiKeyToUserMap", "ApiKey", new String[]{"APIKEYID"}, new String[]{"APIKEYID"}, Join.INNER_JOIN));
			selQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "admin", QueryConstants.EQUAL));
			selQuery.addSelectColumn(new Column(null, "*"));
			DataObject userDO = DataAccess.get(selQuery);
			Iterator<Row> itr= userDO.getRows("ApiKey");
			boolean updateApiKey = false;
			while(itr.hasNext()) {
				Row apiKeyRow = itr.next();
				String newApiKey = ITOMSecurityUtil.getInstance().getSecureRandomKey().toLowerCase();
				apiKeyRow.set("APIKEY",new APIKeyGenerator().encryptAPIKey(newApiKey));
				apiKeyRow.set("EXPIRESON",Long.valueOf(-1L));
				apiKeyRow.set("CREATIONTIME",Long.valueOf(System.currentTimeMillis()));
				userDO.updateRow(apiKeyRow);
				updateApiKey = true;
			}
			if(updateApiKey) {
				DataAccess.update(userDO);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs only when the system property ppmErrFileExists is set, whatever its value. The patch
	 * rows are sorted by ID in descending order, and getRow takes the first of them. A PPMAudit
	 * row is added when that row's STATUS is not SUCCESS, ignoring case. Any failure is only
	 * logged.
	 */
	private void ppmErrFileHandling() {
		if (System.getProperty("ppmErrFileExists") == null) {
			StartupLogUtil.getInstance().log("Skipping ppmErrFileHandling()");
			return;
		}
		try {

			SelectQuery selectQuery = new SelectQueryImpl(new Table("InstalledPatchDetails"));
			selectQuery.addSelectColumn(new Column("InstalledPatchDetails", "*"));
			selectQuery.addSortColumn(new SortColumn("InstalledPatchDetails", "ID", false));

			DataObject dObject = DataAccess.get(selectQuery);

			if (!dObject.isEmpty()) {
				Row row = dObject.getRow("InstalledPatchDetails");

				// The casts expect Long values in these columns; a null or another type throws and
				// ends in the catch below.
				long buildId = (Long) row.get("ID");
				long prevBuildNumber = (Long) row.get("BUILD_NUMBER");
				long prevPPMBuildNumber = (Long) row.get("PPM_BUILD_NUMBER");
				String serverMode = (String) row.get("SERVERMODE");
				String status = (String) row.get("STATUS");
				Object appliedTime = row.get("APPLIED_DATE");

				StartupLogUtil.getInstance().log("ppmErrFileHandling() :: Status of previous upgrade from build :" + prevBuildNumber + " to build :" + prevPPMBuildNumber + " in the " + serverMode
						+ " applied at " + appliedTime + " server with buildId :" + buildId + " is :" + status);

				if(!"SUCCESS".equalsIgnoreCase(status)) {

					String prevUpgradeDetails = "[" + prevBuildNumber + "] to [" + prevPPMBuildNumber + "] applied at " + appliedTime;
					String ppmErrFileAuditMsg = "Previous upgrade - " + prevUpgradeDetails + " was failed and setup was not reverted properly. ppm.err file has been created. Verify the upgrade logs";

					DataObject dataObj = DataAccess.constructDataObject();
					Row ppmAuditRow = new Row("PPMAudit");

					ppmAuditRow.set("PATCH_ID", Long.valueOf(buildId));
					ppmAuditRow.set("MESSAGE", ppmErrFileAuditMsg);
					ppmAuditRow.set("IDENTIFIER", null);
					ppmAuditRow.set("TIME", new Timestamp(System.currentTimeMillis()));

					dataObj.addRow(ppmAuditRow);
					DataAccess.add(dataObj);
				}
			}
			else {
				StartupLogUtil.getInstance().log("ppmErrFileHandling() :: No entries found in InstalledPatchDetails table. Hence, ppmErrFileHandling() skipped..");
			}
		}

		catch (Exception e) {
			StartupLogUtil.getInstance().log("Unable to update PPM.err details in PPMAudit table");
		}
	}


	/**
	 * Deletes the old page, then rebuilds it from the template, joining lines with \n and
	 * replacing four placeholders with localized strings; the title and the page heading get the
	 * same string. The template is read in the platform charset and written as UTF-8. A failure
	 * leaves the page missing or partly written.
	 */
	private void generateRMMRedirectHtml() {

		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			File rmmRedirectHtmlFile = new File(FileConstants.RMM_REDIRECT_HTML_FILE);
			if (rmmRedirectHtmlFile.exists()) {
				rmmRedirectHtmlFile.delete();
			}
			reader = new BufferedReader(new FileReader(FileConstants.RMM_REDIRECT_TEMPLATE_HTML_FILE));
			writer = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(FileConstants.RMM_REDIRECT_HTML_FILE),StandardCharsets.UTF_8));

			StringBuffer stringBuffer = new StringBuffer("");
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuffer.append(line).append("\n");
			}
			String htmlContent = stringBuffer.toString();
			htmlContent = htmlContent.replace("%title%",NmsUtil.GetString("webclient.rmm.direct.restriction"));
			htmlContent = htmlContent.replace("%PageHeading%", NmsUtil.GetString("webclient.rmm.direct.restriction"));
			htmlContent = htmlContent.replace("%SolutionHeading%",NmsUtil.GetString("SolutionHeading"));
			htmlContent = htmlContent.replace("%SolutionDetails%",NmsUtil.GetString("webclient.rmm.direct.connection.solution"));
			writer.write(htmlContent);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Reads the static flag, which is false until onMessage first runs in this JVM.
	 */
	public static boolean isServerStartedCompletely(){
		return isServerStartedCompletely;
	}

	/**
	 * Called only on a PPM first start. The whole properties object goes to METrack as one string
	 * under VSS_Backup_Details, for example {a=1}. Once the file has been opened, the finally
	 * block deletes it on every path, including the early return for an empty file and a failed
	 * push.
	 */
	private void updateVSSMETrackData() {

		File vssPropsFile = new File(PureUtils.rootDir+File.separator+"conf"+File.separator+"vssBackup.properties");

		if(!vssPropsFile.exists()) {
			StartupLogUtil.getInstance().log("OpManagerService.updateVSSMETrackData() :: "+vssPropsFile.getAbsolutePath()+" does not exist. Hence returning.");
			return;
		}

		try(FileInputStream fis = new FileInputStream(vssPropsFile)){
			Properties vssProps = new Properties();
			StartupLogUtil.getInstance().log("OpManagerService.updateVSSMETrackData() :: Going to load file "+ vssPropsFile.getAbsolutePath());
			vssProps.load(fis);
			if(vssProps.isEmpty()) {
				StartupLogUtil.getInstance().log("OpManagerService.updateVSSMETrackData() :: vssBackup.properties is empty. Hence returning.");
				return;
			}
			Properties trackerProps = new Properties();
			trackerProps.put("VSS_Backup_Details", vssProps.toString());

			StartupLogUtil.getInstance().log("OpManagerService.updateVSSMETrackData() :: Going to push data to METrack");
			String result = METrack.updateRecord(trackerProps, "input_OPMUpgradeData", null);
			StartupLogUtil.getInstance().log("OpManagerService.updateVSSMETrackData() :: METrack data push :: "+result);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				Files.deleteIfExists(vssPropsFile.toPath());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
