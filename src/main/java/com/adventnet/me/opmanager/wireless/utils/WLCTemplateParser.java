/*
 * Finds the XML template file for a wireless device type through the WLCTemplate table and copies
 * attributes from chosen elements of that file into a polling-description object. loadObj gets the
 * path from getTemplateFileName, which matches the type against the WLCOBJECT or APOBJECT column
 * and falls back to getVendorFileName, which matches on the vendor name from MODBUtil. The parsed
 * elements with the requested tag then go to visitChildNodes, which walks them recursively. It
 * fills obj only when obj is a WLCInstanceDataOID or a WLCPropertyPollOIDs; for any other type the
 * tree is walked but nothing is set.
 */
package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no state, so every loadObj call queries the database and parses the file again.
 */
class WLCTemplateParser {

    /**
     * Parses the template file configured for the device type and fills obj from the
     * attributes of the elements named tagName.
     *
     * @return the template file name, or null if the file could not be parsed
     */
    String loadObj(String moDeviceType, Object obj, String tagName) throws ParserConfigurationException, SAXException, IOException, URISyntaxException {
        String fileName = getTemplateFileName(moDeviceType);
        Document document = XmlUtil.parseXML(fileName);
        if (document == null) {
            return null;
        }
        document.getDocumentElement().normalize();
        // The list holds every matching element at any depth, in document order, and
        // visitChildNodes also descends into each element's children.
        NodeList nList = document.getElementsByTagName(tagName);
        visitChildNodes(nList, obj);
        return fileName;
    }

