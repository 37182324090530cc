package com.adventnet.me.opmanager.service.tpiservice.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ServiceNow side of the integration: the CMDB class of each device category, the settings form
 * fields kept as integration properties, and the scripts installed in the ServiceNow instance.
 * The scripts call this server back through the "/tpi/api/json" URLs with the plugin key in the
 * TPI_SERVICENOW header; the host, key and MID server they use are kept in ServiceNow's
 * u_opmhostdetails table.
 */
public class ServiceNowConstants {

    /**
     * Device category (or virtual type) to ServiceNow CMDB class. Categories not listed are
     * synced as "General" devices.
     */
    public static final Map<String, String> CI_CLASS_MAP;

    /**
     * The virtual types that are synced with their hosts, VMs and other parts.
     */
    public static final List<String> VIRTUAL_TYPES = Collections.unmodifiableList(Arrays.asList("VMware-vCenter", "VMware-Host", "Nutanix-Cluster", "HyperV-Host"));

    /**
     * Settings form parameter to the name of the integration property it is kept in.
     */
    public static final Map<String, String> PROPSMAP;

    static {
        Map<String, String> classes = new HashMap<String, String>();
        // General is the class used for any category with no key of its own.
        classes.put("General", "cmdb_ci_hardware");
        classes.put("Server", "cmdb_ci_server");
        // Server_Linux is a key separate from Server, and a lookup must use it to get the Linux
        // server class.
        classes.put("Server_Linux", "cmdb_ci_linux_server");
        // The key for computers is Desktop; a category named Workstation has no entry and syncs as
        // General.
        classes.put("Desktop", "cmdb_ci_computer");
        classes.put("Router", "cmdb_ci_ip_router");
        classes.put("Switch", "cmdb_ci_ip_switch");
        classes.put("Firewall", "cmdb_ci_ip_firewall");
        classes.put("Printer", "cmdb_ci_printer");
        classes.put("WirelessAccessPoint", "cmdb_ci_wap_network");
        // Several categories share one class: WirelessLANController, Wireless and WANAccelerator
        // all map to cmdb_ci_netgear.
        classes.put("WirelessLANController", "cmdb_ci_netgear");
        classes.put("Wireless", "cmdb_ci_netgear");
        // A domain controller syncs under the ordinary server class.
        classes.put("DomainController", "cmdb_ci_server");
        classes.put("UPS", "cmdb_ci_ups");
        classes.put("LoadBalancer", "cmdb_ci_lb");
        classes.put("PDU", "cmdb_ci_pdu");
        // RAID and TapeLibrary share the storage device class, while Storage gets the storage
        // server class.
        classes.put("RAID", "cmdb_ci_storage_device");
        classes.put("Storage", "cmdb_ci_storage_server");
        classes.put("TapeLibrary", "cmdb_ci_storage_device");
        classes.put("WANAccelerator", "cmdb_ci_netgear");
        classes.put("FCSwitch", "cmdb_ci_storage_switch");
        classes.put("UCS", "cmdb_ci_ucs_equipment");
        // The virtual types map to their own virtualisation classes; VIRTUAL_TYPES lists the ones
        // synced together with their parts.
        classes.put("VMware-vCenter", "cmdb_ci_vcenter");
        classes.put("VMware-Host", "cmdb_ci_esx_server");
        classes.put("VMWare-VM", "cmdb_ci_vmware_instance");
        classes.put("Nutanix-Cluster", "cmdb_ci_nutanix_cluster");
        classes.put("Nutanix-Host", "cmdb_ci_nutanix_host");
        classes.put("Nutanix-VM", "cmdb_ci_nutanix_vm_instance");
        classes.put("HyperV-Host", "cmdb_ci_hyper_v_server");
        classes.put("HyperV-VM", "cmdb_ci_hyper_v_instance");
        CI_CLASS_MAP = Collections.unmodifiableMap(classes);

        // Insertion order is kept, so the properties are walked in the order listed.
        Map<String, String> props = new LinkedHashMap<String, String>();
        // Keys are form parameter names and values are property names. Changing a value means a
        // setting already stored under the old name is no longer read.
        props.put("reopenTicket", "ServiceNowReopenTicket");
        props.put("autoSync", "ServiceNowAutoSync");
        props.put("reverseSync", "ServiceNowReverseSync");
        props.put("enableEvents", "ServiceNowEventEnabled");
        props.put("clearDataAPI", "ServiceNowClearDataAPI");
        PROPSMAP = Collections.unmodifiableMap(props);
    }

    /**
     * Scripted REST operation (opmanager_connect_script_v1): posts to this server's connection
     * check URL at the host given in the request, through the given MID server, and answers
     * whether this server replied with status 200.
     */
    public static final String check_opm_script =
            "(function process(request, response) {\n"
            + "    var body = request.body.data;\n"
            + "    var host = body.host;\n"
            + "    var message = new sn_ws.RESTMessageV2();\n"
            + "    message.setEndpoint(host + 'tpi/api/json/admin/checkOpmConnectionFromServiceNow');\n"
            + "    message.setHttpMethod('post');\n"
            + "    message.setRequestHeader('Content-Type', 'application/json');\n"
            + "    message.setRequestHeader('TPI_SERVICENOW', body.apikey);\n"
            + "    if (body.midserver) {\n"
            + "        message.setMIDServer(body.midserver);\n"
            + "    }\n"
            + "    message.setRequestBody(JSON.stringify({'instance': gs.getProperty('instance_name')}));\n"
            + "    var status = 0;\n"
            + "    try {\n"
            + "        status = message.execute().getStatusCode();\n"
            + "    } catch (e) {\n"
            + "        gs.error('OpManager connection check failed: ' + e);\n"
            + "    }\n"
            + "    response.setBody({'isConnected': status == 200});\n"
            + "})(request, response);\n";

