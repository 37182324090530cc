/*
 * Stores trap definitions from MIB files in the MIBDETAILS table and resolves incoming traps
 * against loaded MIB modules. A single shared instance is built by getInstance, whose init
 * prepares the statements that getRow, addRow, deleteRow and getTrapNameFromMib reuse while
 * holding the instance lock; getMibNames opens its own statement instead. getTrapDetails looks a
 * trap up in the server's MIB operations and, if it is missing there, loads every file in the mibs
 * directory to find it. When that fallback finds the trap's file, addNewMib records the file in
 * the conf list and reloads the MIBs. For found traps it then writes a variable-binding message
 * and a cleaned description back onto the parser.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.TrapParser;
import com.adventnet.nms.extranet.utils.server.SAXErrorHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.mibs.MibTrap;
import com.adventnet.snmp.mibs.NotificationType;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MibToDBUtil 
{
	/**
	 * Read once when the instance is created; init and getMibNames choose their SQL text from it,
	 * with branches for MYSQL, POSTGRESQL and MSSQL only.
	 */
	String dbType = PureServerUtils.getDatabaseName();
	
	private PreparedStatement psIns = null;
	private PreparedStatement psGet = null;
	private PreparedStatement psDel = null;
	private PreparedStatement psGetTrap = null;
	private PreparedStatement psGetTrapName = null; 
	/**
	 * Set only when init throws, so the next getInstance call discards this instance and prepares
	 * every statement again.
	 */
	private boolean initFailed = false;
	
	private static MibToDBUtil mibToDBObj = null;
	
	//Allowing only one object instance to exist
	private MibToDBUtil()
	{
		
	}
	
	/**
	 * Lazily creates the single shared instance and prepares its statements, preparing them again
	 * on a later call if that failed. The prepared statements are shared by all callers, and the
	 * methods using them are synchronized on the instance.
	 */
	public static synchronized MibToDBUtil getInstance()
	{
		// A failed instance is replaced rather than repaired, because init never resets the flag.
		if(mibToDBObj == null || mibToDBObj.initFailed)
		{
			mibToDBObj = new MibToDBUtil();
			mibToDBObj.init();
		}
		return mibToDBObj;
	}
		
	private void init()
	{
		try 
		{
			// The insert binds by position, so addRow's eight parameters must follow the table's
			// column order: file name, module, enterprise, version, trap name, OID, type,
			// description.
			psIns = ConnectionPool.getInstance().getConnection().prepareStatement("INSERT INTO MIBDETAILS VALUES(?,?,?,?,?,?,?,?)");
			psDel = ConnectionPool.getInstance().getConnection().prepareStatement("DELETE FROM MIBDETAILS WHERE(MIBMODNAME=? AND TRAPNAME=?)");
			psGet = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT ENTSTR,MIBMODNAME,TRAPNAME,TRAPVERSION,TRAPOID,TRAPTYPE,TRAPDESC FROM MIBDETAILS WHERE (MIBFILENAME=?) ORDER BY ENTSTR,MIBMODNAME,TRAPNAME");
			psGetTrap = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT ENTSTR,MIBMODNAME,TRAPNAME,TRAPVERSION,TRAPOID,TRAPTYPE,TRAPDESC FROM MIBDETAILS WHERE MIBMODNAME=? AND TRAPNAME=?");
			// Rows are matched on a "module_trap" key, e.g. module IF-MIB and trap linkDown give
			// IF-MIB_linkDown, the same shape getMibNames returns in its first vector.
			if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL"))
			{
				psGetTrapName = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT TRAPNAME FROM MIBDETAILS WHERE CONCAT(CONCAT(MIBMODNAME,'_'),TRAPNAME)=?");
			}
			else if(dbType.equals("MSSQL"))
			{
				// MSSQL uses + for string concatenation, so the same key is built with different
				// syntax.
				psGetTrapName = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT TRAPNAME FROM MIBDETAILS WHERE (MIBMODNAME + '_' + TRAPNAME)=?");
				
			}
		}
		catch(Exception e)
		{
			// The failure is only logged here; callers learn of it through getInstance retrying on
			// its next call.
			e.printStackTrace();
			initFailed = true;
		}
	}

	/* Returns the rows for the given Mib file name.
		The result holds "VERSION" ("V1" or "V2"), "ENTERPRISE" (V1 only)
		and "DATAVECTOR" (a vector of row properties); it is empty if no rows are found. */
	public synchronized Hashtable getRow(String mibFileName)
	{
		Vector rowsVec = new Vector();
		Hashtable resultMap = new Hashtable();
		Properties p 		= null;
		Boolean v1 			= null;
		String enterprise	= null;
		boolean isRowsFound = false;
		ResultSet rs		= null;
		OpManagerLogger.printLog(4, "DEBUG :: MibToDB :: getRow :: MibFileName to be fetched :: "+mibFileName);
		try
		{
			psGet.setString(1,mibFileName);
			rs = psGet.executeQuery();
			while(rs.next())
			{
				isRowsFound = true;
				p = new Properties();
				OpManagerLogger.printLog(4, "DEBUG :: MibToDB :: getRow :: Version "+(v1==null));
				// The version is decided by the first row in ENTSTR, module, trap order; later
				// rows are assumed to share it and are not checked.
				if(v1 == null)
				{
					if(rs.getString("TRAPVERSION").equals("V1"))
					{
						OpManagerLogger.printLog(4, "DEBUG :: MibToDB :: getRow :: Trap Version - V1");
						v1 		 = Boolean.TRUE;
					}
					else
					{
						OpManagerLogger.printLog(4, "DEBUG :: MibToDB :: getRow :: Trap Version - V2");
						v1 = Boolean.FALSE;
					}
				}
				OpManagerLogger.printLog(4, "DEBUG :: MibToDB :: getRow :: Enterprise - "+enterprise);
				// For V1 files only the first row's enterprise is kept, e.g. rows with enterprises
				// A then B give ENTERPRISE=A.
				if(v1 && enterprise == null)
				{
					enterprise = rs.getString("ENTSTR");
				}
				OpManagerLogger.printLog(4, "DEBUG :: MibToDB :: getRow :: MIBMODNAME "+rs.getString("MIBMODNAME"));
				OpManagerLogger.printLog(4, "DEBUG :: MibToDB :: getRow :: TRAPNAME "+rs.getString("TRAPNAME"));
				OpManagerLogger.printLog(4, "DEBUG :: MibToDB :: getRow :: TRAPTYPE "+rs.getString("TRAPTYPE"));
				p.put("MIBMODNAME",rs.getString("MIBMODNAME"));
				p.put("TRAPNAME",rs.getString("TRAPNAME"));
				p.put("TRAPOID",rs.getString("TRAPOID"));
				p.put("TRAPTYPE",rs.getString("TRAPTYPE"));
				p.put("TRAPDESC",rs.getString("TRAPDESC"));
				rowsVec.add(p);
			}
			rs.close();
			// With no rows the map stays empty, so callers cannot read VERSION or DATAVECTOR
			// without checking first.
			if(isRowsFound)
			{
				resultMap.put("VERSION",v1.booleanValue()?"V1":"V2");
				OpManagerLogger.printLog(4, "DEBUG :: MibToDB :: getRow :: "+resultMap.get("VERSION"));
				if(v1)
				{
					resultMap.put("ENTERPRISE",enterprise);
				}
				resultMap.put("DATAVECTOR",rowsVec);
			}
		}catch(SQLException sqe)
		{
			sqe.printStackTrace();	
		}
		finally
		{
			try 
			{
				if(rs != null){
					rs.close();
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		return resultMap;
	}
	
	public synchronized Properties getRow(String mibname, String trapName)
	{
		// Returns empty properties when nothing matches, or only errMsg after an exception, so
		// callers can tell the two cases apart by that key.
		Properties prop = new Properties();
		ResultSet rs 	= null;
		try
		{
			psGetTrap.setString(1,mibname);
			psGetTrap.setString(2,trapName);
			rs = psGetTrap.executeQuery();
			// Only the first matching row is read even if several share the module and trap name.
			if(rs.next())
			{
				prop.setProperty("ENTSTR",rs.getString("ENTSTR"));
				prop.setProperty("TRAPVERSION",rs.getString("TRAPVERSION"));
				prop.setProperty("TRAPOID",rs.getString("TRAPOID"));
				prop.setProperty("TRAPTYPE",rs.getString("TRAPTYPE"));
				prop.setProperty("MIBMODNAME",mibname);
				prop.setProperty("TRAPNAME",trapName);
				prop.setProperty("TRAPDESC",rs.getString("TRAPDESC"));
				rs.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			prop.setProperty("errMsg", NmsUtil.GetString(e.getMessage()));
		}
		finally
		{
			try 
			{
				if(rs != null){
					rs.close();
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		return prop;
	}
	
	//For adding a row
	public synchronized boolean addRow(Properties p)
	{
		try
		{
			psIns.setString(1,p.getProperty("MIBFILENAME"));
			psIns.setString(2,p.getProperty("MIBMODNAME"));
			psIns.setString(3,p.getProperty("ENTSTR"));
			psIns.setString(4,p.getProperty("TRAPVERSION"));
			psIns.setString(5,p.getProperty("TRAPNAME"));
			psIns.setString(6,p.getProperty("TRAPOID"));
			psIns.setString(7,p.getProperty("TRAPTYPE"));
			psIns.setString(8,p.getProperty("TRAPDESC"));
			psIns.executeUpdate();
			return true;
		}catch(SQLException sqe)
		{
			sqe.printStackTrace();
		}	
		return false;
	}
	
	//For deleting a row
	
	public synchronized boolean deleteRow(Properties p)
	{
		try
		{
			psDel.setString(1,p.getProperty("MIBMODNAME"));
			psDel.setString(2,p.getProperty("TRAPNAME"));
			psDel.executeUpdate();
			return true;
		}catch(SQLException sqe)
		{
			sqe.printStackTrace();
		}	
		return false;
	}
	
	
	/**
	 * Returns two parallel vectors: element i of the first is the "module_trap" key and element i
	 * of the second is its bare trap name. It is not synchronized because it creates, and closes
	 * in finally, a statement of its own instead of using the shared ones.
	 */
	public Vector getMibNames()
	{
		Vector resultVec 		= null;
		Vector actualTrapNames 	= null;
		Vector trapNames		= null;
		Statement s			= null;
		ResultSet rs 		= null;
		try 
		{
			resultVec 		= new Vector();
			actualTrapNames	= new Vector();
			trapNames		= new Vector();
			s	= ConnectionPool.getInstance().getConnection().createStatement();
			if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL"))
			{
			   rs	=	s.executeQuery("SELECT CONCAT(MIBMODNAME,'_',TRAPNAME),TRAPNAME FROM MIBDETAILS");

			}
			else if(dbType.equals("MSSQL"))
			{
				rs = s.executeQuery("SELECT (MIBMODNAME + '_' + TRAPNAME),TRAPNAME FROM MIBDETAILS");
			}
			// If the query fails the result vector stays empty, so callers must not assume both
			// vectors are present.
			while(rs.next()){ 
				actualTrapNames.addElement(rs.getString(1));
				trapNames.addElement(rs.getString(2));
			}
			resultVec.addElement(actualTrapNames);
			resultVec.addElement(trapNames);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(rs != null)
				{
					rs.close();
				}
				if(s != null)
				{
					s.close();
				}
				
			}
			catch(SQLException e)
			{
				
			}
		}
		return resultVec;
	}
	
	/**
	 * Maps a "module_trap" key back to the bare trap name, returning null when no row matches or
	 * the query fails.
	 */
	public synchronized String getTrapNameFromMib(String trapParserName)
	{
		ResultSet rs = null;
		String trapNameInMib = null;
		OpManagerLogger.printLog(4, "DEBUG :: MibToDB :: getTrapNameFromMib ::  Trying to fetch trap Name "+trapParserName);
		try
		{
			psGetTrapName.setString(1,trapParserName);
			rs = psGetTrapName.executeQuery();
			if(rs.next())
			{
				trapNameInMib = rs.getString(1);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try 
			{
				if(rs != null){
					rs.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		OpManagerLogger.printLog(4, "DEBUG :: MibToDB :: getTrapNameFromMib :: Fetched actual name - "+trapNameInMib);
		return trapNameInMib;
	}
	
/**
 * Sends the query event with the given properties to the module listener.
 */
	 private void sendAddDeleteDataToAll(String qry, int moduleID, String operation, Properties p)
	  {
			// Builds a QueryEvent root carrying the probe ID, the operation and a single Element
			// child whose Query attribute holds the statement text.
			Document doc= XmlParseUtil.createNewDocument();
	        Element root= doc.createElement("QueryEvent");
	        root.setAttribute("probeID",NmsUtil.getBatch_StartID()+""); 
	        // The region ID is added only when the server role is 2.
	        if(NmsUtil.getServerRole() == 2){
	        String region = NOCServerCommAPI.getInstance().getRegionID();
	        root.setAttribute("regionID",region);
	        }
	        
	        root.setAttribute("Operation",operation);

	        doc.appendChild(root);

	        Element request= doc.createElement("Element");
	        request.setAttribute("Query",qry);
	        root.appendChild(request);

	      // The properties ride along as user properties of the data object, not inside the XML.
	      DataObject sendDo = DataObjectUtil.getDataObject(root);
		  sendDo.setUserProperties(p);
	
		  try
		  {
			  GetModuleListener.getInstance().sendData(operation, sendDo, moduleID, null);
		  }
		  catch (Exception e)
		  {
			
			  // Send failures are logged and swallowed, so the caller gets no error back.
			  OpManagerLogger.DISTERR.fail("Unable to notify dynamic table creation event to CENTRAL SERVER : "+e.getMessage(),e);

		  }
	  }
	  
	  /**
	   * Maps each module name defined in a mibs-directory file to that file's name, keeping
	   * discovery order; a module found in two files ends up mapped to the later one.
	   */
	  private Map getModuleVsFileNameMap()
	  {
		  try
		  {
		  		Map moduleNameVsFileName = new LinkedHashMap();
		  		
		  		File dirName = new File(NmsUtil.AIM_ROOT +File.separator+"mibs");
				String[] listFiles = dirName.list();
				MibOperations mibOps = new MibOperations();
				// If the directory cannot be listed, list returns null and the outer catch makes
				// the method return null.
				for(int cnt = 0; cnt < listFiles.length; cnt++)
				{
					try
					{
						if(listFiles[cnt].endsWith(".mib") || listFiles[cnt].endsWith(".txt") || listFiles[cnt].endsWith("MIB"))
						{
							// The path is wrapped in quotes before being passed to the MIB API.
							String[] moduleNames = mibOps.getModuleNameDefinitions("\""+dirName.getAbsolutePath()+File.separator+listFiles[cnt]+"\"");
							for(int mod = 0; mod < moduleNames.length; mod++)
							{
								moduleNameVsFileName.put(moduleNames[mod],listFiles[cnt]);
							}
						}
					}
					catch(Exception exp)
					{
						exp.printStackTrace();
					}
				}
				return moduleNameVsFileName;
		  }
		  catch(Exception e)
		  {
			e.printStackTrace();
		  }
		  return null;
	  }
	  
	  /**
	   * Builds a fresh MibOperations on every call with all matching files loaded, separate from
	   * the server's shared one, so each fallback lookup reparses the whole directory.
	   */
	  private MibOperations loadAllMibs()
	  {
		  MibOperations mibOps = new MibOperations();
		  try
		  {
		  		File dirName = new File(NmsUtil.AIM_ROOT +File.separator+"mibs");
					String[] listFiles = dirName.list();
					for(int cnt = 0; cnt < listFiles.length; cnt++)
					{
						try
						{
							if(listFiles[cnt].endsWith(".mib") || listFiles[cnt].endsWith(".txt") || listFiles[cnt].endsWith("MIB"))
							{
								mibOps.loadMibModules("\""+dirName.getAbsolutePath()+File.separator+listFiles[cnt]+"\"");
							}
						}
					catch(Exception exp)
					{
						exp.printStackTrace();
					}
			    }
		  }
		  catch(Exception e)
		  {
			e.printStackTrace();
		  }
		  return mibOps;
	  }
	  
	  /**
	   * Returns trapDescription and variables when the trap is known, or empty properties when it
	   * cannot be found. The parser's message and description are set only when variables exist.
	   */
	  public Properties getTrapDetails(TrapParser parser, String trapNames)
	  {
			Properties prop = new Properties();
			try
			{
				MibOperations mibOps = PureServerUtils.getSnmpTarget().getMibOperations();			
				int trapType = parser.getType();
				Vector variables = null;
				String mibFileName = null;
				String trapName = null;
				String description = null;
				if(trapType == 0) //V1 trap
				{
					String enterprise = parser.getEnterprise().trim();
					// The wildcard enterprise is replaced by a fixed OID so that the lookup has a
					// concrete enterprise to match.
					if(parser.getEnterprise().trim().equals("*"))
					{
						enterprise = ".1.3.6.1.2.1.11";
					}
					MibTrap v1trap = mibOps.getMibTrap(new SnmpOID(enterprise),parser.getGT(),parser.getST());
					if(v1trap == null) //Not Loaded
					{
						// The fallback only records which file holds the trap; the trap itself is
						// still read from the temporary operations below.
						MibOperations temp_mibOps = loadAllMibs();
						v1trap = temp_mibOps.getMibTrap(new SnmpOID(enterprise),parser.getGT(),parser.getST());
						if(v1trap != null)
						{
							mibFileName = (String)getModuleVsFileNameMap().get(v1trap.getModuleName());
						}
						else
						{
							return prop;
						}
					}
					
					trapName = v1trap.getName();
					prop.put("trapDescription",v1trap.getDescription());
					description = v1trap.getDescription();
					variables = v1trap.getVariables();		
				}
				else	 //V2 trap
				{
					NotificationType v2ctrap = mibOps.getNotificationType(new SnmpOID(parser.getTrapOID()));
					
					// A notification whose numbered OID differs from the trap's OID counts as not
					// loaded, so the fallback runs.
					if(v2ctrap == null || !parser.getTrapOID().equals(v2ctrap.getNumberedOIDString()))
					{
						MibOperations temp_mibOps = loadAllMibs();
						MibNode node = temp_mibOps.getMibNode(parser.getTrapOID());
						
						// In this branch variables stays null, so after addNewMib the method
						// returns without setting a message on the parser.
						mibFileName = (String)getModuleVsFileNameMap().get(node.getModuleName());
					}
					else
					{
						variables = v2ctrap.getObjects();
						description = v2ctrap.getDescription().replace('\'',' ');
						prop.put("trapDescription",description);
						trapName = v2ctrap.getName();
					}
				}
				// mibFileName is set only by the fallback lookups, so addNewMib runs only for
				// traps that the shared operations did not know.
				if(mibFileName != null) //Check if not found in existing mibs.
				{
					addNewMib(mibFileName);
				}
				if(variables == null)
				{
					return prop;
				}
				prop.put("variables",variables);			
				
				StringBuffer message = new StringBuffer(NmsUtil.GetString("webclient.admin.traps.trapreceived"));
				for(int cnt = 0; cnt < variables.size(); cnt++)
				{
					if(cnt == 0)
					{
						message.append(NmsUtil.GetString("webclient.admin.traps.trapdetails")+", \n ");
					}
					// V1 bindings are numbered from $0 and V2 bindings from $2, e.g. three V2
					// variables give $2, $3 and $4.
					message.append(variables.elementAt(cnt)+"=$"+(trapType == 0?cnt:(cnt+2))+"\n");
				}
				
				parser.setMessage(message.toString());
				// Double whitespace, newlines, carriage returns, tabs and double quotes each
				// become one space, e.g. "a\tb" becomes "a b".
				description = description.replaceAll("\\s\\s|\\n|\\r|\\t|\"", " ");
				parser.setDescription(description);
			}
			catch(Exception exp)
			{
				exp.printStackTrace();
			}
			return prop;
	  }
	  
	  /**
	   * Adds a MIB element for the file to mibsToBeLoaded.conf and reloads the MIBs, doing neither
	   * if an element with that file name already exists.
	   */
	  public void addNewMib(String mibname)
		{
			try
			{
				String fileStr = PureUtils.rootDir + File.separator+"conf" +File.separator+"mibsToBeLoaded.conf";
				File f = new File(fileStr); //the file mibsToBeLoaded.conf
				DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder();
				builder.setErrorHandler(new SAXErrorHandler());
				Document doc = builder.parse(f);
				Element root = doc.getDocumentElement();
				root.normalize();				
				NodeList dList = root.getChildNodes();
				int rootLength = dList.getLength();     
				int count = 0;
				for(int i=0; i<rootLength; i++) 
				{
                Node e  = dList.item(i);   
                    if(e.getNodeType() == Node.ELEMENT_NODE)
					{
						String fileName = ((Element)e).getAttribute("fileName");
						// Entries are stored relative to the root as "mibs/<name>", so the
						// comparison adds the same prefix.
						if(fileName.equals("mibs/"+mibname.trim()))
						{
							count++;
						}
					}
				}
				if(count == 0)
				{
					Element newchild = doc.createElement("MIB");
					newchild.setAttribute("fileName","mibs/"+mibname);
					root.appendChild(newchild);
					// The root is swapped for a deep copy that already holds the new child, and
					// the document is then written back over the same file.
					Node newNode = root.cloneNode(true);
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					Transformer transformer               = transformerFactory.newTransformer();
					doc.removeChild(root);
					doc.appendChild(newNode);
					DOMSource source = new DOMSource(doc);
					OutputStream outStream = new FileOutputStream(fileStr);
					StreamResult result = new StreamResult(outStream);    
					transformer.transform(source, result);
					outStream.flush();
					outStream.close();
					// The reload runs only after the file is written, so the newly listed MIB is
					// picked up.
					PureServerUtils.loadMibs();
				}
			} 
			catch(Exception e)
			{ 
				e.printStackTrace();
			}
			
		}
	 
}
