package com.adventnet.me.opmanager.topodb;

import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * A device of the topology: an SNMP node with the fields the product keeps for every device
 * (category, vendor, agent and virtualisation type, dependency, inventory sizes). The fields are
 * stored in the OpManagerObject table under the property names below; the column names are the
 * same names in upper case.
 */
public class OpManagerObject extends SnmpNode {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; getProperties leaves a null category out instead of storing it.
     */
    private String category = null;
    /** -1 while the vendor of the device is not known. */
    private Long vendorID = Long.valueOf(-1L);
    /** Empty when no agent monitors the device; "MON-AGENT" when an agent does. */
    private String agentType = "";
    /** Empty for a device that is no virtual host or guest. */
    private String virtualType = "";
    /**
     * While null, getProperties leaves POLLUSINGIPADDRESS out, and a later setProperties without
     * the key keeps the current value.
     */
    private String pollUsingIPAddress = null;
    /** 0 polls the device by ping; a port above 0 is polled by a socket connection. */
    private int portNumber = 0;
    /** Failed status polls in a row; -1 while the status of the device is not known yet. */
    private int debounceCount = -1;
    private String dependent = "";
    private boolean upDependency = false;
    private int ramSize = 0;
    private int hardDiskSize = 0;
    /** -1 when no Exchange server runs on the device. */
    private int exchangeVersion = -1;
    private String os = null;
    /** The poll this object was last polled for; held only in memory. */
    private transient PollingInfo pollingInfo = null;

    public String getCategory() {
        return category;
    }

    public void setCategory(String categoryArg) {
        category = categoryArg;
    }

    public Long getVendorID() {
        return vendorID;
    }

    public void setVendorID(Long vendorIDArg) {
        vendorID = vendorIDArg;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentTypeArg) {
        // Null is stored as empty because getProperties puts agentType without a check, and
        // Properties rejects null values.
        agentType = agentTypeArg == null ? "" : agentTypeArg;
    }

    public String getVirtualType() {
        return virtualType;
    }

    public void setVirtualType(String virtualTypeArg) {
        // Null becomes empty for the same reason as agentType.
        virtualType = virtualTypeArg == null ? "" : virtualTypeArg;
    }

    public String getPollUsingIPAddress() {
        return pollUsingIPAddress;
    }

    public void setPollUsingIPAddress(String pollUsingIPAddressArg) {
        pollUsingIPAddress = pollUsingIPAddressArg;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumberArg) {
        portNumber = portNumberArg;
    }

    public int getDebounceCount() {
        return debounceCount;
    }

    public void setDebounceCount(int debounceCountArg) {
        debounceCount = debounceCountArg;
    }

    public String getDependent() {
        return dependent;
    }

    public void setDependent(String dependentArg) {
        // Null becomes empty so getProperties can always put dependent.
        dependent = dependentArg == null ? "" : dependentArg;
    }

    public boolean getUpDependency() {
        return upDependency;
    }

    public void setUpDependency(boolean upDependencyArg) {
        upDependency = upDependencyArg;
    }

    /** RAM size of the device in MB. */
    public int getRamSize() {
        return ramSize;
    }

    public void setRamSize(int ramSizeArg) {
        ramSize = ramSizeArg;
    }

    /** Hard disk size of the device in GB. */
    public int getHardDiskSize() {
        return hardDiskSize;
    }

    public void setHardDiskSize(int hardDiskSizeArg) {
        hardDiskSize = hardDiskSizeArg;
    }

    public int getExchangeVersion() {
        return exchangeVersion;
    }

    public void setExchangeVersion(Integer exchangeVersionArg) {
        // A null Integer maps to -1, the same value as no Exchange server.
        exchangeVersion = exchangeVersionArg == null ? -1 : exchangeVersionArg.intValue();
    }

    public String getOS() {
        return os;
    }

    public void setOS(String osArg) {
        os = osArg;
    }

    public PollingInfo getPollingInfo() {
        return pollingInfo;
    }

    public void setPollingInfo(PollingInfo pollingInfoArg) {
        pollingInfo = pollingInfoArg;
    }

    /** Whether the interfaces of the device are polled with the 64 bit (HC) traffic counters. */
    public void setHcTraffic(Boolean hcTraffic) {
        Properties p = new Properties();
        // Boolean.TRUE.equals turns a null argument into "false" instead of failing.
        p.setProperty("hcTraffic", String.valueOf(Boolean.TRUE.equals(hcTraffic)));
        // Only the hcTraffic key is passed to the parent; the fields of this class are not
        // touched.
        super.setProperties(p);
    }

    /**
     * The types of the services (InetService objects) monitored on this device, separated by
     * spaces; empty when it has none.
     */
    public String getServiceList() {
        StringBuilder list = new StringBuilder();
        try {
            TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            Properties criteria = new Properties();
            criteria.setProperty("targetName", getName());
            // These are the objects whose targetName is this device's name. Without a TopoAPI the
            // list stays empty.
            Vector names = api == null ? null : api.getObjectNamesWithProps(criteria);
            if (names != null) {
                for (Object name : names) {
                    ManagedObject service = api.getByName(String.valueOf(name));
                    // Skips the device itself, should it match its own targetName, and objects
                    // that have no type.
                    if (service != null && service.getType() != null && !service.getName().equals(getName())) {
                        // Adds a space only between entries, so types A and B give "A B" with no
                        // leading or trailing space.
                        list.append(list.length() > 0 ? " " : "").append(service.getType());
                    }
                }
            }
        } catch (Exception e) {
            // A failed lookup returns whatever was built before it, possibly an empty string.
            e.printStackTrace();
        }
        return list.toString();
    }

