package com.adventnet.me.opmanager.server.map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.ucs.UCSDeviceUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The chassis view of the UCS devices: the chassis builder stores which chassis of a UCS device
 * the view shows, with their labels and positions (UCSToChassisMappings, kept by the chassis'
 * distinguished names so that they outlive rediscovery), and the view reads the UCS device, its
 * chassis and their components from the inventory UCSDiscovery stored.
 */
public class ChassisUtil {

    /**
     * The UCS_ID of the UCS device whose managed object is named ucsName, or null when there is no
     * such device.
     */
    private static Long getUCSId(String ucsName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("UCSDevice"));
        sq.addSelectColumn(new Column("UCSDevice", "*"));
        sq.addJoin(new Join("UCSDevice", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), ucsName, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get(sq);
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("UCSDevice", "UCS_ID");
    }

    /**
     * Saves the chassis view of a UCS device. reqProps holds "chassisProperties" (its "ucsName" is
     * the UCS device) and "chassisList", one Properties per chassis shown with its "dn", "label"
     * and "position"; the view then shows just those. The result holds "ucsName" and "result"
     * "true", and is empty when the view could not be saved.
     */
    public static Properties saveChassisBuilder(Properties reqProps) {
        Properties resProps = new Properties();
        try {
            Properties chassisProps = (Properties) reqProps.get("chassisProperties");
            String ucsName = chassisProps.getProperty("ucsName");
            Long ucsID = getUCSId(ucsName);
            if (ucsID == null) {
                // An unknown device returns an empty result and leaves the stored mappings
                // untouched.
                printLogMessage(2, "Chassis builder : " + ucsName + " is not a UCS device", null);
                return resProps;
            }
            // The old mappings are deleted first, so the saved view holds just this request's
            // chassis. An empty or missing chassisList leaves no mappings, and getUCSDetails then
            // shows every chassis.
            DataAccess.delete(new Criteria(new Column("UCSToChassisMappings", "UCS_ID"), ucsID, QueryConstants.EQUAL));
            List chassisList = (List) reqProps.get("chassisList");
            if (chassisList != null && !chassisList.isEmpty()) {
                DataObject dObj = new WritableDataObject();
                int position = 0;
                for (Object obj : chassisList) {
                    Properties p = (Properties) obj;
                    Row row = new Row("UCSToChassisMappings");
                    row.set("UCS_ID", ucsID);
                    row.set("CHASSIS_DN", p.getProperty("dn"));
                    // A chassis without a label is labelled with its dn.
                    row.set("LABEL", p.getProperty("label", p.getProperty("dn")));
                    // Without a position the chassis keep the order of the list.
                    row.set("POSITION", Integer.valueOf(p.getProperty("position", String.valueOf(position))));
                    dObj.addRow(row);
                    position++;
                }
                DataAccess.add(dObj);
            }
            // Reached only when every row was stored. Any exception leaves resProps empty, which
            // tells callers the save failed.
            resProps.put("ucsName", ucsName);
            resProps.put("result", "true");
        } catch (Exception e) {
            printLogMessage(2, "Exception while saving the chassis view ", e);
        }
        return resProps;
    }

