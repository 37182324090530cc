/*
 * Keeps one encryption key per module in the EARKey table and one auth key per
 * product-module/module pair in the ExternalKeys table, caches both in static maps, and hands the
 * actual cipher work to EncryptAgent. loadSecuredKeys is the startup path: it fills the module key
 * map, then imports conf/externalKey.properties into ExternalKeys (deleting the file once the
 * import succeeds), then loads ExternalKeys into the nested map. Getters read the maps and fall
 * back to the DB, or create a key when asked. While the system property isDataPrePopulationStart
 * is "true", loading is skipped and the key getters return null. Small helpers also make random
 * and Base64 keys, write properties files and inspect a server XML document.
 */
package com.adventnet.me.itom.framework;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.encryptagent.EncryptAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * For Encrypting and Decrypting Data and
 * Fetching ModuleSpecific EAR Key and ExternalKey 
 */
public class ITOMSecurityUtil {
	
	private static final Logger LOGGER 							= Logger.getLogger("com.adventnet.opmanager.framework");
    /**
     * Single shared instance, created lazily by getInstance; the key maps below are static, so
     * every caller sees the same cache whatever instance it holds.
     */
    private static ITOMSecurityUtil itomSecUtil 				= null;
    /**
     * Module name to its EARKey KEY value, filled at startup by loadModuleSpecificEARKey and
     * lazily by getModuleSpecificEARKey; entries are only added or overwritten, never removed.
     */
    private static HashMap<String, String> moduleEARKeyMap 		= new HashMap<>();
    /**
     * Product module name to an inner map of module name to auth key, mirroring ExternalKeys rows;
     * isValidAuthKey and getExternalAuthKey answer from this map alone, never from the DB.
     */
    private static HashMap<String, HashMap<String, String>> externalKeyModMap = new HashMap<>();
    /**
     * Base folder for conf/externalKey.properties: the server.home system property when set, else
     * the working directory; fixed once at class load.
     */
    private static String rootDir 								= System.getProperty("server.home") != null ? System.getProperty("server.home") : System.getProperty("user.dir");

    /**
     * Private so that getInstance is the only way to get an object.
     */
    private ITOMSecurityUtil() {

    }

    /**
     * Synchronized so two threads making the first call cannot build two instances.
     */
    public static synchronized ITOMSecurityUtil getInstance() {
        if (itomSecUtil == null) {
            itomSecUtil = new ITOMSecurityUtil();
        }
        return itomSecUtil;
    }
    
