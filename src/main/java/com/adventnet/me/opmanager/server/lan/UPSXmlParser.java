/*
 * Loads UPS monitor definitions once from ups_monitors.xml in the configuration directory into a
 * lazily built singleton and serves them by device type. Each element under the root is a monitor
 * with a name. Each element inside a monitor is a parameter with an OID, filed under its type
 * attribute, or as the fallback when its tag is DEFAULT. A parameter's own child elements map a
 * key to a MonitorObject that holds a display value and an optional severity, which UPSUtil uses
 * to turn readings into text and severities.
 */
package com.adventnet.me.opmanager.server.lan;

import com.adventnet.me.opmanager.server.lan.ups.MonitorObject;
import com.adventnet.me.opmanager.server.lan.ups.ParamObject;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.extranet.utils.server.SAXErrorHandler;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;

public class UPSXmlParser {

    /**
     * Built on the first getInstance; the synchronized method keeps concurrent first calls from
     * building two instances.
     */
    private static UPSXmlParser handle = null;

    private HashMap monitorsTable = null;
    private HashMap defaultProperties = null;

    private UPSXmlParser(){
        initialize();
    }

    public static synchronized UPSXmlParser getInstance(){
        if(handle == null){
            handle = new UPSXmlParser();
        }
        return handle;
    }

    private void initialize(){
        this.monitorsTable = new HashMap();
        this.defaultProperties = new HashMap();
        String dir = FileConstants.CONF_DIR;
        Document monitorsDoc = getXmlDocument(dir,"ups_monitors.xml");

        // A missing or unreadable file leaves both tables empty, so every type then gets an empty
        // map.
        if (monitorsDoc == null) {
            return;
        }

        this.populateHash(monitorsDoc);
        System.out.println("monitorsTable " + monitorsTable);
        System.out.println("\ndefaultProperties " + defaultProperties);
    }


        /**
         * Parse errors are printed and give null rather than throwing.
         */
        private Document getXmlDocument(String dir,String xmlName) {
        File    file = new File(dir, xmlName);
        Document doc = null;
        try {
            DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder(); 
            ErrorHandler eh = new SAXErrorHandler();
            builder.setErrorHandler(eh);
            doc     = builder.parse(file);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return doc;
    }

    private void populateHash(Document monitorsDoc){
        Element root = monitorsDoc.getDocumentElement();
        root.normalize();
        NodeList list = root.getChildNodes();

        int length = list.getLength();
        for(int i=0; i<length ;i++){
            Node nextNode = list.item(i);
            if(nextNode.getNodeType() == Node.ELEMENT_NODE){
                parseMonitorNode((Element)nextNode);
            }
        }
    }

    private void parseMonitorNode(Element monitorNode){
        String monitorName = monitorNode.getAttribute("name");

        NodeList list = monitorNode.getChildNodes();
        int length = list.getLength();
        for(int i=0;i<length;i++){
            Node nextNode = list.item(i);
            if(nextNode.getNodeType() == Node.ELEMENT_NODE){
                Element paramNode = (Element)nextNode;

                ParamObject params = new ParamObject();
                params.setOID(paramNode.getAttribute("oid"));
                updateMonitorProps(params,paramNode);

                // DEFAULT tags, in any case, go to the fallback table keyed by monitor name, and
                // other tags go under their type attribute, with an absent type stored as the
                // empty string. A later parameter with the same type and monitor name replaces the
                // earlier one.
                if((paramNode.getTagName()).equalsIgnoreCase("DEFAULT")){
                    defaultProperties.put(monitorName,params);
                }
                else{
                    String type = paramNode.getAttribute("type");
                    HashMap prop = (HashMap)monitorsTable.get(type);
                    if(prop == null){
                        prop = new HashMap();
                        monitorsTable.put(type,prop);
                    }

                    prop.put(monitorName,params);
                }
            }
        }
    }

    private void updateMonitorProps(ParamObject params,Element paramNode){
        HashMap displayProps = new HashMap();
        MonitorObject mo;
        String severityStr;
        NodeList list = paramNode.getChildNodes();
        int length = list.getLength();
        for(int i=0;i<length;i++){
            Node nextNode = list.item(i);
            if(nextNode.getNodeType() == Node.ELEMENT_NODE){
                Element displayNode = (Element)nextNode;
                mo = new MonitorObject();
                mo.setValue(displayNode.getAttribute("value"));
                severityStr = displayNode.getAttribute("severity");
                // A blank severity leaves the MonitorObject's default, while a non-numeric one
                // throws out of the constructor, so getInstance fails and the singleton stays
                // unset.
                if((severityStr != null) && !(severityStr.trim().equals(""))){
                    mo.setSeverity(Integer.parseInt(severityStr));
                }
                displayProps.put(displayNode.getAttribute("key"),mo);
            }
        }
        params.setMonitorProps(displayProps);
    }

    /**
     * A known type gets only its own monitors, with no merge from the defaults, so a monitor
     * missing for that type is absent rather than filled in. The stored maps are returned
     * directly, not copied.
     */
    public HashMap getMonitors(String type){
        if(monitorsTable.containsKey(type)){
            return (HashMap)monitorsTable.get(type);
        }
        return defaultProperties;
    }

    /**
     * Builds the singleton, which parses the file and prints both tables.
     */
    public static void main(String[] args){
        UPSXmlParser.getInstance();
    }

}
