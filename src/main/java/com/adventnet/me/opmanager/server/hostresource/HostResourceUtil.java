package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.appln.hostresource.datacollection.common.model.EntityObject;
import com.adventnet.nms.appln.hostresource.datacollection.common.model.SearchObject;
import com.adventnet.nms.applnfw.datacollection.server.PerformDataCollectionIfc;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What conf/HostResource.xml says per operating system: the class that runs the commands, the
 * command run after login, the sessions allowed, the command of each category with how its
 * output is parsed, and the process checks.
 * <pre>
 * &lt;HostResource&gt;
 *   &lt;OS type="Linux" protocolClass="..." initialCommand="..." maxSessions="2"&gt;
 *     &lt;Category id="..." command="..."&gt;
 *       &lt;Entity id="..." name="..." token="1" linesToSkip="0" parseAll="false" storeValue="..." applyThresholdOver="..."&gt;
 *         &lt;Parse name="..." line="1" token="2" include="" exclude=""/&gt;
 *       &lt;/Entity&gt;
 *     &lt;/Category&gt;
 *     &lt;Process id="..." command="..." token="1" matchCriteria="1"/&gt;
 *   &lt;/OS&gt;
 * &lt;/HostResource&gt;
 * </pre>
 * An operating system missing there polls with the WMI class when it is Windows and the CLI class
 * otherwise, and has no categories.
 */
public class HostResourceUtil
{
	private static HostResourceUtil util = null;

	/**
	 * Maps an OS type to its element. When two OS elements share a type, the later one wins.
	 */
	private final Map<String, Element> osElements = new HashMap<String, Element>();
	/**
	 * Holds one initialized protocol class per OS type, filled by getProtocolClass.
	 */
	private final Map<String, PerformDataCollectionIfc> protocolClasses = new HashMap<String, PerformDataCollectionIfc>();