    /**
     * Builds the path as the template directory, the platform separator and TEMPLATEFILENAME, for
     * example directory + "/" + "x.xml" on Unix.
     */
    private String getTemplateFileName(String moDeviceType) {
        String toReturn = FileConstants.WLC_TEMPLATE_DIR_NAME + File.separator;
        SelectQuery sysOidLookUpQuery = new SelectQueryImpl(new Table("WLCTemplate"));
        sysOidLookUpQuery.addSelectColumn(new Column("WLCTemplate", "*"));
        Criteria crit = new Criteria(new Column("WLCTemplate", "WLCOBJECT"), moDeviceType, QueryConstants.EQUAL);
        // Matching either column lets one template row serve both the controller type and the
        // access-point type.
        crit = crit.or(new Criteria(new Column("WLCTemplate", "APOBJECT"), moDeviceType, QueryConstants.EQUAL));
        sysOidLookUpQuery.setCriteria(crit);
        DataObject sysOidMapper;
        try {
            sysOidMapper = DataAccess.get(sysOidLookUpQuery);
            // When no row names this type directly, the lookup falls back to the vendor name
            // instead.
            if (sysOidMapper.isEmpty()) {
                return getVendorFileName(moDeviceType);
            }
            // If several rows match, getRow returns only one of them, and its file name is used.
            String fileName = sysOidMapper.getRow("WLCTemplate").get("TEMPLATEFILENAME").toString();
            // A blank file name raises an unchecked exception rather than returning the bare
            // directory.
            if (fileName == null || fileName.trim().isEmpty()) {
                throw new RuntimeException("No templateFileName configured for device type : " + moDeviceType);
            }
            toReturn = toReturn + fileName;
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
        return toReturn;
    }

    /**
     * The last lookup step: no row for the vendor raises a RuntimeException, which reaches
     * loadObj's caller unchecked.
     */
    private String getVendorFileName(String moDeviceType) {
        String vendorName = MODBUtil.getInstance().getVendorName(moDeviceType);
        String toReturn = FileConstants.WLC_TEMPLATE_DIR_NAME + File.separator;
        SelectQuery sysOidLookUpQuery = new SelectQueryImpl(new Table("WLCTemplate"));
        sysOidLookUpQuery.addSelectColumn(new Column("WLCTemplate", "*"));
        Criteria crit = new Criteria(new Column("WLCTemplate", "VENDORNAME"), vendorName, QueryConstants.EQUAL);
        sysOidLookUpQuery.setCriteria(crit);
        DataObject sysOidMapper;
        try {
            sysOidMapper = DataAccess.get(sysOidLookUpQuery);
            if (sysOidMapper.isEmpty()) {
                throw new RuntimeException("No WLCTemplate configured for device type : " + moDeviceType);
            }
            String fileName = sysOidMapper.getRow("WLCTemplate").get("TEMPLATEFILENAME").toString();
            if (fileName == null || fileName.trim().isEmpty()) {
                throw new RuntimeException("No templateFileName configured for device type : " + moDeviceType);
            }
            toReturn = toReturn + fileName;
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
        return toReturn;
    }

    private void visitChildNodes(NodeList nList, Object obj) {
        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node node = nList.item(temp);
            // Only elements that carry attributes are read or descended into, so an element
            // without attributes hides everything below it.
            if (node.getNodeType() == Node.ELEMENT_NODE && node.hasAttributes()) {
                NamedNodeMap nodeMap = node.getAttributes();
                // indexOID is reset for each element; if instanceLength is iterated before
                // indexOID, its value is stored under the empty-string key.
                String indexOID = "";
                WLCOIDProps oidProps = null;
                if (obj instanceof WLCPropertyPollOIDs) {
                    // One WLCOIDProps is made per element, so all attributes of that element
                    // collect on the same object.
                    oidProps = new WLCOIDProps();
                }
                for (int i = 0; i < nodeMap.getLength(); i++) {
                    Node tempNode = nodeMap.item(i);
                    if ((obj instanceof WLCInstanceDataOID)) {
                        WLCInstanceDataOID apClient = (WLCInstanceDataOID) obj;
                        if (tempNode.getNodeName().equals("OID")) {
                            apClient.setOID(tempNode.getNodeValue());
                        } else if (tempNode.getNodeName().equals("filterResult")) {
                            apClient.setFilterResult(tempNode.getNodeValue());
                        } else if (tempNode.getNodeName().equals("indexOID")) {
                            indexOID = tempNode.getNodeValue();
                        } else if (tempNode.getNodeName().equals("instanceLength")) {
                            apClient.putIndexOids(indexOID, tempNode.getNodeValue());
                        } else {
                            // Any attribute name not handled here stops the whole load with an
                            // unchecked exception.
                            throw new RuntimeException("Unexpected node name : " + tempNode.getNodeName() + " for type InstanceDataOID");
                        }
                    } else if ((obj instanceof WLCPropertyPollOIDs)) {
                        WLCPropertyPollOIDs apClient = (WLCPropertyPollOIDs) obj;
                        if (tempNode.getNodeName().equals("OID")) {
                            oidProps.setOID(tempNode.getNodeValue());
                        } else if (tempNode.getNodeName().equals("instanceConvert")) {
                            oidProps.setInstanceConvert(tempNode.getNodeValue());
                        } else if (tempNode.getNodeName().equals("instanceOID")) {
                            oidProps.setInstanceOID(tempNode.getNodeValue());
                        } else if (tempNode.getNodeName().equals("nullable")) {
                            oidProps.setNullable(tempNode.getNodeValue());
                        } else if (tempNode.getNodeName().equals("oidType")) {
                            oidProps.setOidType(tempNode.getNodeValue());
                        } else if (tempNode.getNodeName().equals("upValues")) {
                            oidProps.setUpValues(tempNode.getNodeValue());
                        } else if (tempNode.getNodeName().equals("propertyName")) {
                            oidProps.setPropertyName(tempNode.getNodeValue());
                            // The props object is added when propertyName is seen, and attributes
                            // iterated after it still change the same added object; an element
                            // without propertyName is never added.
                            apClient.addOidProps(oidProps);
                        } else {
                            throw new RuntimeException("Unexpected node name : " + tempNode.getNodeName() + " for type PropertyPollOIDs");
                        }
                    }
                }
                if (node.hasChildNodes()) {
                    // The same obj is passed down, so child elements write into the same target;
                    // text and other non-element children fail the type check above.
                    visitChildNodes(node.getChildNodes(), obj);
                }
            }
        }
    }
}
