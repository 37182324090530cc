package com.calvodex.opmanager.server.coordinates;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.snmp.OPMSNMPUtils;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.snmp.beans.SnmpTarget;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Places devices on the Google map at the GPS position they report. The radios of the MiMOMax
 * build keep their GPS fix, as "latitude,longitude", in the SNMP system location; a device whose
 * location holds no such pair is left off the map.
 */
public class CoordinatesUtil {

    private static final CoordinatesUtil INSTANCE = new CoordinatesUtil();

    /** sysLocation.0 */
    private static final String SYSLOCATION_OID = ".1.3.6.1.2.1.1.6.0";

    /**
     * Latitude has up to two integer digits and longitude up to three, each with optional
     * decimals. They are separated by a comma, a semicolon or a space. Example: "12.5, -70.25"
     * gives 12.5 and -70.25.
     */
    private static final Pattern LAT_LONG = Pattern.compile("(-?\\d{1,2}(?:\\.\\d+)?)\\s*[,; ]\\s*(-?\\d{1,3}(?:\\.\\d+)?)");

    /** The symbols are added with the administrator as owner. */
    private static final long ADMIN_USER_ID = 1L;

    public static CoordinatesUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the device's GPS position and adds it to the Google map.
     *
     * @return true if the device was placed
     */
    public boolean addDeviceInGMap(ManagedObject mo) {
        // Only a TopoObject carries the address and SNMP settings needed for the query.
        if (!(mo instanceof TopoObject)) {
            return false;
        }
        TopoObject topoObj = (TopoObject) mo;
        try {
            String location = getSysLocation(topoObj);
            double[] latLong = parseCoordinates(location);
            if (latLong == null) {
                OpManagerLogger.printLog(1, "CoordinatesUtil :: No GPS coordinate found for " + mo.getName() + " in location :: " + location);
                return false;
            }
            Map<String, String> device = new HashMap<String, String>();
            device.put("IPADDRESS", topoObj.getIpAddress());
            device.put("LATITUDE", String.valueOf(latLong[0]));
            device.put("LONGITUDE", String.valueOf(latLong[1]));
            Map<String, Map<String, String>> dataMap = new HashMap<String, Map<String, String>>();
            dataMap.put(mo.getName(), device);
            return APIDBUtil.getInstance().importDevicesToMap(dataMap, ADMIN_USER_ID);
        } catch (Exception ex) {
            // Any failure, SNMP included, leaves the device off the map and returns false.
            OpManagerLogger.printErr(1, "CoordinatesUtil :: Error while fetching the GPS coordinate of " + mo.getName(), ex);
            return false;
        }
    }

    private String getSysLocation(TopoObject topoObj) {
        SnmpTarget target = OPMSNMPUtils.getSNMPTargetInstance();
        target.setTargetHost(topoObj.getIpAddress());
        target.setTargetPort(topoObj.getSnmpport());
        target.setCommunity(topoObj.getCommunity());
        String version = topoObj.getVersion();
        // The values follow the SNMP message version numbers: 0 for v1, 1 for v2c, 3 for v3.
        if ("v3".equals(version)) {
            target.setSnmpVersion(3);
            target.setPrincipal(topoObj.getUserName());
            target.setContextName(topoObj.getContextName());
        } else if ("v2".equals(version)) {
            target.setSnmpVersion(1);
        } else {
            target.setSnmpVersion(0);
        }
        target.setObjectID(SYSLOCATION_OID);
        return target.snmpGet();
    }

    /** The first "latitude,longitude" pair in the text, or null. */
    static double[] parseCoordinates(String location) {
        // A null location, as when no value was read, gives null.
        if (location == null) {
            return null;
        }
        Matcher m = LAT_LONG.matcher(location);
        while (m.find()) {
            double lat = Double.parseDouble(m.group(1));
            double lon = Double.parseDouble(m.group(2));
            // An out-of-range pair is skipped and the search goes on. In "95.0,200 45.1,7.2" the
            // first pair fails and 45.1,7.2 is returned.
            if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
                return new double[] {lat, lon};
            }
        }
        return null;
    }
}