    /**
     * The UCS device of reqProps' "ucsName" for the chassis view: "ucsProperties" (its summary and
     * component counts), "chassisList" (its chassis in view order, each with "label" and
     * "position"; all chassis when no view was saved, without a position) and "fabricList" (its
     * fabric interconnects).
     */
    public static Properties getUCSDetails(Properties reqProps) {
        Properties resProps = new Properties();
        try {
            String ucsName = reqProps.getProperty("ucsName");
            Long ucsID = getUCSId(ucsName);
            if (ucsID == null) {
                return resProps;
            }
            UCSDeviceUtil util = UCSDeviceUtil.getInstance();
            Properties ucsProps = util.getDeviceDetails(ucsName);
            ucsProps.putAll(util.ucsComponetsCount(ucsName));
            ucsProps.setProperty("ucsName", ucsName);

            // Keyed by chassis dn, the key the mappings are stored under, so each discovered
            // chassis can be matched to its saved label and position.
            Map<String, Row> mappings = new HashMap<String, Row>();
            Iterator<Row> it = DataAccess.get("UCSToChassisMappings", new Criteria(new Column("UCSToChassisMappings", "UCS_ID"), ucsID, QueryConstants.EQUAL)).getRows("UCSToChassisMappings");
            while (it.hasNext()) {
                Row row = it.next();
                mappings.put((String) row.get("CHASSIS_DN"), row);
            }
            Vector chassisVect = new Vector();
            for (Properties chassis : util.getAllChassisDetails(ucsName)) {
                Row mapping = mappings.get(chassis.getProperty("dn"));
                // A saved view shows only its mapped chassis, so chassis discovered later stay
                // hidden. With no saved view, every chassis is shown, labelled by its name and
                // without a position.
                if (mapping != null) {
                    chassis.setProperty("label", String.valueOf(mapping.get("LABEL")));
                    chassis.setProperty("position", String.valueOf(mapping.get("POSITION")));
                    chassisVect.add(chassis);
                } else if (mappings.isEmpty()) {
                    chassis.setProperty("label", chassis.getProperty("chassisName"));
                    chassisVect.add(chassis);
                }
            }
            // Chassis without a position, or with a non-numeric one, sort last
            // (Integer.MAX_VALUE). Collections.sort is stable, so equal positions keep discovery
            // order.
            Collections.sort(chassisVect, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return Integer.compare(position((Properties) o1), position((Properties) o2));
                }
            });
            resProps.put("ucsProperties", ucsProps);
            resProps.put("chassisList", chassisVect);
            resProps.put("fabricList", new Vector(util.getAllFabricInterconnectsDetails(ucsName)));
        } catch (Exception e) {
            printLogMessage(2, "Exception while getting the UCS details for the chassis view ", e);
        }
        return resProps;
    }

    /**
     * The sort key is the stored position, or Integer.MAX_VALUE when it is absent or not a number.
     */
    private static int position(Properties chassis) {
        try {
            return Integer.parseInt(chassis.getProperty("position", String.valueOf(Integer.MAX_VALUE)));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * With "chassisID" in reqProps, that chassis under "chassisProperties" with its servers, fan
     * modules and power supplies. Without it, the UCS devices a chassis view can be built of:
     * "ucsDevices", one Properties per device with "name", "displayName", "status" and
     * "chassisCount".
     */
    public static Properties getChassisDetails(Properties reqProps) {
        Properties resProps = new Properties();
        try {
            UCSDeviceUtil util = UCSDeviceUtil.getInstance();
            String chassisID = reqProps.getProperty("chassisID");
            // An empty chassisID counts as absent, and the UCS devices are listed instead.
            if (chassisID != null && !chassisID.equals("")) {
                Map chassis = util.getChassisDetails(Long.valueOf(chassisID), true, true, true, false);
                // When no details come back for the chassis, the result simply has no
                // chassisProperties.
                if (chassis != null) {
                    Properties chassisProps = new Properties();
                    chassisProps.putAll(chassis);
                    resProps.put("chassisProperties", chassisProps);
                }
                return resProps;
            }
            SelectQuery sq = new SelectQueryImpl(new Table("UCSDevice"));
            sq.addSelectColumn(new Column("UCSDevice", "*"));
            sq.addSelectColumn(new Column("ManagedObject", "*"));
            sq.addJoin(new Join("UCSDevice", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            // Devices are listed in display-name order.
            sq.addSortColumn(new SortColumn("ManagedObject", "DISPLAYNAME", true));
            DataObject dobj = DataAccess.get(sq);
            Vector devices = new Vector();
            Iterator<Row> it = dobj.getRows("ManagedObject");
            while (it.hasNext()) {
                Row moRow = it.next();
                String name = (String) moRow.get("NAME");
                Properties p = new Properties();
                p.setProperty("name", name);
                p.setProperty("displayName", String.valueOf(moRow.get("DISPLAYNAME")));
                p.setProperty("status", String.valueOf(moRow.get("STATUS")));
                // One component count is looked up per UCS device listed.
                p.setProperty("chassisCount", util.ucsComponetsCount(name).getProperty("chassisCount"));
                devices.add(p);
            }
            resProps.put("ucsDevices", devices);
        } catch (Exception e) {
            printLogMessage(2, "Exception while getting chassis props ", e);
        }
        return resProps;
    }

    /**
     * The stack trace is logged only when an exception is given.
     */
    private static void printLogMessage(int level, Object message, Throwable exp) {
        if (exp == null) {
            OpManagerLogger.printLog(level, message.toString());
        } else {
            OpManagerLogger.printErr(level, message, exp);
        }
    }
}
