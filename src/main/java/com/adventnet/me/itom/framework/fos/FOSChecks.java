/*
 * Hooks failover setup into the module start/stop lifecycle. initialize routes a missing or empty
 * replication script or failover conf to the corruption handler, syncs the conf with its template
 * when a database flag asks for it, and restarts the service if a virtual IP, port, protocol or
 * license change was handled. postStartProcess starts a 30-second watcher that stops once this
 * node is serving; if this node is standby and the peer is alive, the watcher instead marks
 * standby mode, starts Tomcat, starts a ten-minute license watcher and tells the peer. itomFosUtil
 * is only set in initialize, so initialize must run before the other lifecycle methods and timers.
 * stopProcess tells the peer this node is going down and runs the update handlers again.
 */
package com.adventnet.me.itom.framework.fos;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.modulestartup.ModuleStartStopProcessor;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.start.checks.FileCorruptionHandler;
import com.adventnet.start.checks.StartupCheckHandler;
import com.adventnet.start.opm.StartupHandlerUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FOSChecks implements ModuleStartStopProcessor
{
    private static final Logger LOGGER = Logger.getLogger(FOSChecks.class.getName());
    private static LogUser fosLogger = LogMgr.getLogUser("FOSLOGS");
    /**
     * Created in postStartProcess; the watcher task cancels it through this field once it reaches
     * a final state or throws.
     */
    private Timer fosStartupWatcher = null;
	/**
	 * Created by invokeLicenseWatcher, which the startup watcher calls when this node enters
	 * standby with a live peer.
	 */
	private Timer licenseUpdateWatcher = null;

    public static boolean isMaintenanceModeActive = false;

    private ITOMFosUtil itomFosUtil;

    @Override
    public void initialize() throws Exception
    {
    	// Runs first, so a missing or empty conf file reaches the corruption handler before
    	// syncFosConf loads it.
    	isFOSFilesCorrupted();
        // Rewrites the conf only when this node's role-specific flag in FOSParams is "true"; see
        // isUpdateConf.
        syncFosConf();
        itomFosUtil = ITOMFosUtil.getInstance();
        LOGGER.log(Level.INFO, "FOSChecks.initialize() invoked.");
        StartupHandlerUtil shUtil = StartupHandlerUtil.getInstance();

		// Exits only when all three hold: startup checks are off, this node is not the primary,
		// and the database returns a non-null FOS_LICENSE_DISABLED value.
		if (!shUtil.isChecksEnabled() && !shUtil.isPrimaryServer() && itomFosUtil.getFosParamsValueFromDB(FOSConstants.FOSParams.FOS_LICENSE_DISABLED) != null)
		{
			ConsoleOut.println("StartupChecks not enabled. License without Failover component applied in primary. Hence shutting down secondary service.");
			System.exit(0);
		}
		// Each handler is called on its own line, so all three run even when an earlier one
		// already returned true; the OR below then leads to a single restart call.
		boolean isVirtualIpUpdated = itomFosUtil.isVirtualIpUpdateHandled();
		boolean isPortProtocolUpdated = itomFosUtil.isPortProtocolUpdateHandled();
        boolean isLicenseUpdated = itomFosUtil.handleLicenseUpdate();
        fosLogger.log("FOSChecks.initialize() :: isVirtualIpUpdated :: "+isVirtualIpUpdated,3);
        fosLogger.log("FOSChecks.initialize() :: isPortProtocolUpdated :: "+isPortProtocolUpdated,3);
        fosLogger.log("FOSChecks.initialize() :: isLicenseUpdated :: "+isLicenseUpdated,3);
        if (isVirtualIpUpdated || isPortProtocolUpdated || isLicenseUpdated)
        {
            ConsoleOut.println("Virtual IP / Port /Protocol / License has been updated hence restarting for the change to take affect.");
            ShutDownServer.restartService();
        }
    }

    @Override
    public void postStartProcess() throws Exception
    {
        LOGGER.log(Level.INFO,"FOSChecks.post    :: StartProcess() invoked.");
        StartupCheckHandler.getInstance().doMickeyFosStartupCheck();
        // In maintenance mode no watcher is scheduled and standby install handling is skipped.
        if (!StartupHandlerUtil.getInstance().isMaintenanceModeActive())
        {
            fosStartupWatcher = new Timer();
            // First run after 10 s, then every 30 s until the task cancels the timer.
            fosStartupWatcher.scheduleAtFixedRate(new FOSStartupWatcher(), 10000L, (30 * 1000L));

            itomFosUtil.doEEStandbyInstallHandling();
        }
    }

    @Override
    public void preStartProcess() throws Exception
    {
        LOGGER.log(Level.INFO,"FOSChecks.preStartProcess() invoked.");
        // The page removed here is generated again by FOSStartupWatcher when this node becomes
        // standby.
        itomFosUtil.removeFosHtmlFile();
    }

    @Override
    public void stopProcess() throws Exception
    {
        LOGGER.log(Level.INFO,"FOSChecks.stopProcess() invoked.");
        // Only a standby node outside maintenance mode announces it is going down; the first
        // sendRequest argument is the inverse of isPrimary, as in the alive notice sent by
        // FOSStartupWatcher.
        if (itomFosUtil.isInStandbyMode() && !itomFosUtil.isInMaintenanceMode())
        {
            String value = itomFosUtil.isPrimary() ? "true" : "false";
            String[] params = {"operation=auditFos", "mode=down", "isPrimary="+value};
            itomFosUtil.sendRequest(!itomFosUtil.isPrimary(), params);
        }
        // Results are ignored; unlike initialize, no restart follows from these calls.
        itomFosUtil.isVirtualIpUpdateHandled();
        itomFosUtil.isPortProtocolUpdateHandled();
        itomFosUtil.handleLicenseUpdate();
        itomFosUtil.fosStandbyPreShutdown();
    }

    /**
     * Returns nothing despite the name: each file that is missing or has length zero is passed
     * with its numeric code to FileCorruptionHandler.handleError. Hashtable iteration order is
     * unspecified, so the two files may be checked in either order.
     */
    public void isFOSFilesCorrupted()
    {
    	Map<String, Integer> fosFiles = new Hashtable<>();
    	fosFiles.put(FileConstants.REPLICATEFILES_BAT, 1034);
		fosFiles.put(FileConstants.ITOM_FOS_CONF, 1035);
		
		for (Map.Entry<String, Integer> entry : fosFiles.entrySet())
		{
			File fileToCheck = new File(entry.getKey());
			// File.length() is 0 for a missing file, so this single test catches both an absent
			// file and an existing empty one.
			if (!(fileToCheck.exists() && fileToCheck.length() != 0))
			{
				LOGGER.log(Level.INFO, "FOSChecks.isFOSFilesCorrupted() : fileName :: [ " + fileToCheck + " ] , fileToCheck.exists() :: [ " + fileToCheck.exists() + " ] , Length of the file :: [ " + fileToCheck.length() +" ]" );
    			FileCorruptionHandler.getInstance().handleError(entry.getValue());
    		}
    	}
	}

	private void invokeLicenseWatcher()
	{
		licenseUpdateWatcher = new Timer();
		// First run after 1 minute (60000 ms), then every 10 minutes (600000 ms); nothing in this
		// class cancels this timer.
		licenseUpdateWatcher.scheduleAtFixedRate(new LicenseUpdateWatcher(), (1 * 60 * 1000), (10 * 60 * 1000));
	}

	class LicenseUpdateWatcher extends TimerTask
	{
		@Override
		public void run()
		{
			// Only a non-primary node restarts on a disabled license; handleLicenseUpdate then
			// runs on every tick in either role.
			if (!itomFosUtil.isPrimary())
			{
				String fosLicenseDisabled = itomFosUtil.getFosParamsValueFromDB(FOSConstants.FOSParams.FOS_LICENSE_DISABLED);
                LOGGER.log(Level.INFO, "FOSChecks.LicenseUpdateWatcher() Check for db entry : [" + FOSConstants.FOSParams.FOS_LICENSE_DISABLED + "] " + fosLicenseDisabled);
				if (fosLicenseDisabled != null)
				{
					LOGGER.log(Level.INFO, "Failover component disabled license has been applied in primary. Restarting the service so it goes to maintenance mode.");
					ShutDownServer.restartService();
				}
			}
			itomFosUtil.handleLicenseUpdate();
		}
	}

    class FOSStartupWatcher extends TimerTask
    {
        public void run()
        {
            try
            {
                // A serving node clears standby mode and stops watching without notifying the
                // peer.
                if (ITOMFosDbUtil.isCurrentNodeServing())
                {
                    itomFosUtil.updateStandbyMode(false);
                    fosLogger.log("FOSStartupWatcher.run() :: Skipping auditing since current node is serving.",3);
                    fosStartupWatcher.cancel();
                    return;
                }
                // A node that is neither serving nor in standby does nothing here and is checked
                // again on the next 30 s tick.
                if (ITOMFosDbUtil.isCurrentNodeInStandbyMode())
                {
                    String otherAliveNode = ITOMFosDbUtil.getOtherNodeIP(true);
                    fosLogger.log("FOSStartupWatcher.run() :: otherAliveNode :: "+otherAliveNode,3);
                    // A null peer leaves the timer running, so the check repeats until the other
                    // node is found alive.
                    if (otherAliveNode != null)
                    {
                        itomFosUtil.updateStandbyMode(true);
						// The startup timer is cancelled further down this branch, so in normal
						// flow only one license timer is created.
						invokeLicenseWatcher();
                        fosLogger.log("FOSStartupWatcher.run() :: updated StandbyMode to true .",4);
                        StartupCheckHandler.getInstance().startTomcat();
                        fosLogger.log("FOSStartupWatcher.run() :: startTomcat invoked.",4);
                        itomFosUtil.generateFosHtml();
                        ConsoleOut.println("\nMonitoring the service running at ["+itomFosUtil.activeServerUrl()+"]");
                        String value = itomFosUtil.isPrimary() ? "true" : "false";
                        String[] params = {"operation=auditFos", "mode=alive", "isPrimary="+value};
                        itomFosUtil.sendRequest(!itomFosUtil.isPrimary(), params);
                        fosStartupWatcher.cancel();
                        fosLogger.log("FOSStartupWatcher.run() :: Cancelled timer task.",3);
                    }
                }
            }
            catch (Exception e)
            {
                fosLogger.log("FOSStartupWatcher.run() :: Exception occured ",3);
                fosStartupWatcher.cancel();
                fosLogger.logException(e,3);
            }
        }
    }
    
    /**
     * Merges itom_fos.conf with the template: keys absent from the template are dropped, template
     * keys missing from the conf are added, and keys from getDefaultConfKeys take the template
     * value when the two differ; other keys keep their conf value. Example: conf {a=1,
     * tools.dir=x} with template {tools.dir=y, b=2} becomes {tools.dir=y, b=2}.
     */
    private void syncFosConf()
    {
    	fosLogger.log("Entering : FOSChecks.syncFosConf()  ",3);
    	StartupHandlerUtil shUtil = StartupHandlerUtil.getInstance();
    	boolean isUpdateConf = isUpdateConf();
    	fosLogger.log("FOSChecks.syncFosConf() : isUpdateConf :: "+isUpdateConf,3);
    	if(isUpdateConf)
    	{
	    	List<String> removedKeys = new ArrayList<>();
	    	List<String> newKeys = new ArrayList<>();
	    	List<String> updatedDefaultKeys = new ArrayList<>();
	    	
	    	Properties templateProps = StartupHandlerUtil.loadProperties(FileConstants.ITOM_FOS_TEMPLATE_FILE);
	        Properties confProps = StartupHandlerUtil.loadProperties(FileConstants.ITOM_FOS_CONF);
	       
	        Set<Object> templateKeySet = templateProps.keySet();
	        Set<Object> confKeySet = confProps.keySet();
	        List<String> defaultConfKeys = getDefaultConfKeys();
	        
	        for(Object confKey : confKeySet)
	        {
	        	String confKeyStr = String.valueOf(confKey);
	        	// A key not in the template is only marked for removal; a key in the template is
	        	// marked for overwrite only if it is a default key whose value differs.
	        	if(!templateProps.containsKey(confKey))
	        	{
	        		removedKeys.add(confKeyStr);
	        	}
	        	if(templateProps.containsKey(confKeyStr))
	        	{
	        		if(defaultConfKeys.contains(confKeyStr))
	        		{
	        			if(!(confProps.getProperty(confKeyStr, "").equals(templateProps.getProperty(confKeyStr, ""))))
	        			{
	        				updatedDefaultKeys.add(confKeyStr);
	        			}
	        		}
	        	}
	        }
	        
	        for(Object templateKey : templateKeySet)
	        {
	        	String templateKeyStr = String.valueOf(templateKey);
	        	if(!confProps.containsKey(templateKey))
	        	{
	        		newKeys.add(templateKeyStr);
	        	}
	        }
	        
	        fosLogger.log("FOSChecks.syncFosConf() : removedKeys :: "+removedKeys,3);
	        fosLogger.log("FOSChecks.syncFosConf() : newKeys :: "+newKeys,3);
	        fosLogger.log("FOSChecks.syncFosConf() : updatedDefaultKeys :: "+updatedDefaultKeys,3);
	        
	        // Changes are applied only after both scans finish, so neither key set is modified
	        // while it is being iterated.
	        boolean isUpdated = false;
	        for(String removedKey : removedKeys)
	    	{
	        	confProps.remove(removedKey);
	    		isUpdated = true;
	    	}
	        
	        for(String newKey : newKeys)
	    	{
	        	confProps.setProperty(newKey, templateProps.getProperty(newKey));
	    		isUpdated = true;
	    	}
	        
	        for(String updatedDefaultKey : updatedDefaultKeys)
	    	{
	        	confProps.setProperty(updatedDefaultKey, templateProps.getProperty(updatedDefaultKey));
	    		isUpdated = true;
	    	}
	        
	        fosLogger.log("FOSChecks.syncFosConf() : confProps :: "+confProps,3);
	        
	        // The file is rewritten only when some key changed, but the flag row is deleted either
	        // way, so one flag triggers at most one sync.
	        if(isUpdated)
	        {
	        	shUtil.updateProperties(confProps, FileConstants.ITOM_FOS_CONF);
	        	fosLogger.log("FOSChecks.syncFosConf() : itom_fos.conf has been updated with latest values",3);
	        }
	        deleteFosParam();
    	}
    }
    
    /**
     * Reads this node's role-specific flag from FOSParams and returns true only when the row's
     * value is exactly "true"; no row, a null or other value, or any exception gives false.
     */
    private boolean isUpdateConf()
    {
    	String paramName = null;
    	String query = null;
    	StartupHandlerUtil shUtil = StartupHandlerUtil.getInstance();
    	ResultSet rs = null;
    	boolean isUpdateConf = false;
    	

		if (shUtil.isPrimaryServer())
		{
			paramName = FOSConstants.FOSParams.FOS_CONF_UPDATE_IN_PRIMARY;
		}
		else
		{
			paramName = FOSConstants.FOSParams.FOS_CONF_UPDATE_IN_SECONDARY;
		}
		
		fosLogger.log("FOSChecks.isUpdateConf() paramName "+paramName,3);
    			
		query = "SELECT PARAM_VALUE FROM " + FOSConstants.FOSParams.FOS_PARAMS_TABLE + " WHERE " + FOSConstants.FOSParams.PARAM_NAME + "=?";
		try (Connection con1 = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con1.prepareStatement(query);)
		{
			ps.setString(1, paramName);
			rs = ps.executeQuery();
			if (rs.next())
			{
				isUpdateConf = "true".equals(rs.getString(1));
				fosLogger.log("FOSChecks.isUpdateConf() paramValue "+rs.getString(1),3);

			}
		}
		catch (Exception e)
		{
			fosLogger.logException(e, 3);
		}
		finally
		{
			// The ResultSet is not in the try-with-resources header, so it is closed here by hand.
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e)
				{
					fosLogger.logException(e, 3);
				}
			}
		}
		return isUpdateConf;
    }
    
    /**
     * Keys whose conf values syncFosConf overwrites with the template value whenever they differ;
     * a new list is built on every call.
     */
    private List<String> getDefaultConfKeys() {
    	
    	List<String> defaultConfKeys = new ArrayList<>();
    	defaultConfKeys.add("http.poll.URI");
    	defaultConfKeys.add("repl.handler");
    	defaultConfKeys.add("repl.copylist");
    	defaultConfKeys.add("repl.copy.excludedir");
    	defaultConfKeys.add("repl.copy.excludefile");
    	defaultConfKeys.add("fos.errorhandler");
    	defaultConfKeys.add("takeover.handler");
    	defaultConfKeys.add("tools.dir");
    	defaultConfKeys.add("shared.folder.resources");
    	defaultConfKeys.add("create.folders");
    	
		return defaultConfKeys;
	}

	/**
	 * Deletes the same role-specific flag that isUpdateConf read. A failure is only logged, so if
	 * the row keeps the value "true", the sync runs again on the next start.
	 */
	private void deleteFosParam()
    {
    	String paramName = null;
    	StartupHandlerUtil shUtil = StartupHandlerUtil.getInstance();
    
		if (shUtil.isPrimaryServer())
		{
			paramName = FOSConstants.FOSParams.FOS_CONF_UPDATE_IN_PRIMARY;
		}
		else
		{
			paramName = FOSConstants.FOSParams.FOS_CONF_UPDATE_IN_SECONDARY;
		}
		
		String deleteSql = "DELETE FROM FosParams WHERE " + FOSConstants.FOSParams.PARAM_NAME + " = ?";
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement deletePs = con.prepareStatement(deleteSql);)
		{
			deletePs.setString(1, paramName);
			deletePs.executeUpdate();
			fosLogger.log("Deleted :: ParamName : [" + paramName + "] from " + FOSConstants.FOSParams.FOS_PARAMS_TABLE + ". ", 3);
		}
		catch (Exception ex)
		{
			fosLogger.log("deleteFosParam() :: Error occured ", 3);
			fosLogger.logException(ex, 3);
		}
    }
}