    /**
     * Getting SecureRandom Key
     * 
     * @return key -> String
     */
    public String getSecureRandomKey() {
    	// Builds 16 random bytes and writes each as two uppercase hex digits, high nibble first,
    	// so the result is always 32 characters from 0-9 and A-F; for example byte 0x3C becomes
    	// "3C".
    	Random randomSource = new SecureRandom(); 
		byte [] random = new byte [16];
		StringBuilder buffer = new StringBuilder ();
		randomSource.nextBytes (random);
	    for (int j = 0; j < random.length; j++) {
			// The byte is widened to int before masking, so the masked value lies in 0..240 and
			// the shift leaves 0..15 even for negative bytes; b1 and b2 each pick one hex digit.
			byte b1 =  (byte)((random[j] & 0xf0) >> 4);  
			byte b2 = (byte)   (random[j] & 0x0f);
			if (b1 < 10)
			    buffer.append ((char) ('0' + b1));
			else
			    buffer.append ((char) ('A' + (b1 - 10)));
			if (b2 < 10)
			    buffer.append ((char) ('0' + b2));
			else
			    buffer.append ((char) ('A' + (b2 - 10)));
		}
		return buffer.toString();	
    }
            
   
    /**
     * Getting the Key for the Module
     * 
     * @param moduleName
     * @return the key, or null if it could not be fetched or stored
     */
    private String getKey(String moduleName) {
    	// Reads the key for moduleName straight from the EARKey table, bypassing moduleEARKeyMap;
    	// encrypt and decrypt therefore always use the stored value.
    	String key = null;
        try {
        	SelectQuery sq = new SelectQueryImpl(new Table("EARKey"));
        	sq.addSelectColumn(new Column("EARKey","*"));
        	Criteria c = new Criteria(new Column("EARKey","MODULENAME"),moduleName,QueryConstants.EQUAL);
        	sq.setCriteria(c);
        	DataObject dObj = DataAccess.get(sq);
        	if(!dObj.isEmpty()) {
        		LOGGER.log(Level.INFO,"Fetching key :: ITOMSecurityUtil.getKey() | ModuleName : {0}",moduleName);
        		// Takes the row that getRow returns, so if several rows carry this module name
        		// only that one is used.
        		Row row = dObj.getRow("EARKey");
        		key = (String) row.get("KEY");
        	}
        	else {
        		LOGGER.log(Level.INFO,"Going to generate and insert key :: ITOMSecurityUtil.getKey() | ModuleName : {0}",moduleName);
        		Row r = new Row("EARKey");
        		r.set("MODULENAME",moduleName);
        		// A new key is the 32-character hex string Base64-encoded, which always gives 44
        		// characters; the hex text is ASCII, so the default charset in getBytes does not
        		// change the bytes.
        		key = getSecureRandomKey();
        		key = new String(java.util.Base64.getEncoder().encode(key.getBytes()));
        		r.set("KEY",key);
        		DataObject dataObject = new WritableDataObject();
        		dataObject.addRow(r);
				// Inserts the new row before returning, so the next call for this module reads the
				// same key back rather than making another.
				DataAccess.add(dataObject);
        	}
            return key;
        } catch (DataAccessException e) {
        	LOGGER.log(Level.INFO,"Exception occured while fetching the key :: ITOMSecurityUtil.getKey() | Module : {0}, Exception : {1}",new Object[] {moduleName,e});
        	LOGGER.log(Level.INFO,"Exception occurred :: ITOMSecurityUtil.getKey() | Hence it is null for the ModuleName : {0}",moduleName);
        	// Any DB failure, during the read or the insert of a freshly made key, leads to null
        	// instead of a key.
        	return null;
        }
    }

    /**
     * @param moduleName
     * @param plainText
     * @return EnCrypted Text for the data put in the parameter
     */
    public String encrypt(String moduleName, String plainText) {
        String cipherText = null;
        try {
            // Looks the key up in the DB on every call; only EARException from EncryptAgent is
            // caught, and then null is returned instead of cipher text.
            String encryptionKey = getKey(moduleName);
            cipherText = EncryptAgent.getInstance().encrypt(encryptionKey, plainText);
        } catch (EARException e) {
        	LOGGER.log(Level.INFO,"Exception occured while encryption :: ITOMSecurityUtil.encrypt() -> ModuleName : {0} | Exception : {1}",new Object[] {moduleName,e});
        }
        return cipherText;
    }

    /**
     * @param moduleName
     * @param cipherText
     * @return DeCrypted Text for the Encrypted data put in the parameter
     */
    public String decrypt(String moduleName, String cipherText) {
        String plainText = null;
        try {
            // Must resolve the same module key that encrypt used, otherwise the cipher text cannot
            // be read back; on EARException null is returned.
            String decryptionKey = getKey(moduleName);
            plainText = EncryptAgent.getInstance().decrypt(decryptionKey, cipherText);
        } catch (EARException e) {
        	LOGGER.log(Level.INFO,"Exception occured while decryption :: ITOMSecurityUtil.decrypt() -> ModuleName : {0} | Exception : {1}",new Object[] {moduleName,e});
        }
        return plainText;
    }
    
	/**
	 * Same as encrypt but with a caller-supplied key and no DB access; loadExternalKeyProps and
	 * decryptKeyFromFileForPPM use its sibling with the key read from the file.
	 */
	public String encryptWithKey(String encryptionKey, String plainText) {
		String cipherText = null;
        try {
            cipherText = EncryptAgent.getInstance().encrypt(encryptionKey, plainText);
        } catch (EARException e) {
        	LOGGER.log(Level.INFO,"Exception occured while encryption :: ITOMSecurityUtil.encryptWithKey()",e);
        }
        return cipherText;
	}
	
	public String decryptWithKey(String decryptionKey, String cipherText) {
		String plainText = null;
        try {
            plainText = EncryptAgent.getInstance().decrypt(decryptionKey, cipherText);
        } catch (EARException e) {
        	LOGGER.log(Level.INFO,"Exception occured while decryption :: ITOMSecurityUtil.decryptWithKey()",e);
        }
        return plainText;
	}
	
