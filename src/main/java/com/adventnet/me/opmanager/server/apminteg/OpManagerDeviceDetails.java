/*
 * Reads managed objects, their alerts and their SNMP interfaces from the database, turns each
 * object into a Properties bag, and renders those bags as a "Devices" XML document with one Device
 * element per object and nested Link, Alarm, Interface and Attr children. One path,
 * getXMLFileforAllDevices, combines getAllMOs, getAllInterfaceDataForConsole and
 * getDeviceDetailsProps and streams the result for one user. The other path, generateXMLFile, runs
 * getDeviceDetails, then generateDeviceXMLOutput, then saveDocument. sendDeviceXMLDoc serializes a
 * built document and POSTs it to an endpoint taken from getAPMInfo, after checking its protocol,
 * host and port. The class keeps no instance state: methods pass data to each other through
 * Properties keys, and the XML builders treat "Link", "alarmLink", "assignedTo", "sourceIntf",
 * "intfHash" and "attrInfo" differently from plain attribute keys.
 */
package com.adventnet.me.opmanager.server.apminteg;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.util.ConcurrentHttpClient;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.extranet.utils.server.SAXErrorHandler;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds XML documents describing the devices (and their interfaces and
 * attributes) known to OpManager, and sends them to APM.
 */
public class OpManagerDeviceDetails {

    /**
     * Type value that marks IP SLA monitor rows. Every comparison ignores case, so it also matches
     * the 'IpSlaMonitor' literal used in the SQL queries.
     */
    private static final String IPSLAMONITOR = "IPSLAMonitor";

