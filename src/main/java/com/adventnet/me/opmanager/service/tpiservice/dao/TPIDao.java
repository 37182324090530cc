/*
 * Reads and writes the database records behind third-party integrations through DataAccess select,
 * add, update and delete queries. A service is a TPISettings row with a generated ID that is
 * looked up by PRODUCTNAME, and its properties are TPIProps rows linked by TPIID, which every
 * settings read loads as well. Adding or updating a service writes the settings row first and then
 * replaces its properties by deleting and re-inserting them. Other methods keep layer-2 device
 * mappings, relationship types and synced relationships, OAuth mappings and credentials, and a
 * serialized backup of queued tasks. Most methods print failures and return an empty, null or
 * default result, while the service writes rethrow them as TPIException.
 */
package com.adventnet.me.opmanager.service.tpiservice.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.oauth.TPIOAuthDetails;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.TPIMETrackUtil;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIQueueConstants;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIRequestQueueTask;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no per-call state: apart from the two loggers and the shared instance, every method works
 * directly against the database.
 */
public class TPIDao {
	/**
	 * TPILOGOUT takes progress messages and TPILOGERR takes failures; both are public so other
	 * classes can log to the same places.
	 */
	public static final Logger TPILOGOUT = Logger.getLogger("com.adventnet.opmanager.tpilogout");
	public static final Logger TPILOGERR = Logger.getLogger("com.adventnet.opmanager.tpilogerr");

	/**
	 * Created lazily by getInstance; rowToTPISettings also reaches its property loading through
	 * this instance.
	 */
	private static TPIDao handle = null;
	
	/**
	 * Returns the shared instance, creating it when none exists yet.
	 */
	public static TPIDao getInstance() {
		if(handle == null) {
			synchronized(TPIDao.class){
				handle = new TPIDao();
			}
		}
		return handle;
	}
	
	/**
	 * Reads every TPISettings row and converts each one with rowToTPISettings, which runs one more
	 * query for that row's properties, so N services cost N+1 queries. If any step fails, the rows
	 * collected so far are returned, so the result is never null.
	 */
	public List<TPISettings> getAllTPISerivces() {
		TPISettings tpiSettings = null;
		List<TPISettings> tpiSettingsList = new ArrayList<TPISettings>();
		try {
	    	SelectQuery sq = new SelectQueryImpl(new Table("TPISettings"));
	    	sq.addSelectColumn(new Column("TPISettings", "*"));
	    	DataObject obj = DataAccess.get(sq);
	    	Iterator rows = obj.getRows("TPISettings");
	        for (; rows.hasNext();) {
	    		Row row = (Row) rows.next();
	    		tpiSettings = rowToTPISettings(row);
	    		tpiSettingsList.add(tpiSettings);
	    	}
	    	TPILOGOUT.log(Level.INFO, "TPI :: RETRIEVEING VALUES FOR ALL CONFIGURED TPI SERVICES "); 
		} catch (Exception ex) {
			TPILOGERR.log(Level.INFO, "TPI :: ERROR WHILE GETTING TPI SERVICES"+ ex);
			ex.printStackTrace();
		}
		return tpiSettingsList;
	}
	
	/**
	 * Returns null when no row matches, when the row has no ID, or on any failure, and
	 * addTPIService uses that null to decide whether to insert. getRow yields a single row even if
	 * several share the name.
	 */
	public TPISettings getTPISerivce(String productName) {
		TPISettings tpiSettings = null;
		try {
	    	SelectQuery sq = new SelectQueryImpl(new Table("TPISettings"));
	    	sq.addSelectColumn(new Column("TPISettings", "*"));
	    	sq.setCriteria(new Criteria(new Column("TPISettings", "PRODUCTNAME"), productName, QueryConstants.EQUAL));
	    	DataObject obj = DataAccess.get(sq);
			Row row = obj.getRow("TPISettings");
			// A row without an ID is not counted as a stored service.
			if (row != null && row.get("ID") != null) {
				tpiSettings = rowToTPISettings(row);
			}
			TPILOGOUT.log(Level.INFO, "TPI :: RETRIEVED VALUES FOR TPI SERVICE "+ productName); 
		} catch (Exception e) {
			TPILOGERR.log(Level.WARNING, "TPI :: ERROR WHILE GETTING TPI SERVICE "+ productName +" "+ e);
			e.printStackTrace();
		}
		return tpiSettings;
	}
	
	/**
	 * Collects every property row whose TPIID matches, with no ordering applied; the list is empty
	 * when none match or when the query fails.
	 */
	public List<TPIProps> getAllTPIProps(Long tpi_id) {
		List<TPIProps> tpiPropsList = new ArrayList<TPIProps>();
		try {
	    	SelectQuery sq = new SelectQueryImpl(new Table("TPIProps"));
	    	sq.addSelectColumn(new Column("TPIProps", "*"));
	    	sq.setCriteria(new Criteria(new Column("TPIProps", "TPIID"), tpi_id, QueryConstants.EQUAL));
	    	DataObject obj = DataAccess.get(sq);
	    	Iterator<Row> rows = obj.getRows("TPIProps");
	        for (; rows.hasNext();) {
	    		Row row = rows.next();
	    		TPIProps tpiProps = rowToProps(row);
	    		tpiPropsList.add(tpiProps);
	    	}
	        TPILOGOUT.log(Level.INFO, "TPI :: RECEIVED ALL VALUES FROM TPI PROPS SUCCESFULLY");
		} catch (Exception ex) {
			TPILOGERR.log(Level.WARNING, "TPI :: ERROR WHILE GETTING ALL THE TPI PROPS"+ ex);
			ex.printStackTrace();
		}
		return tpiPropsList;
	}
	
