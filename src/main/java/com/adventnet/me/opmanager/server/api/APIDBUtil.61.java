package com.adventnet.me.opmanager.server.api;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.commlayer.RequestHandler2;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.hostresource.ProcessOutput;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.util.ProcessUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Collects running processes and installed software for a managed object. The sources are tried in
 * a fixed order: SNMP, then the monitoring agent, then WMI, then CLI. Each public lookup returns a
 * map holding either a result list or "errorMessage".
 */
public class APIDBUtil {

	/**
	 * The result holds "processList" on success or "errorMessage" on failure. Each list entry is a
	 * map with id, name, path and protocol; SNMP entries also carry type.
	 */
	public Map getProcessDetailsForDevice(String nameOfTheMO, List protocolList) {
        Map processMap = new HashMap();
        List procDetails = new ArrayList();
        if (protocolList.contains("SNMP")) {
            procDetails = showActiveProcessesUsingSNMP(nameOfTheMO);
            if (procDetails != null && !procDetails.isEmpty()) {
                processMap.put("processList", procDetails);
                return processMap;
            }
            // This message is kept as the fallback when SNMP finds nothing. A later source that
            // succeeds removes it before returning.
            processMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.activeprocess.notsupportedtype"));
        }
        if (protocolList.contains("WMI") || protocolList.contains("CLI") || (procDetails != null && !procDetails.isEmpty())) {
            OpManagerObject opmObj = ProcessUtil.getInstance().getOpManagerObject(nameOfTheMO);
            if (opmObj != null) {
                // The agent is tried whenever the device is MON-AGENT and WMI or CLI is listed,
                // whichever of the two it is. An empty or null agent reply falls through to the
                // host-resource path below.
                if (opmObj.getAgentType() != null && opmObj.getAgentType().equalsIgnoreCase("MON-AGENT")) {
                    String wmiQuery = "Select ProcessId, Name, ExecutablePath from Win32_Process";
                    List procList = showProcessSoftwaresUsingAgent(nameOfTheMO, "ACTIVE_PROCESSES", wmiQuery);
                    if (procList != null && !procList.isEmpty()) {
                        for (Iterator prItr = procList.iterator(); prItr.hasNext();) {
                            Map dataMap = (Map) prItr.next();
                            Map map = new HashMap();
                            String processName = (String) dataMap.get("Name");
                            // Rows whose name is "-" or empty are dropped. A row with no Name at
                            // all would throw here.
                            if (processName.equals("-") || processName.equals("")) {
                                continue;
                            }
                            map.put("name", processName);
                            map.put("id", (String) dataMap.get("ProcessId"));
                            map.put("path", (String) dataMap.get("ExecutablePath"));
                            map.put("protocol", "WMI");

                            procDetails.add(map);
                        }

                        processMap.put("processList", procDetails);
                        processMap.remove("errorMessage");
                        return processMap;
                    }
                }
                HRDetails hrd = HostResourceAPI.getInstance().getObject(nameOfTheMO, opmObj.getType());
                if (hrd != null) {
                    String type = hrd.getType();
                    if (protocolList.contains("WMI")) {
                        ArrayList varColumns = new ArrayList();
                        varColumns.add("ProcessId");
                        varColumns.add("Name");
                        varColumns.add("ExecutablePath");
                        String className = "Win32_Process";
                        Map outMap = showProcessSoftwaresUsingWMI(nameOfTheMO, opmObj, hrd, type, varColumns, className);
                        Vector outVec = (Vector) outMap.get("output");
                        if (outVec != null) {
                            for (int i = 0; i < outVec.size(); i++) {
                                Vector processVect = (Vector) outVec.get(i);
                                Enumeration enu = processVect.elements();
                                while (enu.hasMoreElements()) {
                                    // Each WMI row comes back with its columns in the order
                                    // ExecutablePath, Name, ProcessId, not the order they were
                                    // requested in varColumns. The loop takes three elements per
                                    // pass, so each row must hold a multiple of three values.
                                    String procPath = (String) enu.nextElement();
                                    String procName = (String) enu.nextElement();
                                    String processID = (String) enu.nextElement();
                                    if (procName.equals("-") || procName.equals("")) {
                                        continue;
                                    }
                                    Map map = new HashMap();
                                    map.put("id", processID);
                                    map.put("name", procName);
                                    map.put("path", procPath);
                                    map.put("protocol", "WMI");

                                    procDetails.add(map);
                                }
                            }
                            processMap.put("processList", procDetails);
                            processMap.remove("errorMessage");
                            hrd = null;
                            return processMap;

                        } else {
                            if (protocolList.contains("SNMP")) {
                                processMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.softwareList.wrongSNMPWMIcredentials"));
                                hrd = null;
                                return processMap;
                            } else {
                                processMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.activeProcess.wrongWMIcredentials"));
                                hrd = null;
                                return processMap;
                            }
                        }
                    } else if (protocolList.contains("CLI")) {
                        // dnsName is set on these properties so the CLI run can reach the device
                        // by name.
                        Properties hrProp = hrd.getProperties();
                        hrProp.setProperty("dnsName", opmObj.getDnsName());
                        // The command is looked up by the host-resource type. A type with no entry
                        // is reported as not supported before any connection is made.
                        String cmd = ProcessMonitorUtil.getInstance().runningProcessCmdProp.getProperty(type);
                        if (cmd == null) {
                            processMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.addprocessmonitor.notsupportedtype"));
                            hrd = null;
                            hrProp = null;
                            return processMap;
                        }
                        // The CLI result replaces processMap, so any SNMP fallback message set
                        // earlier does not carry over.
                        processMap = showProcessesUsingCLI(cmd, type, hrProp);
                        // On CLI failure, the error text returned by the CLI run is overwritten
                        // with a credentials message that depends on whether SNMP was also listed.
                        if (processMap != null && !processMap.containsKey("errorMessage")) {
                            hrd = null;
                            hrProp = null;
                            return processMap;
                        } else {
                            if (protocolList.contains("SNMP")) {
                                processMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.softwareList.wrongSNMPCLIcredentials"));
                                hrd = null;
                                hrProp = null;
                                return processMap;
                            } else {
                                processMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.installedsoftware.wrongCLIcredentials"));
                                hrd = null;
                                hrProp = null;
                                return processMap;
                            }
                        }
                    }
                }
                hrd = null;
            }
            // Reached when the object is unknown, has no host-resource details, or neither WMI nor
            // CLI took effect. The message depends only on whether SNMP was listed.
            if (protocolList.contains("SNMP")) {
                processMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.activeprocess.notsupportedtype"));
                return processMap;
            } else {
                processMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.softwareList.wrongCLIWMIcredentials"));
                return processMap;
            }
        }
        // Reached when neither WMI nor CLI is listed. Either SNMP was tried and found nothing, or
        // no usable protocol was given at all.
        if (protocolList.contains("SNMP")) {
            processMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.activeprocess.notsupportedtype"));
            return processMap;
        } else {
            processMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.softwareList.noProperCredentialsSNMPCLIWMI"));
            return processMap;
        }
    }