    /**
     * Returns a new DOM whose only content is an empty root element with the given name. On any
     * failure the exception is printed and null is returned, so a caller that goes on to call
     * getDocumentElement gets a NullPointerException.
     */
    private Document createDocument(String rootName) {
        Document doc = null;
        try {
            DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder();
            builder.setErrorHandler(new SAXErrorHandler());
            doc = builder.newDocument();
            doc.appendChild(doc.createElement(rootName));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return doc;
    }

    /**
     * Serializes a document to out with indentation and a declared ISO-8859-1 encoding. Failures
     * are printed and not rethrown, so callers cannot tell whether the output is complete.
     */
    private void saveDocument(Document doc, OutputStream out) {
        try {
            doc.getDoctype();
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            // Only the document element is passed to the transformer, so the output holds the
            // element tree and no doctype node.
            DOMSource domSource = new DOMSource(doc.getDocumentElement());
            StreamResult result = new StreamResult(out);
            trans.transform(domSource, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes a document whose single root element Error holds errorMsg as text, using saveDocument
     * so the indentation and encoding match the normal device output. Any exception is printed,
     * logged at level 4 and swallowed, and nothing reaches out in that case.
     */
    public void sendErrorResponse(String errorMsg,OutputStream out)
    {
       try{
              DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder();
            builder.setErrorHandler(new SAXErrorHandler());
            final Document doc = builder.newDocument();
            final Element rootElement = doc.createElement("Error");
            final Node node = doc.createTextNode(errorMsg);
            rootElement.appendChild(node);
            doc.appendChild(rootElement);
            if (doc != null) {
                saveDocument(doc, out);
            }

       
       }
       catch(Exception e)
        {
            e.printStackTrace();
            OpManagerLogger.printLog(4,"Inside OpManagerDeviceDetails - sendErrorResponse - Error occured :: "+e.getMessage());
       }

    }

    /**
     * Runs the unfiltered pipeline: getDeviceDetails builds one Properties per managed object,
     * generateDeviceXMLOutput renders them, and saveDocument writes them. When there are no
     * managed objects, getDeviceDetails returns null, generateDeviceXMLOutput then returns null,
     * and nothing is written to out.
     */
    public void generateXMLFile(OutputStream out,String timeVal)
    {
        OpManagerLogger.printLog(4,"IT360DEBUG **** generateXMLFile  * timeVal : "+timeVal);
        Vector vec = getDeviceDetails(timeVal);
        Document doc = generateDeviceXMLOutput(vec);
        if(doc != null)
        {
            saveDocument(doc,out);
        }
    }
    
    
    
    /**
     * Builds the device XML that one user may see. category must be "All", otherwise getAllMOs
     * returns an empty table, and an empty table returns before any output, so out stays empty
     * rather than holding an empty Devices element. hasAlarmPerm decides whether Alarm children
     * and IntfAlarmLink attributes are emitted. Every exception is logged and swallowed, and
     * because saveDocument runs only after the whole tree is built, a failure leaves out
     * untouched.
     */
    public void  getXMLFileforAllDevices(OutputStream out ,String category,String timeVal,String userName,Boolean hasAlarmPerm) {
        OpManagerLogger.printLog(4,"Inside OpManagerDeviceDetails - Going to generate xml file for user :: "+userName);
        Hashtable moHash = null;
        try { 
             // Yields one Properties per object name. Objects with several alert rows are already
             // collapsed to a single entry.
             moHash = getAllMOs(null,category,userName); // Get ManagedObjects from the query
            if ((moHash == null) || moHash.isEmpty()) {
                return;
            }
            // Maps each parent device name to a Hashtable of interface Properties keyed by
            // ifIndex. It is fetched once for all devices, not once per device.
            final HashMap deviceVsInterfaceMap = getAllInterfaceDataForConsole(userName); // Get interface details from the query.
            DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder();
            builder.setErrorHandler(new SAXErrorHandler());
            final Document doc = builder.newDocument();
            final Element rootElement = doc.createElement("Devices");
            
            Enumeration en = moHash.keys();
            // Building the Xml strucutre.
            while (en.hasMoreElements()) {
                String managedObjectName = (String) en.nextElement();
                // props is the raw row from getAllMOs. deviceProps below is a fresh bag built from
                // it, so keys that are not copied explicitly, such as assignedTo, do not carry
                // over.
                Properties props = (Properties) moHash.get(managedObjectName);  // Get deviceprops from the hashtable created earlier from the query
                // Each properties consists of ManagedObject details ,IpSLA details and Health and status information.
                Properties deviceProps = getDeviceDetailsProps(props);
                // The raw row type is read here because getDeviceDetailsProps replaces the type of
                // IP SLA rows with the monitor name.
                String moType = props.getProperty("type");
                String name = props.getProperty("name");
                // Only non-IP-SLA objects get interfaces attached. getDeviceDetailsProps returns
                // null only for IP SLA rows, so deviceProps is non-null inside this branch.
                if (!moType.equalsIgnoreCase(IPSLAMONITOR)) {
                            // The device name is the lookup key, and it matches the PARENTNODE
                            // value that getAllInterfaceDataForConsole uses as its map key.
                            if(deviceVsInterfaceMap.get(name)!=null){
                                deviceProps.put("intfHash", deviceVsInterfaceMap.get(name)); // Hashtable containing interfaces for a  particular device.
                            }
                        }
                // A null bag (an IP SLA probe whose properties or SOURCENAME are missing) drops
                // the device from the output.
                if (deviceProps != null) {
                    Element e = doc.createElement("Device");
                    // For IP SLA rows this value is the empty string set by getDeviceDetailsProps,
                    // so the attribute is present but empty.
                    if (deviceProps.getProperty("ipAddress") != null) {
                        e.setAttribute("ipAddress", deviceProps.getProperty("ipAddress"));
                    }
                    // Each String property becomes an attribute of Device, and "Link" becomes a
                    // child element holding text. The five skipped keys are either rendered as
                    // Alarm, Interface or Attr children below, or hold Hashtables that getProperty
                    // would report as null. Hashtable key order is unspecified, so the order of
                    // attributes varies between runs.
                    Enumeration en1 = deviceProps.keys();
                    while (en1.hasMoreElements()) { // Assign value to each of the attribute present in the Properties.
                        String attrib = (String) en1.nextElement();
                        if (attrib.equals("Link")) {
                            Element e1 = doc.createElement("Link");
                            final Node n = doc.createTextNode(deviceProps.getProperty("Link"));
                            e1.appendChild(n);
                            e.appendChild(e1);
                        } else if (attrib.equals("alarmLink") || attrib.equals("assignedTo") || attrib.equals("sourceIntf") || attrib.equals("intfHash") || attrib.equals("attrInfo")) {
                            continue;
                        } else {
                            e.setAttribute(attrib, deviceProps.getProperty(attrib));
                        }
                    }
                    // Assigning alarm message to each of the devices
                    if (deviceProps.getProperty("alarmLink") != null && hasAlarmPerm) {
                        Element e2 = doc.createElement("Alarm");
                        e2.setAttribute("link", deviceProps.getProperty("alarmLink"));
                        String assignedTo = deviceProps.getProperty("assignedTo");
                        if (assignedTo != null) {
                            e2.setAttribute("assignedto", assignedTo);
                        }
                        String sourceIntf = deviceProps.getProperty("sourceIntf");
                        if (sourceIntf != null) {
                            e2.setAttribute("sourceIntf", sourceIntf);
                        }
                        e.appendChild(e2);
                    }
                    // One Interface child is added per ifIndex entry. Because Hashtable.elements
                    // has no defined order, interfaces are not emitted in the ifIndex order that
                    // the query sorted them in.
                    Hashtable intfHash = (Hashtable) deviceProps.get("intfHash"); // Getting hashtable for each devie for all the interfaces.
                    if ((intfHash != null) && !intfHash.isEmpty()) {
                        Enumeration en3 = intfHash.elements();
                        while (en3.hasMoreElements()) {
                            Element e3 = doc.createElement("Interface");
                            Properties intfProps = (Properties) en3.nextElement();
                            e3.setAttribute("name", intfProps.getProperty("name"));
                            e3.setAttribute("displayName", intfProps.getProperty("displayName"));
                            e3.setAttribute("ifDesc", intfProps.getProperty("ifDesc"));
                            e3.setAttribute("ifIndex", intfProps.getProperty("ifIndex"));
                            e3.setAttribute("inSpeed", intfProps.getProperty("inSpeed"));
                            e3.setAttribute("outSpeed", intfProps.getProperty("outSpeed"));
                            // The interface STATE goes out as availabilityStatus and its STATUS as
                            // healthStatus, which mirrors the names of the device-level
                            // attributes.
                            e3.setAttribute("availabilityStatus", intfProps.getProperty("state"));
                            e3.setAttribute("healthStatus", intfProps.getProperty("status"));
                            e3.setAttribute("message", intfProps.getProperty("message"));
                            e3.setAttribute("link", "devices/intfdata.do?interfacename=" + intfProps.getProperty("name"));
                            // Constructing interface alarm link
                            String entity = intfProps.getProperty("Entity");
                            // An empty entity counts as missing, so no alarm link is built for it.
                            if ((entity != null) && !entity.equals("") && hasAlarmPerm) {
                                String intfAlarmLink = "fault/AlarmActions.do?methodCall=alarmProperties&entity=" + entity;
                                e3.setAttribute("IntfAlarmLink", intfAlarmLink);
                            }
                            e.appendChild(e3); // Append interface child.
                        }
                    }
                     // attrInfo holds either the IP SLA threshold variables or the attribute
                     // metadata for the device type. One Attr child is added per attribute name.
                     Hashtable attrDetails = (Hashtable) deviceProps.get("attrInfo");
                     if ((attrDetails != null) && !attrDetails.isEmpty()) {
                         Enumeration en2 = attrDetails.keys();
                         while (en2.hasMoreElements()) {
                             Element e4 = doc.createElement("Attr");
                             String attrName = (String)en2.nextElement();
                             Properties attrProps = (Properties )attrDetails.get(attrName);
                             String unit = attrProps.getProperty("unit");
                             String displayName = attrProps.getProperty("displayName");
                             e4.setAttribute("name", attrName);
                             e4.setAttribute("unit", unit);
                             e4.setAttribute("displayName", displayName);
                             e.appendChild(e4);
                         }
                     }
                    // Devices are appended in the enumeration order of moHash, not in the severity
                    // and MODTIME order of the query.
                    rootElement.appendChild(e);
                    }
            }
            // The root element is attached only after every device has been built, so a mid-loop
            // exception leaves nothing to save.
            doc.appendChild(rootElement);
            if (doc != null) {
                saveDocument(doc, out);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(4, "Exception while getting device and interface details:" + e);
            e.printStackTrace();

        }
    }
    
    
    /**
     * Converts one getAllMOs row into the bag that is rendered as a Device. IP SLA rows take their
     * category, type and link from the probe data and return null when that data is missing. Other
     * rows keep their own category, type and IP address and get an object snapshot link. In both
     * cases the method then attaches attribute metadata and hands the bag to handleAlarmDetails,
     * which may add alarm keys.
     */
    public Properties getDeviceDetailsProps(Properties props) {

        APMIntegTopoObserver topo = APMIntegTopoObserver.getInstance();
        // A fresh instance is passed to handleAlarmDetails instead of this. The class has no
        // instance fields, so the two behave the same.
        OpManagerDeviceDetails opmDev = new OpManagerDeviceDetails();
        Properties deviceProps = new Properties();
        String name = props.getProperty("name");
        String displayName = props.getProperty("displayName");
        String moType = props.getProperty("type");
        String moCategory = props.getProperty("category");
        String moIpaddress = props.getProperty("ipaddress");
        String state = props.getProperty("availabilityStatus");
        String status = props.getProperty("healthStatus");
        String dependent = props.getProperty("dependent");
        // These defaults matter for IP SLA rows: ipAddress stays "", and if getIPSLAMonitorName
        // returns null, category, type and link also stay "".
        String category = "";
        String type = "";
        String ipAddress = "";
        String link = "";
        deviceProps.setProperty("name", name);
        deviceProps.setProperty("displayName", displayName);
        if (moType.equalsIgnoreCase("IPSLAMonitor")) {
            final String moName = name;
            // The probe id is the text after the first underscore. For example, "probe_42" parses
            // to 42. A name without an underscore gives indexOf -1, so the whole name is parsed:
            // "1234" gives 1234. Non-numeric text throws NumberFormatException, which propagates
            // to the caller.
            final long probeId = Long.parseLong(moName.substring(moName.indexOf("_") + 1));
            final Properties ipSLAProps = topo.getIPSLAProps(probeId);
            if (ipSLAProps == null || ipSLAProps.isEmpty()) {
                OpManagerLogger.printLog(4, "ipslaprops is empty for the ipsla "+moName+" Probable Reason : It might be of type echo path (or) some exception");
                return null;
            }
            final String sourceName = ipSLAProps.getProperty("SOURCENAME");
            if (sourceName == null) {
                OpManagerLogger.printLog(4, "SOURCENAME is null for the ipsla "+moName);
                return null;
            }
            // SOURCENAME is stored as sourceName, and the generic attribute loop then emits it as
            // a Device attribute.
            deviceProps.setProperty("sourceName", sourceName);
            final String ipslaMonName = topo.getIPSLAMonitorName(probeId);
            if (ipslaMonName != null) {
                category = ipslaMonName;
                type = ipslaMonName;
                link = "devices/ipslaProbeDetails.do?operation=snapshot&probeId=" + probeId;
            }
        } // ipslamon

        else {
            category = moCategory;
            type = moType;
            ipAddress = moIpaddress;
            link = "devices/objectdetails.do?name=" + name + "&requestid=SNAPSHOT";
        }
        deviceProps.setProperty("type", type);
        deviceProps.setProperty("category", category);
        // State and status are copied from the row unchanged. Only the message and links are
        // derived.
        deviceProps.setProperty("availabilityStatus", state);
        deviceProps.setProperty("healthStatus", status);
        final String message = props.getProperty("message");
        deviceProps.setProperty("message", message);
        deviceProps.setProperty("ipAddress", ipAddress);
        deviceProps.setProperty("Link", link);
        Hashtable devTypeAttr = null;
        // This tests the raw row type rather than the local type, because for IP SLA rows the
        // local type holds the monitor name or "".
        if (props.getProperty("type").equalsIgnoreCase("IPSLAMonitor")) {
            devTypeAttr = getIPSLAAttributeDetails();
        } else {
            // For every other device, attribute metadata is looked up by the device type.
            devTypeAttr = DevicePackageHandler.getInstance().getDevTypeVsAttrDetails(type);
        }

        OpManagerLogger.printLog(4, "[OPM-ALARM] Collected AttrDetailss " + devTypeAttr);
        // Properties is a Hashtable, so put rejects a null value. The lookup must therefore return
        // a table; getIPSLAAttributeDetails always does, and its table is empty on error.
        deviceProps.put("attrInfo", devTypeAttr);
        // The array is positional, holding name, display name, original type, original category
        // and dependent, so this order must be kept.
        String[] moDetails = new String[]{name,displayName,moType,moCategory,dependent};
        topo.handleAlarmDetails(opmDev, moDetails, deviceProps);
        return deviceProps;
   }

    /**
     * Reads every IpslaThresholdVariables row into a table keyed by THRESHOLDVAR, each value
     * holding unit and displayName. A duplicate THRESHOLDVAR overwrites the earlier entry. On any
     * exception, including setProperty rejecting a null UNIT or DISPLAYTEXT, reading stops and the
     * rows collected so far are returned, never null.
     */
    public Hashtable getIPSLAAttributeDetails() {
        Hashtable toReturn = new Hashtable();
        final String attrQuery = "select * from IpslaThresholdVariables";
        ResultSet attrResultSet = null;
        Statement stmt = null;
        try {
            stmt = NmsUtil.relapi.getConnectionPool().getConnection().createStatement();
            attrResultSet = stmt.executeQuery(attrQuery);
            while (attrResultSet.next()) {
                final Properties attrDetails = new Properties();
                attrDetails.setProperty("unit", attrResultSet.getString("UNIT"));
                attrDetails.setProperty("displayName", attrResultSet.getString("DISPLAYTEXT"));
                toReturn.put((attrResultSet.getString("THRESHOLDVAR")), attrDetails);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(4, "Exception while getting IPSLA attributes: " + e);
            e.printStackTrace();
        } finally {
            try {
                if (attrResultSet != null) {
                    attrResultSet.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }
        return toReturn;

    }
    

    /**
     * Builds one Properties per managed object from getAllMONames, adding a message, an alarm
     * link, the topology IP address, a snapshot link and, in SP edition, a siteID. It returns null
     * when no objects are found, which makes generateDeviceXMLOutput return null. If an exception
     * interrupts the loop, it returns the devices collected so far.
     */
    public Vector getDeviceDetails(String val) {
        Vector deviceVec = new Vector();
        Hashtable moHash = null;
        try {
            moHash = getAllMONames(null, "All"); // Get ManagedObjects from the query
            if ((moHash == null) || moHash.isEmpty()) {
                return null;
            }
            Enumeration en = moHash.keys();
            while (en.hasMoreElements()) {
                String nameOfTheMO = (String) en.nextElement();
                // The topology object is used only for its IP address. When the lookup fails, obj
                // is null and the address becomes "".
                OpManagerObject obj = getMO(nameOfTheMO);
                Properties devProps = (Properties)moHash.get(nameOfTheMO);
                String lastAlarmMsg = devProps.getProperty("message");
                // healthStatus must parse as an integer. A failure here ends the loop through the
                // outer catch.
                final int status = Integer.parseInt(devProps.getProperty("healthStatus"));
                String alarmLink = "";
                String attrName = null;
                // getAllMONames stores a message only when an alert row exists, so a null message
                // means the object has no alert. An alert is linked only when the status is not 5.
                // In every other case the message is replaced by "Health is Clear".
                if (lastAlarmMsg != null && status !=5){
                    final String entity = devProps.getProperty("entity");
                    attrName = IT360Util.getAttrName( entity);
                    if (entity != null) {
                        alarmLink = "fault/AlarmActions.do?methodCall=alarmProperties&entity=" + entity;
                        devProps.setProperty("severity", devProps.getProperty("severity"));
                        // From here on, the entity property holds the attribute name derived from
                        // the alert entity, while the alarm link keeps the raw entity value.
                        devProps.setProperty("entity", attrName);
                    }
                    // alarmLink starts as "", so it stays empty, and no alarmLink key is added,
                    // when the alert has no entity.
                    if ((alarmLink != null) && !alarmLink.equals("")){
                        devProps.setProperty("alarmLink", alarmLink);
                    }
                } else {
                    lastAlarmMsg = "Health is Clear";
                }
                    devProps.setProperty("message", lastAlarmMsg);
                    final String ipAddress = (obj != null) ? (String) obj.getIpAddress() : "";
                    devProps.setProperty("ipAddress", ipAddress);
                    final String link = "devices/objectdetails.do?name=" + nameOfTheMO + "&requestid=SNAPSHOT";
                    devProps.setProperty("Link", link);

                    // siteID is added only in SP edition and only when a site is found for the
                    // object name.
                    if (IT360Util.isSPEdition) {
                        String siteID = null;
                        final String sourceName = devProps.getProperty("name");
                        siteID = IT360Util.getSiteID(sourceName);
                        if (siteID != null) {
                            devProps.setProperty("siteID", siteID);
                        }
                     }
                // Every object is added, including IP SLA monitors. This differs from
                // getXMLFileforAllDevices, where getDeviceDetailsProps can drop them.
                deviceVec.addElement(devProps);
                }
            } catch (Exception e) {
                OpManagerLogger.printLog(4, "Exception while getting device details:" + e);
                e.printStackTrace();
            }
        return deviceVec;
    }
    /**
     * Get the Name of all the managed objects which are currently in the system
     * And type and category mapping
     */
    
    private Hashtable getAllMOs(String modTime,String category,String userName)  {
        // Returns object name mapped to one Properties per object. The table is empty for an
        // unsupported category, for no rows, or when the query fails before the first row.
        Hashtable devHash = new Hashtable();

        ResultSet resultSet = null;
        PreparedStatement stmt = null;
        // Only "All" is supported. Any other category logs the fact and returns the empty table,
        // so getXMLFileforAllDevices writes nothing.
        if(!category.equalsIgnoreCase("All"))
        {
            OpManagerLogger.printLog(1,"OpManagerDeviceDetails : Unsupported category passed");
            return devHash;
        }
        
        try {
            
            String bvQuery1 = "";
            String bvQuery2 = "";
            boolean isCustomerLogin = false;
            // For customer logins, a filter is appended to each half of the union. The two
            // setString calls below require each filter to contribute exactly one placeholder, in
            // this order.
            if(userName != null && UserUtil.getInstance().isCustomerLogin(userName))
            {
                bvQuery1 = APIDBUtil.getInstance().getQueryFilterIfBVUser("opm.NAME");
                bvQuery2 = APIDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME");
                isCustomerLogin = true;
            }
		
            // The first half joins OpManagerObject, ManagedObject and TopoObject. The second half
            // covers 'IpSlaMonitor' objects, using TYPE as the category and '' as the dependent.
            // Each half left-joins Alert by source name, giving one row per alert, or one row with
            // null alert columns. Both halves must keep the same 14-column order, because columns
            // are read by position. Rows come back with the lowest severity first and the newest
            // MODTIME first within it.
            String queryToGetManagedObjects ="(select opm.NAME, mo.DISPLAYNAME, TYPE,opm.CATEGORY,STATE,STATUS, Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO, Alert.MODTIME, mo.MOID, opm.DEPENDENT as DEPENDENT, topo.IPADDRESS from ManagedObject mo, TopoObject topo, OpManagerObject opm left join Alert on Alert.SOURCE=opm.NAME"+bvQuery1+" WHERE opm.name=mo.NAME and topo.NAME=mo.NAME ) Union (select mo.NAME, mo.DISPLAYNAME, TYPE,TYPE as CATEGORY,STATE,STATUS, Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO, Alert.MODTIME, mo.MOID, '' as DEPENDENT, topo.IPADDRESS from TopoObject topo, ManagedObject mo left join Alert on Alert.SOURCE=mo.NAME"+bvQuery2+" WHERE mo.TYPE = 'IpSlaMonitor' and topo.NAME=mo.NAME) order by severity asc, MODTIME desc";
			
            
            stmt = ConnectionPool.getInstance().getPreparedStatement(queryToGetManagedObjects);
            if(isCustomerLogin)
            {
                stmt.setString(1, userName);
                stmt.setString(2, userName);
            }
            OpManagerLogger.printLog(4,"OpManagerDeviceDetails - getAllMOs - Query :: "+stmt.toString());
            resultSet = stmt.executeQuery();
        
            while (resultSet.next()) {
                Properties devProps = new Properties();
                final String name = resultSet.getString(1);
                devProps.setProperty("name", name);
                devProps.setProperty("displayName", resultSet.getString(2));
                devProps.setProperty("type", resultSet.getString(3));
                devProps.setProperty("category", resultSet.getString(4));
                devProps.setProperty("availabilityStatus", resultSet.getString(5));
                final String status = resultSet.getString(6);
                devProps.setProperty("healthStatus", status);
                String alarmMsg = resultSet.getString(7);
                // Message rules: status 5 always gives "Health is clear" and skips the alert
                // columns. With no alert message, status 1 or 3 gives "Health of <displayName> is
                // Critical" and any other status gives clear. For example, status "3", a null
                // MMESSAGE and display name "core-sw" yield "Health of core-sw is Critical".
                // Otherwise the alert message is kept, and its severity, entity and WHO are
                // copied.
                if (Integer.parseInt(status) == 5) {
                     alarmMsg = "Health is clear";
                }
                else if (alarmMsg == null) {
                    if (Integer.parseInt(status) == 5){
                     alarmMsg = "Health is clear";
                     }
                     else if (Integer.parseInt(status) == 1){
                     alarmMsg = "Health of " + resultSet.getString(2) + " is Critical";
                     }
                     else if (Integer.parseInt(status) == 3){
                    alarmMsg = "Health of " + resultSet.getString(2) + " is Critical";
                    }
                    else{
                        alarmMsg = "Health is clear";
                    }
                } else {
                    
                    final int severity = resultSet.getInt(8);
                    devProps.setProperty("severity", severity + "");
                    final String entity = resultSet.getString(9);
                    if (entity != null) {
                        devProps.setProperty("entity", entity);
                    }
                    final String assignedTo = resultSet.getString(10);
                    if (assignedTo != null) {
                        devProps.setProperty("assignedTo", assignedTo);
                    }
                }
                devProps.setProperty("message", alarmMsg);
                // MOID, DEPENDENT and IPADDRESS are stored on every row. The IP SLA half supplies
                // '' for the dependent, so that column has a value in both halves.
                devProps.setProperty("moid", resultSet.getString(12));
                devProps.setProperty("dependent", resultSet.getString(13));
                devProps.setProperty("ipaddress", resultSet.getString(14));
    
                // The first row seen for a name, which by the ORDER BY has the lowest SEVERITY and
                // newest MODTIME, is kept. A later row for the same name replaces it only when its
                // healthStatus string differs.
                if (devHash.containsKey(name)) {
                    final String prevSev = ((Properties) devHash.get(name)).getProperty("healthStatus");
                    final String currSev = devProps.getProperty("healthStatus");
                    if (!prevSev.equalsIgnoreCase(currSev)) {
                        devHash.put(name, devProps);
                    }
                } else {
                    devHash.put(name, devProps);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (stmt != null) {
                    stmt.close();            
                }
            } catch (Exception e) {
            }
        }
        return devHash;
    }
    
    /**
     * Get the managed object names and their properties
     * */
    private Hashtable getAllMONames(String modTime,String category)  {
        // Same shape as getAllMOs but without a user filter, a topology join or an ORDER BY. Which
        // alert row is seen first for a name, and so kept, therefore depends on the database.
        Hashtable devHash = new Hashtable();
        String qry = "(select opm.NAME, mo.DISPLAYNAME, TYPE,opm.CATEGORY,STATE,STATUS, Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO from ManagedObject mo, OpManagerObject opm left join Alert on Alert.SOURCE=opm.NAME WHERE opm.name=mo.NAME ) Union (select mo.NAME, mo.DISPLAYNAME, TYPE,TYPE as CATEGORY,STATE,STATUS, Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO from ManagedObject mo left join Alert on Alert.SOURCE=mo.NAME WHERE mo.TYPE = 'IpSlaMonitor')";
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = NmsUtil.relapi.getConnectionPool().getConnection().createStatement();
            rs = stmt.executeQuery(qry);
            while (rs.next()) {
                Properties devProps = new Properties();
                final String name = rs.getString(1);
                devProps.setProperty("name", name);
                devProps.setProperty("displayName", rs.getString(2));
                devProps.setProperty("type", rs.getString(3));
                devProps.setProperty("category", rs.getString(4));
                devProps.setProperty("availabilityStatus", rs.getString(5));
                final String status = rs.getString(6);
                devProps.setProperty("healthStatus", status);
                String alarmMsg = rs.getString(7);
                // Unlike getAllMOs, no message is stored when there is no alert. getDeviceDetails
                // relies on that absent message to detect "no alarm".
                if (alarmMsg == null) {
                    alarmMsg = "Health is clear";
                }else {
                    devProps.setProperty("message", alarmMsg);
                    final int severity = rs.getInt(8);
                    devProps.setProperty("severity", severity + "");
                    final String entity = rs.getString(9);
                    if (entity != null) {
                        devProps.setProperty("entity", entity);
                    }
                    final String assignedTo = rs.getString(10);
                    if (assignedTo != null) {
                        devProps.setProperty("assignedTo", assignedTo);
                    }
                }
                if (devHash.containsKey(name)) {
                    final String prevSev = ((Properties) devHash.get(name)).getProperty("healthStatus");
                    final String currSev = devProps.getProperty("healthStatus");
                    if (!prevSev.equalsIgnoreCase(currSev)) {
                        devHash.put(name, devProps);
                    }
                } else {
                    devHash.put(name, devProps);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();            
                }
            } catch (Exception e) {
            }
        }
        return devHash;
    }

    /**
     * Looks the object up by name through the TopoAPI service. It returns null when the API is
     * unavailable, when no object has that name, or when the lookup or cast throws.
     */
    private OpManagerObject getMO(final String objName) {
        OpManagerObject obj = null;
        final TopoAPI tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        try {
            if ((tApi == null) || ((obj = (OpManagerObject)tApi.getByName(objName)) == null)){
                return null;
            }
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns parent device name mapped to a Hashtable of interface Properties keyed by ifIndex.
     * The query joins each SNMP interface to its ManagedObject, its IpAddress row (which names the
     * parent node), the parent ManagedObject and the parent OpManagerObject. It left-joins the
     * interface's alerts, its "IntfStats" poll record and the raw interface statistics table. On
     * error it returns what was built so far.
     */
    private HashMap getAllInterfaceDataForConsole(String userName) {
        HashMap devInfMap = new HashMap();
        final String pdName = "IntfStats";
        ResultSet rs = null;
        PreparedStatement stmt = null;
        final String table = IntfDataTableHandler.getInstance().getIfHCRaw();
        String dbType = PureServerUtils.getDatabaseName();
        String bvQuery = "";
        boolean isCustomerLogin = false;
        try {
            if (userName != null && UserUtil.getInstance().isCustomerLogin(userName)) { // Handling BV at interface level
                // This filter is inserted by timeClause after the statistics join closes and
                // before WHERE. It contributes the one placeholder filled below.
                bvQuery = APIDBUtil.getInstance().getQueryFilterIfBVUser("ipa.PARENTNODE");
                isCustomerLogin = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String timeClause = "";
        String joinClause = "";
       
        // Interface alerts are matched by alarm code: 'IF-DOWN_' plus the ifIndex, or one of three
        // prefixes plus the interface MOID. For example, ifIndex 7 and MOID 1201 match IF-DOWN_7
        // or IF_UTIL_DOWN_1201. This branch builds the strings with + and cast, while the others
        // use concat.
        if (dbType.equals("MSSQL")) {
            joinClause = " LEFT JOIN Alert on (Alert.SOURCE=ipa.PARENTNODE AND (Alert.ALARMCODE = 'IF-DOWN_'+cast(IFINDEX as varchar) OR Alert.ALARMCODE = 'IF_UTIL_DOWN_'+cast(mo.MOID as varchar) OR Alert.ALARMCODE= 'IF_ERROR_DOWN_'+cast(mo.MOID as varchar) OR Alert.ALARMCODE = 'IF_DISCARD_DOWN_'+cast(mo.MOID as varchar)))";
            // LASTTIMEVALUE is in milliseconds. It is divided by 1000, added to the epoch as
            // seconds, and shifted from UTC to server local time by the GETDATE minus GETUTCDATE
            // difference before being compared with COLLECTIONTIME.
            timeClause = " and comm.COLLECTIONTIME >= DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,((pd.LASTTIMEVALUE)/1000),'1970-01-01')))" + bvQuery + " where ipa.NAME = si.NAME order by IFINDEX, Alert.MODTIME";
        } else if (dbType.equals("POSTGRESQL")) {
            joinClause = " LEFT JOIN Alert on (Alert.SOURCE=ipa.PARENTNODE AND (Alert.ALARMCODE = concat('IF-DOWN_',IFINDEX) OR Alert.ALARMCODE = concat('IF_UTIL_DOWN_',mo.MOID) OR Alert.ALARMCODE= concat('IF_ERROR_DOWN_',mo.MOID) OR Alert.ALARMCODE = concat('IF_DISCARD_DOWN_',mo.MOID)))";
            // PostgreSQL builds the same cutoff with to_timestamp on the seconds value. All
            // branches must keep the closing parenthesis and the same ORDER BY.
            timeClause = " and comm.COLLECTIONTIME >= to_timestamp(pd.LASTTIMEVALUE/1000))" + bvQuery + " where ipa.NAME = si.NAME order by IFINDEX, Alert.MODTIME";
        } else {
            joinClause = " LEFT JOIN Alert on (Alert.SOURCE=ipa.PARENTNODE AND (Alert.ALARMCODE = concat('IF-DOWN_',IFINDEX) OR Alert.ALARMCODE = concat('IF_UTIL_DOWN_',mo.MOID) OR Alert.ALARMCODE= concat('IF_ERROR_DOWN_',mo.MOID) OR Alert.ALARMCODE = concat('IF_DISCARD_DOWN_',mo.MOID)))";
            // The same cutoff is built with FROM_UNIXTIME on the seconds value.
            timeClause = " and comm.COLLECTIONTIME >= FROM_UNIXTIME(pd.LASTTIMEVALUE/1000))" + bvQuery + " where ipa.NAME = si.NAME order by IFINDEX, Alert.MODTIME";
        }
        // The statistics join's ON clause is left open here and closed by timeClause. Because
        // every added table is a left join, interfaces without poll data or alerts still appear.
        // No statistics column is selected, so that join only affects how many rows come back.
        final String query = "select IFINDEX, IFDESCR, IFSPEEDIN, IFSPEEDOUT, si.NAME, mo.DISPLAYNAME, mo.STATUS, ipa.PARENTNODE, mop.DISPLAYNAME AS PARENTDISPLAYNAME, oo.DEPENDENT AS PARENTSDEPENDENT, Alert.MMESSAGE, Alert.ENTITY, mo.STATE from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME INNER JOIN ManagedObject mop ON ipa.PARENTNODE=mop.NAME INNER JOIN OpManagerObject oo ON ipa.PARENTNODE=oo.NAME " + joinClause + " LEFT JOIN PolledData pd ON si.NAME=pd.PARENTOBJ and pd.NAME='" + pdName + "' LEFT JOIN " + table + " comm ON (comm.ID=mo.MOID and pd.LASTTIMEVALUE!=0" + timeClause;
        
        try 
        {
            
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            if(isCustomerLogin){
                stmt.setString(1, userName);
            }
            OpManagerLogger.printLog(4,"OpManagerDeviceDetails - getAllInterfaceDataForConsole - Query  :: "+stmt.toString());
            rs = stmt.executeQuery();
            while (rs.next()) {
                Hashtable toRetHash = new Hashtable();
                final Properties rowData = new Properties();
                final String ifIndex = rs.getString(1);
                rowData.setProperty("ifIndex", ifIndex);
                String ifDesc = rs.getString(2);
                rowData.setProperty("ifDesc", ifDesc);
                // The description is kept both whole and trimmed to 12 by trimName. The XML
                // builders read only the whole ifDesc.
                rowData.setProperty("ifDescTrim", OpManagerDBUtil.getInstance().trimName(ifDesc, 12));
                final long inSpeed = rs.getLong(3);
                final long outSpeed = rs.getLong(4);
                // Speeds are stored as text formatted by formatIfSpeed, so the XML carries display
                // strings. A NULL speed reads as 0 through getLong.
                rowData.setProperty("inSpeed", OpManagerUtil.getInstance().formatIfSpeed((double) inSpeed));
                rowData.setProperty("outSpeed", OpManagerUtil.getInstance().formatIfSpeed((double) outSpeed));

                rowData.setProperty("name", rs.getString(5));
                final String displayName = rs.getString(6);
                rowData.setProperty("displayName", displayName);
                final int status = rs.getInt(7);
                rowData.setProperty("status", status+"");
                final String parentName = rs.getString(8);
                final String parentDisplayName = rs.getString(9);
                final String dependent = rs.getString(10);
                String alarmMsg = rs.getString(11);
                // Without an alert message, state 6 gives "<interface> - Parent device <parent> is
                // down". For example, "Gi0/1" on "core-sw" gives "Gi0/1 - Parent device core-sw is
                // down". State 3 names the dependent device from DeviceCache, printing "null" when
                // it is not cached. Any other state gives "Health is clear".
                if (alarmMsg == null) {
                    if (rs.getInt(13) == 6) {
                        alarmMsg = displayName + " - Parent device " + parentDisplayName + " is down";
                    } else if (rs.getInt(13) == 3) {
                        String depName = null;
                        final DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(dependent);
                        if (devCache != null) {
                            depName = devCache.getDisplayName();
                        }
                        alarmMsg = displayName + " - Dependent device " + depName + " is unavailable";
                    }
                    else
                        alarmMsg = "Health is clear";
                }
                rowData.setProperty("message", alarmMsg);
                final String entity = rs.getString(12);
                if (entity != null) {
                    rowData.setProperty("Entity", entity);
                }
                // STATE is stored under "state", which the XML builders emit as
                // availabilityStatus.
                rowData.setProperty("state", rs.getInt(13)+"");
                // The first interface of a parent starts a new table, and later rows reuse it. A
                // later row with the same parent and ifIndex overwrites the earlier one, so the
                // ORDER BY decides which alert's message and entity survive.
                if (devInfMap.get(parentName) != null) {
                    toRetHash = (Hashtable) devInfMap.get(parentName);
                }
                toRetHash.put(ifIndex, rowData);
                devInfMap.put(parentName, toRetHash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return devInfMap;
    }

    /**
     * Renders device bags the same way as getXMLFileforAllDevices, except that there is no
     * permission check: Alarm children and IntfAlarmLink attributes are emitted whenever their
     * data is present. A null deviceVec returns null. If createDocument returned null,
     * getDocumentElement throws, the catch logs it, and null is returned.
     */
    public Document generateDeviceXMLOutput(final Vector deviceVec) {
        final Document doc = createDocument("Devices");
        try {
            final Element root = doc.getDocumentElement();

            if (deviceVec == null) {
                return null;
            }
            final Enumeration enm = deviceVec.elements();
            while (enm.hasMoreElements()) {
                Properties deviceProps = (Properties) enm.nextElement();
                final Element e = doc.createElement("Device");
                if (deviceProps.getProperty("ipAddress") != null) {
                    e.setAttribute("ipAddress", deviceProps.getProperty("ipAddress"));
                }
                final Enumeration en = deviceProps.keys();
                while (en.hasMoreElements()) {
                    String attrib = (String) en.nextElement();
                    // "Link" is the one plain key written as child text rather than as an
                    // attribute.
                    if (attrib.equals("Link")) {
                        final Element e1 = doc.createElement("Link");
                        final Node n = doc.createTextNode(deviceProps.getProperty("Link"));
                        e1.appendChild(n);
                        e.appendChild(e1);
                    } else if (attrib.equals("alarmLink") || attrib.equals("assignedTo") || attrib.equals("sourceIntf") || attrib.equals("intfHash") || attrib.equals("attrInfo")) {
                        continue;
                    } else {
                        e.setAttribute(attrib, deviceProps.getProperty(attrib));
                    }
                }
                //assign alarm message
                if (deviceProps.getProperty("alarmLink") != null) {
                    final Element e2 = doc.createElement("Alarm");
                    e2.setAttribute("link", deviceProps.getProperty("alarmLink"));
                    final String assignedTo = deviceProps.getProperty("assignedTo");
                    if (assignedTo != null) {
                        e2.setAttribute("assignedto", assignedTo);
                    }
                    final String sourceIntf = deviceProps.getProperty("sourceIntf");
                    if (sourceIntf != null) {
                        e2.setAttribute("sourceIntf", sourceIntf);
                    }
                    e.appendChild(e2);
                }
                // Nothing in getDeviceDetails sets intfHash, so this block only acts on bags that
                // carry one from elsewhere.
                final Hashtable intfHash = (Hashtable) deviceProps.get("intfHash"); //interface details related to host
                if ((intfHash != null) && !intfHash.isEmpty()) {
                    final Enumeration en1 = intfHash.elements();
                    while (en1.hasMoreElements()) {
                        final Element e3 = doc.createElement("Interface");
                        final Properties intfProps = (Properties) en1.nextElement();
                        final String intfName = intfProps.getProperty("name");
                        e3.setAttribute("name", intfName);
                        e3.setAttribute("displayName", intfProps.getProperty("displayName"));
                        e3.setAttribute("ifDesc", intfProps.getProperty("ifDesc"));
                        e3.setAttribute("ifIndex", intfProps.getProperty("ifIndex"));
                        e3.setAttribute("inSpeed", intfProps.getProperty("inSpeed"));
                        e3.setAttribute("outSpeed", intfProps.getProperty("outSpeed"));
                        e3.setAttribute("availabilityStatus", intfProps.getProperty("state"));
                        e3.setAttribute("healthStatus", intfProps.getProperty("status"));
                        e3.setAttribute("message", intfProps.getProperty("message"));
                        e3.setAttribute("link", "devices/intfdata.do?interfacename=" + intfProps.getProperty("name"));
                        final String entity = intfProps.getProperty("Entity");
                        if ((entity != null) && !entity.equals("")) {
                            final String intfAlarmLink = "fault/AlarmActions.do?methodCall=alarmProperties&entity=" + entity;
                            e3.setAttribute("IntfAlarmLink", intfAlarmLink);
                        }

                        e.appendChild(e3);
                    }
                }
               // Attribute details (unit, display name) sent to APM
                final Hashtable attrDetails = (Hashtable) deviceProps.get("attrInfo");
                if ((attrDetails != null) && !attrDetails.isEmpty()) {
                    final Enumeration en2 = attrDetails.keys();
                    while (en2.hasMoreElements()) {
                        final Element e4 = doc.createElement("Attr");
                        final String attrName = (String)en2.nextElement();
                        final Properties attrProps = (Properties )attrDetails.get(attrName);
                        final String unit = attrProps.getProperty("unit");
                        final String displayName = attrProps.getProperty("displayName");
                        e4.setAttribute("name", attrName);
                        e4.setAttribute("unit", unit);
                        e4.setAttribute("displayName", displayName);
                        e.appendChild(e4);
                    }
                }
                // Devices are appended in Vector order, which for getDeviceDetails is the
                // enumeration order of its Hashtable.
                root.appendChild(e);
            }
            OpManagerLogger.printLog(4, "IT360DEBUG **** generateDeviceXMLOutput  * doc.toString : " + doc.toString());
        } catch (Exception e) {
            OpManagerLogger.printLog(4, "Exception while generating xml doc:" + e);
            e.printStackTrace();
        }
        OpManagerLogger.printLog(4, "[DISCOVERY-DEBUG-OpManagerDeviceDetails-generateDeviceXMLOutput] doc : " + doc);
        return doc;
    }

    public void sendDeviceXMLDoc(final Document doc) {
        PostMethod method = null;
        try {
            final Properties apmInfo = OpManagerUtil.getInstance().getAPMInfo();
            OpManagerLogger.printLog(4, "[DISCOVERY-DEBUG-OpManagerDeviceDetails-sendDeviceXMLDoc] apmInfo : " + apmInfo);

            if ((apmInfo == null) || apmInfo.isEmpty()) {
                return;
            }
            String       protocol               = null;
            String       host                   = null;
            String       port                   = null;
            String       OPMDevicesHandlerURL   = "/servlet/OPMDevicesHandlerServlet";
            
            protocol = apmInfo.getProperty("protocol");
            host     = apmInfo.getProperty("host");
            port     = apmInfo.getProperty("port");
            
           
            // Only "http" or "https", lower case and exact, is accepted. A null protocol passes
            // this check but then makes the StringBuffer constructor below throw, and the catch
            // logs that.
            if(protocol!= null && !Pattern.compile("^https?$").matcher(protocol).matches())
            {
                OpManagerLogger.printLog(1, "Error while sending device update detail to APM!! APM Protocol :: "+protocol+" is invalid!");
                return;
            }
            
            // The host must be 1 to 1024 characters drawn from Unicode letters, digits and the
            // characters - . _ : [ ] , so a bracketed address such as "[::1]" passes. A null host
            // skips the check and is appended as "null".
            if(host != null && !Pattern.compile("^[\\p{L}\\p{N}\\-\\.\\_\\:\\[\\]\\,]{1,1024}$").matcher(host).matches())
            {
                OpManagerLogger.printLog(1, "Error while sending device update detail to APM!! APM Hostname :: "+host+" is invalid!");
                return;
            }
            
            if(port != null)
            {
                // The port must be numeric and within 1 to 65535. For example, "8443" passes,
                // while "0" and "70000" are rejected. A null port skips the check.
                if(!APIUtil.getInstance().isNumber(port) || !(Integer.parseInt(port)<=65535 && Integer.parseInt(port)>=1))
                {
                    OpManagerLogger.printLog(1, "Error while sending device update detail to APM!! APM Port :: "+port+" is invalid!");
                    return;
                }
            }
            
            StringBuffer apmUrl = new StringBuffer(apmInfo.getProperty("protocol")); // NO I18N
            apmUrl.append("://").append((new StringBuilder("")).append(apmInfo.getProperty("host")).toString()).append(":").append((new StringBuilder("")).append(apmInfo.getProperty("port")).toString()); // NO I18N
            apmUrl.append(OPMDevicesHandlerURL );
            final DOMSource domSource = new DOMSource(doc.getDocumentElement());
            final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            outStream.flush();
            final StreamResult result1 = new StreamResult(outStream);
            final TransformerFactory tf1 = TransformerFactory.newInstance();
            final Transformer transformer1 = tf1.newTransformer();
            // The default transformer adds no indentation and, for XML output, encodes as UTF-8,
            // which matches the charset sent in the header.
            transformer1.transform(domSource, result1);
            final InputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
            method = new PostMethod(apmUrl.toString());
            method.setRequestHeader("Content-type", "text/xml;charset=UTF-8"); // NO I18N
            method.setRequestEntity(new InputStreamRequestEntity(inStream, "text/xml")); // NO I18N
            OpManagerLogger.printLog(4, "IT360DEBUG **** apmUrl : " + apmUrl.toString());
            // The returned status code is not read, so only transport exceptions reach the catch.
            ConcurrentHttpClient.getHttpClient().executeMethod(method);
        } catch (Exception e) {
            OpManagerLogger.printLog(4, "Exception while sending device update detail to APM:" + e);
            e.printStackTrace();
        } finally {
            if (method != null) {
                method.releaseConnection();
            }
        }
    }

    /**
     * Returns the single top alert for a device: the lowest SEVERITY other than 5, newest MODTIME
     * first. The WHERE condition on SEVERITY drops the null rows that the left join produces, so a
     * device with no alert gives an empty Properties. A null or empty top message returns null. An
     * exception returns whatever was set before it.
     */
    public Properties getAlarmMessage(final String deviceName) {
        final Properties devProps = new Properties();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String qry = "";
        String dbType = PureServerUtils.getDatabaseName();
        
        // The MYSQL and POSTGRESQL branch limits the result with LIMIT 1, and the MSSQL branch
        // uses TOP 1. Any other database name leaves qry empty.
        if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL"))
        {
           qry = "select Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO from OpManagerObject opm left join Alert on Alert.SOURCE=opm.NAME where opm.name=? and Alert.SEVERITY <> 5 order by Alert.SEVERITY asc, MODTIME desc limit 1";
        }
        else if(dbType.equals("MSSQL"))
        {
           qry = "select Top 1 Alert.MMESSAGE, Alert.SEVERITY, Alert.ENTITY, Alert.WHO from OpManagerObject opm left join Alert on Alert.SOURCE=opm.NAME where opm.name=? and Alert.SEVERITY <> 5 order by Alert.SEVERITY asc, MODTIME desc";
        }
        
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
            stmt.setString(1, deviceName);
            rs = stmt.executeQuery();
            OpManagerLogger.printLog(4, "Inside OpManagerDeviceDetails.java -> getAlarmMessage(String)..");
            // At most one row arrives because of the row limit. A second row, if one came, would
            // overwrite the first.
            while (rs.next()) {
                final String msg = rs.getString(1);
                if (msg == null || msg.equals("")) {
                    return null;
                } 
                else {
                    devProps.setProperty("message", msg);
                    devProps.setProperty("severity", rs.getString(2));
                    devProps.setProperty("entity", rs.getString(3));
                    devProps.setProperty("assignedTo", rs.getString(4));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(4, "Exception while getting alarm details for device:" + e);
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();            
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return devProps;
    }

}