	/**
	 * The query is filtered by propName and by the service with this productName. If several rows
	 * match, the last one wins. Returns null if nothing matches.
	 */
	public TPIProps getTPIPropValue(String productName, String propName) throws TPIException {
		TPIProps tpiProp = null;
		try {
	    	SelectQuery sq = new SelectQueryImpl(new Table("TPIProps"));
	    	sq.addSelectColumn(new Column("TPIProps", "*"));
	    	// The inner join to TPISettings lets the criteria filter on PRODUCTNAME even though
	    	// only TPIProps columns are selected.
	    	sq.addJoin(new Join("TPIProps", "TPISettings", new String[] { "TPIID" }, new String[] { "ID" }, Join.INNER_JOIN));
	    	sq.setCriteria(new Criteria(new Column("TPIProps", "PROPERTY"), propName, QueryConstants.EQUAL).and(new Criteria(new Column("TPISettings", "PRODUCTNAME"), productName, QueryConstants.EQUAL)));
	    	DataObject obj = DataAccess.get(sq);
	    	Iterator rows = obj.getRows("TPIProps");
	        for (; rows.hasNext();) {
	    		Row row = (Row) rows.next();
	    		TPIProps tpiProps = rowToProps(row);
	    		// Repeats the PROPERTY criterion with String.equals, so only an exact,
	    		// case-sensitive name is kept.
	    		if (tpiProps.getProperty().equals(propName)) {
	    			tpiProp = tpiProps;
	    		}
	    	}
	        TPILOGOUT.log(Level.INFO, "TPI :: RECEIVED "+ propName +" VALUE FROM TPI PROPS SUCCESFULLY FOR "+ productName);
		} catch (Exception ex) {
			TPILOGERR.log(Level.WARNING, "TPI :: ERROR WHILE GETTING THE TPI PROP:"+ propName +" FOR "+ productName + ex);
			// Despite the throws clause, errors are only logged here, and the method returns null
			// or whatever match was found before the failure.
			ex.printStackTrace();
		}
		return tpiProp;
	}
	
	/**
	 * Inserts only when no service with this product name is stored yet. If one exists, nothing is
	 * written and the caller's model comes back unchanged, with no ID or properties set from the
	 * database. Because getTPISerivce turns its own read errors into null, a failed lookup also
	 * leads to an insert attempt. Any failure here, including one from setTPIProps, is rethrown as
	 * TPIException built from the common_db_error entry and 6020.
	 */
	public TPISettings addTPIService(TPISettings tpiModel) throws TPIException {
		try {
			TPISettings dbTpiModel = getTPISerivce(tpiModel.getProductName());
			// rowToTPISettings copies PRODUCTNAME into the product name, so a stored row whose
			// PRODUCTNAME is null also counts as absent.
			if(dbTpiModel == null || dbTpiModel.getProductName() == null) {
			    DataObject writeDO = DataAccess.constructDataObject();
			    Row row = new Row("TPISettings");
			    writeDO.addRow(tpiModeltoRow(tpiModel, row));
			    DataObject addedObj = DataAccess.add(writeDO);
			    Row addedRow = addedObj.getRow("TPISettings");
			    // The generated ID is read back from the object that DataAccess.add returns, and
			    // setTPIProps stamps it onto each property before inserting it.
			    tpiModel.setTpiProps(setTPIProps(tpiModel.getTpiProps(), (Long)addedRow.get("ID")));
			    tpiModel.setId((Long)addedRow.get("ID"));
			}
		    // Runs for both new and already stored product names, as long as nothing above threw.
		    TPIMETrackUtil.getInstance().addMETrackEntry(tpiModel.getProductName());
			TPILOGOUT.log(Level.INFO, "TPI :: SUCCESSFULLY CONFIGURED THE TPI SERVICE-"+ tpiModel.getProductName());
			return tpiModel;
		} catch (Exception ex) {
			TPILOGERR.log(Level.WARNING, "TPI :: ERROR WHILE CONFIGURING THE SERVICE");
			ex.printStackTrace();
			throw new TPIException((String) TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 6020);
		}
	}
	
	/**
	 * With a null product name nothing is written and the model is returned as is. Otherwise this
	 * relies on a stored row with that name: it overwrites that row's mapped columns, saves it,
	 * and then replaces all of its properties. Failures become the same TPIException as in
	 * addTPIService.
	 */
	public TPISettings updateTPIService(TPISettings tpiModel) throws TPIException {
		try {
			if (tpiModel.getProductName() != null) {
		    	SelectQuery sq = new SelectQueryImpl(new Table("TPISettings"));
		    	sq.addSelectColumn(new Column("TPISettings", "*"));
		    	sq.setCriteria(new Criteria(new Column("TPISettings", "PRODUCTNAME"), tpiModel.getProductName(), QueryConstants.EQUAL));
		    	DataObject obj = DataAccess.get(sq);
		    	Row row = obj.getRow("TPISettings");
		    	// tpiModeltoRow changes the fetched row in place and never sets ID, so the stored
		    	// ID survives and is read back below for the property replacement.
		    	obj.updateRow(tpiModeltoRow(tpiModel, row));
		    	DataObject updatedObj = DataAccess.update(obj);
				Row updatedRow = updatedObj.getRow("TPISettings");
				tpiModel.setTpiProps(setTPIProps(tpiModel.getTpiProps(), (Long)updatedRow.get("ID")));
			}
			TPILOGOUT.log(Level.INFO, "TPI :: SUCCESSFULLY UPDATED THE SERVICE - "+ tpiModel.getProductName());
			return tpiModel;
		} catch (Exception ex) {
			TPILOGERR.log(Level.WARNING, "TPI :: ERROR WHILE UPDATING THE SERVICE-"+ tpiModel.getProductName() +"\n"+ ex);
			ex.printStackTrace();
			throw new TPIException((String) TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 6020);
		}
	}
	
