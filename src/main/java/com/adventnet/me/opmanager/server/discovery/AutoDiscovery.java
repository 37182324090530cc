/*
 * Finds devices on the local network and hands batches of IPv4 addresses to NetworkDiscovery,
 * through a Windows flow and a Linux flow. The Windows flow gathers hosts from ipconfig, nltest,
 * WMIC and net view output, then from an Active Directory scan and an nmap scan widened by
 * tracert; the Linux flow uses resolv.conf name servers and an nmap scan. Every candidate name
 * passes through setPropertiesForDiscovery, which resolves it, drops duplicates within the current
 * batch and records its properties in the static propertyList. Static fields hold run state that
 * other classes can read, progress is pushed to permitted web sessions, and resetValues clears
 * most of that state when a run ends. The SMARTDISCOVEREDDEVICES table records discovered devices
 * and marks them deleted.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.netutils.fw.util.ADComputer;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.server.pns.PNSProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AutoDiscovery
	{

	/**
	 * Static map from resolved IP address to the Properties built by setPropertiesForDiscovery
	 * (IpAddress, DeviceType and, when their regexes pass, DisplayName and Category); a later
	 * batch that finds the same IP replaces the entry, and resetValues empties it.
	 */
	public static Map propertyList = new HashMap();
	/**
	 * Maps an OS-name regex to a device type; only parseDeviceTypeXMLfile fills it and resetValues
	 * empties it, so it must be parsed again before each run or getDeviceType yields "Unknown".
	 */
	private Map deviceTypeMap = new HashMap();
	/**
	 * List of per-computer maps read by getDevicesFromAD through their "operatingSystem" and
	 * "dNSHostName" keys; being copy-on-write, it can be iterated while other threads add to it.
	 */
	public static List adDeviceMap = new CopyOnWriteArrayList();
	/**
	 * Set as a side effect of getDomainControllersForWindows or getPrimaryDCforWindows; the
	 * Windows flow starts the Active Directory scan only when it is non-null, so those calls must
	 * come first.
	 */
	private String primaryDomainController=null;
	public static boolean isAutoDomainDiscovery=false;
	public static boolean isAutoScanOfLocalNtwrk=false;
	private String rootDir = System.getProperty("server.dir");
	/**
	 * The single credential name passed with every batch sent to startDevicesDiscovery.
	 */
	private String[] crendentialArray = {"Public"};
	private final String nmapCommand = "nmap -p 161,445,902,903,2179 -O -oX ";
	/**
	 * Progress code shared by all instances: 1 started, 2 a batch was handed to discovery, 3
	 * finished; 0 until the first run, and resetValues does not change it.
	 */
	private static int discoverStatus;
	/**
	 * Static map from IP to the source that found it ("CommandLine", "ActiveDirectory" or "Nmap");
	 * an IP found by several sources keeps the last label, and resetValues does not clear it, so
	 * addSmartDiscoveredDevices can still read it after a run.
	 */
	private static Map discoveryMode = new HashMap();
	/**
	 * The root directory is wrapped in double quotes because this path goes into a shell command
	 * string; with rootDir "/opt/app" this gives "\"/opt/app\"/Nmap".
	 */
	protected String nmapCreationPath = new StringBuilder("\"").append(rootDir).append("\"").append(File.separator).append("Nmap").toString();
	protected String nmapXmlCreationPath = new StringBuilder(nmapCreationPath).append(File.separator).append("Xml").append(File.separator).append("Automaticlocalnetworkdiscovery.xml").toString();
	/**
	 * Unquoted counterparts of the two paths above, used where Java opens the file itself (parsing
	 * and deleting the nmap XML); the quoted form would not resolve as a file path.
	 */
	protected String nmapPath=new StringBuilder(rootDir).append(File.separator).append("Nmap").toString();
	protected String nmapXmlPath=new StringBuilder(nmapPath).append(File.separator).append("Xml").append(File.separator).append("Automaticlocalnetworkdiscovery.xml").toString();
	private static final Pattern IPV4_VALIDIP = Pattern.compile(
	        "^(?!0\\.0\\.0\\.0)(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
	public AutoDiscovery()
		{

		}

	
	public void performAutoDiscovery(AutoDiscovery discovery)
		{  
		try
			{ 
			try
				{  
				// The scheduler receives the instance to run; any exception from creating or
				// starting it is printed and not rethrown.
				AutoDiscoveryScheduler discoveryScheduler = new AutoDiscoveryScheduler(discovery);
				discoveryScheduler.start();
				}
			catch (Exception e)
				{
			    e.printStackTrace(); 
				}
			}
		finally
			{

			}
		}

	/*
	 * Creates the state/discovery directory if it does not exist yet.
	 */ 
	protected boolean makeDirectory()
		{
		// Returns true when state/discovery already exists or mkdirs creates it, and false when
		// mkdirs fails or an exception is caught.
		try
			{
			String state_DIR  = new StringBuilder(rootDir).append(File.separator).append("state").append(File.separator).append("discovery").toString();
			File file=new File(state_DIR);
			if (file.exists())	
				{
				return true;
				} 
			return file.mkdirs();	
			}	 
		catch (Exception e)
			{
			e.printStackTrace();
			}
	    return false;
		}

	
	// For Windows 
	protected void performAutoDiscoveryForWindows()
		{
		// Windows flow, in order: command-line sources, then the Active Directory scan, then nmap
		// plus tracert, each batch sent to discovery on its own; the finally block shuts the pool
		// down and calls resetValues even after an exception.
		ExecutorService service = null;
		try
			{   
			isAutoScanOfLocalNtwrk=true;		
		    DiscoveryAPI.println("Automatic Discovery--> For Windows Initiated  --> ");
			discoverStatus=1;
            sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.started"), false);  	
			String localHostIP=InetAddress.getLocalHost().getHostAddress();
			String dnsSuffix=getDnsSuffixWindows();
			DiscoveryAPI.println("Automatic Discovery--> dnsSuffix form Windows");
			String ipAddress=getIpAddressForWindows();
		    DiscoveryAPI.println("Automatic Discovery--> ipAddress  --> "+ipAddress);
			// Every batch is discovered with the fixed mask 255.255.255.0.
			String []defaultSubnetMaskArray={"255","255","255","0"};
			String netmask =defaultSubnetMaskArray[0]+"."+defaultSubnetMaskArray[1]+"."+defaultSubnetMaskArray[2]+"."+defaultSubnetMaskArray[3];
			List ipAddressListTemp = new ArrayList();			
			// DHCP and DNS servers, domain controllers and printers all collect into this one
			// list, and setPropertiesForDiscovery drops duplicates within it.
			getDHCPandDNSserverForWindows(ipAddressListTemp);
			DiscoveryAPI.println("Automatic Discovery--> DHCP and DNS servers  --> "+ipAddressListTemp);
			// Without a DNS suffix no domain controllers are looked up, so primaryDomainController
			// stays null and the Active Directory step below is skipped.
			if (dnsSuffix != null)
				{
				getDomainControllersForWindows(dnsSuffix, ipAddressListTemp);
				}
			getPrinterForWindows(ipAddressListTemp);
			String tempIP="127.0.0.1";
			// The server's own address and the loopback literal are taken out so the server does
			// not discover itself; since the list holds no duplicates, one remove is enough.
			if(ipAddressListTemp.contains(localHostIP))
				{
				ipAddressListTemp.remove(localHostIP);
				}
			if(ipAddressListTemp.contains(tempIP))
				{
				ipAddressListTemp.remove(tempIP);
				}
			DiscoveryAPI.println("Automatic Discovery--> IpAddress fetched from Command line  --> "+ipAddressListTemp);
			if (!ipAddressListTemp.isEmpty())
				{
				discoverStatus=2;
				sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.inprogess"), true);
				for(Object ipAddressItr: ipAddressListTemp)
				{
				discoveryMode.put(String.valueOf(ipAddressItr), "CommandLine");		
				}			
				NetworkDiscovery.getInstance().startDevicesDiscovery(ipAddressListTemp, crendentialArray, netmask);
				}
			// Each Future.get() below blocks right after its submit, so the Active Directory and
			// nmap scans run one after the other even though the pool has two threads.
			service = Executors.newFixedThreadPool(2);
			if (dnsSuffix != null && primaryDomainController != null)
				{
				Future<?> adScanfuture = (Future<?>) service.submit(new com.adventnet.me.opmanager.server.discovery.ADScanner(dnsSuffix, primaryDomainController));
				// The scanner's result is unboxed as a Boolean; adDeviceMap is read only when it
				// is true.
				if ((Boolean) adScanfuture.get())
					{ 
					List ipAddressList = new ArrayList();
					// This list is new, so an IP already sent in the command-line batch can be
					// sent again here, and its propertyList entry is replaced.
					getDevicesFromAD(adDeviceMap, ipAddressList);
					if(ipAddressList.contains(localHostIP))
						{
						ipAddressList.remove(localHostIP);
						}
					DiscoveryAPI.println("Automatic Discovery--> IpAddress fetched from AD --> "+ipAddressList);
					if (!ipAddressList.isEmpty())
						{
					    discoverStatus=2;
			            if (ipAddressList.size() > 100)
							{
			                ipAddressList = ipAddressList.subList(0, 99);
							}
			            sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.inprogess"), true);
			            for(Object ipAddressItr:ipAddressList)
							{
							discoveryMode.put(String.valueOf(ipAddressItr), "ActiveDirectory");	
							}
						NetworkDiscovery.getInstance().startDevicesDiscovery(ipAddressList, crendentialArray, netmask);
						}
					}
				}
			if (ipAddress != null)
				{
			    Future<?> nmapScanfuture = (Future<?>) service.submit(new com.adventnet.me.opmanager.server.discovery.NmapScanner(ipAddress));
				if ((Boolean) nmapScanfuture.get())
					{
					List ipAddressList = new ArrayList();
					// NmapScanner is expected to have written the XML at nmapXmlPath; if the file
					// is missing the list stays empty and no nmap batch is sent.
					parseNMapXMLFile(nmapXmlPath,ipAddressList);
					List traceRouteList = new ArrayList();
					// tracert runs only for hosts that nmap identified with full accuracy, and the
					// hops it reports join the same list through setPropertiesForDiscovery, so a
					// hop already present is skipped.
					for (int i = 0; i < ipAddressList.size(); i++)
						{
						performTraceRouteForWindows((String) ipAddressList.get(i), traceRouteList);							
						}
					if (!traceRouteList.isEmpty())
						{
						for (int i = 0; i < traceRouteList.size(); i++)	
							{
							setPropertiesForDiscovery((String)traceRouteList.get(i), null, null, ipAddressList);												
							}
						}
					if(ipAddressList.contains(localHostIP))
						{
						ipAddressList.remove(localHostIP);
						}
					DiscoveryAPI.println("Automatic Discovery--> IpAddress fetched from NMap Output --> "+ipAddressList);
					if (!ipAddressList.isEmpty())
						{
                        discoverStatus=2;								
						sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.inprogess"), true);
						for(Object ipAddressItr: ipAddressList)
				         {
				         discoveryMode.put(String.valueOf(ipAddressItr), "Nmap");		
				         }
						NetworkDiscovery.getInstance().startDevicesDiscovery(ipAddressList, crendentialArray, netmask);
						}
					}
				}
			DiscoveryAPI.println("Automatic Discovery--> Automatic Discovery completed");
			discoverStatus=3;
			sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.completed"), false);	
			}
		catch (Exception e)
			{
		   e.printStackTrace();
			}
		finally
			{
			if(service!=null)
				{
			   service.shutdown();
				}
			DiscoveryAPI.println("Reset values invoked for windows");
			resetValues();
			}
		}

	// Getting DNS Suffix for Windows
	public String getDnsSuffixWindows()
		{
		// Reads only the first line that findstr returns; for a line like "Primary Dns Suffix . .
		// . : example.local" the text after the first colon is trimmed and kept if
		// validateDNSRegex accepts it, so an empty suffix fails the regex and null is returned.
		String dnsSuffix = null;
		Process process = null;
		try
			{   
			String winpath = System.getenv("SystemRoot") + File.separator + "System32" + File.separator;
			List<String> command=cmdListForPB("CMD", "/C", winpath+"ipconfig/all | "+winpath+"findstr /C:\"Primary Dns Suffix\"");			
			if (command!=null)
				{
				ProcessBuilder pb = new ProcessBuilder(command); 
				pb.redirectErrorStream(true);
				process = pb.start();
				BufferedReader bufferreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String tempString;
				if (bufferreader != null)
					{
					if ((tempString = bufferreader.readLine()) != null)
						{
						String[] tempArray = tempString.split(":");
						if (tempArray.length > 1)
							{
							if (tempArray[1].trim() != null && validateDNSRegex(tempArray[1].trim()))
								{
								dnsSuffix = tempArray[1].trim();
								}
							else
								{
								DiscoveryAPI.println(1, "Automatic Discovery--> getDnsSuffixWindows-->DNS regex not matched.");
								}
							}
						}
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		finally
			{
			if(process!=null)
				{
				process.destroy();
				}
			}
		DiscoveryAPI.println(4,"Automatic Discovery--> command line execution--> dnsSuffix from windows.");
		return dnsSuffix;
		}

	// Getting Dhcp and dns Server from Windows
	private void getDHCPandDNSserverForWindows(List ipAddressList)
		{ 
		// Besides the "DNS Servers" and "DHCP Server" lines, the pattern also matches any line
		// with four whitespace characters in a row, which covers the indented continuation lines
		// that list further DNS servers.
		Process process = null;
		try
			{
		    List<String> command = cmdListWithSysRoot("ipconfig.exe", "/all");
			ProcessBuilder pb = new ProcessBuilder(command);  
			pb.redirectErrorStream(true);
			process = pb.start();
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// For such lines the last whitespace-separated token is tried as a host; a token that
			// does not resolve to a dotted IPv4 address is dropped inside
			// setPropertiesForDiscovery.
			Pattern serverFindPattern = Pattern.compile("((DNS Servers|DHCP Server))|(([\\s]{4}))");
			String tempStr = null;
			String[] tempStringArray;
			List tempList = new ArrayList();
			while ((tempStr = bufferReader.readLine()) != null)
				{
				Matcher matcher = serverFindPattern.matcher(tempStr);
				if (matcher.find())
					{
				    if (tempStr.contains("DHCP Server"))
						{
				        tempStringArray = tempStr.split(": ");
				        setPropertiesForDiscovery(tempStringArray[1], null, "Server", ipAddressList);
				        DiscoveryAPI.println(4, "Automatic Discovery--> command line execution--> DHCP Server  --> " + tempStringArray[1]);
				        continue;
						}
					else if (tempStr.contains("DNS Server"))
						{
						tempStringArray = tempStr.split(": "); 
						// tempList keeps each server from being handed to
						// setPropertiesForDiscovery twice and supplies the list that is logged
						// afterwards.
						if(tempStringArray.length>=2 && !tempList.contains(tempStringArray[1]))
							{
							setPropertiesForDiscovery(tempStringArray[1], null, "Server",ipAddressList);
							tempList.add(tempStringArray[1]);
							}
						continue;
						}
					else
						{
						tempStringArray = tempStr.split("\\s");
						if(tempStringArray.length > 0 && !tempList.contains(tempStringArray[tempStringArray.length-1]))
							{
                            setPropertiesForDiscovery(tempStringArray[tempStringArray.length-1], null, "Server",ipAddressList);
                            tempList.add(tempStringArray[tempStringArray.length-1]);  
							}
						}
					}
				else
					{	
					continue;
					}
				}  
			DiscoveryAPI.println(4, "Automatic Discovery--> command line execution--> DNS Server  --> " + tempList);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		finally
			{
			if (process != null)
				{
				process.destroy();
				}
			}
		}

	// Getting Domaincontrollers for Windows
	public Map getDomainControllersForWindows(String dnsSuffix, List ipAddressList)
		{
		// Runs nltest /dclist for the suffix; each line carrying "[DS]" names a controller, and a
		// "[PDC]" marker before it marks the primary one, which is stored in
		// primaryDomainController and returned under "Primary DomainController".
		Process process = null;
		Map domainControllerMap = new HashMap();
		try
			{		          
			List<String> command = cmdListWithSysRoot("nltest.exe", "/dclist:" + dnsSuffix.trim());
			if (command!=null)
				{
				ProcessBuilder pb = new ProcessBuilder(command); 
				pb.redirectErrorStream(true);
				process = pb.start();
				String[] tempStringArray;
				List tempList = new ArrayList();
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(process.getInputStream())); 
				String tempString = null;
				while ((tempString = bufferReader.readLine()) != null)
					{
					if (tempString.contains("[DS]"))
						{
						tempStringArray = tempString.split("\\[DS]");
						// For "dc1.example.local [PDC] [DS] ..." the text before "[DS]" holds
						// "[PDC]", and the text before that marker, trimmed, gives
						// "dc1.example.local".
						if (tempStringArray[0].contains("[PDC]"))
							{
							primaryDomainController = tempStringArray[0].split("\\[PDC]")[0].trim();
							domainControllerMap.put("Primary DomainController", primaryDomainController);
							setPropertiesForDiscovery(primaryDomainController, null,"DomainController",ipAddressList);
							}
						else
							{
							setPropertiesForDiscovery(tempStringArray[0], null, "DomainController",ipAddressList);
							tempList.add(tempStringArray[0].trim());							
							}
						}
					}
				if (!tempList.isEmpty())
					{
					domainControllerMap.put("Domain Controllers", tempList);
					}
				// When no line is marked "[PDC]", the controller that served this logon is used as
				// the primary one.
				if (!domainControllerMap.containsKey("Primary DomainController"))
					{
					getPrimaryDCforWindows(ipAddressList);
					}
				}
			DiscoveryAPI.println(1, "Automatic Discovery--> command line execution--> Domain Contollers for Windows");
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		finally
			{
			if(process!=null)
				{
				process.destroy();
				}
			}
		return domainControllerMap;
		}

	// Getting only primaryDomainController for Windows
	private void getPrimaryDCforWindows(List ipAddressList)
		{
		// %logonserver% expands to a name with two leading backslashes, such as "\\DC1";
		// substring(2) removes them to give "DC1", and lines of one character or less are skipped.
		Process process = null ;
		try
			{   
			List<String> command = cmdListForPB("CMD","/C","echo %logonserver%");
			ProcessBuilder pb = new ProcessBuilder(command); 
			process = pb.start();
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String tempString = null;
			while ((tempString = bufferReader.readLine()) != null)
				{
				if (tempString.length()>1)
					{					
		    		primaryDomainController = tempString.substring(2);
		        	setPropertiesForDiscovery(primaryDomainController, null,"DomainController",ipAddressList);
				    }
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		finally
			{
			if (process != null)
				{
				process.destroy();
				}
			DiscoveryAPI.println(1, "Automatic Discovery--> command line execution--> primaryDomainController only.");
			}
		}
 
	// For Linux
	protected void performAutoDiscoveryForLinux()
		{
		// Linux flow: name servers from resolv.conf are discovered first (getDNSServerForLinux
		// sends its own batch), then the host's address is scanned with nmap on a single worker
		// thread.
		ExecutorService service = null;
	    try
	    	{
			isAutoScanOfLocalNtwrk=true;
			DiscoveryAPI.println("Automatic Discovery-->For Linux Initiated ");
		    discoverStatus=1;
		    sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.started"), false); 
		    String []defaultSubnetMaskArray={"255","255","255","0"};
		    String netmask =defaultSubnetMaskArray[0]+"."+defaultSubnetMaskArray[1]+"."+defaultSubnetMaskArray[2]+"."+defaultSubnetMaskArray[3];
		    getDNSServerForLinux(netmask);
		    String ipAddress=getIpAddressForLinux();
		    service = Executors.newFixedThreadPool(1);
		    if (ipAddress != null)
		    	{
		    	Future<?> future = service.submit(new com.adventnet.me.opmanager.server.discovery.NmapScanner(ipAddress));
			    if  ((Boolean)future.get())
				     {
			    	 List ipAddressList = new ArrayList() ;
				     parseNMapXMLFile(nmapXmlPath,ipAddressList);
				     // The host's own address is removed so the server does not discover itself.
				     if(ipAddressList.contains(ipAddress))
				    	 {
				    	 ipAddressList.remove(ipAddress);				    	 
				    	 }
				     DiscoveryAPI.println("Automatic Discovery-->IpAddresses from NMAP "+ipAddressList);
				     if (!ipAddressList.isEmpty())
				    	 {
				    	 discoverStatus=2;
				    	 sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.inprogess"), true);            
			             for(Object ipAddressItr: ipAddressList)
			            	 {
				         	 discoveryMode.put(String.valueOf(ipAddressItr), "Nmap");		
				         	  }
			             NetworkDiscovery.getInstance().startDevicesDiscovery(ipAddressList, crendentialArray, netmask);
				    	 }
				     }
			    }
			discoverStatus=3;
			sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.completed"), false);	
	    	}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		finally
			{
			if(service!=null)
				{
				service.shutdown();
				}
			DiscoveryAPI.println("Reset values invoked for Linux");
			resetValues();
			}
		}

	private String getIpAddressForLinux()
		{
		String ipAddress = null;
		try
			{
		    String temp = null;
		    ipAddress = 
		    		(temp=getInterfaceIpAddress("eth0")) == null ? ((temp=getInterfaceIpAddress("wlan0")) == null? null:temp):temp;
		    if (ipAddress == null)
		    	{
		    	InetAddress inet = InetAddress.getLocalHost();
		        ipAddress = String.valueOf(inet);
			    }
		    String[] arr = ipAddress.split("/");
		    ipAddress = arr[1];
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		DiscoveryAPI.println("Automatic Discovery-->IpAddresses is "+ipAddress);
		return ipAddress;
		}

	/**
	 * Returns the first non-loopback IPv4 address of the interface in InetAddress.toString form,
	 * or null when the interface has none; NetworkInterface.getByName returns null for an unknown
	 * interface, and the exception that follows is caught here, so null is returned then too.
	 */
	private String getInterfaceIpAddress(String interfaceName)
		{
		String ipAddress = null;
	    try
	    	{
	    	NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
		    Enumeration<InetAddress> inetAddress = networkInterface.getInetAddresses();
		    InetAddress currentAddress;
			while (inetAddress.hasMoreElements())
				{
				currentAddress = inetAddress.nextElement();
				if (currentAddress instanceof Inet4Address && !currentAddress.isLoopbackAddress())
					{
				    ipAddress = currentAddress.toString();
				    break;
					}
				else
					{
					continue;
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		return ipAddress;
		}

	/**
	 * Each "nameserver a.b.c.d" line splits on single whitespace into the keyword and the address;
	 * the addresses become their own batch labelled "CommandLine" and are sent to discovery with
	 * the given mask.
	 */
	private void getDNSServerForLinux(String netmask)
		{
		Process process = null;
		try
			{
			List<String> command = cmdListForPB("bash", "-c", "cat /etc/resolv.conf");
			ProcessBuilder pb = new ProcessBuilder(command);
			process = pb.start();
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			Pattern serverFindPattern = Pattern.compile("(nameserver)");
			String tempStr = null;
			List tempList = new ArrayList();
			while ((tempStr = bufferReader.readLine()) != null)
				{
				Matcher matcher = serverFindPattern.matcher(tempStr);
				if (matcher.find())
					{
					if (tempStr.contains("nameserver"))
						{
						String[] tempStringArray = tempStr.split("\\s");
						setPropertiesForDiscovery(tempStringArray[1],null,"Server",tempList);
						}
					}
				else
					{
					continue;
					}
				}  
			DiscoveryAPI.println("Automatic Discovery-->IpAddresses from DNS Server "+tempList);
			if (!tempList.isEmpty())
				{
				discoverStatus=2;
				sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.inprogess"), true);
				for(Object ipAddressItr: tempList)
			       {
				   discoveryMode.put(String.valueOf(ipAddressItr), "CommandLine");		
				   }
				NetworkDiscovery.getInstance().startDevicesDiscovery(tempList, crendentialArray, netmask);				 
				}
			}
		catch (Exception e)
			{
		    e.printStackTrace();
			}
		finally
			{
			if (process != null)
				{
				process.destroy();
				}
			}
		}
	
	// scan devices from Active Directory
	public void getDevicesFromAD(String domainName, String domainController)
		{
		// Does nothing unless both the domain name and the controller are given; otherwise it sets
		// isAutoDomainDiscovery and asks ADComputer for the domain's computers.
		try
			{
			if (domainController != null && domainName != null)
				{
				isAutoDomainDiscovery=true;
				ADComputer aDComputer = new ADComputer();
				aDComputer.getADComputers(1L, domainName, domainController, null,null);				
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}
	
	// get devices from AD device map
	public void getDevicesFromAD(List adDeviceMap,List ipAddressList)
		{
		// Groups the maps in adDeviceMap by OS name; only entries whose OS name contains "server"
		// or "Server" are resolved into ipAddressList, with the OS name as the type to map and
		// "Server" as the category.
		HashMap serverDevicesMap=new HashMap();
		HashMap otherDevicesMap=new HashMap();
		try
			{
			Iterator itr=adDeviceMap.iterator();
			while(itr.hasNext())
				{
				Map tempMap=(Map) itr.next();
		        // A missing operatingSystem attribute gives null here; such entries are kept with
		        // the non-server devices.
		        String str=(String)tempMap.get("operatingSystem");	
		        // only server operating systems are queued for discovery
		        if(str!=null&&(str.contains("server")||str.contains("Server")))
					{
					if(serverDevicesMap.containsKey(str))
						{
						ArrayList tempList=(ArrayList)serverDevicesMap.get(str);
						tempList.add((String)tempMap.get("dNSHostName"));
						setPropertiesForDiscovery((String)tempMap.get("dNSHostName"),str,"Server",ipAddressList);
						serverDevicesMap.put(str,tempList);				
						}
					else
						{
						ArrayList tempList=new ArrayList();
						tempList.add((String)tempMap.get("dNSHostName"));
						serverDevicesMap.put(str,tempList);
						setPropertiesForDiscovery((String)tempMap.get("dNSHostName"),str,"Server",ipAddressList);			
						}
					}
				else
					{
					if(otherDevicesMap.containsKey(str))
						{
						ArrayList tempList=(ArrayList)otherDevicesMap.get(str);
						tempList.add((String)tempMap.get("dNSHostName"));
						otherDevicesMap.put(str,tempList);
						}
					else
						{
						ArrayList tempList=new ArrayList();
						tempList.add((String)tempMap.get("dNSHostName"));
						otherDevicesMap.put(str,tempList);
						} 
					}						
				}		
			}
		catch (Exception e)
				{
				e.printStackTrace();
				}
		}
		
	
	// Get devices from Local Network Using Nmap
	public void performNMapForLocalNetwork(String ipAddress)
		{
		Process process=null;
		try
			{
			if(!validateIPRegex(ipAddress))
				{
		    DiscoveryAPI.println("Automatic Discovery--> performNMapForLocalNetwork  --> IpAddress not matched with Required pattern:: "+ipAddress);			
				return;
				}
			String command = nmapCreationPath+File.separator+"nmap -p 161,445,902,903,2179 -O -oX " +nmapXmlCreationPath+" "+ipAddress + "/24 ";
			DiscoveryAPI.println("Automatic Discovery--> NMap Command   --> "+command);
			List<String> cmdList=null;
			if(System.getProperty("os.name").contains("Windows"))
				{
	    		cmdList=cmdListForPB("CMD","/C", command);
				}
			else
				{
		    	cmdList=cmdListForPB("bash", "-c", command);
				}	
			if(cmdList!=null)
				{
				ProcessBuilder pb = new ProcessBuilder(cmdList);  
				pb.redirectErrorStream(true);
				process = pb.start();
				BufferedReader bufferreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String tempString=null;
				// The whole output is read before waitFor so the process cannot block on a full
				// pipe; only lines containing "scanned" are logged.
				while ((tempString = bufferreader.readLine()) != null)
					{
					if (tempString.contains("scanned"))
						{
						DiscoveryAPI.println("Automatic Discovery--> NMap Discovery scan completed "+tempString);
						}
					}
				process.waitFor();
				}			
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		finally
			{
			if(process!=null)
				{
				process.destroy();
				}
			}
		}
	
	// Parsing Nmap xml File
	public void parseNMapXMLFile(String xmlPath,List ipAddressList)
		{
		// For each host element, the first address element's addr is kept only when the host's
		// first osmatch has a name and accuracy exactly "100"; that name becomes the type to map,
		// and the category defaults to "Unknown".
		try
			{  
			File file = new File(xmlPath);
			if (!file.exists())
				{
				DiscoveryAPI.println("Automatic Discovery--> NMap Command didnot create file. So NmapDiscovery is not successfull.");
				return;
				}
			Document doc = XmlUtil.parseXML(file);
			NodeList deviceList = doc.getElementsByTagName("host");   
			NodeList tempList;
			NodeList tempNodeList;
			for (int i = 0; i < deviceList.getLength(); i++) 
				{
				Element ele = (Element) deviceList.item(i); 
				if (((tempList = ele.getElementsByTagName("address")) != null) && tempList.item(0) != null && (((Element) tempList.item(0)).hasAttribute("addr")))				 
					{
					if ((tempNodeList = ele.getElementsByTagName("osmatch")) != null && tempNodeList.item(0) != null && ((Element) tempNodeList.item(0)).hasAttribute("name") && ((Element) tempNodeList.item(0)).hasAttribute("accuracy")&&((Element) tempNodeList.item(0)).getAttribute("accuracy").equalsIgnoreCase("100"))
						{
						setPropertiesForDiscovery(((Element) tempList.item(0)).getAttribute("addr"), ((Element) tempNodeList.item(0)).getAttribute("name"),null,ipAddressList);
						}
	 				}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}
	
	// get IpAddress for Windows
	public String getIpAddressForWindows()
		{
		// Returns the text after the colon on the first "IPv4 Address" line, the whole line when
		// it has no colon, or null when findstr prints nothing; the Windows flow hands this value
		// to NmapScanner.
		String str = null;
		Process process = null;
		try
			{
			String winpath = System.getenv("SystemRoot") + File.separator + "System32" + File.separator;
			List<String> command=cmdListForPB("CMD", "/C", winpath+"ipconfig | "+winpath+"findstr /C:\"IPv4 Address\""); 
			if (command!=null)
				{
				ProcessBuilder pb = new ProcessBuilder(command);
				pb.redirectErrorStream(true);
				process = pb.start();
				BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
				if ((str = br.readLine()) != null)
					{
					String[] tempArray = str.split(":");
					if (tempArray.length > 1)
						{
						str = tempArray[1].trim();
						}
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		finally
			{
			if (process != null)
				{
				process.destroy();
				}
			}
		DiscoveryAPI.println(1,"Automatic Discovery--> command line execution--> IpV4 Address  --> " + str);
		return str;
		}

	/**
	 * Resolves name, which may be a host name or an address literal, and records it only when the
	 * result is dotted IPv4 and not yet in ipAddressList; IPv6 results and names that fail to
	 * resolve (the exception is caught) leave the list and propertyList unchanged.
	 */
	public void setPropertiesForDiscovery(String name,String type, String category,List ipAddressList)
		{
		try  
			{
			String ip = null;
			InetAddress address = InetAddress.getByName(name.trim());
			ip = address.getHostAddress();
			if (ip != null && !ipAddressList.contains(ip) && validateIPRegex(ip))
				{
				Properties prop = new Properties();
				prop.put("IpAddress", ip);
				if (type!=null)
					{
					// A given type is an OS name mapped through deviceTypeMap, for example an nmap
					// osmatch name; with no type the device type is "Unknown".
					type=getDeviceType(type);
					}
				else
					{
				    type="Unknown";
					}
				prop.put("DeviceType", type);
				if (category==null)
					{
				    category="Unknown";
					}
				// DisplayName is the trimmed name, so a host found by name keeps that name, while
				// one found by address uses the address itself; names failing validateDevNameRegex
				// are left without one.
				if (name!=null && !"".equals(name.trim()) && validateDevNameRegex(name))
					{
					prop.put("DisplayName", name.trim());
					}
				if (category!=null && !"".equals(category) && validateCategoryRegex(category))
					{
					prop.put("Category", category);
					}
				// The IP goes into the caller's list as well as propertyList, and that list is
				// what later checks for duplicates within the same batch.
				ipAddressList.add(ip);
				propertyList.put(ip, prop);
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}
	
	// Returns the device type whose regex matches the given OS name.
	public String getDeviceType(String type)
		{
		// Returns the type of the first regex that matches anywhere in the OS name,
		// case-insensitively; HashMap order is unspecified, so when several regexes match, which
		// one wins is not fixed.
		String deviceType="Unknown";
		Set entrySet = deviceTypeMap.entrySet();
		Iterator it = entrySet.iterator();
		while (it.hasNext())
			{
			Map.Entry me = (Map.Entry) it.next();
			String reg = (String) me.getKey();
			boolean ans = Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(type).find();
			// An OS name holding characters outside this set never takes a mapped type, so every
			// match is skipped and "Unknown" is returned.
			String defaultTypeRegex = "^([\\p{L}\\p{N}\\,\\.\\s\\-\\_\\()\\/+!@#$\\[\\]^:;='&])+$";
			boolean isPropTypeReg = Pattern.compile(defaultTypeRegex, Pattern.CASE_INSENSITIVE).matcher(type).find();
			if (ans)
				{
				if(!isPropTypeReg)
					{
					DiscoveryAPI.println(1,"Automatic Discovery--> getDeviceType  --> Regex not matched:" + type);
					continue;
					}
				deviceType = (String) me.getValue();
				break;
				}
			}
		return deviceType;
		}
	
	/*
	 * Parsing DeviceTypeRegexes.xml file.
	 */
	public void parseDeviceTypeXMLfile()
		{
		try
			{
			// Reads the first DeviceTypeRegexes element under the conf directory and maps each
			// devicetype element's regex attribute to its type attribute; a repeated regex keeps
			// the last type.
			String xmlpath = FileConstants.CONF_DIR + File.separator + "DeviceTypeRegexes.xml";
			File file = new File(xmlpath);
			Document doc = XmlUtil.parseXML(file);
			NodeList deviceTypeList = doc.getElementsByTagName("DeviceTypeRegexes");
			Element ele = (Element) deviceTypeList.item(0);
			NodeList tempList = ele.getElementsByTagName("devicetype");
			for (int i = 0; i < tempList.getLength(); i++) 
				{
				if(tempList.item(i)!=null)
					{
					deviceTypeMap.put(((Element) tempList.item(i)).getAttribute("regex"), ((Element) tempList.item(i)).getAttribute("type"));
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}
	
	/**
	 * Runs WMIC printer get name and takes lines holding a backslash; "\\host\share" splits on
	 * single backslashes into "", "", "host", "share", so temp[2] is the host.
	 */
	public void getPrinterForWindows(List ipAddressList)
		{
		String printerShareFolder=null;
		Process process = null ;
		try
			{
			List<String> command=cmdListForPrinterWithSysRoot("WMIC.exe");
			if(command!=null)
				{
		        ProcessBuilder pb = new ProcessBuilder(command);
				pb.redirectErrorStream(true);
				process = pb.start();
				BufferedReader bufferreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String str = null ;
				while ((str=bufferreader.readLine())!=null)
					{	
				    String reg = "\\\\.*";
					boolean ans = Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(str).find();
					if (ans)
						{
						String[] temp = str.split("\\\\");
						if (temp.length>2)
							{
							printerShareFolder = temp[2].trim();
							setPropertiesForDiscovery(printerShareFolder,null,"Printer",ipAddressList);
							}
						}
					}
			    DiscoveryAPI.println(1,"Automatic Discovery--> command line execution--> Printer Host  --> " + printerShareFolder);
				// printerShareFolder is overwritten on every matching line, so only the host from
				// the last printer line has its shares listed.
				if(printerShareFolder!=null)
					{
		            getPrintersNameForWindows(printerShareFolder,ipAddressList);
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		finally
			{
			if(process!=null)
				{
				process.destroy();
				}
			}
		}
	
	public void getPrintersNameForWindows(String printerShareFolder,List ipAddressList)
		{
		Process process = null ;
		try  
			{  
			// The host is passed as an argument to net VIEW, so only dotted IPv4 is allowed
			// through.
			if (!validateIPRegex(printerShareFolder))
				{
				return;
				}
			List<String> command = cmdListWithSysRoot("net.exe", "VIEW");
			List tempPrinterList = new ArrayList();
			if(command!=null)
				{
				// The host is added as its own argument with two leading backslashes, giving net
				// VIEW \\host, without going through a shell.
				command.add("\\\\" + printerShareFolder);
				ProcessBuilder pb = new ProcessBuilder(command);
				pb.redirectErrorStream(true);
				process = pb.start();
				BufferedReader bufferreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String tempString = null ;
				while ((tempString=bufferreader.readLine())!=null)
					{	
					// For each output line containing "Print", the first whitespace-separated
					// token is passed to setPropertiesForDiscovery with category "Printer", once
					// per distinct token.
					if(tempString.contains("Print"))
						{
	    				String[] temp = tempString.split("\\s");
						if(!tempPrinterList.contains(temp[0]))
							{
							setPropertiesForDiscovery(temp[0],null,"Printer",ipAddressList);
                            tempPrinterList.add(temp[0]);
							}
						}
					}
				}
			DiscoveryAPI.println(1,"Automatic Discovery--> command line execution--> Printers List  --> " + tempPrinterList);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		finally
			{
			if(process!=null)
				{
				process.destroy();
				}
			}
		}
  
	/**
	 * Adds each hop that the list does not already hold, for the replay loop in the Windows
	 * flow.
	 */
	public void performTraceRouteForWindows(String hostname,List traceRouteList)
		{
		Process process = null ;
		try  
			{  
			// Host names are refused here; only a dotted IPv4 target is traced.
			if (!validateIPRegex(hostname))
				{
				return;
				}
			List<String> command = cmdListWithSysRoot("TRACERT.EXE", hostname);
			if(command!=null)
				{
				ProcessBuilder pb = new ProcessBuilder(command);
				pb.redirectErrorStream(true);
				process = pb.start();
				BufferedReader bufferreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String tempString = null;
				while ((tempString=bufferreader.readLine())!=null)
					{	
					if(tempString.contains("*"))
						{
	    				// Only lines containing "*" are used; splitting on single whitespace
	    				// characters keeps the empty tokens between repeated spaces, so index 4
	    				// counts those empty tokens too.
	    				String[] temp = tempString.split("\\s");
						if(temp.length>4&&!traceRouteList.contains(temp[4]))
							{
							traceRouteList.add(temp[4]);
							}
						}  
					}
				}
			DiscoveryAPI.println(1,"Automatic Discovery--> command line execution--> Ipaddress from traceroute  --> " + traceRouteList);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		finally
			{
			if (process != null)
				{
				process.destroy();
				}
			}
		}

	/**
	 * Wraps the message as {"showAutoDiscoveryStatus": {"message", "isRunning"}} in JSON and sends
	 * it to each push session whose HTTP session user holds the "discoveryWrite" permission.
	 */
	public static void sendStatustoUI(String message, boolean runningStatus)
		{
		try
			{
			HashMap messageMap=new HashMap();
			messageMap.put("message", message);
			messageMap.put("isRunning", runningStatus);
			HashMap progressNotifyMap= new HashMap();
			progressNotifyMap.put("showAutoDiscoveryStatus", messageMap);
			String data = APIUtil.getInstance().mapToJSONObject(progressNotifyMap).toString();
			Iterator iterator = PNSProvider.getAllSessions().values().iterator();
			boolean hasPermission;
			while(iterator.hasNext())
				{
				Session session = (Session) iterator.next();
				HttpSession httpSession = (HttpSession) session.getUserProperties().get("httpSession");
				hasPermission = ITOMAAAUtil.checkUserPermission(Long.valueOf(Long.parseLong((String) httpSession.getAttribute("userId"))), "discoveryWrite");
				if(hasPermission)
					{     
				    DiscoveryAPI.println("Automatic Discovery--> PNS Provider map "+progressNotifyMap);
			        PNSProvider.sendToSession(session,data);
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	/**
	 * Fills the caller's map from discoverStatus with the same message and isRunning value that
	 * the flows pushed for that status; at status 0 the map is left unchanged.
	 */
	public static void notifyDiscoveryStatus(Map messageMap)
		{
		try
			{
			switch (discoverStatus)
				{
				case 1:
					messageMap.put("message", NmsUtil.GetString("webclient.discovery.automatic.started"));
					messageMap.put("isRunning",false);
					break;
				case 2:
					messageMap.put("message", NmsUtil.GetString("webclient.discovery.automatic.inprogess"));
					messageMap.put("isRunning",true);
					break;
				case 3:
					messageMap.put("message", NmsUtil.GetString("webclient.discovery.automatic.completed"));
					messageMap.put("isRunning",false);
					break;
				}

			}
		catch (Exception e)
			{
		    e.printStackTrace();
			}
		} 
	
	/** This method will validate IP Address
	 */
	public boolean validateIPRegex(String ip)
		{
		final String IPADDRESS_PATTERN = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
		Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
		Matcher matcher = pattern.matcher(ip);
		return matcher.matches();
		}

	public boolean validateDNSRegex(String dnsName)
		{ 
		// The whole name must be one or more characters with no whitespace, underscore or listed
		// punctuation; an empty string fails, which is how an empty DNS suffix is refused.
		Pattern pattern = Pattern.compile("[^,~:!@#$%^&'(){}_\\s]+");
		Matcher matcher = pattern.matcher(dnsName);
		if(!matcher.matches())
			{
			DiscoveryAPI.println(1, "Automatic Discovery ->validateDNSRegex -> Regex not matched.");			
			}
		return matcher.matches();
		}
    
	public boolean validateDevNameRegex(String name)
		{
		// Rejects names with backslash, slash, colon, asterisk, question mark, double quote, angle
		// brackets, pipe, semicolon or apostrophe; the categories used in this class all pass the
		// category check below.
		Pattern pattern = Pattern.compile("[^\\\\/:*?\"<>|;']+");
		Matcher matcher = pattern.matcher(name);		
		if(!matcher.matches())
			{
			DiscoveryAPI.println(1, "Automatic Discovery ->validateDevNameRegex -> Regex not matched.");			
			}
		return matcher.matches();
		}
   
	public boolean validateCategoryRegex(String category)
		{
		Pattern pattern = Pattern.compile("[^#~^@*&!+`%(){}=<>;$\\[\\]'\":,;]+");
		Matcher matcher = pattern.matcher(category);		
		if(!matcher.matches())
			{
			DiscoveryAPI.println(1, "Automatic Discovery ->validateCategoryRegex -> Regex not matched:" +category);			
			}
		return matcher.matches();
		}
	
	/**
	 * Builds an argument list for an executable under SystemRoot\System32, with one argument that
	 * is not parsed by a shell; returns null when the executable does not exist, which callers
	 * check before starting a process.
	 */
	public static List cmdListWithSysRoot(String commandExe,String commandStr)
		{
		String winpath = System.getenv("SystemRoot") + File.separator + "System32" + File.separator;
		commandExe = winpath+commandExe;
		boolean fileExists=new File(commandExe).exists();
		if(!fileExists)
			{
			DiscoveryAPI.println(1,"Automatic Discovery "+ commandExe +" File does not exist in path -->  "+winpath);
			return null;
			}
		List<String> command = new ArrayList();
		command.add(commandExe);
		command.add(commandStr);
		return command;
		}
	
	/**
	 * Same as above for System32\wbem, with the fixed arguments "printer get name".
	 */
	public static List cmdListForPrinterWithSysRoot(String commandExe)
		{
		String winpath = System.getenv("SystemRoot") + File.separator + "System32"+ File.separator+"wbem" + File.separator;
		commandExe = winpath+commandExe;
		boolean fileExists=new File(commandExe).exists();
		if(!fileExists)
			{
			DiscoveryAPI.println(1,"Automatic Discovery "+ commandExe +" File does not exist in path -->  "+winpath);
			return null;
			}
		List<String> command = new ArrayList();
		command.add(commandExe);
		command.add("printer");
		command.add("get");
		command.add("name");
		return command;
		}
	
	/**
	 * Builds a shell invocation such as CMD /C or bash -c, whose last element is a whole command
	 * line the shell parses, including pipes.
	 */
	public static List cmdListForPB(String commandExe, String cmdExec, String commandStr)
		{
		List<String> command = new ArrayList();
		command.add(commandExe);
		command.add(cmdExec);
		command.add(commandStr);
		return command;
		}
	
	/**
	 * Called at the end of both flows; it clears the run flags, propertyList, deviceTypeMap and
	 * adDeviceMap and deletes the nmap XML, leaving discoverStatus and discoveryMode as they are.
	 */
	public void resetValues()
		{
		isAutoScanOfLocalNtwrk=false;
		isAutoDomainDiscovery=false;
		propertyList.clear();
		deviceTypeMap.clear();
		adDeviceMap.clear();
		deleteADLocalXmlFile(nmapXmlPath);
		}
	private void deleteADLocalXmlFile(String nmapXmlPath)
		{
		// Uses the unquoted path; a failed delete is printed and leaves the file in place.
		Path path = Paths.get(nmapXmlPath);
		if (Files.exists(path))
			{
			try
				{
				Files.delete(path);
				DiscoveryAPI.println("Automatic Discovery--> Automaticlocalnetworkdiscovery.xml file has been deleted Successfully after Automatic Discovery");
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			}
		}
	/**
	 * Adds one row per device, taking DiscoveryMode from discoveryMode by the device's IP, so it
	 * is null for a device no run has labelled; a device that is not an OpManagerObject causes a
	 * cast exception that is printed, and no row is added.
	 */
	public void addSmartDiscoveredDevices(ManagedObject mo)
		{
		try
			{
			DataObject addAlertDO = new WritableDataObject();
			Row addAlertRow = new Row("SMARTDISCOVEREDDEVICES");
			addAlertRow.set("Devicename", mo.getName());
			addAlertRow.set("DiscoveryMode", discoveryMode.get(((TopoObject) mo).getIpAddress()));
			addAlertRow.set("Category", ((OpManagerObject) mo).getCategory());
			addAlertRow.set("DeviceType", mo.getType());
			addAlertRow.set("VirtualType", ((OpManagerObject) mo).getVirtualType());
			addAlertRow.set("IsDeleted", false);
			addAlertDO.addRow(addAlertRow);
			DataAccess.add(addAlertDO);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}	
		}
	
	public void updateSmartDiscoveryProp(String name)
		{
		try
			{
			// Marks every row with this device name as deleted instead of removing it, so the rows
			// stay in the table.
			UpdateQuery updateRow=new UpdateQueryImpl("SMARTDISCOVEREDDEVICES");
			updateRow.setUpdateColumn("IsDeleted", true);
			Criteria crit=new Criteria(new Column("SMARTDISCOVEREDDEVICES","Devicename"),name,QueryConstants.EQUAL);
			updateRow.setCriteria(crit);
			DataAccess.update(updateRow);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}

		}

	}
