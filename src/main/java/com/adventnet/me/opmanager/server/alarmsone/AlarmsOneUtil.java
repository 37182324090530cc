/*
 * Keeps the AlarmsOne integration settings in the shared AlarmsOneConstants.aoProperties object
 * and in the static isOAuthSupported flag. After each change it writes the whole property set to
 * the file named by AlarmsOneConstants.ALARMSONE_PROPERTIES. Each update method sets its keys
 * first and calls updateProperties last, so the file matches the in-memory state only once that
 * call succeeds. The OAuth flag comes from the key's format through isOrgKey, which both reads and
 * writes the static flag.
 */
package com.adventnet.me.opmanager.server.alarmsone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AlarmsOneUtil {
     /**
      * prop is the object held by AlarmsOneConstants.aoProperties at construction, so reads
      * through prop see writes made through the static field as long as that field is not
      * reassigned.
      */
     public Properties prop = AlarmsOneConstants.aoProperties;
     /**
      * These string fields hold property key names, not the stored values.
      */
     public String ao_APIKey = "AO_APIKEY";
     public String ao_appKey = "AO_APPKEY";
     public String ao_status = "AO_STATUS";
     public String ao_user_email = "AO_USER_EMAIL";
     public String sync_status = "SYNC_STATUS";
     public String oauth_supported = "OAUTH_SUPPORTED";
 
     
     /**
      * Overwrites the file with every current entry and creates the file first if it is missing. A
      * write failure is printed and rethrown so callers learn the file was not saved, while a
      * failure while closing the stream is only printed.
      */
     public void updateProperties() throws Exception {
         FileOutputStream out = null;
         String confFilePath = AlarmsOneConstants.ALARMSONE_PROPERTIES;
         try {
             File file = new File(confFilePath);
             if (!file.exists()) {
                 file.createNewFile();
             }
             out = new FileOutputStream(file);
             AlarmsOneConstants.aoProperties.store(out, null);
         } catch (Exception exc) {
             exc.printStackTrace();
             throw exc;
         } finally {
             if (out != null) {
                 try {
                     out.close();
                 } catch (IOException e) {
                     e.printStackTrace();
                 }
             }
         }
     }
     
     /**
      * Returns an empty string rather than null when no email key is stored.
      */
     public String getUserEmailId(){
         if(prop.containsKey(ao_user_email)){
             return prop.getProperty(ao_user_email);
         }
         return "";
     }
 
     public Properties getAODetails() {
         return prop;
     }
 
     /**
      * Records the sync outcome as "true" or "false". It stores the given key only when no key is
      * present, so an existing key is kept, and then persists the change.
      */
     public void updateSync(String ao_apikey , boolean isSuccess) throws Exception {
         if(prop.containsKey(ao_APIKey)) {
             AlarmsOneConstants.aoProperties.setProperty(sync_status, String.valueOf(isSuccess));
         }else {
             AlarmsOneConstants.aoProperties.setProperty(sync_status, String.valueOf(isSuccess));
             AlarmsOneConstants.aoProperties.setProperty(ao_APIKey, ao_apikey);
         }
         updateProperties();
     }
 
     public void updateAOKey(String ao_apikey) throws Exception {
         AlarmsOneConstants.aoProperties.setProperty(ao_APIKey, ao_apikey);
         // The flag is cleared first because isOrgKey returns true at once while it is set;
         // without the reset, a key that was earlier stored as an org key would make any new key
         // count as one too.
         AlarmsOneConstants.isOAuthSupported = false;
         if(isOrgKey(ao_apikey)) {
             AlarmsOneConstants.aoProperties.setProperty(oauth_supported, "TRUE");
             AlarmsOneConstants.isOAuthSupported = true;
         }else {
             AlarmsOneConstants.aoProperties.setProperty(oauth_supported, "FALSE");
             AlarmsOneConstants.isOAuthSupported = false;
         }
         updateProperties();
     }
     
     /**
      * Returns true at once when the flag is already set. Otherwise it matches the trimmed key
      * against four alphanumerics, a dot, 32 or 33 alphanumerics, a dot, and 32 or 33
      * alphanumerics, and caches the result in the static flag. A null key throws
      * NullPointerException from trim.
      */
     public static boolean isOrgKey(String aoKey){
         if(AlarmsOneConstants.isOAuthSupported){
             return true;
         }
         boolean isOrgKey = Pattern.matches("^([a-zA-Z0-9]){4,4}+[\\.]([a-zA-Z0-9]){32,33}+[\\.]([a-zA-Z0-9]){32,33}$",
                 aoKey.trim());
         AlarmsOneConstants.isOAuthSupported = isOrgKey;
         return isOrgKey;
     }
 
     /**
      * Both JSON fields are read before any property changes, so a missing field throws from
      * getString and leaves the properties untouched. On success the integration is marked active
      * and the sync is marked as not yet done.
      */
     public void updateAODetails(String ao_apikey,JSONObject result) throws Exception {
         String userEmail = result.getString("userEmailId");
         String appKey = result.getString("appkey");
         AlarmsOneConstants.aoProperties.setProperty(ao_APIKey, ao_apikey);
         AlarmsOneConstants.aoProperties.setProperty(ao_appKey, appKey);
         AlarmsOneConstants.aoProperties.setProperty(ao_status, "TRUE");
         AlarmsOneConstants.aoProperties.setProperty(ao_user_email, userEmail);
         AlarmsOneConstants.aoProperties.setProperty(sync_status, "FALSE");
         AlarmsOneConstants.isOAuthSupported = false;
         if(isOrgKey(ao_apikey)) {
             AlarmsOneConstants.aoProperties.setProperty(oauth_supported, "TRUE");
             AlarmsOneConstants.isOAuthSupported = true;
         }else {
             AlarmsOneConstants.aoProperties.setProperty(oauth_supported, "FALSE");
             AlarmsOneConstants.isOAuthSupported = false;
         }
         updateProperties();
     }
 
     /**
      * Blanks the values instead of removing the keys, so getUserEmailId then returns the stored
      * empty string.
      */
     public void deleteAOEntries(String ao_apikey) throws Exception {
         AlarmsOneConstants.aoProperties.setProperty(ao_APIKey, "");
         AlarmsOneConstants.aoProperties.setProperty(ao_appKey, "");
         AlarmsOneConstants.aoProperties.setProperty(ao_status, "FALSE");
         AlarmsOneConstants.aoProperties.setProperty(ao_user_email, "");
         AlarmsOneConstants.aoProperties.setProperty(sync_status, "FALSE");
         AlarmsOneConstants.aoProperties.setProperty(oauth_supported, "FALSE");
         AlarmsOneConstants.isOAuthSupported = false;
         
         updateProperties();
     }
 
     /**
      * A status of 1 stores TRUE and any other value stores FALSE.
      */
     public void updateAOStatus(String ao_apikey,Integer status) throws Exception {
         AlarmsOneConstants.aoProperties.setProperty(ao_status, status ==1 ? "TRUE" : "FALSE");
         updateProperties();
     }
 
     /**
      * Only reads the static flag; nothing in this class sets it.
      */
     public static boolean isAOIntegEnabled() {
 	    return AlarmsOneConstants.isAOIntegEnabled;
 	}
 }