	/**
	 * Copies every settings field except ID onto the given row and returns the same row. The same
	 * method serves new rows, whose ID is generated on add, and fetched rows, which keep theirs.
	 * The column-to-field pairing here must stay in step with rowToTPISettings.
	 */
	private Row tpiModeltoRow(TPISettings model, Row row) {
		row.set("PRODUCTNAME", model.getProductName());
		row.set("SERVERURL", model.getServerURL());
	    row.set("USERNAME", model.getUserName());
		row.set("PASSWORD", model.getPassword());
		row.set("APIKEY", model.getApikey());
		row.set("OPMHOSTURL", model.getOpmHostURL());
		row.set("ASSET_PERMISSION", model.getAsset_permission());
		row.set("USER_PERMISSION", model.getUser_permission());
		row.set("INCIDENT_PERMISSION", model.getIncident_permission());
		row.set("OPMINSTANCEID", model.getAppinstanceid());
		row.set("STATUS", Integer.valueOf(model.getStatus()));
		row.set("LASTUPDATEDTIME", model.getLastUpdatedTime());
		row.set("CONSENTSTATUS", model.getConsentStatus());
		return row;
	}
	
	/**
	 * Replaces rather than merges. All properties for tpiID are deleted and then the given list is
	 * inserted, so a null or empty list leaves the service with no properties. The delete and the
	 * insert are separate DataAccess calls, so a failed insert leaves the old properties already
	 * removed. The returned list is the caller's list, whose items now carry tpiID.
	 */
	private List<TPIProps> setTPIProps(List<TPIProps> tpiProps, Long tpiID) throws TPIException {
		try {
			removeTPIProps(tpiID);
			addTPIProps(tpiProps, tpiID);
			TPILOGOUT.log(Level.INFO, "SUCCESSFULLY SET PROPS FOR THE ID-"+ tpiID);
			return tpiProps;
		} catch (Exception ex) {
			TPILOGERR.log(Level.WARNING, "ERROR WHILE SETTING PROPS FOR THE TPI WITH ID-"+ tpiID + "\n" + ex);
			ex.printStackTrace();
			throw new TPIException((String) TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 6020);
		}
	}
	
	/**
	 * Only a Criteria is passed, so DataAccess.delete takes the target table from the TPIProps
	 * column it names.
	 */
	private void removeTPIProps(Long tpiID) throws Exception {
	    TPILOGOUT.log(Level.INFO, "REMOVING THE CONTENT OF THE TPIPROPS FOR THE TPI_ID "+ tpiID);
		DataAccess.delete(new Criteria(new Column("TPIProps", "TPIID"), tpiID, QueryConstants.EQUAL));
	}
	
	/**
	 * Sets tpi_id on each of the caller's objects before mapping it, and inserts all rows in one
	 * DataAccess.add call.
	 */
	private void addTPIProps(List<TPIProps> tpiProps, Long tpiID) throws Exception {
		if (tpiProps != null && !tpiProps.isEmpty()) {
			DataObject writeDO = DataAccess.constructDataObject();
			Iterator<TPIProps> tpiPropsItr = tpiProps.iterator();
			while(tpiPropsItr.hasNext()) {
				TPIProps currentProps = tpiPropsItr.next();
				currentProps.setTpi_id(tpiID);
				writeDO.addRow(tpiPropstoRow(currentProps));
			}
	    	DataAccess.add(writeDO);
		}
	    // Logged at WARNING level, and also when the list was null or empty and nothing was added.
	    TPILOGOUT.log(Level.WARNING, "TPI :: SUCCESSFULLY ADDED IN TPIPROPS TABLE TPI WITH ID-"+ tpiID);
	}
	
	/**
	 * TPIID comes from the property object, so callers must set tpi_id first, as addTPIProps does.
	 */
	private Row tpiPropstoRow(TPIProps tpiProps) {
	    Row row = new Row("TPIProps");
	    row.set("PROPERTY", tpiProps.getProperty());
	    row.set("VALUE", tpiProps.getValue());
	    row.set("TPIID", tpiProps.getTpi_id());
	    return row;
	}
	
	/**
	 * Deletes every TPISettings row with this name. No TPIProps delete is issued here.
	 */
	public void removeTPIService(String productName) throws TPIException {
		try {
			DataAccess.delete(new Criteria(new Column("TPISettings", "PRODUCTNAME"), productName, QueryConstants.EQUAL));
			TPILOGOUT.log(Level.INFO, "TPI :: SUCCESSFULLY REMOVED THE SERVICE");
		} catch (Exception ex) {
			TPILOGERR.log(Level.WARNING, "TPI :: ERROR WHILE REMOVING TPI SERVICE WITH NAME: "+ productName);
			ex.printStackTrace();
			throw new TPIException((String) TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 6020);
		}
	}
	
