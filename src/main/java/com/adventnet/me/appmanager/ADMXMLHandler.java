/*
 * Parses the process-search XML file once with SAX and caches the result in the static processMap,
 * keyed by command name. Each RESOURCE_TYPE element sets the current type, and each RULE inside it
 * adds a command-path-to-type entry under its command name, so one name can collect entries from
 * several types. getProcessMap triggers the load on its first call.
 */
package com.adventnet.me.appmanager;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/***
 * This handler loads the Process Search XML data once into an in-memory tree map,
 * keyed by command name, with command path mapped to resource type.
 */
public class ADMXMLHandler extends DefaultHandler {
	public static final String ADDMXMLPATH = FileConstants.APM_DISCOVERY_ADDM;
	/**
	 * Shared by all instances; the parser callbacks write into it, so it must exist before parsing
	 * starts.
	 */
	private static TreeMap<String,HashMap<String, String>> processMap = null;
	private HashMap<String, String> pathVsTypeMap = new HashMap<String, String>();
	String type = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if("RESOURCE_TYPE".equals(qName)) {
			type = attributes.getValue("NAME");
		} else if("RULE".equals(qName)) {
			// A RULE outside any RESOURCE_TYPE is stored with a null type.
			addCommandLineVsTypeToMap(attributes, type);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if("RESOURCE_TYPE".equals(qName)) {
			type = null;
			pathVsTypeMap = new HashMap<>();
		}
	}

	private void addCommandLineVsTypeToMap(Attributes attributes,String type) {
		String cName = attributes.getValue("COMMANDNAME");
		String cLine = attributes.getValue("COMMANDPATH");
		// An empty COMMANDPATH falls back to the command name, so with COMMANDNAME java.exe the
		// key is java.exe and ADMProcessSearch matches it on the process name itself.
		if(cLine.equals("")) {
			cLine = cName;
		}
		pathVsTypeMap = new HashMap<String, String>();
		if(processMap.containsKey(cName)){ //No I18N
			pathVsTypeMap = processMap.get(cName);
		}
		// A later rule with the same name and path overwrites the earlier type.
		pathVsTypeMap.put(cLine,type);
		processMap.put(cName,pathVsTypeMap);
	}

	public static TreeMap<String,HashMap<String, String>> getProcessMap() {
		if(processMap == null) {
			convertXmlToSearchableData();
		}
		return processMap;
	}

	private static void convertXmlToSearchableData() {
		if(processMap == null) {
			// The map is assigned before parsing, so if parsing fails the error is only printed
			// and later calls return the partial or empty map without reading the file again.
			processMap = new TreeMap<String, HashMap<String, String>>();
			SAXParserFactory spf = SAXParserFactory.newInstance();

			try {
				// external entities are not needed for this file
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				SAXParser sparser = spf.newSAXParser();
				ADMXMLHandler admHandler = new ADMXMLHandler();
				sparser.parse(new File(ADDMXMLPATH), admHandler);
				OpManagerLogger.printLog(4, "processMap \n-----------------------\n"+processMap);
			} catch (ParserConfigurationException | SAXException | IOException e) {
				e.printStackTrace();
			}
		}
	}
}
