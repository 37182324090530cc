/*
 * Builds a per-vendor summary of virtual infrastructure for a dashboard widget. One grouped query
 * counts monitored objects by virtual type, and fillEmptyTypeValues sets every listed type that
 * returned no row to zero. Then, for each of four vendor groups, a map is built with host, VM and
 * center counts plus an alert count from its own query. The four maps go back as a list in a fixed
 * order, sent to the "vmVendorSummary" view. When a user name is given, both the count query and
 * the alert queries get the same per-user filter.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.server.util.DBQueryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VirtualVendorSummary extends DefaultWidgetDataSource {
    /**
     * Every type that generateWidget reads must be in this array, because fillEmptyTypeValues only
     * zero-fills the types listed here.
     */
    String[] virtualTypes = {"VMware-VM","VMware-Host","VMware-vCenter","Nutanix-Cluster","Nutanix-Host","Nutanix-VM", "HyperV-Host","HyperV-VM", "Xen-Host", "Xen-VM"};

    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();

        String query = getQuery(params.userName);
        OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
        // The result is read as a map from virtual type name to object count; a type with no
        // objects produces no group row, so it is absent from the map.
        Map vmMap = DBQueryUtil.getDataAsMap(query);
        // This must run before the reads below: String.valueOf on an absent key gives "null", and
        // Integer.parseInt("null") throws, whereas a filled 0L becomes "0" and parses to 0.
        this.fillEmptyTypeValues(vmMap);

        List retResponse = new ArrayList();

        // Counts go through String.valueOf and Integer.parseInt, so any numeric type the query
        // returns ends up as an int, e.g. Long 12 becomes "12" and then 12.
        String vCenter = String.valueOf(vmMap.get("VMware-vCenter"));
        String vHost = String.valueOf(vmMap.get("VMware-Host"));
        String vmwareVM = String.valueOf(vmMap.get("VMware-VM"));
        HashMap vmwareProp = new HashMap();
        vmwareProp.put("vendor","VMware");
        vmwareProp.put("vcenter",(vCenter==null)?0:Integer.parseInt(vCenter));
        vmwareProp.put("hosts",(vHost==null)?0:Integer.parseInt(vHost));
        vmwareProp.put("vms", (vmwareVM==null)?0:Integer.parseInt(vmwareVM));
        // Each vendor's alert count needs its own database query, so one widget render runs five
        // queries in all.
        String vmwareQuery = getAlarmQuery("VMware", params.userName);
        int vmwareAlertCount = DBQueryUtil.getDataAsInt(vmwareQuery);
        vmwareProp.put("alertCount", vmwareAlertCount);
        retResponse.add(vmwareProp);

        String hyHost = String.valueOf(vmMap.get("HyperV-Host"));
        String hyVM = String.valueOf(vmMap.get("HyperV-VM"));
        HashMap hypervProp = new HashMap();
        hypervProp.put("vendor","HyperV");
        // This vendor has no center tier, so the count is fixed at 0 to give all four maps the
        // same keys for the view.
        hypervProp.put("vcenter",0);
        hypervProp.put("hosts",(hyHost==null)?0:Integer.parseInt(hyHost));
        hypervProp.put("vms", (hyVM==null)?0:Integer.parseInt(hyVM));
        String hypervQuery = getAlarmQuery("HyperV", params.userName);
        int hypervAlertCount = DBQueryUtil.getDataAsInt(hypervQuery);
        hypervProp.put("alertCount", hypervAlertCount);
        retResponse.add(hypervProp);

        String xenHost = String.valueOf(vmMap.get("Xen-Host"));
        String xenVM = String.valueOf(vmMap.get("Xen-VM"));
        HashMap xenProp = new HashMap();
        xenProp.put("vendor","Xen");
        xenProp.put("vcenter",0);
        xenProp.put("hosts",(xenHost==null)?0:Integer.parseInt(xenHost));
        xenProp.put("vms", (xenVM==null)?0:Integer.parseInt(xenVM));
        String xenQuery = getAlarmQuery("Xen", params.userName);
        int xenAlertCount = DBQueryUtil.getDataAsInt(xenQuery);
        xenProp.put("alertCount", xenAlertCount);
        retResponse.add(xenProp);

        String nuHost = String.valueOf(vmMap.get("Nutanix-Host"));
        String nuVM = String.valueOf(vmMap.get("Nutanix-VM"));
        HashMap nutanixProp = new HashMap();
        nutanixProp.put("vendor", "Nutanix");
        nutanixProp.put("vcenter", 0);
        nutanixProp.put("hosts", (nuHost==null)?0:Integer.parseInt(nuHost));
        nutanixProp.put("vms", (nuVM==null)?0:Integer.parseInt(nuVM));
        // The vendor key comes from the shared constant, and getAlarmQuery compares against that
        // same constant, ignoring case, to pick the Nutanix- prefix.
        String nxQuery = getAlarmQuery(NutanixConstants.nutanix_OPM_VIRTUAL_TYPE, params.userName);
        int nutanixAlertCount = DBQueryUtil.getDataAsInt(nxQuery);
        nutanixProp.put("alertCount", nutanixAlertCount);
        retResponse.add(nutanixProp);

        // The list order (VMware, HyperV, Xen, Nutanix) is the order in which the view receives
        // the vendors.
        response.reportData = retResponse;
        response.forward   = "vmVendorSummary";

        return response;
    }

    /**
     * The join to ManagedObject exists so that the per-user filter can act on ManagedObject.NAME.
     * The filter text goes between the join and the WHERE clause, so whatever it returns must read
     * correctly in that position.
     */
    private String getQuery (String userName) {
        StringBuffer selQueryBuf = new StringBuffer();
        selQueryBuf.append("select virtualtype,count(opmanagerobject.name) from opmanagerobject inner join ManagedObject on opmanagerobject.NAME=ManagedObject.NAME ");
        if (userName != null) {
            selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName));
        }
        // This IN list holds the same types as virtualTypes, so the filled map and the query cover
        // the same set.
        selQueryBuf.append("where virtualtype in ('VMware-VM','VMware-Host','VMware-vCenter','HyperV-Host','HyperV-VM','Nutanix-Cluster','Nutanix-Host','Nutanix-VM','Xen-Host','Xen-VM') group by virtualtype");
        return selQueryBuf.toString();
    }

    /**
     * Counts alerts raised on objects whose virtual type starts with the vendor prefix. The vendor
     * is matched without regard to case, so "vmware" selects the VMware- pattern. Only alerts with
     * SEVERITY below 5 are counted.
     */
    private String getAlarmQuery (String virtualType, String userName) {
        StringBuffer selQueryBuf = new StringBuffer();
        selQueryBuf.append("select count(alert.entity) from alert inner join opmanagerobject on opmanagerobject.name=alert.source inner join ManagedObject on opmanagerobject.NAME=ManagedObject.NAME ");
        if (userName != null) {
            selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName));
        }
        if (virtualType.equalsIgnoreCase("VMware")) {
            selQueryBuf.append(" where opmanagerobject.virtualtype like 'VMware-%'");
        } else if (virtualType.equalsIgnoreCase("HyperV")) {
            selQueryBuf.append(" where opmanagerobject.virtualtype like 'HyperV-%'");
        } else if (virtualType.equalsIgnoreCase("Xen")) {
            selQueryBuf.append(" where opmanagerobject.virtualtype like 'Xen-%'");
        } else if (virtualType.equalsIgnoreCase(NutanixConstants.nutanix_OPM_VIRTUAL_TYPE)) {
            selQueryBuf.append(" where opmanagerobject.virtualtype like 'Nutanix-%'");
        }
        selQueryBuf.append(" and alert.SEVERITY<5");
        return selQueryBuf.toString();
    }

    /**
     * Changes the caller's map in place: present counts are left as they are, and each missing
     * type gets a Long zero.
     */
    private void fillEmptyTypeValues(Map vmResultMap) {
        for(String vType : virtualTypes){
          if(vmResultMap.get(vType) == null)
              vmResultMap.put(vType, 0L);
        }
    }

}