	/**
	 * Builds a property from its TPIID, PROPERTY and VALUE columns, in that order.
	 */
	private static TPIProps rowToProps(Row row) {
		TPIProps props = new TPIProps((Long)row.get("TPIID"), (String)row.get("PROPERTY"), (String)row.get("VALUE"));
		return props;
	}
	
	/**
	 * PRODUCTNAME fills both the constructor argument and the product identifier. Each call runs
	 * an extra query for the properties.
	 */
	private TPISettings rowToTPISettings(Row row) {
		TPISettings settings = new TPISettings((String)row.get("PRODUCTNAME"));
		settings.setId((Long)row.get("ID"));
		settings.setProductIdentifier((String)row.get("PRODUCTNAME"));
		settings.setServerURL((String)row.get("SERVERURL"));
		settings.setUserName((String)row.get("USERNAME"));
		settings.setPassword((String)row.get("PASSWORD"));
		settings.setApikey((String)row.get("APIKEY"));
		settings.setOpmHostURL((String)row.get("OPMHOSTURL"));
		settings.setAsset_permission((String)row.get("ASSET_PERMISSION"));
		settings.setUser_permission((String)row.get("USER_PERMISSION"));
		settings.setIncident_permission((String)row.get("INCIDENT_PERMISSION"));
		settings.setAppinstanceid((String)row.get("OPMINSTANCEID"));
		settings.setStatus((Integer)row.get("STATUS"));
		settings.setConsentStatus((Boolean)row.get("CONSENTSTATUS"));
		settings.setLastUpdatedTime((Long)row.get("LASTUPDATEDTIME"));
		settings.setTpiProps(getInstance().getAllTPIProps((Long)row.get("ID")));
	    return settings;
	}
	
