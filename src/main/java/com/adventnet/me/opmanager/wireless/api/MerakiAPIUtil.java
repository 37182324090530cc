/*
 * Serves the REST API layer with data about cloud-managed wireless controllers and their networks,
 * devices, clients, SSIDs and switch ports, read from the local Meraki tables and shaped into
 * Properties lists or maps with fixed string keys. Read methods build a SelectQuery with joins,
 * criteria, grouping and sorting, then run it through DataAccess for row-level DataObjects,
 * through RelationalAPI for aggregate DataSets, or as hand-written SQL on a REST API connection.
 * Nulls become "NA" through getResultStringData, and stored times become text through
 * getTimeFormat. The API key methods call the remote service through MerakiAPIExecutor to list
 * organizations, check that the controller's stored org ID is among them, and only then store the
 * key encrypted. Advance-monitoring changes are handed to MerakiTopoUtil, on a thread pool when
 * more than one device is given.
 */
package com.adventnet.me.opmanager.wireless.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.meraki.discovery.MerakiTopoUtil;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiOrganization;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIErrorResponse;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIExecutor;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIObject;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Apart from the lazily made singleton it holds no fields, so every method works only from its
 * arguments, the database, the remote API and thread-local request data, and calls need no
 * particular order.
 */
public class MerakiAPIUtil {
    /**
     * Created on the first getInstance call and never replaced afterwards, so every caller shares
     * this one instance.
     */
    private static MerakiAPIUtil merakiApiUtil = null;

    /**
     * Synchronized so two threads racing on the first call can't each create an instance; later
     * calls only return the cached object.
     */
    public static synchronized MerakiAPIUtil getInstance() {
        if (merakiApiUtil == null) {
            merakiApiUtil = new MerakiAPIUtil();
        }
        return merakiApiUtil;
    }

    /**
     * Calls the FETCH_ALL_ORGS API with the given key. The executor's reply map is keyed by API
     * name. If that entry is an error object, the result holds a single API_ERROR entry with the
     * service's message; otherwise it maps each organization ID to its name. A key that sees no
     * organizations gives an empty map, which testMerakiAPIKey handles as a separate case.
     */
    public Map<Object, Object> fetchMerakiOrganizations(final String merakiAPIKey) throws Exception {
        final Map<Object, Object> returnMap = new HashMap<Object, Object>();
        final MerakiAPIObject fetchAllOrgsAPI = new MerakiAPIObject(MerakiAPINames.FETCH_ALL_ORGS, merakiAPIKey);
        final Map<String, Object> response = MerakiAPIExecutor.executeAPI(fetchAllOrgsAPI);
        // The type is checked before parsing, so parseResonse is only handed a successful reply.
        if (response.get(MerakiAPINames.FETCH_ALL_ORGS.name()) instanceof MerakiAPIErrorResponse) {
            final MerakiAPIErrorResponse errorResponse = (MerakiAPIErrorResponse) response.get(MerakiAPINames.FETCH_ALL_ORGS.name());
            returnMap.put("API_ERROR", errorResponse.getErrorMessage());
            return returnMap;
        }
        final List<MerakiOrganization> merakiOrgs = MerakiOrganization.parseResonse(response);
        // If the same org ID comes back twice, the later name overwrites the earlier one in the
        // map.
        for (final MerakiOrganization org : merakiOrgs) {
            returnMap.put(org.getOrgID(), org.getOrgName());
        }
        return returnMap;
    }

    /**
     * Adds a MODEL LIKE 'MX*' filter, so any model text starting with MX matches, whatever follows
     * the prefix; the shared query does the rest.
     */
    public List<Properties> getMXDevices(final String controllerName, final String nwFilter)
            throws Exception {
        final Criteria crit = new Criteria(new Column("MerakiDeviceDetails", "MODEL"), "MX*",
                QueryConstants.LIKE);
        return getMerakiDevices(controllerName, nwFilter, crit);
    }

    /**
     * Same as getMXDevices but with the MS* prefix; for example a model value of MS220 matches.
     */
    public List<Properties> getMSDevices(final String controllerName, final String nwFilter)
            throws Exception {
        final Criteria crit = new Criteria(new Column("MerakiDeviceDetails", "MODEL"), "MS*",
                QueryConstants.LIKE);
        return getMerakiDevices(controllerName, nwFilter, crit);
    }

    /**
     * Same shape as the other getters, restricted to models starting with MR.
     */
    public List<Properties> getMRDevices(final String controllerName, final String nwFilter)
            throws Exception {
        final Criteria crit = new Criteria(new Column("MerakiDeviceDetails", "MODEL"), "MR*",
                QueryConstants.LIKE);
        return getMerakiDevices(controllerName, nwFilter, crit);
    }

    /**
     * Same shape as the other getters, restricted to models starting with MV.
     */
    public List<Properties> getMVDevices(final String controllerName, final String nwFilter)
            throws Exception {
        final Criteria crit = new Criteria(new Column("MerakiDeviceDetails", "MODEL"), "MV*",
                QueryConstants.LIKE);
        return getMerakiDevices(controllerName, nwFilter, crit);
    }

    /**
     * Same shape as the other getters, restricted to models starting with MG.
     */
    public List<Properties> getMGDevices(final String controllerName, final String nwFilter)
            throws Exception {
        final Criteria crit = new Criteria(new Column("MerakiDeviceDetails", "MODEL"), "MG*",
                QueryConstants.LIKE);
        return getMerakiDevices(controllerName, nwFilter, crit);
    }

