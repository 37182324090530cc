/*
 * Holds one REST API operation as assembled by APIContainer: its module path, name, method and
 * version, the handler that runs it, per-product context flags, permissions grouped by product id,
 * scope parameters and free-form properties. It is a plain mutable holder with no validation;
 * APIContainer fills it while loading and stores it for lookup by getOperation.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.api.handler.APIHandler;

import java.util.Map;
import java.util.Set;

public class ApiOperation {
  private  String modulePath;
  private  String name;
  private  String method;
  /**
   * Kept as the text "true" or "false"; APIContainer sets "true" when the EXPOSED_API column is
   * false.
   */
  private  String internalAPI;
  private  String version;
  private String module;
  /**
   * On an MSP central, APIContainer allows the operation unless this value is "00".
   */
  private String mspRequestFlow;
  /**
   * Maps product keys such as "OPM" to flag strings, where position N is '1' when context N is
   * enabled.
   */
  private  Map<String,String> context;
  /**
   * Defaults to true; APIContainer overrides it from the DEMO column only in online demo mode.
   */
  private boolean isSupported = true;
  private boolean mspRequestPriority = false;
  private boolean isDemo;
  private  APIHandler handler;
  /**
   * Maps a product id to role names. This field, accessRestrictPermissions and scopeParams stay
   * null when the operation has no matching rows.
   */
  private  Map<Integer,Set<String>> permissions;
  private  Map<Integer,Set<String>> accessRestrictPermissions;
  private  Map<String,String> scopeParams = null;
  private  Map<String,String> apiProperties = null;

  public String getModulePath() {
    return modulePath;
  }
  public void setModulePath(String modulePath) {
    this.modulePath = modulePath;
  }
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  public String getMethod() {
    return method;
  }
  public void setMethod(String method) {
    this.method = method;
  }
  public Map<String, String> getContext() {
    return context;
  }
  public void setContext(Map<String, String> context) {
    this.context = context;
  }
  public String getInternalAPI() {
    return internalAPI;
  }
  public void setInternalAPI(String internalAPI) {
    this.internalAPI = internalAPI;
  }
  public String getVersion() {
	return version;
  }
  public void setVersion(String version) {
	this.version = version;
  }
  public boolean isSupported() {
    return isSupported;
  }
  public void setSupported(boolean isSupported) {
    this.isSupported = isSupported;
  }
  public APIHandler getHandler() {
    return handler;
  }
  public void setHandler(APIHandler handler) {
    this.handler = handler;
  }
  public String getModule() {
    return module;
  }
  public void setModule(String module) {
    this.module = module;
  }
  public boolean isDemo() {
    return isDemo;
  }
  public void setDemo(boolean isDemo) {
    this.isDemo = isDemo;
  }
  public String getMSPRequestFlow(){
    return mspRequestFlow;
  }
  public void setMSPRequestFlow(String mspRequestFlow){
    this.mspRequestFlow = mspRequestFlow;
  }
  public boolean getMSPRequestPriority(){
    return mspRequestPriority;
  }
  public void setMSPRequestPriority(boolean mspRequestPriority){
    this.mspRequestPriority= mspRequestPriority;
  }
  /**
   * Requires setContext to have been called first; returns null for a product key that is not in
   * the map.
   */
  public String getProductContext(String productName){
      return context.get(productName);
  }

    public Map<Integer, Set<String>> getPermissions() {
        return permissions;
    }

    public void setPermissions(Map<Integer, Set<String>> permissions) {
        this.permissions = permissions;
    }

    public Map<Integer, Set<String>> getAccessRestrictPermissions() {
        return accessRestrictPermissions;
    }

    public void setAccessRestrictPermissions(Map<Integer, Set<String>> accessRestrictPermissions) {
        this.accessRestrictPermissions = accessRestrictPermissions;
    }

    public Map<String,String> getScopeParams() {
        return scopeParams;
    }

    public void setScopeParams(Map<String,String> scopeParams) {
        this.scopeParams = scopeParams;
    }

    public Map<String, String> getApiProperties() {
        return apiProperties;
    }

    public void setApiProperties(Map<String, String> apiProperties) {
        this.apiProperties = apiProperties;
    }
    
    /**
     * A missing key reads as "false", and any value other than "true" in any letter case gives
     * false; setApiProperties must have been called first.
     */
    public boolean getBooleanProp(String propertyName){
        return Boolean.valueOf(apiProperties.getOrDefault(propertyName,"false"));
    }
}