	/**
	 * Returns the L2DeviceName of every mapping row for tpiID, keeping duplicates. On failure the
	 * list holds whatever was read before it.
	 */
	public List getSyncedNonMODevicesForTPI(long tpiID){
		List nonMOlist = new ArrayList();
		try{
		SelectQuery sq = new SelectQueryImpl(new Table("TPILayer2DeviceMapping"));
		sq.addSelectColumn(new Column("TPILayer2DeviceMapping", "*"));
		Criteria selCrit = new Criteria(new Column("TPILayer2DeviceMapping", "TPIID"), tpiID, QueryConstants.EQUAL);
		sq.setCriteria(selCrit);
    	DataObject obj = DataAccess.get(sq);
    	Iterator<Row> rows = obj.getRows("TPILayer2DeviceMapping");
    	while (rows.hasNext()) {
    		Row row = rows.next();
    		String l2DeviceName=(String)row.get("L2DeviceName");
    		nonMOlist.add(l2DeviceName);
    	}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return nonMOlist;
	}
	
	/**
	 * Inserts one mapping row with no duplicate check, and DataAccessException reaches the caller.
	 */
	public void addL2DeviceMapping(long tpiid, String ciid, String name) throws DataAccessException {
	    DataObject ciiDetails = DataAccess.constructDataObject();
	    Row details = new Row("TPILayer2DeviceMapping");
	    details.set("TPIID", tpiid);
	    details.set("CIID", ciid);
	    details.set("L2DeviceName", name);
	    ciiDetails.addRow(details);
	    DataAccess.add(ciiDetails);
    }
	
	/**
	 * Builds one map per relationship type row. The key REL_ID holds the RELTYPE_ID column, and
	 * the other two keys repeat their column names. The list is empty when no row matches or the
	 * query fails.
	 */
	public List getAllOPMRelationshipTypes(String productName) {
		List retList = new ArrayList();
		try{
		SelectQuery sq = new SelectQueryImpl(new Table("OPMRelationshipTypes"));
		sq.addSelectColumn(new Column("OPMRelationshipTypes", "*"));
		Criteria selCrit = new Criteria(new Column("OPMRelationshipTypes", "PRODUCT_NAME"), productName, QueryConstants.EQUAL);
		sq.setCriteria(selCrit);
    	DataObject obj = DataAccess.get(sq);
    	Iterator<Row> rows = obj.getRows("OPMRelationshipTypes");
    	while (rows.hasNext()) {
    		Map types = new HashMap();
    		Row row = rows.next();
    		Long rel_id = (Long)row.get("RELTYPE_ID");
    		String opmRelationshipType = (String)row.get("OPM_RELATIONSHIP_TYPE");
    		String tpiRelationshipType = (String)row.get("TPIRELATIONSHIP_TYPE");
    		types.put("REL_ID", rel_id);
    		types.put("OPM_RELATIONSHIP_TYPE", opmRelationshipType);
    		types.put("TPIRELATIONSHIP_TYPE", tpiRelationshipType);
    		retList.add(types);
    	}
		}catch(Exception e){
			e.printStackTrace();
		}
		return retList;
	}
	
	/**
	 * Maps each TPI relationship type name to its RELTYPE_ID. If two rows share a TPI type name,
	 * the later row overwrites the earlier.
	 */
	public Map getOPMRelationshipTypesForTPI(String productName) {
		Map retList = new HashMap();
		try{
		SelectQuery sq = new SelectQueryImpl(new Table("OPMRelationshipTypes"));
		sq.addSelectColumn(new Column("OPMRelationshipTypes", "*"));
		Criteria selCrit = new Criteria(new Column("OPMRelationshipTypes", "PRODUCT_NAME"), productName, QueryConstants.EQUAL);
		sq.setCriteria(selCrit);
    	DataObject obj = DataAccess.get(sq);
    	Iterator<Row> rows = obj.getRows("OPMRelationshipTypes");
    	while (rows.hasNext()) {
    		Row row = rows.next();
    		Long opmRelationshipTypeID = (Long)row.get("RELTYPE_ID");
    		String opmRelationshipType = (String)row.get("OPM_RELATIONSHIP_TYPE");
    		String tpiRelationshipType = (String)row.get("TPIRELATIONSHIP_TYPE");
    		retList.put(tpiRelationshipType,opmRelationshipTypeID);
    	}
		}catch(Exception e){
			e.printStackTrace();
		}
		return retList;
	}
	
	/**
	 * Filters on both TPIID and SOURCE and returns one map per row, keyed relId, parent_device,
	 * child_device, type, isInverse and updatedTime.
	 */
	public List getTPIRelationshipData(Long tpiid,String source) {
		List retList = new ArrayList();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TPIRelationshipSync"));
			sq.addSelectColumn(new Column("TPIRelationshipSync", "*"));
			Criteria selCrit1 = new Criteria(new Column("TPIRelationshipSync", "SOURCE"), source, QueryConstants.EQUAL);
			Criteria selCrit = new Criteria(new Column("TPIRelationshipSync", "TPIID"), tpiid, QueryConstants.EQUAL).and(selCrit1);
			sq.setCriteria(selCrit);
			DataObject obj = DataAccess.get(sq);
			Iterator<Row> rows = obj.getRows("TPIRelationshipSync");
			while (rows.hasNext()) {
    		Map rel = new HashMap();
    		Row row = rows.next();
    		Long rel_id = (Long)row.get("REL_ID");
    		String parent_device = (String)row.get("PARENT_DEVICE"); 
    		String child_device = (String)row.get("CHILD_DEVICE");
    		String type = (String)row.get("TPIRELATIONSHIP_TYPE_ID");
    		// Both casts unbox. A null INVERSE_RELATIONSHIP or LASTUPDATEDTIME throws, which ends
    		// the loop, and only the rows collected before it are returned.
    		boolean inverse_relationship = (Boolean) row.get("INVERSE_RELATIONSHIP");
			long time = (Long) row.get("LASTUPDATEDTIME");
				rel.put("relId", rel_id);
				rel.put("parent_device", parent_device);
				rel.put("child_device", child_device);
				rel.put("type", type);
				rel.put("isInverse", inverse_relationship);
				rel.put("updatedTime", time);
				retList.add(rel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retList;
	}
	
	/**
	 * Returns the REL_ID of the first row matching tpiid, parent and child, or -1 when there is no
	 * match or on failure.
	 */
	public long getRelationshipID(Long tpiid, String parent,String child) {
		long rel_id = -1;
		try{
		SelectQuery sq = new SelectQueryImpl(new Table("TPIRelationshipSync"));
		sq.addSelectColumn(new Column("TPIRelationshipSync", "*"));
		Criteria selCrit1 = new Criteria(new Column("TPIRelationshipSync", "PARENT_DEVICE"), parent, QueryConstants.EQUAL);
		Criteria selCrit2 = new Criteria(new Column("TPIRelationshipSync", "CHILD_DEVICE"), child, QueryConstants.EQUAL);
		Criteria selCrit = new Criteria(new Column("TPIRelationshipSync", "TPIID"), tpiid, QueryConstants.EQUAL).and(selCrit1).and(selCrit2);
		sq.setCriteria(selCrit);
    	DataObject obj = DataAccess.get(sq);
    	Iterator<Row> rows = obj.getRows("TPIRelationshipSync");
    	if(rows.hasNext())
    	{
    		Row row = rows.next();
    		// Unboxing a null REL_ID throws into the catch, so the result stays -1.
    		rel_id = (Long)row.get("REL_ID");
    	}
		}catch(Exception e){
			e.printStackTrace();
		}
		return rel_id;
	}
	
	/**
	 * Inserts one synced relationship row without checking for an existing one.
	 * DataAccessException reaches the caller.
	 */
	public void addTPIRelationshipMapping(long tpiid,Long rel_id,String parent,String child,String type,long updatedTime,boolean isInverse,String source) throws DataAccessException {
	    DataObject ciiDetails = DataAccess.constructDataObject();
	    Row details = new Row("TPIRelationshipSync");
	    details.set("TPIID", tpiid);
	    details.set("REL_ID", rel_id);
	    details.set("PARENT_DEVICE", parent);
	    details.set("CHILD_DEVICE", child);
	    details.set("TPIRELATIONSHIP_TYPE_ID", type);
		details.set("INVERSE_RELATIONSHIP", isInverse);
	    details.set("LASTUPDATEDTIME", updatedTime);
		details.set("SOURCE", source);
	    ciiDetails.addRow(details);
	    DataAccess.add(ciiDetails);
    }
	
    /**
     * The throws clause never applies, because every failure is caught and only printed, so
     * callers cannot tell whether the row was added.
     */
    public void addTPIRelationshipTypeMapping(long opm_relID, String tpi_relID, String inverse_ID) throws DataAccessException {
		try{
	    DataObject ciiDetails = DataAccess.constructDataObject();
	    Row details = new Row("TPIRelationshipTypeMapping");
	    details.set("OPM_RELATIONSHIP_TYPE_ID", opm_relID);
	    details.set("TPIRELATIONSHIP_TYPE_ID", tpi_relID);
	    details.set("TPI_INVERSE_ID", inverse_ID);
	    ciiDetails.addRow(details);
	    DataAccess.add(ciiDetails);
		}catch (Exception e){
			e.printStackTrace();
		}
    }
	
	/**
	 * Returns one map holding both directions: an OPM type name maps to a TPI type ID, and that
	 * TPI type ID maps back to the name. For example, OPM type A with TPI ID t1 gives {A=t1,
	 * t1=A}. When one OPM type has TPI IDs t1 and t2, A keeps only the last one, but both t1 and
	 * t2 map to A. A name equal to some TPI ID string would overwrite that entry.
	 */
	public HashMap getOPMRelationshipTypeNameForTPI(String productName) throws DataAccessException {
        HashMap retMap = new HashMap();
		SelectQuery sq = new SelectQueryImpl(new Table("OPMRelationshipTypes"));
		sq.addSelectColumn(new Column("OPMRelationshipTypes", "*"));
		sq.addSelectColumn(new Column("TPIRelationshipTypeMapping", "*"));
		sq.addJoin(new Join("OPMRelationshipTypes", "TPIRelationshipTypeMapping", new String[] { "RELTYPE_ID" },
		        new String[] { "OPM_RELATIONSHIP_TYPE_ID" }, Join.INNER_JOIN));
		Criteria selCrit = new Criteria(new Column("OPMRelationshipTypes", "PRODUCT_NAME"), productName, QueryConstants.EQUAL);
		sq.setCriteria(selCrit);
		DataObject dobj = DataAccess.get(sq);
		// An empty result gives an empty map. Query errors are not caught here.
		if (dobj != null && !dobj.isEmpty()) {
			Iterator iter = dobj.getRows("OPMRelationshipTypes");
			while (iter.hasNext()) {
                Row opmTypeRow = (Row) iter.next();
                String opmRelTtypeID = opmTypeRow.get("RELTYPE_ID").toString();
                String opmType = opmTypeRow.get("OPM_RELATIONSHIP_TYPE").toString();
                // Picks this type's mapping rows out of the already loaded joined result in
                // memory, without another database query.
                Iterator itr = dobj.getRows("TPIRelationshipTypeMapping", new Criteria(new Column("TPIRelationshipTypeMapping", "OPM_RELATIONSHIP_TYPE_ID"), opmRelTtypeID, QueryConstants.EQUAL));
				
				while (itr.hasNext()) {
                    Row tpiReltypeRow = (Row) itr.next();
                    String tpiTypeID = tpiReltypeRow.get("TPIRELATIONSHIP_TYPE_ID").toString();
					retMap.put(opmType, tpiTypeID);
					retMap.put(tpiTypeID, opmType);
				}
			}
		}
		return retMap;
	}
	
	/**
	 * Lists the OPM_RELATIONSHIP_TYPE_ID of every mapping row across all products, repeating an ID
	 * once for each row that carries it.
	 */
	public List getAllTPIRelationshipTypeMapping() throws DataAccessException {
        List retList = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(new Table("TPIRelationshipTypeMapping"));
		sq.addSelectColumn(new Column("TPIRelationshipTypeMapping", "*"));
		DataObject dobj = DataAccess.get(sq);
		if (dobj != null && !dobj.isEmpty()) {
			Iterator iter = dobj.getRows("TPIRelationshipTypeMapping");
			while (iter.hasNext()) {
                Row opmTypeRow = (Row) iter.next();
                Long opmRelTtypeID = (Long) opmTypeRow.get("OPM_RELATIONSHIP_TYPE_ID");
				retList.add(opmRelTtypeID);
			}
		}
		return retList;
	}
	
	/**
	 * Maps L2DeviceName to CIID for one tpiid, and a repeated device name keeps the last CIID.
	 * Errors propagate.
	 */
	public Map getALLNonMODeviceCIID(long tpiid) throws DataAccessException {
		Map retMap = new HashMap();
		SelectQuery sq = new SelectQueryImpl(new Table("TPILayer2DeviceMapping"));
		Criteria selCrit = new Criteria(new Column("TPILayer2DeviceMapping", "TPIID"), tpiid, QueryConstants.EQUAL);
		sq.setCriteria(selCrit);
		sq.addSelectColumn(new Column("TPILayer2DeviceMapping", "*"));
		DataObject obj = DataAccess.get(sq);
		Iterator<Row> rows = obj.getRows("TPILayer2DeviceMapping");
		while (rows.hasNext()) {
			Row row = rows.next();
			retMap.put(row.get("L2DeviceName").toString(), row.get("CIID").toString());
		}
		return retMap;
	}
	
	/**
	 * Gives the reverse direction, CIID to L2DeviceName, across every tpiid, so a CIID stored
	 * under two integrations keeps only the last name read.
	 */
	public Map getCIIDVsL2Name() throws DataAccessException {
		Map retMap = new HashMap();
		SelectQuery sq = new SelectQueryImpl(new Table("TPILayer2DeviceMapping"));
		sq.addSelectColumn(new Column("TPILayer2DeviceMapping", "*"));
		DataObject obj = DataAccess.get(sq);
		Iterator<Row> rows = obj.getRows("TPILayer2DeviceMapping");
		while (rows.hasNext()) {
			Row row = rows.next();
			retMap.put(row.get("CIID").toString(), row.get("L2DeviceName").toString());
		}
		return retMap;
	}
	
	 /**
	  * Returns the REL_ID, PARENT_DEVICE and CHILD_DEVICE of every synced relationship in tpiid
	  * where the device is on either side, all as strings. A null column stops the loop, leaving
	  * only the rows gathered so far.
	  */
	 public ArrayList<Map<String, String>> getAllRelIDforDevice(long tpiid, String deviceDetail) {
        ArrayList<Map<String, String>> toRet = new ArrayList<Map<String, String>>();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TPIRelationshipSync"));
			sq.addSelectColumn(new Column("TPIRelationshipSync", "*"));
			Criteria selCrit1 = new Criteria(new Column("TPIRelationshipSync", "PARENT_DEVICE"), deviceDetail, QueryConstants.EQUAL)
					.or(new Criteria(new Column("TPIRelationshipSync", "CHILD_DEVICE"), deviceDetail, QueryConstants.EQUAL));				
			// The parent-or-child criterion is built first and then ANDed as one unit, so the
			// TPIID filter applies to both sides.
			Criteria selCrit = new Criteria(new Column("TPIRelationshipSync", "TPIID"), tpiid, QueryConstants.EQUAL).and(selCrit1);
			sq.setCriteria(selCrit);
			DataObject obj = DataAccess.get(sq);
			Iterator<Row> rows = obj.getRows("TPIRelationshipSync");
			while (rows.hasNext()) {
				Row row = rows.next();
				Map<String, String> details = new HashMap<String, String>();
				details.put("REL_ID", row.get("REL_ID").toString());
				details.put("PARENT_DEVICE", row.get("PARENT_DEVICE").toString());
				details.put("CHILD_DEVICE", row.get("CHILD_DEVICE").toString());
				toRet.add(details);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		return toRet;
	}
	
	/**
	 * The REL_ID strings that getAllRelIDforDevice returns fit this parameter directly. Failures
	 * are only printed.
	 */
	public void deleteSyncFromTable(String relID) {
		try {
			DeleteQuery del=new DeleteQueryImpl("TPIRelationshipSync");
			del.setCriteria(new Criteria(new Column("TPIRelationshipSync", "REL_ID"), relID, QueryConstants.EQUAL));
			DataAccess.delete(del);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
/**
 * Removes only the mapping with this device name inside tpiid. Failures are only printed.
 */
public void deleteNonMODeviceFromTable(long tpiid, String deviceName) {
		try {
			DeleteQuery del=new DeleteQueryImpl("TPILayer2DeviceMapping");
			del.setCriteria(new Criteria(new Column("TPILayer2DeviceMapping", "TPIID"), tpiid, QueryConstants.EQUAL).and(new Criteria(new Column("TPILayer2DeviceMapping", "L2DeviceName"), deviceName, QueryConstants.EQUAL)));
			DataAccess.delete(del);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears synced relationship rows for the device. TPILayer2DeviceMapping is not touched here,
	 * unlike in deleteNonMODeviceFromTable.
	 */
	public void deleteMODeviceFromTable(long tpiid, String moid) {
		try {
			DeleteQuery del=new DeleteQueryImpl("TPIRelationshipSync");
			// Matches the device as either parent or child within this TPI. Any failure is only
			// printed.
			del.setCriteria(new Criteria(new Column("TPIRelationshipSync", "TPIID"), tpiid, QueryConstants.EQUAL).and(new Criteria(new Column("TPIRelationshipSync", "PARENT_DEVICE"), moid, QueryConstants.EQUAL).or(new Criteria(new Column("TPIRelationshipSync", "CHILD_DEVICE"), moid, QueryConstants.EQUAL))));
			DataAccess.delete(del);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores one TPIQueue row per map entry, using the key as QueueID, the bytes as the Tasks
	 * stream and the current time. All rows go in a single add, so a null byte array makes
	 * ByteArrayInputStream throw before anything is written. Rows already stored under the same
	 * QueueID are not removed first.
	 */
	public void backUpQueuedTasks(Map<String, byte[]> taskList) {
		try {
			DataObject object = DataAccess.constructDataObject();
			for (Map.Entry<String, byte[]> entry : taskList.entrySet()) {
				Row row = new Row("TPIQueue");
				row.set("QueueID", entry.getKey());
				row.set("Tasks", new ByteArrayInputStream(entry.getValue()));
				row.set("Updatedtime", System.currentTimeMillis());
				object.addRow(row);
			}
			DataAccess.add(object);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deserializes one object per TPIQueue row, keyed by its QueueID, and a repeated QueueID keeps
	 * the last object read. Any failure stops the loop and returns the objects read so far, so a
	 * single bad row hides every row after it.
	 */
	public Map<String, Object> retrieveBackedUpTasks() {
		Map<String, Object> tasks = new HashMap<String, Object>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("TPIQueue"));
			selectQuery.addSelectColumn(new Column("TPIQueue", "*"));
			DataObject object = DataAccess.get(selectQuery);
			Iterator rows = object.getRows("TPIQueue");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				InputStream stream = (InputStream) row.get("Tasks");
				ITOMObjectInputStream objectInputStream = new ITOMObjectInputStream(stream);
				// Classes allowed for deserialization of the backed up tasks
				objectInputStream.setClassName(TPIRequestQueueTask.class.getName());
				objectInputStream.setClassName(Integration.class.getName());
				objectInputStream.setClassName(Enum.class.getName()); 
				objectInputStream.setClassName(Webhook.class.getName());
				// Each row's bytes must hold a single top-level object, and readObject is limited
				// to the classes registered just above it.
				Object queueObject = objectInputStream.readObject();
				tasks.put((String)row.get("QueueID"), queueObject);
				TPILOGOUT.log(Level.INFO, "Retrieving backed up tasks. Queue ID "+ row.get("QueueID") + " Backed up time : "+ row.get("Updatedtime"));
			}
		} catch (Exception e) {
			TPILOGERR.log(Level.INFO, "Error while retrieving backed up tasks from DB "+ e.getMessage());
			e.printStackTrace();
		}
		return tasks;
	}
	
	/**
	 * Looks up the QueueID for this integration in TPIQueueConstants.integrationVsQID and deletes
	 * every backup row stored under it. Failures are logged and printed only.
	 */
	public void removeBackedUpTaskForIntegration(Integration integration) {
		try {
			DeleteQuery deleteEntries = new DeleteQueryImpl("TPIQueue");
			deleteEntries.setCriteria(new Criteria(new Column("TPIQueue", "QueueID"), TPIQueueConstants.integrationVsQID.get(integration), QueryConstants.EQUAL));
			DataAccess.delete(deleteEntries);
			TPILOGOUT.log(Level.INFO, "Flushed TPIQueue table after retrieving all backed "
					+ "up tasks from database for "+ integration +" integration");
		} catch (Exception e) {
			TPILOGERR.log(Level.INFO, "Error while flushing Queue for this integration "+ e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads one OAuth profile by OAUTH_ID, copying the client secret and tokens as stored. Returns
	 * null when no row matches or the query fails.
	 */
	public TPIOAuthDetails getOAuthCredentials(long oAuthID) {
		TPIOAuthDetails credentials = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("OAuthProviderDetails"));
			selectQuery.addSelectColumn(new Column("OAuthProviderDetails", "*"));
			selectQuery.setCriteria(new Criteria(new Column("OAuthProviderDetails", "OAUTH_ID"), oAuthID, QueryConstants.EQUAL));
			DataObject object = DataAccess.get(selectQuery);
			Row row = object.getRow("OAuthProviderDetails");
			if (row != null) {
				credentials = new TPIOAuthDetails();
				credentials.setOAuthID((Long)row.get("OAUTH_ID"));
				credentials.setProfileName((String)row.get("PROFILE_NAME"));
				credentials.setAuthProvider((String)row.get("AUTH_PROVIDER"));
				credentials.setClientID((String)row.get("CLIENT_ID"));
				credentials.setClientSecret((String)row.get("CLIENT_SECRET"));
				credentials.setScopes((String)row.get("SCOPE"));
				credentials.setAuthenticationUrl((String)row.get("AUTH_URI"));
				credentials.setTokenUrl((String)row.get("TOKEN_URI"));
				credentials.setAccessToken((String)row.get("ACCESS_TOKEN"));
				credentials.setRefreshToken((String)row.get("REFRESH_TOKEN"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return credentials;
	}
	
	/**
	 * Returns 0 when the TPI has no mapping, when its OAUTH_ID is null, which makes the unboxing
	 * throw, or on any failure, so callers receive 0 in each of these cases.
	 */
	public long getOAuthIDForTPI(long tpiID) {
		long oAuthID = 0;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("TPIOAuthMapping"));
			selectQuery.addSelectColumn(new Column("TPIOAuthMapping", "*"));
			selectQuery.setCriteria(new Criteria(new Column("TPIOAuthMapping", "TPIID"), tpiID, QueryConstants.EQUAL));
			DataObject object = DataAccess.get(selectQuery);
			Row row = object.getRow("TPIOAuthMapping");
			if (row != null) {
				oAuthID = (Long)row.get("OAUTH_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oAuthID;
	}
	
	/**
	 * Sets OAUTH_ID on the mapping row fetched for tpiID when one comes back, and otherwise
	 * inserts a new mapping row. Errors are only printed, so the caller is not told whether the
	 * write happened.
	 */
	public void updateOAuthMapping(long tpiID, long oAuthID) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("TPIOAuthMapping"));
			selectQuery.addSelectColumn(new Column("TPIOAuthMapping", "*"));
			selectQuery.setCriteria(new Criteria(new Column("TPIOAuthMapping", "TPIID"), tpiID, QueryConstants.EQUAL));
			DataObject object = DataAccess.get(selectQuery);
			Row row = object.getRow("TPIOAuthMapping");
			if (row != null) {
				row.set("OAUTH_ID", oAuthID);
				object.updateRow(row);
				DataAccess.update(object);
			} else {
				DataObject writeDO = DataAccess.constructDataObject();
			    Row addRow = new Row("TPIOAuthMapping");
			    addRow.set("TPIID", tpiID);
			    addRow.set("OAUTH_ID", oAuthID);
			    writeDO.addRow(addRow);
			    DataAccess.add(writeDO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