    /**
     * Returns an empty list when the table is null or empty, and null on any exception. The caller
     * treats both the same way, as "nothing found".
     */
    public List showActiveProcessesUsingSNMP(String nameOfTheMO) {
        List toRet = new ArrayList();
        boolean isFirst = true;
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            TopoObject mo = (TopoObject) topoAPI.getByName(nameOfTheMO);
            int port = mo.getSnmpport();
            String commString = mo.getCommunity();
            // Columns are passed as "column=label" pairs joined by ';'. The labels are localized
            // display strings.
            String columns = "hrSWRunIndex=" + NmsUtil.GetString("webclient.topo.actions.deviceinfo.processid") + ";hrSWRunName="
                    + NmsUtil.GetString("webclient.topo.actions.deviceinfo.process") + ";hrSWRunPath="
                    + NmsUtil.GetString("webclient.topo.actions.deviceinfo.processpath") + ";hrSWRunType="
                    + NmsUtil.GetString("webclient.topo.actions.deviceinfo.processType");
            String snmpVersion = mo.getVersion();
            String userName = mo.getUserName();
            String contextName = mo.getContextName();
            // The address used to reach the device comes from the poll-using setting, not from the
            // object's own IP address.
            String targetAddr = APIUtil.getInstance().getPollUsing(nameOfTheMO, true);
            RequestDispatcher disp = RequestDispatcher.getInstance();
            RequestHandler2 req = disp.getRequestHandler2();
            Vector processList = req.getSNMPTable(nameOfTheMO, port, commString, columns, snmpVersion, userName, contextName, targetAddr);
            if (processList == null || processList.isEmpty()) {
                return toRet;
            } else {
                for (Iterator itr = processList.iterator(); itr.hasNext();) {
                    // The first row of the returned table is skipped. Only the rows after it are
                    // read as data, in the column order given above: index, name, path, type.
                    if (isFirst) {
                        itr.next();
                        isFirst = false;
                        continue;
                    }
                    Vector processDetails = (Vector) itr.next();
                    Map map = new HashMap();
                    map.put("id", processDetails.get(0));
                    map.put("name", processDetails.get(1));
                    map.put("path", processDetails.get(2));
                    map.put("type", processDetails.get(3));
                    map.put("protocol", "SNMP");
                    toRet.add(map);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return toRet;
    }

    /**
     * Returns "output" with the row vectors on success, or "errorMessage" with the exception text
     * on failure. Callers take a missing "output" as a credentials problem.
     */
    public Map showProcessSoftwaresUsingWMI(String nameOfTheMO, OpManagerObject opmObj, HRDetails hrd, String type, ArrayList varColumns, String className) {
        Map outputMap = new HashMap();
        opmObj.getIpAddress();
        String addr = APIUtil.getInstance().getPollUsing(nameOfTheMO, true);
        Vector processList = null;
        try {
            processList = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(addr, hrd, null, className, varColumns, null, true)).getDataVector();
            hrd = null;
        } catch (WMIDataException wmiex) {
            wmiex.printStackTrace();
            outputMap.put("errorMessage", wmiex.getMessage());
            return outputMap;
        } catch (Exception ex) {
            ex.printStackTrace();
            outputMap.put("errorMessage", ex.getMessage());
            return outputMap;
        } finally {
            hrd = null;
        }
        outputMap.put("output", processList);
        return outputMap;
    }

    /**
     * Returns null when the agent gives no reply, replies with ErrMsg, or throws. Otherwise it
     * returns the list stored under monitorName, whose elements are maps keyed by the WMI property
     * names in the query.
     */
    public List showProcessSoftwaresUsingAgent(String devMOName, String monitorName, String wmiQuery) {
        Map outputProps = Collections.emptyMap();
        List outputList = null;
        try {
            Properties requestDetails = new Properties();
            requestDetails.setProperty("REQUEST_TYPE", "PROPERTY_UPDATE");
            requestDetails.setProperty("NAMESPACE", "ROOT\\CIMV2");
            requestDetails.setProperty("WMIQUERY", wmiQuery);
            requestDetails.setProperty("MONITOR_NAME", monitorName);
            requestDetails.setProperty("actionToCall", "discover");
            // The reply is a map keyed by monitor name. An "ErrMsg" entry marks a failed request.
            outputProps = (Map) AgentUtil.getDataforRequestViaAgent(requestDetails, devMOName, Boolean.TRUE);
            if (outputProps == null || outputProps.isEmpty()) {
                return outputList;
            }
            if (outputProps.containsKey("ErrMsg")) {
                AgentLogger.printLog(1,"Unable to Fetch "+monitorName+" Using Agent for device " + devMOName + " Error Msg : "+outputProps.get("ErrMsg"));
                return outputList;
            }
            outputList = (List) outputProps.get(monitorName);
        } catch (Exception e) {
        	AgentLogger.printLog(1,"Exception when Fetching "+monitorName+" Using Agent for device " + devMOName);
            e.printStackTrace();
        }
        return outputList;

    }

    /**
     * Mirrors getProcessDetailsForDevice, with the same source order and fallback messages. On
     * success the map holds "softwareList" with SoftwareName, InstalledDate and protocol in each
     * entry.
     */
    public Map getSoftwareDetailsForDevice(String nameOfTheMO, List protocolList) {
        Map softwMap = new HashMap();
        List softwDetails = new ArrayList();
        if (protocolList.contains("SNMP")) {
            softwDetails = showInstalledSoftwaresUsingSNMP(nameOfTheMO);
            if (softwDetails != null && !softwDetails.isEmpty()) {
                softwMap.put("softwareList", softwDetails);
                return softwMap;
            }
            softwMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.installedsoftware.notsupportedtype"));
        }
        if (protocolList.contains("WMI") || protocolList.contains("CLI") || (softwDetails != null && !softwDetails.isEmpty())) {
            OpManagerObject opmObj = ProcessUtil.getInstance().getOpManagerObject(nameOfTheMO);
            if (opmObj != null) {
                if (opmObj.getAgentType() != null && opmObj.getAgentType().equalsIgnoreCase("MON-AGENT")) {
                    String wmiQuery = "Select Name, InstallDate from Win32_Product";
                    List swList = showProcessSoftwaresUsingAgent(nameOfTheMO, "INSTALLED_SOFTWARE", wmiQuery);
                    if (swList != null && !swList.isEmpty()) {
                        for (Iterator swItr = swList.iterator(); swItr.hasNext();) {
                            Map dataMap = (Map) swItr.next();
                            Map map = new HashMap();
                            String swName = (String) dataMap.get("Name");
                            if (swName.equals("-") || swName.equals("")) {
                                continue;
                            }
                            map.put("SoftwareName", swName);
                            map.put("InstalledDate", (String) dataMap.get("InstallDate"));
                            map.put("protocol", "WMI");
                            softwDetails.add(map);
                        }
                        softwMap.put("softwareList", softwDetails);
                        softwMap.remove("errorMessage");
                        return softwMap;
                    }
                }
                HRDetails hrd = HostResourceAPI.getInstance().getObject(nameOfTheMO, opmObj.getType());
                if (hrd != null) {
                    String type = hrd.getType();
                    if (protocolList.contains("WMI")) {
                        ArrayList varColumns = new ArrayList();
                        varColumns.add("Name");
                        varColumns.add("InstallDate");
                        String className = "Win32_Product";
                        Map outMap = showProcessSoftwaresUsingWMI(nameOfTheMO, opmObj, hrd, type, varColumns, className);
                        Vector outVec = (Vector) outMap.get("output");
                        if (outVec != null) {
                            for (int i = 0; i < outVec.size(); i++) {
                                Vector softwVect = (Vector) outVec.get(i);
                                Enumeration enu = softwVect.elements();
                                while (enu.hasMoreElements()) {
                                    // Each WMI row for Win32_Product is read as InstallDate then
                                    // Name, not the requested order. Two elements are taken per
                                    // pass, so each row must hold an even number of values.
                                    String installDate = (String) enu.nextElement();
                                    String softwName = (String) enu.nextElement();
                                    Map map = new HashMap();
                                    if (softwName.equals("-") || softwName.equals("")) {
                                        continue;
                                    }
                                    map.put("SoftwareName", softwName);
                                    map.put("InstalledDate", installDate);
                                    map.put("protocol", "WMI");
                                    softwDetails.add(map);
                                }
                            }
                            softwMap.put("softwareList", softwDetails);
                            softwMap.remove("errorMessage");
                            hrd = null;
                            return softwMap;
                        } else {
                            if (protocolList.contains("SNMP")) {
                                softwMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.softwareList.wrongSNMPWMIcredentials"));
                                hrd = null;
                                return softwMap;
                            } else {
                                softwMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.softwareList.wrongWMIcredentials"));
                                hrd = null;
                                return softwMap;
                            }
                        }
                    } else if (protocolList.contains("CLI")) {
                        Properties hrProp = hrd.getProperties();
                        hrProp.setProperty("dnsName", opmObj.getDnsName());
                        String osType = "";
                        // On Linux the distribution decides the command key. Debian is mapped to
                        // the Ubuntu key, so both use the same command. Any other distribution
                        // uses the generic Linux key.
                        if (type.equals("Linux")) {
                            String cmd = "lsb_release -is";
                            Hashtable outputs = ProcessMonitorUtil.getInstance().getOutputHashtable(cmd, type, hrProp);
                            // The distribution name is taken from the first collected output line,
                            // trimmed.
                            Vector procOutput = procOutput(cmd, outputs);
                            // If lsb_release produced no collected output, osType keeps its
                            // initial value and that value is used for the lookup below.
                            if (procOutput != null && !procOutput.isEmpty()) {
                                String outVal = ((String) procOutput.elementAt(0)).trim();
                                if (outVal.equals("Ubuntu")) {
                                    osType = "Ubuntu";
                                } else if (outVal.equals("Debian")) {
                                    osType = "Ubuntu";
                                } else {
                                    osType = "Linux";
                                }
                            }
                        } else {
                            osType = type;
                        }
                        String cmd = ProcessMonitorUtil.getInstance().installedSoftCmdProp.getProperty(osType);
                        if (cmd == null) {
                            softwMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.addSoftwareMonitor.notsupportedtype"));
                            hrd = null;
                            hrProp = null;
                            return softwMap;
                        }
                        // Any "errorMessage" in the returned map is removed. A non-null result
                        // from the CLI run is therefore always reported as success.
                        softwMap = showSoftwaresUsingCLI(cmd, type, hrProp, osType);
                        if (softwMap != null) {
                            softwMap.remove("errorMessage");
                            hrd = null;
                            hrProp = null;
                            return softwMap;
                        } else {
                            if (protocolList.contains("SNMP")) {
                                softwMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.softwareList.wrongSNMPCLIcredentials"));
                                hrd = null;
                                hrProp = null;
                                return softwMap;
                            } else {
                                softwMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.softwareList.wrongCLIcredentials"));
                                hrd = null;
                                hrProp = null;
                                return softwMap;
                            }
                        }
                    }
                }
                hrd = null;
            }
            if (protocolList.contains("SNMP")) {
                softwMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.installedsoftware.notsupportedtype"));
                return softwMap;
            } else {
                softwMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.softwareList.wrongCLIWMIcredentials"));
                return softwMap;
            }
        }
        if (protocolList.contains("SNMP")) {
            softwMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.installedsoftware.notsupportedtype"));
            return softwMap;
        } else {
            softwMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.softwareList.noProperCredentialsSNMPCLIWMI"));
            return softwMap;
        }
    }

    /**
     * The first table row is skipped. Later rows are read as name then install date. Returns an
     * empty list when the table is null or empty, and null on any exception.
     */
    public List showInstalledSoftwaresUsingSNMP(String nameOfTheMO) {
        List listToSend = new ArrayList();
        boolean isFirst = true;
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            TopoObject mo = (TopoObject) topoAPI.getByName(nameOfTheMO);
            int port = mo.getSnmpport();
            String commString = mo.getCommunity();
            String columns = "hrSWInstalledName=" + NmsUtil.GetString("webclient.topo.actions.deviceinfo.softwarename") + ";hrSWInstalledDate="
                    + NmsUtil.GetString("webclient.topo.actions.deviceinfo.installedon");

            String snmpVersion = mo.getVersion();
            String userName = mo.getUserName();
            String contextName = mo.getContextName();
            String targetAddr = APIUtil.getInstance().getPollUsing(nameOfTheMO, true);
            RequestDispatcher disp = RequestDispatcher.getInstance();
            RequestHandler2 req = disp.getRequestHandler2();
            Vector softwareList = req.getSNMPTable(nameOfTheMO, port, commString, columns, snmpVersion, userName, contextName, targetAddr);
            if (softwareList == null || softwareList.isEmpty()) {
                return listToSend;
            } else {
                for (Iterator itr = softwareList.iterator(); itr.hasNext();) {
                    if (isFirst) {
                        itr.next();
                        isFirst = false;
                        continue;
                    }
                    Vector softwareDetails = (Vector) itr.next();
                    Map hm = new HashMap();
                    hm.put("SoftwareName", softwareDetails.get(0));
                    hm.put("InstalledDate", softwareDetails.get(1));
                    hm.put("protocol", "SNMP");
                    listToSend.add(hm);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return listToSend;
    }

    /**
     * Success is decided by the absence of "ErrorMsg" in the output table. Any exception is
     * reported as an unsupported type rather than with its own text.
     */
    public Map showProcessesUsingCLI(String cmd, String type, Properties hrProp) {
        Map processMap = new HashMap();
        try {
            Hashtable outputs = ProcessMonitorUtil.getInstance().getOutputHashtable(cmd, type, hrProp);
            hrProp = null;
            if (outputs.get("ErrorMsg") == null) {
                List processList = discoverProcessesForLinux(outputs, cmd, type);
                processMap.put("processList", processList);
                return processMap;
            } else {
                processMap.put("errorMessage", outputs.get("ErrorMsg"));
                return processMap;
            }
        } catch (Exception ex) {
            processMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.addprocessmonitor.notsupportedtype"));
            hrProp = null;
            return processMap;
        }
    }

    /**
     * Each output line is split into up to four values, read as id, name and path. A line whose
     * first three values are not all present still adds an empty map. A line that throws is
     * printed and skipped.
     */
    public List discoverProcessesForLinux(Hashtable out, String cmd, String type) {
        List toReturn = new ArrayList();
        Vector procOutput = procOutput(cmd, out);
        for (int i = 0; i < procOutput.size(); i++) {
            String procVal = ((String) procOutput.elementAt(i)).trim();
            Map proc = new HashMap();
            String[] val = new String[4];
            try {
                val = ProcessMonitorUtil.getInstance().getValuesForCLI(type, procVal, 4);
                if (val[0] != null && val[1] != null && val[2] != null) {
                    String id = val[0];
                    String name = val[1];
                    String path = val[2];
                    proc.put("id", id);
                    proc.put("name", name);
                    proc.put("path", path);
                    proc.put("protocol", "CLI");
                }
                toReturn.add(proc);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return toReturn;
    }

    /**
     * Returns a new empty vector when there is no entry for cmd or its output was not collected.
     * Otherwise it returns the collected output lines.
     */
    public Vector procOutput(String cmd, Hashtable out) {
        ProcessOutput outObj = (ProcessOutput) out.get(cmd);
        Vector procOutput = new Vector();
        if (outObj != null && outObj.getCollectedStatus()) {
            procOutput = outObj.getOutputData();
        }
        return procOutput;
    }

}
