package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * Moves the maps and groups of an MSP probe under the probe at the central server, once, when the
 * probe first starts after its upgrade. The probe asks for it (notification 558, "isMSPMigration"
 * true); the central then takes the groups whose members are the probe's devices and that belong to
 * no probe yet under the probe (and its customer), and marks the maps holding the probe's devices
 * as the probe's ("probeName" in MAPUSERPROPS).
 */
public class MSPMapsDataMigration {

    public MSPMapsDataMigration() {
    }

    /** On the MSP probe: asks the central to move this probe's maps and groups under it. */
    public void syncMSPMapsData() {
        // Only an MSP probe asks for the migration; any other server returns at once.
        if (!NmsUtil.isMSPProbe) {
            return;
        }
        try {
            Properties props = new Properties();
            props.put("isMSPMigration", "true");
            props.put("probeName", NOCServerCommAPI.getInstance().getRegionID());
            com.me.opmanager.extranet.remote.communication.fw.DataObject notification = DataObjectUtil.getDataObject(props);
            notification.setOperationType(-1);
            if (!NOCServerCommAPI.getInstance().sendData(notification, 558, 2)) {
                OpManagerLogger.printLog(2, "MSPMapsDataMigration :: the central server could not be reached");
                return;
            }
            OpManagerLogger.printLog(1, "MSPMapsDataMigration :: maps and groups migration asked of the central");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "MSPMapsDataMigration :: cannot ask the central for the maps and groups migration", e);
        }
    }

    /** On the central: moves the maps and groups of the probe's devices under the probe. */
    public void processMSPMetaDataMigration(String probeName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Long probeId = null;
            // The probe id is looked up by name. An unknown name stops the migration before
            // anything is changed.
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT STARTID FROM RegionalServerInfo WHERE NAME=?");
            ps.setString(1, probeName);
            rs = ps.executeQuery();
            if (rs.next()) {
                probeId = Long.valueOf(rs.getLong(1));
            }
            // Closed before ps and rs are reused, since the finally block closes only the last
            // ones.
            close(rs, ps);
            if (probeId == null) {
                OpManagerLogger.printLog(2, "MSPMapsDataMigration :: no probe named " + probeName);
                return;
            }
            Long siteId = null;
            // When the probe's devices sit in several sites, the site of whichever row comes first
            // is used.
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT SITEID FROM ManagedObject WHERE PROBEID=? AND SITEID IS NOT NULL");
            ps.setLong(1, probeId.longValue());
            rs = ps.executeQuery();
            if (rs.next()) {
                siteId = Long.valueOf(rs.getLong(1));
            }
            close(rs, ps);

            // A group moves when any of its members belongs to the probe. Groups that already have
            // a probe are left alone, so a rerun moves none again. COALESCE keeps a site already
            // set, and with no site found SITEID stays as it was.
            ps = ConnectionPool.getInstance().getPreparedStatement("UPDATE ManagedObject SET PROBEID=?, SITEID=COALESCE(SITEID, ?) WHERE ISGROUP='true' AND PROBEID IS NULL"
                    + " AND NAME IN (SELECT GroupTable.NAME FROM GroupTable INNER JOIN ManagedObject member ON member.NAME=GroupTable.MEMBERNAME WHERE member.PROBEID=?)");
            ps.setLong(1, probeId.longValue());
            if (siteId != null) {
                ps.setLong(2, siteId.longValue());
            } else {
                ps.setNull(2, java.sql.Types.BIGINT);
            }
            ps.setLong(3, probeId.longValue());
            int groups = ps.executeUpdate();
            // The previous result set was already closed, so only the statement is closed.
            close(null, ps);

            // Both NAME and MAPNAME take the map name. DISTINCT gives a map with many of the
            // probe's devices one row. NOT EXISTS skips maps already marked, so a rerun adds none.
            ps = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO MAPUSERPROPS (NAME, MAPNAME, PROPNAME, PROPVAL)"
                    + " SELECT DISTINCT MapSymbol.MAPNAME, MapSymbol.MAPNAME, 'probeName', ? FROM MapSymbol INNER JOIN ManagedObject ON ManagedObject.NAME=MapSymbol.OBJNAME"
                    + " WHERE ManagedObject.PROBEID=? AND NOT EXISTS (SELECT 1 FROM MAPUSERPROPS p WHERE p.NAME=MapSymbol.MAPNAME AND p.PROPNAME='probeName')");
            ps.setString(1, probeName);
            ps.setLong(2, probeId.longValue());
            int maps = ps.executeUpdate();
            OpManagerLogger.printLog(1, "MSPMapsDataMigration :: probe " + probeName + ": groups moved " + groups + ", maps marked " + maps);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "MSPMapsDataMigration :: maps and groups migration of " + probeName + " failed", e);
        } finally {
            // Closing a JDBC object that is already closed has no effect, so closing here again is
            // harmless.
            close(rs, ps);
        }
    }

    private static void close(ResultSet rs, PreparedStatement ps) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (Exception e) {
            // Close failures are logged and not thrown, so they cannot hide the result or the
            // error of the migration.
            OpManagerLogger.printLog(3, "MSPMapsDataMigration :: " + e);
        }
    }
}
