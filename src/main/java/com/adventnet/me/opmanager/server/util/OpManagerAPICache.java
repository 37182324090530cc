/*
 * Keeps the session details of one API caller, namely user identity, domain, API key, time zone,
 * service, roles, permissions and per-module enable flags, as plain mutable fields. getProperties
 * packs them into a Properties table, and setProperties copies such a table back, overwriting a
 * field only when its key is present. setUserModuleMap stores the module map and also derives the
 * two summary flags isAllModulesEnabled and isAllCoreModulesEnabled from it. It only ever clears
 * those flags, so a fresh object starts with both true.
 */
package com.adventnet.me.opmanager.server.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Unchecked warnings come from the casts in setProperties that read USERROLE, userModuleMap and
 * visibleModuleMap back as generic List and Map types.
 */
@SuppressWarnings("unchecked")
public class OpManagerAPICache {

	/**
	 * Text fields start empty rather than null; getProperties treats an empty userName, domainName
	 * or apiKey as unset and omits the matching keys.
	 */
	private String userName = "";

	private String domainName = "";

	private String apiKey = "";
	
	private String timeZone = "";

	private long userId;

	private long loginId;

	private boolean isCustomer = false;

	private boolean isMSPCustomer = false;

	private boolean isUserAuthorized = false;

	private String serviceName = "System";

	private List<String> userRole;

	/**
	 * Stored and read under the key "userAuthMehod" with this same spelling, so the key and both
	 * converters must change together.
	 */
	private String userAuthMehod = "";
	
	private long createdTime = 0l;

	private boolean isCentralUser = false;

	private boolean isLoginAllowed = false;

	/**
	 * A null userModuleMap means no module data: getProperties then leaves out the module map, the
	 * visible map and both summary flags.
	 */
	private Map<String, Boolean> userModuleMap = null;
	private Map<String, Boolean> visibleModuleMap = null;

	private boolean isAllModulesEnabled = true;

	public void setUserName(String userName){
		this.userName = userName;
	}

	public String getUserName(){
		return this.userName;
	}

	public void setDomainName(String domainName){
		this.domainName = domainName;
	}

	public String getDomainName(){
		return this.domainName;
	}

	public void setAPIKey(String apiKey){
		this.apiKey = apiKey;
	}

	public String getAPIKey(){
		return this.apiKey;
	}

	public void setUserId(long userId){
		this.userId = userId;
	}

	public long getUserId(){
		return this.userId;
	}

	public void setLoginId(long loginId){
		this.loginId = loginId;
	}

	public long getLoginId(){
		return this.loginId;
	}

	public void setIsCustomer(boolean isCust){
		this.isCustomer = isCust;
	}

	public boolean isCustomer(){
		return this.isCustomer;
	}

	public void setIsMSPCustomer(boolean isCustomer) {
		this.isMSPCustomer = isCustomer;
	}

	public boolean isMSPCustomer() {
		return this.isMSPCustomer;
	}

	public void setAuthMethod(String authMethod){
		this.userAuthMehod = authMethod;
	}

	public String getAuthMethod(){
		return this.userAuthMehod;
	}

	public void setIsUserAuthorized(boolean isAuth){
		this.isUserAuthorized = isAuth;
	}

	public boolean isUserAuthorized(){
		return this.isUserAuthorized;
	}

	public void setTimeZone(String tz) {
		this.timeZone = tz;
	}

	public String getTimeZone() {
		return this.timeZone;
	}

	public void setServiceName(final String serviceName){
		this.serviceName = serviceName;
	}

	public String getServiceName(){
		return this.serviceName;
	}

	public void setUserRole(List<String> roles){
		this.userRole = roles;
	}

