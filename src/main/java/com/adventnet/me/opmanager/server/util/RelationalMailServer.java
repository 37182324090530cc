/*
 * Persists outgoing mail server settings in the MailServer table, keyed by a settings id where 1
 * is labelled primary and any other id secondary, with an optional link to an OAuth provider kept
 * in the MailServerVsOAuthProviderMapping table. Adds and updates go through
 * updateMailServerSettings, which checks the in-memory cache NmsUtil.mailServerDetailsHash to
 * choose between insert and update and to compare the old and new OAuth state, then writes an
 * audit entry. These writes leave that cache untouched. Dependent state is refreshed by the
 * follow-up calls instead: postMailServerConfig calls NmsUtil.loadMailServerSettings and pushes
 * settings to other components, and postDeleteSecondaryMailServerHandler drops id 2 from the
 * cache. loadMailServerSettings reads the table back into one Properties per id.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netutils.fw.plugin.PluginUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.opm.StartupHandlerUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class RelationalMailServer {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static RelationalMailServer handler = null;
    /**
     * Shared map from audit message keys to operation ids; each audit entry stores the looked-up
     * id as a string, which becomes "null" when the key is absent.
     */
    Map auditOperations=OpManagerServerUtil.auditOperations;
    /**
     * Set by loadMailServerSettings when a PPM setup has a basic-auth server whose host name
     * contains "gmail" or "office365", and cleared there when any loaded server uses OAuth.
     */
    public static boolean googleMicrosoftMailserver=false;
    private RelationalMailServer() {
        
    }
    
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static RelationalMailServer getInstance() {
        if (handler == null) {
            handler = new RelationalMailServer();
        }
        return handler;
    }  

    /**
     * Reads only the in-memory cache, not the database, so the result reflects the last load;
     * returns null when the id has no entry.
     */
    public Properties getMailServerSettings(int settId) {
        if(NmsUtil.mailServerDetailsHash.containsKey(settId)) {
            return (Properties)NmsUtil.mailServerDetailsHash.get(settId);
        }
        return null;
    }
    
    /**
     * Inserts a new MailServer row from form-style keys, defaulting the id to "1" and TLS to
     * "off", and links an OAuth provider when isOAuth is "true". The finally block always writes
     * one audit entry: level 3 with a primary or secondary label on success, level 1 on any
     * exception. Returns false only on exception; a missing or non-numeric oauthID throws at the
     * mapping step, after DataAccess.add has run.
     */
    private boolean addMailServerSettings(Properties props){
        if(props == null) return false;
        Properties auditProps =new Properties();
        try {              
            String settId=props.getProperty("settingsId", "1"); 
            String serverName = props.getProperty("mailservername","");
            String serverPort = props.getProperty("mailserverport", "");
            String strAuth = props.getProperty("requiresauth", "no");
            String mailuserName= props.getProperty("mailusername", "");
            String mailpassword= props.getProperty("mailpassword", "");
            String emailid = props.getProperty("emailid", "");
            String fromemailid= props.getProperty("fromemailid", "");
            String securemode=props.getProperty("securemode","");
            String timeout=props.getProperty("timeout","");
            String tlsMode=props.getProperty("tlsMode","off");
            auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.addmailserversettings")+"");
            auditProps.put("TIME",System.currentTimeMillis()+"");
            auditProps.put("MOID",-1);
            DataObject data=DataAccess.constructDataObject();
            Row row=new Row("MailServer");
            row.set("SETTINGSID", settId);
            row.set("MAILSERVERNAME", serverName);
            row.set("MAILSERVERPORT", serverPort);
            row.set("AUTHENTICATE", strAuth);
            row.set("AUTHUSERNAME", mailuserName);
            // With an empty user name the password is blanked, so no password is stored without a
            // user name.
            if("".equals(mailuserName)) {
            	mailpassword="";
            }
            row.set("AUTHPASSWORD", mailpassword);
            row.set("TOEMAILID", emailid);
            // New rows always start with status 0.
            row.set("MAILSERVERSTATUS",new Integer(0));
            row.set("FROMEMAILID", fromemailid);
            row.set("SSLENABLED", securemode);
            row.set("TIMEOUT", timeout);
            row.set("TLSENABLED", tlsMode);
            data.addRow(row);
            DataAccess.add(data);
            Boolean isOAuth = Boolean.valueOf(props.getProperty("isOAuth","false"));
            if(isOAuth) {
                String oauthID = props.getProperty("oauthID");
                updateMailServerOAuthMapping(Integer.parseInt(settId), Long.parseLong(oauthID), "add");
            }
            mailpassword = null;
            String mesg = NmsUtil.GetString("webclient.admin.mailsettings.success");
            // Only id "1" gets the primary label; any other id, not just "2", is audited as
            // secondary.
            if(settId.equals("1")) {
                auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.mailsettings.primary")+mesg);
            } else {
                auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.mailsettings.secondary")+mesg);
            }
            auditProps.put("LEVEL",3);
            // Changes synced from a central server are attributed to user System at client address
            // Central.
            if (props.getProperty("isSettingsSync", "false").equals("true")) {
                auditProps.put("USERNAME", "System");
                auditProps.put("CLIENTADDRESS","Central");
            }
        }catch(Exception e) {
            e.printStackTrace();
            auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.mailsettings.failure"));
            auditProps.put("LEVEL",1);
            return false;
        }finally{
            AuditUtil.getInstance().auditEntry(auditProps);
        }
        return true;
    }
    
    
    /**
     * Updates an existing row. When the id is not in NmsUtil.mailServerDetailsHash, the whole call
     * goes to addMailServerSettings and its result is returned; addMailChk then stops the finally
     * block from writing a second audit entry. A null or non-numeric settingsId, or a non-numeric
     * timeout, throws before anything is written, and the call returns false with a failure audit.
     */
    public boolean updateMailServerSettings(Properties props){
        Properties auditProps = new Properties();
        boolean addMailChk = false;
        if(props == null) return false;
        try {
            auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.updatemailserversettings")+"");
            auditProps.put("TIME",System.currentTimeMillis()+"");
            auditProps.put("MOID",-1);
            String settId = props.getProperty("settingsId");
            if(!NmsUtil.mailServerDetailsHash.containsKey(Integer.parseInt(settId))) {
                addMailChk = true;
                return addMailServerSettings(props);
            }
            UpdateQuery uquery = new UpdateQueryImpl("MailServer");
            String mailserver = props.getProperty("mailservername","");
            String securemode = props.getProperty("securemode","");
            String port = props.getProperty("mailserverport","");
            String auth = props.getProperty("requiresauth","no");
            String authuser = props.getProperty("mailusername","");
            String authpass = props.getProperty("mailpassword","");
            String tomailid = props.getProperty("emailid","");
            String fromemailid = props.getProperty("fromemailid","");
            String timeout=props.getProperty("timeout","");
            String tlsMode=props.getProperty("tlsMode","off");
            // Parsing rejects an empty or non-numeric timeout before the database is touched: "30"
            // gives 30000, while "" throws and the call returns false.
            int timeOutInMillis =Integer.parseInt(timeout)*1000 ;
            uquery.setUpdateColumn("MAILSERVERNAME", mailserver);
            uquery.setUpdateColumn("MAILSERVERPORT", port);
            uquery.setUpdateColumn("AUTHENTICATE", auth);
            uquery.setUpdateColumn("AUTHUSERNAME", authuser);
    		// The stored password is replaced only when a non-empty one is sent and auth is
    		// exactly "on"; otherwise the existing column value is left as it is.
    		if(authpass!=null&&!authpass.equalsIgnoreCase("")&&auth.equals("on")) {
    			uquery.setUpdateColumn("AUTHPASSWORD",authpass);
    		}
        	// An empty user name also sets the password column to blank, the same rule
        	// addMailServerSettings applies.
        	if("".equals(authuser)) {
        		uquery.setUpdateColumn("AUTHPASSWORD","");   
        	}
            uquery.setUpdateColumn("TOEMAILID", tomailid);
            uquery.setUpdateColumn("FROMEMAILID", fromemailid);
            uquery.setUpdateColumn("SSLENABLED", securemode);
            uquery.setUpdateColumn("TIMEOUT", timeout);
            uquery.setUpdateColumn("TLSENABLED", tlsMode);
            uquery.setCriteria(new Criteria(new Column("MailServer","SETTINGSID"),settId,QueryConstants.EQUAL));
            DataAccess.update(uquery);
            authpass = null;
            Boolean isOAuth = Boolean.valueOf(props.getProperty("isOAuth","false"));
            // Nothing here refreshes the cache, so the cached entry still holds the pre-update
            // OAuth state. New on with old on updates the mapping, new on with old off adds it,
            // new off with old on removes it using the old oauthID, and both off does nothing.
            Properties mailProp = (Properties)(NmsUtil.mailServerDetailsHash.get(Integer.parseInt(settId)));
            boolean isOAuthPre=Boolean.parseBoolean(mailProp.getProperty("isOAuth"));
            String preOAuthID = mailProp.getProperty("oauthID");
            if(isOAuth) {
                String oauthID = props.getProperty("oauthID");
                if(isOAuthPre) {
                    updateMailServerOAuthMapping(Integer.parseInt(settId), Long.parseLong(oauthID), "update");
                } else {
                    updateMailServerOAuthMapping(Integer.parseInt(settId), Long.parseLong(oauthID), "add");
                }
            } else {
                if(isOAuthPre) {
                    updateMailServerOAuthMapping(Integer.parseInt(settId), Long.parseLong(preOAuthID), "remove");
                }
            }
            String mesg = NmsUtil.GetString("webclient.audit.mailsettings.update.success");
            if(settId.equals("1")) {
                auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.mailsettings.primary")+mesg);
            } else {
                auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.mailsettings.secondary")+mesg);
            }
            auditProps.put("LEVEL",3);
            if (props.getProperty("isSettingsSync", "false").equals("true")) {
                auditProps.put("USERNAME", "System");
                auditProps.put("CLIENTADDRESS","Central");
            }
        }catch(Exception e) {
            e.printStackTrace();
            auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.audit.mailsettings.update.failure"));
            auditProps.put("LEVEL",1);
            return false;
        }finally{
            if(!addMailChk) {
                AuditUtil.getInstance().auditEntry(auditProps);
            }
        }
        return true;
    }
    
    /**
     * Deletes the row and its OAuth mapping only when the id is cached; an uncached id does
     * nothing and still returns true. The audit entry always uses the secondary label, and its
     * failure is caught separately, so only a failing delete returns false. The cache itself is
     * not changed here.
     */
    public boolean deleteMailServerSettings(int settId, boolean isSettingsSyncFromCentral) {
        try {
            if (NmsUtil.mailServerDetailsHash
                .containsKey(settId)) { 
                DataAccess.delete(new Criteria(new Column("MailServer",
                    "SETTINGSID"), settId,
                    QueryConstants.EQUAL));
                // The -1 has no effect, since remove matches on the mail server id alone.
                updateMailServerOAuthMapping(settId, -1, "remove");
                try {
                    Properties auditProps = new Properties();
                    auditProps.put(
                        "OPERATIONID",
                        auditOperations.get("webclient.audit.deletemailserversettings")
                            + "");
                    auditProps.put("TIME",
                        System.currentTimeMillis() + ""); // No I18N
                    auditProps.put("MOID", -1);
                    auditProps
                        .put(
                            "DESCRIPTION",
                            NmsUtil
                                .GetString("webclient.audit.mailsettings.secondary")
                                + NmsUtil
                                    .GetString("webclient.api.admin.deletemailserver.success")); // No I18N
                    auditProps.put("LEVEL", 3);
                    if (isSettingsSyncFromCentral) {
                        auditProps.put("USERNAME", "System");
                        auditProps.put("CLIENTADDRESS","Central");
                    }
                    AuditUtil.getInstance().auditEntry(auditProps);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Applies saved settings to dependent components; with null input it reads id 1 from the
     * database. The steps run in this order: NmsUtil settings reload, startup handler update for
     * non-OAuth servers only, plugin SMTP update, an APM push on a background thread, the rebrand
     * notification address for any id but 2, and a background connection test when SSL or TLS is
     * "on". Any exception, including no row for id 1 or a missing settingsId, is logged with its
     * message and skips the remaining steps.
     */
    public void postMailServerConfig(Properties postMailServerConfigProps) {
        try {
            OpManagerLogger.printLog(1,"RelationalMailServer.postMailServerConfig() :: Going to handle Mail Sever post configurations.");
            if(postMailServerConfigProps == null) {
                postMailServerConfigProps = (Properties) loadMailServerSettings().get(1);
            }
            String secureMode = postMailServerConfigProps.getProperty("securemode");
            boolean isTLSEnabled = "on".equals(postMailServerConfigProps.getProperty("tlsMode"));
            String fromEmailId = postMailServerConfigProps.getProperty("fromemailid");
            boolean isOAuth = Boolean.parseBoolean(postMailServerConfigProps.getProperty("isOAuth", "false"));
            // Only id 2 counts as secondary; the flag also skips the rebrand step and is passed to
            // the connection test.
            boolean isSecondary = Integer.parseInt(postMailServerConfigProps.getProperty("settingsId")) == 2;

            OpManagerLogger.printLog(1,"RelationalMailServer.postMailServerConfig() :: Post mail server config handling starts");
            NmsUtil.loadMailServerSettings();
            if(!isOAuth) {
                StartupHandlerUtil.getInstance().updateMailServerSettings();
            }
            new PluginUtil().updateSMTPSettings();
            
            if(CommonUtil.isAppManagerInstalled()) {
                OpManagerLogger.printLog(1,"RelationalMailServer.postMailServerConfig() :: Proceeding to start a thread to push Mail server configuration to APM Plugin");
                // The push runs on its own thread, so this method returns without waiting for the
                // APM plugin.
                Thread pluginPushMailServerThread = new Thread(() -> {
                    AppManagerRequestUtil.pushMailServerConfigurations(false);
                });
                pluginPushMailServerThread.start();
            }
            if (!isSecondary) {
                Properties brandPropsToWrite = new Properties();
                brandPropsToWrite.setProperty("notificationMailId", fromEmailId);
                RebrandingUtil.getInstance().updateRebrandFile(brandPropsToWrite);
            }
            // A null securemode throws here and is logged by the catch, skipping the test.
            if (secureMode.equals("on") || isTLSEnabled) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        APIUtil.getInstance().testMailServerConnection(isSecondary);
                    }
                }).start();
            }
        } catch(Exception e) {
            OpManagerLogger.printLog(1,"RebrandingUtil.postMailServerConfig() : Exception occurred :: "+e.getMessage());
        }
    }

    /**
     * Removes id 2 from the in-memory cache, which deleteMailServerSettings leaves as it is. When
     * the APM plugin is installed, it then pushes the deletion on a background thread. Exceptions
     * are only logged.
     */
    public void postDeleteSecondaryMailServerHandler() {
        try {
            NmsUtil.mailServerDetailsHash.remove(new Integer(2));
            OpManagerLogger.printLog(1,"RelationalMailServer.postDeleteSecondaryMailServerHandler() :: Post delete secondary mail server operation starts");
            if(AppManagerAuthUtil.isAppManagerInstalled()) {
                OpManagerLogger.printLog(1,"RelationalMailServer.postDeleteSecondaryMailServerHandler() :: Proceeding to start a thread to delete secondary Mail server configuration in APM Plugin");
                Thread plugindeleteMailServerThread = new Thread(() -> {
                    AppManagerRequestUtil.pushMailServerConfigurations(true);
                });
                plugindeleteMailServerThread.start();
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1,"RebrandingUtil.postDeleteSecondaryMailServerHandler() : Exception occurred :: "+e.getMessage());
        }
    }

	/**
	 * Reads every MailServer row in ascending SETTINGSID order into a map from Integer id to
	 * Properties. For requiresauth, securemode and tlsMode, a stored "on" becomes "true" and
	 * anything else "false". authType is "OAuth" with its oauthID when a mapping exists, else
	 * "Basic" with an empty oauthID. Any exception, such as a null column value put into
	 * Properties, stops the loop and returns the entries built so far.
	 */
	public static Map loadMailServerSettings() {
		Map mailServerDetails = new Hashtable();
		try {
            int mailServertimeOut = 10000;
            boolean oauthConfigured=false;
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("MailServer"));
			selectQuery.addSelectColumn(new Column("MailServer", "*"));
			selectQuery.addSortColumn(new SortColumn("MailServer","SETTINGSID",true));
			DataObject dataObj = DataAccess.get(selectQuery);			
			for(Iterator itr = dataObj.getRows("MailServer"); itr.hasNext();) {
				Row rs = (Row)itr.next();
				Properties mailServerProps = new Properties();
				int settingsId = (Integer)rs.get("SETTINGSID");
				String mailserver = (String)rs.get("MAILSERVERNAME");				
				int mailport = ((Integer)rs.get("MAILSERVERPORT"));				
				String auth = (String)rs.get("AUTHENTICATE");
				String authuser  = (String)rs.get("AUTHUSERNAME");
				String authpass =  (String)rs.get("AUTHPASSWORD");
				String email = (String)rs.get("TOEMAILID");
				String fromemail = (String)rs.get("FROMEMAILID");
				String securemode=(String)rs.get("SSLENABLED");
                String tlsMode=(String)rs.get("TLSENABLED");
				// A null TIMEOUT becomes the string "null", which then fails the parse below and
				// ends the loop.
				String timeout=(Integer)rs.get("TIMEOUT")+"";
                String authType="Basic";
                // Runs one mapping query per row; -1 means no OAuth mapping.
                long oauthID=getMailServerOAuthMapping(settingsId);
                if(oauthID!=-1) {
                      authType="OAuth";
                }
                int timeOutInMillis =Integer.parseInt(timeout)*1000 ;
                if(timeOutInMillis>mailServertimeOut){
                    mailServertimeOut=timeOutInMillis;
                }
				// Both a null and the literal text "null" are stored as an empty from-address.
				if(fromemail==null || fromemail.equalsIgnoreCase("null"))
					fromemail = "";
				mailServerProps.put("settingsId",settingsId+"");
				mailServerProps.put("mailservername", mailserver);
				mailServerProps.put("mailserverport", mailport+"");
				if(auth != null && auth.trim().equals("on"))
				{
					mailServerProps.put("requiresauth","true");
				} 
				else
				{
					mailServerProps.put("requiresauth","false");
				}
				mailServerProps.put("mailusername", authuser);
				mailServerProps.put("mailpassword", authpass);
				mailServerProps.put("emailid", email);
				mailServerProps.put("fromemailid", fromemail);
        		mailServerProps.put("timeout", timeout);
                if(securemode!=null && (securemode.equals("on"))){
                    mailServerProps.put("securemode","true");
                }else {
                    mailServerProps.put("securemode","false");
                }
                if(tlsMode!=null && (tlsMode.equals("on"))){
                    mailServerProps.put("tlsMode","true");
                }else {
                    mailServerProps.put("tlsMode","false");
                }
                mailServerProps.put("authType",authType);
                if(authType.equalsIgnoreCase("OAuth")) {
                    mailServerProps.put("isOAuth","true");
                    mailServerProps.put("oauthID",oauthID+"");
                    oauthConfigured=true;
                } else {
                    mailServerProps.put("isOAuth","false");
                    mailServerProps.put("oauthID","");
                    // Only basic-auth rows on a PPM setup can raise the flag, by substring match
                    // on the host name, e.g. "smtp.gmail.com".
                    if(OpmCommonUtil.getInstance().isPPMSetup() && (mailserver.contains("gmail") || mailserver.contains("office365"))) {
                        googleMicrosoftMailserver=true;
                    }
                }
				mailServerDetails.put(new Integer(settingsId), mailServerProps);					
			}
			// The flag is cleared after the loop, so one OAuth row on any id overrides a gmail or
			// office365 match on another. When no row matches either case, the flag keeps its
			// earlier value.
			if(oauthConfigured) {
                googleMicrosoftMailserver=false;
            }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return mailServerDetails;
	}
	
    /**
     * Writes the mapping row for one mail server id. "add" inserts a row, "update" rewrites
     * OAUTH_ID on rows with that id, and "remove" deletes them and ignores oauthID. Matching on
     * the method string is case-insensitive, and any other string does nothing. Errors are printed
     * and swallowed, so callers cannot tell that a mapping write failed.
     */
    private void updateMailServerOAuthMapping(int mailserverID,long oauthID, String method) {
        if("add".equalsIgnoreCase(method)) {
            try {
                DataObject mapData = DataAccess.constructDataObject();
                Row mapRow = new Row("MailServerVsOAuthProviderMapping");
                mapRow.set("MAILSERVER_ID", mailserverID);
                mapRow.set("OAUTH_ID", oauthID);
                mapData.addRow(mapRow);
                DataAccess.add(mapData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if("update".equalsIgnoreCase(method)) {
            try {
                UpdateQuery uquery = new UpdateQueryImpl("MailServerVsOAuthProviderMapping");
                uquery.setUpdateColumn("MAILSERVER_ID", mailserverID);
                uquery.setUpdateColumn("OAUTH_ID", oauthID);
                uquery.setCriteria(new Criteria(new Column("MailServerVsOAuthProviderMapping","MAILSERVER_ID"),mailserverID,QueryConstants.EQUAL));
                DataAccess.update(uquery);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if("remove".equalsIgnoreCase(method)) {
            try {
                DataAccess.delete(new Criteria(new Column("MailServerVsOAuthProviderMapping","MAILSERVER_ID"),mailserverID,QueryConstants.EQUAL));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns the OAUTH_ID of the first mapping row for the id, or -1 when there is none or the
     * query fails; loadMailServerSettings reads -1 as basic auth.
     */
    private static long getMailServerOAuthMapping(int mailserverID){
        long oauthID=-1;
        try {
            SelectQueryImpl mapSelectQuery = new SelectQueryImpl(new Table("MailServerVsOAuthProviderMapping"));
            mapSelectQuery.addSelectColumn(new Column("MailServerVsOAuthProviderMapping", "*"));
            mapSelectQuery.setCriteria(new Criteria(new Column("MailServerVsOAuthProviderMapping","MAILSERVER_ID"),mailserverID,QueryConstants.EQUAL));
            DataObject mapDataObj = DataAccess.get(mapSelectQuery);
            Row mapRow = mapDataObj.getRow("MailServerVsOAuthProviderMapping");
            if (mapRow != null){
                oauthID = (Long) mapRow.get("OAUTH_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oauthID;
    }

    /**
     * Checks ids 1 and 2 only, with one query each. Passing -1 returns true whenever id 1 or 2 has
     * no mapping, since -1 is the not-found value.
     */
    public boolean isOAuthMapped(long oauthID) {
        if(getMailServerOAuthMapping(1)==oauthID || getMailServerOAuthMapping(2)==oauthID) {
            return true;
        }
        return false;
    }
}