    /**
     * Script include OpmRestAPI_v1: posts a JSON payload to a URL of this server with the host,
     * key and MID server stored in u_opmhostdetails.
     */
    public static final String script_include_script =
            "var OpmRestAPI_v1 = Class.create();\n"
            + "OpmRestAPI_v1.prototype = {\n"
            + "    initialize: function() {\n"
            + "        this.details = new GlideRecord('u_opmhostdetails');\n"
            + "        this.details.query();\n"
            + "        this.hasDetails = this.details.next();\n"
            + "    },\n"
            + "    post: function(path, payload) {\n"
            + "        if (!this.hasDetails) {\n"
            + "            gs.warn('OpManager host details are not configured');\n"
            + "            return -1;\n"
            + "        }\n"
            + "        var message = new sn_ws.RESTMessageV2();\n"
            + "        message.setEndpoint(this.details.getValue('u_host') + path);\n"
            + "        message.setHttpMethod('post');\n"
            + "        message.setRequestHeader('Content-Type', 'application/json');\n"
            + "        message.setRequestHeader('TPI_SERVICENOW', this.details.u_apikey.getDecryptedValue());\n"
            + "        var midServer = this.details.getValue('u_midservername');\n"
            + "        if (midServer) {\n"
            + "            message.setMIDServer(midServer);\n"
            + "        }\n"
            + "        message.setRequestBody(JSON.stringify(payload));\n"
            + "        try {\n"
            + "            return message.execute().getStatusCode();\n"
            + "        } catch (e) {\n"
            + "            gs.error('OpManager call ' + path + ' failed: ' + e);\n"
            + "            return -1;\n"
            + "        }\n"
            + "    },\n"
            + "    type: 'OpmRestAPI_v1'\n"
            + "};\n";

    /**
     * Business rule OpManagerSync_v1 (incident resolved): tells this server that the incident
     * was closed, so that the alarm can be cleared.
     */
    public static final String syncbusiness_rule_script =
            "(function executeRule(current, previous) {\n"
            + "    new OpmRestAPI_v1().post('tpi/api/json/admin/syncServiceNowWithOpManager', {\n"
            + "        'operation': 'close',\n"
            + "        'sys_id': current.getUniqueValue(),\n"
            + "        'number': current.getValue('number'),\n"
            + "        'state': current.getValue('state'),\n"
            + "        'close_code': current.getValue('close_code'),\n"
            + "        'close_notes': current.getValue('close_notes'),\n"
            + "        'resolved_by': current.getDisplayValue('resolved_by')\n"
            + "    });\n"
            + "})(current, previous);\n";

    /**
     * Business rule OpManagerSyncActivity_v1 (assignment, CI, impact, state, opener, priority or
     * close code changed): sends the changed incident to this server.
     */
    public static final String activitybusiness_rule_script =
            "(function executeRule(current, previous) {\n"
            + "    new OpmRestAPI_v1().post('tpi/api/json/admin/syncServiceNowWithOpManager', {\n"
            + "        'operation': 'update',\n"
            + "        'sys_id': current.getUniqueValue(),\n"
            + "        'number': current.getValue('number'),\n"
            + "        'state': current.getDisplayValue('incident_state'),\n"
            + "        'priority': current.getDisplayValue('priority'),\n"
            + "        'impact': current.getDisplayValue('impact'),\n"
            + "        'assigned_to': current.getDisplayValue('assigned_to'),\n"
            + "        'cmdb_ci': current.getDisplayValue('cmdb_ci'),\n"
            + "        'opened_by': current.getDisplayValue('opened_by'),\n"
            + "        'close_code': current.getValue('close_code'),\n"
            + "        'updated_by': current.getValue('sys_updated_by')\n"
            + "    });\n"
            + "})(current, previous);\n";

    /**
     * Business rule OpManagerSyncNotes_v1 (work note or comment added to an incident): sends the
     * note to this server.
     */
    public static final String notebusiness_rule_script =
            "(function executeRule(current, previous) {\n"
            + "    new OpmRestAPI_v1().post('tpi/api/json/admin/syncServiceNowWithOpManager', {\n"
            + "        'operation': 'notes',\n"
            + "        'sys_id': current.getValue('element_id'),\n"
            + "        'element': current.getValue('element'),\n"
            + "        'value': current.getValue('value'),\n"
            + "        'created_by': current.getValue('sys_created_by')\n"
            + "    });\n"
            + "})(current, previous);\n";

    /**
     * Business rule NCM_DEVICE_SYNC_v1 (CI added or changed): sends the CI to this server's NCM
     * device sync.
     */
    public static final String ncm_sync_sndevices_script =
            "(function executeRule(current, previous) {\n"
            + "    if (!current.getValue('ip_address')) {\n"
            + "        return;\n"
            + "    }\n"
            + "    new OpmRestAPI_v1().post('tpi/api/json/ncmdevice/syncServiceNowWithNCM', {\n"
            + "        'operation': current.operation(),\n"
            + "        'sys_id': current.getUniqueValue(),\n"
            + "        'name': current.getValue('name'),\n"
            + "        'ip_address': current.getValue('ip_address'),\n"
            + "        'sys_class_name': current.getValue('sys_class_name'),\n"
            + "        'category': current.getValue('category')\n"
            + "    });\n"
            + "})(current, previous);\n";
}
