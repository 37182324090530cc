/*
 * Loads the default Windows event log rules from default_event_rules.xml in the application
 * configuration directory and stores them through EventLogDBUtil. The work happens once, in the
 * constructor of the lazily created singleton. Each top-level element becomes a log file via
 * addLogFile, and each of its element children becomes an EventLogRule tied to the returned log
 * file ID. A rule's own element children name the event types it covers, which getEventType folds
 * into one EventLogConstants code. After loading, EventLogDBUtil reloads the log file properties.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.extranet.utils.server.SAXErrorHandler;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.FileConstants;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;

/**
 * Parses the default event rules XML and adds its log files and rules to the DB.
 */
public class DefaultEventRulesHandler {

    /**
     * Set on the first getInstance call; later calls return this same instance and do not re-read
     * the XML.
     */
    private static DefaultEventRulesHandler handle = null;
    private DefaultEventRulesHandler () {
        initialize();
    }

    /**
     * Synchronized so that concurrent first calls build the instance, and load the rules, only
     * once.
     */
    public static synchronized DefaultEventRulesHandler getInstance () {
        if (handle == null) {
            handle = new DefaultEventRulesHandler();
        }
        return handle;
    }

    private void initialize() {
        String dir = FileConstants.CONF_APPLICATION_DIR;
        Document categoryDoc = this.getXmlDocument(dir, "default_event_rules.xml");
        populateDB(categoryDoc);
        // Runs after populateDB so the fetched properties include the log files just added.
        EventLogDBUtil.getInstance().fetchLogFileProps();
    }

    /**
     * Returns null when the file is missing or cannot be parsed; the exception is printed, not
     * rethrown.
     */
    private Document getXmlDocument(String dir, String xmlName) {
        File file = new File (dir, xmlName);
        Document doc = null;
        try {
            DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder();
           ErrorHandler eh = new SAXErrorHandler ();
           builder.setErrorHandler(eh);
           doc = builder.parse (file);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return doc;
    }

    private void populateDB (Document categoryDoc) {
        // The same flag value is passed to every addLogFile and addRule call.
        boolean flag = true;
        Element root = categoryDoc.getDocumentElement();
        // Merges adjacent text nodes; only element children are treated as log files, so
        // whitespace and comments between them are skipped.
        root.normalize ();
        NodeList list = root.getChildNodes();
        int length = list.getLength ();
        for(int i=0; i<length; i++) {
            Node nextNode = list.item (i);
            if (nextNode.getNodeType () == Node.ELEMENT_NODE) {
                Element logFileNode = (Element) nextNode;
                String name = logFileNode.getAttribute ("name");
                int id = addLogFile(name, flag);
                // An ID of -1 from EventLogDBUtil skips every rule under that log file.
                if (id != -1)
                    parseLogFileNode(logFileNode,id, flag);
            }
        }
    }

    private void parseLogFileNode(Element logFileNode,int logFileID, boolean flag) {
        NodeList list = logFileNode.getChildNodes();
        int length = list.getLength ();
        for(int i=0; i<length; i++) {
            Node nextNode = list.item (i);
            if (nextNode.getNodeType () == Node.ELEMENT_NODE) {
                Element ruleNode = (Element) nextNode;
                // DOM getAttribute returns an empty string for an absent attribute, so the trims
                // below need no null checks and missing fields become empty values, which
                // CheckCriteria treats as no restriction.
                String name = ruleNode.getAttribute ("name");
                String eventID = ruleNode.getAttribute ("eventID");
                String source = ruleNode.getAttribute ("source");
                String category = ruleNode.getAttribute ("category");
                String user = ruleNode.getAttribute ("user");
                String message = ruleNode.getAttribute ("message");
                String statusStr = ruleNode.getAttribute ("status");
                // Status "Ignore", with exactly that case, maps to IGNORE (-2); any other text is
                // looked up as a severity name by SeverityInfo.
                int status = EventLogConstants.IGNORE;
                if(!statusStr.equals ("Ignore")) {
                    status = SeverityInfo.getInstance().getValue(statusStr);
                }
                int eventType = getEventType(ruleNode);
                EventLogRule rule = new EventLogRule ();
                rule.setName (name.trim ());
                rule.setLogFile (logFileID);
                rule.setEventID (eventID.trim ());
                rule.setSource (source.trim ());
                rule.setCategory (category.trim ());
                rule.setUser (user.trim ());
                rule.setMessage (message.trim());
                rule.setEventType (eventType);
                rule.setStatus (status);
                EventLogDBUtil.getInstance().addRule(rule, flag);
            }
        }
    }

    /**
     * Adds the constant for each recognised type attribute, and unrecognised or empty types add
     * nothing. For example, Information and Error give 5 + 7 = 12, which is INFO_AND_ERROR, while
     * a rule with no type children stays 0.
     */
    private int getEventType(Element ruleNode) {
        int toRet = EventLogConstants.NO_RESTRICTION_ON_EVENTTYPE;
        NodeList list = ruleNode.getChildNodes();
        int length = list.getLength ();
        for(int i=0; i<length; i++) {
            Node nextNode = list.item (i);
            if (nextNode.getNodeType () == Node.ELEMENT_NODE) {
                Element typeNode = (Element) nextNode;
                String evtTypeStr = typeNode.getAttribute ("type");
                evtTypeStr = evtTypeStr.trim ();
                if (!evtTypeStr.equals ("")) {
                    if (evtTypeStr.equals ("Information")) {
                        toRet += EventLogConstants.INFORMATION;
                    }

                    else if (evtTypeStr.equals ("Warning")) {
                        toRet += EventLogConstants.WARNING;
                    }
                    else if (evtTypeStr.equals ("Error")) {
                        toRet += EventLogConstants.ERROR;
                    }
                    else if (evtTypeStr.equals ("Critical")) {
                        toRet += EventLogConstants.CRITICAL;
                    }
                    else if (evtTypeStr.equals ("Audit Success")) {
                        toRet += EventLogConstants.AUDIT_SUCCESS;
                    }
                    else if (evtTypeStr.equals ("Audit Failure")) {
                        toRet += EventLogConstants.AUDIT_FAILURE;
                    }
                }
            }
        }
        // Selecting every type of a group means no filtering: Audit Success plus Audit Failure (1
        // + 2 = 3), or all four other types (5 + 7 + 11 + 24 = 47), collapse to
        // NO_RESTRICTION_ON_EVENTTYPE.
        if ( (toRet == EventLogConstants.SECURITY_ALL) || (toRet == EventLogConstants.OTHERS_ALL) )
                  toRet = EventLogConstants.NO_RESTRICTION_ON_EVENTTYPE;
        return toRet;
    }

    private int addLogFile(String name, boolean flag) {
        return (EventLogDBUtil.getInstance().addLogFile (name, flag));
    }
}
