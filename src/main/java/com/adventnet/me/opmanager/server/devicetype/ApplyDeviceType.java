/*
 * Applies a device template, held as XML under a CustomDevicePackage element, to one managed
 * object. It sets the object's type, map icons, ping interval, category and vendor, then
 * reconciles the object's monitors (graphs) against the template's GRAPHDETAILS section. Every
 * public applyDeviceType overload ends in the five-argument Element version. That version reads
 * the template, works out a report server for virtual and wireless objects, and for each template
 * graph adds it, refreshes its multiple-node instances or updates its existing polled data. With
 * toReplace set, monitors the device has but the template lacks are removed, together with their
 * DeletedMultipleNodeGraphs rows.
 */
package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.apminteg.IT360Exception;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.me.opmanager.wireless.topoobject.MerakiController;
import com.adventnet.me.opmanager.wireless.topoobject.WLCAPDetails;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.ipmi.IPMIConstants;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.nutanix.NutanixUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An instance keeps only the topology and map API handles plus references to shared lists, so it
 * can apply templates to several devices one call after another.
 */
public class ApplyDeviceType {

    private MapAPI mapAPI = null;
    private TopoAPI tApi = null;
    List snmpList = OpManagerServerUtil.snmp_MONITORS;
    List wmiList = OpManagerServerUtil.wmi_MONITORS;
    List cliList = OpManagerServerUtil.cli_MONITORS;
    /**
     * Maps audit operation keys to operation ids; updateDeviceType reads the entry for the
     * add-template key when it writes its audit record.
     */
    Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * Both handles may come back null here; getMO and getMapAPI fetch them again on demand when
     * they are still null.
     */
    public ApplyDeviceType() {
        mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
        tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
    }

    /**
     * Uses no parent object, takes the category from the template and passes false for
     * isAtRequired.
     */
    public void applyDeviceType(String deviceName, String deviceType) throws Exception {
        applyDeviceType(deviceName, deviceType, null, null);
    }

    /**
     * The parent name is written onto every template graph element as parentObj before the graph
     * is added.
     */
    public void applyDeviceType(String deviceName, String deviceType, String parentName) throws Exception {
        applyDeviceType(deviceName, deviceType, parentName, null);
    }

    /**
     * An explicit category takes precedence over the template's first Category element.
     */
    public void applyDeviceType(String deviceName, String deviceType, String parentName, String category) throws Exception {
        applyDeviceType(deviceName, deviceType, parentName, category, false);
    }

    /**
     * Resolves the template name to its id, then fetches the package XML; isAtRequired is only
     * passed through to that fetch. The template is applied with toReplace false, so existing
     * monitors are updated and kept rather than removed.
     */
    public void applyDeviceType(String deviceName, String deviceType, String parentName, String category,
            boolean isAtRequired) throws Exception
    {
        Long typeid = DevicePackageHandler.getInstance().getDeviceTemplateID(deviceType);
        Element elem = DevicePackageHandler.getInstance().getDevicePackageContent(typeid, isAtRequired);
        applyDeviceType(deviceName, elem, false, parentName, category);
    }

    /**
     * Applies a template that is already parsed, without replace, parent or category override.
     */
    public void applyDeviceType(String deviceName, Element rootElem) throws Exception {
        applyDeviceType(deviceName, rootElem, false, null, null);
    }

    public void applyDeviceType(String deviceName, Element rootElem, boolean toReplace) throws Exception {
        applyDeviceType(deviceName, rootElem, toReplace, null, null);
    }

    public void applyDeviceType(String deviceName, Element rootElem, boolean toReplace, String parentName) throws Exception {
        applyDeviceType(deviceName, rootElem, toReplace, parentName, null);
    }

