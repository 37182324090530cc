package com.adventnet.me.opmanager.server.services;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The expect scripts of the services, from ExpectScript.xml in the configuration folder: a
 * Service element (name) holds its steps in order, Script elements with the operation (Send or
 * Expect), the condition of an Expect and the text. Read once.
 */
public class ExpectScriptInfoParser {

    public static final String EXPECT_SCRIPT_XML = FileConstants.CONF_DIR + "ExpectScript.xml";

    private static ExpectScriptInfoParser parser = null;

    /**
     * Maps a service name to its ScriptObject steps in document order. It stays empty when the
     * file is missing or unreadable and is never reloaded.
     */
    private final Map<String, Vector> scripts = new HashMap<String, Vector>();

    private ExpectScriptInfoParser() {
        File file = new File(EXPECT_SCRIPT_XML);
        if (!file.exists()) {
            OpManagerLogger.printLog(3, "ExpectScriptInfoParser: " + EXPECT_SCRIPT_XML + " is not there");
            return;
        }
        try {
            Document doc = XmlUtil.getSafeDocumentBuilder(true).parse(file);
            NodeList services = doc.getElementsByTagName("Service");
            for (int i = 0; i < services.getLength(); i++) {
                Element service = (Element) services.item(i);
                Vector steps = new Vector();
                // getElementsByTagName finds Script elements at any depth under the Service, not
                // only its direct children.
                NodeList list = service.getElementsByTagName("Script");
                for (int j = 0; j < list.getLength(); j++) {
                    Element s = (Element) list.item(j);
                    steps.add(new ScriptObject(s.getAttribute("operation"), s.getTextContent(), s.getAttribute("condition")));
                }
                // A later Service with the same name replaces the earlier one.
                scripts.put(service.getAttribute("name"), steps);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "ExpectScriptInfoParser: cannot read " + EXPECT_SCRIPT_XML + ": " + e);
        }
    }

    /**
     * Synchronized so the file is parsed only once, even when several threads make the first call.
     */
    public static synchronized ExpectScriptInfoParser getInstance() {
        if (parser == null) {
            parser = new ExpectScriptInfoParser();
        }
        return parser;
    }

    /**
     * A copy of the steps of the service (the tester rewrites them); null for an unknown service.
     */
    public Vector getExpectScriptForService(String serviceName) {
        Vector steps = scripts.get(serviceName);
        if (steps == null) {
            return null;
        }
        Vector copy = new Vector();
        // Each step is rebuilt, not just the Vector, so changing a step in the copy leaves the
        // cached step unchanged.
        for (Object o : steps) {
            ScriptObject so = (ScriptObject) o;
            copy.add(new ScriptObject(so.getOperation(), so.getScript(), so.getCondition()));
        }
        return copy;
    }
}
