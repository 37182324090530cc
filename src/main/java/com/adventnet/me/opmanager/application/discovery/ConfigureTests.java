/*
 * Evaluates an XML resource-type profile against one device on its own thread and, when the
 * profile passes, adds a new managed object for the discovered resource to the topology. run()
 * takes the first child element of the resource-type node as the root test group.
 * updateParentInResourceProfile walks the groups recursively, performResourceProfileTests runs
 * each RESOURCE-TEST, and both write their outcome back into the XML as a RESULT attribute. Extra
 * properties from the ADDITIONAL-RESOURCE-PROP blocks of passing groups collect in additionalProp
 * and are copied onto the new object. A static counter tracks threads that have started and not
 * yet finished.
 */
package com.adventnet.me.opmanager.application.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.discovery.server.ResourceTypeIfc;
import com.adventnet.nms.applnfw.discovery.server.SnmpTest;
import com.adventnet.nms.applnfw.discovery.server.model.DiscoveryInfo;
import com.adventnet.nms.applnfw.statuspoll.server.StatusPollXmlParser;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.utils.common.StringCompare;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigureTests extends Thread {

    /**
     * Raised in the constructor and lowered at the end of run(); read through getNoOfTasks().
     */
    private static int noOfTasks = 0;

    final static int MAX_NO_OF_TASKS = 5;

    private Element resourceTypeNode = null;

    private TopoObject topoObject = null;

    /**
     * Filled by updateParentInResourceProfile from every group that passes, then used as the base
     * of the new object's properties, so the fixed and discovered keys set later override it.
     */
    private Properties additionalProp = new Properties();

    private static final String TOPOLOGY_CLASS = "com.adventnet.nms.applnfw.discovery.server.model.InetService";
    
    /**
     * Creating the object starts the thread; the fields are assigned before start(), so run() sees
     * them.
     */
    public ConfigureTests(TopoObject topoObject,
            Element resourceTypeNode) {
        try {
            noOfTasks++;
            this.topoObject = topoObject;
            this.resourceTypeNode = resourceTypeNode;
            start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    public void run() {          
        
        long currentTime = System.currentTimeMillis();
        
                       
        try {
            String resourceType = resourceTypeNode.getAttribute("ID").trim();
            String topoClass = resourceTypeNode.getAttribute("topologyClass");            

            DiscoveryInfo discInfo = new DiscoveryInfo();  
            
            String objAddress = topoObject.getIpAddress();
            discInfo.setTargetAddress(objAddress);

            String objName = topoObject.getName();

            Element testGroupNode = null;

            // Only the first child element is used as the test group; text and comment nodes
            // before it are skipped.
            NodeList list = resourceTypeNode.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node nextNode = list.item(i);
                if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
                    testGroupNode = (Element) nextNode;
                    break;
                }
            }

            // Runs all tests and stores the group result as the RESULT attribute of testGroupNode,
            // which is read right after; this also sets discInfo's port number and fills
            // additionalProp.
            updateParentInResourceProfile(testGroupNode,
                    discInfo, topoObject.getProperties());

            if (testGroupNode.getAttribute("RESULT").equalsIgnoreCase("true")) {
                //If the class name is not specified in ApplicationDiscovery then a default
                // topology class (InetService) will be used for that resourcetype
                if(topoClass.trim().equals(""))
                    topoClass = TOPOLOGY_CLASS;
                
                discInfo.setResourceType(resourceType);
                // The class named by topologyClass must be a ManagedObject with an accessible
                // no-argument constructor; any failure here ends run() through the Throwable catch
                // without adding anything.
                ManagedObject object = (ManagedObject) Class.forName(topoClass).newInstance();                
                
                // Example: device srv1, resource type HTTP and port 80 give the name srv1_HTTP_80;
                // displayName below becomes srv1_HTTP.
                object.setName(objName + "_" + resourceType + "_" + discInfo.getPortNo());

                Properties moProps = new Properties();
                
                moProps.putAll(additionalProp);
                
                moProps.setProperty("interfaceName", objName);               
                String displayName = topoObject.getName();
                moProps.setProperty("targetName", displayName);
                moProps.setProperty("targetAddress", discInfo.getTargetAddress());                
                moProps.setProperty("displayName",displayName + "_" + resourceType);
                moProps.setProperty("type", resourceType);
                moProps.setProperty("pollInterval", "120");

                String webNMS = topoObject.getWebNMS();
                if(webNMS != null){
                    moProps.setProperty("webNMS", webNMS);
                }

                // Properties gathered in discInfo during the tests override the fixed ones above,
                // except resourceType, which is already stored as type.
                Properties prop = discInfo.getProperties();
                Enumeration enu = prop.keys();
                while (enu.hasMoreElements()) {                    
                    String key = (String) enu.nextElement();
                    if(key.equals("resourceType")){
                        continue;
                    }
                    moProps.setProperty(key,prop.getProperty(key));
                }
              
                try {
                	// Resource types known to the status poll parser get the OpManager poller and
                	// that test's testInterval, when set, in place of the 120 default; other types
                	// are marked statusPollEnabled false. An error here keeps the properties set
                	// so far.
                	Set resTypes = StatusPollXmlParser.getInstance().getResourceTypes();
                    if(resTypes.contains(resourceType)){
                    	 moProps.setProperty("tester","usertest");
                         moProps.setProperty("uClass","com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
                         String pollInterval = StatusPollXmlParser.getInstance().getTestProperties(resourceType).getProperty("testInterval");
                         if(pollInterval != null){
                        	 moProps.setProperty("pollInterval",pollInterval);
                         }
                    }else {
                   	 moProps.setProperty("statusPollEnabled","false");
                   }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }

                object.setProperties(moProps);
                object.setParentKey(objName);
                // Status polling is switched off on the object itself, whatever pollInterval and
                // tester properties were chosen above.
                object.setStatusPollEnabled(false); 
                  
                TopoAPI topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                topoApi.addObject(object);

            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // Placed after the catch so the counter drops even when discovery fails with any
        // Throwable.
        noOfTasks--;
    }

    /**
     * Runs one RESOURCE-TEST. Its first child element becomes the test node (if there is none, the
     * RESOURCE-TEST itself is used), the test's attributes become discInfo's user properties, and
     * the node's name picks the kind of test. The boolean result is also written to that test node
     * as RESULT.
     */
    public boolean performResourceProfileTests(Element node,
            DiscoveryInfo discInfo, Properties mProp) {

        NodeList childs = node.getChildNodes();
        for (int j = 0; j < childs.getLength(); j++) {
            Node temp1 = childs.item(j);
            if (temp1.getNodeType() == Node.ELEMENT_NODE) {
                node = (Element) temp1;
                break;
            }
        }
        
        Properties testProp = loadTestAttributes(node);     
        testProp.remove("RESULT");
        
        discInfo.setUserProperties(testProp); 
        
        boolean result = false;
        String className = (String) testProp.remove("className");
        // className and timeout are taken out so only the test parameters remain; timeout defaults
        // to 5 when absent.
        String tempTimeOut = (String) testProp.remove("timeout");

        int timeout = 5;
        if (tempTimeOut != null)
            timeout = Integer.parseInt(tempTimeOut);

        if (node.getNodeName().equals("OBJECT-PROPERTY-TEST"))
            result = compareObjectProperties(node, mProp);
        else if (node.getNodeName().equals("SNMP-PROPERTY-TEST")) {
            // SNMP tests use the device's community and snmpport properties, falling back to
            // public and 161.
            SnmpTest snmpTester = new SnmpTest();
            String community = "public";
            int portNo = 161;

            String temp = (String)mProp.get("snmpport");
            String communityString = (String)mProp.get("community");
            if(communityString!=null){
                community = communityString;
            }
            if (temp != null) {
                portNo = Integer.parseInt(temp);
            }
            discInfo.setPortNo(portNo);
            result = snmpTester.snmpPropertyTest(discInfo, timeout,
                    community, node);
        }
        else {
            try {

                // Any other kind of test loads className as a ResourceTypeIfc; a load or
                // number-parse failure yields false.
                ResourceTypeIfc resourceType = (ResourceTypeIfc) Class
                        .forName(className).newInstance();
                int portNo = 0;
             
                String temp = (String) testProp.remove("portNo");
                if (temp != null) {

                    // Each comma-separated port is tried in order until one passes. Example:
                    // portNo 80,8080 checks port 80 and, only if that fails, port 8080. The last
                    // port set on discInfo is the one run() puts in the object name.
                    StringTokenizer tokenizer = new StringTokenizer(temp, ",");
                    while (tokenizer.hasMoreTokens()) {
                        if (result) {
                            break;
                        }
                        String portNumber = tokenizer.nextToken();
                        if (portNumber != null) {
                            portNumber = portNumber.trim();
                            portNo = Integer.parseInt(portNumber);
                            discInfo.setPortNo(portNo);
                            OpManagerLogger.printLog(4,NmsUtil.GetString("Printing properties used for resource discovery:")
                                    + discInfo.getProperties());
                            result = resourceType.checkResourceType(discInfo,
                                    timeout);
                        }
                    }
                } else {
                    // Without portNo, the check runs with port 0.
                    discInfo.setPortNo(portNo);
                    OpManagerLogger.printLog(4,NmsUtil.GetString("Printing properties used for resource discovery:")
                            + discInfo.getProperties());
                    result = resourceType.checkResourceType(discInfo, timeout);
                }
            } catch (Exception ex) {
            	ex.printStackTrace();
                result = false;
               
            }
        }
 
        node.setAttribute("RESULT", String.valueOf(result));
        return result;

    }
    
    
    /**
     * Collects the extra properties declared inside the ADDITIONAL-RESOURCE-PROP children of a
     * group. OBJECT-PROPERTY copies the named device property, SNMP-PROPERTY reads a value over
     * SNMP with the device's community and port (defaults public and 161), and USER-PROPERTY
     * stores a literal value. Entries without a value are dropped, and any exception stops the
     * scan and returns what was gathered so far. Callers pass a clone of discInfo, and the SNMP
     * port is set on that clone.
     */
    private Properties getAdditionalProperties(Element node, DiscoveryInfo discInfo, Properties mProp){        
                                      
        Properties resProp = new Properties();
        
        NodeList childs = null;
        try {            
            childs = node.getChildNodes();
            for (int j = 0; j < childs.getLength(); j++) {
                Node temp1 = childs.item(j);
                if (temp1.getNodeType() == Node.ELEMENT_NODE) {
                    node = (Element) temp1;
                } else
                    continue;

                if (node == null)
                    break;

                if (node.getNodeName().equalsIgnoreCase(
                        "ADDITIONAL-RESOURCE-PROP")) {
                    NodeList children = node.getChildNodes();
                    for (int i = 0; i < children.getLength(); i++) {
                        Node child = children.item(i);

                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            Element nextNode = (Element) child;

                            if (nextNode.getNodeName().equalsIgnoreCase(
                                    "OBJECT-PROPERTY")) {
                                String key = nextNode.getAttribute(
                                        "propertyName").trim();
                                String value = mProp.getProperty(key);

                                if (key != null && value != null) {
                                    resProp.put(key, value);
                                }

                            } else if (nextNode.getNodeName().equalsIgnoreCase(
                                    "SNMP-PROPERTY")) {
                                SnmpTest snmpTester = new SnmpTest();
                                String propName = nextNode.getAttribute(
                                        "propertyName").trim();
                                String temp = (String) mProp.get("snmpport");

                                String communityString = "public";
                                int portNo = 161;
                                if (temp != null) {
                                    portNo = Integer.parseInt(temp);
                                }
                                discInfo.setPortNo(portNo);
                                String snmpCommunity =  (String)mProp.get("community");
                                if(snmpCommunity!=null){
                                    communityString = snmpCommunity;
                                }
                                String value = snmpTester.getSnmpValue(discInfo,
                                        communityString, nextNode);
                                if (propName != null && value != null) {
                                    resProp.put(propName, value);
                                }
                            } else if (nextNode.getNodeName().equalsIgnoreCase(
                                    "USER-PROPERTY")) {
                                String key = nextNode.getAttribute(
                                        "propertyName").trim();
                                String value = nextNode.getAttribute(
                                        "propertyValue").trim();
                                if (key != null && value != null) {
                                    resProp.put(key, value);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return resProp;        
    }

    /**
     * Maps a CONDITION string to the number of passes needed: empty or all gives totalTests, any-N
     * gives N (any-2 gives 2), and anything else gives 0. A non-numeric N throws
     * NumberFormatException.
     */
    private int conditionStringToInt(String condition, int totalTests) {
        int conNo = 0;        
        if (condition.equals("")   ) 
            condition = "all";

        condition = condition.toLowerCase();
        if (condition.equals("all")) {
            conNo = totalTests;
        } else if (condition.startsWith("any-")) {
            conNo = Integer.parseInt(condition.substring(condition
                    .indexOf("-") + 1));
        }
        return conNo;
    }

    /**
     * Counts element children other than ADDITIONAL-RESOURCE-PROP, that is, the tests and nested
     * groups that can add to the success count.
     */
    private int getNoOfTests(NodeList list) {
        int no = 0;
        for (int i = 0; i < list.getLength(); i++) {
            Node nextNode = list.item(i);
            if (nextNode.getNodeType() == Node.ELEMENT_NODE && !(nextNode.getNodeName().equalsIgnoreCase("ADDITIONAL-RESOURCE-PROP"))) {
                no++;
            }
        }
        return no;
    }

    /**
     * Decides a TEST-GROUP's RESULT from its RESOURCE-TEST and nested TEST-GROUP children,
     * recursing into nested groups first so their own RESULT can be read. A passing group also
     * merges its additional properties into additionalProp. A null node is ignored.
     */
    private void updateParentInResourceProfile(Element node,
            DiscoveryInfo discInfo, Properties mProp) {

        if (node == null)
            return;

        String condition = node.getAttribute("CONDITION");
        // conNo is the number of passing children required; a group with no tests and CONDITION
        // all needs 0 and so passes.
        int conNo = convertConditionToInt(condition, node);

        int sucNo = 0;
        int performedTests = 0;

        NodeList list = node.getChildNodes();

        for (int i = 0; i < list.getLength(); i++) {
            Node nextNode = list.item(i);

            if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
                Element currentNode = (Element) nextNode;
                if (currentNode.getNodeName()
                        .equalsIgnoreCase("RESOURCE-TEST")) {
                    if (performResourceProfileTests(currentNode, discInfo, mProp))
                        sucNo++;
                    performedTests++;
                }

                else if (currentNode.getNodeName().equalsIgnoreCase(
                        "TEST-GROUP")) {
                    updateParentInResourceProfile(currentNode, discInfo, mProp);
                    if (currentNode.getAttribute("RESULT").equalsIgnoreCase(
                            "true"))
                        sucNo++;
                }

                // Checked after each child so the walk can stop early. With CONDITION any-1, the
                // first passing test settles the group as true. With all and three tests, a first
                // failure leaves 0 + 3 - 1 = 2 possible successes, fewer than 3, so the group is
                // false at once. Nested groups don't raise performedTests, so they stay counted as
                // remaining.
                if (sucNo >= conNo) {
                    node.setAttribute("RESULT", "true");
                    Properties testprop = getAdditionalProperties(node, (DiscoveryInfo)discInfo.clone(),mProp);
                    additionalProp.putAll(testprop);
                    return;
                } else if ((sucNo + getNoOfTests(list) - performedTests) < conNo) {
                    node.setAttribute("RESULT", "false");
                    return;
                }
            }
        }

        // Reached when no early decision was made, including when the group has no element
        // children.
        if (sucNo >= conNo) {
            node.setAttribute("RESULT", "true");
            Properties testprop = getAdditionalProperties(node, (DiscoveryInfo)discInfo.clone(), mProp);
            additionalProp.putAll(testprop);
        } else
            node.setAttribute("RESULT", "false");

    }

    /**
     * Flattens a test element into properties: STRING-COMPARE and NUMERIC-COMPARE give nothing,
     * TEST-CASE gives testProperty mapped to expectedValue, and any other element gives its
     * trimmed attributes plus those of all its descendants.
     */
    private Properties loadTestAttributes(Element currentNode) {

        Properties testProp = new Properties();

        if (currentNode.getTagName().equals("STRING-COMPARE")
                || currentNode.getTagName().equals("NUMERIC-COMPARE")) {
            return testProp;
        }

        if (currentNode.getTagName().equals("TEST-CASE")) {

            String testProperty = currentNode.getAttribute("testProperty");
            String testValue = currentNode.getAttribute("expectedValue");
            testProp.put(testProperty, testValue);
            return testProp;
        }

        NamedNodeMap nodeAttributes = currentNode.getAttributes();
        for (int j = 0; j < nodeAttributes.getLength(); j++) {
            Node currentAttribute = nodeAttributes.item(j);
            testProp.put(currentAttribute.getNodeName().trim(),
                    currentAttribute.getNodeValue().trim());
        }
        NodeList testNodes = currentNode.getChildNodes();
        for (int i = 0; i < testNodes.getLength(); i++) {
            
            Node mynextNode = testNodes.item(i);
            
            if (mynextNode.getNodeType() == Node.ELEMENT_NODE) {
                Element nextNode = (Element) mynextNode;
                Properties subProp = loadTestAttributes(nextNode);
                Enumeration en = subProp.keys();
                while (en.hasMoreElements()) {
                    String key = (String) en.nextElement();
                    String value = subProp.getProperty(key);

                    // Repeated port children are joined rather than overwritten: two children with
                    // number 80 and 8080 give portNo 80,8080, appended after any portNo attribute
                    // already on the element. smtpPort and popPort are joined the same way; any
                    // other repeated key keeps the last value.
                    if (key.equals("number")) {
                        String previousPort = testProp.getProperty("portNo");
                        if (previousPort == null)
                            testProp.setProperty("portNo", value);
                        else {
                            testProp.setProperty("portNo", new StringBuffer(
                                    previousPort).append(",").append(value)
                                    .toString());
                        }
                    } else if(key.equals("smtpPort")){
                        String previousPort = testProp.getProperty("smtpPort");
                        if (previousPort == null)
                            testProp.setProperty("smtpPort", value);
                       else {
                            testProp.setProperty("smtpPort", new StringBuffer(
                                    previousPort).append(",").append(value)
                                    .toString());
                        }
                    
                    }else if(key.equals("popPort")){
                        String previousPort = testProp.getProperty("popPort");
                        if (previousPort == null)
                            testProp.setProperty("popPort", value);
                       else {
                            testProp.setProperty("popPort", new StringBuffer(
                                    previousPort).append(",").append(value)
                                    .toString());
                        }
                    
                    }else
                        testProp.put(key, value);
                }
            }
        }

        return testProp;
    }

    /**
     * Each child element is a case that compares a device property with StringCompare. The first
     * case with a blank attribute, a missing device property or a failed comparison returns false,
     * and a test with no cases returns true.
     */
    private boolean compareObjectProperties(Element node, Properties mProp) {

        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node nextNode = childNodes.item(i);
            if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
                Element currentCase = (Element) nextNode;
                String testProperty = currentCase.getAttribute("testProperty");
                String testCondition = currentCase
                        .getAttribute("testCondition");
                String expectedValue = currentCase
                        .getAttribute("expectedValue");

                String value = mProp.getProperty(testProperty);
                if (testProperty == null || testCondition == null
                        || expectedValue == null) {
                    return false;
                } else if (value == null) {
                    return false;
                } else if (testProperty.trim().equals("")
                        || testCondition.trim().equals("")
                        || expectedValue.trim().equals("")) {
                    return false;
                } else {

                    if (StringCompare.stringCompare(value, testCondition, expectedValue)) {

                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Number of ConfigureTests threads that have started and not yet reached the end of run().
     */
    static int getNoOfTasks() {
        return noOfTasks;
    }


    /**
     * Works like conditionStringToInt but counts the tests itself from node's element children,
     * skipping ADDITIONAL-RESOURCE-PROP. Example: CONDITION ANY-2 is lowercased to any-2 and needs
     * 2; an unknown value such as most prints a warning and falls back to all.
     */
    private int convertConditionToInt(String condition, Node node) {

        int conNo = 0;
        if (condition.equals("")) {
            condition = "all";
        }

        condition = condition.toLowerCase();

        int i = 0;

        NodeList list = node.getChildNodes();

        for (int j = 0; j < list.getLength(); j++) {

            Node child = list.item(j);

            if ((!child.getNodeName().equalsIgnoreCase(
                    "ADDITIONAL-RESOURCE-PROP"))
                    && child.getNodeType() == Node.ELEMENT_NODE) {

                i++;
            }
        }
        if (condition.equals("all")) {
            conNo = i;
        } else if (condition.startsWith("any-")) {
            conNo = Integer.parseInt(condition.substring(condition
                    .indexOf("-") + 1));
        } else {
            conNo = i;
            System.err
                    .println("Invalid value for CONDITION given in ApplicationDiscovery.xml:"
                            + condition + ". Using CONDITION value as 'all'");
        }
        return conNo;
    }
}
