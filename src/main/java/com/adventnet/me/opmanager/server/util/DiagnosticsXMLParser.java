package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.extranet.utils.server.SAXErrorHandler;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;

/**
 * Class used to handle the diagnostics xml file
 *
 */
public class DiagnosticsXMLParser {
	
	/**
	 * This lazily created singleton relies on the synchronized getInstance, so the file is parsed
	 * only once per JVM.
	 */
	private static DiagnosticsXMLParser handle = null;
	private HashMap diagnosticsMap = null;
	
	private DiagnosticsXMLParser() {
		initialize();
	}
	
	public static synchronized DiagnosticsXMLParser getInstance() {
		if (handle == null) {
			handle = new DiagnosticsXMLParser();
		}
		return handle;
	}

	/**
	 * Initialize the diagnosticsMap
	 */
	private void initialize() {
		diagnosticsMap = new HashMap();
		String dir = FileConstants.CONF_DIR;
		Document diagDoc = getXmlDocument (dir,"opmanager_diagnostics.xml"); // No I18N
		// A missing or unparsable file leaves the map empty, so every lookup returns null.
		if (diagDoc == null) {
			return;
		}
		parseTheFile (diagDoc);
	}
	
	/**
	 * Parses the xml document got from file
	 * @param diagDoc
	 */
	private void parseTheFile (Document diagDoc) {
		Element root = diagDoc.getDocumentElement();
		root.normalize(); // we can't guarantee that all adjacent text nodes are coalesced;
						  // so invoke this
		// gives list of diagnostics (which acts as parent)
		NodeList list = root.getChildNodes(); 
		for (int i = 0, length = list.getLength(); i < length; i++) {
			Node nextNode = list.item(i);
			if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
				// Only element children are handled, so whitespace text and comments between the
				// diagnostic entries are skipped.
				parseEachNode ((Element)nextNode);
			}
		}
	}
	
	
	/**
	 * Parses the each node gets the diagnostic name and populates the diagnosticsMap 
	 * with the attribute names and values
	 * @param eachNode
	 */
	private void parseEachNode (Element eachNode) {
		// An entry without a name attribute is stored under the empty string, and a duplicate name
		// replaces the earlier entry.
		String eachName = eachNode.getAttribute("name");// No I18N
		// now get property names and values
		NodeList list = eachNode.getChildNodes();
		Properties nodeProp;
		nodeProp = new Properties();
		for (int i = 0, length = list.getLength(); i < length; i++) {
			Node nextNode = list.item(i);
			if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
				Element attribNode = (Element)nextNode;
				// A repeated property name within one entry keeps its last value.
				nodeProp.setProperty(attribNode.getAttribute("name"),attribNode.getAttribute("value"));// No I18N
			}
		}
		diagnosticsMap.put (eachName,nodeProp);
	}
	
	/**
	 * Returns the properties for the given diagnostic name
	 * @param diagnosticName
	 * @return
	 */
	public Properties getDiagnosticProperties (String diagnosticName) {
		// Returns null for an unknown diagnostic name.
		return (Properties)diagnosticsMap.get(diagnosticName);
	}
	
	private Document getXmlDocument(String dir, String xmlName)
	{
		File file = new File(dir, xmlName);
		Document doc = null;
		try
		{
			DocumentBuilderFactory dfactory = DocumentBuilderFactory
			.newInstance();
			// Do not resolve external entities or external DTDs
			dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dfactory.setExpandEntityReferences(false);
			DocumentBuilder builder = dfactory.newDocumentBuilder();
			ErrorHandler eh = new SAXErrorHandler();
			builder.setErrorHandler(eh);
			doc = builder.parse(file);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return doc;
	}
	
	public static void main(String[] args) {
		System.out.println("diagnosticsMap " + getInstance().diagnosticsMap);
	}

}