	public List<String> getUserRole(){
		return this.userRole;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public boolean isCentralUser() {
		return isCentralUser;
	}

	public void setCentralUser(boolean isCentralUser) {
		this.isCentralUser = isCentralUser;
	}

	public final boolean isLoginAllowed() {
		return isLoginAllowed;
	}

	public final void setLoginAllowed(boolean isLoginAllowed) {
		this.isLoginAllowed = isLoginAllowed;
	}

	public Map<String, Boolean> getUserModuleMap() {
		return userModuleMap;
	}

	/**
	 * Clears isAllModulesEnabled for every entry set to false, and also clears
	 * isAllCoreModulesEnabled when the key is in UserUtil.ITOM_CORE_MODULES; true entries never
	 * restore either flag. For example, {"a": true, "b": false} with "b" not a core module gives
	 * isAllModulesEnabled false and leaves isAllCoreModulesEnabled unchanged.
	 */
	public void setUserModuleMap(Map<String, Boolean> userModuleMap) {
		this.userModuleMap = userModuleMap;
		for(String key : userModuleMap.keySet()){
			if(!userModuleMap.get(key)){
				// A false "enableDPIModule" counts only when LicenseUtil reports the "DPI" or
				// "DPIEngine" module present; otherwise it is ignored and leaves both flags as
				// they were.
				if(!key.equals("enableDPIModule") || LicenseUtil.getInstance().isModulePresent("DPI") || LicenseUtil.getInstance().isModulePresent("DPIEngine")){
					if(UserUtil.ITOM_CORE_MODULES.contains(key)) {
						this.isAllCoreModulesEnabled = false;
					}					
					this.isAllModulesEnabled = false;
				}
			}
		}
	}

	public Map<String, Boolean> getVisibleModuleMap() {
		return visibleModuleMap;
	}

	public void setVisibleModuleMap(Map<String, Boolean> visibleModuleMap) {
		this.visibleModuleMap = visibleModuleMap;
	}

	public boolean isAllModulesEnabled() {
		return isAllModulesEnabled;
	}

	public void setIsAllModulesEnabled(
			boolean isAllModulesEnabled) {
		this.isAllModulesEnabled = isAllModulesEnabled;
	}

	private Set<String> permissions = null;

	public Set<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(Set<String> permissions) {
		this.permissions = permissions;
	}

	/**
	 * A null table is ignored, and a key that is absent leaves its field unchanged, so repeated
	 * calls merge rather than reset.
	 */
	public void setProperties(Properties prop){
		if(prop == null)
			return;
		// Properties.getProperty returns null for values that are not Strings, so these four
		// fields are only taken from String entries.
		if(prop.getProperty("USERNAME") != null){
			this.userName = prop.getProperty("USERNAME");
		}
		if(prop.getProperty("DOMAINNAME") != null){
			this.domainName = prop.getProperty("DOMAINNAME");
		}
		if(prop.getProperty("apiKey") != null){
			this.apiKey = prop.getProperty("apiKey");
		}
		if(prop.getProperty("timeZone") != null) {
			this.timeZone = prop.getProperty("timeZone");
		}
		// USERID and LOGIN_ID are read from their text, so both a Long and the string that
		// getProperties writes are taken; createdTime must be stored as a Long object.
		if(prop.get("USERID") != null){
			this.userId = Long.parseLong(prop.get("USERID").toString());
		}
		if(prop.get("LOGIN_ID") != null){
			this.loginId = Long.parseLong(prop.get("LOGIN_ID").toString());
		}
		// Flags are cast to Boolean, so they must be stored as Boolean objects, as getProperties'
		// autoboxing puts them; a String "true" would throw ClassCastException.
		if(prop.get("isCustomer") != null){
			this.isCustomer = ((Boolean)prop.get("isCustomer")).booleanValue();
		}
		if(prop.get("isMSPCustomer") != null) {
			this.isMSPCustomer = ((Boolean)prop.get("isMSPCustomer")).booleanValue();
		}
		if(prop.get("userAuthMehod") != null){
			this.userAuthMehod = (String)prop.get("userAuthMehod");
		}
		if(prop.get("isUserAuthorized") != null){
			this.isUserAuthorized = ((Boolean)prop.get("isUserAuthorized")).booleanValue();
		}
		if(prop.get("SERVICENAME") != null){
			this.serviceName = prop.getProperty("SERVICENAME");
		}
		if(prop.get("USERROLE") != null){
			this.userRole = (List<String>)prop.get("USERROLE");
		}
		if(prop.get("createdTime") != null){
			this.createdTime = (Long)prop.get("createdTime");
		}
		if(prop.get("CENTRAL_USER") != null){
			this.isCentralUser = ((Boolean)prop.get("CENTRAL_USER")).booleanValue();
		}
		if(prop.get("userModuleMap") != null){
			this.userModuleMap = (Map<String, Boolean>) prop.get("userModuleMap");
		}
		if(prop.get("visibleModuleMap") != null){
			this.visibleModuleMap = (Map<String, Boolean>) prop.get("visibleModuleMap");
		}
		if(prop.get("isAllModulesEnabled") != null){
			this.isAllModulesEnabled = ((Boolean)prop.get("isAllModulesEnabled")).booleanValue();
		}
		if(prop.get("isAllCoreModulesEnabled") != null){
			this.isAllCoreModulesEnabled = ((Boolean)prop.get("isAllCoreModulesEnabled")).booleanValue();
		}
	}

	/**
	 * Builds a new table on each call. A USERID of 42 becomes the string "42", which setProperties
	 * parses back, while the flags and createdTime go in as boxed Boolean and Long objects.
	 */
	public Properties getProperties(){
		Properties prop = new Properties();
		// All per-user entries depend on a non-empty user name; with none, only the service, time
		// zone, roles, permissions and any domain or API key are written.
		if(this.userName != null && !"".equals(this.userName)){
			prop.setProperty("USERNAME", this.userName);
			prop.setProperty("USERID", String.valueOf(this.userId));
			prop.setProperty("LOGIN_ID", String.valueOf(this.loginId));
			prop.put("isCustomer", this.isCustomer);
			prop.put("isMSPCustomer", this.isMSPCustomer);
			prop.put("isUserAuthorized", this.isUserAuthorized);
			prop.put("userAuthMehod", this.userAuthMehod);
			prop.put("createdTime", this.createdTime);
			prop.put("CENTRAL_USER", this.isCentralUser);
			prop.put("LOGIN_ALLOWED", this.isLoginAllowed);
			if(this.userModuleMap != null){
				prop.put("userModuleMap", this.userModuleMap);
				prop.put("visibleModuleMap", this.visibleModuleMap);
				prop.put("isAllModulesEnabled", this.isAllModulesEnabled);
				prop.put("isAllCoreModulesEnabled", this.isAllCoreModulesEnabled);
			}
		}

		if(this.domainName != null && !"".equals(this.domainName)){
			prop.setProperty("DOMAINNAME", this.domainName);
		}

		if(this.apiKey != null && !"".equals(this.apiKey)){
			prop.setProperty("apiKey", this.apiKey);
		}

		prop.setProperty("timeZone", this.timeZone);

		prop.setProperty("SERVICENAME", this.serviceName);
		prop.put("USERROLE", this.userRole);
		// A null permission set is written as an empty immutable set, so the PERMISSIONS key is
		// always present.
		prop.put("PERMISSIONS", this.permissions == null? Collections.emptySet() : this.permissions);
		return prop;
	}

	public boolean isAllCoreModulesEnabled() {
		return isAllCoreModulesEnabled;
	}

	public void setAllCoreModulesEnabled(boolean isAllCoreModulesEnabled) {
		this.isAllCoreModulesEnabled = isAllCoreModulesEnabled;
	}

	/**
	 * Declared last but still initialized to true at construction, like the other fields, before
	 * any setter runs.
	 */
	private boolean isAllCoreModulesEnabled = true;
	
}