	private HostResourceUtil()
	{
		File file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "HostResource.xml");
		// Without the file no OS is configured, and every OS falls back to the default WMI or CLI
		// class.
		if(!file.exists()) {
			OpManagerLogger.printLog(2, "HostResourceUtil : " + file + " not present; no host resource categories");
			return;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			// Finds OS elements at any depth, not only as direct children of the root.
			NodeList list = doc.getDocumentElement().getElementsByTagName("OS");
			for(int i = 0; i < list.getLength(); i++) {
				Element os = (Element)list.item(i);
				osElements.put(os.getAttribute("type"), os);
			}
		} catch(Exception e) {
			// A file that fails to parse leaves no OS configured.
			OpManagerLogger.printErr(1, "HostResourceUtil : cannot read " + file, e);
		}
	}

	public static synchronized HostResourceUtil getInstance()
	{
		if(util == null) {
			util = new HostResourceUtil();
		}
		return util;
	}

	private static String attr(Element e, String name)
	{
		String value = e.getAttribute(name);
		// DOM returns "" for an absent attribute, so absent and empty both become null.
		return value == null || value.equals("") ? null : value;
	}

	private static int intAttr(Element e, String name, int def)
	{
		try {
			// A missing or non-numeric value gives the default; token="x" gives 1.
			return attr(e, name) == null ? def : Integer.parseInt(attr(e, name).trim());
		} catch(NumberFormatException ex) {
			return def;
		}
	}

	private Element getChild(String osType, String tag, String id)
	{
		Element os = osType == null ? null : osElements.get(osType);
		if(os == null) {
			return null;
		}
		// Searches at any depth, and the first element with the ID wins.
		NodeList list = os.getElementsByTagName(tag);
		for(int i = 0; i < list.getLength(); i++) {
			Element e = (Element)list.item(i);
			if(e.getAttribute("id").equals(id)) {
				return e;
			}
		}
		return null;
	}

	/** Category (and process check) ID to command for the OS; null for an OS not configured. */
	public Properties getCategoryIdVsCmdForOs(String osType)
	{
		Element os = osType == null ? null : osElements.get(osType);
		if(os == null) {
			return null;
		}
		Properties catVsCmd = new Properties();
		// Categories are read before process checks, so a process check with a category's ID
		// replaces that category's command.
		for(String tag : new String[]{"Category", "Process"}) {
			NodeList list = os.getElementsByTagName(tag);
			for(int i = 0; i < list.getLength(); i++) {
				Element e = (Element)list.item(i);
				if(attr(e, "command") != null) {
					catVsCmd.setProperty(e.getAttribute("id"), e.getAttribute("command"));
				}
			}
		}
		return catVsCmd;
	}

	/** How the outputs of the category's command are parsed: its EntityObjects. */
	public Vector getEntitiyObjectsForOsAndCategory(String osType, String categoryId)
	{
		Vector entities = new Vector();
		Element category = getChild(osType, "Category", categoryId);
		if(category == null) {
			return entities;
		}
		NodeList list = category.getElementsByTagName("Entity");
		for(int i = 0; i < list.getLength(); i++) {
			Element e = (Element)list.item(i);
			// Token defaults to 1 and linesToSkip to 0. parseAll is true only for "true", in any
			// case.
			EntityObject entity = new EntityObject(e.getAttribute("id"), e.getAttribute("name"), categoryId, intAttr(e, "token", 1), intAttr(e, "linesToSkip", 0), "true".equalsIgnoreCase(e.getAttribute("parseAll")), attr(e, "storeValue"), attr(e, "applyThresholdOver"));
			NodeList parses = e.getElementsByTagName("Parse");
			for(int j = 0; j < parses.getLength(); j++) {
				Element p = (Element)parses.item(j);
				entity.addParse(p.getAttribute("name"), intAttr(p, "line", 1), intAttr(p, "token", 1), attr(p, "include"), attr(p, "exclude"));
			}
			entities.addElement(entity);
		}
		return entities;
	}

	/** Whether the ID names a process check of some OS. */
	public boolean isProcessId(String id)
	{
		for(String osType : osElements.keySet()) {
			if(getChild(osType, "Process", id) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One search per process name of the list (the names after the check's ID), each looking for
	 * the name in the token of the check's command output.
	 */
	public Vector getSearchObjects(String osType, String processId, Vector processList)
	{
		Vector searches = new Vector();
		Element process = getChild(osType, "Process", processId);
		if(process == null) {
			return searches;
		}
		// Starts at 1 because element 0 is the check's ID. A list of one or no elements gives no
		// searches.
		for(int i = 1; i < processList.size(); i++) {
			String name = (String)processList.elementAt(i);
			searches.addElement(new SearchObject(name, process.getAttribute("command"), intAttr(process, "token", 1), intAttr(process, "matchCriteria", 0), name));
		}
		return searches;
	}

	/** The command to run after logging in to a host of the OS; null when there is none. */
	public String getInitialCommand(String osType)
	{
		Element os = osType == null ? null : osElements.get(osType);
		return os == null ? null : attr(os, "initialCommand");
	}

	/** The sessions to open at most to one host of the OS; null when not limited. */
	public String getMaxSessions(String osType)
	{
		Element os = osType == null ? null : osElements.get(osType);
		return os == null ? null : attr(os, "maxSessions");
	}

	/**
	 * The class that runs the commands on hosts of the OS, made and initialized once per OS.
	 */
	public synchronized PerformDataCollectionIfc getProtocolClass(String osType)
	{
		// A null OS type is cached under "null".
		String key = String.valueOf(osType);
		PerformDataCollectionIfc pdcifc = protocolClasses.get(key);
		if(pdcifc != null) {
			return pdcifc;
		}
		Element os = osType == null ? null : osElements.get(osType);
		String className = os == null ? null : attr(os, "protocolClass");
		if(className == null) {
			// Windows means a type containing "windows" in any case, or WMI, or HyperVServer.
			boolean windows = osType != null && (osType.toLowerCase().indexOf("windows") != -1 || osType.equalsIgnoreCase("WMI") || osType.equalsIgnoreCase("HyperVServer"));
			className = windows ? WindowsPerformDataCollectionIfcImpl.class.getName() : CLIPerformDataCollectionIfcImpl.class.getName();
		}
		try {
			// The class needs a public no-argument constructor. When making or initializing it
			// fails, nothing is cached, so the next call tries again.
			pdcifc = (PerformDataCollectionIfc)Class.forName(className).newInstance();
			Properties props = new Properties();
			props.setProperty("osType", key);
			pdcifc.initialize(props);
			protocolClasses.put(key, pdcifc);
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "HostResourceUtil : cannot make the protocol class " + className + " for " + osType, e);
		}
		return pdcifc;
	}
}
