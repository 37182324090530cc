/*
 * Turns alarm, database and agent data for Windows servers into status summaries for Exchange and
 * Active Directory, and holds the module tables those monitors are displayed with. The alarm path
 * runs in two steps: getExchangeAlarms or getADAlarms collects a device's alert property sets,
 * then getExchangeStatus or getADStatus folds them into one summary. The version of a server is
 * read either from the OpManagerObject table or, when host resource details or an agent are
 * available, from the device itself. The module tables are parallel arrays in which the same index
 * gives a module key, its display name and its image paths.
 */
package com.adventnet.me.opmanager.exchange;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ExchangeMonitoringUtil
{
	/**
	 * Version codes used by the lookup methods; the value read from OpManagerObject.EXCHANGE is
	 * compared against these.
	 */
	public static final int NONE = 0;
	public static final int EXCHANGE_2003_SUPPORT = 1;
	public static final int EXCHANGE_2007_SUPPORT = 2;
	public static final int EXCHANGE_2010_SUPPORT = 3;
	
	/**
	 * String forms of the three support codes, in the same order as EXCHANGE_STRING_VERSIONS,
	 * whose labels are resolved once when the class is initialised.
	 */
	public static final String[] EXCHANGE_VERSIONS = {"1","2","3"};
	public static final String[] EXCHANGE_STRING_VERSIONS = {
		NmsUtil.GetString("webclient.devices.exchange.2003.type"),
		NmsUtil.GetString("webclient.devices.exchange.2007.type"),
		NmsUtil.GetString("webclient.devices.exchange.2010.type"),
	};

	/**
	 * Returns the property sets of the Exchange alarms raised against one device, leaving out
	 * alarms of severity 5; on any failure the alarms gathered so far are returned.
	 */
	public static Vector getExchangeAlarms(String deviceName) {
		Vector excAlarms = new Vector();
		try {
			String dbType = PureServerUtils.getDatabaseName();
			Properties excMatchProps = new Properties();
			// The two databases get differently written ALARMCODE patterns, the MySQL one with a
			// backslash before the underscore; on any other database no ALARMCODE filter is set
			// and only SOURCE is matched.
			if(dbType.equals("MYSQL")){
				excMatchProps.setProperty("ALARMCODE", "*EXCHANGE\\_*");
			}else if(dbType.equals("MSSQL")){
				excMatchProps.setProperty("ALARMCODE", "*EXCHANGE_*");
			}
			excMatchProps.setProperty("SOURCE", deviceName);
			Vector alertObjs = ((AlertAPI)NmsUtil.getAPI("AlertAPI")).getObjects("Alert", excMatchProps);
			if (alertObjs == null || alertObjs.size() == 0) {
				return excAlarms;
			}
			Alert alertObj = null;
			Enumeration alertEnu = alertObjs.elements();
			while (alertEnu.hasMoreElements()) {
				alertObj = (Alert) alertEnu.nextElement();
				// Alarms of severity 5 are dropped here, so the status methods never count them.
				if(alertObj.getSeverity() != 5) {
					excAlarms.addElement(alertObj.getProperties());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return excAlarms;
	}

	/**
	 * Unlike getExchangeAlarms, only SOURCE is matched, so every alert on the device with a
	 * severity other than 5 is returned, whatever its alarm code.
	 */
	public static Vector getADAlarms(String deviceName) {
		Vector adAlarms = new Vector();
		try {
			Properties adMatchProps = new Properties();
			adMatchProps.setProperty("SOURCE", deviceName);
			Vector alertObjs = ((AlertAPI)NmsUtil.getAPI("AlertAPI")).getObjects("Alert",
					adMatchProps);
			if (alertObjs == null || alertObjs.size() == 0) {
				return adAlarms;
			}
			Alert alertObj = null;
			Enumeration alertEnu = alertObjs.elements();
			while (alertEnu.hasMoreElements()) {
				alertObj = (Alert) alertEnu.nextElement();
				if(alertObj.getSeverity() != 5) {
					adAlarms.addElement(alertObj.getProperties());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adAlarms;
	}

	/**
	 * Folds alarm property sets into one summary: status is the lowest severity number seen,
	 * starting from 5, and the entities are joined with commas. For example, severities 3 and 1 on
	 * entities SMTP and IS give status 1, numberOfAlarms 2 and alarmEntity SMTP,IS. An empty
	 * vector gives status 5, count 0 and an empty entity list.
	 */
	public static Properties getExchangeStatus(Vector excAlarms) {
		try {
			int maxAlarmStatus = 5;
			String alarmEntity = "";
			String sep = "";
			int noOfAlms = 0;

			Properties alertObj = null;
			Enumeration alertEnu = excAlarms.elements();
			while (alertEnu.hasMoreElements()) {
				alertObj = (Properties) alertEnu.nextElement();
				// A missing or non-numeric severity throws here, and the whole method then returns
				// null rather than a partial summary.
				int currSev = Integer.parseInt( alertObj.getProperty("severity") );
				if(currSev < maxAlarmStatus) {
					maxAlarmStatus = currSev;
				}
				alarmEntity = alarmEntity + sep + alertObj.getProperty("entity");
				// The separator is set only after the first entity, so the list never starts with
				// a comma.
				sep = ",";
				noOfAlms++;
			}
			Properties exchangeStatus = new Properties();
			exchangeStatus.setProperty("applicationName", "MSExchange");
			exchangeStatus.setProperty("monitorType", "WMI");
			exchangeStatus.setProperty("status", maxAlarmStatus+"");
			exchangeStatus.setProperty("numberOfAlarms", noOfAlms+"");
			exchangeStatus.setProperty("alarmEntity", alarmEntity);
			return exchangeStatus;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same fold as getExchangeStatus, differing only in the applicationName it reports.
	 */
	public static Properties getADStatus(Vector adAlarms) {
		try {
			int maxAlarmStatus = 5;
			String alarmEntity = "";
			String sep = "";
			int noOfAlms = 0;

			Properties alertObj = null;
			Enumeration alertEnu = adAlarms.elements();
			while (alertEnu.hasMoreElements()) {
				alertObj = (Properties) alertEnu.nextElement();
				int currSev = Integer.parseInt( alertObj.getProperty("severity") );
				if(currSev < maxAlarmStatus) {
					maxAlarmStatus = currSev;
				}
				alarmEntity = alarmEntity + sep + alertObj.getProperty("entity");
				sep = ",";
				noOfAlms++;
			}
			Properties exchangeStatus = new Properties();
			exchangeStatus.setProperty("applicationName", "Active Directory");
			exchangeStatus.setProperty("monitorType", "WMI");
			exchangeStatus.setProperty("status", maxAlarmStatus+"");
			exchangeStatus.setProperty("numberOfAlarms", noOfAlms+"");
			exchangeStatus.setProperty("alarmEntity", alarmEntity);
			return exchangeStatus;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the stored version code for a managed object by first turning its id into a name and
	 * then querying OpManagerObject by that name. Returns -1 when no row matches or the lookup
	 * fails.
	 */
	public static int checkExchangeVersion(long moID)
	{
		Integer versionNo = new Integer(-1);
		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			String name = MODBUtil.getInstance().getMONameForId(moID);
			String query = "select EXCHANGE from OpManagerObject where NAME=?";
			ps = ConnectionPool.getInstance().getPreparedStatement(query);
			ps.setString(1, name);
			rs = ps.executeQuery();
			if(rs.next())
			{
				// Auto-boxing stores the column value; a NULL column is read by JDBC as 0.
				versionNo = rs.getInt(1);
			}
		}
		catch(Exception exc)
		{
			System.err.println("Problem in getting the Exchange Version Details");
			exc.printStackTrace();
		}
		finally
		{
			if(rs!=null)
			{
				OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
			}
		}	
		return versionNo;
	}

	/**
	 * Finds the Exchange version from the device itself and returns 0 when neither source gives
	 * one. Host resource details are tried first; only when they are absent and the device is
	 * agent monitored is a WMI request sent through the agent.
	 */
	public static int getExchangeVersion(String nameOfTheMO) {
		int versionNumber = 0;
		try{
			new WindowsScriptExecuter();
			HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(nameOfTheMO);
			if(hrd != null){
				versionNumber = XchgUtil.getXchgVersion(nameOfTheMO , hrd);
				hrd = null;
				return versionNumber;
			}
			else if(APIUtil.getInstance().isAgentMonitoredDevice(nameOfTheMO))
			{
				hrd = null;
				// Starts as an empty map, so the checks below are well defined even before the
				// agent answers.
				Map exchangeProps = Collections.emptyMap();
				String wmiQuery = "EXCHANGEWMIQUERY";
				Properties requestDetails = new Properties();
				// Request in the form the agent call expects: a property update in the ROOT\CIMV2
				// namespace whose answer comes back under the XCHG_VERSION monitor name.
				requestDetails.setProperty("REQUEST_TYPE","PROPERTY_UPDATE");
				requestDetails.setProperty("NAMESPACE","ROOT\\CIMV2");
				requestDetails.setProperty("WMIQUERY",wmiQuery);
				requestDetails.setProperty("MONITOR_NAME", "XCHG_VERSION");	
				requestDetails.setProperty("actionToCall", "discover");
                                exchangeProps = (Map)AgentUtil.getDataforRequestViaAgent(requestDetails, nameOfTheMO, Boolean.TRUE);
				
				if(exchangeProps!= null && !exchangeProps.isEmpty())
				{
					// An ErrMsg key marks a failed agent request; its text is logged and the
					// version stays 0.
					if (!exchangeProps.containsKey("ErrMsg")) {//NO I18N
						List vList =(List)(exchangeProps.get("XCHG_VERSION"));//NO I18N
						if (vList != null) {
							// Only the first list entry is used and is parsed as an integer; a
							// non-numeric value throws, is caught below, and leaves 0.
							versionNumber = Integer.valueOf(((String)vList.get(0)));
						}
					} else {
						AgentLogger.printLog(1,"Unable to Fetch Exchange version using Agent for device "+nameOfTheMO+" Error Msg : "+exchangeProps.get("ErrMsg"));//NO I18N
					}
				}       
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return versionNumber;
	}

	/**
	 * Switches every Exchange WMI poll to the given active state; failures are printed and
	 * swallowed.
	 */
	public static void enableExchangeMonitors(boolean enableExchange){
		try{
			DataObject exchangeWMIPolledDataDO = ConfigureExchangeMonitors.getAllExchangeWMIPolledData();
			enableApplicationMonitors(enableExchange, exchangeWMIPolledDataDO);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same as enableExchangeMonitors, but for the Active Directory WMI polls.
	 */
	public static void enableADMonitors(boolean enableAD){
		try{
			DataObject adWMIPolledDataDO = ConfigureExchangeMonitors.getAllADWMIPolledData();
			enableApplicationMonitors(enableAD, adWMIPolledDataDO);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Sets the active flag of each poll listed in the given data object. It builds one SQL query
	 * with a placeholder per WMIPolledData row, finds the matching PolledData rows, and checks
	 * each poll out by its key. Polls already in the wanted state are unlocked and left alone; the
	 * rest are changed and saved through modifyPoll.
	 */
	public static void enableApplicationMonitors(boolean enableExchange, DataObject exchangeWMIPolledDataDO) {
        PreparedStatement polledDataKeyPS = null; ResultSet polledDataKeyRS = null; List polledDataNameCriteriaOIDList = new ArrayList();
        PollAPI pollAPI =(PollAPI)NmsUtil.getAPI("PollAPI");
        try{
            String polledDataNameCriteria = ""; String sep = "";
            Iterator polledDataRows = exchangeWMIPolledDataDO.getRows("WMIPolledData");
            while(polledDataRows.hasNext()){
                Row polledDataRow = (Row)polledDataRows.next();
                String collDataName = (String)polledDataRow.get("COLLECTDATANAME");
                // One placeholder per row, joined with OR; two rows give "PolledData.OID=? OR
                // PolledData.OID=?". The list below keeps the COLLECTDATANAME values in the same
                // order so they bind to the right positions.
                polledDataNameCriteria += sep + "PolledData.OID=?";
                sep = " OR ";
                polledDataNameCriteriaOIDList.add(collDataName);
            }
            String polledDataKeyQuery = "SELECT PolledData.NAME, PolledData.AGENT, PolledData.OID FROM PolledData where "+polledDataNameCriteria;
            polledDataKeyPS =  ConnectionPool.getInstance().getPreparedStatement(polledDataKeyQuery);
            for (int i = 0; i < polledDataNameCriteriaOIDList.size(); i++) {
                // JDBC parameters are 1-based, hence i+1.
                polledDataKeyPS.setString(i+1,(String)polledDataNameCriteriaOIDList.get(i));
            }
            polledDataKeyRS = polledDataKeyPS.executeQuery();
            while(polledDataKeyRS.next()){
                // Poll key is NAME, lower-cased and trimmed AGENT, and OID joined by tabs; it must
                // match this form for checkOutIfAvailable to find the poll.
                String polledDataKey = polledDataKeyRS.getObject(1)+"\t"+(polledDataKeyRS.getObject(2) + "").toLowerCase().trim()+"\t"+polledDataKeyRS.getObject(3);
                System.out.println("Updating polledDataKey "+polledDataKey);
                PolledData exchangePolledData = pollAPI.checkOutIfAvailable(polledDataKey);
                // A poll that cannot be checked out is skipped and left unchanged.
                if(exchangePolledData == null){
                    continue ;
                }
                boolean active = exchangePolledData.getActive();
                // When the state already matches, the checked-out poll is unlocked so it is not
                // left held by this call.
                if( active == enableExchange){
                    if(exchangePolledData != null){
                        pollAPI.unlock(exchangePolledData);
                    }
                    continue ;
                }
                exchangePolledData.setActive(enableExchange);
                // The poll's state is changed before it is handed back through modifyPoll.
                pollAPI.modifyPoll(exchangePolledData ,true);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            try{
                if(polledDataKeyPS!=null){
                    polledDataKeyPS.close();
                }
                if(polledDataKeyRS!=null){
                    polledDataKeyRS.close();
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

	/**
	 * Exchange 2003 module table: keys, display names and image paths, with the same index across
	 * the three arrays.
	 */
	private static Object[] moduleDispName = new Object[] {
			new String []{"SMTP","POP3IMAP","ISMailbox","ISPublic","IS","MTA","ES","DS"},//NO I18N
			new String[]{"SMTP","POP3 & IMAP","Information Store Mailbox","Information Store Public Folder","Information Store","Message Transfer Agent","Event Service","Directory Service"},//NO I18N
			new String [] {"/webclient/devices/images/exchangeSMTP.jpg","/webclient/devices/images/exchangePop3Imap.jpg","/webclient/devices/images/exchangeIsMailbox.jpg","/webclient/devices/images/exchangeIsPublic.jpg","/webclient/devices/images/exchangeIS.jpg","/webclient/devices/images/exchangeMTA.jpg","/webclient/devices/images/exchangeES.jpg","/webclient/devices/images/exchangeDS.jpg"}//NO I18N
		};

	/**
	 * Maps each 2003 module key to its display name; the LinkedHashMap keeps the table order.
	 */
	public static Map getExchangeModulesAndDispNamesAsProps()
	{
		Map dispProps = new LinkedHashMap();
		String[] keys = (String[])(moduleDispName[0]);
		String[] values = (String[])(moduleDispName[1]);
		for(int i=0 ; i<keys.length ; i++)
		{
			dispProps.put(keys[i],values[i]);
		}
		return dispProps;
	}

	/**
	 * Longer module table with Transport and Avail added; its arrays follow the same index layout
	 * as moduleDispName.
	 */
	private static Object[] moduleAllDispName = new Object[] {
			new String []{"SMTP","POP3IMAP","ISMailbox","ISPublic","IS","Transport","Avail","MTA","ES","DS"},//NO I18N
			new String[]{"SMTP","POP3 & IMAP","Information Store Mailbox","Information Store Public Folder","Information Store","Transport","Availability Service","Message Transfer Agent","Event Service","Directory Service"},//NO I18N
			new String [] {"/webclient/devices/images/exchangeSMTP.jpg","/webclient/devices/images/exchangePop3Imap.jpg","/webclient/devices/images/exchangeIsMailbox.jpg","/webclient/devices/images/exchangeIsPublic.jpg","/webclient/devices/images/exchangeIS.jpg","/webclient/devices/images/exchangeES.jpg","/webclient/devices/images/exchangeES.jpg","/webclient/devices/images/exchangeMTA.jpg","/webclient/devices/images/exchangeES.jpg","/webclient/devices/images/exchangeDS.jpg"}//NO I18N
		};

	/**
	 * Merges the 2003, 2007 and 2010 tables in that order. A key seen again keeps its first
	 * position but takes the later value: OWA first comes in with the 2007 name "Outlook Web
	 * Acess" and ends with the 2010 name "OutLook Web Access".
	 */
	public static Map getAllExchangeModulesAndDispNamesAsProps()
	{
		Map dispProps = new LinkedHashMap();
		String[] keys = (String[])(moduleAllDispName[0]);
		String[] values = (String[])(moduleAllDispName[1]);
		for(int i=0 ; i<keys.length ; i++)
		{
			dispProps.put(keys[i],values[i]);
		}
		
		String[] keysFor2007 = (String[])(moduleDispNameFor2007[0]);
		String[] valuesFor2007 = (String[])(moduleDispNameFor2007[1]);
		for(int i=0 ; i<keysFor2007.length ; i++)
		{
			dispProps.put(keysFor2007[i],valuesFor2007[i]);
		}

		String[] keysFor2010 = (String[])(moduleDispNameFor2010[0]);
		String[] valuesFor2010 = (String[])(moduleDispNameFor2010[1]);
		for(int i=0 ; i<keysFor2010.length ; i++)
		{
			dispProps.put(keysFor2010[i],valuesFor2010[i]);
		}

		return dispProps;
	}

	/**
	 * Picks one table by version code; any code other than 2 or 3, including 1, 0 and -1, gets the
	 * 2003 table.
	 */
	public static Map getAllExchangeModulesAndDispNamesAsProps(int version)
	{
		Map dispProps = new LinkedHashMap();

		String[] keys = null;
		String[] values = null;

		if(version == EXCHANGE_2007_SUPPORT)
		{
			keys = (String[])(moduleDispNameFor2007[0]);
			values = (String[])(moduleDispNameFor2007[1]);
		}
		else if(version == EXCHANGE_2010_SUPPORT)
		{
			keys = (String[])(moduleDispNameFor2010[0]);
			values = (String[])(moduleDispNameFor2010[1]);
		}
		else
		{
			keys = (String[])(moduleDispName[0]);
			values = (String[])(moduleDispName[1]);	
		}

		for(int i=0 ; i<keys.length ; i++)
		{
			dispProps.put(keys[i],values[i]);
		}
		
		return dispProps;
	}


	/**
	 * Exchange 2010 module table, laid out like the others: keys, display names, image paths.
	 */
	private static Object[] moduleDispNameFor2010 = new Object[] {
        new String[]{"Avail","DatabaseET","DatabaseIS","ISMailbox","ISPublic","IS","OWA","POP3IMAP","Transport"},//No I18N
        new String[]{"Availability Service","Exchange DB - Edge Transport Instance ","Exchange DB - Information Store Instance","Information Store Mailbox","Information Store Public Folder","Information Store","OutLook Web Access","POP3 & IMAP","Transport"},//No I18N
        new String[]{"/webclient/devices/images/exchangeES.jpg","/webclient/devices/images/DatabaseET.png","/webclient/devices/images/DatabaseIS.png","/webclient/devices/images/exchangeIsMailbox.jpg","/webclient/devices/images/exchangeIsPublic.jpg","/webclient/devices/images/Information-Store-Monitors.png","/webclient/devices/images/OutLook-Web-Access_2.png","/webclient/devices/images/exchangePop3Imap.jpg","/webclient/devices/images/Transport.png"}//No I18N
    };
	/**
	 * Exchange 2007 module table with the same layout.
	 */
	private static Object[] moduleDispNameFor2007 = new Object[] {
			new String []{"Avail","ISMailbox","ISPublic","IS","OWA","POP3IMAP","SMTP","Transport"},//No I18N
			new String[]{"Availability Service","Information Store Mailbox","Information Store Public Folder","Information Store","Outlook Web Acess","POP3 & IMAP","SMTP","Transport"},//No I18N
			new String [] {"/webclient/devices/images/exchangeES.jpg","/webclient/devices/images/exchangeIsMailbox.jpg","/webclient/devices/images/exchangeIsPublic.jpg","/webclient/devices/images/exchangeIS.jpg","/webclient/devices/images/exchangeIS.jpg","/webclient/devices/images/exchangePop3Imap.jpg","/webclient/devices/images/exchangeSMTP.jpg","/webclient/devices/images/exchangeES.jpg"}//No I18N
		};
	

	/**
	 * Ordered key-to-name map for the 2007 modules.
	 */
	public static Map getExchange2007ModulesAndDispNamesAsProps()
	{
		Map dispProps = new LinkedHashMap();
		String[] keys = (String[])(moduleDispNameFor2007[0]);
		String[] values = (String[])(moduleDispNameFor2007[1]);
		for(int i=0 ; i<keys.length ; i++)
		{
			dispProps.put(keys[i],values[i]);
		}
		return dispProps;
	}

	public static Map getExchange2010ModulesAndDispNames()
	{
		Map dispProps = new LinkedHashMap();
		String[] keys = (String[])(moduleDispNameFor2010[0]);
		String[] values = (String[])(moduleDispNameFor2010[1]);
		for(int i=0 ; i<keys.length ; i++)
		{
			dispProps.put(keys[i],values[i]);
		}
		return dispProps;
	}

	/**
	 * Returns the shared table itself, so any change a caller makes to its arrays shows up in
	 * every later call.
	 */
	public static Object[] getExchange2010ModulesAndDispNamesAsArray()
	{
		return moduleDispNameFor2010;
	}

	/**
	 * Same pairs as getExchange2007ModulesAndDispNamesAsProps, but in a Properties object, which
	 * keeps no order.
	 */
	public static Properties getExchange2007ModulesAndDispNames()
	{
		Properties dispProps = new Properties();
		String[] keys = (String[])(moduleDispNameFor2007[0]);
		String[] values = (String[])(moduleDispNameFor2007[1]);
		for(int i=0 ; i<keys.length ; i++)
		{
			dispProps.setProperty(keys[i],values[i]);
		}
		return dispProps;
	}

	public static Object[] getExchange2007ModulesAndDispNamesAsArray()
	{
		return moduleDispNameFor2007;
	}

	public static Object[] getExchangeModulesAndDispNamesAsArray()
	{
		return moduleDispName;
	}



//Active Directory	

	
	private static Object[] ad_moduleDispName = new Object[] { 
        new String[]{"PERFCOUNTER","SYSTEM","LSASS","NTFRS","DB","NETWORK","DFSR PROCESS"}, //No I18N
        new String[]{NmsUtil.GetString("Performance Counters"),NmsUtil.GetString("System"),NmsUtil.GetString("LSASS Process"),NmsUtil.GetString("NTFRS Process"),NmsUtil.GetString("Database"),NmsUtil.GetString("Network"), NmsUtil.GetString("DFSR PROCESS")},
        new String[]{"/webclient/devices/images_ad/adDashboard.gif","/webclient/devices/images/adHdrSystemResources.gif","/webclient/devices/images/adHdrLSASS.gif","/webclient/devices/images/adHdrNTFRS.gif","/webclient/devices/images/adHdrADStore.gif","/webclient/devices/images/adHdrNetwork.gif","/webclient/devices/images/adHdrNTFRS.gif"}, //No I18N
        new String[]{"/webclient/devices/images/adPerfMonitors.gif","/webclient/devices/images/adSystemMonitors.gif","/webclient/devices/images/adLSASSMonitors.gif","/webclient/devices/images/adNTFRSMonitors.gif","/webclient/devices/images/adDBMonitors.gif","/webclient/devices/images/adNetworkMonitors.gif","/webclient/devices/images/adNTFRSMonitors.gif"} //No I18N
    };

	/**
	 * Display names are fetched again through NmsUtil.GetString on every call, in the same order
	 * as the keys of ad_moduleDispName.
	 */
	public static Properties getADModulesAndDispNamesAsProps()
	{
		Properties dispProps = new Properties();
		String[] keys = (String[])(ad_moduleDispName[0]);
		String[] values = {
		NmsUtil.GetString("Performance Counters"),
		NmsUtil.GetString("System"),
		NmsUtil.GetString("LSASS Process"),
		NmsUtil.GetString("NTFRS Process"),
		NmsUtil.GetString("Database"),
		NmsUtil.GetString("Network"),
		NmsUtil.GetString("DFSR PROCESS")	
		};
		for(int i=0 ; i<keys.length ; i++)
		{
			dispProps.setProperty(keys[i],values[i]);
		}
		return dispProps;
	}

	/**
	 * Uses the fourth array of ad_moduleDispName, the monitor images, not the third, which holds
	 * the header images.
	 */
	public static Properties getADModulesImagesAsProps()
	{
		Properties dispProps = new Properties();
		String[] keys = (String[])(ad_moduleDispName[0]);
		String[] values = (String[])(ad_moduleDispName[3]);
		for(int i=0 ; i<keys.length ; i++)
		{
			dispProps.setProperty(keys[i],values[i]);
		}
		return dispProps;
	}
	
	/**
	 * Returns one Properties per Active Directory module, in table order, each holding its
	 * monitorName and its displayName.
	 */
	public static List getADModules()	{
		List displayNamesList= new ArrayList();
		Properties dispProps = new Properties();
		String[] keys = (String[])(ad_moduleDispName[0]);
		String[] values = (String[])(ad_moduleDispName[1]);
		for(int i=0 ; i<keys.length ; i++){
			dispProps =new Properties();
			dispProps.put("monitorName",keys[i]);
			dispProps.put("displayName",values[i]);
			displayNamesList.add(dispProps);
		}
	return displayNamesList;
	}

	public static Object[] getADModulesAndDispNamesAsArray()
	{
		return ad_moduleDispName;
	}
        
        /**
         * Bundles the raw table, the key-to-name map and the version label for one version code.
         * For codes other than 1, 2 or 3 the map still holds all three keys, with null tables and
         * an empty label.
         */
        public static Map<String, Object> getExchangeModulesDetails(int exchangeVersion) {
             Object[] modulesInfo=null;
             Map modulesDispInfo=null;   
             String exchangeVersionStr = "";

             Map<String, Object> toReturn = new HashMap<String, Object>();
            try {

                    // Unlike getAllExchangeModulesAndDispNamesAsProps(int), there is no fallback
                    // here: only exact matches on 1, 2 or 3 fill the entries.
                    if( exchangeVersion == ExchangeMonitoringUtil.EXCHANGE_2003_SUPPORT ) {
                            modulesInfo = ExchangeMonitoringUtil.getExchangeModulesAndDispNamesAsArray();
                            modulesDispInfo = ExchangeMonitoringUtil.getExchangeModulesAndDispNamesAsProps();
                            exchangeVersionStr = NmsUtil.GetString("webclient.devices.exchange.2003.type");
                    } else if( exchangeVersion == ExchangeMonitoringUtil.EXCHANGE_2007_SUPPORT ) {
                            modulesInfo = ExchangeMonitoringUtil.getExchange2007ModulesAndDispNamesAsArray();
                            modulesDispInfo = ExchangeMonitoringUtil.getExchange2007ModulesAndDispNamesAsProps();
                            exchangeVersionStr =  NmsUtil.GetString("webclient.devices.exchange.2007.type");
                    } else if( exchangeVersion == ExchangeMonitoringUtil.EXCHANGE_2010_SUPPORT ) {
                            modulesInfo = ExchangeMonitoringUtil.getExchange2010ModulesAndDispNamesAsArray();
                            modulesDispInfo = ExchangeMonitoringUtil.getExchange2010ModulesAndDispNames();
                            exchangeVersionStr = NmsUtil.GetString("webclient.devices.exchange.2010.type");
                    }
                    toReturn.put("modulesInfo", modulesInfo);
                    toReturn.put("modulesDispInfo", modulesDispInfo);
                    toReturn.put("exchangeVersionStr", exchangeVersionStr);
            }catch(Exception e ) {
	    	    e.printStackTrace();
	    }return toReturn;
	}
}
