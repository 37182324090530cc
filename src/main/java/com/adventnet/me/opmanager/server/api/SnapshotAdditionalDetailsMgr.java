/*
 * Loads snapshot definitions from SnapshotAdditionalParams.xml under server.home/conf/OpManager
 * into a map keyed by each top-level element's name attribute, then answers lookups against it.
 * Each child element of a definition becomes a parameter, whose value parseNode builds recursively
 * according to its nodeType attribute. Fixed lists decide whether a snapshot type shows a header
 * and whether it is expanded. The instance is created on first getInstance, and parsing happens
 * once in the constructor; a parse failure is logged and leaves the map empty or partly filled.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.util.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SnapshotAdditionalDetailsMgr {

    private static final Logger LOGGER = Logger.getLogger(SnapshotAdditionalDetailsMgr.class.getName());
    private static SnapshotAdditionalDetailsMgr gridManager = null;
    /**
     * Maps each snapshot name to its parameter map; it is filled from XML at construction, and
     * addSnapshot replaces any entry with the same name.
     */
    private HashMap<String,Map> gridMap = null;
    private List<String> noHeaderList = null;
    private List<String> expandList = null;
    private List<String> expandExcludeList = null;
    
    private SnapshotAdditionalDetailsMgr()
    {
        gridMap = new HashMap<String,Map>();
        String[] noheaders = {"Summary","HostDetails","SwitchSummary","UCSSummary","RouterSummary","URLSummary","VOIPSummary","VideoSummary","WANSummary","IPAMPortSummary","IPSummary","IPAMSwitchSummary","IPAMDHCPSummary","IPAMSubnetSummary","IPAMPingSummary", "IntfSummary","NFADeviceSummary","NFAIntfSummary","NfaAttacksSummary","IPGroupSummary","NCMDeviceSummary","NCMDeviceHardwareSummary","ConfigFileSummary","DraftSummary","VersionSummary","QuickLinks","ResPolicySummary","PolicySummary","AssociatedGraphs","Availability","FWAReportDrillList","OPUHelpCard","IPAMGroupSummary","IPAMSwitchGroupSummary","ConfigDiff","UCSChassisSummary","UCSFabricSummary","StorageSummary","StorageGrid","RecentAlarms","IPAMSubnetV6Summary","IPAMSubnetV6IPSummary"};
        String[] expands = {"NFAGraph"};
        String[] expandExcludes = {"fwa.interface.bandwidth","fwa.service.usage","NFA.interface.Traffic"};
        // Fixed-size lists backed by the arrays above; nothing modifies them afterwards.
        noHeaderList = Arrays.asList(noheaders);
        expandList = Arrays.asList(expands);
        expandExcludeList=Arrays.asList(expandExcludes);
        initSnapshotDetails();
    }

    public static SnapshotAdditionalDetailsMgr getInstance()
    {
        if (gridManager == null) {
            gridManager = new SnapshotAdditionalDetailsMgr();
        }

        return gridManager;
    }
    
    public void addSnapshot(String snapShot, Map map)
    {
        gridMap.put(snapShot, map);
    }
    
    public boolean isSnapshotAvailable(String snapshotName)
    {
        return gridMap.containsKey(snapshotName);
    }
    
    /**
     * Any type not in the no-header list, including null, is treated as having a header.
     */
    public boolean isSnapshotHasHeader(Object snapType)
    {
        return !noHeaderList.contains(snapType);
    }
    /**
     * For example, type "NFAGraph" with name "fwa.service.usage" gives false, while "NFAGraph"
     * with any unlisted name gives true.
     */
    public boolean isExpandSnapshot(Object snapType,String snapshotName)
    {
        return (expandList.contains(snapType) && !expandExcludeList.contains(snapshotName));
    }
    /**
     * Returns null for an unknown name.
     */
    public Map getSnapshotData(String snapshotName)
    {
        if(isSnapshotAvailable(snapshotName))
        {
            return gridMap.get(snapshotName);
        }
        return null;
    }
    
 private void initSnapshotDetails(){
        try{
            String filePath =  System.getProperty("server.home") + File.separator + "conf" + File.separator + "OpManager";
            Document document = XmlUtil.parseXML(new File(filePath+File.separator+"SnapshotAdditionalParams.xml"));
            if (document != null) {
                // Only element children of the root are read; text and whitespace nodes are
                // skipped.
                NodeList nodeList = document.getDocumentElement().getChildNodes();
                for(int i=0; i < nodeList.getLength(); i++){
                    Node node = nodeList.item(i);
                    if(node instanceof Element){
                        Map params = new HashMap();
                        NamedNodeMap sAttr = node.getAttributes();
                        // Null when the element has no name attribute, and HashMap accepts that as
                        // a key; a later entry with the same name replaces an earlier one.
                        String sName = getAttributeValue(sAttr, "name");
                        NodeList gridChildren = node.getChildNodes();
                        for(int j=0 ; j < gridChildren.getLength(); j++){
                            Node cNode = gridChildren.item(j);
                            if(cNode instanceof Element){
                                // The tag name is the key, so repeated tags within one definition
                                // keep only the last value.
                                String param = cNode.getNodeName();
                                params.put(param, parseNode(cNode));
                            }
                        }
                        gridMap.put(sName, params);
                    }
                }
            } else {
                // Raised when parseXML returns null, so the failure is logged like any parse error
                // and the map stays empty.
                throw new Exception("Invalid XML file found. Please provide valid XML file");
            }   
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Error while parsing grid details xml",e);
        }
    }
    
    /**
     * nodeType is matched case-insensitively; a missing or unknown nodeType yields the element's
     * text content, as "value" does.
     */
    private Object parseNode(Node cNode){
        NamedNodeMap attrs = cNode.getAttributes();
        String nodeType = getAttributeValue(attrs, "nodeType");
        if("value".equalsIgnoreCase(nodeType)){
            return cNode.getTextContent();
        }else if("object".equalsIgnoreCase(nodeType)){
            // Attributes other than nodeType become entries, with true/false in any case turned
            // into Booleans: width="100" sortable="TRUE" gives {width="100", sortable=true}.
            Map map = new HashMap();
            for(int i=0;i<attrs.getLength();i++){
                Node node = attrs.item(i);
                if(!"nodeType".equalsIgnoreCase(node.getNodeName())){
                    if("true".equalsIgnoreCase(node.getNodeValue()) || "false".equalsIgnoreCase(node.getNodeValue())){
                        map.put(node.getNodeName(), Boolean.valueOf(node.getNodeValue()));
                    }else{
                        map.put(node.getNodeName(), node.getNodeValue());
                    }
                }
            }
            return map;
        }else if("multiple".equalsIgnoreCase(nodeType)){
            // Element children are keyed by tag name and parsed recursively; duplicate tags keep
            // the last one.
            Map map = new HashMap();
            NodeList gridChildren = cNode.getChildNodes();
            for(int j=0 ; j < gridChildren.getLength(); j++){
                Node mNode = gridChildren.item(j);
                if(mNode instanceof Element){
                    String param = mNode.getNodeName();
                    map.put(param, parseNode(mNode));
                }
            }
            return map;
        }else if("list".equalsIgnoreCase(nodeType)){
            // Element children are parsed recursively in document order, and duplicates are kept.
            List map = new ArrayList();
            NodeList gridChildren = cNode.getChildNodes();
            for(int j=0 ; j < gridChildren.getLength(); j++){
                Node mNode = gridChildren.item(j);
                if(mNode instanceof Element){
                    map.add(parseNode(mNode));
                }
            }
            return map;
        }
        return cNode.getTextContent();
    }
    
    /**
     * Returns null when the attribute is absent.
     */
    private String getAttributeValue(NamedNodeMap map,String attributeName){
        Node node = map.getNamedItem(attributeName);
        if(node != null){
            return node.getNodeValue();
        }
        return null;
    }
}
