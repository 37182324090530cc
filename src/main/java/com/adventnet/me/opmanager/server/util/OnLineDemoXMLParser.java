/*
 * Reads the online-demo settings file once, when the single shared instance is created, and keeps
 * the results in memory. It stores the demo flag and the list of super-user names that the two
 * query methods read.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.FileConstants;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OnLineDemoXMLParser {
    
    private static final String ONLINEDEMOXML =  FileConstants.ONLINEDEMO_XML;
    private boolean isOnLineDemo = false;
    private ArrayList superUsersList = new ArrayList();
    
    private static OnLineDemoXMLParser onLineDemoParser = null;
    
    private OnLineDemoXMLParser(){
        initialize();
    }
    
    /**
     * Synchronized so that concurrent first calls build and parse only one instance.
     */
    public static synchronized OnLineDemoXMLParser getInstance(){
        if(onLineDemoParser == null){
            onLineDemoParser = new OnLineDemoXMLParser();
        }
        return onLineDemoParser;
    }
    
    /**
     * Only direct children of the root are checked for DEMO-PROP and USER-PROPS; any other element
     * is ignored.
     */
    private void initialize(){
        Document demoDocument = null;
        try{
            demoDocument = XmlUtil.createDocument(ONLINEDEMOXML);
        }catch(Exception e){
            e.printStackTrace();
        }
        Element root = demoDocument.getDocumentElement();
        NodeList childNodes = root.getChildNodes();
        int childNodesLength = childNodes.getLength();

        for(int i=0 ; i<childNodesLength ; i++)
        {
            Element demoProp = null;
            Node node = childNodes.item(i);
            if(node == null || node.getNodeType()!=Node.ELEMENT_NODE)
                continue;

            demoProp =  (Element)node;
            if (demoProp.getNodeName().equals("DEMO-PROP")){
                // The attribute is parsed as a Boolean, so only "true", in any case, turns the
                // flag on. If several DEMO-PROP elements appear, the last one wins.
                this.isOnLineDemo = new Boolean(demoProp.getAttribute("isOnLineDemo")).booleanValue();
            }

            if (demoProp.getNodeName().equals("USER-PROPS")){
                // Collects SUPERUSER elements at any depth under USER-PROPS. An element with no
                // Name attribute adds an empty string.
                NodeList userPropNodes = demoProp.getElementsByTagName("SUPERUSER");
                int superUsersCount = userPropNodes.getLength();
                for(int j=0 ; j<superUsersCount ; j++){
                    Node groupChildNode = userPropNodes.item(j);
                    if(groupChildNode == null || groupChildNode.getNodeType()!=Node.ELEMENT_NODE)
                        continue;
                    
                    Element userProps =  (Element)groupChildNode;
                    superUsersList.add(userProps.getAttribute("Name"));
                }
            }
        }
    }

    /**
     * The match is exact and case-sensitive against the collected names.
     */
    public boolean isSuperUser(String loginUser){
        return superUsersList.contains(loginUser);
    }
    
    public boolean isOnLineDemo(){
        return isOnLineDemo;
    }
}
