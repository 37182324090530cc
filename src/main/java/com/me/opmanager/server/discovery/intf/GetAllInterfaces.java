/*
 * Discovers the SNMP interfaces of one node as a Runnable task. run checks that the node speaks
 * SNMP, walks its interface table through SnmpPing and passes the resulting map to addInterfaces.
 * getSnmpInterfaces turns each table row, and each sub-interface IP listed in it, into an
 * SnmpInterface, either newly built or checked out of the topology when a known interface matches.
 * It then fills the fields through the set* helpers and applies the filter and the rediscovery
 * rule. New interfaces are added by addSNMPInterfaces under global and per-device count limits,
 * matched ones are updated on their own threads, and the shared counter is incremented on each
 * early exit and after adding.
 */
package com.me.opmanager.server.discovery.intf;

import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataPollHandler;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.SnmpPing;
import com.adventnet.nms.util.WatchUtil;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.discovery.ScheduleDiscoveryUtil;
import com.me.opmanager.server.util.DBDumpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public class GetAllInterfaces implements Runnable {

    /**
     * Node being walked; its name keys the known-interface lookups, and its SNMP credentials and
     * addresses are copied onto every interface built here.
     */
    private final SnmpNode node;
    /**
     * Counter shared with the creator of this task; incremented when the device is skipped, its
     * walk fails, or a stage (adding, setIntfData) finishes.
     */
    private final AtomicInteger counter;
    /**
     * Shared discovery settings: topology handle, filter, rediscovery properties, interface
     * templates, file managers and the MO id counter.
     */
    private final InterfaceDiscovery.IntfParams params;
    /**
     * Known interfaces of this device, ifIndex to stored object name, taken from params by node
     * name; null when none are recorded.
     */
    private final Map<Long, String> existIntfDetails;
    /**
     * Known sub-interfaces keyed as "ifIndex~ip" (the SubIntfKey format built in processInterface)
     * to stored object name; may be null.
     */
    private final Map<String, String> existSubIntfDetails;
    /**
     * Working copy of existIntfDetails; each matched index is removed during the walk, so what
     * remains are known interfaces not seen again, which setIntfData passes to the remove rule.
     * Copying leaves the map held in params untouched.
     */
    private final Map<Long, String> existIntfDetailsClone;
    /**
     * MO id to stored name for matched interfaces whose speed is above zero; sent in one batch to
     * IntfDataPollHandler after the walk.
     */
    private final Map<Long, String> idleIntfMap;
    private static final String DEFAULT_MASK = new StringBuilder("255.255.").append("255.0").toString();
    private static final String CLASSD_MASK = new StringBuilder("255.255.").append("255.255").toString();
    private static final String ZERO_IP = new StringBuilder("0.0.").append("0.0").toString();
    private static final String LOOPBACK_IP = new StringBuilder("127.0.").append("0.1").toString();
    /**
     * Value written into the OID column of the polled-data row built by AddPolledData.
     */
    static final String OID = new StringBuilder("2.2.").append("1.10").toString();
    ScheduleDiscoveryUtil discUtil;

    /**
     * Both known-interface maps are looked up by node name, and the clone is made only when the
     * device has recorded interfaces, so it stays null otherwise.
     */
    GetAllInterfaces(SnmpNode node, AtomicInteger counter, InterfaceDiscovery.IntfParams params) {
        this.node = node;
        this.params = params;
        this.counter = counter;
        this.existIntfDetails = params.deviceVsIntf.get(node.getName());
        this.existSubIntfDetails = params.deviceVsSubIntf.get(node.getName());
        this.existIntfDetailsClone = existIntfDetails != null ? new HashMap<Long, String>(existIntfDetails) : null;
        this.idleIntfMap = new HashMap<Long, String>();
        this.discUtil = ScheduleDiscoveryUtil.getInstance();
    }

    @Override
    public void run() {
        TreeMap intfMap = null;
        // A node without working SNMP credentials is counted as finished without any walk.
        if (!this.node.getIsSNMP()) {
            this.counter.incrementAndGet();
            DiscoveryAPI.println("#GetAllInterfaces## Snmpcredential faild for the device :: " + this.node.getName() + "  counter :: " + counter.get());
            return;
        }
        // The probe uses the node's DNS name, community and port; for v3 the user and context
        // names are added as well.
        SnmpPing sping = new SnmpPing();
        sping.host = this.node.getDnsName();
        sping.community = this.node.getCommunity();
        sping.port = this.node.getSnmpport() + "";
        if (this.node.getVersion().equalsIgnoreCase("v3")) {
            sping.setUserName(this.node.getUserName(), this.node.getContextName());
        }

        // Returns the interface table as a TreeMap keyed by ifIndex (Long) with one Hashtable of
        // attributes per row, or null when the walk yields nothing.
        intfMap = sping.getAllInterfacesMap(node, new Properties());

        addInterfaces(intfMap);
    }

    private void addInterfaces(TreeMap intfMap) {
        DiscoveryAPI.println("#GetAllInterfaces## InterfaceList for the device :: " + node.getName() + " Interfaces :: " + intfMap);
        // A null map means no table was read; the device is counted and nothing is added or
        // updated.
        if (intfMap == null) {
            counter.incrementAndGet();
            return;
        }
        try {
            List<SnmpInterface> snmpInterfaces = getSnmpInterfaces(intfMap);
            PureServerUtils.getDatabaseName();
            addSNMPInterfaces(snmpInterfaces);
        } catch (Exception x) {
            counter.incrementAndGet();
            x.printStackTrace();
        }
    }

    /** Function to store interface details to hashmap and map absent interfaces.
     */
    public List<SnmpInterface> getSnmpInterfaces(TreeMap intfMap) throws Exception {
        // Rows are visited in ascending ifIndex order, sub-interfaces of a row before the row
        // itself, and all share addedIntfNameList so a stored name claimed by ifName matching is
        // not claimed again later in the walk.
        List<SnmpInterface> snmpInterfaces = new ArrayList<SnmpInterface>(intfMap.size());
        List<String> addedIntfNameList = new ArrayList<String>();
        // Stored interfaces grouped by ifName, each giving stored object name to its recorded
        // ifIndex; used only when ifName-based rediscovery is on.
        HashMap<String, HashMap<String, Long>> intfNameMap = MODBUtil.getInstance().getIntfMoDetails();
        Iterator e = intfMap.keySet().iterator();
        while (e.hasNext()) {
            Long key = (Long) e.next();
            Hashtable hash = (Hashtable) intfMap.get(key);
            handleSubInterface(key, hash, snmpInterfaces, addedIntfNameList, intfNameMap);
            handleInterface(key, hash, snmpInterfaces, addedIntfNameList, intfNameMap);
        }
        // Idle updates are sent once per device, after every row has been processed.
        if (idleIntfMap != null && !idleIntfMap.isEmpty()) {
            IntfDataPollHandler.getInstance().updateIdleIntfs(idleIntfMap);
            DiscoveryAPI.println("IdleInterfaces update done for the node " + node.getName() + " with interfaces :: " + idleIntfMap);
        }
        return snmpInterfaces;
    }

    private void handleInterface(Long key, Hashtable hash, List<SnmpInterface> result, List<String> addedIntfNameList, HashMap<String, HashMap<String, Long>> intfNameMap) throws Exception {
        String ip = (String) hash.get("IPAddr");
        if ((ip == null) || ((ip != null) && ((ip.equals(ZERO_IP)) || (ip.equals(LOOPBACK_IP))))) {
            ip = "";
        }
        processInterface(key, ip, Boolean.FALSE, hash, result, addedIntfNameList, intfNameMap);
    }

    /**
     * Resolves which stored interface, if any, this row corresponds to, then either builds a new
     * object or checks the stored one out, fills it in, and sends it to the result list (new) or
     * to a background update (existing).
     */
    private void processInterface(Long key, String ip, boolean isSubInterface, Hashtable hash, List<SnmpInterface> result, List<String> addedIntfNameList, HashMap<String, HashMap<String, Long>> intfNameMap) throws Exception {
        HashMap<String, String> interfacesettings = InterfaceHandlingDBUtil.interfaceSettingsProps;
        String ifName = null;
        Long ifIndex = 0L;
        int count = 0;
        String SubIntfKey = key + "~" + ip;
        // With IFNAME_INTF_REDISCOVERY on, a stored interface is matched by its ifName, so one
        // whose ifIndex changed is still found.
        if ((interfacesettings != null) && ("TRUE".equalsIgnoreCase(interfacesettings.get("IFNAME_INTF_REDISCOVERY")))) {
            ifName = (String) hash.get("ifName");
            HashMap<String, Long> intfDetailsMap = intfNameMap.get(ifName);
            if (intfDetailsMap != null && (!intfDetailsMap.isEmpty())) {
                for (String name : intfDetailsMap.keySet()) {
                    if (!addedIntfNameList.contains(name) && count == 0) {
                        ifIndex = intfDetailsMap.get(name);
                        if (isSubInterface) {
                            SubIntfKey = ifIndex + "~" + ip;
                            ifName = (existSubIntfDetails != null) ? existSubIntfDetails.get(SubIntfKey) : null;
                        } else {
                            ifName = name;
                        }
                        count++;
                    }
                }
            } else {
                // No stored entry for this ifName, so it falls back to the index-based lookup, as
                // when the setting is off.
                ifName = isSubInterface ? (existSubIntfDetails != null ? existSubIntfDetails.get(SubIntfKey) : null) : (existIntfDetails != null ? existIntfDetails.get(key) : null);
                DiscoveryAPI.println("#GetAllInterfaces## >>> isSubInterface : " + isSubInterface + " >>> SubIntfKey : " + SubIntfKey + " >>> ifName : " + ifName);
            }
            // The resolved name is recorded even when null, marking it as taken for the rest of
            // the walk.
            addedIntfNameList.add(ifName);
        } else {
            ifName = isSubInterface ? (existSubIntfDetails != null ? existSubIntfDetails.get(SubIntfKey) : null) : (existIntfDetails != null ? existIntfDetails.get(key) : null);
            DiscoveryAPI.println("#GetAllInterfaces## >>> isSubInterface : " + isSubInterface + " >>> SubIntfKey : " + SubIntfKey + " >>> ifName : " + ifName);
        }
        boolean isExist = false;
        SnmpInterface intf;
        // A new object is built when nothing matched or when rediscovery is disabled, even if a
        // stored name was found.
        if ((ifName == null) || (!params.doRediscovery)) {
            intf = newSnmpInterface(key, ip, isSubInterface, hash);
        } else {
            intf = (SnmpInterface) params.topo.checkOut(ifName, 5);
            isExist = true;
            // When matched by ifName with a stored index, the walked index replaces it and the
            // stored index is removed from the clone; e.g. stored index 5 found at key 8 sets
            // ifIndex 8 and removes 5. Otherwise the walked key itself is removed.
            if ((interfacesettings != null) && ("TRUE".equalsIgnoreCase(interfacesettings.get("IFNAME_INTF_REDISCOVERY")) && ifIndex != null && ifIndex != 0L)) {
                intf.setIfIndex(key);
                if (existIntfDetailsClone != null) {
                    existIntfDetailsClone.remove(ifIndex);
                }
            } else if (existIntfDetailsClone != null) {
                existIntfDetailsClone.remove(key);
            }
        }
        // A failed checkout leaves nothing to fill in, so the row is dropped.
        if (intf == null) {
            return;
        }
        // Must run before setMaskAndDescr and setNameAndSpeed, because it compares against the
        // description, alias and name still held on the object before they are overwritten.
        setDisplayName(key, hash, intf, isExist);
        setMaskAndDescr(hash, intf);
        intf.setIpAddress(ip);
        intf.setIsSubInterface(isSubInterface);
        setNameAndSpeed(key, hash, intf, isExist);
        setStatusAndTraffic(hash, intf, isSubInterface);
        setGeneralProperties(intf);
        setMOProp(intf);
        setNetwork(ip, intf);
        // Interfaces that end up with no display name are dropped without being added or updated.
        if ((intf.getDisplayName() == null) || ("".equals(intf.getDisplayName()))) {
            DiscoveryAPI.println("#GetAllInterfaces## Interface displayName null or empty returned for the interface :: " + intf.getProperties());
            return;
        }
        boolean proceed = params.filter != null ? params.filter.doFilter(intf) : true;
        if (!proceed) {
            return;
        }
        // The rediscovery rule can unmanage the interface (still kept) or skip it entirely.
        if (!checkRediscoveryRule(intf)) {
            return;
        }
        // Existing interfaces with a positive speed are queued for the idle update under their MO
        // id and the stored name.
        if (isExist) {
            long ifSpeed = intf.getIfSpeed();
            if (ifSpeed > 0L) {
                long moid = intf.getMoID();
                idleIntfMap.put(moid, ifName);
            }
            updateObject(intf);
        } else {
            // New interfaces are only collected here; addSNMPInterfaces later adds them subject to
            // the count limits.
            result.add(intf);
            DiscoveryAPI.println("#GetAllInterfaces## addObject done for :: " + intf);
            if (params.logReport) {
                discUtil.logIntfReport(intf, "Interface Added Successfully", "ADD", params.rediscoveryProps);
            }
        }
    }

    /**
     * Each update runs on its own thread so the walk does not wait for the topology; failures are
     * only printed.
     */
    private void updateObject(final SnmpInterface intf) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    params.topo.updateObject(intf, false, true);
                    DiscoveryAPI.println("#GetAllInterfaces## updateObject done for :: " + intf);
                    if (params.logReport) {
                        discUtil.logIntfReport(intf, "Interface Updated Successfully", "UPDATE", params.rediscoveryProps);
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }

        }).start();

    }

    /**
     * Recomputes the display name only when the current one equals the name derived from the
     * stored description, alias and ifName, or equals the object name, so a display name set by
     * hand is kept. E.g. stored "Gi0/1" derived from stored fields is replaced; "Uplink" is left
     * alone. An empty derived name falls back to the object name.
     */
    private void setDisplayName(Long key, Hashtable hash, SnmpInterface intf, boolean isExist) throws Exception {
        String ifAlias = (String) hash.get("ifAlias");
        String intfName = (String) hash.get("ifName");
        String tempDescr = hash.get("Descr") == null ? "" : (String) hash.get("Descr");//No% I18N

        String ifDescr = NmsUtil.removeUnwantedChars(tempDescr);
        String DB_DISPLAY_NAME_WHILE_REDISC = InterfaceHandlingDBUtil.getInstance().getIntfDisplayName(intf.getIfDescr(), intf.getIfAlias(), intf.getIfName());
        String olddispName = intf.getDisplayName();
        if (DB_DISPLAY_NAME_WHILE_REDISC.equals(olddispName) || olddispName.equals(intf.getName())) {
            String dispName = InterfaceHandlingDBUtil.getInstance().getIntfDisplayName(ifDescr, ifAlias, intfName);
            if (dispName.equals("")) {
                dispName = intf.getName();
            }
            intf.setDisplayName(dispName);
        }
    }

    private void setMaskAndDescr(Hashtable hash, SnmpInterface intf) throws Exception {
        // A missing mask is stored as the empty string, which getNetAddr later returns unchanged
        // as the parent network.
        String netMask = hash.get("NetMask") == null ? "" : (String) hash.get("NetMask");
        intf.setHostNetmask(netMask);
        intf.setPhysAddr((String) hash.get("PhysAddr"));

        String tempDescr = hash.get("Descr") == null ? "" : (String) hash.get("Descr");//No% I18N
        String descr = NmsUtil.removeUnwantedChars(tempDescr);
        intf.setIfDescr(descr);

        // A missing or blank Type becomes "1", the same fallback setStatusAndTraffic uses for
        // unknown media.
        String type = (String) hash.get("Type");
        type = type != null && (!type.trim().equals("")) ? type : "1";//No%I18N
        intf.setPhysMedia(type);
    }

    private void setMOProp(SnmpInterface intf) throws Exception {
        ManagedObject mgObj = DBServer.filterList.getMOProperties(intf);
        if (mgObj != null) {
            intf = (SnmpInterface) mgObj;
        }
    }

    /**
     * The parent network is derived from the interface IP and the mask now on the object, and the
     * tester is fixed to "snmpping".
     */
    private void setNetwork(String ip, SnmpInterface intf) throws Exception {
        String netaddr = getNetAddr(ip, intf.getNetmask());
        intf.setParentNet(netaddr);
        intf.setTester("snmpping");//No%I18N
    }

    private String getNetAddr(String ip, String netmask) throws Exception {
        // An empty or null mask is returned as is, so no network is computed.
        if ((netmask == null) || (netmask.equals(""))) {
            return netmask;
        }
        // Addresses containing ':' are treated as IPv6 and handed to WatchUtil without mask
        // substitution.
        if (ip.contains(":")) {
            return WatchUtil.getNetAddr(ip, netmask);
        }
        // A mask equal to the IP itself, the all-ones mask, or the zero mask is replaced with
        // DEFAULT_MASK.
        if (ip != null && netmask != null) {
            if (ip.equals(netmask)) {
                netmask = DEFAULT_MASK;
            }
            if (netmask.equals(CLASSD_MASK)) {
                netmask = DEFAULT_MASK;
            }
            if (netmask.equals(ZERO_IP)) {
                netmask = DEFAULT_MASK;
            }
        }

        long lNetmask = WatchUtil.getAddrLong(netmask);
        long address = WatchUtil.getAddrLong(ip);

        long lNet = address & lNetmask;
        return WatchUtil.convertAddr(lNet);
    }

    /**
     * Copies the parent node's SNMP version, credentials, ports, timeout and retries so the
     * interface is polled with the same access settings.
     */
    private void setGeneralProperties(SnmpInterface intf) throws Exception {
        intf.setCommunity(node.getCommunity());
        intf.setIsSNMP(true);
        intf.setParentDNS(node.getDnsName());
        intf.setParentIp(node.getIpAddress());
        intf.setVersion(node.getVersion());
        intf.setUserName(node.getUserName());
        intf.setContextName(node.getContextName());
        intf.setSnmpport(node.getSnmpport());
        intf.setWriteCommunity(node.getWriteCommunity());

        intf.setSnmpTimeout(node.getSnmpTimeout());
        intf.setSnmpRetries(node.getSnmpRetries());

    }

    private void setStatusAndTraffic(Hashtable hash, SnmpInterface intf, boolean isSubInterface) throws Exception {
        String hcTraffic = (String) hash.get("hcTraffic");
        // Boolean.valueOf yields true only for "true" in any case; any other text sets
        // high-capacity traffic off.
        if (hcTraffic != null) {
            intf.setHcTraffic(Boolean.valueOf(hcTraffic).booleanValue());
        }
        int status;
        int ifAdminStatus;
        int ifOperStatus;

        String adminStatus = (String) hash.get("AdminStatus");//No%I18N
        // A missing or non-numeric admin or oper status, or a non-numeric media type, throws
        // NumberFormatException, which skips the rest of this method silently, leaving status and
        // template settings untouched.
        try {
            ifAdminStatus = Integer.parseInt(adminStatus);
            intf.setIfAdminStatus(ifAdminStatus);

            int tempStatus = Integer.parseInt((String) hash.get("OperStatus"));
            ifOperStatus = tempStatus;
            intf.setIfOperStatus(ifOperStatus);

            // Overall status is derived from the admin and oper status pair.
            status = OpManagerUtil.getInstance().getIntfStatus(ifAdminStatus, ifOperStatus);

            String physMedia = intf.getPhysMedia();
            // Media types without a template map to "1": null, "null", "bus", blank, "0", 273 to
            // 276, and 297 or above. E.g. "274" becomes "1" while "6" is kept.
            if ((physMedia == null) || (physMedia.equalsIgnoreCase("null")) || (physMedia.equals("bus")) || (physMedia.trim().equals("")) || (physMedia.trim().equals("0")) || (physMedia != null && Long.parseLong(physMedia) > 272L && Long.parseLong(physMedia) <= 276L) || (physMedia != null && Long.parseLong(physMedia) >= 297L)) {
                physMedia = "1";//No%I18N
            }

            // The template for the media type supplies status-poll enablement, failure threshold
            // and poll interval.
            Properties prop = params.intfTemplatesMap.get(Long.valueOf(physMedia));
            intf.setStatusPollEnabled(((Boolean) prop.get("spEnable")).booleanValue());
            intf.setFailureThreshold(((Integer) prop.get("statuspollFT")).intValue());
            intf.setPollInterval((int) ((Long) prop.get("pollInterval")).longValue());

            // Main interfaces take the computed status, and any status other than 5 also sets
            // state 2; sub-interfaces are left unmanaged and unpolled, overriding the template's
            // setting.
            if (!isSubInterface) {
                intf.setStatus(status);

                if (status != 5) {
                    intf.setState(2);
                }
            } else {
                intf.setManaged(false);
                intf.setStatusPollEnabled(false);
            }

        } catch (NumberFormatException er) {
        }

    }

    private void setNameAndSpeed(Long key, Hashtable hash, SnmpInterface intf, boolean isExist) throws Exception {
        // Only the presence of the isIpv6 key matters, not its value.
        if (hash.get("isIpv6") != null) {
            intf.setIsIpv6(true);
        }
        String ifAlias = (String) hash.get("ifAlias");
        // Alias and ifName are set only when present and not the literal text "null", so a stored
        // value is not overwritten by a missing one.
        if (ifAlias != null && (!ifAlias.trim().equalsIgnoreCase("null"))) {
            intf.setIfAlias(ifAlias);
        }

        String ifName = (String) hash.get("ifName");

        String displayName = InterfaceHandlingDBUtil.getInstance().getIntfDisplayName(intf.getIfDescr(), ifAlias, ifName);

        if (ifName != null && (!ifName.trim().equalsIgnoreCase("null"))) {
            intf.setIfName(ifName);
        }

        if ((displayName == null) || (displayName.equals(""))) {
            displayName = intf.getIfDescr();
        }

        // If Speed is missing or non-numeric, the in/out speeds and the ifIndex from the key are
        // not set, and the speed is stored as 0.
        long ifSpeed = 0L;
        try {
            ifSpeed = Long.parseLong((String) hash.get("Speed"));

            intf.setIfSpeedIn(ifSpeed);
            intf.setIfSpeedOut(ifSpeed);
            intf.setIfIndex(key.longValue());
        } catch (NumberFormatException e) {
        }
        // A speed of 0 keeps an existing interface out of idleIntfMap in processInterface.
        intf.setIfSpeed(ifSpeed);
    }

    /**
     * Builds the object under a provisional name (IF-node-ifIndex, or IF-node-ip-ifIndex for a
     * sub-interface), obtains its MO id, then renames it IF-node-moID; e.g. node "sw1" with MO id
     * 1042 becomes "IF-sw1-1042" before the domain is applied.
     */
    private SnmpInterface newSnmpInterface(Long key, String ip, boolean isSubInterface, Hashtable hash) throws Exception {
        String name = "IF-" + node.getName() + "-" + key;
        if (isSubInterface) {
            name = "IF-" + node.getName() + "-" + ip + "-" + key;
        }
        String netMask = (String) hash.get("NetMask");// No I18N
        // The domain comes from the interface IP and the node's mask, and is applied to both the
        // interface and its parent node name.
        String domainName = NetWatchUtil.getDomainNameFromNetwork(ip, node.getNetmask());

        if (netMask == null) {
            netMask = "";// No I18N
        }
        SnmpInterface intf = new SnmpInterface(NetWatchUtil.getRealName(name, domainName), node.getIpAddress(), netMask, domainName);
        intf.setParentNode(NetWatchUtil.getRealName(node.getName(), domainName));
        // When leeEnabled is set, ids come from the shared in-memory counter; otherwise MODBUtil
        // assigns one when the details are added.
        long moID = (NmsUtil.leeEnabled) ? params.moid_counter.incrementAndGet()
                : MODBUtil.getInstance().addMODetails(intf).longValue();

        intf.setName(NetWatchUtil.getRealName("IF-" + node.getName() + "-" + moID, domainName));
        intf.setMoID(moID);
        return intf;
    }

    private void handleSubInterface(Long key, Hashtable hash, List<SnmpInterface> result, List<String> addedIntfNameList, HashMap<String, HashMap<String, Long>> intfNameMap) throws Exception {
        // Each IP in the row's SubInterfaces list becomes its own sub-interface, sharing the row's
        // ifIndex and attributes.
        List subInterfaces = (List) hash.get("SubInterfaces");
        if (subInterfaces != null) {
            Iterator it = subInterfaces.iterator();
            while (it.hasNext()) {
                String ip = (String) it.next();
                processInterface(key, ip, Boolean.TRUE, hash, result, addedIntfNameList, intfNameMap);
            }
        }
    }

