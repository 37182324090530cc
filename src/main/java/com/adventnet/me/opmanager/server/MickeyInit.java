/*
 * Startup hook run through RunProcessInterface. callMain reads its arguments, then resolves the
 * server role and batch start ID from the interfaces list and the BatchStartID table. On a fresh
 * probe start it also pulls data down from the central server and populates the probe conf files.
 * The start ID is stored in NmsUtil before any probe work runs, and isInitialized turns true only
 * after a callMain run from which no exception escaped. Private helpers load ConfFile entries from
 * XML into the database, write newly added data to every probe folder under the communication
 * directory, and register table definitions for MetaTable rows.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.CustomFieldUpdation;
import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.mfw.ConfPopulator;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectBuffer;
import com.me.opmanager.extranet.remote.communication.fw.noc.DownloadDOAtStartUp;
import com.me.opmanager.itomee.ncm.noc.NCMEEStartupDownloadListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class MickeyInit implements RunProcessInterface {

	/**
	 * Set only at the end of a callMain run in which no exception escaped, so it stays false after
	 * a failure such as a null database connection or a non-numeric start ID.
	 */
	private boolean initialized;

	@Override
	public void callMain(String arr[]) {

		try  {
			// arr must hold at least five entries, in this order: conf directory, conf URL, batch
			// start ID, fresh-start flag and PPM flag. A shorter array throws here, before any
			// role is set. Boolean.parseBoolean yields false for anything but "true" in any letter
			// case.
			String confFileDir = arr[0];
			String confUrl = arr[1];
			String batch_startID = arr[2];
			boolean isFreshStart = Boolean.parseBoolean(arr[3]);
			boolean isPPM = Boolean.parseBoolean(arr[4]);
			// Must run first, because it sets the server role that the next check reads and stores
			// the start ID in NmsUtil.
			batch_startID = setServerRoleAndStartID(batch_startID,isPPM);
			
			// server role 2 is the probe
			if(NmsUtil.getServerRole()==2 && isFreshStart) {
				CustomFieldUpdation.getInstance().populateDatadictXml("CustomFieldsForDevices");
				CustomFieldUpdation.getInstance().populateDatadictXml("CustomFieldsForInterfaces");
				DownloadDOAtStartUp.getInstance().populateDOFromCS();
				Properties startupProperties = new Properties();
				// The file is created when absent so the load below has something to read; an
				// empty file leaves centralBaseBuild at -1.
				File file = new File(FileConstants.NCM_CONF_DIR + File.separator +"startup.properties");
				if(!file.exists()){
					file.createNewFile();
				}
				Integer centralBaseBuild =-1;
				try{
				startupProperties.load(new FileInputStream(file));				

				if (!startupProperties.isEmpty()){
					// If the key is missing, String.valueOf gives "null" and parseInt throws. The
					// empty catch then leaves centralBaseBuild at -1, so only the edition checks
					// can enable the NCM download.
					String baseBuild = String.valueOf(startupProperties.get( "CENTRAL_BASE_BUILD"));
					centralBaseBuild = Integer.parseInt(baseBuild);
				}}catch(Exception e){
                                }
			  
				if(centralBaseBuild >= 125311 || (NCMEEUtil.getInstance().isEnterpriseEdition() || NCMEEUtil.getInstance().isValidOPMMSPInstallation())){			
					NCMEEStartupDownloadListener.getInstance().populateDOFromCS();
				}
				// The confFileDir argument is replaced here by the canonical
				// server.dir/conf/OpManager path before the probe conf files are populated.
				confFileDir = new File(System.getProperty("server.dir")+"/conf/OpManager").getCanonicalPath();
				ConfPopulator.populate( confFileDir, "conf-files-probe.xml", "OpManager");
			}

			initialized = true;

		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	private String setServerRoleAndStartID(String batch_startID,boolean isPPM) throws Exception{

		// The caller's value is the fallback. It survives when a probe finds no row in either
		// BatchStartID or RegionalServerInfo, or when a query fails before id is reassigned. A
		// non-numeric argument throws NumberFormatException, which reaches callMain.
		long id=Long.parseLong(batch_startID);
		boolean isProbe=false;
		ResultSet rs=null;
		Properties p = NmsUtil.loadInterfacesList();
		String serverRoleImpl = p.getProperty("serverRole","");

		// The role comes from the serverRole class name in the interfaces list: the probe
		// initializer gives role 2, the central one gives role 1, and any other value leaves the
		// role as it was.
		if(serverRoleImpl.equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe")){
			isProbe=true;
			NmsUtil.setServerRole(2);
		}else if(serverRoleImpl.equals("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral")){
			NmsUtil.setServerRole(1);
		}

		Connection conn =DBConnection.getInstance().getDatabaseConnection();

		if(conn==null){

			throw new Exception("DBConnection in MickeyInit is null");
		}
		Statement stmt =null;
		try{

			stmt =conn.createStatement();
			// An existing BatchStartID row wins over every other source; for example, a stored 500
			// becomes the ID whatever the argument was. The insert branches below therefore run
			// only while the table is empty.
			rs=stmt.executeQuery("Select STARTID from BatchStartID");

			if(rs.next()){ 	//startID already present in DB
				id=rs.getLong(1);
			}
			else if(isProbe){
				/*startID does not exist in DB
				 *intialize probe
				 *get probeID from regionalServerInfo table in DB
				 *set probeID as startID
				 */
				rs=stmt.executeQuery("Select STARTID from RegionalServerInfo");
				// A probe with no RegionalServerInfo row keeps the argument value, and that value
				// is what gets inserted.
				id=rs.next() ? rs.getLong(1) : id;
				stmt.executeUpdate("Insert into BatchStartID values ("+id+")");
			}
			else
			{
				/*startID does not exist in DB
				 *intialize central
				 *make startID=0
				 */
				id=0;
				stmt.executeUpdate("Insert into BatchStartID values (0)");
			}
			// Reached only when the queries succeed. An SQL exception skips both calls and is
			// printed, and the method still returns id.
			NmsUtil.setBatch_StartID(id);
			NmsUtil.setNetflowID(); //initializes netflow id
		}
		catch(Exception e){
			e.printStackTrace();
		}finally{
			// The finally block releases the result set, statement and connection even after a
			// failed query; a failure while closing propagates to callMain.
			if( rs != null ){
				rs.close();
			}
			if( stmt != null ){
				stmt.close();
			}
			if(conn!=null){
				conn.close();
			}
		}
		return String.valueOf(id);

	}
	/**
	 * 
	 * @return list of dataobject tablename to be transferred 
	 */

	private List loadConfFileDOTransfer() {

		// Reads FileConstants.CONF_DIR/download-do.conf as one table name per trimmed line,
		// skipping blank lines and lines starting with #. A missing file gives an empty list, and
		// a read error returns the names collected so far.
		List<String>tableNames= new ArrayList<>();
		String fileLoc = FileConstants.CONF_DIR + "download-do.conf";

		File file = new File(fileLoc);
		if(!file.exists()){
			return tableNames;
		}
		try{
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line;
			while((line = br.readLine()) != null){
				line = line.trim();
				if(line.trim().equals("") || line.startsWith("#")){
					continue;
				}
				tableNames.add(line);
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return tableNames;

	}


	/**
	 * Reads fileName as an XML list of ConfFile rows. For each URL not yet in the ConfFile table,
	 * it converts that URL's own XML into a DataObject and stores it together with its ConfFile
	 * row. Each file is handled in its own try, so one bad file does not stop the rest.
	 */
	private void populateConfigurations(String fileName,boolean isPPM){

		try {
			DataObject newConfDO = Xml2DoConverter.transform(fileName);
			SelectQuery sq = new SelectQueryImpl(new Table("ConfFile"));
			sq.addSelectColumn(new Column("ConfFile", "*"));

			// The ConfFile table is read once, before the loop, and isAlreadyPopulated compares
			// only against this snapshot.
			DataObject oldConfDO = DataAccess.get(sq);
			Iterator newConfFiles = newConfDO.getRows("ConfFile");
			while(newConfFiles.hasNext()){
				Row newConfFileRow = (Row)newConfFiles.next();
				String newConfFileName = (String)newConfFileRow.get("URL");

				if(isAlreadyPopulated(newConfFileName, oldConfDO)){
					continue;
				}
				try{
					DataObject dO = Xml2DoConverter.transform(newConfFileName);
					// UVHValues rows are removed before the add. The ConfFile row is added so the
					// file counts as populated on later runs.
					dO.deleteRows("UVHValues",(Criteria)null);
					dO.addRow(newConfFileRow);
					DataObject doToSend = new WritableDataObject();
					doToSend=DataAccess.add(dO);
					// server role 1 is the central server
					if(NmsUtil.getServerRole() == 1 && isPPM){					
						// On the central server with isPPM, the added data is sent on only when
						// every table in it other than ConfFile is listed in download-do.conf. For
						// example, data in tables A and B goes out when the file lists A, B and C,
						// but not when it lists only A. The ConfFile row is deleted from doToSend
						// first.
						List loadFromConf = loadConfFileDOTransfer();
						List loadFromDO =doToSend.getTableNames(); 
						loadFromDO.remove("ConfFile");
						if(loadFromConf.containsAll(loadFromDO))
						{
							doToSend.deleteRow(doToSend.getRow("ConfFile"));
							sendDataToAllProbes(doToSend); 
						}
					}

				}
				catch(Exception exe){
					exe.printStackTrace();
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/*
	 * since data has to be added to all probes
	 * write the DO into every probe folder under the communication directory
	 */
	private void sendDataToAllProbes(DataObject mickeyDo) {

		try{

			// The persistence DataObject is wrapped in the communication framework's DataObject
			// and tagged Operation=add; the same wrapper is written to each probe folder.
			com.me.opmanager.extranet.remote.communication.fw.DataObject nmsDo=new com.me.opmanager.extranet.remote.communication.fw.DataObject();
			nmsDo.setObjectData(mickeyDo);
			Properties p=new Properties();
			p.setProperty("Operation", "add");
			nmsDo.setUserProperties(p);

			File commFile=new File(FileConstants.STATE_DIR + "communication"); 

			// Without a communication directory there are no probe folders, so nothing is sent.
			if(!commFile.exists()){
				return; 
			}
			File probeFolders[]=commFile.listFiles();
			String dirName="";
			for(File tempFile: probeFolders){
				if(tempFile.isDirectory()){
					try{
						dirName=FileConstants.STATE_DIR + "communication" + File.separator + tempFile.getName();

						// Each subdirectory is treated as one probe folder. A failure writing to
						// one folder is printed and the loop moves on to the next.
						DataObjectBuffer objHighPriority=new DataObjectBuffer(dirName,25);
						nmsDo.setNotificationType(318);
						objHighPriority.add(nmsDo);
						objHighPriority.close();

					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}

	}

	private boolean isAlreadyPopulated(String newConfFileName, DataObject oldConfDO){

		try{
			// Linear scan comparing the URL column with equals; returns false when no row matches
			// or the scan throws.
			Iterator oldConfFiles = oldConfDO.getRows("ConfFile");
			while(oldConfFiles.hasNext()){
				Row oldConfFileRow = (Row)oldConfFiles.next();
				String oldConfFileName = (String)oldConfFileRow.get("URL");
				if(oldConfFileName.equals(newConfFileName)){
					return true;
				}
			}
			return false;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void shutDown() {
	}
	private void handleForDynamicTables(){
		try
		{


			// Loads every MetaTable row except those whose LOOKUPTABLENAME is Event or STATSDATA.
			// For each row it registers table definitions copied from a reference table, under
			// names built from ARCHIVETABLENAME.
			Criteria crit = new Criteria(
					new Column("MetaTable","LOOKUPTABLENAME"), 
					new String[]{"Event","STATSDATA"},QueryConstants.NOT_IN);
			DataObject ifDO = DataAccess.get("MetaTable",crit);
			Iterator iter = ifDO.getRows("MetaTable");
			while (iter.hasNext())
			{
				Row metaROW = (Row) iter.next();
				String lookUpTableName = (String) metaROW.get("LOOKUPTABLENAME");
				// The original value of ARCHIVETABLENAME is read, not any pending change to it.
				String suffix = (String) metaROW.getOriginalValue("ARCHIVETABLENAME");
				try {
					// Names by case, with suffix "X": a suffix that already starts with the lookup
					// name is used as it is. IfHourly copies IFRAW as IFHOURLYSUM_X and
					// IFHOURLYRATE as IFHOURLYRATE_X. IfHCHourly works the same way from IFHCRAW.
					// Another If table such as IfFoo gives IFFOO_X, and any other name, say Foo,
					// gives FooX. A null suffix throws, and only that row is skipped.
					if(suffix.startsWith(lookUpTableName)){
						updateTableDefinition(lookUpTableName,suffix); 
					}else if(lookUpTableName.equals("IfHourly") || lookUpTableName.equals("IfDaily")){
						lookUpTableName = lookUpTableName.toUpperCase();
						updateTableDefinition("IFRAW",lookUpTableName+"SUM_"+ suffix);
						lookUpTableName = lookUpTableName+"RATE";
						updateTableDefinition(lookUpTableName,lookUpTableName+"_"+suffix);


					}
					else if(lookUpTableName.equals("IfHCHourly") || lookUpTableName.equals("IfHCDaily")){
						lookUpTableName = lookUpTableName.toUpperCase();
						updateTableDefinition("IFHCRAW",lookUpTableName+"SUM_"+ suffix);
						lookUpTableName = lookUpTableName+"RATE";
						updateTableDefinition(lookUpTableName,lookUpTableName+"_"+suffix);
					}
					else if(lookUpTableName.startsWith("If")){
						lookUpTableName = lookUpTableName.toUpperCase();
						updateTableDefinition(lookUpTableName,lookUpTableName+"_"+suffix);
					}else{
						updateTableDefinition(lookUpTableName,lookUpTableName+suffix);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}catch (DataAccessException ex) {
			ex.printStackTrace();
		}
	}
	private void updateTableDefinition(String referenceTable,String actualTable){
		try{
			TableDefinition tabDef;
			// Copies the reference table's definition under the new name and registers it in the
			// OpManager module metadata; failures are printed and swallowed.
			tabDef = DynamicTableHandler.getInstance().copyTableDefinition(referenceTable, actualTable);
			MetaDataUtil.addTableDefinition("OpManager", tabDef);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