    /**
     * Lists one controller's devices, optionally narrowed to a model family and to one network MO
     * name. Each row gives status, names, addresses, network and the advance-monitoring flag.
     * Values from ManagedObject take priority over the detail table when that object exists.
     */
    private List<Properties> getMerakiDevices(final String controllerName, final String nwFilter,
                                              final Criteria modelCrit) throws Exception {
        final List<Properties> toRetVect = new ArrayList<Properties>();
        final SelectQuery sq = new SelectQueryImpl(new Table("MerakiDeviceDetails"));
        sq.addSelectColumn(new Column("MerakiDeviceDetails", "*"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));
        sq.addSelectColumn(new Column("MerakiCtrlrNetworkDetails", "*"));
        // A LEFT join keeps devices that have no ManagedObject row. For those devices moRow is
        // null, so the status stays 7 and the name and display name come from the detail row
        // instead.
        sq.addJoin(new Join("MerakiDeviceDetails", "ManagedObject", new String[]{"MOID"},
                new String[]{"MOID"}, Join.LEFT_JOIN));
        // The INNER join on NETWORKMONAME drops any device whose network has no
        // MerakiCtrlrNetworkDetails row. That is why nwRow is read further down without a null
        // check.
        sq.addJoin(new Join("MerakiDeviceDetails", "MerakiCtrlrNetworkDetails",
                new Criteria(new Column("MerakiDeviceDetails", "NETWORKMONAME"),
                        new Column("MerakiCtrlrNetworkDetails", "NETWORKMONAME"), QueryConstants.EQUAL), Join.INNER_JOIN));
        // Descending order on ADVANCEMONITORING is requested, which as text puts 'true' ahead of
        // 'false'.
        sq.addSortColumn(new SortColumn("MerakiDeviceDetails", "ADVANCEMONITORING", false));
        Criteria crit = new Criteria(new Column("MerakiDeviceDetails", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL);
        if (modelCrit != null) {
            crit = crit.and(modelCrit);
        }
        // A null, empty or all-blank filter adds no criteria, so passing "  " lists devices from
        // every network of the controller.
        if (nwFilter != null && !"".equalsIgnoreCase(nwFilter.trim())) {
            crit = crit.and(new Criteria(new Column("MerakiCtrlrNetworkDetails", "NETWORKMONAME"), nwFilter, QueryConstants.EQUAL));
        }
        sq.setCriteria(crit);
        final DataObject devDO = DataAccess.get(sq);
        Iterator<Row> itr = devDO.getRows("MerakiDeviceDetails");
        while (itr.hasNext()) {
            final Row row = itr.next();
            final Row moRow = devDO.getRow("ManagedObject", row);
            final Row nwRow = devDO.getRow("MerakiCtrlrNetworkDetails", row);
            final Properties rowData = new Properties();
            // 7 is the status used whenever no ManagedObject row joins; the branches below treat
            // it as the unmanaged value.
            int status = 7;
            String dispName = getResultStringData((String) row.get("DISPLAYNAME"));
            String moName = null;
            // When a ManagedObject exists, its STATUS, DISPLAYNAME and NAME replace the values
            // taken from the detail row.
            if (moRow != null) {
                status = (int) moRow.get("STATUS");
                dispName = getResultStringData((String) moRow.get("DISPLAYNAME"));
                moName = (String) moRow.get("NAME");
            }
            String advanceMonitoring = getResultStringData((String) row.get("ADVANCEMONITORING"));
            rowData.put("statusNum", String.valueOf(status));
            // Only a flag of exactly 'true' gets a severity label. A null column has already
            // become 'NA' and falls into the else branch together with 'false'; that branch also
            // forces statusNum back to 7 whatever status the ManagedObject reported.
            if (advanceMonitoring.equals("true")) {
                if (status == 7) {
                    rowData.put("statusStr", NmsUtil.GetString("UnManaged"));
                } else {
                    // The status number is first turned into a severity name by SeverityInfo and
                    // then passed through NmsUtil.GetString to get the display text.
                    rowData.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                }
            } else {
                rowData.put("statusNum", "7");
                rowData.put("statusStr", NmsUtil.GetString("webclient.reports.tags.notmonitored"));
            }
            // Devices with no ManagedObject fall back to their DEVICEMONAME, so deviceName is
            // always set.
            if (moName == null) {
                moName = getResultStringData((String) row.get("DEVICEMONAME"));
            }
            rowData.setProperty("deviceName", moName);
            rowData.setProperty("deviceDisplayName", dispName);
            rowData.setProperty("macAddress", getResultStringData((String) row.get("MACADDRESS")));
            rowData.setProperty("dnsName", " ");
            rowData.setProperty("ipAddress", getResultStringData((String) row.get("IPADDRESS")));
            rowData.setProperty("NetworkName", getResultStringData((String) row.get("NETWORKMONAME")));
            rowData.setProperty("NetworkDisplayName", getResultStringData((String) nwRow.get("NETWORKNAME")));
            rowData.setProperty("model", getResultStringData((String) row.get("MODEL")));
            rowData.setProperty("advanceMonitoringEnabled", advanceMonitoring);
            toRetVect.add(rowData);
        }
        return toRetVect;
    }

    /**
     * Maps network MO names to display names. Each non-null argument narrows the result:
     * controller name, device model family, and controller MOID. Criteria start as null, so the
     * first filter applied becomes the whole criteria, and each later one is ANDed onto it.
     */
    public Map<String, String> getMerakiNetworkList(final String controllerName, final String model, final String deviceMoid) throws DataAccessException {
        final Map<String, String> networks = new HashMap<String, String>();
        final SelectQuery sq = new SelectQueryImpl(new Table("MerakiCtrlrNetworkDetails"));
        sq.addSelectColumn(new Column("MerakiDeviceDetails", "*"));
        sq.addSelectColumn(new Column("MerakiCtrlrNetworkDetails", "*"));
        // The LEFT join lets networks with no devices appear when no model filter is set. A model
        // filter on MerakiDeviceDetails.MODEL then keeps only networks that have at least one
        // matching device.
        sq.addJoin(new Join("MerakiCtrlrNetworkDetails", "MerakiDeviceDetails", new String[]{"NETWORKMONAME"},
                new String[]{"NETWORKMONAME"}, Join.LEFT_JOIN));
        Criteria crit = null;
        if (controllerName != null) {
            crit = new Criteria(new Column("MerakiCtrlrNetworkDetails", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL);
        }
        if (model != null) {
            Criteria modelCrit = null;
            // Only the first two letters of model are checked. For example 'MR33' adds the MR*
            // filter, while a model with any other prefix adds no model filter at all.
            if (model.startsWith("MX")) {
                modelCrit = new Criteria(new Column("MerakiDeviceDetails", "MODEL"), "MX*", QueryConstants.LIKE);
                crit = ((crit == null) ? modelCrit : crit.and(modelCrit));
            } else if (model.startsWith("MS")) {
                modelCrit = new Criteria(new Column("MerakiDeviceDetails", "MODEL"), "MS*", QueryConstants.LIKE);
                crit = ((crit == null) ? modelCrit : crit.and(modelCrit));
            } else if (model.startsWith("MR")) {
                modelCrit = new Criteria(new Column("MerakiDeviceDetails", "MODEL"), "MR*", QueryConstants.LIKE);
                crit = ((crit == null) ? modelCrit : crit.and(modelCrit));
            } else if (model.startsWith("MV")) {
                modelCrit = new Criteria(new Column("MerakiDeviceDetails", "MODEL"), "MV*", QueryConstants.LIKE);
                crit = ((crit == null) ? modelCrit : crit.and(modelCrit));
            } else if (model.startsWith("MG")) {
                modelCrit = new Criteria(new Column("MerakiDeviceDetails", "MODEL"), "MG*", QueryConstants.LIKE);
                crit = ((crit == null) ? modelCrit : crit.and(modelCrit));
            }
        }
        // The value is parsed as a long and compared with MerakiControllerDetails.MOID, reached by
        // joining controller NAME to the network's CONTROLLERMONAME. It therefore selects the
        // networks of the controller with that MOID. Non-numeric text makes Long.parseLong throw
        // NumberFormatException to the caller.
        if (deviceMoid != null) {
            sq.addSelectColumn(new Column("MerakiControllerDetails", "*"));
            sq.addJoin(new Join("MerakiCtrlrNetworkDetails", "MerakiControllerDetails", new String[]{"CONTROLLERMONAME"},
                    new String[]{"NAME"}, Join.INNER_JOIN));
            final Criteria moidCrit = new Criteria(new Column("MerakiControllerDetails", "MOID"), Long.valueOf(Long.parseLong(deviceMoid)), QueryConstants.EQUAL);
            crit = ((crit == null) ? moidCrit : crit.and(moidCrit));
        }
        // With all three arguments null, no criteria is set and every stored network is returned.
        if (crit != null) {
            sq.setCriteria(crit);
        }
        final DataObject nwDO = DataAccess.get(sq);
        final Iterator<Row> itr = nwDO.getRows("MerakiCtrlrNetworkDetails");
        while (itr.hasNext()) {
            final Row row = itr.next();
            // Keys come from network rows, which the DataObject holds once each. A network joined
            // to several devices therefore still gives a single entry.
            networks.put(getResultStringData((String) row.get("NETWORKMONAME")), getResultStringData((String) row.get("NETWORKNAME")));
        }
        return networks;
    }

    /**
     * Lists the rogue SSIDs seen by a controller, newest DETECTEDTIME first. Each entry carries
     * its network's display name, taken from the inner join on NETWORKMONAME; rogue rows with no
     * matching network row are left out.
     */
    public List<Properties> getMerakiRogueSSIDs(final String controllerName) throws DataAccessException {
        final List<Properties> toRetVect = new ArrayList<Properties>();
        final SelectQuery sq = new SelectQueryImpl(new Table("MerakiCtrlrNWRogueSSID"));
        sq.addSelectColumn(new Column("MerakiCtrlrNWRogueSSID", "*"));
        sq.addSelectColumn(new Column("MerakiCtrlrNetworkDetails", "*"));
        sq.addJoin(new Join("MerakiCtrlrNWRogueSSID", "MerakiCtrlrNetworkDetails", new String[]{"NETWORKMONAME"},
                new String[]{"NETWORKMONAME"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("MerakiCtrlrNWRogueSSID", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL));
        sq.addSortColumn(new SortColumn("MerakiCtrlrNWRogueSSID", "DETECTEDTIME", false));
        final DataObject rogueDO = DataAccess.get(sq);
        final Iterator<Row> itr = rogueDO.getRows("MerakiCtrlrNWRogueSSID");
        while (itr.hasNext()) {
            final Row row = itr.next();
            final Row nwRow = rogueDO.getRow("MerakiCtrlrNetworkDetails", row);
            final Properties rogueData = new Properties();
            rogueData.setProperty("ssidName", getResultStringData((String) row.get("SSIDNAME")));
            rogueData.setProperty("channel", getResultStringData((String) row.get("CHANNELS")));
            rogueData.setProperty("bssid", getResultStringData((String) row.get("BSSID")));
            rogueData.setProperty("maxRSSI", getResultStringData((String) row.get("MAXRSSI")));
            rogueData.setProperty("networkDisplayName", getResultStringData((String) nwRow.get("NETWORKNAME")));
            // DETECTEDTIME is multiplied by 1000 before getTimeFormat, which builds a Date from
            // milliseconds; for example 90 becomes 90000. A stored 0 stays 0 and prints as 'NA'.
            rogueData.setProperty("detectedTime", getTimeFormat((long) row.get("DETECTEDTIME") * 1000L));
            toRetVect.add(rogueData);
        }
        return toRetVect;
    }

    /**
     * Looks up one device by its ManagedObject NAME. Because the join is INNER, a device without a
     * ManagedObject gives an empty map, as does an unknown name. Only the first
     * MerakiDeviceDetails row found is read.
     */
    public Map<String, String> getMerakiDeviceSummary(final String deviceName) throws DataAccessException {
        final Map<String, String> summary = new HashMap<String, String>();
        final SelectQuery sq = new SelectQueryImpl(new Table("MerakiDeviceDetails"));
        sq.addSelectColumn(new Column("MerakiDeviceDetails", "*"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));
        sq.addJoin(new Join("MerakiDeviceDetails", "ManagedObject", new String[]{"MOID"},
                new String[]{"MOID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL));
        final DataObject dObj = DataAccess.get(sq);
        if (dObj != null) {
            final Row row = dObj.getRow("MerakiDeviceDetails");
            if (row != null) {
                final String model = getResultStringData((String) row.get("MODEL"));
                summary.put("model", model);
                summary.put("serialNumber", getResultStringData((String) row.get("SERIALNUMBER")));
                summary.put("firmware", getResultStringData((String) row.get("FIRMWARE")));
                summary.put("configTime", getResultStringData((String) row.get("CONFIGCHANGETIME")));
                final String merakiDevice = (String) row.get("DEVICEMONAME");
                // Only models whose MODEL starts with MS get the activePorts and directClients
                // keys. Both come from two extra table reads keyed by the device's DEVICEMONAME.
                if (model.startsWith("MS")) {
                    final DataObject portObj = DataAccess.get("MerakiDevicePortDetails", new Criteria(new Column("MerakiDevicePortDetails", "DEVICEMONAME"), merakiDevice, QueryConstants.EQUAL));
                    if (portObj != null) {
                        // Counts every stored port row for the device, whatever its link or
                        // enabled state. A switch with no port rows reports '0'.
                        final int count = portObj.size("MerakiDevicePortDetails");
                        if (count >= 0) {
                            summary.put("activePorts", String.valueOf(count));
                        } else {
                            summary.put("activePorts", "NA");
                        }
                    }
                    // Counts the wired-topology rows whose CONNECTEDDEVICEMONAME is this device,
                    // meaning entries that list it as the device a client hangs off.
                    final DataObject clientObj = DataAccess.get("MerakiWiredTopoDetails", new Criteria(new Column("MerakiWiredTopoDetails", "CONNECTEDDEVICEMONAME"), merakiDevice, QueryConstants.EQUAL));
                    if (clientObj != null) {
                        final int count2 = clientObj.size("MerakiWiredTopoDetails");
                        if (count2 >= 0) {
                            summary.put("directClients", String.valueOf(count2));
                        } else {
                            summary.put("directClients", "NA");
                        }
                    }
                }
            }
        }
        return summary;
    }

    /**
     * Lists one controller's devices that have a DownTimeStart row, matched through
     * ManagedObject.MOID = DownTimeStart.ELEMENTID. Both joins are INNER, so a device missing
     * either a ManagedObject or a downtime row is left out. When isMerakiAP is true, the list is
     * further limited to MR* models.
     */
    public List<Properties> getDownMerakiDevices(final String controllerName, final boolean isMerakiAP) throws DataAccessException {
        final List<Properties> downDevices = new ArrayList<Properties>();
        final SelectQuery sq = new SelectQueryImpl(new Table("MerakiDeviceDetails"));
        sq.addSelectColumn(new Column("MerakiDeviceDetails", "*"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));
        sq.addSelectColumn(new Column("DownTimeStart", "*"));
        sq.addJoin(new Join("MerakiDeviceDetails", "ManagedObject", new String[]{"MOID"},
                new String[]{"MOID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("ManagedObject", "DownTimeStart", new String[]{"MOID"},
                new String[]{"ELEMENTID"}, Join.INNER_JOIN));
        Criteria crit = new Criteria(new Column("MerakiDeviceDetails", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL);
        if (isMerakiAP) {
            crit = crit.and(new Criteria(new Column("MerakiDeviceDetails", "MODEL"), "MR*", QueryConstants.LIKE));
        }
        sq.setCriteria(crit);
        final DataObject dObj = DataAccess.get(sq);
        // The loop walks ManagedObject rows, so display name, name and TYPE come from the managed
        // object and not from the detail table.
        final Iterator<Row> itr = dObj.getRows("ManagedObject");
        while (itr.hasNext()) {
            final Row row = itr.next();
            final Row dtRow = dObj.getRow("DownTimeStart", row);
            final Properties props = new Properties();
            props.setProperty("deviceDisplayName", getResultStringData((String) row.get("DISPLAYNAME")));
            props.setProperty("deviceName", getResultStringData((String) row.get("NAME")));
            props.setProperty("type", getResultStringData((String) row.get("TYPE")));
            // STARTTIME is passed to getTimeFormat as it is, unlike DETECTEDTIME and
            // CONNECTEDTIME, which are multiplied by 1000 first.
            props.setProperty("downSince", getTimeFormat((long) dtRow.get("STARTTIME")));
            downDevices.add(props);
        }
        return downDevices;
    }

    /**
     * Pages through the port rows of one device. page and limit default to 1 and 100, and
     * startIndex is 1-based, so page 3 with limit 20 starts at row 41. The reply has result (the
     * rows), records (rows on this page), page and total (page count). A non-numeric page or limit
     * throws NumberFormatException.
     */
    public Map getMSPortsDetails(final String deviceName, final String page, final String limit) throws DataAccessException {
        final Map portMap = new HashMap();
        final int currPage = (page != null) ? Integer.parseInt(page) : 1;
        final int pageLimit = (limit != null) ? Integer.parseInt(limit) : 100;
        final int startIndex = (currPage - 1) * pageLimit + 1;
        final List<Properties> portDetails = new ArrayList<Properties>();
        final SelectQuery sq = new SelectQueryImpl(new Table("MerakiDevicePortDetails"));
        sq.addSelectColumn(new Column("MerakiDevicePortDetails", "*"));
        sq.addJoin(new Join("MerakiDevicePortDetails", "MerakiDeviceDetails", new String[]{"DEVICEMONAME"},
                new String[]{"DEVICEMONAME"}, Join.INNER_JOIN));
        sq.addJoin(new Join("MerakiDeviceDetails", "ManagedObject", new String[]{"MOID"},
                new String[]{"MOID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL));
        // Ports are ordered by ENABLED descending, then PORTID ascending. Both sort columns are
        // added before either run, so the paged run uses the same order the total was taken from.
        sq.addSortColumn(new SortColumn("MerakiDevicePortDetails", "ENABLED", false));
        sq.addSortColumn(new SortColumn("MerakiDevicePortDetails", "PORTID", true));
        // The first run has no range yet, so its size is the total across all pages. The range is
        // set on the same query only afterwards, for the second run.
        final int totalRecords = DataAccess.get(sq).size("MerakiDevicePortDetails");
        sq.setRange(new Range(startIndex, pageLimit));
        final DataObject dObj = DataAccess.get(sq);
        final int records = dObj.size("MerakiDevicePortDetails");
        // An empty page, including a page past the last one, returns total 1 rather than the
        // computed page count.
        if (records <= 0) {
            portMap.put("result", portDetails);
            portMap.put("records", 0);
            portMap.put("page", currPage);
            portMap.put("total", 1);
            return portMap;
        }
        // Page count is worked from the total matching rows; 100 records at a 100 row limit give
        // 1, and 250 would give 3.
        final int totalPages = (totalRecords % pageLimit == 0) ? (totalRecords / pageLimit) : (totalRecords / pageLimit + 1);
        final Iterator<Row> itr = dObj.getRows("MerakiDevicePortDetails");
        while (itr.hasNext()) {
            final Row row = itr.next();
            final Properties portProps = new Properties();
            final Long portID = (Long) row.get("PORTID");
            final String type = getResultStringData((String) row.get("TYPE"));
            portProps.setProperty("portId", portID + "");
            portProps.setProperty("type", type);
            portProps.setProperty("vlan", getResultStringData((String) row.get("VLAN")));
            portProps.setProperty("poeEnabled", getResultStringData((String) row.get("POEENABLED")));
            portProps.setProperty("rstpEnabled", getResultStringData((String) row.get("RSTPENABLED")));
            portProps.setProperty("link", getResultStringData((String) row.get("LINK")));
            portProps.setProperty("status", getResultStringData((String) row.get("ENABLED")));
            String portName = getResultStringData((String) row.get("DISPLAYNAME"));
            portProps.setProperty("name", portName);
            // A blank DISPLAYNAME keeps name as '' but builds portName from TYPE and PORTID; for
            // example type 'access' with port 5 gives 'access_5'. A null DISPLAYNAME has already
            // become 'NA' and is used unchanged.
            if ("".equals(portName)) {
                portName = type + "_" + portID;
            }
            portProps.setProperty("portName", portName);
            portDetails.add(portProps);
        }
        portMap.put("result", portDetails);
        portMap.put("records", records);
        portMap.put("page", currPage);
        portMap.put("total", totalPages);
        return portMap;
    }

    /**
     * Builds one aggregate row per network of the controller through RelationalAPI. Each row has
     * the distinct device count, the count of ManagedObjects joined under STATE 2, and the summed
     * CLIENTCOUNT and TOTALUSAGE from last-polled data. Any exception is printed and the rows read
     * so far are returned, so the declared DataAccessException never leaves this method.
     */
    public List<Properties> getMerakiNetworkDetails(final String controllerName) throws DataAccessException {
        final List<Properties> toRetVect = new ArrayList<Properties>();
        Connection conn = null;
        DataSet ds = null;
        try {
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            final SelectQuery sq = new SelectQueryImpl(new Table("MerakiCtrlrNetworkDetails"));
            // distinct() comes before count() because the polled-data join can give one device
            // several rows; counting distinct DEVICEMONAME keeps that fan-out from inflating the
            // device count.
            final Column devCount = new Column("MerakiDeviceDetails", "DEVICEMONAME").distinct().count();
            devCount.setColumnAlias("DEVICECOUNT");
            sq.addSelectColumn(devCount);
            final Column downDevCount = new Column("ManagedObject", "NAME").distinct().count();
            downDevCount.setColumnAlias("DEVICEDOWNCOUNT");
            sq.addSelectColumn(downDevCount);
            final Column nwDispName = new Column("MerakiCtrlrNetworkDetails", "NETWORKNAME");
            nwDispName.setColumnAlias("NETWORKDISPLAYNAME");
            sq.addSelectColumn(nwDispName);
            final Column nwName = new Column("MerakiCtrlrNetworkDetails", "NETWORKMONAME");
            nwName.setColumnAlias("NETWORKMONAME");
            sq.addSelectColumn(nwName);
            final Column prodType = new Column("MerakiCtrlrNetworkDetails", "NWPRODUCTTYPES");
            prodType.setColumnAlias("NETWORKTYPE");
            sq.addSelectColumn(prodType);
            final Column clientCount = new Column("MerakiAPLastPolledData", "CLIENTCOUNT").summation();
            clientCount.setColumnAlias("CLIENTCOUNT");
            sq.addSelectColumn(clientCount);
            final Column usage = new Column("MerakiAPLastPolledData", "TOTALUSAGE").summation();
            usage.setColumnAlias("TOTALUSAGE");
            sq.addSelectColumn(usage);
            final Join j1 = new Join("MerakiCtrlrNetworkDetails", "MerakiDeviceDetails", new String[]{"NETWORKMONAME"}, new String[]{"NETWORKMONAME"}, Join.LEFT_JOIN);
            sq.addJoin(j1);
            // STATE = 2 sits in the LEFT join condition, not in the WHERE clause. Devices in other
            // states therefore still appear in the result and only stop adding to DEVICEDOWNCOUNT.
            final Join j2 = new Join("MerakiDeviceDetails", "ManagedObject", new Criteria(new Column("MerakiDeviceDetails", "MOID"), new Column("ManagedObject", "MOID"), QueryConstants.EQUAL).and(new Criteria(new Column("ManagedObject", "STATE"), Integer.valueOf(2), QueryConstants.EQUAL)), Join.LEFT_JOIN);
            sq.addJoin(j2);
            final Join j3 = new Join("MerakiDeviceDetails", "MerakiAPLastPolledData", new String[]{"DEVICEMONAME"}, new String[]{"DEVICEMONAME"}, Join.LEFT_JOIN);
            sq.addJoin(j3);
            final Criteria crit = new Criteria(new Column("MerakiCtrlrNetworkDetails", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            // Every plain selected column must be in the GROUP BY next to the aggregates. Grouping
            // by MO name, display name and product types gives one row per network.
            final List<Column> groupByColumns = new ArrayList<Column>();
            groupByColumns.add(nwName);
            groupByColumns.add(nwDispName);
            groupByColumns.add(prodType);
            final GroupByClause groupBy = new GroupByClause(groupByColumns);
            sq.setGroupByClause(groupBy);
            // Networks with the most distinct devices come first.
            sq.addSortColumn(new SortColumn(devCount, false));
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            while (ds.next()) {
                final Properties nwData = new Properties();
                nwData.setProperty("networkDisplayName", ds.getAsString("NETWORKDISPLAYNAME"));
                nwData.setProperty("networkName", ds.getAsString("NETWORKMONAME"));
                nwData.setProperty("deviceCount", ds.getAsString("DEVICECOUNT"));
                nwData.setProperty("deviceDownCount", ds.getAsString("DEVICEDOWNCOUNT"));
                nwData.setProperty("client", getResultStringData(ds.getAsString("CLIENTCOUNT")));
                // The summed usage is multiplied by 1000 before formatting; for example a sum of 5
                // reaches getFormattedIfSpeed as 5000, and the text gets a 'Bps' suffix.
                nwData.setProperty("Usage", OpManagerUtil.getInstance().getFormattedIfSpeed(ds.getAsLong("TOTALUSAGE") * 1000L) + "Bps");
                nwData.setProperty("tags", " ");
                nwData.setProperty("networkType", ds.getAsString("NETWORKTYPE"));
                toRetVect.add(nwData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return toRetVect;
    }

    /**
     * Pages through the wireless clients attached to one device, found by ManagedObject NAME. It
     * uses the same defaults, 1-based start index and reply keys as getMSPortsDetails.
     */
    public Map getMRClients(final String deviceName, final String page, final String limit) throws DataAccessException {
        final Map clients = new HashMap();
        final int currPage = (page != null) ? Integer.parseInt(page) : 1;
        final int pageLimit = (limit != null) ? Integer.parseInt(limit) : 100;
        final int startIndex = (currPage - 1) * pageLimit + 1;
        final List<Properties> clientList = new ArrayList<Properties>();
        final SelectQuery sq = new SelectQueryImpl(new Table("MerakiWirelessClients"));
        sq.addSelectColumn(new Column("MerakiWirelessClients", "*"));
        sq.addJoin(new Join("MerakiWirelessClients", "MerakiDeviceDetails", new String[]{"CONNECTEDDEVICEMONAME"},
                new String[]{"DEVICEMONAME"}, Join.INNER_JOIN));
        sq.addJoin(new Join("MerakiDeviceDetails", "ManagedObject", new String[]{"MOID"},
                new String[]{"MOID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL));
        // The count runs before the range and sort are added, so totalRecords covers every client
        // of the device and not just one page.
        final int totalRecords = DataAccess.get(sq).size("MerakiWirelessClients");
        sq.setRange(new Range(startIndex, pageLimit));
        // Only the paged run is sorted, newest CONNECTEDTIME first.
        sq.addSortColumn(new SortColumn("MerakiWirelessClients", "CONNECTEDTIME", false));
        final DataObject dObj = DataAccess.get(sq);
        final int records = dObj.size("MerakiWirelessClients");
        if (records <= 0) {
            clients.put("result", clientList);
            clients.put("records", 0);
            clients.put("page", currPage);
            clients.put("total", 1);
            return clients;
        }
        // Page count comes from the total matching rows; 40 rows at a limit of 100
        // give 1 page.
        final int totalPages = (totalRecords % pageLimit == 0) ? (totalRecords / pageLimit) : (totalRecords / pageLimit + 1);
        final Iterator<Row> itr = dObj.getRows("MerakiWirelessClients");
        while (itr.hasNext()) {
            final Row row = itr.next();
            final Properties props = new Properties();
            props.setProperty("clientName", getResultStringData((String) row.get("USERNAME")));
            props.setProperty("macAddress", getResultStringData((String) row.get("CLIENTMACADDRESS")));
            props.setProperty("ipAddress", getResultStringData((String) row.get("IPADDRESS")));
            props.setProperty("ssid", getResultStringData((String) row.get("SSID")));
            // The AVGRSSI column is reported under the key snr.
            props.setProperty("snr", (Long) row.get("AVGRSSI") + "");
            final double tx = ((BigDecimal) row.get("TXKILOBYTES")).doubleValue();
            final double rx = ((BigDecimal) row.get("RXKILOBYTES")).doubleValue();
            // Adds the RXKILOBYTES and TXKILOBYTES values and scales the sum by 1000; for example
            // tx 1.5 and rx 2.5 pass 4000.0 to the formatter.
            props.setProperty("speed", OpManagerUtil.getInstance().getFormattedIfSpeed((rx + tx) * 1000.0) + "Bps");
            // CONNECTEDTIME is multiplied by 1000 before formatting, the same way DETECTEDTIME is.
            props.setProperty("connectedTime", getTimeFormat((long) row.get("CONNECTEDTIME") * 1000L));
            clientList.add(props);
        }
        clients.put("result", clientList);
        clients.put("records", records);
        clients.put("page", currPage);
        clients.put("total", totalPages);
        return clients;
    }

    /**
     * Sums the last-polled client counts for each network of the controller, with the most clients
     * first. Errors are printed and whatever rows were read before the failure are returned.
     */
    public List<Properties> getMerakiClientsList(final String controllerName) {
        final List<Properties> toRetVect = new ArrayList<Properties>();
        Connection conn = null;
        DataSet ds = null;
        try {
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            final SelectQuery sq = new SelectQueryImpl(new Table("MerakiCtrlrNetworkDetails"));
            final Column nwDispName = new Column("MerakiCtrlrNetworkDetails", "NETWORKNAME");
            nwDispName.setColumnAlias("NETWORKDISPLAYNAME");
            sq.addSelectColumn(nwDispName);
            final Column nwName = new Column("MerakiCtrlrNetworkDetails", "NETWORKMONAME");
            nwName.setColumnAlias("NETWORKMONAME");
            sq.addSelectColumn(nwName);
            final Column clientCount = new Column("MerakiAPLastPolledData", "CLIENTCOUNT").summation();
            clientCount.setColumnAlias("CLIENTCOUNT");
            sq.addSelectColumn(clientCount);
            // Polled data is joined straight on its own NETWORKMONAME without going through the
            // device table. The join is INNER, so networks with no polled rows are left out.
            final Join j1 = new Join("MerakiCtrlrNetworkDetails", "MerakiAPLastPolledData", new String[]{"NETWORKMONAME"}, new String[]{"NETWORKMONAME"}, Join.INNER_JOIN);
            sq.addJoin(j1);
            final Criteria crit = new Criteria(new Column("MerakiCtrlrNetworkDetails", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            final List<Column> groupByColumns = new ArrayList<Column>();
            groupByColumns.add(nwName);
            groupByColumns.add(nwDispName);
            final GroupByClause groupBy = new GroupByClause(groupByColumns);
            sq.setGroupByClause(groupBy);
            sq.addSortColumn(new SortColumn(clientCount, false));
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            while (ds.next()) {
                final Properties nwData = new Properties();
                nwData.setProperty("displayName", ds.getAsString("NETWORKDISPLAYNAME"));
                nwData.setProperty("networkMOName", ds.getAsString("NETWORKMONAME"));
                nwData.setProperty("ClientCount", getResultStringData(ds.getAsString("CLIENTCOUNT")));
                toRetVect.add(nwData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return toRetVect;
    }

    /**
     * Returns one row per device of the controller whose polled data carries the given network MO
     * name, with summed client count and usage. The display name comes from ManagedObject when
     * advance monitoring is 'true', and from the detail row otherwise.
     */
    public List<Properties> getMerakiClientsForNetwork(final String controllerName, final String networkMOName) {
        final List<Properties> toRetVect = new ArrayList<Properties>();
        Connection conn = null;
        DataSet ds = null;
        try {
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            final SelectQuery sq = new SelectQueryImpl(new Table("MerakiDeviceDetails"));
            final Column devDispName = new Column("MerakiDeviceDetails", "DISPLAYNAME");
            devDispName.setColumnAlias("DEVICEDISPLAYNAME");
            sq.addSelectColumn(devDispName);
            final Column moDispName = new Column("ManagedObject", "DISPLAYNAME");
            moDispName.setColumnAlias("MODISPLAYNAME");
            sq.addSelectColumn(moDispName);
            final Column devName = new Column("MerakiDeviceDetails", "DEVICEMONAME");
            sq.addSelectColumn(devName);
            final Column advMonitor = new Column("MerakiDeviceDetails", "ADVANCEMONITORING");
            sq.addSelectColumn(advMonitor);
            final Column clientCount = new Column("MerakiAPLastPolledData", "CLIENTCOUNT").summation();
            clientCount.setColumnAlias("CLIENTCOUNT");
            sq.addSelectColumn(clientCount);
            final Column usage = new Column("MerakiAPLastPolledData", "TOTALUSAGE").summation();
            usage.setColumnAlias("TOTALUSAGE");
            sq.addSelectColumn(usage);
            // The INNER join keeps only devices that have polled rows. The LEFT join to
            // ManagedObject means MODISPLAYNAME can be null for devices without a managed object,
            // and only the 'true' branch below reads it.
            final Join j1 = new Join("MerakiDeviceDetails", "MerakiAPLastPolledData", new String[]{"DEVICEMONAME"}, new String[]{"DEVICEMONAME"}, Join.INNER_JOIN);
            final Join j2 = new Join("MerakiDeviceDetails", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN);
            sq.addJoin(j1);
            sq.addJoin(j2);
            // The network filter is on MerakiAPLastPolledData.NETWORKMONAME, so rows are matched
            // by the network recorded with the polled data, not by the device's own network
            // column.
            final Criteria crit = new Criteria(new Column("MerakiDeviceDetails", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL).and(new Criteria(new Column("MerakiAPLastPolledData", "NETWORKMONAME"), networkMOName, QueryConstants.EQUAL));
            sq.setCriteria(crit);
            final List<Column> groupByColumns = new ArrayList<Column>();
            groupByColumns.add(devName);
            groupByColumns.add(devDispName);
            groupByColumns.add(moDispName);
            // Both display names and the flag are plain selected columns, so they have to be
            // grouped on together with the device name.
            groupByColumns.add(advMonitor);
            final GroupByClause groupBy = new GroupByClause(groupByColumns);
            sq.setGroupByClause(groupBy);
            sq.addSortColumn(new SortColumn(clientCount, false));
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            while (ds.next()) {
                final Properties nwData = new Properties();
                // A case-sensitive match on 'true' decides which display name is used, the same
                // rule as in getMerakiDevices.
                if (ds.getAsString("ADVANCEMONITORING").equals("true")) {
                    nwData.setProperty("apName", ds.getAsString("MODISPLAYNAME"));
                } else {
                    nwData.setProperty("apName", ds.getAsString("DEVICEDISPLAYNAME"));
                }
                nwData.setProperty("APMOName", ds.getAsString("DEVICEMONAME"));
                nwData.setProperty("ClientCount", getResultStringData(ds.getAsString("CLIENTCOUNT")));
                // Usage is multiplied by 1000 and formatted with the 'Bps' suffix, the same way as
                // in getMerakiNetworkDetails.
                nwData.setProperty("TotalBytes", OpManagerUtil.getInstance().getFormattedIfSpeed(ds.getAsLong("TOTALUSAGE") * 1000L) + "Bps");
                toRetVect.add(nwData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return toRetVect;
    }

    /**
     * For each network display name, counts the distinct MR* devices and sums their polled client
     * counts, with the most APs first. Grouping is only by NETWORKNAME, so two networks sharing a
     * display name come back as one merged row.
     */
    public List<Properties> getCtrlrNetwrokMRSummary(final String controllerName) throws DataAccessException {
        final List<Properties> toRetVect = new ArrayList<Properties>();
        Connection conn = null;
        DataSet ds = null;
        try {
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            final SelectQuery sq = new SelectQueryImpl(new Table("MerakiCtrlrNetworkDetails"));
            final Column nwDispName = new Column("MerakiCtrlrNetworkDetails", "NETWORKNAME");
            nwDispName.setColumnAlias("NETWORKDISPLAYNAME");
            sq.addSelectColumn(nwDispName);
            final Column devCount = new Column("MerakiDeviceDetails", "DEVICEMONAME").distinct().count();
            devCount.setColumnAlias("DEVICECOUNT");
            sq.addSelectColumn(devCount);
            final Column clientCount = new Column("MerakiAPLastPolledData", "CLIENTCOUNT").summation();
            clientCount.setColumnAlias("CLIENTCOUNT");
            sq.addSelectColumn(clientCount);
            // The INNER join together with the MR* filter drops networks that have no MR devices.
            // The LEFT join to polled data still counts APs that have no polled rows.
            final Join j1 = new Join("MerakiCtrlrNetworkDetails", "MerakiDeviceDetails", new String[]{"NETWORKMONAME"}, new String[]{"NETWORKMONAME"}, Join.INNER_JOIN);
            sq.addJoin(j1);
            final Join j2 = new Join("MerakiDeviceDetails", "MerakiAPLastPolledData", new String[]{"DEVICEMONAME"}, new String[]{"DEVICEMONAME"}, Join.LEFT_JOIN);
            sq.addJoin(j2);
            final Criteria crit = new Criteria(new Column("MerakiCtrlrNetworkDetails", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL).and(new Criteria(new Column("MerakiDeviceDetails", "MODEL"), "MR*", QueryConstants.LIKE));
            sq.setCriteria(crit);
            final List<Column> groupByColumns = new ArrayList<Column>();
            groupByColumns.add(nwDispName);
            final GroupByClause groupBy = new GroupByClause(groupByColumns);
            sq.setGroupByClause(groupBy);
            sq.addSortColumn(new SortColumn(devCount, false));
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            while (ds.next()) {
                final Properties nwData = new Properties();
                nwData.setProperty("networkName", ds.getAsString("NETWORKDISPLAYNAME"));
                // If the sum comes back null, which happens for a group with no polled rows,
                // getResultStringData shows 'NA'.
                nwData.setProperty("ClientCount", getResultStringData(ds.getAsString("CLIENTCOUNT")));
                nwData.setProperty("APCount", ds.getAsString("DEVICECOUNT"));
                toRetVect.add(nwData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return toRetVect;
    }

    /**
     * Treats 0 as "no time" and returns 'NA'. Any other value is taken as milliseconds since the
     * epoch and formatted in the JVM's default zone. When the settings map is loaded, its
     * COMMON_TIMEFORMAT value replaces the built-in pattern. A new SimpleDateFormat is made per
     * call, so threads never share one.
     */
    public String getTimeFormat(final long time) throws DataAccessException {
        if (time == 0L) {
            return "NA";
        }
        String format = "d MMM yyyy hh:mm:ss a z";
        if (OpManagerServerUtil.systemSettingsProps != null) {
            format = (String) OpManagerServerUtil.systemSettingsProps.get("COMMON_TIMEFORMAT");
        }
        final SimpleDateFormat sdf = new SimpleDateFormat(format);
        final Date date = new Date(time);
        return sdf.format(date);
    }

    /**
     * Turns null into the 'NA' placeholder and returns any other value unchanged, including ''. It
     * is package-private, so other classes in this package can call it too.
     */
    static String getResultStringData(final String value) {
        if (value == null) {
            return "NA";
        }
        return value;
    }

    /**
     * Starts a change to the advance-monitoring setting for each named device, with action passed
     * through unchanged. A single device is handled on the calling thread and its real result is
     * returned. Larger lists are handed to a pool, and true then means only that the work was
     * submitted.
     */
    public boolean updateDeviceAdvanceMonitoring(final List<String> deviceList, final String action) {
        ExecutorService executor = null;
        try {
            final int totalDevices = deviceList.size();
            // The user ID is read on the calling thread and captured by the task, so the worker
            // thread never looks it up itself.
            final Long userId = APIUtil.getInstance().getUserId();
            if (totalDevices == 1) {
                return updateDeviceAdvanceMonitoring(deviceList.get(0), action, userId);
            }
            // The pool size comes from the scheduler's thread setting for accesspoint_discovery. A
            // value below 1 makes newFixedThreadPool throw IllegalArgumentException, which the
            // catch below turns into false.
            final int threadCount = Scheduler.getNoOfThreadsSpecified("accesspoint_discovery");
            executor = Executors.newFixedThreadPool(threadCount);
            // One task walks the whole list in order on one pool thread. An exception on any
            // device ends the loop for the devices after it and is only printed. An empty list
            // gives a task that does nothing.
            final Runnable worker = new Runnable() {
                @Override
                public void run() {
                    try {
                        for (final String deviceName : deviceList) {
                            MerakiAPIUtil.this.updateDeviceAdvanceMonitoring(deviceName, action, userId);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            executor.execute(worker);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // shutdown lets the queued task run to completion but does not wait for it, so the
            // method returns before any device beyond a single one is updated.
            if (executor != null) {
                executor.shutdown();
            }
        }
        return true;
    }

    /**
     * Delegates to MerakiTopoUtil. Its boolean is the result returned for a one-device list.
     */
    private boolean updateDeviceAdvanceMonitoring(final String device, final String action, final Long userId) throws Exception {
        return MerakiTopoUtil.getInstance().updateDeviceAdvanceMonitoring(device, action, userId);
    }

    /**
     * Reads the current request's Properties from APIThreadLocal, which must hold a Boolean
     * isCustomer. Customer users are limited to their own controllers by USERNAME; everyone else
     * gets all controllers.
     */
    public Map<Long, String> getAllOrganizations() {
        final Properties userProps = (Properties) APIThreadLocal.get();
        final boolean isCustomer = (boolean) userProps.get("isCustomer");
        final String username = isCustomer ? userProps.getProperty("USERNAME") : null;
        return this.getAllOrganizations(username);
    }

    /**
     * Maps each controller's ManagedObject MOID to its display name, using hand-written SQL that
     * joins ManagedObject to MerakiControllerDetails on NAME.
     */
    public Map<Long, String> getAllOrganizations(final String userName) {
        final Map<Long, String> org = new HashMap<Long, String>();
        String bvQuery = "";
        // For a named user the query goes on through GroupTable, BusinessViewDetails and
        // USERTOBUSINESSVIEWMAPPINGS to AaaLogin. Only controllers in a business view mapped to
        // that login are returned. The user name is bound as the only parameter, which is why
        // setString is called only in that case.
        if (userName != null) {
            bvQuery = " INNER JOIN GroupTable on MerakiControllerDetails.NAME=GroupTable.MEMBERNAME INNER JOIN BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID INNER JOIN AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?";
        }
        ResultSet rs = null;
        String query = "Select ManagedObject.MOID,ManagedObject.DISPLAYNAME from ManagedObject INNER JOIN MerakiControllerDetails ON ManagedObject.NAME=MerakiControllerDetails.NAME " + bvQuery;
        // In MSP central mode a customer filter on ManagedObject is appended after any
        // business-view joins.
        if (NmsUtil.isMSPCentral) {
            query += CustomerHandler.getInstance().getCustomerFilter("ManagedObject");
        }
        PreparedStatement ps = null;
        try {
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            if (userName != null) {
                ps.setString(1, userName);
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                org.put(rs.getLong(1), rs.getString(2));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return org;
        } finally {
            // Runs on the normal path and on the early return from the catch, so the result set
            // and statement are always released.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return org;
    }

    /**
     * Uses the size of the DataObject as the count, so a controller with no device rows gives '0'
     * and not 'NA'.
     */
    public String getMerakiDeviceCount(final String controllerName) throws DataAccessException {
        final DataObject devDO = DataAccess.get("MerakiDeviceDetails", new Criteria(new Column("MerakiDeviceDetails", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL));
        final int devCount = devDO.size("MerakiDeviceDetails");
        if (devCount >= 0) {
            return String.valueOf(devCount);
        }
        return "NA";
    }

    /**
     * Counts the network rows stored for the controller the same way; no rows gives '0'.
     */
    public String getMerakiNetworkCount(final String controllerName) throws DataAccessException {
        final DataObject nwDO = DataAccess.get("MerakiCtrlrNetworkDetails", new Criteria(new Column("MerakiCtrlrNetworkDetails", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL));
        final int nwCount = nwDO.size("MerakiCtrlrNetworkDetails");
        if (nwCount >= 0) {
            return String.valueOf(nwCount);
        }
        return "NA";
    }

    /**
     * Counts the stored rogue SSID rows for the controller the same way; no rows gives '0'.
     */
    public String getMerakiRogueSSIDCount(final String controllerName) throws DataAccessException {
        final DataObject rogueDO = DataAccess.get("MerakiCtrlrNWRogueSSID", new Criteria(new Column("MerakiCtrlrNWRogueSSID", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL));
        final int rogueCount = rogueDO.size("MerakiCtrlrNWRogueSSID");
        if (rogueCount >= 0) {
            return String.valueOf(rogueCount);
        }
        return "NA";
    }

    /**
     * Sums polled CLIENTCOUNT over the controller's MR* devices into a single value. The LEFT join
     * keeps devices that have no polled data. A null sum shows as 'NA', and any failure also ends
     * in 'NA'.
     */
    public String getMerakiClientCount(final String controllerName) throws DataAccessException {
        final List<Properties> toRetVect = new ArrayList<Properties>();
        Connection conn = null;
        DataSet ds = null;
        try {
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            final SelectQuery sq = new SelectQueryImpl(new Table("MerakiDeviceDetails"));
            final Column clientCount = new Column("MerakiAPLastPolledData", "CLIENTCOUNT").summation();
            clientCount.setColumnAlias("CLIENTCOUNT");
            sq.addSelectColumn(clientCount);
            final Join j1 = new Join("MerakiDeviceDetails", "MerakiAPLastPolledData", new String[]{"DEVICEMONAME"}, new String[]{"DEVICEMONAME"}, Join.LEFT_JOIN);
            sq.addJoin(j1);
            final Criteria crit = new Criteria(new Column("MerakiDeviceDetails", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL).and(new Criteria(new Column("MerakiDeviceDetails", "MODEL"), "MR*", QueryConstants.LIKE));
            sq.setCriteria(crit);
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            // An aggregate with no GROUP BY returns exactly one row, so only the first row is
            // read.
            if (ds.next()) {
                return getResultStringData(ds.getAsString("CLIENTCOUNT"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "NA";
    }

    /**
     * Builds the node list and a deduplicated link list for one network of a controller. It uses
     * two separate reads: the devices with their optional ManagedObject, and the network's
     * wired-topology rows. Links are then matched to devices in memory, without another query per
     * device.
     */
    public Map getMerakiNetworkTopology(final String controllerName, final String networkMOName) throws DataAccessException {
        final Map topoView = new HashMap();
        final List linkDetails = new ArrayList();
        final List devDetails = new ArrayList();
        final Set linkCache = new HashSet();
        SelectQuery sq = new SelectQueryImpl(new Table("MerakiDeviceDetails"));
        sq.addSelectColumn(new Column("MerakiDeviceDetails", "*"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));
        sq.addJoin(new Join("MerakiDeviceDetails", "ManagedObject", new Criteria(new Column("MerakiDeviceDetails", "MOID"), new Column("ManagedObject", "MOID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("MerakiDeviceDetails", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL).and(new Criteria(new Column("MerakiDeviceDetails", "NETWORKMONAME"), networkMOName, QueryConstants.EQUAL)));
        final DataObject devDO = DataAccess.get(sq);
        sq = new SelectQueryImpl(new Table("MerakiCtrlrNetworkDetails"));
        sq.addSelectColumn(new Column("MerakiCtrlrNetworkDetails", "*"));
        sq.addSelectColumn(new Column("MerakiWiredTopoDetails", "*"));
        // The network and its wired-topology rows are joined on NETWORKID, not NETWORKMONAME.
        sq.addJoin(new Join("MerakiCtrlrNetworkDetails", "MerakiWiredTopoDetails", new Criteria(new Column("MerakiCtrlrNetworkDetails", "NETWORKID"), new Column("MerakiWiredTopoDetails", "NETWORKID"), QueryConstants.EQUAL), Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("MerakiCtrlrNetworkDetails", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL).and(new Criteria(new Column("MerakiCtrlrNetworkDetails", "NETWORKMONAME"), networkMOName, QueryConstants.EQUAL)));
        final DataObject clientDO = DataAccess.get(sq);
        Iterator<Row> itr = devDO.getRows("MerakiDeviceDetails");
        while (itr.hasNext()) {
            final Properties devProps = new Properties();
            final Row row = itr.next();
            final Row moRow = devDO.getRow("ManagedObject", row);
            final String dest = (String) row.get("DEVICEMONAME");
            // Filters the prefetched wired rows for those whose CLIENTDEVICEMONAME is this device.
            // Each link therefore runs from that row's CONNECTEDDEVICEMONAME to the current
            // device.
            final Iterator<Row> clientItr = clientDO.getRows("MerakiWiredTopoDetails", new Criteria(new Column("MerakiWiredTopoDetails", "CLIENTDEVICEMONAME"), dest, QueryConstants.EQUAL));
            while (clientItr.hasNext()) {
                final Row client = clientItr.next();
                if (client != null) {
                    final String source = (String) client.get("CONNECTEDDEVICEMONAME");
                    // Keeps one link per unordered pair. With A to B already added, a later B to A
                    // or a second A to B is dropped, and a link from A to A is never added.
                    if (!this.skipLink(linkCache, source, dest)) {
                        final Properties linkProps = new Properties();
                        linkProps.setProperty("from", source);
                        linkProps.setProperty("to", dest);
                        linkDetails.add(linkProps);
                    }
                }
            }
            // Status number and label follow the same rules as getMerakiDevices. The difference is
            // that the display name here is taken without the 'NA' substitution.
            int status = 7;
            String dispName = (String) row.get("DISPLAYNAME");
            if (moRow != null) {
                status = (int) moRow.get("STATUS");
                dispName = (String) moRow.get("DISPLAYNAME");
            }
            String advanceMonitoring = getResultStringData((String) row.get("ADVANCEMONITORING"));
            devProps.setProperty("statusNum", String.valueOf(status));
            if (advanceMonitoring.equals("true")) {
                if (status == 7) {
                    devProps.setProperty("statusStr", NmsUtil.GetString("UnManaged"));
                } else {
                    devProps.setProperty("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                }
            } else {
                devProps.setProperty("statusNum", "7");
                devProps.setProperty("statusStr", NmsUtil.GetString("webclient.reports.tags.notmonitored"));
            }
            devProps.setProperty("deviceName", dest);
            devProps.setProperty("deviceDisplayName", dispName);
            devProps.setProperty("serialNumber", (String) row.get("SERIALNUMBER"));
            devProps.setProperty("macAddress", (String) row.get("MACADDRESS"));
            devProps.setProperty("ipAddress", (String) row.get("IPADDRESS"));
            final String model = (String) row.get("MODEL");
            devProps.setProperty("model", model);
            // The type is the first two characters of MODEL; for example 'MS220' gives 'MS'.
            devProps.setProperty("type", model.substring(0, 2));
            devProps.setProperty("configTime", "");
            devProps.setProperty("firmware", (String) row.get("FIRMWARE"));
            devDetails.add(devProps);
        }
        topoView.put("linkDetails", linkDetails);
        topoView.put("Devices", devDetails);
        return topoView;
    }

    /**
     * Counts devices per network and severity. The query groups by network, ManagedObject STATUS
     * and ADVANCEMONITORING, so one network can return several rows. These are folded into one
     * Properties per network display name, keyed by severity name and holding the count as text.
     */
    public Map getMerakiDeviceByNetwork(final String controllerName) {
        final Map<String, Properties> nwMap = new HashMap<String, Properties>();
        Connection conn = null;
        DataSet ds = null;
        try {
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            final SelectQuery sq = new SelectQueryImpl(new Table("MerakiCtrlrNetworkDetails"));
            final Column devCount = new Column("MerakiDeviceDetails", "DEVICEMONAME").distinct().count();
            devCount.setColumnAlias("DEVICECOUNT");
            sq.addSelectColumn(devCount);
            final Column devStatus = new Column("ManagedObject", "STATUS");
            sq.addSelectColumn(devStatus);
            final Column nwDispName = new Column("MerakiCtrlrNetworkDetails", "NETWORKNAME");
            sq.addSelectColumn(nwDispName);
            final Column nwName = new Column("MerakiCtrlrNetworkDetails", "NETWORKMONAME");
            sq.addSelectColumn(nwName);
            final Column advMonitor = new Column("MerakiDeviceDetails", "ADVANCEMONITORING");
            sq.addSelectColumn(advMonitor);
            final Join j1 = new Join("MerakiCtrlrNetworkDetails", "MerakiDeviceDetails", new String[]{"NETWORKMONAME"}, new String[]{"NETWORKMONAME"}, Join.LEFT_JOIN);
            sq.addJoin(j1);
            final Join j2 = new Join("MerakiDeviceDetails", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN);
            sq.addJoin(j2);
            final Criteria crit = new Criteria(new Column("MerakiCtrlrNetworkDetails", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            final List<Column> groupByColumns = new ArrayList<Column>();
            groupByColumns.add(nwName);
            groupByColumns.add(nwDispName);
            groupByColumns.add(devStatus);
            groupByColumns.add(advMonitor);
            final GroupByClause groupBy = new GroupByClause(groupByColumns);
            sq.setGroupByClause(groupBy);
            sq.addSortColumn(new SortColumn(devCount, false));
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            while (ds.next()) {
                Properties nwData = new Properties();
                // The map key is the display name NETWORKNAME, so two networks that share a
                // display name are merged into one entry.
                final String network = ds.getAsString("NETWORKNAME");
                int status = 7;
                // A device with no ManagedObject has a null STATUS and is counted under status 7.
                // A network with no devices gives a single row with count 0, also under 7.
                if (ds.getValue("STATUS") != null) {
                    status = (int) ds.getValue("STATUS");
                }
                final String statusStr = SeverityInfo.getInstance().getName(status);
                // Counts are added to any value already stored for the same severity name. For
                // example, two rows for network 'HQ' with status 5 and counts 2 and 1, split only
                // by ADVANCEMONITORING, end up as '3' under status 5's name.
                int statusCount = (ds.getValue("DEVICECOUNT") != null) ? ((int) ds.getValue("DEVICECOUNT")) : 0;
                if (nwMap.containsKey(network)) {
                    nwData = nwMap.get(network);
                    statusCount += Integer.valueOf(nwData.getProperty(statusStr, "0"));
                    nwData.setProperty(statusStr, String.valueOf(statusCount));
                } else {
                    // A network seen for the first time starts with '0' under the names of
                    // statuses 1, 2, 3, 5 and 7, then stores its own count. A status outside those
                    // five adds its own key.
                    nwData.setProperty(SeverityInfo.getInstance().getName(1), "0");
                    nwData.setProperty(SeverityInfo.getInstance().getName(2), "0");
                    nwData.setProperty(SeverityInfo.getInstance().getName(3), "0");
                    nwData.setProperty(SeverityInfo.getInstance().getName(5), "0");
                    nwData.setProperty(SeverityInfo.getInstance().getName(7), "0");
                    nwData.setProperty(statusStr, String.valueOf(statusCount));
                }
                nwMap.put(network, nwData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return nwMap;
    }

    // Records a link the first time its pair is seen in either direction; repeats and self links are skipped.
    public boolean skipLink(final Set linkCache, final String source, final String dest) {
        // The pair is stored only as source~dest. The extra check for dest~source is what makes
        // the lookup independent of direction. A false result tells the caller to draw the link.
        if (!linkCache.contains(source + "~" + dest) && !linkCache.contains(dest + "~" + source) && !source.equals(dest)) {
            linkCache.add(source + "~" + dest);
            return false;
        }
        return true;
    }

    /**
     * Returns true when at least one MerakiControllerDetails row has this NAME.
     */
    public boolean isMerakiController(final String controllerName) throws DataAccessException {
        final DataObject dObj = DataAccess.get("MerakiControllerDetails", new Criteria(new Column("MerakiControllerDetails", "NAME"), controllerName, QueryConstants.EQUAL));
        if (dObj != null && dObj.size("MerakiControllerDetails") > 0) {
            return true;
        }
        return false;
    }

    /**
     * Matches on DEVICEMONAME or on MOID, so either one alone is enough. For example, a known MOID
     * paired with an unknown name still returns true.
     */
    public boolean isMerakiDevice(final String deviceName, final long moid) throws DataAccessException {
        final DataObject dObj = DataAccess.get("MerakiDeviceDetails", new Criteria(new Column("MerakiDeviceDetails", "DEVICEMONAME"), deviceName, QueryConstants.EQUAL).or(new Criteria(new Column("MerakiDeviceDetails", "MOID"), Long.valueOf(moid), QueryConstants.EQUAL)));
        if (dObj != null && dObj.size("MerakiDeviceDetails") > 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks a key in order. The org fetch must return something, it must not be an API error, the
     * controller must exist, and its stored CONTROLLERORGID must be one of the returned org IDs.
     * The result holds ERROR with a numeric code, API_ERROR with the service's message, or SUCCESS
     * with a code.
     */
    public Map<Object, Object> testMerakiAPIKey(final String controllerName, final String merakiAPIKey) throws Exception {
        final Map<Object, Object> returnMap = new HashMap<Object, Object>();
        final Map<Object, Object> merakiOrgs = this.fetchMerakiOrganizations(merakiAPIKey);
        if (merakiOrgs == null || merakiOrgs.isEmpty()) {
            returnMap.put("ERROR", 5135);
            return returnMap;
        }
        if (merakiOrgs.containsKey("API_ERROR")) {
            final String errorMsg = (String) merakiOrgs.get("API_ERROR");
            returnMap.put("API_ERROR", errorMsg);
            return returnMap;
        }
        // An unknown controller name and a key whose organizations leave out the controller's org
        // both produce the same ERROR code.
        final String ctrlrID = this.getCtrlrIDForDevice(controllerName);
        if (ctrlrID == null) {
            returnMap.put("ERROR", 5137);
            return returnMap;
        }
        if (merakiOrgs.containsKey(ctrlrID)) {
            returnMap.put("SUCCESS", 5147);
            return returnMap;
        }
        returnMap.put("ERROR", 5137);
        return returnMap;
    }

    /**
     * Runs the same checks as testMerakiAPIKey but reduces every outcome to a boolean. The key is
     * written only after its org list is confirmed to include this controller's org, so a key for
     * another organization is never stored.
     */
    public boolean updateMerakiAPIKey(final String controllerName, final String merakiAPIKey) throws Exception {
        final Map<Object, Object> returnMap = new HashMap<Object, Object>();
        final Map<Object, Object> merakiOrgs = this.fetchMerakiOrganizations(merakiAPIKey);
        if (merakiOrgs == null || merakiOrgs.isEmpty() || merakiOrgs.containsKey("API_ERROR")) {
            return false;
        }
        final String ctrlrID = this.getCtrlrIDForDevice(controllerName);
        if (ctrlrID != null && merakiOrgs.containsKey(ctrlrID)) {
            if (this.updateMerakiAPIKeyinDB(controllerName, merakiAPIKey)) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Finds the controller's RESTAPIKEYAUTH row through RESTAPICREDENTIALMAP, joined on MOID and
     * then CREDENTIALID. The new key is encrypted with the module key for
     * CREDENTIAL_RESTAPIKEYAUTH and saved in APIKEY. Returns false when no credential row is
     * linked; only the first such row is changed.
     */
    public boolean updateMerakiAPIKeyinDB(final String controllerName, String merakiAPIKey) throws DataAccessException {
        final SelectQueryImpl sq = new SelectQueryImpl(new Table("MerakiControllerDetails"));
        sq.addSelectColumn(new Column("RESTAPICREDENTIALMAP", "*"));
        sq.addSelectColumn(new Column("MerakiControllerDetails", "*"));
        sq.addSelectColumn(new Column("RESTAPIKEYAUTH", "*"));

        sq.addJoin(new Join("MerakiControllerDetails", "RESTAPICREDENTIALMAP", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("RESTAPICREDENTIALMAP", "RESTAPIKEYAUTH", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN));

        Criteria crit = new Criteria(new Column("MerakiControllerDetails", "NAME"), controllerName, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        final DataObject dObj = DataAccess.get(sq);
        if (dObj == null) {
            return false;
        }
        final Row row = dObj.getRow("RESTAPIKEYAUTH");
        if (row == null) {
            return false;
        }
        String key = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("CREDENTIAL_RESTAPIKEYAUTH");
        merakiAPIKey = ITOMSecurityUtil.getInstance().encryptWithKey(key, merakiAPIKey);
        row.set("APIKEY", merakiAPIKey);
        // updateRow marks the row as changed inside the DataObject; DataAccess.update then writes
        // that change to the database.
        dObj.updateRow(row);
        DataAccess.update(dObj);
        return true;
    }

    /**
     * Returns the CONTROLLERORGID of the controller with this NAME, or null when there is no such
     * controller. If several rows match, the first one is used.
     */
    public String getCtrlrIDForDevice(final String controllerName) throws DataAccessException {
        final Row row = DataAccess.get("MerakiControllerDetails", new Criteria(new Column("MerakiControllerDetails", "NAME"), controllerName, QueryConstants.EQUAL)).getRow("MerakiControllerDetails");
        if (row == null) {
            return null;
        }
        return (String) row.get("CONTROLLERORGID");
    }

    /**
     * For one device, sums client count and usage from polled data for each SSID name and poll
     * time, with the newest poll first. The DISTINCT subquery reduces MerakiMRSSIDDetails to
     * unique number, name and device triples, so a duplicated detail row cannot double a polled
     * row in the join. Errors give the entries read so far.
     */
    public List<Properties> getMRSSIDs(final String deviceName) {
        final List<Properties> ssidList = new ArrayList<Properties>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            final String query = "SELECT mr.SSIDNAME,SUM(CLIENTCOUNT) as CLIENTCOUNT,sum(TOTALUSAGE) as TOTALUSAGE,pd.LASTPOLLEDTIME from MerakiAPLAstPolledData pd INNER JOIN (Select distinct(SSIDNUMBER),SSIDNAME,DEVICEMONAME from MerakiMRSSIDDetails) mr on mr.SSIDNUMBER=pd.SSIDNUMBER and mr.DEVICEMONAME=pd.DEVICEMONAME INNER JOIN MerakiDeviceDetails md on pd.DEVICEMONAME=md.DEVICEMONAME INNER JOIN ManagedObject mo on md.MOID=mo.MOID where mo.NAME=? GROUP BY mr.SSIDNAME,pd.LASTPOLLEDTIME order by pd.LASTPOLLEDTIME desc";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            ps.setString(1, deviceName);
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                final Properties props = new Properties();
                props.setProperty("ssidName", rs.getString("SSIDNAME"));
                props.setProperty("ClientCount", getResultStringData(rs.getString("CLIENTCOUNT")));
                props.setProperty("usage", OpManagerUtil.getInstance().getFormattedIfSpeed(rs.getLong("TOTALUSAGE") * 1000L) + "Bps");
                // LASTPOLLEDTIME goes to getTimeFormat without scaling, and a value of 0 prints as
                // 'NA'.
                props.setProperty("lastpolledtime", this.getTimeFormat(rs.getLong("LASTPOLLEDTIME")));
                ssidList.add(props);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return ssidList;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return ssidList;
    }

    /**
     * Returns the range SSID names with the highest summed usage across a controller's polled
     * data. Grouping is only by SSID name, so the same name on several devices is summed together.
     * PostgreSQL binds the limit as a LIMIT parameter; for MSSQL the int is joined into a TOP
     * clause in the query text.
     */
    public List<Properties> getTopSSIDByNwUsage(final String controllerName, final int range) {
        final List<Properties> ssidList = new ArrayList<Properties>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        final String dbType = PureServerUtils.getDatabaseName();
        try {
            String query = "";
            if (dbType.equals("POSTGRESQL")) {
                query = "SELECT mr.SSIDNAME,sum(TOTALUSAGE) as TOTALUSAGE from MerakiAPLAstPolledData pd INNER JOIN (Select distinct(SSIDNUMBER),SSIDNAME,DEVICEMONAME from MerakiMRSSIDDetails) mr on mr.DEVICEMONAME=pd.DEVICEMONAME and mr.SSIDNUMBER=pd.SSIDNUMBER where pd.CONTROLLERMONAME=? GROUP BY mr.SSIDNAME order by TOTALUSAGE desc LIMIT ?";
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
                ps.setString(1, controllerName);
                ps.setInt(2, range);
            } else if (dbType.equals("MSSQL")) {
                query = "SELECT TOP "
                        + range
                        + " mr.SSIDNAME,sum(pd.TOTALUSAGE) as TOTALUSAGE from MerakiAPLAstPolledData pd INNER JOIN (Select distinct(SSIDNUMBER),SSIDNAME,DEVICEMONAME from MerakiMRSSIDDetails) mr on mr.DEVICEMONAME=pd.DEVICEMONAME and mr.SSIDNUMBER=pd.SSIDNUMBER where pd.CONTROLLERMONAME=? GROUP BY mr.SSIDNAME order by TOTALUSAGE desc";
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
                ps.setString(1, controllerName);
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                final Properties props = new Properties();
                props.setProperty("ssidName", rs.getString("SSIDNAME"));
                props.setProperty("usage", OpManagerUtil.getInstance().getFormattedIfSpeed(rs.getLong("TOTALUSAGE") * 1000L) + "Bps");
                ssidList.add(props);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return ssidList;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return ssidList;
    }

    /**
     * Returns the top range devices of a controller by summed polled usage. Range(1, range) keeps
     * the first range rows after the descending sort on usage. The filter is on the polled data's
     * CONTROLLERMONAME rather than on the device table's.
     */
    public List<Properties> getTopDevicesByNwUsage(final String controllerName, final int range) {
        final List<Properties> ssidList = new ArrayList<Properties>();
        Connection conn = null;
        DataSet ds = null;
        try {
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            final SelectQueryImpl sq = new SelectQueryImpl(new Table("MerakiDeviceDetails"));
            final Column deviceName = new Column("MerakiDeviceDetails", "DEVICEMONAME");
            sq.addSelectColumn(deviceName);
            final Column dispName = new Column("MerakiDeviceDetails", "DISPLAYNAME");
            sq.addSelectColumn(dispName);
            final Column advMonitor = new Column("MerakiDeviceDetails", "ADVANCEMONITORING");
            sq.addSelectColumn(advMonitor);
            final Column moDispName = new Column("ManagedObject", "DISPLAYNAME");
            moDispName.setColumnAlias("MODISPLAYNAME");
            sq.addSelectColumn(moDispName);
            final Column clientCount = new Column("MerakiAPLastPolledData", "CLIENTCOUNT").summation();
            clientCount.setColumnAlias("CLIENTCOUNT");
            sq.addSelectColumn(clientCount);
            final Column usage = new Column("MerakiAPLastPolledData", "TOTALUSAGE").summation();
            usage.setColumnAlias("TOTALUSAGE");
            sq.addSelectColumn(usage);
            final Join j1 = new Join("MerakiDeviceDetails", "MerakiAPLastPolledData", new String[]{"DEVICEMONAME"}, new String[]{"DEVICEMONAME"}, Join.INNER_JOIN);
            sq.addJoin(j1);
            final Join j2 = new Join("MerakiDeviceDetails", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN);
            sq.addJoin(j2);
            final Criteria crit = new Criteria(new Column("MerakiAPLastPolledData", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            final List<Column> groupByColumns = new ArrayList<Column>();
            groupByColumns.add(dispName);
            groupByColumns.add(deviceName);
            groupByColumns.add(moDispName);
            groupByColumns.add(advMonitor);
            final GroupByClause groupBy = new GroupByClause(groupByColumns);
            sq.setGroupByClause(groupBy);
            sq.addSortColumn(new SortColumn(usage, false));
            sq.setRange(new Range(1, range));
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            while (ds.next()) {
                final Properties props = new Properties();
                // The display name is chosen by the advance-monitoring flag, as in
                // getMerakiClientsForNetwork: the ManagedObject name for 'true', the detail-table
                // name otherwise.
                if (ds.getAsString("ADVANCEMONITORING").equals("true")) {
                    props.setProperty("displayName", ds.getAsString("MODISPLAYNAME"));
                } else {
                    props.setProperty("displayName", ds.getAsString("DISPLAYNAME"));
                }
                props.setProperty("advanceMonitoringEnabled", ds.getAsString("ADVANCEMONITORING"));
                props.setProperty("deviceName", ds.getAsString("DEVICEMONAME"));
                props.setProperty("clients", getResultStringData(ds.getAsString("CLIENTCOUNT")));
                props.setProperty("usage", OpManagerUtil.getInstance().getFormattedIfSpeed(ds.getAsLong("TOTALUSAGE") * 1000L) + "Bps");
                ssidList.add(props);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ssidList;
    }

    /**
     * Decides whether a managed object counts as one of the MerakiRadio, MerakiVision or
     * MerakiCellularGateway kinds. OpManagerObject instances are judged by category and other
     * objects by TYPE. Within a matching kind, a DEVICEMONAME user property is enough; without it,
     * the detail table's MODEL prefix decides. Any exception is logged and gives false.
     */
    public boolean isMerakiAPObj(final ManagedObject mo) {
        try {
            // An OpManagerObject with any other category returns false, even if it carries a
            // DEVICEMONAME property.
            if (mo instanceof OpManagerObject) {
                final String category = ((OpManagerObject) mo).getCategory();
                if (category.equals("MerakiRadio") || category.equals("MerakiVision") || category.equals("MerakiCellularGateway")) {
                    final Object obj = mo.getUserProperty("DEVICEMONAME");
                    if (obj != null) {
                        return true;
                    }
                    return this.isMerakiAP(mo.getName());
                }
            } else {
                final String type = mo.getType();
                if (type.equals("Meraki MV Series") || type.equals("Meraki MG Series") || type.equals("Meraki MR Series")) {

                    Object obj = mo.getUserProperty("DEVICEMONAME");
                    if (obj != null) {
                        return true;
                    }
                    return this.isMerakiAP(mo.getName());
                } else {
                    // For a non-OpManagerObject with any other TYPE, a DEVICEMONAME property alone
                    // returns true and is logged. Without the property the result is false and no
                    // table lookup is made.
                    final Object obj = mo.getUserProperty("DEVICEMONAME");
                    if (obj != null) {
                        OpManagerLogger.WIRELESS_OUT.log("MerakiAPIUtil.isMerakiAPObj :: mo.getUserProperty(DEVICEMONAME) :: true", 1);
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            OpManagerLogger.WIRELESS_OUT.log("MerakiAPIUtil.isMerakiAPObj :: Exception thrown " + ex, 1);
            return false;
        }
        return false;
    }

    /**
     * Returns true when the detail row for this DEVICEMONAME has a model starting with MR, MV or
     * MG; for example 'MV12' gives true and 'MS220' gives false. No row gives false.
     */
    private boolean isMerakiAP(final String deviceName) throws DataAccessException {
        final DataObject dObj = DataAccess.get("MerakiDeviceDetails", new Criteria(new Column("MerakiDeviceDetails", "DEVICEMONAME"), deviceName, QueryConstants.EQUAL));
        if (dObj != null) {
            final Row dRow = dObj.getRow("MerakiDeviceDetails");
            if (dRow != null) {
                final String model = (String) dRow.get("MODEL");
                if (model.startsWith("MR") || model.startsWith("MV") || model.startsWith("MG")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes a mix of DEVICEMONAMEs and ManagedObject NAMEs and returns the distinct controller
     * names of the matched devices, in row order. It returns null unless the number of matched
     * detail rows equals the array length; for example two names with one unknown give null. A
     * database error gives the list built so far, which may be empty.
     */
    public List<String> getMerakiControllerNameForDevice(final String[] merakiDevices) {
        final List<String> controllerList = new ArrayList<String>();
        try {
            final SelectQuery sq = new SelectQueryImpl(new Table("MerakiDeviceDetails"));
            sq.addSelectColumn(new Column("MerakiDeviceDetails", "*"));
            sq.addJoin(new Join("MerakiDeviceDetails", "ManagedObject", new String[]{"MOID"},
                    new String[]{"MOID"}, Join.LEFT_JOIN));
            // A device matches on either column. Listing one device under both its DEVICEMONAME
            // and its NAME therefore yields one row for two entries, and the length check returns
            // null.
            final Criteria crit = new Criteria(new Column("MerakiDeviceDetails", "DEVICEMONAME"), merakiDevices, QueryConstants.IN).or(new Criteria(new Column("ManagedObject", "NAME"), merakiDevices, QueryConstants.IN));
            sq.setCriteria(crit);
            final DataObject devDO = DataAccess.get(sq);
            final int devCount = devDO.size("MerakiDeviceDetails");
            if (devCount != merakiDevices.length) {
                return null;
            }
            final Iterator<Row> itr = devDO.getRows("MerakiDeviceDetails");
            while (itr.hasNext()) {
                final Row row = itr.next();
                final String controllerName = (String) row.get("CONTROLLERMONAME");
                // List.contains keeps each controller name once even when several devices share
                // it.
                if (!controllerList.contains(controllerName)) {
                    controllerList.add(controllerName);
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return controllerList;
    }
}