// It Returns True if Interface Exist in DeletedInterfaceObject List else it returns False
    private boolean handleDeletedInterfaces(List deletedInterfaces, SnmpInterface intf) {
        // Lookup uses the list's indexOf, so it depends on how SnmpInterface defines equality; any
        // exception is treated as not deleted.
        try {

            if (deletedInterfaces == null || deletedInterfaces.isEmpty()) {
                return false;
            }

            int delIndex = deletedInterfaces.indexOf(intf);

            if (delIndex == -1) {
                return false;
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    void addSNMPInterfaces(List<SnmpInterface> interfaces) {
        try {
            // Interfaces previously deleted on this device are skipped rather than added back.
            List deletedInterfaces = InterfaceHandlingDBUtil.getInstance().deletedInterfacesOfThisDevice(node.getName());
            /*
             * deletedInterfaces contains the deleted interfaces of this device; interfaces found in it are not added again.
             */
            for (SnmpInterface intf : interfaces) {
                try {
                    // Near the global limit, it pauses 100 ms and rechecks; once exceeded, the
                    // rest of this device's interfaces are not added.
                    if (InterfaceHandlingDBUtil.checkIfCountIsNear()) {
                        Thread.sleep(100L);
                        if (InterfaceHandlingDBUtil.checkIfCountExceeds()) {
                            DefaultLogger.INTF_DEBUG.printLog(Level.INFO, "INTERFACE COUNT EXCEEDED. UNMANAGE / DELETE SOME INTERFACES TO ADD THIS INTERFACE");
                            break;
                        }
                    }
                    // Reaching the per-device maximum also stops adding the remaining interfaces.
                    if (InterfaceHandlingDBUtil.isDevIntfExceedsMax(node.getName())) {
                        DefaultLogger.INTF_DEBUG.printLog(Level.INFO, "Interfaces count per device exceeded the MAX_INTFCOUNT_PER_DEVICE for the device : " + node.getName() + " >>> Unmanage / Delete some interfaces to add this interface.");
                        break;
                    }

                    if (!handleDeletedInterfaces(deletedInterfaces, intf)) {
                        /*Below if Condition is used to increment Interface and device specific count
                         * Count is incremented only for the non subinterface alone*/
                        if (!intf.getIsSubInterface()) {
                            // Counts are raised before addObject and only for main interfaces;
                            // sub-interfaces never count toward either limit.
                            InterfaceHandlingDBUtil.incrementIntfCount();
                            InterfaceHandlingDBUtil.incrementDevIntfCount(node.getName());
                        }
                        params.topo.addObject(intf);
                    }
                } catch (Exception x) {
                    // A failure on one interface does not stop the others.
                    x.printStackTrace();
                }
            }
            // Counted after the loop, including when it stopped early at a limit.
            counter.incrementAndGet();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Second stage for the newly added interfaces: per-interface setup, the device-level
     * polled-data row, the device cache update, and the remove rule for known interfaces not seen
     * in this walk.
     */
    void setIntfData(List<SnmpInterface> interfaces) {
        try {
            for (SnmpInterface intf : interfaces) {
                // An AddInterfaceObject is built for each new interface from the shared file
                // handler and templates.
                new AddInterfaceObject(intf, params.bfh, params.intfTemplatesMap);
            }

            // The device-level polled-data row is written only when no known interfaces were
            // recorded for this device.
            if ((existIntfDetails == null) || (existIntfDetails.isEmpty())) {
                new AddPolledData().run();
            }
            DeviceCacheHandler.getInstance().addBulkInterface((OpManagerObject) node, interfaces);

            // After the walk, the clone holds only known interfaces that were not matched, and
            // each goes through the remove rule.
            if ((existIntfDetailsClone != null) && (params.rediscoveryProps != null)) {
                List<String> existIntf = new ArrayList<String>(existIntfDetailsClone.values());
                for (String intfName : existIntf) {
                    checkRediscoveryRule4DownInterface(intfName);
                }
            }
            DiscoveryAPI.println("GetAllInterfaces device counter :: " + counter.get() + " deviceName :: " + node.getName() + " Interfaces Count :: " + interfaces.size());
        } catch (Exception x) {
            x.printStackTrace();
        }
        // Counted whether or not the steps above failed.
        counter.incrementAndGet();
    }

    /**
     * Polling Data handler class.
     */
    class AddPolledData implements Runnable {

        /**
         * Fixed column values for the polled-data row built in getQuery.
         */
        static final String NAME = "IntfStats";// No I18N
        static final String TRUE = "true";// No I18N
        static final String FALSE = "false";// No I18N
        static final String LOG_FILE = " ";// No I18N
        static final String PREVIOUS_SEVERITY = "5";// No I18N
        static final String NUMERIC_TYPE = "-1";// No I18N
        static final String WEBNMS = "NULL";// No I18N
        static final String GROUP_NAME = "default";// No I18N
        static final String POLICY_NAME = "IntfTemplate_InterfaceTraffic";// No I18N
        static final String PROTOCOL = "INTF";// No I18N
        static final String ACTIVE_FALSE = "discovery_progres";// No I18N
        static final String SUFFIX = "INTF";// No I18N
        static final int SAVEPOLLCOUNT = 1;
        static final int LASTCOUNTERVALUE = 0;

        @Override
        public void run() {
            // The row is pushed to the "PolledData" file manager and the shared polled-data count
            // is raised.
            String query = getQuery();
            params.bfh.fileManagers.get("PolledData").push(query);
            PollMgr.pdCount++;
        }

        /**
         * Generates and returns the query for the new polling data into the database.
         */
        String getQuery() {
            // Column order is set only by the order of the appends below; inserting or moving one
            // shifts every later column. Columns end with COLUMN_SEPERATOR and the row ends with
            // ROW_SEPERATOR.
            StringBuilder sb = new StringBuilder();
            long timeVal = System.currentTimeMillis();
            TopoObject topoObj = (TopoObject) node;

            // Under leeEnabled the row is inactive; otherwise it follows the node's managed flag.
            String active = NmsUtil.leeEnabled ? FALSE
                    : ((Boolean) node.getManaged()).booleanValue() ? TRUE : FALSE;

            sb.append(NAME).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(PollMgr.getNextPollId()).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(node.getName()).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(topoObj.getCommunity()).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(node.getPollInterval()).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(active).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(OID).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(FALSE).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(LOG_FILE).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(FALSE).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(FALSE).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(FALSE).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(PREVIOUS_SEVERITY).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(NUMERIC_TYPE).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(FALSE).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(FALSE).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(topoObj.getSnmpport()).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(WEBNMS).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(GROUP_NAME).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(LASTCOUNTERVALUE).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(LASTCOUNTERVALUE).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(timeVal).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(POLICY_NAME).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(" ").append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(node.getDnsName()).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(" ").append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(" ").append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(" ").append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(0).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(node.getFailureThreshold()).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(WEBNMS).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(node.getName()).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(PROTOCOL).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(SAVEPOLLCOUNT).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(LASTCOUNTERVALUE).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(FALSE).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(topoObj.getVersion()).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(topoObj.getUserName()).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(topoObj.getContextName()).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(topoObj.getSnmpTimeout()).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(topoObj.getSnmpRetries()).append(DBDumpUtil.COLUMN_SEPERATOR);
            sb.append(" ").append(DBDumpUtil.ROW_SEPERATOR);

            return sb.toString();
        }

    }

    /**
     * Returns false only when the add rule is exactly SKIP; with no rediscovery properties every
     * interface proceeds.
     */
    private boolean checkRediscoveryRule(SnmpInterface intf) {
        if (params.rediscoveryProps == null) {
            return true;
        }
        String action = params.rediscoveryProps.getProperty("intfAddAction");
        DiscoveryAPI.println("InterfaceDiscovery checkRediscoveryRule name :: " + intf.getName() + "  action :: " + action);
        // An add rule containing UNMANAGE keeps the interface but unmanages it, lowering the
        // global and per-device counts only if it was managed before, so a count is not lowered
        // twice.
        if ((action != null) && (action.contains("UNMANAGE"))) {
            boolean prevManaged = intf.getManaged();
            intf.setManaged(false);
            if (prevManaged) {
                InterfaceHandlingDBUtil.decrementIntfCount();
                InterfaceHandlingDBUtil.decrementDevIntfCount(intf.getParentNode());
            }
            discUtil.logIntfReport(intf, "Interface UnManaged due to Rediscovery Rule Added", "UNMANAGE", params.rediscoveryProps);
        } else if ((action != null) && (action.equals("SKIP"))) {
            discUtil.logIntfReport(intf, "Interface not added due to Rediscovery Rule Added", "NOT ADDED", params.rediscoveryProps);
            return false;
        }
        return true;
    }

    /**
     * Applies the remove rule to a known interface missing from the walk; an action containing
     * UNMANAGE unmanages it, exactly DELETE deletes it, anything else leaves it.
     */
    private void checkRediscoveryRule4DownInterface(String name) {
        if (params.rediscoveryProps == null) {
            return;
        }
        String action = params.rediscoveryProps.getProperty("intfRemoveAction");
        DiscoveryAPI.println("InterfaceDiscovery checkRediscoveryRule4DownInterface name :: " + name + "  action :: " + action);

        if ((action != null) && (action.contains("UNMANAGE"))) {
            unManageInterface(name);
        } else if ((action != null) && (action.equals("DELETE"))) {
            deleteInterface(name);
        }

    }

    /**
     * Looks the interface up by name (a missing one is ignored), lowers counts only if it was
     * managed, then saves the unmanaged state to the topology.
     */
    private void unManageInterface(String name) {
        try {
            ManagedObject mObj = params.topo.getByName(name);
            if (mObj != null) {
                boolean prevManaged = mObj.getManaged();
                mObj.setManaged(false);
                if (prevManaged) {
                    InterfaceHandlingDBUtil.decrementIntfCount();
                    InterfaceHandlingDBUtil.decrementDevIntfCount(((SnmpInterface) mObj).getParentNode());
                }
                params.topo.updateObject(mObj, false, false);
                DiscoveryAPI.println("checkRediscoveryRule4DownInterface unManageInterface name :: " + mObj.getName());
                discUtil.logIntfReport((SnmpInterface) mObj, "Interface UnManaged due to Rediscovery Rule Added", "UNMANAGE", params.rediscoveryProps);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Counts are lowered before deletion and only for a managed interface, matching the rule used
     * when unmanaging.
     */
    private void deleteInterface(String name) {
        try {
            ManagedObject mObj = params.topo.getByName(name);
            if (mObj != null) {
                boolean prevManaged = mObj.getManaged();
                if (prevManaged) {
                    InterfaceHandlingDBUtil.decrementIntfCount();
                    InterfaceHandlingDBUtil.decrementDevIntfCount(((SnmpInterface) mObj).getParentNode());

                }
                params.topo.deleteObject(mObj, true, false);

                DiscoveryAPI.println("checkRediscoveryRule4DownInterface deleteInterface name :: " + mObj.getName());
                discUtil.logIntfReport((SnmpInterface) mObj, "Interface Deleted due to Rediscovery Rule Added", "DELETE", params.rediscoveryProps);

            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

}
