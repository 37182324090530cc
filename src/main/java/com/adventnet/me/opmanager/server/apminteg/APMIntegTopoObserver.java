package com.adventnet.me.opmanager.server.apminteg;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

/**
 * Looks up, for the application-monitor integration, the details of an IP SLA probe (its source
 * device and monitor name) and the worst open alarm of a managed object.
 */
public class APMIntegTopoObserver {

    private static APMIntegTopoObserver observer = null;

    private APMIntegTopoObserver() {
    }

    /**
     * Created on first use; synchronized, so only one instance is ever made.
     */
    public static synchronized APMIntegTopoObserver getInstance() {
        if (observer == null) {
            observer = new APMIntegTopoObserver();
        }
        return observer;
    }

    /**
     * SOURCENAME, COLLECTORNAME, TARGETNAME and OPERATION_ID of the probe; empty when the probe
     * has no collector (an echo path probe) or the lookup fails.
     */
    public Properties getIPSLAProps(long probeId) {
        Properties props = new Properties();
        // The inner joins on Collector and Source drop probes without them, giving no row. The
        // left join keeps a probe without a target, which then just has no TARGETNAME.
        String qry = "SELECT Source.SOURCENAME, Collector.COLLECTORNAME, Target.TARGETNAME, ProbeGroup.OPERATION_ID FROM ProbeGroup "
                + "JOIN Collector ON Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID JOIN Source ON Source.SOURCE_ID=Collector.SOURCE_ID "
                + "LEFT JOIN Target ON Target.TARGET_ID=ProbeGroup.TARGET_ID WHERE ProbeGroup.PROBE_ID=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(qry);
            ps.setLong(1, probeId);
            rs = ps.executeQuery();
            if (rs.next()) {
                String[] cols = {"SOURCENAME", "COLLECTORNAME", "TARGETNAME", "OPERATION_ID"};
                for (int i = 0; i < cols.length; i++) {
                    // Values are read by position, so cols must keep the order of the SELECT list.
                    String val = rs.getString(i + 1);
                    // Null columns are left out, because Properties cannot hold null values.
                    if (val != null) {
                        props.setProperty(cols[i], val);
                    }
                }
            }
        } catch (Exception e) {
            // On failure the result is empty, or holds only the values read before the failure.
            OpManagerLogger.printLog(4, "APMIntegTopoObserver: exception while getting the details of the probe " + probeId + ": " + e);
        } finally {
            // Runs whether or not the query succeeded.
            close(rs, ps);
        }
        return props;
    }

    /**
     * The monitor (collector) name of the probe, null when it has none.
     */
    public String getIPSLAMonitorName(long probeId) {
        // Runs the whole probe query on every call.
        return getIPSLAProps(probeId).getProperty("COLLECTORNAME");
    }

    /**
     * Adds the link and owner of the most severe open alarm of the object
     * (moDetails: name, displayName, type, category, dependent) to deviceProps.
     */
    public void handleAlarmDetails(OpManagerDeviceDetails opmDev, String[] moDetails, Properties deviceProps) {
        // moDetails must have at least one element. Indexing happens outside the try, so a short
        // array throws to the caller.
        String name = moDetails[0];
        try {
            Properties match = new Properties();
            match.setProperty("SOURCE", name);
            // Alarms are matched on SOURCE equal to the object's name.
            Vector alerts = ((AlertAPI) NmsUtil.getAPI("AlertAPI")).getObjects("Alert", match);
            if (alerts == null || alerts.isEmpty()) {
                return;
            }
            Alert worst = null;
            for (Object o : alerts) {
                Alert alt = (Alert) o;
                // Severity 5 is clear; a lower number is more severe.
                if (alt.getSeverity() == 5) {
                    continue;
                }
                // The first alarm of the most severe level wins a tie.
                if (worst == null || alt.getSeverity() < worst.getSeverity()) {
                    worst = alt;
                }
            }
            if (worst == null) {
                return;
            }
            deviceProps.setProperty("alarmLink", "fault/AlarmActions.do?methodCall=alarmProperties&entity=" + worst.getEntity());
            if (worst.getWho() != null && !worst.getWho().isEmpty()) {
                deviceProps.setProperty("assignedTo", worst.getWho());
            }
        } catch (Exception e) {
            // Errors are only logged. deviceProps may then hold alarmLink without assignedTo.
            OpManagerLogger.printLog(4, "APMIntegTopoObserver: exception while getting the alarms of " + name + ": " + e);
        }
    }

    /**
     * Closes the result set before its statement. Failures while closing are ignored.
     */
    private static void close(ResultSet rs, PreparedStatement ps) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (Exception e) {
        }
    }
}
