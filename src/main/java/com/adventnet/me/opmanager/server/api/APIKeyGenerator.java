/*
 * Creates, replaces, checks and deletes per-user API keys stored in the ApiKey table and linked to
 * a user through ApiKeyToUserMap. A new key is a lower-cased secure random string. Keys are stored
 * encrypted with the module key for Auth_APIKey and decrypted when read back. Lookups by user go
 * through APIDBUtil.getAPIKeyDO, and writes go through MickeyLiteUtil's persistence or DataAccess.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/**
 * Class to generate and maintain a key for api.
 */
public class APIKeyGenerator {

    /**
     * Shared by every lookup by user id made through this instance.
     */
    APIDBUtil util = new APIDBUtil();

    /**
     * Generates a new APIKey and stores it in the db.
     * @throws OpManagerAPIException if the user already has a key
     */
    public String generateAPIKey(Long userId, Long expiresOn) throws Exception {
        // A second call for the same user throws instead of replacing the key; regenerateAPIKey
        // does the replacing.
        if (isAPIKeyExists(userId)) {
            throw new OpManagerAPIException(NmsUtil.GetString("webclient.api.admin.keyalreadygenerated"));
        } else {
            String apiKey = getSecureRandomKey();
            addAPIKey(userId, apiKey, expiresOn);
            return apiKey;
        }
    }

    /**
     * Returns a fresh key without storing it or linking it to anyone.
     */
    public String generateAPIKeyForNFADE(Long userId, Long expiresOn) throws Exception {
        String apiKey = getSecureRandomKey();
        return apiKey;
    }

    /**
     * Returns the user's stored key in plain form, or a newly generated and stored one when the
     * user has none. If the stored key can't be decrypted, the result is an empty string rather
     * than an error.
     */
    public String checkAndGenerateApiKey(Long userID,Long expiresOn) throws Exception{
        DataObject dataObj = util.getAPIKeyDO(userID);
        if(dataObj.isEmpty()) {
            return generateAPIKey(userID,expiresOn);
        }
        else {
            String apiKey = dataObj.getFirstValue("ApiKey","APIKEY").toString();
            return decryptAPIKey(apiKey);
        }
    }

    /**
     * Re-generate APIKey for the given UserId
     */
    public String regenerateAPIKey(Long userId, Long expiresOn) throws Exception {
        // Replaces APIKEY, EXPIRESON and CREATIONTIME in the user's existing row, so the old key
        // no longer appears in the table.
        String apiKey = getSecureRandomKey();
        updateAPIKey(userId, apiKey, expiresOn);
        return apiKey;
    }

    /**
     * Add a new APIKey with the Given userId The userId is used to bind the apiKey for any action performed with that api key
     *
     * @throws DataAccessException : if there is an error in db call
     */
    public void addAPIKey(Long userId, String apiKey, Long expiresOn) throws com.adventnet.persistence.DataAccessException {
        DataObject dataObj = new WritableDataObject();
        Row apiKeyRow = new Row("ApiKey");
        // Only the encrypted form is stored. If encryption fails, nothing is stored and an
        // exception is thrown.
        String encryptedKey = encryptAPIKey(apiKey);
        if (encryptedKey == null || encryptedKey.isEmpty()) {
            throw new IllegalStateException("API key could not be encrypted");
        }
        apiKeyRow.set("APIKEY", encryptedKey);
        apiKeyRow.set("EXPIRESON", expiresOn);
        apiKeyRow.set("CREATIONTIME", System.currentTimeMillis());
        dataObj.addRow(apiKeyRow);

        Row apiKeyMapRow = new Row("ApiKeyToUserMap");
        // Both rows go into one DataObject and one add call, with the map row pointing at the key
        // row by APIKEYID.
        apiKeyMapRow.set("APIKEYID", apiKeyRow.get("APIKEYID"));
        apiKeyMapRow.set("USERID", userId);
        dataObj.addRow(apiKeyMapRow);
        MickeyLiteUtil.getPersistence().add(dataObj);
    }

    /**
     * Deletes the APIKey associated with this userId, if any.
     *
     * @param userId userId whose key is deleted
     * @return always true
     * @throws DataAccessException : if there is an error in db call
     */
    public boolean deleteAPIKey(Long userId) throws com.adventnet.persistence.DataAccessException {
        // Only the ApiKey row is deleted from the fetched object before the update, and with no
        // key nothing is written.
        DataObject dataObj = util.getAPIKeyDO(userId);
        if (!dataObj.isEmpty()) {
            dataObj.deleteRow(dataObj.getRow("ApiKey"));
            DataAccess.update(dataObj);
        }
        return true;
    }

    public boolean isAPIKeyExists(Long userId) throws com.adventnet.persistence.DataAccessException {
        DataObject dataObj = util.getAPIKeyDO(userId);
        return !dataObj.isEmpty();
    }

    /**
     * Valid means an ApiKey row whose APIKEY equals the given string and which has a user mapping,
     * because of the inner join. EXPIRESON is not checked here.
     */
    public boolean isAPIKeyValid(String apiKey) throws com.adventnet.persistence.DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("ApiKey"));
        sq.addSelectColumn(new Column("ApiKey", "*"));
        sq.addSelectColumn(new Column("ApiKeyToUserMap", "*"));
        sq.addJoin(new Join("ApiKey", "ApiKeyToUserMap", new String[]{"APIKEYID"}, new String[]{"APIKEYID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("ApiKey", "APIKEY"), apiKey, QueryConstants.EQUAL));
        DataObject dataObj = DataAccess.get(sq);
        return !dataObj.isEmpty();
    }

    /**
     * Reads the user's row, encrypts the new key and writes the three columns back. An encryption
     * failure throws before anything is updated.
     */
    public void updateAPIKey(Long userId, String apiKey, Long expiresOn) throws com.adventnet.persistence.DataAccessException {
        DataObject dataObj = util.getAPIKeyDO(userId);
        Row apiKeyRow = dataObj.getRow("ApiKey");
        String encryptedKey = encryptAPIKey(apiKey);
        if (encryptedKey == null || encryptedKey.isEmpty()) {
            throw new IllegalStateException("API key could not be encrypted");
        }
        apiKeyRow.set("APIKEY", encryptedKey);
        apiKeyRow.set("EXPIRESON", expiresOn);
        apiKeyRow.set("CREATIONTIME", System.currentTimeMillis());
        dataObj.updateRow(apiKeyRow);

        MickeyLiteUtil.getPersistence().update(dataObj);
    }

    private String getSecureRandomKey() {
        // Lower-cased, so generated keys never contain upper-case letters.
        return ITOMSecurityUtil.getInstance().getSecureRandomKey().toLowerCase();
    }

    private String getEARKeyForAPIKey(){
        return ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("Auth_APIKey");
    }

    /**
     * Returns an empty string when no module key is available or decryption throws, so callers
     * never get an exception from it.
     */
    public String decryptAPIKey(String apiKey){
        try{
            String decryptKey = getEARKeyForAPIKey();
            if(decryptKey == null){
                return "";
            }
            return ITOMSecurityUtil.getInstance().decryptWithKey(decryptKey,apiKey);
        }catch(Exception ex){
                ex.printStackTrace();
        }
        return "";
    }

    /**
     * Has the same fallbacks as decryptAPIKey, and addAPIKey and updateAPIKey treat the empty
     * result as failure.
     */
    public String encryptAPIKey(String apiKey){
        try{
            String encryptKey = getEARKeyForAPIKey();
            if(encryptKey == null){
                return "";
            }
            return ITOMSecurityUtil.getInstance().encryptWithKey(encryptKey,apiKey);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return "";
    }
}