    /** The display name of a status (severity) value, as shown beside its status image. */
    public static String getStatusColor(int status) {
        String name = SeverityInfo.getInstance().getName(status);
        // A status with no name gives "" rather than null.
        return name == null ? "" : NmsUtil.GetString(name);
    }

    /**
     * Adds this object's fields on top of the parent's properties under the keys read back in
     * setProperties; unset (null) fields are left out.
     */
    public Properties getProperties() {
        // Starts from the parent's properties; the keys put below replace any of the same name.
        final Properties prop = super.getProperties();
        if (category != null) {
            prop.put("category", category);
        }
        if (vendorID != null) {
            // vendorID is null only after setVendorID(null); the key is then left out.
            prop.put("vendorID", vendorID.toString());
        }
        // These three are never null, because their setters and setProperties keep them non-null,
        // so they are put without a check.
        prop.put("agentType", agentType);
        prop.put("virtualType", virtualType);
        if (pollUsingIPAddress != null) {
            prop.put("POLLUSINGIPADDRESS", pollUsingIPAddress);
        }
        prop.put("portNumber", String.valueOf(portNumber));
        prop.put("debounceCount", String.valueOf(debounceCount));
        prop.put("dependent", dependent);
        prop.put("upDependency", String.valueOf(upDependency));
        prop.put("ramSize", String.valueOf(ramSize));
        prop.put("hardDiskSize", String.valueOf(hardDiskSize));
        prop.put("exchangeVersion", String.valueOf(exchangeVersion));
        if (os != null) {
            prop.put("OS", os);
        }
        return prop;
    }

    /**
     * Takes each known key (in any case, as the columns come back from the table) out of a copy of
     * the properties before handing the rest to the parent; a missing key leaves the current value
     * unchanged.
     */
    public void setProperties(final Properties props) {
        if (props == null) {
            return;
        }
        // Works on a clone so the caller's Properties keep the keys that take removes.
        final Properties p = (Properties) props.clone();
        String value;
        if ((value = take(p, "category")) != null) {
            category = value;
        }
        if ((value = take(p, "vendorID")) != null) {
            // An unparsable vendorID keeps the previous value.
            vendorID = parseLong(value, vendorID);
        }
        if ((value = take(p, "agentType")) != null) {
            agentType = value;
        }
        if ((value = take(p, "virtualType")) != null) {
            virtualType = value;
        }
        if ((value = take(p, "POLLUSINGIPADDRESS")) != null) {
            pollUsingIPAddress = value;
        }
        if ((value = take(p, "portNumber")) != null) {
            // parseInt truncates, so "8080.0" gives 8080 and "12.9" gives 12. An unparsable value
            // keeps the old one.
            portNumber = parseInt(value, portNumber);
        }
        if ((value = take(p, "debounceCount")) != null) {
            debounceCount = parseInt(value, debounceCount);
        }
        if ((value = take(p, "dependent")) != null) {
            dependent = value;
        }
        if ((value = take(p, "upDependency")) != null) {
            // Only "true", in any case, sets true; any other text sets false.
            upDependency = Boolean.valueOf(value.trim()).booleanValue();
        }
        if ((value = take(p, "ramSize")) != null) {
            ramSize = parseInt(value, ramSize);
        }
        if ((value = take(p, "hardDiskSize")) != null) {
            hardDiskSize = parseInt(value, hardDiskSize);
        }
        if ((value = take(p, "exchangeVersion")) != null) {
            exchangeVersion = parseInt(value, exchangeVersion);
        }
        if ((value = take(p, "OS")) != null) {
            os = value;
        }
        // Runs last so the parent only sees keys this class did not consume.
        super.setProperties(p);
    }

    /** Removes the key, matched without regard to case, from p and returns its value. */
    private static String take(Properties p, String key) {
        // Only the first key that matches in any case is removed. A second key that differs only
        // in case stays in p and goes on to the parent.
        for (Enumeration en = p.keys(); en.hasMoreElements();) {
            Object k = en.nextElement();
            if (k instanceof String && ((String) k).equalsIgnoreCase(key)) {
                Object v = p.remove(k);
                return v == null ? null : String.valueOf(v);
            }
        }
        return null;
    }

    /**
     * Parses through double so decimal text is accepted; on bad text it returns def.
     */
    private static int parseInt(String value, int def) {
        try {
            // Java's cast clamps out-of-range values, so "1e10" gives Integer.MAX_VALUE and "NaN"
            // gives 0.
            return (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Unlike parseInt, this rejects decimal text such as "5.0" and returns def.
     */
    private static Long parseLong(String value, Long def) {
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public Object clone() {
        return super.clone();
    }

    public int checkStatus() throws RemoteException {
        return super.checkStatus();
    }
}
