/*
 * Static helpers for the NetFlow plug-in integration: a shared map from router IP and lower-cased
 * router name to that router's map of interface index to interface ID, built from an NFA_DEVICES
 * XML document; build numbers read from two property files during class initialisation; database
 * type detection; and loading a template properties file. createNetFlowInterfaceMap parses the
 * XML, then either replaces the shared map and resets the counters ("All") or merges into the
 * existing map ("Partial").
 */
package com.adventnet.me.opmanager.npm;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class CommonUtil {
    public static String opmProtocol = "HTTP";
    /**
     * For each router, its IP key and lower-cased name key point to the same inner interface map.
     */
    public static Map netflowInterfaceMap = Collections.synchronizedMap(new HashMap());
    /**
     * Both build numbers are computed during class initialisation, each defaulting to -1 when its
     * file cannot be read.
     */
    public static int preferredNetFlowBuildNo=getBuildNoFromOpManager();
    public static int actualNetFlowBuildNo = actulNetFlowBuildNumber();
    public static int nfInterfaceCount=0;
    public static int nfRouterCount=0;
    public static java.util.Properties nfTemplateMap = new java.util.Properties();
    
    public static void loadAllNetFlowInterfaces(HashMap intMap)
    {
	System.out.println("loadAllNetFlowInterfaces called");
	// Replaces the reference with the given map rather than copying entries into the existing one.
	netflowInterfaceMap = intMap;
    }
    
    public static void loadNewNetFlowInterfaces(HashMap intMap)
    {
	System.out.println("loadNewNetFlowInterfaces called");
	// Merges the new entries; a router key already present is overwritten with the new interface
	// map.
	netflowInterfaceMap.putAll(intMap);
    }
    
    /**
     * noOfInterface is compared case-insensitively with "All" or "Partial"; any other value builds
     * the map but publishes nothing.
     */
    public static void createNetFlowInterfaceMap(InputStream xmlToCreate,String noOfInterface)
    {
	HashMap finalInterfaceMap;
	HashMap finalIPMap = new HashMap();
	HashMap finalNameMap = new HashMap();
	HashMap finalOpMMap = new HashMap();
	String routerIP="";
	String routerName="";
	String intID="";
	String intIndex = "";
	try
	{
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    // do not resolve external entities or DTDs from the input
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    dbf.setExpandEntityReferences(false);
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    Document doc = db.parse(xmlToCreate);
	    Element rootNode = doc.getDocumentElement();
	    String rootElement = rootNode.getTagName();
	    // Any other root leaves the maps empty, so an "All" call then replaces the shared map with
	    // an empty one.
	    if(rootElement!=null && rootElement.equalsIgnoreCase("NFA_DEVICES"))
	    {
		NodeList routerTag = rootNode.getElementsByTagName("ROUTER");
		if(noOfInterface.equalsIgnoreCase("All"))
		{
		    // Counters restart only on a full load; partial loads add to the running totals.
		    nfInterfaceCount=0;
		    nfRouterCount=0;
		}
		for(int k=0;k<routerTag.getLength();k++)
		{
		    finalInterfaceMap = new HashMap();
		    Node rNode = routerTag.item(k);
		    NodeList rNl = rNode.getChildNodes();
		   
		    for(int i=0;i<rNl.getLength();i++)
		    {
			Element iEle = (Element) rNl.item(i);
			// Each child's tag decides what it supplies: router IP, router name, or one interface
			// entry.
			if(iEle.getTagName().equals("ROUTER_IP"))
			{
			    routerIP = ((Element) rNl.item(i)).getAttribute("value");
			}
			else if(iEle.getTagName().equals("ROUTER_NAME"))
			{
			    routerName = ((Element) rNl.item(i)).getAttribute("value");
			}	
			else if(iEle.getTagName().equals("IF_INFO"))
			{
			    NodeList iNl = iEle.getChildNodes();
			    if(iNl.getLength()>0)
			    {
				// Within IF_INFO the first child carries the interface ID and the third carries
				// the index, stored as index to ID; for example, a first child with value 7 and a
				// third with value 3 add 3 -> 7.
				intID = ((Element) iNl.item(0)).getAttribute("value");
				intIndex = ((Element) iNl.item(2)).getAttribute("value");	
				finalInterfaceMap.put(intIndex, intID);
				nfInterfaceCount++;
			    }		
			}
		    } 
		    // This runs once per router.
		    nfRouterCount++;
		    finalIPMap.put(routerIP, finalInterfaceMap);
		    // Names are lower-cased, so a lookup by router name must lower-case the name first.
		    finalNameMap.put(routerName.toLowerCase(),finalInterfaceMap);
		}
	    }	
	    // Name keys are added after IP keys, so a name equal to some IP string replaces that IP's
	    // entry.
	    finalOpMMap.putAll(finalIPMap);
	    finalOpMMap.putAll(finalNameMap);
	    if(noOfInterface.equalsIgnoreCase("All"))
	    {
		loadAllNetFlowInterfaces(finalOpMMap);
	    }
	    else if(noOfInterface.equalsIgnoreCase("Partial"))
	    {
		loadNewNetFlowInterfaces(finalOpMMap);
	    }
	}
	catch(Exception ee)
	{
	    ee.printStackTrace();
	}
    }
    /**
     * Reads NETFLOW_BUILD_NUMBER from PlugInDetails.properties in the HTML directory; -1 when the
     * file or the key is missing.
     */
    private static int getBuildNoFromOpManager()
    {
        String preferredBuildNo = "-1";
    	try
    	{
    		File file = new File(FileConstants.HTML_DIR + "PlugInDetails.properties");
    		Properties buildProp = new Properties();
    		buildProp.load(new FileInputStream(file));
    		preferredBuildNo = buildProp.getProperty("NETFLOW_BUILD_NUMBER",preferredBuildNo);
    	}
        catch(Exception ee)
        {
            ee.printStackTrace();
        }
        return Integer.parseInt(preferredBuildNo);
    }
    /**
     * Reads BUILD_NUMBER from the plug-in's About.properties; a missing file or unreadable number
     * prints a message and gives -1.
     */
    private static int actulNetFlowBuildNumber()
    {
    	int buildNumber = -1;
    	try
    	{
		File f = new File(PureUtils.rootDir+"/NetFlow/conf/netflow/About.properties");
		java.util.Properties netflowBuildProp = new java.util.Properties();	
		netflowBuildProp.load(new FileInputStream(f));
		String bNo = (String)netflowBuildProp.get("BUILD_NUMBER");
		buildNumber = Integer.parseInt(bNo);
    	}
    	catch(Exception e)
    	{
    		System.out.println("NetFlow Plug-In is not installed");
    	}
		return buildNumber;
    }
    public static String getActiveDBName() throws Exception
    {
        String dbName = "";
             // The dbType system property takes precedence; the configuration file is read only
             // when it is unset.
             dbName = System.getProperty("dbType");
        Vector conDet=null;        
        if(dbName == null)
        {
            System.getProperty("user.dir");
            String dbfile = PureUtils.rootDir+"NetFlow"+File.separator+"conf"+File.separator+File.separator+"database_params.conf";
            dbName = getDBType(dbfile);
        }
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
   
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    
        docBuilder.setEntityResolver(new EntityResolver(){
        public InputSource resolveEntity(String publicId, String systemId)
        {
            try
            {
            new File("localhost.dtd").createNewFile();
            return new InputSource(new FileInputStream("localhost.dtd"));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
        });
        return  dbName;
    }
	private static String getDBType(String path)  throws Exception 
	{
		String dbType = "mysql";
		FileInputStream fstream = null;
		DataInputStream in = null;
		BufferedReader br  = null;

    	try
    	{
	    	fstream = new FileInputStream(path);
			in = new DataInputStream(fstream);
			br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			String dbURL = "";
			while( (strLine = br.readLine() ) != null)  
			{
				if(strLine.contains("url=") && !strLine.contains("#url="))       
				{
					dbURL = strLine.substring(4);
				}
			}
			if(dbURL.indexOf("sqlserver") != -1)                //NO I18N
			{
				dbType = "mssql";       //NO I18N
		 	}
        }
        catch(Exception e)
        {
        	e.printStackTrace();
		}
		finally
		{
	    	// The wrapping stream is closed first, then the file stream underneath it.
	    	if(in != null)
			{
			    in.close();
	    	}
		
			if(fstream != null)
			{
			    fstream.close();
			}
       	}
		return dbType;	
	}
    
    /**
     * Properties.load adds to and overwrites entries in nfTemplateMap without clearing the ones
     * already present.
     */
    public static void loadNetFlowCapabaleDevices()
    {
	try
	{
	    
	    File file = new File(FileConstants.CONF_DIR + "NetFlowTemplate.properties");
	    nfTemplateMap.load(new FileInputStream(file));
	}
	catch(Exception ee)
	{
	    ee.printStackTrace();
	}
    }
    
}
