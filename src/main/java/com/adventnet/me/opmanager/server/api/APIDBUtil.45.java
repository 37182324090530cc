package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.re.rules.RuleAPI;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class APIDBUtil {

    public String getMapName(Long mapID) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("GMapDetails"));
            sq.addSelectColumn(new Column("GMapDetails", "*"));
            sq.setCriteria(new Criteria(new Column("GMapDetails", "MAPID"), mapID, 0));
            DataObject mapObj = DataAccess.get(sq);
            // The Zoho map name is the fallback both when no row matches and on any error.
            if (mapObj.isEmpty()) {
                return "Zoho_Map.netmap";
            }
            Row row = mapObj.getRow("GMapDetails");
            return (String) row.getOriginalValue("MAPNAME");
        } catch (Exception e) {
            e.printStackTrace();
            return "Zoho_Map.netmap";
        }
    }

    public boolean saveGMapLocation(Properties prop) {
        try {
            Criteria cr = null;
            boolean update = false;
            DataObject gMapLocationDO = null;
            Row gMapLocationRow = null;
            // With a widgetid the location is kept per widget in GMapWidget. Without one it goes
            // into the single GMapDetails row named Google_Map.netmap, which is created on first
            // use.
            if (prop.getProperty("widgetid") != null) {
                SelectQuery sq = new SelectQueryImpl(new Table("GMapWidget"));
                sq.addSelectColumn(new Column("GMapWidget", "*"));
                cr = new Criteria(new Column("GMapWidget", "WIDGETID"), Long.valueOf(prop.getProperty("widgetid")), 0);
                sq.setCriteria(cr);
                gMapLocationDO = DataAccess.get(sq);
                if (gMapLocationDO.isEmpty()) {
                    gMapLocationRow = new Row("GMapWidget");
                    gMapLocationRow.set("WIDGETID", Long.valueOf(prop.getProperty("widgetid")));
                    // A new widget row with no mapID defaults to the Zoho map.
                    if (prop.getProperty("mapID") == null) {
                        gMapLocationRow.set("MAPID", getGoogleMapID("Zoho_Map.netmap"));
                    }
                }
                else {
                    gMapLocationRow = gMapLocationDO.getRow("GMapWidget");
                    update = true;
                }
            }
            else {
                SelectQuery sq = new SelectQueryImpl(new Table("GMapDetails"));
                sq.addSelectColumn(new Column("GMapDetails", "*"));
                cr = new Criteria(new Column("GMapDetails", "MAPNAME"), "Google_Map.netmap", 0);
                sq.setCriteria(cr);
                gMapLocationDO = DataAccess.get(sq);
                if (gMapLocationDO.isEmpty()) {
                    gMapLocationRow = new Row("GMapDetails");
                    gMapLocationRow.set("DISPLAYNAME", "Google Maps");
                    gMapLocationRow.set("MAPNAME", "Google_Map.netmap");
                }
                else {
                    gMapLocationRow = gMapLocationDO.getRow("GMapDetails");
                    update = true;
                }
            }
            if (prop.getProperty("mapID") != null) {
                Long mapID = Long.valueOf(prop.getProperty("mapID"));
                // IDs 1 and 2 are aliases, resolved by map name to the real MAPID of the Google
                // and Zoho maps. Any other value is stored as given. An alias whose map is missing
                // is stored as 0.
                if (mapID == 1L) {
                    mapID = getGoogleMapID("Google_Map.netmap");
                }
                else if (mapID == 2L) {
                    mapID = getGoogleMapID("Zoho_Map.netmap");
                }
                gMapLocationRow.set("MAPID", mapID);
            }
            // latitude, longitude and zoom are required. A missing or non-numeric value throws,
            // nothing is saved, and false is returned.
            gMapLocationRow.set("LATITUDE", Float.valueOf(prop.getProperty("latitude")));
            gMapLocationRow.set("LONGITUDE", Float.valueOf(prop.getProperty("longitude")));
            gMapLocationRow.set("ZOOM", Integer.valueOf(Integer.parseInt(prop.getProperty("zoom"))));
            // An existing row is updated in place; a new row is inserted.
            if (update) {
                gMapLocationDO.updateRow(gMapLocationRow);
                DataAccess.update(gMapLocationDO);
            }
            else {
                gMapLocationDO.addRow(gMapLocationRow);
                DataAccess.add(gMapLocationDO);
            }
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception occured while saving GMap Location", e);
            return false;
        }
    }

    public Long getGoogleMapID(String mapName) throws Exception {
        Criteria cr = new Criteria(new Column("GMapDetails", "MAPNAME"), mapName, 0);
        DataObject dObj = DataAccess.get("GMapDetails", cr);
        // Returns 0 when no map has this name. If several match, only the first row is used.
        if (!dObj.isEmpty() && dObj.size("GMapDetails") > 0) {
            Row row = dObj.getRow("GMapDetails");
            return (Long) row.get("MAPID");
        }
        return 0L;
    }

    public boolean isWidgetAvailable(Long widgetID) throws Exception {
        Criteria cr = new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetID, 0);
        SelectQuery sel = new SelectQueryImpl(new Table("WidgetAssociation"));
        sel.addSelectColumn(new Column("WidgetAssociation", "ASSOCIATIONID"));
        sel.addSelectColumn(new Column("ReportWidgetID", "ID"));
        // Returns true only if at least one WidgetAssociation row with this ID comes back from the
        // join with ReportWidgetID.
        sel.addJoin(new Join("WidgetAssociation", "ReportWidgetID", cr, 2));
        DataObject dObj = DataAccess.get(sel);
        if (!dObj.isEmpty() && dObj.size("WidgetAssociation") > 0) {
            return true;
        }
        return false;
    }
    /**
     * Changes only dataObj in memory. The caller has to write it with DataAccess.update.
     */
    public boolean compareAndSaveFailureThreshold(String intfName, DataObject dataObj, Long moID, Long failureThreshold, String interval) {
        boolean toRet = false;
        try {
            Row pollRow = dataObj.getRow("IntfCommonThresholdDetails");
            if (pollRow == null) {
                Row rowToAdd = new Row("IntfCommonThresholdDetails");
                rowToAdd.set("ID", moID);
                rowToAdd.set("FAILURETHRESHOLD", failureThreshold);
                dataObj.addRow(rowToAdd);
                pollRow = dataObj.getRow("IntfCommonThresholdDetails");
            }
            // Outside LEE mode the threshold and interval go to every PolledData under this
            // interface. A poll failure is only printed: the row is still set and true is
            // returned.
            if (!NmsUtil.leeEnabled) {
                try {
                    PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                    Properties pollProps = new Properties();
                    pollProps.setProperty("parentObj", intfName);
                    Vector pds = pollAPI.getObjects("PolledData", pollProps);
                    Enumeration en = pds.elements();
                    while (en.hasMoreElements()) {
                        PolledData pData = (PolledData) en.nextElement();
                        // interval must be numeric. Otherwise parseInt throws, the remaining polls
                        // are skipped, and the row is still updated.
                        pData.setPeriod(Integer.parseInt(interval));
                        pData.setFailureThreshold(failureThreshold.intValue());
                        pData.setWebNMS(null);
                        pData.setOwnerName(null);
                        pollAPI.modifyPoll(pData, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pollRow.set("FAILURETHRESHOLD", failureThreshold);
                dataObj.updateRow(pollRow);
                toRet = true;
            }
            // After the non-LEE branch the row already holds failureThreshold, so this check only
            // acts in LEE mode, and a row added above never counts as changed.
            if (!pollRow.get("FAILURETHRESHOLD").equals(failureThreshold)) {
                pollRow.set("FAILURETHRESHOLD", failureThreshold);
                dataObj.updateRow(pollRow);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    public boolean compareAndSaveInterval(String intfName, DataObject dataObj, Long moID, Long pollInterval) {
        boolean toRet = false;
        try {
            Row pollRow = dataObj.getRow("IntfMonitorValues");
            if (pollRow == null) {
                Row rowToAdd = new Row("IntfMonitorValues");
                rowToAdd.set("ID", moID);
                rowToAdd.set("POLLINTERVAL", pollInterval);
                // New interval rows start with a failure threshold of 1, not the caller's value.
                rowToAdd.set("FAILURETHRESHOLD", Integer.valueOf(1));
                dataObj.addRow(rowToAdd);
                pollRow = dataObj.getRow("IntfMonitorValues");
            }
            // equals also compares types, so the stored value must be a Long to match. A row added
            // just above already holds pollInterval, so its polls are not touched.
            boolean pollIntrvlChanged = !pollRow.get("POLLINTERVAL").equals(pollInterval);
            if (pollIntrvlChanged) {
                try {
                    PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                    Properties pollProps = new Properties();
                    pollProps.setProperty("parentObj", intfName);
                    Vector pds = pollAPI.getObjects("PolledData", pollProps);
                    Enumeration en = pds.elements();
                    while (en.hasMoreElements()) {
                        PolledData pData = (PolledData) en.nextElement();
                        // intValue keeps only the low 32 bits of the Long, so the interval must
                        // fit in an int.
                        pData.setPeriod(pollInterval.intValue());
                        pData.setWebNMS(null);
                        pData.setOwnerName(null);
                        pollAPI.modifyPoll(pData, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pollRow.set("POLLINTERVAL", pollInterval);
                dataObj.updateRow(pollRow);
                toRet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    public boolean compareGroupAndSaveInterfaceThreshold(DataObject dataObj, String deviceName, Long moID, Long failureThreshold, String interval, HttpServletRequest request) {
        boolean toRet = true;
        try {
            // Each category is saved three times with severities 3, 2 and 1 for attention, trouble
            // and critical. failureThreshold, interval and deviceName are not used in this method.
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfUtilThreshold", "utilizationThresholdValueForAttention", "utilizationRearmValue", "utilizationThresholdType", 3, "enableIntfUtilTemplate");
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfUtilThreshold", "utilizationThresholdValueForTrouble", "utilizationRearmValue", "utilizationThresholdType", 2, "enableIntfUtilTemplate");
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfUtilThreshold", "utilizationThresholdValueForCritical", "utilizationRearmValue", "utilizationThresholdType", 1, "enableIntfUtilTemplate");
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfErrorThreshold", "errorsThresholdValueForAttention", "errorsRearmValue", "errorsThresholdType", 3, "enableIntfErrorTemplate");
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfErrorThreshold", "errorsThresholdValueForTrouble", "errorsRearmValue", "errorsThresholdType", 2, "enableIntfErrorTemplate");
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfErrorThreshold", "errorsThresholdValueForCritical", "errorsRearmValue", "errorsThresholdType", 1, "enableIntfErrorTemplate");
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfDiscThreshold", "discardsThresholdValueForAttention", "discardsRearmValue", "discardsThresholdType", 3, "enableIntfDiscTemplate");
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfDiscThreshold", "discardsThresholdValueForTrouble", "discardsRearmValue", "discardsThresholdType", 2, "enableIntfDiscTemplate");
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfDiscThreshold", "discardsThresholdValueForCritical", "discardsRearmValue", "discardsThresholdType", 1, "enableIntfDiscTemplate");
            // One write at the end. If any call above throws, nothing is saved, though dataObj may
            // already hold some of the changes in memory.
            DataAccess.update(dataObj);
        }
        catch (Exception e) {
            toRet = false;
            e.printStackTrace();
        }
        return toRet;
    }

    public boolean compareAndSaveInterfaceThreshold(String intfName, DataObject dataObj, String deviceName, Long moID, Long failureThreshold, String interval, HttpServletRequest request) {
        boolean toRet = true;
        // Its result is ignored and it swallows its own errors, so toRet shows only the threshold
        // values and the database write.
        compareAndSaveFailureThreshold(intfName, dataObj, moID, failureThreshold, interval);
        try {
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfUtilThreshold", "utilizationThresholdValueForAttention", "utilizationRearmValue", "utilizationThresholdType", 3, "enableIntfUtilTemplate");
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfUtilThreshold", "utilizationThresholdValueForTrouble", "utilizationRearmValue", "utilizationThresholdType", 2, "enableIntfUtilTemplate");
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfUtilThreshold", "utilizationThresholdValueForCritical", "utilizationRearmValue", "utilizationThresholdType", 1, "enableIntfUtilTemplate");
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfErrorThreshold", "errorsThresholdValueForAttention", "errorsRearmValue", "errorsThresholdType", 3, "enableIntfErrorTemplate");
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfErrorThreshold", "errorsThresholdValueForTrouble", "errorsRearmValue", "errorsThresholdType", 2, "enableIntfErrorTemplate");
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfErrorThreshold", "errorsThresholdValueForCritical", "errorsRearmValue", "errorsThresholdType", 1, "enableIntfErrorTemplate");
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfDiscThreshold", "discardsThresholdValueForAttention", "discardsRearmValue", "discardsThresholdType", 3, "enableIntfDiscTemplate");
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfDiscThreshold", "discardsThresholdValueForTrouble", "discardsRearmValue", "discardsThresholdType", 2, "enableIntfDiscTemplate");
            compareAndSaveThresholdValues(dataObj, request, moID, "IntfDiscThreshold", "discardsThresholdValueForCritical", "discardsRearmValue", "discardsThresholdType", 1, "enableIntfDiscTemplate");
            // The cache is refreshed from the DataObject returned by the write, and only after it
            // succeeds. If the write throws, the cache is left alone.
            DataObject updatedDO = DataAccess.update(dataObj);
            DeviceCacheHandler.getInstance().updateIntfThresholdDetails(deviceName, moID, updatedDO);
        } catch (Exception e) {
            toRet = false;
            e.printStackTrace();
        }
        return toRet;
    }

    // Maps a time range name to its report time-range code; "6" when nothing matches.
    public TimeObject constructAvailTimeQuery(String domainRange, Properties startEndTimeProps) {
        String timeRange = "6";
        TimeObject toRet = null;
        // Each range matches its internal key (case-sensitive), its English label
        // (case-insensitive) or its localized label. A null or empty name keeps the default.
        if (domainRange != null && !domainRange.equals("")) {
            if (domainRange.equals("onehour") || domainRange.equalsIgnoreCase("Last 1 Hour")
                    || domainRange.equalsIgnoreCase(NmsUtil.GetString("webclient.reports.timeframe.last1hr"))) {
                timeRange = "36";
            } else if (domainRange.equals("twohours") || domainRange.equalsIgnoreCase("Last 2 Hours")
                    || domainRange.equalsIgnoreCase(NmsUtil.GetString("webclient.reports.timeframe.last2hrs"))) {
                timeRange = "37";
            } else if (domainRange.equals("fourhours") || domainRange.equalsIgnoreCase("Last 4 Hours")
                    || domainRange.equalsIgnoreCase(NmsUtil.GetString("webclient.reports.timeframe.last4hrs"))) {
                timeRange = "38";
            } else if (domainRange.equals("sixhours") || domainRange.equalsIgnoreCase("Last 6 Hours")
                    || domainRange.equalsIgnoreCase(NmsUtil.GetString("webclient.reports.timeframe.last6hrs"))) {
                timeRange = "39";
            } else if (domainRange.equals("twelvehours") || domainRange.equalsIgnoreCase("Last 12 Hours")
                    || domainRange.equalsIgnoreCase(NmsUtil.GetString("webclient.reports.timeframe.last12hrs"))) {
                timeRange = "16";
            } else if (domainRange.equals("twfourhours") || domainRange.equalsIgnoreCase("Last 24 Hours")
                    || domainRange.equalsIgnoreCase(NmsUtil.GetString("webclient.reports.timeframe.last24hrs"))) {
                timeRange = "3";
            } else if (domainRange.equals("Last_7_Days") || domainRange.equalsIgnoreCase("Last 7 Days")
                    || domainRange.equalsIgnoreCase(NmsUtil.GetString("webclient.reports.timeframe.last7days"))) {
                timeRange = "4";
            } else if (domainRange.equals("Last_30_Days") || domainRange.equalsIgnoreCase("Last 30 days")
                    || domainRange.equalsIgnoreCase(NmsUtil.GetString("webclient.reports.timeframe.last30days"))) {
                timeRange = "5";
            } else if (domainRange.equals("Yesterday") || domainRange.equalsIgnoreCase("Yesterday")
                    || domainRange.equalsIgnoreCase(NmsUtil.GetString("webclient.reports.timeframe.yesterday"))) {
                timeRange = "7";
            } else if (domainRange.equals("thisweek") || domainRange.equalsIgnoreCase("This Week")
                    || domainRange.equalsIgnoreCase(NmsUtil.GetString("webclient.reports.timeframe.thisweek"))) {
                timeRange = "8";
            } else if (domainRange.equals("lastweek") || domainRange.equalsIgnoreCase("Last Week")
                    || domainRange.equalsIgnoreCase(NmsUtil.GetString("webclient.reports.timeframe.lastweek"))) {
                timeRange = "9";
            } else if (domainRange.equals("thismonth") || domainRange.equalsIgnoreCase("This Month")
                    || domainRange.equalsIgnoreCase(NmsUtil.GetString("webclient.reports.timeframe.thismonth"))) {
                timeRange = "10";
            } else if (domainRange.equals("Last_Month") || domainRange.equalsIgnoreCase("Last Month")
                    || domainRange.equalsIgnoreCase(NmsUtil.GetString("webclient.reports.timeframe.lastmonth"))) {
                timeRange = "11";
            } else if (domainRange.equals("Last_60_Days") || domainRange.equalsIgnoreCase("Last 60 days")) {
                timeRange = "60";
            }
        }
        toRet = AvailRepGenerator.getInstance().getTimeQuery(timeRange, null, null);
        // Copies the timeUnit field into the object's own entries, so readers that look values up
        // by key also get it.
        toRet.put("timeUnit", toRet.timeUnit);
        return toRet;
    }

    public List getRuleEngines() {
        List rulesList = new ArrayList();
        try {
            DataObject dObj = RuleAPI.getDiscoveryRuleSets();
            if (dObj != null) {
                Iterator itr = dObj.getRows("DISCOVERYRULESTEMPLATE");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    // String.valueOf turns a missing DTID or STATUS into the text "null".
                    String id = String.valueOf(r.get("DTID"));
                    String name = (String) r.get("NAME");
                    // The MSSQL rule is hidden on central servers and on Linux hosts.
                    if (name.equalsIgnoreCase("webclient.admin.ruleengine.addmssqlrule") && (NmsUtil.isOPMCentral || NmsUtil.isMSPCentral || System.getProperty("os.name").toLowerCase().indexOf("linux") != -1)) {
                        continue;
                    }
                    String description = (String) r.get("DESCRIPTION");
                    String status = String.valueOf(r.get("STATUS"));
                    Properties prop = new Properties();
                    prop.setProperty("ruleid", id);
                    // NAME and DESCRIPTION are resource keys, resolved to display text here.
                    prop.setProperty("name", NmsUtil.GetString(name));
                    prop.setProperty("description", NmsUtil.GetString(description));
                    prop.setProperty("status", status);
                    rulesList.add(prop);
                }
            }
        } catch (Exception dae) {
            // An error, such as a row with no NAME, stops the loop. The rules gathered so far are
            // still returned.
            dae.printStackTrace();
        }
        return rulesList;
    }
}