    /**
     * toReplace makes the template authoritative: missing monitors are deleted and thresholds are
     * overwritten. parentName and categoryName override what the template holds. An IT360Exception
     * is rethrown, but any other failure is only printed. In that case the steps before the
     * failure stay applied and the caller sees no error.
     */
    public void applyDeviceType(String deviceName, Element rootElem, boolean toReplace, String parentName,
            String categoryName) throws Exception
    {
        Element root = null;
        boolean isVirtualTemplate = false;
        try {
            // Only the first CustomDevicePackage element is used. If there is none, root is null
            // and the next getAttribute throws; the outer catch only prints that exception.
            NodeList list = rootElem.getElementsByTagName("CustomDevicePackage");
            root = (Element) list.item(0);
            String deviceType = root.getAttribute("deviceType");
            
            //Checking whether it is a virtual device template or not...
            isVirtualTemplate = isVirtualTemplate(deviceType);
            // Virtual templates leave the object's type as discovery set it; only their icons,
            // interval, vendor rules and graphs are applied.
            if (!isVirtualTemplate) {
                updateDeviceType(deviceName, deviceType);//Device Type
            }
            
            String iconName = root.getAttribute("iconName");
            updateMapSymbol(deviceName, iconName);
            String pingInterval = root.getAttribute("pingInterval");
            // The ping interval is read in minutes; updateMonitoring converts it to seconds.
            updateMonitoring(deviceName, pingInterval);
            NodeList sysOidsList = root.getElementsByTagName("SysOIDs");
            ArrayList sysList = new ArrayList();

            if (sysOidsList.getLength() > 0) {
                NodeList sysOidList = ((Element) sysOidsList.item(0)).getElementsByTagName("SysOID");
                int length = sysOidList.getLength();
                for (int i = 0; i < length; i++) {
                    sysList.add(((Element) sysOidList.item(i)).getAttribute("oid"));
                }
            }
            
            // The numeric object id keys the DeletedMultipleNodeGraphs rows read and cleared
            // below.
            long moID = MODBUtil.getInstance().getMoID(deviceName);
            
            NodeList cateList = root.getElementsByTagName("Category");
            // The template category is used only when the caller gave none, and only the first
            // Category element counts.
            if (categoryName == null && cateList.getLength() > 0) {
                categoryName = ((Element) cateList.item(0)).getAttribute("name");
            }

            // getMO returns null for an unknown name. The next call then throws, and the outer
            // catch ends the whole method after printing.
            OpManagerObject chkOpmObj = getMO(deviceName);

            String vType = chkOpmObj.getVirtualType();

            String reportServer = null;
            String macInDecimal = "";
            // An object counts as virtual when its virtual type is non-empty, is not OPM-DEVICE
            // and does not contain the IPMI marker. For such objects the report server is the
            // parent or host object name, resolved by the utility that matches the template
            // family. A template outside these families leaves reportServer null.
            if ((vType != null) && !(vType.equals("")) && !(vType.equals("OPM-DEVICE")) && vType.indexOf(IPMIConstants.ipmi_VIRTUAL_TYPE) == -1) {//Virtual Device.

                Long objMoid = chkOpmObj.getMoID();

                if (deviceType.equals("ESXServer") || deviceType.equals("VMwareVirtualMachine")) {
                    reportServer = VMwareUtil.getvCenterMONameForEntity(objMoid);
                } else if (deviceType.equals("HyperV-Host") && vType.equals("HyperV-Host")) {
                    reportServer = chkOpmObj.getName();
                } else if (deviceType.equals("HyperV-VM")) {
                    reportServer = HyperVUtil.getInstance().getHyperVVMHostMOName(chkOpmObj.getName());
                } else if (deviceType.equals("XenServer") || deviceType.equals("XenVirtualMachine")) {
                    reportServer = XenUtil.getXenEntityMasterMO(chkOpmObj.getName());
                } else if (deviceType.equals(NutanixConstants.nutanix_CLUSTER_MOTYPE) || deviceType.equals(NutanixConstants.nutanix_HOST_MOTYPE)
                        || deviceType.equals(NutanixConstants.nutanix_VM_MOTYPE)) {
                    reportServer = NutanixUtil.getParentMOName(chkOpmObj.getName(), vType, objMoid);
                }
            }

            // This list of names is longer than the one in isVirtualTemplate: it also holds
            // display-style names. A template under any of these names never changes the object's
            // category.
            if (!deviceType.equals("ESXServer") && !deviceType.equals("VMwareVirtualMachine") && !deviceType.equals("HyperV-VM")
                    && !deviceType.equals("HyperV-Host") && !deviceType.equals("XenServer") && !deviceType.equals("XenVirtualMachine")
                    && !deviceType.equals("VMware ESX/ESXi") && !deviceType.equals("VMware Virtual Machine") && !deviceType.equals("HyperV-VirtualMachine")
                    && !deviceType.equals("HyperVServer") && !deviceType.equals(NutanixConstants.nutanix_VM_MOTYPE)
                    && !deviceType.equals(NutanixConstants.nutanix_HOST_MOTYPE) && !deviceType.equals(NutanixConstants.nutanix_CLUSTER_MOTYPE)) {

                //For Virtual Device ,we won't update their Category// all managed Virtual Devices will be of this category (can't be changed).
                boolean viRestriction = Boolean.FALSE;
                // A virtual object may change category only when the parent category of the new
                // category is in the allowed set. For example, a category whose parent is missing
                // from that set sets viRestriction, and the old category stays.
                if ((vType != null) && !(vType.equals("")) && !(vType.equals("OPM-DEVICE")) && vType.indexOf(IPMIConstants.ipmi_VIRTUAL_TYPE) == -1) {//Virtual Device.
                    String parentCategory = ((CategoryHandler.getInstance()).getParentCategory(categoryName)).trim();
                    if (!VirtualizationUtil.getAllowedCategoryChanges().contains(parentCategory)) {
                        viRestriction = Boolean.TRUE;
                    }
                }

                String oldCategory = chkOpmObj.getCategory();
                // The comparison ignores case, so a template category that differs from the
                // current one only in case does not trigger a category change request.
                if (!viRestriction && !oldCategory.equalsIgnoreCase(categoryName)) {
                    changeCategory(deviceName, categoryName, deviceType, oldCategory);
                }                
            }
            // Wireless access-point details are looked up after the virtual branch, so for an
            // access point they replace any report server set there. They also supply the MAC
            // value that is appended to OIDs in getElementAsProps.
            WLCAPDetails apDetails = WLCTopoUtil.getInstance().getAPDetailsIfAPMO(chkOpmObj);
            if (apDetails != null) {
                reportServer = apDetails.getReportServer();
                macInDecimal = apDetails.getMacInDecimal();
            }      
            //Vendor is updated only for non-virtual device types.
            if (!deviceType.equals("ESXServer") && !deviceType.equals("VMwareVirtualMachine") && !deviceType.equals("HyperV-VM")
                    && !deviceType.equals("HyperV-Host") && !deviceType.equals("XenServer") && !deviceType.equals("XenVirtualMachine")
                    && !deviceType.equals("VMware ESX/ESXi") && !deviceType.equals("VMware Virtual Machine") && !deviceType.equals("HyperV-VirtualMachine")
                    && !deviceType.equals("HyperVServer") && !deviceType.equals(NutanixConstants.nutanix_VM_MOTYPE)
                    && !deviceType.equals(NutanixConstants.nutanix_HOST_MOTYPE) && !deviceType.equals(NutanixConstants.nutanix_CLUSTER_MOTYPE)) {
                NodeList venList = root.getElementsByTagName("Vendor");
                if (venList.getLength() > 0) {
                    String venName = ((Element) venList.item(0)).getAttribute("name");
                    changeVendor(deviceName, venName);
                }
            }
            List protocolList = new ArrayList();
            // For type names containing windows, linux or solaris (any case), the protocol list
            // decides which new graphs may be added. An agent-managed object gets WMI only and
            // reports as itself. If the list comes back empty, the method returns here: no graph
            // is touched and the agent is not notified.
            if ((deviceType.toLowerCase().indexOf("windows") != -1) || (deviceType.toLowerCase().indexOf("linux") != -1) || (deviceType.toLowerCase().indexOf("solaris") != -1)) {
                if (chkOpmObj.getAgentType().equals("MON-AGENT")) {
                    protocolList.add("WMI");
                    reportServer = chkOpmObj.getName();
                } else {
                    protocolList = OpManagerDBUtil.getInstance().getProtocolListForADeviceType(deviceName, moID, deviceType);
                }
                if ((protocolList != null) && protocolList.isEmpty()) {
                    return;
                }
            }
            // The values of this map are monitor names already on the device. They are collected
            // once each into deviceGraphs, which later drives the split between new and existing
            // graphs and the delete pass.
            HashMap deviceMap = DataCollectionForDevice.getInstance().getDataCollNamesAssociatedWithAgent(deviceName, null);
            Vector deviceGraphs = new Vector();
            Object[] keyArray = deviceMap.keySet().toArray();
            for (int i = 0; i < keyArray.length; i++) {
                String valuee = (String) deviceMap.get(keyArray[i]);
                if (!deviceGraphs.contains(valuee)) {
                    deviceGraphs.addElement(valuee);
                }
            }            
            NodeList graphsList = root.getElementsByTagName("GRAPHDETAILS");
            ArrayList graphNameList = new ArrayList();
            Map graphHashMap = new HashMap();
            // May be null when the device has no excluded instances or the lookup failed; the
            // multiple-node update treats the map as its exclusion list.
            Map<Long, List<String>> graphsToBeExcluded = getDeletedGraphsForThisDevice(moID);
            if (graphsList.getLength() > 0) {
                NodeList graphList = ((Element) graphsList.item(0)).getElementsByTagName("Graph");
                int length = graphList.getLength();
                for (int i = 0; i < length; i++) {
                    boolean wmiFlag = false;
                    boolean snmpFlag = false;
                    boolean cliFlag = false;
                    boolean toBeAdded = false;
                    Element graphElm = (Element) graphList.item(i);
                    // These attributes are written into the template element itself, because
                    // getElementAsProps reads only the element when it builds the graph
                    // properties.
                    if (parentName != null) {
                        graphElm.setAttribute("parentObj", parentName);
                    }
                    if (reportServer != null) {
                        graphElm.setAttribute("reportServer", reportServer);
                    }
                    if (macInDecimal != null) {
                        graphElm.setAttribute("macInDecimal", macInDecimal);
                    }                    
                    // Names are trimmed before the membership checks below, so a template name
                    // with surrounding spaces still matches an existing monitor.
                    String graphName = graphElm.getAttribute("graphName").trim();
                    graphNameList.add(graphName);
                    Properties graphProp = getElementAsProps(graphElm);//Getting graph properties..
                    graphHashMap.put(graphName, graphProp.getProperty("GRAPHID"));

                    String community = graphProp.getProperty("community");
                    String protocol = graphProp.getProperty("Protocol");
                    try {
                        // The graph is new to the device. A Windows-type device adds a
                        // WMI-protocol graph only if WMI is in its list, else an SNMP graph only
                        // if SNMP is; Linux and Solaris types accept telnet, ssh or CLI graphs
                        // under CLI. For example, with protocol list [SNMP], a wmi graph on a
                        // Windows-type device is skipped.
                        if (!deviceGraphs.contains(graphName)) {
                            if (deviceType.toLowerCase().indexOf("windows") != -1) {
                                if (protocolList.contains("WMI") && ((String) graphProp.get("Protocol")).equalsIgnoreCase("wmi")) {
                                    wmiFlag = true;
                                } else if (protocolList.contains("SNMP") && ((String) graphProp.get("Protocol")).equalsIgnoreCase("snmp")) {
                                    snmpFlag = true;
                                }
                            } else if ((deviceType.toLowerCase().indexOf("linux") != -1) || (deviceType.toLowerCase().indexOf("solaris") != -1)) {
                                if (protocolList.contains("CLI") && (((String) graphProp.get("Protocol")).equalsIgnoreCase("telnet") || ((String) graphProp.get("Protocol")).equalsIgnoreCase("ssh") || ((String) graphProp.get("Protocol")).equalsIgnoreCase("CLI"))) {
                                    cliFlag = true;
                                } else if (protocolList.contains("SNMP") && ((String) graphProp.get("Protocol")).equalsIgnoreCase("snmp")) {
                                    snmpFlag = true;
                                }
                            } else {//Apart from Windows, Linux, Solaris used for other devices.
                                // Devices outside the three OS families get every new template
                                // graph, with its excluded-instance rows cleared. All three flags
                                // stay false, so the block below does not add the graph a second
                                // time.
                                try {
                                    addGraphForDevice(deviceName, graphElm, true, moID);
                                    deviceGraphs.addElement(graphName);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // toReplace only decides whether this graph's
                            // DeletedMultipleNodeGraphs rows are cleared before adding, and
                            // addGraphForDevice acts on that only for multiplenode graphs.
                            if (toBeAdded = wmiFlag || snmpFlag || cliFlag) {
                                try {
                                    if (toReplace) {

                                        addGraphForDevice(deviceName, graphElm, true, moID);
                                    } else {

                                        addGraphForDevice(deviceName, graphElm, false, moID);
                                    }
                                    // Recording the added name keeps it out of the new-graph
                                    // branch for later template graphs with the same name.
                                    deviceGraphs.addElement(graphName);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else if (!deviceMap.containsKey(graphName.trim() + "-" + (parentName + "_" + graphName).trim()) && community != null && community.equalsIgnoreCase("virtualmachine") && protocol != null && protocol.equalsIgnoreCase("viwmi") && !isVirtualGraph(graphElm.getAttribute("graphName"))) {
                            addGraphForDevice(deviceName, graphElm, true, moID);
                        } else {
                            // The graph already exists. Multiple-node graphs are re-added with all
                            // instances under replace, or refreshed while skipping excluded
                            // instances otherwise. The second branch allows this for the
                            // virtual-machine template too.
                            String type = graphProp.getProperty(GraphConstants.GRAPHTYPENAME);

                            //Virtual Device [ESX Graphs had Multipe type]...
                            if ((type.equals("multiplenode")) && !isVirtualTemplate) {//To replace we deleted in below section.
                                if (toReplace) {//add graph with all instances information.

                                    addGraphForDevice(deviceName, graphProp, true, moID);//In OIDDataUtil.java refer addMultipleNodeGraph().
                                } else {
                                    OpManagerObject opmObj = getMO(deviceName);
                                    updateMultipleNodeGraphsForADevice(opmObj, graphElm, graphsToBeExcluded);
                                }
                            } else if (((type.equals("multiplenode")) && (deviceType.equals("VMwareVirtualMachine")))) {//WITH ESX VM Multiple Type.
                                if (toReplace) {//add graph with all instances information.

                                    addGraphForDevice(deviceName, graphProp, true, moID);
                                } else {
                                    OpManagerObject opmObj = getMO(deviceName);
                                    updateMultipleNodeGraphsForADevice(opmObj, graphElm, graphsToBeExcluded);
                                }
                            }
                            //For graphs other than multiplenode it will be added if already exists means just updating the property if got changed...
                            updateGraphForDevice(deviceName, graphElm, toReplace);
                            // above method can also be used for
                            // multiple node graphs if necessary.
                        }
                    } catch (Exception e) {
                        // A failure on one graph is printed and the loop goes on to the next
                        // template graph.
                        e.printStackTrace();
                        System.err.println(graphName + " was not added to the list of monitors for the device " + deviceName);
                    }
                }
                // Delete pass: deviceGraphs now also holds names added above, but those are in
                // graphNameList and are kept. A graph is removed only if its virtual status
                // matches the template's.
                if (toReplace) {
                    Map deviceGraphMap = this.getDeviceGraphsMap(deviceGraphs.toArray(new String[deviceGraphs.size()]));

                    for (int i = 0; i < deviceGraphs.size(); i++) {
                        String graphName = deviceGraphs.elementAt(i).toString();
                        try {
                            // For example, under a non-virtual template, a device graph missing
                            // from the template is deleted only if its name holds none of
                            // isVirtualGraph's markers.
                            if (!graphNameList.contains(graphName) && proceedToDeleteWithVirtualChk(isVirtualTemplate, isVirtualGraph(graphName))) {//Virtual Device [For ESX we no need to delete ESXVM graph]...

                                deleteGraphForDevice(deviceName, graphName);
                                // The name-to-id map is null when no GRAPHDETAILS row matched, so
                                // no deleted-instance rows are cleared then.
                                if (deviceGraphMap != null && deviceGraphMap.get(graphName) != null) {
                                    removeDeletedGraphsForThisDevice(moID, (Long) deviceGraphMap.get(graphName));
                                }
                            }
                        } catch (Exception e) {
                            System.err.println(graphName + " was not deleted from the list of monitors for the device " + deviceName);
                            e.printStackTrace();
                        }

                    }
                }
            } else if (toReplace) {
                // A template without GRAPHDETAILS under replace removes every device graph that
                // passes the virtual check.
                for (int i = 0; i < deviceGraphs.size(); i++) {
                    String graphName = deviceGraphs.elementAt(i).toString();
                    try {
                        if (proceedToDeleteWithVirtualChk(isVirtualTemplate, isVirtualGraph(graphName))) {//Virtual Device [For ESX we no need to delete ESXVM graph]...

                            deleteGraphForDevice(deviceName, graphName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // For non-virtual templates, all excluded-instance rows of the device are cleared,
                // since none of its graphs remain to use them.
                if (!isVirtualTemplate) {
                    removeDeletedGraphsForThisDevice(moID);
                }
            }
            //Notify the monitoring agent of the changes
            if (chkOpmObj.getAgentType().equals("MON-AGENT")) {
                AgentUtil.sendRequestbyMoName(deviceName);
            }
        } catch (IT360Exception it) {
            // Only the message text is kept; the new exception carries no cause.
            throw new IT360Exception(it.toString());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Looks up GRAPHDETAILS rows whose GRAPHNAME is in the given names and maps each name to its
     * GRAPHID. If two rows share a name, the later row wins. Returns null when nothing matches or
     * the query fails.
     */
    private Map getDeviceGraphsMap(Object[] deviceGraphs) {
        Map<String, Long> graphMap = null;
        try {
            SelectQuery sqi = new SelectQueryImpl(new Table("GRAPHDETAILS"));
            sqi.addSelectColumn(new Column("GRAPHDETAILS", "*"));
            sqi.setCriteria(new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), deviceGraphs, QueryConstants.IN));

            DataObject graphDO = DataAccess.get(sqi);
            if (graphDO.isEmpty()) {
                return null;
            }

            graphMap = new HashMap<String, Long>();
            Iterator ite = graphDO.getRows("GRAPHDETAILS");
            while (ite.hasNext()) {
                Row moRow = (Row) ite.next();
                graphMap.put((String) moRow.get("GRAPHNAME"), (Long) moRow.get("GRAPHID"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return graphMap;
    }

    /**
     * Clears every excluded-instance row of the device, for all graphs. A failure is only printed.
     */
    private void removeDeletedGraphsForThisDevice(Long moID) {
        try {
            DataAccess.delete("DeletedMultipleNodeGraphs", new Criteria(new Column("DeletedMultipleNodeGraphs", "MOID"), moID, QueryConstants.EQUAL));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears excluded-instance rows for one graph of the device, so that re-adding that
     * multiple-node graph brings back all of its instances.
     */
    private void removeDeletedGraphsForThisDevice(Long moID, Long graphID) {
        try {
            DataAccess.delete("DeletedMultipleNodeGraphs", new Criteria(new Column("DeletedMultipleNodeGraphs", "MOID"), moID, QueryConstants.EQUAL).and(new Criteria(new Column("DeletedMultipleNodeGraphs", "GRAPHID"), graphID, QueryConstants.EQUAL)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Groups the device's excluded instance NAMEs by GRAPHID. For example, rows (7,a), (7,b),
     * (9,c) give {7=[a,b], 9=[c]}. Returns null when there are no rows or the query fails.
     */
    private Map getDeletedGraphsForThisDevice(Long moID) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("DeletedMultipleNodeGraphs"));
            sq.addSelectColumn(new Column("DeletedMultipleNodeGraphs", "*"));
            sq.setCriteria(new Criteria(new Column("DeletedMultipleNodeGraphs", "MOID"), moID, QueryConstants.EQUAL));
            DataObject dataObj = DataAccess.get(sq);
            if (dataObj.isEmpty()) {
                return null;
            }
              Map<Long, List<String>> deletedGraphs = new HashMap<Long, List<String>>();
              List<String> graphList = null;

            Iterator<Row> ite = dataObj.getRows("DeletedMultipleNodeGraphs");
            while (ite.hasNext()) {
                Row moRow = ite.next();
                // The list already in the map is extended in place; putting it back on the last
                // line of the loop is harmless.
                if (deletedGraphs.get((Long) moRow.get("GRAPHID")) != null) {
                    graphList = deletedGraphs.get((Long) moRow.get("GRAPHID"));
                    graphList.add((String) moRow.get("NAME"));

                } else {
                  graphList = new ArrayList<String>();
                   graphList.add((String) moRow.get("NAME"));
                }
              deletedGraphs.put((Long) moRow.get("GRAPHID"), graphList);
            }
            return deletedGraphs;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * A graph counts as virtual when one of the four markers appears anywhere in its name, not
     * only at the start. A null name is not virtual.
     */
    private boolean isVirtualGraph(String chkGraphName) {
        if (chkGraphName == null) {
            return Boolean.FALSE;
        } else if ((chkGraphName.indexOf("VMware-") == -1) && (chkGraphName.indexOf("HyperV-") == -1) && (chkGraphName.indexOf("Xen-") == -1) && (chkGraphName.indexOf("Nutanix-") == -1)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * True only for the nine exact template names listed; a null name is not virtual.
     */
    private boolean isVirtualTemplate(String chkDeviceTemplate) {
        if (chkDeviceTemplate == null) {
            return Boolean.FALSE;
        } else if (!chkDeviceTemplate.equals("HyperV-Host") && !chkDeviceTemplate.equals("HyperV-VM") && !chkDeviceTemplate.equals("VMwareVirtualMachine") && !chkDeviceTemplate.equals("ESXServer") && !chkDeviceTemplate.equals("XenVirtualMachine") && !chkDeviceTemplate.equals("XenServer") && !chkDeviceTemplate.equals(NutanixConstants.nutanix_CLUSTER_MOTYPE) && !chkDeviceTemplate.equals(NutanixConstants.nutanix_HOST_MOTYPE) && !chkDeviceTemplate.equals(NutanixConstants.nutanix_VM_MOTYPE)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Returns true when both flags agree. A virtual template deletes only virtual graphs, and a
     * non-virtual template deletes only non-virtual graphs; a mixed pair is kept.
     */
    private boolean proceedToDeleteWithVirtualChk(boolean isVirtualTemplate, boolean isVirtualGraph) {
        if (isVirtualTemplate && isVirtualGraph) {
            return Boolean.TRUE;
        } else if (!isVirtualTemplate && !isVirtualGraph) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Returns true when the object's current category equals the given one, ignoring case. It
     * throws if the object is not found.
     */
    private boolean isCategoryChanged(String objName, String category) {
        OpManagerObject opmObj = getMO(objName);
        if (opmObj.getCategory().equalsIgnoreCase(category)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The guard applies only outside IT360 mode and checks the parent of the old category. For
     * example, a type containing Windows whose old category has parent Server keeps that category.
     * Otherwise, request 401 is sent with the object name under name and with the new category
     * keyed by the object name. The result is not checked.
     */
    private void changeCategory(String objName, String category, String type, String oldCategory) throws Exception {
        //Windows devices under the Server, Desktop or DomainController categories keep their category.
        if (!IT360Util.isIT360) {
            String parentCategory = (CategoryHandler.getInstance().getParentCategory(oldCategory)).trim();

            if (((type.indexOf("windows") != -1) || (type.indexOf("Windows") != -1)) && (parentCategory.equalsIgnoreCase("Server") || parentCategory.equalsIgnoreCase("Desktop") || parentCategory.equalsIgnoreCase("DomainController"))) {
                return;
            }
        }
        Properties reqProps = new Properties();
        int requestid = 401;
        RequestDispatcher req = RequestDispatcher.getInstance();
        reqProps.setProperty("name", objName);
        reqProps.put(objName, category);
        reqProps = req.getResultForRequest(reqProps, requestid, 1);
    }

    /**
     * The vendor id is resolved before checkout. checkOutIfAvailable locks the object, and the
     * finally block always unlocks it, including when the object is of the imported wireless
     * controller type, which keeps its vendor.
     */
    private void changeVendor(String objName, String vendor) {
        Long vendorID = (OIDDataUtil.getInstance()).getVendorID(vendor);
        OpManagerObject opmObj = null;
        try {
            opmObj = (OpManagerObject) tApi.checkOutIfAvailable(objName);
            if (opmObj instanceof MerakiController) {
                return;
            }
            opmObj.setVendorID(vendorID);
            tApi.updateObject(opmObj, true,true);
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            if (opmObj != null) {
                try {
                    tApi.unlock(opmObj);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Each symbol key has the form symbol name, a tab, then map name. A label built as display
     * name and IP joined by & is reset to the bare display name. The type, name and icon are set
     * only when objType is "14". Containers on every map are then refreshed through updateProps.
     */
    private void updateMapSymbol(String objName, String iconName) throws Exception {
        OpManagerObject opmObj = getMO(objName);
        Properties prop = null;
        Properties props = null;
        if (opmObj != null) {
            Vector mapSymbNames = getMapAPI().getSymbolNamesAssociatedWithObject("symbol", opmObj.getName());
            if (mapSymbNames != null) {
                Enumeration enu = mapSymbNames.elements();
                while (enu.hasMoreElements()) {
                    String symbolKey = enu.nextElement().toString();

                    // A key without a tab makes indexOf return -1, and substring then throws; the
                    // caller's outer catch handles that.
                    String symbolName = symbolKey.substring(0, symbolKey.indexOf("\t"));
                    String mapName = symbolKey.substring((symbolKey.indexOf("\t")) + 1, symbolKey.length());
                    prop = getMapAPI().getSymbolProperties(mapName, objName);

                    String labelName = opmObj.getDisplayName() + "&" + opmObj.getIpAddress();

                    props = new Properties();
                    if (labelName.equals(prop.getProperty("label"))) {
                        props.setProperty("label", opmObj.getDisplayName());
                    }

                    if (prop.getProperty("objType").equals("14")) {
                        props.setProperty("type", opmObj.getType());
                        props.setProperty("name", symbolName);
                        props.setProperty("iconName", iconName);
                    }
                    // updateSymbol is skipped when neither the label nor the type change applied,
                    // so unrelated symbols are left untouched.
                    if (!props.isEmpty()) {
                        getMapAPI().updateSymbol(mapName, props);
                    }
                }
                Vector mapConNames = getMapAPI().getSymbolNamesAssociatedWithObject("container", opmObj.getName());
                Enumeration enu1 = mapConNames.elements();
                while (enu1.hasMoreElements()) {
                    String conKey = enu1.nextElement().toString();
                    String conName = conKey.substring(0, conKey.indexOf("\t"));
                    String mapName = conKey.substring((conKey.indexOf("\t")) + 1, conKey.length());
                    props = new Properties();
                    props.setProperty("name", conName);
                    props = updateProps(props, true, opmObj);
                    getMapAPI().updateContainer(mapName, props);
                }
            }

        }

    }

    /**
     * Desktop objects get their type; Server containers get an icon chosen by the OS type name,
     * falling back to map_server.png; Server symbols get their type. Any other category only gets
     * the rendering code: "1" for SNMP objects, "2" otherwise.
     */
    private Properties updateProps(Properties props, boolean isContainer, OpManagerObject empObj) {
        String category = empObj.getCategory();
        String moType = empObj.getType();
        if (category.equals("Desktop")) {
            props.setProperty("type", moType);
        } else if (category.equals("Server")) {
            if (isContainer) {
                String type = empObj.getType();
                if (type.equals("Windows 2000")) {
                    props.setProperty("iconName", "map_server_win2k.png");
                } else if (type.equals("Windows XP")) {
                    props.setProperty("iconName", "map_server_winXP.png");
                } else if (type.equals("Windows 2003")) {
                    props.setProperty("iconName", "map_server_win2003.png");
                } else if (type.equals("Windows NT")) {
                    props.setProperty("iconName", "map_server_nt.png");
                } else if (type.equals("Linux")) {
                    props.setProperty("iconName", "map_server_linux.png");
                } else if (type.equals("Solaris")) {
                    props.setProperty("iconName", "map_server_solaris.png");
                } else if (type.equals("Macintosh")) {
                    props.setProperty("iconName", "map_server_mac.png");
                } else {
                    props.setProperty("iconName", "map_server.png");
                }
            } else {
                props.setProperty("type", moType);
            }
        }
        boolean isSNMP = empObj.getIsSNMP();
        if (isSNMP) {
            props.setProperty("renderingCode", "1");
        } else {
            props.setProperty("renderingCode", "2");
        }
        return props;
    }

    /**
     * Throws if the object is not found, since getMO then returns null.
     */
    public boolean checkSNMP(String objName) {
        OpManagerObject opmObj = getMO(objName);
        return opmObj.getIsSNMP();
    }

    public String getSysOID(String obj) {
        OpManagerObject opmObj = getMO(obj);
        return opmObj.getSysOID();
    }

    /**
     * Fetches TopoAPI again if it is still missing. Returns null when the API is unavailable, the
     * name is unknown or the lookup throws.
     */
    public OpManagerObject getMO(String objName) {
        OpManagerObject obj = null;

        if (tApi == null) {
            tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        }

        try {
            if (tApi == null) {
                return null;
            }

            if ((obj = (OpManagerObject) tApi.getByName(objName)) == null) {
                return null;
            }
            return obj;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;

    }

    /**
     * Fetches MapAPI on first use if the constructor could not get it.
     */
    private MapAPI getMapAPI() {
        if (mapAPI == null) {
            mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
        }
        return mapAPI;
    }

    /**
     * Sends request 204 with the object name and, in MO_PROPERTIES, the new type; a null type
     * sends empty properties. The audit entry is written in finally, at level 3 with the success
     * text on success, or level 1 with the failure text if the request throws. A null device name
     * sends nothing and writes no audit entry.
     */
    private void updateDeviceType(String deviceName, String devicetype) throws Exception {
        Properties auditProps = new Properties();
        try {
            if (deviceName != null) {
                try {
                    int requestid = 204;
                    RequestDispatcher req = RequestDispatcher.getInstance();
                    Properties reqProps = new Properties();
                    Properties props = new Properties();
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.adddt") + "");
                    auditProps.put("TIME", System.currentTimeMillis() + "");
                    auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
                    reqProps.setProperty("OBJECT_NAME", deviceName);
                    if (devicetype != null) {
                        props.setProperty("type", devicetype);
                    }
                    reqProps.put("MO_PROPERTIES", props);
                    props = req.getResultForRequest(reqProps, requestid, 1);
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.template.add.success"), devicetype));
                    auditProps.put("LEVEL", 3);

                    System.out.println("Updated devicetype:" + devicetype + " for device:" + deviceName);
                } catch (Exception e) {
                    e.printStackTrace();
                    auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.template.add.failure"));
                    auditProps.put("LEVEL", 1);
                } finally {
                    AuditUtil.getInstance().auditEntry(auditProps);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The poll is found by a key built from a fixed prefix, the lowercased device name and a fixed
     * suffix. The interval in minutes becomes seconds: "5" gives a period of 300. An empty or
     * non-numeric interval throws before checkout, and the exception is printed. A missing poll is
     * skipped.
     */
    private void updateMonitoring(String deviceName, String interval) {
        String pollKey = "stat\t" + deviceName.toLowerCase() + "\t2.2.1.16";
        PollAPI pApi = (PollAPI) OpManagerServerUtil.getAPI("PollAPI");
        try {
            int period = Integer.parseInt(interval) * 60;
            PolledData pData = (PolledData) pApi.checkOut(pollKey);
            if (pData == null) {
                return;
            }
            pData.setPeriod(period);
            pApi.modifyPoll(pData, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Template intervals are stored in minutes, so they are multiplied by 60 before the
     * multiple-node graph is added. The device's excluded-instance map is passed along, and the
     * final argument is false.
     */
    private void updateMultipleNodeGraphsForADevice(OpManagerObject opmObj, Element graphProp, Map excludeList) {
        try {
            Properties props = getElementAsProps(graphProp);
            props.setProperty(GraphConstants.TIMEINTERVAL, String.valueOf(Integer.parseInt(props.getProperty(GraphConstants.TIMEINTERVAL)) * 60));
            OIDDataUtil.getInstance().addMultipleNodeGraph(props, opmObj, excludeList,false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds properties from the element, including the stamped parent, report server and MAC
     * attributes, then delegates.
     */
    private void addGraphForDevice(String deviceName, Element graphElm, boolean graphsToBeExcluded, long moID) throws Exception {
        
        addGraphForDevice(deviceName, getElementAsProps(graphElm),graphsToBeExcluded,moID);
    }

    /**
     * An empty or missing GRAPHID makes Long.valueOf throw, and nothing is added. A multiplenode
     * graph has its interval turned into seconds, for example 10 gives 600. Other graphs get the
     * object's SNMP port, version and, when the template gives none, its community. They are added
     * only if the object exists.
     */
    private void addGraphForDevice(String deviceName,Properties graphProp,boolean graphsToBeExcluded,long moID) throws Exception {
        
        MonitoringLogger.printLog(1,"ApplyDeviceType.addGraphForDevice() : Adding "+graphProp.getProperty(GraphConstants.GRAPHNAME)+" monitor in associte DT flow for -> "+deviceName);
        long graphID = Long.valueOf(graphProp.getProperty("GRAPHID"));
        String type = graphProp.getProperty(GraphConstants.GRAPHTYPENAME);
        OpManagerObject opmObj = (OpManagerObject) tApi.getByName(deviceName);
        if (type.equals("multiplenode")) {
            int interval = Integer.parseInt(graphProp.getProperty(GraphConstants.TIMEINTERVAL));
            interval *= 60;
            graphProp.setProperty(GraphConstants.TIMEINTERVAL, String.valueOf(interval));
            if (graphsToBeExcluded) {
                removeDeletedGraphsForThisDevice(moID, graphID);
            }
            (OIDDataUtil.getInstance()).addMultipleNodeGraph(graphProp, opmObj, null,false);
        } else if (opmObj != null) {           
            graphProp.setProperty("port", String.valueOf(opmObj.getSnmpport()));
            String community = graphProp.getProperty("community");
            if ((community == null) || community.equals("")) {
                community = opmObj.getCommunity();
            }
            graphProp.setProperty("community", community);
            graphProp.setProperty("snmpVersion", opmObj.getVersion());            
            (DataCollectionForDevice.getInstance()).addGraphForDevice(deviceName, graphProp);
        }
    }

    /**
     * Returns the first descendant with the given tag when it is an element. If there is none,
     * item(0) is null and the exception is turned into a null result.
     */
    private Element getChildElementNamed(String name, Element element) {

        try {
            NodeList list = element.getElementsByTagName(name);
            if (list.getLength() == -1) {
                return null;
            }
            Node node = list.item(0);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                return null;
            }
            return (Element) node;
        } catch (Exception epx) {
            return null;
        }
    }

    /**
     * Finds the polled data for this device and the encoded policy name, and merges the template's
     * values into each entry. editAssociationsForDevice is called even when nothing matched or the
     * lookup failed, in which case the vector is empty.
     */
    private void updateGraphForDevice(String deviceName, Element graphElm, boolean toReplace) throws Exception {
        
        MonitoringLogger.printLog(1,"ApplyDeviceType.updateGraphForDevice() : Updating "+graphElm.getAttribute("graphName")+" monitor in associte DT flow for -> "+deviceName);
        Vector vec = new Vector();
        try {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            Properties matchProps = new Properties();
            matchProps.setProperty("agent", deviceName);
            matchProps.setProperty("policyName", OpManagerUtil.getInstance().encodeString(graphElm.getAttribute("graphName")));
            Vector vecPDs = pollAPI.getObjects("PolledData", matchProps);

            if ((vecPDs != null) && (vecPDs.size() != 0)) {
                Enumeration eee = vecPDs.elements();
                while (eee.hasMoreElements()) {
                    PolledData pd = (PolledData) eee.nextElement();
                    Properties graphProp = getPolledDataUpdatedProps(graphElm, pd.getProperties(), toReplace);
                    vec.addElement(graphProp);
                }
            }
        } catch (Exception e) {
            System.err.println("UPDATEGRAPHFORDEVICE throwing error: PolicyName " + graphElm.getAttribute("graphName") + " FOR DEVICE:" + deviceName);
            e.printStackTrace();
        }
        (DataCollectionForDevice.getInstance()).editAssociationsForDevice(deviceName, vec, toReplace);
    }

    /**
     * period is read in seconds and stored as whole minutes: 300 gives 5, 90 gives 1. Minutes
     * default to 5 when period is empty. Thresholds are rewritten only under replace; otherwise
     * the monitor keeps the thresholds it has.
     */
    private Properties getPolledDataUpdatedProps(Element graphElm, Properties pdataProp, boolean toReplace) throws Exception {
        String value = graphElm.getAttribute("period");
        String interval = "5";
        if ((value != null) && !(value.equals(""))) {
            int inter = Integer.parseInt(value) / 60;
            interval = String.valueOf(inter);
        }
        pdataProp.setProperty(GraphConstants.TIMEINTERVAL, interval);
        pdataProp.setProperty("FAILURETHRESHOLD", graphElm.getAttribute("failureThreshold"));
        pdataProp.setProperty("sSave", graphElm.getAttribute("sSave"));
        if(graphElm.getAttribute("numericType")!=null)
        pdataProp.setProperty(GraphConstants.NUMERICTYPE, graphElm.getAttribute("numericType"));
        // Propagating UserProps to Monitor from DevicePackage
        pdataProp = getUserPropsForAGraph(graphElm, pdataProp);
        // Graph Thresholds modification
        if (toReplace) {
            NodeList thNodeList = graphElm.getElementsByTagName("Threshold");
            int tLen = thNodeList.getLength();

            // A graph without Threshold elements has thresholds disabled under replace, even if
            // the monitor had some.
            if (tLen <= 0) {
                pdataProp.setProperty("THRESHOLDENABLED", "false");
            } else {
                pdataProp.setProperty("THRESHOLDENABLED", "true");
                Set<Properties> thSet = new HashSet<Properties>();
                for (int i = 0; i < tLen; i++) {
                    Properties thrprops = new Properties();
                    Element thrElm = (Element) thNodeList.item(i);
                    NamedNodeMap map = thrElm.getAttributes();
                    for (int j = 0; j < map.getLength(); j++) {
                        Node node = map.item(j);

                        thrprops.setProperty(node.getNodeName(), node.getNodeValue());
                    }
                    // Each threshold keeps all its XML attributes and also gets THRESHOLDNAME
                    // copied from its name attribute.
                    thrprops.setProperty("THRESHOLDNAME", thrprops.getProperty("name"));
                    thSet.add(thrprops);
                }
                pdataProp.put("thresholdSet", thSet);
            }
        }
        //Graph Thresholds sync end here

        return pdataProp;
    }

    /**
     * Each UserProp element supplies at most one value, taken in the order COMMUNITY, then
     * GROUPNAME, then POLICYNAME. A later element overwrites an earlier one with the same key.
     */
    private Properties getUserPropsForAGraph(Element graphElm, Properties props) throws Exception {
        NodeList userPropsList = graphElm.getElementsByTagName("UserProp");
        Element userPtopElem;

        for (int j = 0; j < userPropsList.getLength(); j++) {
            userPtopElem = (Element) userPropsList.item(j);
            if (userPtopElem.getAttribute("COMMUNITY") != null && !userPtopElem.getAttribute("COMMUNITY").equals("")) {
                props.setProperty("community", userPtopElem.getAttribute("COMMUNITY"));
            } else if (userPtopElem.getAttribute("GROUPNAME") != null && !userPtopElem.getAttribute("GROUPNAME").equals("")) {
                props.setProperty("GROUPNAME", userPtopElem.getAttribute("GROUPNAME"));
            } else if (userPtopElem.getAttribute("POLICYNAME") != null && !userPtopElem.getAttribute("POLICYNAME").equals("")) {
                props.setProperty("PolicyName", userPtopElem.getAttribute("POLICYNAME"));
            }
        }
        return props;
    }

    /**
     * Turns a template graph element into the property set used to add a monitor. Intervals are in
     * minutes, thresholds are collected as a set and OTHEROIDS are gathered into a map.
     */
    private Properties getElementAsProps(Element graphElm) throws Exception {
        Properties graphProp = new Properties();
        graphProp.setProperty(GraphConstants.GRAPHID, graphElm.getAttribute("graphID"));
        graphProp.setProperty(GraphConstants.GRAPHNAME, graphElm.getAttribute("graphName"));
        graphProp.setProperty(GraphConstants.OID, graphElm.getAttribute("oid"));
        graphProp.setProperty(GraphConstants.DISPLAYNAME, graphElm.getAttribute("displayName"));
        graphProp.setProperty(GraphConstants.DESCRIPTION, graphElm.getAttribute("description"));
        graphProp.setProperty(GraphConstants.YAXISTEXT, graphElm.getAttribute("YAXISTEXT"));
        graphProp.setProperty(GraphConstants.PROTOCOLNAME, graphElm.getAttribute("protocol"));
        graphProp.setProperty(GraphConstants.TIMEAVG, graphElm.getAttribute("timeAvg"));
        graphProp.setProperty(GraphConstants.SAVEABSOLUTES, graphElm.getAttribute("SaveAbsolutes"));
        graphProp.setProperty(GraphConstants.FAILURETHRESHOLD, graphElm.getAttribute("failureThreshold"));
        graphProp.setProperty(GraphConstants.sSAVE, graphElm.getAttribute("sSave"));

        graphProp.setProperty(GraphConstants.NUMERICTYPE, graphElm.getAttribute("numericType"));
        //WMI GROUPNAME: Propagating UserProps to Monitor from DevicePackage
        graphProp = getUserPropsForAGraph(graphElm, graphProp);

        String parentObj = graphElm.getAttribute("parentObj");
        if (parentObj != null && !parentObj.equals("")) {
            graphProp.setProperty("parentObj", parentObj);//VMware reportServer specification...
        }

        //Wireless Changes for ReportServer Needed...
        String reportServer = graphElm.getAttribute("reportServer");
        if (reportServer != null && !reportServer.equals("")) {
            graphProp.setProperty("reportServer", reportServer);
        }

        // The MAC value is appended to the OID. For a functional expression such as avg[.1.2] with
        // MAC .5, the inner OID becomes .1.2.5, giving avg[.1.2.5]. A plain OID like .1.2 becomes
        // .1.2.5.
        String macInDecimal = graphElm.getAttribute("macInDecimal");
        if (macInDecimal != null){
           String oid = graphProp.getProperty(GraphConstants.OID);
           Properties props = splitFunctionalExpressionAndOid(oid);
           // splitFunctionalExpressionAndOid always returns a Properties object, and it is empty
           // when the OID has no brackets, which selects the plain-append branch.
           if(props != null  && !props.isEmpty()){
               String functionoid = props.getProperty("OID");
               oid = oid.replace(functionoid, functionoid + macInDecimal);
           }else{
                oid = oid + macInDecimal;
           }    
            graphProp.setProperty(GraphConstants.OID, oid);
        } else if ((reportServer != null) && !reportServer.equals("")) {
            OpManagerLogger.printLog(1, "Wireless Discovery : MacInDecimal is null "+macInDecimal+", but report server : "+reportServer);
        }

        String indexCol = graphElm.getAttribute(GraphConstants.INDEXCOLUMN);
        String disCol = graphElm.getAttribute(GraphConstants.DISPLAYCOLUMN);
        if ((indexCol != null) && (disCol != null)) {
            if (macInDecimal != null) {
                // The index and display columns get the same MAC suffix as the OID, so all three
                // address the same table entry.
                graphProp.setProperty(GraphConstants.INDEXCOLUMN, indexCol + macInDecimal);
                graphProp.setProperty(GraphConstants.DISPLAYCOLUMN, disCol + macInDecimal);
            } else {
                graphProp.setProperty(GraphConstants.INDEXCOLUMN, indexCol);
                graphProp.setProperty(GraphConstants.DISPLAYCOLUMN, disCol);
            }
        }

        // Same seconds-to-minutes conversion as in getPolledDataUpdatedProps: 600 gives 10, and no
        // period gives 5.
        String value = graphElm.getAttribute("period");
        String interval = "5";
        if ((value != null) && !(value.equals(""))) {
            int inter = Integer.parseInt(value) / 60;
            interval = String.valueOf(inter);
        }
        graphProp.setProperty(GraphConstants.TIMEINTERVAL, interval);
        graphProp.setProperty(GraphConstants.GRAPHTYPENAME, graphElm.getAttribute("graphType"));

        // Graph Thresholds code put here
        NodeList thNodeList = graphElm.getElementsByTagName("Threshold");
        int tLen = thNodeList.getLength();

        // Unlike the update path, new monitors always take the template's thresholds, and they are
        // disabled when the template has none.
        if (tLen <= 0) {
            graphProp.setProperty("THRESHOLDENABLED", "false");
        } else {
            graphProp.setProperty("THRESHOLDENABLED", "true");
            Set<Properties> thSet = new HashSet<Properties>();
            for (int i = 0; i < tLen; i++) {
                Properties thrprops = new Properties();

                Element thrElm = (Element) thNodeList.item(i);
                NamedNodeMap map = thrElm.getAttributes();
                for (int j = 0; j < map.getLength(); j++) {
                    Node node = map.item(j);

                    thrprops.setProperty(node.getNodeName(), node.getNodeValue());
                }
                thrprops.setProperty("THRESHOLDNAME", thrprops.getProperty("name"));
                thSet.add(thrprops);
            }
            graphProp.put("thresholdSet", thSet);
        }
        // Graph Thresholds sync code ends here

        HashMap ooMap = new HashMap();
        // Attributes of every OTHEROID element under the first OTHEROIDS are merged into one flat
        // map, so an attribute name repeated across elements keeps only its last value.
        NodeList ooidList = graphElm.getElementsByTagName("OTHEROIDS");
        if (ooidList.getLength() > 0) {
            NodeList ooList = ((Element) ooidList.item(0)).getElementsByTagName("OTHEROID");
            int length = ooList.getLength();
            for (int i = 0; i < length; i++) {
                Node n = ooList.item(i);
                // Node type 1 is the DOM ELEMENT_NODE constant, so text and comment nodes are
                // skipped.
                if (n.getNodeType() == 1) {
                    Element e = (Element) n;
                    NamedNodeMap nnm = e.getAttributes();
                    for (int j = 0; j < nnm.getLength(); j++) {
                        Node node = nnm.item(j);

                        ooMap.put(node.getNodeName(), node.getNodeValue());
                    }
                }
            }
        }
        graphProp.put("OTHEROIDS", ooMap);
        return graphProp;
    }
    
    /**
     * Splits a bracketed expression such as max[.1.3.6] into FUNCTIONNAME max and OID .1.3.6. The
     * lazy first group ends at the first bracket, and the greedy second group reaches the last
     * closing bracket. If there are several matches, the last one wins.
     */
    private Properties splitFunctionalExpressionAndOid(String oid) {
        Pattern pattern = Pattern.compile("(.*?)\\[+(.*)\\]");
        Matcher matcher = pattern.matcher(oid);
        Properties functionProps = new Properties();
        while (matcher.find()) {
            if(matcher.group(1)!=null)
                functionProps.setProperty("FUNCTIONNAME",matcher.group(1).trim());
            if(matcher.group(2)!=null)
                functionProps.setProperty("OID",matcher.group(2).trim());
        }
        return functionProps;
    }

    /**
     * Collects the properties of every polled data entry matching this device and policy name,
     * then removes those associations. It returns early when nothing matches. If the lookup
     * throws, removeAssociationsForDevice still runs, with an empty vector.
     */
    public void deleteGraphForDevice(String deviceName, String graphName) throws Exception {
        
        MonitoringLogger.printLog(1,"ApplyDeviceType.deleteGraphForDevice() : Deleting "+graphName+" monitor in associte DT flow for -> "+deviceName);
        Vector vec = new Vector();
        try {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            Properties matchProps = new Properties();
            matchProps.setProperty("agent", deviceName);
            matchProps.setProperty("policyName", graphName);
            Vector vecPDs = pollAPI.getObjects("PolledData", matchProps);

            if ((vecPDs == null) || (vecPDs.size() == 0)) {
                return;
            }
            Enumeration eee = vecPDs.elements();
            while (eee.hasMoreElements()) {
                PolledData pd = (PolledData) eee.nextElement();
                vec.addElement(pd.getProperties());
            }
        } catch (Exception e) {
            System.err.println("DELETEGRAPHFORDEVICE throwing error: PolicyName " + graphName + " FOR DEVICE:" + deviceName);
            e.printStackTrace();
        }
        try {
            (DataCollectionForDevice.getInstance()).removeAssociationsForDevice(deviceName, vec);
            System.out.println("Deleted graph " + graphName + " for device " + deviceName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
