/*
 * Runs as a persistence preprocessor at server startup: it refreshes database parameters,
 * optionally creates the schema, then sets up the failover state before the rest of persistence
 * starts. initialize drives the work; opmInit installs trust, sets the web port and locale, resets
 * stuck ServerStatus rows, and then decides whether this instance acts as primary or standby. A
 * standby may stop the recorded primary and take over, or register with the primary and go through
 * doFailOver. The static fields hold protocol, port and failover flags that opmInit reads and
 * updates, and it copies their final values into NmsUtil for later startup code.
 */
package com.adventnet.me.opmanager.server.mfw;

import HTTPClient.HTTPConnection;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.certificate.OPMTrustManager;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.mfw.ServerFailureException;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.admin.BEServerData;
import com.adventnet.nms.admin.BackUpConf;
import com.adventnet.nms.startnms.BeginSmallProcess;
import com.adventnet.nms.startnms.InitializeServer;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.FrameworkAPI;
import com.adventnet.nms.util.InternalUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.PersistencePreprocessor;
import com.adventnet.start.checks.StartupCheckHandler;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.calvodex.opmanager.server.util.OpManagerFailoverUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jdbc.CreateSchema;
import jdbc.RestoreBackup;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OpmPreprocessor implements PersistencePreprocessor
{

    private static final Logger OUT = Logger.getLogger(OpmPreprocessor.class.getName());
	/**
	 * When this file exists, opmInit skips the takeover branch in which a non-primary instance
	 * syncs backup files and stops the recorded PRIMARY server.
	 */
	private static File primaryConfFile = new File(PureUtils.rootDir+"conf"+ File.separator + "OpManager" + File.separator + "primaryserver.properties");

	/**
	 * Only read in opmInit: with proto TCP the recorded BE port is be_port, otherwise -1; neither
	 * field is assigned in this class, so the recorded port is 0.
	 */
	private static String proto = "TCP";
	private static int be_port = 0;
	private static boolean isHttpsEnabled=false;
	/**
	 * Starts true, so opmInit first sets NMS_BE_FAILOVER to true; the FailOver addon license check
	 * then replaces it, and the result gates the standby registration and failover block and is
	 * copied to NmsUtil.failOver.
	 */
	private static boolean failOver = true;
	private static boolean primaryRole =true;
	/**
	 * Set true only when the shutdown request to the peer returns a line or times out on read;
	 * reset to false on each opmInit run before that branch, and published to NmsUtil at the end.
	 */
	private static boolean standByStartupNotify=false;
	/**
	 * Replaced by an empty Properties on each opmInit run, and filled from the PRIMARY row only in
	 * the takeover branch.
	 */
	public static Properties standByServerDetails=null;
	
    /**
     * Database params are refreshed and read before schema creation and opmInit, both of which use
     * the database; a failure to parse them is only logged, and startup continues.
     */
    public void initialize (boolean coldStart) throws PersistenceException 
    {
		PureServerUtils.useJDBC=true;
        try
		{
			File dbconf = new File(FileConstants.DBPARAMS_CONF);
			DBParamsParser.getInstance(dbconf).refreshDBParams(dbconf);
		}
		catch(IOException e)
		{
			OUT.log( Level.INFO,"Exception occured while parsing database_params.conf",e);
		}
		PureServerUtils.getDatabaseParams();
        // Setting the system property skipOpmPreProcessor to true skips the hold-on flag, the DB
        // memory check and opmInit, but not schema creation.
        String skip =System.getProperty("skipOpmPreProcessor");

        try
        {
            if (!"true".equals(skip))
            {
                // Exceptions from these checks are printed and ignored here.
                StartupHandlerUtil.getInstance().setHoldOn(true);
                StartupCheckHandler.getInstance().doDBMemoryCheck();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        //Create schema
        if(!Boolean.getBoolean("isPPM"))
        {
            // Boolean.getBoolean reads the system property isPPM, so schema creation runs unless
            // that property is true, in any case.
            invokeCreateSchema();
        }

        //Initialize OpManager
        if(!"true".equals(skip))
        {
            opmInit();
        }
    }
    /**
     * Passes NMS_HOME and the root directory to CreateSchema.init and closes its connections
     * afterwards; any failure is printed and logged, and startup continues.
     */
    private void invokeCreateSchema()
    {
        CreateSchema cschema= new jdbc.CreateSchema();
        try
        {
            cschema.init(new String[] {"NMS_HOME", PureUtils.rootDir});
            cschema.closeAllConnections();
            OUT.log( Level.INFO,"Opm schema loaded successuully");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            OUT.log( Level.INFO,"Error while loading Opm schema");
        }

    }
    /**
     * All steps run inside one try, so an exception skips the NmsUtil assignments and the clearing
     * of OPMINIT_BEFOS_CHECKS_PROCESSING at the end; the explicit System.exit calls end the
     * process when failover is unsupported or fails.
     */
    private void opmInit()
	{
		try
		{
			// Installs the trust manager before any HTTPS request, such as the later shutdown
			// request sent to the peer server.
			setOPMTrustManager();
			// Marks that the BE failover checks are in progress; it is cleared at the end of a run
			// that finishes without an exception.
			System.setProperty("OPMINIT_BEFOS_CHECKS_PROCESSING", "true");
			try
			{
				PureServerUtils.getDatabaseParams();
				// Example: a database name of PostgreSQL becomes postgresql and is then shortened
				// to postgres; other names are only lowercased.
				System.setProperty("DBType",PureServerUtils.getDatabaseName().toLowerCase());
				if("postgresql".equals(System.getProperty("DBType")))
				{
					System.setProperty("DBType","postgres");
				}
				// If reading server.xml throws, the inner catch leaves webserver.port unset by
				// this code, and the later setFailoverPortProtocol call is skipped unless the
				// property was already set.
				System.setProperty("webserver.port",String.valueOf(getWebServerPort()));

				boolean isSSL = NmsUtil.isHttpsEnabled();
				if(isSSL)
				{
					isHttpsEnabled = true;
				}

			}
			catch(Exception ee) { ee.printStackTrace(); }

			// failOver still holds its initial true, or a previous run's value, so this setting is
			// provisional until the license check below.
			if(failOver)
			{
				InternalUtil.setInternalProperty("NMS_BE_FAILOVER","true");
			}
			else
			{
				InternalUtil.setInternalProperty("NMS_BE_FAILOVER","false");
			}

			NmsUtil.readServerParams();
			String s1 ="";
			// COUNTRY and LANGUAGE from the server params override the NmsUtil values; only the
			// language en also changes the JVM default locale, to US.
			if((s1 = NmsUtil.getParameter("COUNTRY")) != null)
			{
				NmsUtil.country = s1;
			}
			if ((s1 = NmsUtil.getParameter("LANGUAGE")) != null) 
			{
				NmsUtil.language = s1;
				if (s1.equalsIgnoreCase("en")) 
				{
					Locale.setDefault(Locale.US);
				}
			}
			FrameworkAPI.initializeResourceBundle();
			FrameworkAPI.init();
			setServerParams();
                        //Resets ServerStatus entries left at status 6 when ppm.err exists
                        ppmErrFileHandling();
			BEFailOverManager.getInstance().removeStaleBeFailoverEntry();
			boolean isMickeyFos = ITOMFosUtil.getInstance().isMickeyFosEnabled();
			OUT.log( Level.INFO,"ITOMFosUtil.isMickeyFosEnabled  :: "+isMickeyFos);
                        boolean isRemotePoller= NmsUtil.isRemotePoller;
                        OUT.log( Level.INFO,"OpmPreProcessor :: NmsUtil.isRemotePoller :: "+NmsUtil.isRemotePoller);
			// Only an instance that is neither a remote poller nor isMickeyFosEnabled cleans up
			// its server rows, and it copies the license from the primary when replication is on,
			// before the license check below.
			if(!isRemotePoller && !isMickeyFos)
			{
				OUT.log( Level.INFO,"OpmPreProcessor :: Before FailOverUtil.checkAndRemoveServerFromDB()");
				FailOverUtil.checkAndRemoveServerFromDB(); 
				if(FailOverUtil.getReplicationStatus())
				{
					OUT.log( Level.INFO,"OpmPreProcessor :: Before FailOverUtil.copyLicenseFromPrimary()");
					FailOverUtil.copyLicenseFromPrimary();
				}
			}
			try
			{
				// The FailOver addon license sets the real failOver value; if the check throws,
				// the earlier value is kept, which is true on the first run.
				failOver = LicenseUtil.getInstance().isAddonEnabled("FailOver");
				OUT.log( Level.INFO,"OpmPreProcessor :: FailOver isAddonEnabled :: "+failOver);
				if(!failOver)
				{
					InternalUtil.setInternalProperty("NMS_BE_FAILOVER","false");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			BEServerData data = new BEServerData();
			String address = getLocalHostName();
			OUT.log( Level.INFO,"OpmPreProcessor :: Before isPrimaryRole()");
			// Instances that are isMickeyFosEnabled or remote pollers always count as primary; all
			// others ask BEFailOverManager.
			boolean primaryRole = ((isMickeyFos == true) ? true : ((NmsUtil.isRemotePoller == true) ? true : BEFailOverManager.getInstance().isPrimaryRole()));
			if(BEFailOverManager.getInstance().getDbOccupiedInstance() != null){ 
				// Stop startup when the database is already used by another instance.
				new ServerFailureHandlerImpl().handle(new ServerFailureException(19000, "Database is in use by another instance.", new SQLException("Database is in use by another instance.")));
			}
			// Stays empty unless a standby fetches the NMS_BE_FAILOVER setting from the primary
			// host; only the value false ends the process.
			String bfo="";
			standByServerDetails = new Properties();
			standByStartupNotify = false;
			// Takeover branch: a non-primary, non-remote-poller instance in the failover mode
			// without primaryserver.properties syncs the conf files, asks the recorded PRIMARY
			// server to shut down, and becomes primary itself.
			if(!isMickeyFos && BEFailOverManager.getInstance().isOpmFos())
			{
				if(!isRemotePoller)
				{
					if(!primaryConfFile.exists())
					{
						if(!primaryRole)
						{
							try
							{
								data.setBackUpDirsFiles(BEFailOverManager.getInstance().getBackupDirFiles());
								BackUpConf backup = new BackUpConf(data);
								backup.syncFiles();
								OUT.log( Level.INFO," The conf files are successfully downloaded from the standbyserver..");

								//we check whether standby server was running or not. If it was running then we stop it.
								standByServerDetails = FailOverUtil.getPrimaryServerDetailsFromDB("PRIMARY");
								// Sends operation=shutdownprocess by POST to the PRIMARY host's
								// web port, over HTTPS when its WEBPROTOCOL is https in any case.
								String[] params = { "operation=shutdownprocess" };
								String stopProcessResult = null;
								String host = standByServerDetails.getProperty("HOSTNAME");
								String port = standByServerDetails.getProperty("WEBSERVER_PORT");
								String webProtocol = standByServerDetails.getProperty("WEBPROTOCOL");
								boolean ishttpsEnabled = false;
								if(webProtocol.equalsIgnoreCase("https"))
								{
									ishttpsEnabled = true;
								}
								BufferedReader in = null;
								try
								{
									in = new BufferedReader(new InputStreamReader(BEFailOverManager.getInstance().sendRequestToRemoteWebServer(host, port, params, "POST", ishttpsEnabled)));
									stopProcessResult = in.readLine();
									OUT.log( Level.INFO," The standby server is stopped. stopProcessResult is "+stopProcessResult);
									standByStartupNotify = true;
								}
								catch (Exception e)
								{
									e.printStackTrace();
									String msg = e.getMessage();
									// A read timeout is treated like a successful stop and also
									// sets standByStartupNotify; other failures leave it false.
									if(msg != null && msg.indexOf("Read timed out") != -1)
									{
										standByStartupNotify = true;
									}
								}
								finally
								{
									if(in != null)
									{
										in.close();
									}
								}

								//this server takes the primary role; the existing PRIMARY entry is changed to STANDBY.
								primaryRole = true;
								// Demotes the existing PRIMARY row in BEFailOver to STANDBY, with
								// column names taken from RelationalUtil aliases; a failure
								// anywhere in this block is only printed, and primaryRole keeps
								// whatever value it had reached.
								String updateString = "update BEFailOver set  " + RelationalUtil.getAlias("SERVERROLE") + " = 'STANDBY' where " + RelationalUtil.getAlias("SERVERROLE") + " = 'PRIMARY'";
								NmsUtil.relapi.query(updateString, true);
							}
							catch(Exception ex)
							{
								try
								{
									ex.printStackTrace();
								}
								catch(Exception printEx)
								{
									printEx.printStackTrace();
								}
							}
						}
					}
				}
			}
			if((isMickeyFos == false) && (isRemotePoller == false))
			{
				if(primaryRole == false)
				{
					try
					{
						bfo = BEFailOverManager.getInstance().getNMSBEFailOverFromPrimaryHost();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			if((isMickeyFos == false) && (isRemotePoller == false))
			{
				// A standby whose primary reports false exits with status 0; an empty bfo, left by
				// a failed lookup, lets startup continue.
				if((primaryRole == false) && ("false".equalsIgnoreCase(bfo)))
				{
					OUT.log( Level.INFO,NmsUtil.GetString("nms.failover.license.notsupported"));
					System.exit(0);
				}
			}
			
			String serverPort = System.getProperty("webserver.port");
			if(serverPort != null){
				try
				{
					setFailoverPortProtocol(data);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			OUT.log( Level.INFO,"primaryRole 123 : "+primaryRole);
			if((isMickeyFos == false) && (isRemotePoller == false))
			{
				if(primaryRole == true)
				{
					// Example: with proto TCP and be_port 0, the primary records port 0; any other
					// proto records -1.
					int port = ( proto.equalsIgnoreCase("TCP") ? be_port : -1);
					OUT.log( Level.INFO,"primaryRole Port Starts : "+port);
					int rmiPort = NmsUtil.getRegistryPort();
					address = null;
					address = getLocalHostName();
					data.setHostAddress(address);
					data.setBePort(port);
					data.setRmiRegPort(rmiPort);
					// A primary records its host, BE port and RMI registry port before the
					// failover block runs.
					BEFailOverManager.getInstance().makeDBEntryForPrimary(data);
				}
			}
			// Runs only when failover is licensed: a standby registers with the primary and calls
			// doFailOver, and when that returns true it makes itself primary; a primary only looks
			// up its host name again.
			if((isMickeyFos == false) && (failOver == true))
			{
				int port = ( proto.equalsIgnoreCase("TCP") ? be_port : -1);
				int rmiPort = NmsUtil.getRegistryPort();
				if(isRemotePoller == false)
				{
					if(primaryRole == false)
					{
						StartupCheckHandler.getInstance().doPreStandbyStartupCheck();
						Properties standbyProps = new Properties();
						String standbyHost = null;
						standbyHost = getLocalHostName();
						standbyProps.setProperty("HOSTNAME", standbyHost);
						s1 = System.getProperty("webserver.port");
						HashMap webServerPortDetails = NmsUtil.getWebServerPortDetails();
						// Registration prefers HTTPS_PORT when both ports are present, while
						// setFailoverPortProtocol prefers HTTP_PORT; with an empty map,
						// WEBSERVER_PORT and WEBPROTOCOL are left out.
						if(!webServerPortDetails.isEmpty())
						{
							if(webServerPortDetails.containsKey("HTTPS_PORT"))
							{
								standbyProps.setProperty("WEBSERVER_PORT", String.valueOf(webServerPortDetails.get("HTTPS_PORT")) );
								standbyProps.setProperty("WEBPROTOCOL", "https");
							}
							else if(webServerPortDetails.containsKey("HTTP_PORT"))
							{
								standbyProps.setProperty("WEBSERVER_PORT", String.valueOf(webServerPortDetails.get("HTTP_PORT")) );
								standbyProps.setProperty("WEBPROTOCOL", "http");
							}
						}
						standbyProps.setProperty("NMSBEPORT", Integer.toString(port));
						BEFailOverManager.getInstance().registerToPrimaryServer(standbyProps);
						OUT.log( Level.INFO,"Registered with primary Successfully !!!!!!");
					}
				}
				if((isRemotePoller == false) && (primaryRole == false))
				{
					data.setBePort(port);
					data.setRmiRegPort(rmiPort);
					data.setHostAddress(getLocalHostName());
					setFailoverPortProtocol(data);
					java.util.Properties prop = NmsUtil.loadInterfacesList();
					String serverRoleImplName = prop.getProperty("serverRole","");
					// STANDBY status is sent to central only when the serverRole implementation in
					// the interfaces list is the InitializeProbe class.
					if(serverRoleImplName.equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe"))
					{
                        OpManagerFailoverUtil.sendStandbyStatusToCentral("STANDBY", data, null);
					}
                    // Both process conf files join the failover process set before doFailOver is
                    // called.
                    BeginSmallProcess.failoverProcessSet.add("NmsProcessesBE.conf");
                    BeginSmallProcess.failoverProcessSet.add("NmsProcessesFE.conf");
					// A false result ends the process with status 5; on true, the port, RMI port
					// and web details are set again before makePrimary.
					if(BEFailOverManager.getInstance().doFailOver(data))
					{
						data.setBePort(port);
						data.setRmiRegPort(rmiPort);
						setFailoverPortProtocol(data);
						BEFailOverManager.getInstance().makePrimary(data);
					}
					else
					{
						OUT.log( Level.INFO, NmsUtil.GetString("Problem in doing failover from StandBy mode."));
						OUT.log( Level.INFO,NmsUtil.GetString("Please report to opmanager-support@adventnet.com for more details"));
						System.exit(5);
					}
					try
					{
						Thread.sleep(1000); 
					}
					catch (InterruptedException ie)
					{
						ie.printStackTrace();
					}
					OUT.log( Level.INFO,NmsUtil.GetString("The new primary server is ")+data.getHostAddress());
				}
				else
				{
					address = null;
					address = getLocalHostName();
				}
			}
			// The server role is set unless a backup restore is in progress or the system property
			// fos.install.process is true.
			if(RestoreBackup.restoreInProgress == false && !"true".equals(System.getProperty("fos.install.process")))
			{
				OpManagerFailoverUtil.setServerRole();
			}
			// These results become visible to later startup code only when no exception escaped
			// the steps above.
			NmsUtil.schemaLoaded = true;
			NmsUtil.failOver =failOver;
			NmsUtil.standByStartupNotify =standByStartupNotify;
			NmsUtil.primaryRole = primaryRole;		
			System.clearProperty("OPMINIT_BEFOS_CHECKS_PROCESSING");
        } 
	catch(Exception ex)
		{
					ex.printStackTrace();
        	OUT.log( Level.INFO,"Error while initializing Opm ");

        }
    }

	/**
	 * Copies the web port and protocol into data, preferring HTTP_PORT over HTTPS_PORT; for
	 * example, {HTTPS_PORT=8443} gives 8443 and https. An empty map leaves data unchanged, and a
	 * non-numeric port throws NumberFormatException.
	 */
	private void setFailoverPortProtocol(BEServerData data){
		HashMap webServerPortDetails = NmsUtil.getWebServerPortDetails();
		if(!webServerPortDetails.isEmpty())
		{
			if(webServerPortDetails.containsKey("HTTP_PORT"))
			{
				data.setWebServerPort( Integer.parseInt(String.valueOf(webServerPortDetails.get("HTTP_PORT"))) );
				data.setWebProtocol("http");
			}
			else if(webServerPortDetails.containsKey("HTTPS_PORT"))
			{
				data.setWebServerPort( Integer.parseInt(String.valueOf(webServerPortDetails.get("HTTPS_PORT"))) );
				data.setWebProtocol("https");
			}
		}
	}
    /**
     * Sets the server params through InitializeServer first, then loads the relational meta info.
     */
    private void setServerParams() throws Exception
    {
        com.adventnet.nms.startnms.InitializeServer.setServerParams();
        RelationalUtil.initMetaInfo();
    }
	private static String getLocalHostName()
	{
		String hostName = FailOverUtil.getLocalHostName();
		if( LicenseUtil.getInstance().isAddonEnabled("FailOver") && (hostName.equalsIgnoreCase("localhost") || hostName.equals("127.0.0.1")) )
		{
			JFrame dummyFrame = null;
			try{
				dummyFrame = new JFrame();
			}
			catch(Exception e){}
			if(dummyFrame != null)
			{
				JOptionPane.showMessageDialog(null, NmsUtil.GetString("Unable to get the hostname so failover won't happen properly. Please check and update the hostname."), "Information ", JOptionPane.INFORMATION_MESSAGE);
				dummyFrame = null;
			}
			else
			{
				OUT.log( Level.INFO," ******************************************************************** ");
				OUT.log( Level.INFO,NmsUtil.GetString("Unable to get the hostname so failover won't happen properly. Please check and update the hostname."));
				OUT.log( Level.INFO," ******************************************************************** ");
			}
		}
		return hostName;
	}
	
    /**
     * Returns the port attribute of the first Connector element in server.home/conf/server.xml, or
     * 80 when there is no Connector; for example, port="8060" gives 8060. A missing file throws
     * FileNotFoundException, a parse error prints a console hint and rethrows, and an absent or
     * non-numeric port throws NumberFormatException.
     */
    public int getWebServerPort() throws Exception
    {
        int webServerPort = 80;
        String fileNameWithAbsolutePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "server.xml";
        File serverxml = new File(fileNameWithAbsolutePath);
        if (!serverxml.exists())
        {
            throw new FileNotFoundException("Specified File Not Found :: [" + fileNameWithAbsolutePath + "]");
        }
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Factory features apply only to builders created afterwards, so both are set before
        // newDocumentBuilder.
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

        Document doc;
        try
        {
            doc = docBuilder.parse(serverxml);
        }
        catch (Exception e)
        {
            ConsoleOut.print(serverxml.getName() + " might be corrupted. Kindly move [conf/" + serverxml.getName() + ".backup] as [conf/server.xml] and start the server again.");
            throw e;
        }
        
        Element root = doc.getDocumentElement();
        NodeList connList = root.getElementsByTagName("Connector");
        int length = connList.getLength();
        if (length > 0)
        {
            Element connectorEl = (Element) connList.item(0);
            String portStr = connectorEl.getAttribute("port");
            webServerPort = Integer.parseInt(portStr);
        }
        return webServerPort;
	}
	/**
	 * Fills the truststore with CA certificates first, then builds an SSL context that uses only
	 * OPMTrustManager and installs its socket factory as the default for both HttpsURLConnection
	 * and HTTPConnection; if the context cannot be built, the error is printed and the defaults
	 * stay as they were.
	 */
	public void setOPMTrustManager(){
		OPMCertificateManager.getInstance().populateTruststoreWithCACerts();
		try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
			TrustManager[] tmArray= new TrustManager[] {OPMTrustManager.getInstance()};
            sslContext.init(null, tmArray, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			HTTPConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
    }
    /**
     * This and the following lifecycle callbacks are empty; all of the work happens in initialize.
     */
    @Override
    public void postMetaDataFetch() throws PersistenceException
    {
    }

    @Override
    public void postPersonalityFetch() throws PersistenceException
    {
    }

    @Override
    public void postReady() throws PersistenceException
    {
    }

    @Override
    public void preMetaDataFetch() throws PersistenceException
    {
    }

    @Override
    public void prePersonalityFetch() throws PersistenceException
    {
    }

    @Override
    public void preReady() throws PersistenceException
    {
    }

    @Override
    public void initialize() throws PersistenceException
    {
        // The no-argument entry point calls initialize with coldStart true.
        initialize(true);
    }

    /**
     * Acts only when ppm.err exists in the patch directory. It first resets this host's
     * ServerStatus row from status 6 to 3; if no such row exists but any row has status 6, the
     * status of every row is set to 3. Either path sets the ppmErrFileExists system property, the
     * second only when rows changed, and errors are logged without stopping startup.
     */
    private void ppmErrFileHandling() {
        File ppmErrFile = new File(FileConstants.PATCH_DIR + "ppm.err");
        OUT.info("OPMPreProcessor.ppmErrFileHandling() :: ppm.err file exists ? " + ppmErrFile.exists());
        if (ppmErrFile.exists()) {
            String serverName = "localhost";
            try {
                // Falls back to localhost when the local host name cannot be resolved.
                serverName = InetAddress.getLocalHost().getHostName();
            } catch (Exception exp) {
                //Exception ignored
            }
            OUT.info("OPMPreProcessor.ppmErrFileHandling() :: serverName :: " + serverName);
            ResultSet ssRs = null;
            ResultSet ssAllRs = null;
            try {
                try (Connection con = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ssPs = con.prepareStatement("SELECT SERVERNAME FROM ServerStatus WHERE STATUS=? AND SERVERNAME=?");
                    PreparedStatement updateSsps = con.prepareStatement("UPDATE ServerStatus set STATUS=? WHERE SERVERNAME=?");
                    PreparedStatement ssAllPs = con.prepareStatement("SELECT SERVERNAME FROM ServerStatus WHERE STATUS=?");
                        PreparedStatement updateSsPsAll = con.prepareStatement("UPDATE ServerStatus set STATUS=?")) {
                    ssPs.setLong(1, 6);
                    ssPs.setString(2, serverName);

                    ssRs = ssPs.executeQuery();
                    if (ssRs.next()) {
                        updateSsps.setLong(1, 3);
                        updateSsps.setString(2, serverName);
                        updateSsps.executeUpdate();
                        System.setProperty("ppmErrFileExists", "true");
                        OUT.info("OPMPreProcessor.ppmErrFileHandling() :: PPM.err file exists hence updated ServerStatus [" + serverName + "] value to [" + 3 + "] so the product can start.");
                    } else {
                        ssAllPs.setLong(1, 6);

                        ssAllRs = ssAllPs.executeQuery();
                        if (ssAllRs.next()) {
                            updateSsPsAll.setLong(1, 3);
                            // This update has no WHERE clause, so every row, of any server and
                            // status, becomes 3.
                            int updateAll = updateSsPsAll.executeUpdate();
                            OUT.info("OPMPreProcessor.ppmErrFileHandling() ::Retry update :: updatedRow :: " + updateAll);
                            if (updateAll > 0) {
                                System.setProperty("ppmErrFileExists", "true");
                                OUT.info("OPMPreProcessor.ppmErrFileHandling() :: PPM.err file exists hence updated all ServerStatus value to [" + 3 + "] so the product can start.");
                            }
                        } else {
                            OUT.info("OPMPreProcessor.ppmErrFileHandling() :: No ServerStatus entries with status [" + 6 + "]");
                        }
                    }
                }
                } catch (Exception e) {
                e.printStackTrace();
                OUT.log(Level.SEVERE, "OPMPreProcessor.ppmErrFileHandling() :: Error occurred ", e);
            } finally {
                // The result sets are closed here because they are not among the resources of the
                // try-with-resources, which holds only the connection and statements.
                try {
                    if (ssRs != null) {
                        ssRs.close();
                    }
                    if (ssAllRs != null) {
                        ssAllRs.close();
                    }
                } catch (Exception e) {
                    OUT.log(Level.SEVERE, "OPMPreProcessor.ppmErrFileHandling() :: Close resource Error occurred ", e);
                }
            }
        }
    }
}
