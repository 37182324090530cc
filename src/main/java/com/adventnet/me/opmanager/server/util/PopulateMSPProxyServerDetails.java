/*
 * Moves each probe's proxy settings from files into the database during a migration, and can
 * restore the files on revert. executeUpdate collects probe names from RegionalServerInfo and
 * reads each probe's ProxyServer.properties from the probes directory. It passes the properties to
 * updateProxyDetails, which writes one MSPProbeProxyServerDetails row per property. It then copies
 * the probes directory to a backup under patchDir and deletes the original only if no step failed.
 * The migrationFailed field carries that result: executeUpdate clears it, and the query, file
 * load, update and backup steps set it when they fail.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class PopulateMSPProxyServerDetails implements DBMigrationIfc{
    /**
     * Once set within a run, no later success clears it, so a single failed step is enough to
     * block the deletion.
     */
    private boolean migrationFailed;

    public void executeUpdate(Hashtable ht){
        String probesDir = PureUtils.rootDir + File.separator + "probes" + File.separator;
        Set<String> probeNames = new HashSet();
        String edition = System.getProperty("proType");
        OpManagerLogger.printLog(1, "PopulateMSPProxyServerDetails edition: " + edition);
        // Work is done only for the RMM or OPMMSP editions when the server role is 1. Any other
        // case returns without touching the database or files.
        if(("RMM".equals(edition) || "OPMMSP".equals(edition)) && NmsUtil.getServerRole() == 1) {
            File probes = new File(probesDir);
            // A missing probes directory ends the run before the flag is reset or a backup is
            // taken.
            if (!probes.exists() || !probes.isDirectory()) {
              OpManagerLogger.printLog(1, "Probes directory does not exists. Skipping database population.");
              return;
            }
            
            OpManagerLogger.printLog(1, "Going to populate MSPProxyServerDetails");
            // Cleared here so that a failure from an earlier call on the same instance does not
            // block this run's deletion.
            migrationFailed = false;
            
            try {
                SelectQuery sq = new SelectQueryImpl(new Table("RegionalServerInfo"));
                sq.addSelectColumn(new Column(null, "*"));
                DataObject dataObject = DataAccess.get(sq);
                Iterator iter = dataObject.getRows("RegionalServerInfo");

                while(iter.hasNext()) {
                    Row probeRow = (Row) iter.next();
                    String name = (String) probeRow.get("NAME");
                    probeNames.add(name);
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "Exception occurred while fetching probeNames from RegionalServerInfo.", ex);
                migrationFailed = true;
            }

            // Probe names come only from RegionalServerInfo rows, so a subdirectory under probes
            // with no matching row is never read. If the query failed, the set is empty and no
            // files are read, and the directory is backed up but not deleted.
            for(String probeName : probeNames) {
                // A probe named P1 is read from probes/P1/ProxyServer.properties. A probe without
                // that file is skipped and is not counted as a failure.
                File proxyFile = new File(probesDir + probeName + File.separator + "ProxyServer.properties");
                if (proxyFile.exists() && proxyFile.isFile()) {
                    try (FileReader reader = new FileReader(proxyFile)) {
                        Properties proxyServerProps = new Properties();
                        proxyServerProps.load(reader);
                        updateProxyDetails(probeName, proxyServerProps);
                    } catch (Exception ex) {
                        OpManagerLogger.printErr(1, "Exception occurred while loading probe proxy details from file "+proxyFile.getPath(), ex);
                        migrationFailed = true;
                    }
                    
                }
            }
                    
            // The probes directory is backed up, and deleted only when the query, every file load
            // and update, and the backup succeeded, so proxy settings not yet stored stay in place.
            backupProbesDir(probes);

            try {
                if (migrationFailed) {
                    OpManagerLogger.printLog(1, "Proxy details not fully stored or backed up. Skipping deletion of probe key directory.");
                    return;
                }
                OpManagerLogger.printLog(1, "Going to delete probe key directory.");
                // This runs only when the probe query, every proxy file load and update, and the
                // backup succeeded.
                FileUtils.deleteDir(probes);
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "Exception occurred while deleting probe key directory.", ex);
            }
        }
    }
    
    public void executeRevert(Hashtable ht){
        String patchDir = System.getProperty("patchDir");
        
        if(patchDir != null && !"".equals(patchDir)) {
            String probesDir = PureUtils.rootDir + File.separator + "probes" + File.separator;
            // The path is built by plain concatenation, so patchDir must end with a separator. A
            // patchDir of patch/ gives patch/probes_backup/, the same path backupProbesDir writes
            // to.
            String backupDir = patchDir + "probes_backup" + File.separator;

            OpManagerLogger.printLog(1, "Going to restore backup of probes directory from "+backupDir);

            try {
                // A failed restore is only logged; the caller is not told about it.
                FileUtils.copyDirectory(new File(backupDir), new File(probesDir));
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "Exception occurred while restoring probes directory.", ex);
            }
            
        } else {
            OpManagerLogger.printLog(1, "patchDir property is empty skipping restore.");
        }
    }
    
    private void updateProxyDetails(String probeName, Properties props) {
        try {
            // Properties are stored only when host is present and non-empty. A file without a host
            // writes nothing and does not set migrationFailed, so its directory can still be
            // deleted.
            if(props.getProperty("host") != null && !props.getProperty("host").isEmpty()) {
                SelectQuery sq = new SelectQueryImpl(new Table("MSPProbeProxyServerDetails"));
                sq.addSelectColumn(new Column("MSPProbeProxyServerDetails", "*"));
                sq.setCriteria(new Criteria(new Column("MSPProbeProxyServerDetails", "PROBE_NAME"), probeName, QueryConstants.EQUAL));
                // The existing rows for this probe are fetched once, so each property lookup below
                // searches this in-memory DataObject rather than the database.
                DataObject proxyDetailsDO = DataAccess.get(sq);
                for(String propName : props.stringPropertyNames()) {
                    String propValue = props.getProperty(propName);
                    Criteria criteria = new Criteria(new Column("MSPProbeProxyServerDetails", "PROP_NAME"), propName, QueryConstants.EQUAL);
                    Row row = proxyDetailsDO.getRow("MSPProbeProxyServerDetails", criteria);
                    // A property with no stored row becomes a new row, and one with a stored row
                    // gets the new value. For example, if a host row is already stored and the
                    // file holds host and port, host is updated and port is inserted.
                    if(row == null) {
                        row = new Row("MSPProbeProxyServerDetails");
                        row.set("PROBE_NAME", probeName);
                        row.set("PROP_NAME", propName);
                        row.set("PROP_VALUE", propValue);
                        proxyDetailsDO.addRow(row);
                    } else {
                        row.set("PROP_NAME", propName);
                        row.set("PROP_VALUE", propValue);
                        proxyDetailsDO.updateRow(row);
                    }
                }
                // All adds and updates for the probe are written by this one call after the loop.
                // If it throws, the catch below flags the failure.
                DataAccess.update(proxyDetailsDO);
            }
                    
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Exception occured while updating proxy details.", ex);
            migrationFailed = true;
        }
        
    }

    private void backupProbesDir(File probes) {
        String patchDir = System.getProperty("patchDir");

        if (patchDir != null && !"".equals(patchDir)) {
            String backupDir = patchDir + "probes_backup" + File.separator;
            OpManagerLogger.printLog(1, "Going to backup probes directory into " + backupDir);

            try {
                FileUtils.copyDirectory(probes, new File(backupDir));
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "Exception occurred while backing up probes directory.", ex);
                migrationFailed = true;
            }

        } else {
            OpManagerLogger.printLog(1, "patchDir property is empty skipping backup.");
            // Without a patchDir no backup can be made, so the run is flagged to keep the probes
            // directory from being deleted.
            migrationFailed = true;
        }
    }
    
}