    public void loadSecuredKeys() {
        // The flag must be exactly the string "true"; any other value, or no value, lets the keys
        // load.
        if ("true".equals(System.getProperty("isDataPrePopulationStart"))) {
            LOGGER.log(Level.INFO,"ITOMSecurityUtil.loadSecuredKeys() ::: isDataPrePopulationStart, hence not going to load keys");
            return;
        }
        // Module keys load first, then external keys; the two steps share no state, and each logs
        // and carries on after its own DB errors.
        loadModuleSpecificEARKey();
        loadExternalKeys();
    }

    /**
     * This method is to load the module specific keys
     * which is being stored in the table EARKey
     */
    private void loadModuleSpecificEARKey() {
        try {
        	SelectQuery sq = new SelectQueryImpl(new Table("EARKey"));
        	sq.addSelectColumn(new Column("EARKey","*"));
        	// Reads every EARKey row; when the same module name appears twice, the row iterated
        	// last wins in the map.
        	DataObject dObj = DataAccess.get(sq);
        	Iterator<Row> itr = dObj.getRows("EARKey");
        	while(itr.hasNext()) {
        		Row r = itr.next();
        		String moduleName = (String) r.get("MODULENAME");
        		String earKey = (String) r.get("KEY");
        		moduleEARKeyMap.put(moduleName, earKey);
        	}
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO,"Exception occured while loading the module specific EAR Key",e);
        }
        LOGGER.log(Level.INFO,"ITOMSecurityUtil.loadModuleSpecificEARKey() ::: completed");
    }

    /**
     * @param moduleName
     * @return The key for the given module from 
     * moduleEARKeyMap which is being populated
     * from the table EARKey 
     */
    public String getModuleSpecificEARKey(String moduleName) {
    	if ("true".equals(System.getProperty("isDataPrePopulationStart"))) {
            LOGGER.log(Level.INFO,"ITOMSecurityUtil.getModuleSpecificEARKey() ::: isDataPrePopulationStart, hence returning key is null for the ModuleName : {0}", moduleName);
            return null;
        }

		// Cache miss path: getKey reads the row, or creates and stores one, before the map entry
		// is made, so a module is cached only once a key exists in the DB.
		if (!moduleEARKeyMap.containsKey(moduleName)) {
			String key = getKey(moduleName);
			if (key == null) {
				LOGGER.log(Level.INFO, "ITOMSecurityUtil.getModuleSpecificEARKey() ::: key is null for the ModuleName : {0}", moduleName);
				return null;
			}
			moduleEARKeyMap.put(moduleName, getKey(moduleName));
		}
        return moduleEARKeyMap.get(moduleName);
    }
    
    /**
     * This method is to load the external keys
     * which is being stored in file and DB
     */
    private void loadExternalKeys() {
    	// The file import must run before the cache load, so keys that came from the file are in
    	// ExternalKeys when the cache reads that table.
    	loadExternalKeyProps();
        loadExternalKeyCache();
        LOGGER.log(Level.INFO,"ITOMSecurityUtil.loadExternalKeys() ::: completed");
    }
    
    /**
     * This method is
     * to load the external keys from file and
     * insert in DB and delete that file
     * at last
     */
    private void loadExternalKeyProps() {
    	// Returns at once when no file exists, which is the usual case after an earlier successful
    	// import has deleted it.
    	File keyFile = new File(rootDir + File.separator + "conf" + File.separator+ "externalKey.properties");
    	if(!keyFile.exists()) {
    		return;
    	}
    	// Product module name to the module names already present in ExternalKeys, used below to
    	// insert only new pairs; if the select fails this map stays empty, and every entry in the
    	// file is then treated as new.
    	HashMap<String, ArrayList<String>> hmap = new HashMap<>();
    	// check the productModName and module name whether those available in DB, if not insert
 		try {
 			SelectQuery sq = new SelectQueryImpl(new Table("ExternalKeys"));
 			sq.addSelectColumn(new Column("ExternalKeys","*"));
 			DataObject dObj = DataAccess.get(sq);
 			Iterator<Row> itr = dObj.getRows("ExternalKeys");
 			while(itr.hasNext()) {
 				Row r = itr.next();
 				String productModName = (String) r.get("PRODUCT_MODULE");
 				String moduleName = (String) r.get("MODULENAME");
 				if(!hmap.containsKey(productModName)) {
 					ArrayList<String> moduleList = new ArrayList<>();
 					moduleList.add(moduleName);
 					hmap.put(productModName, moduleList);
 				}
 				else {
 					ArrayList<String> moduleList = hmap.get(productModName);
 					moduleList.add(moduleName);
 					hmap.put(productModName, moduleList);
 				}
 			}  			
 		} catch (DataAccessException e) {
 			LOGGER.log(Level.INFO,"Exception occured while retrieving data from ExternalKeys table",e);
 		}
    	// If the file cannot be read, loadFile yields empty Properties, the loop below adds
    	// nothing, and the import still counts as done.
    	Properties externalKeyProps = loadFile(keyFile);
    	Enumeration<String> enums = (Enumeration<String>) externalKeyProps.propertyNames();
    	boolean imported = false;
		try {
			DataObject dobj = DataAccess.constructDataObject();
			while(enums.hasMoreElements()) {
				String key = enums.nextElement();
				// Keys are split at the first underscore only, so "A_B_C" gives product module "A"
				// and module "B_C". A key with no underscore is logged and skipped.
				if(key.indexOf('_') < 0) {
					LOGGER.log(Level.INFO,"Skipping malformed entry in externalKey.properties ::: {0}",key);
					continue;
				}
				String productModName = key.substring(0,key.indexOf('_'));
				String moduleName = key.substring(key.indexOf('_')+1);
				// Each value is expected as "<cipher>_<key>". The cipher comes first and the
				// decryption key second. A value with no underscore is logged and skipped.
				String value[] = externalKeyProps.getProperty(key).split("_");
				if(value.length < 2) {
					LOGGER.log(Level.INFO,"Skipping malformed entry in externalKey.properties ::: {0}",key);
					continue;
				}
				String encryptKey = value[1];
				String encryptValue = value[0];
				// The stored AUTHKEY is the decrypted text; if decryption fails, decryptWithKey
				// returns null and the row is still built with that null.
				String authKey = decryptWithKey(encryptKey, encryptValue);
				boolean isPresent = false;
				// A pair that already exists in the DB is left as it is, so a file entry never
				// overwrites a stored auth key.
				if(hmap.containsKey(productModName)) {
					ArrayList<String> moduleList = hmap.get(productModName);
					if(moduleList.contains(moduleName)) {
						isPresent = true;
					}
				}
				if(!isPresent){
					Row extKeyProps = new Row("ExternalKeys");
					extKeyProps.set("PRODUCT_MODULE", productModName);
					extKeyProps.set("MODULENAME", moduleName);
					extKeyProps.set("AUTHKEY", authKey);
					dobj.addRow(extKeyProps);
				}
			}
			if (!dobj.isEmpty()) {
				// The update runs only when at least one new row was collected; new rows reach
				// only the DB here, and the cache picks them up in loadExternalKeyCache.
				DataAccess.update(dobj);
			}
			imported = true;
		} catch (DataAccessException e) {
			LOGGER.log(Level.INFO,"Exception occured while checking/inserting data into ExternalKeys table",e);
		}
		// The file is deleted only when the DB insert succeeded, so otherwise its keys are read
		// again on the next start.
		if(imported && !keyFile.delete()) {
			LOGGER.log(Level.INFO, "Unable to delete the file ::: {0}",keyFile.getName());
		}
    }
    
    /**
     *  This method is used to read the properties from the file
     * @param keyFile
     * @return Properties
     */
    private Properties loadFile(File keyFile) {
    	// Returns whatever was loaded before any error, so a missing or malformed file gives empty
    	// or partial Properties rather than an exception; the stream is closed in finally on both
    	// paths.
    	Properties externalKeyProps = new Properties();
    	FileInputStream fis = null;
		try {
			fis = new FileInputStream(keyFile);
			externalKeyProps.load(fis);
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception occurred while parsing externalKey.properties",e);
		} finally {
			try { 
				if (fis != null) { 
					fis.close(); 
				} 
			} catch (Exception e) {
				LOGGER.log(Level.INFO,"Exception occurred while parsing externalKey.properties",e);
			}
		}
		return externalKeyProps;
    }
    
    /**
     * Add an external key here
     * @param productModName
     * @param moduleName
     */
    private void addExternalKey(String productModName, String moduleName) {
    	try {
    		// External auth keys are the raw 32-character hex string, not Base64 like EARKey
    		// values.
    		String authKey = getSecureRandomKey();
    		DataObject dobj = DataAccess.constructDataObject();
    		Row extKeyProps = new Row("ExternalKeys");
        	extKeyProps.set("PRODUCT_MODULE", productModName);
        	extKeyProps.set("MODULENAME", moduleName);
        	extKeyProps.set("AUTHKEY", authKey);
			dobj.addRow(extKeyProps);
			// The cache is updated only after the DB insert returns; if the insert throws, the
			// catch skips the cache, so the map never holds a key the table lacks.
			DataAccess.add(dobj);
			if(!externalKeyModMap.containsKey(productModName)) {
				HashMap<String, String> moduleMap = new HashMap<>();
				moduleMap.put(moduleName, authKey);
				externalKeyModMap.put(productModName, moduleMap);
			}
			else {
				HashMap<String, String> moduleMap = externalKeyModMap.get(productModName);
				moduleMap.put(moduleName, authKey);
				externalKeyModMap.put(productModName, moduleMap);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception occurred while inserting a row in ExternalKeys",e);
		}
    }
    
    /**
     * @param productModName
     * @param moduleName
     * @return The Authkey for the given product & module
     * or else it will return null
     */
    public String getExternalAuthKey(String productModName, String moduleName) {
    	// Read-only lookup: never creates a key and returns null for an unknown pair.
    	return getExternalAuthKey(productModName, moduleName, false);
    }
    
    /**
     * @param productModName
     * @param moduleName
     * @param createKey If this is true, it can do an addition of external key for product Module
     * @return The Authkey for the given product & module
     */
    public String getExternalAuthKey(String productModName, String moduleName, boolean createKey) {
    	if ("true".equals(System.getProperty("isDataPrePopulationStart"))) {
            LOGGER.log(Level.INFO, "ITOMSecurityUtil.getExternalAuthKey() ::: isDataPrePopulationStart, hence returning key is null for the productModName :: {0}, ModuleName :: {1}, createKey :: {2}", new Object[] {productModName, moduleName, createKey});
            return null;
        }
    	
    	// Unknown product module: without createKey the answer is null; with createKey a new pair
    	// is inserted and cached, and the check below then finds the module in the new inner map.
    	if(!externalKeyModMap.containsKey(productModName)) {
    		LOGGER.log(Level.INFO,"Product_Module name doesn't exist");
    		if(!createKey) {
    			return null;
    		}
    		else {
    			// add a key and return
    			addExternalKey(productModName,moduleName);
    		}
    	}
    	// Reached only when the product module is now in the map, either from the start or through
    	// addExternalKey.
    	HashMap<String, String> moduleMap = externalKeyModMap.get(productModName);
    	if(!moduleMap.containsKey(moduleName)) {
    		LOGGER.log(Level.INFO,"Module name doesn't exist");
    		if(!createKey) {
    			return null;
    		}
    		else {
    			// add a key and return
    			addExternalKey(productModName,moduleName);
    			// Reads the inner map again after the insert, so the key just added is what gets
    			// returned.
    			moduleMap = externalKeyModMap.get(productModName);
    		}
    	}
    	return moduleMap.get(moduleName);
    }
    
    /**
     * From here the external product modules cache is loaded
     */
    public void loadExternalKeyCache() {
    	LOGGER.log(Level.INFO,"ITOMSecurityUtil.loadExternalKeyCache() :: Going to load external keys cache");
    	try {
        	// Merges all ExternalKeys rows into externalKeyModMap without clearing it first; a row
        	// overwrites any cached key for the same pair, and pairs no longer in the table stay
        	// cached.
        	SelectQuery sq = new SelectQueryImpl(new Table("ExternalKeys"));
        	sq.addSelectColumn(new Column("ExternalKeys","*"));
        	DataObject dObj = DataAccess.get(sq);
        	int count = dObj.size("ExternalKeys");
        	LOGGER.log(Level.INFO,"ITOMSecurityUtil.loadExternalKeyCache() :: Row count :: {0}",count);
        	Iterator<Row> itr = dObj.getRows("ExternalKeys");
        	while(itr.hasNext()) {
        		Row r = itr.next();
        		String productModName = (String) r.get("PRODUCT_MODULE");
        		String moduleName = (String) r.get("MODULENAME");
        		String authKey = (String) r.get("AUTHKEY");
        		if(!externalKeyModMap.containsKey(productModName)) {
        			HashMap<String, String> moduleMap = new HashMap<>();
        			moduleMap.put(moduleName, authKey);
        			externalKeyModMap.put(productModName, moduleMap);
        		}
        		else {
        			HashMap<String, String> moduleMap = externalKeyModMap.get(productModName);
        			moduleMap.put(moduleName, authKey);
        			externalKeyModMap.put(productModName, moduleMap);
        		}
        	}
        	LOGGER.log(Level.INFO,"ITOMSecurityUtil.loadExternalKeyCache() :: External keys cache is loaded successfully");
        } catch (DataAccessException e) {
        	LOGGER.log(Level.INFO,"ITOMSecurityUtil.loadExternalKeyCache() :: Exception occured while loading cache for ExternalKeys",e);
        }
    }
    
    /**
     * @param productModName
     * @param moduleName
     * @param key
     * @return Returns true if the key is the one present for the product_module
     */
    public boolean isValidAuthKey(String productModName, String moduleName, String key) {
    	// Answers from the cache only; a pair that is not cached gives false even if a row exists
    	// in ExternalKeys.
    	if(!externalKeyModMap.containsKey(productModName)) {
    		return false;
    	}
    	HashMap<String, String> moduleMap = externalKeyModMap.get(productModName);
    	if(!moduleMap.containsKey(moduleName)) {
    		return false;
    	}
    	// Exact, case-sensitive string match against the cached key; a null key gives false
    	// whenever a key is cached for the pair.
    	return moduleMap.get(moduleName).equals(key);
    }
    
    
    /**
     * @deprecated
     * This method is only for PPM
     * to get the external key from file
     * and decrypt it
     * @param productModName
     * @param moduleName
     * @return Key
     */
    @Deprecated
    public String decryptKeyFromFileForPPM(String productModName, String moduleName) {
    	LOGGER.log(Level.INFO,"ITOMSecurityUtil.decryptKeyFromFileForPPM() :: Going to decrypt for product / module key from file for PPM ");
    	// Reads the same file as the startup import, so this can succeed only while that file
    	// still exists, that is, before an import has deleted it.
    	File keyFile = new File(rootDir + File.separator + "conf" + File.separator+ "externalKey.properties");
    	// Boolean.getBoolean is true only when the system property isPPM equals "true", ignoring
    	// case; otherwise null is returned without reading the file.
    	if(Boolean.getBoolean("isPPM") && keyFile.exists()) {
	    	Properties externalKeyProps = loadFile(keyFile);
	    	Enumeration<String> enums = (Enumeration<String>) externalKeyProps.propertyNames();
	    	try {
	    		while(enums.hasMoreElements()) {
					String key = enums.nextElement();
					// Splits at the first underscore as the import does; a key with no underscore
					// makes substring throw, and the catch then returns null for the whole lookup.
					String productModNameFromFile = key.substring(0,key.indexOf('_'));
					String moduleNameFromFile = key.substring(key.indexOf('_')+1);
					if(productModName.equals(productModNameFromFile) && moduleName.equals(moduleNameFromFile)) {
						String value[] = externalKeyProps.getProperty(key).split("_");
						String encryptKey = value[1];
						String encryptValue = value[0];
						// Returns the decrypted value of the first matching entry; the value is
						// "<cipher>_<key>" just as in the import.
						return decryptWithKey(encryptKey, encryptValue);
					}
	    		}
			} catch (Exception e) {
				LOGGER.log(Level.INFO,"ITOMSecurityUtil.decryptKeyFromFileForPPM() :: Exception occured while trying to decrypt from file ",e);
				return null;
			}
    	}
    	return null;
    }
    
    /**
     * @deprecated
     * This method is only for PPM
     * to delete an external product module entry
     * @param productModName
     * @param moduleName
     */
    @Deprecated
    public void deleteExternalKeyInPPM(String productModName, String moduleName) {
    	// Deletion happens only when the system property isPPM is "true", ignoring case.
    	if (!Boolean.getBoolean("isPPM"))
		{
			LOGGER.log(Level.INFO,"ITOMSecurityUtil.deleteExternalKeyInPPM() :: Not going to delete the product / module key from DB as it is not PPM ");
			return;
		}
    	
    	try {
			LOGGER.log(Level.INFO,"ITOMSecurityUtil.deleteExternalKeyInPPM() :: Going to delete the product / module key from DB for PPM ");
			DeleteQuery del = new DeleteQueryImpl("ExternalKeys");
			Criteria prodCriteria = new Criteria(new Column("ExternalKeys", "PRODUCT_MODULE"), productModName, QueryConstants.EQUAL);
			Criteria moduleCriteria = new Criteria(new Column("ExternalKeys", "MODULENAME"), moduleName, QueryConstants.EQUAL);
			Criteria andCrit = prodCriteria.and(moduleCriteria);
			del.setCriteria(andCrit);
			// Removes rows that match both names from ExternalKeys only; externalKeyModMap keeps
			// its entry for the pair.
			DataAccess.delete(del);
			LOGGER.log(Level.INFO,"ITOMSecurityUtil.deleteExternalKeyInPPM() :: Deleted the product / module key successfully from DB based on the criteria is exist for PPM ");
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"ITOMSecurityUtil.deleteExternalKeyInPPM() :: Exception occured while trying to delete the entry from DB ",e);
		}
    }
    
    /**
     * Gives a 44-character Base64 form of a fresh 32-character hex key, the same format getKey
     * stores for modules.
     */
    public String getBase64RandomKey() {
    	return getBase64ForString(getSecureRandomKey());
    }
    
	public String getBase64ForString(String key) {
		// Encodes the string's bytes in the platform default charset; a null key throws
		// NullPointerException here.
		return new String(java.util.Base64.getEncoder().encode(key.getBytes()));
	}
     
    /**
     * Writes props to propsFile, replacing its previous contents, with commentStr as the header; a
     * write failure is logged and the stream is still closed.
     */
    public void storeFile(File propsFile, Properties props, String commentStr) {
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(propsFile);
			props.store(fout, commentStr);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ITOMSecurityUtil.storeFile :: Exception occurred :: {0} ",e);
		} finally {
			try { 
				if (fout != null) { 
				fout.close(); 
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    public boolean isSSLEnabled(Document serverXmlDocument) {
    	boolean isSSLEnabled = false;
    	// True as soon as any Connector element has a scheme attribute equal to "https", lowercase
    	// and exact; a document with no Connector gives false.
    	NodeList connectorTag = serverXmlDocument.getElementsByTagName("Connector");
    	for(int i = 0; i < connectorTag.getLength(); i++) {
    		Element connector = (Element) connectorTag.item(i);
    		if (connector.hasAttribute("scheme") && "https".equals(connector.getAttribute("scheme"))) {
    			isSSLEnabled = true;
    			break;
    		}
    	}
    	LOGGER.log(Level.SEVERE, "ITOMSecurityUtil.isSSLEnabled :: {0} ",isSSLEnabled);
    	return isSSLEnabled;
    }

	/**
	 * Parses the file with the builder from XmlUtil.getSafeDocumentBuilder; any SSLHostConfig
	 * element anywhere in it gives "doubleConnector", none gives "singleConnector", and a parse or
	 * XPath failure gives null.
	 */
	public String getConnectorType(File serverXmlFile) {
		try {
			Document serverXmlDocument = XmlUtil.getSafeDocumentBuilder().parse(serverXmlFile);
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			javax.xml.xpath.XPathExpression expr = xpath.compile("//SSLHostConfig ");
			NodeList nl = (NodeList) expr.evaluate(serverXmlDocument, XPathConstants.NODESET);
			// Only whether a first match exists matters, so item(0) being non-null decides the
			// result.
			Node currentItem = nl.item(0);
			if (currentItem != null) {
				return "doubleConnector";
			} else {
				return "singleConnector";
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ITOMSecurityUtil.getConnectorType :: Exception while checking checkConnectorType :: {0} ",e);
		}
		return null;
	}
    
}
