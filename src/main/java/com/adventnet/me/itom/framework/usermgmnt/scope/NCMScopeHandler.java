/*
 * Decides whether the current API caller may act on the object named by one request parameter,
 * returning true to allow and false to refuse. Every method takes the same ScopeValidationData,
 * request and response triple and reads the caller's user ID from APIUtil. Most let an
 * admin-server user or an absent parameter value through, then compare the requested ID or IDs
 * with a per-user list or lookup from NCMUserMgmtUtil, NCMScopeUtil, RESTApiQueryUtil or the
 * persistence layer. Multi-ID checks share one subset test: remove the user's allowed IDs from the
 * requested list, and allow only if nothing is left. The class keeps no state besides its logger,
 * so methods can run in any order; each catches Exception, logs it at SEVERE and refuses.
 */
package com.adventnet.me.itom.framework.usermgmnt.scope;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.ncm.api.NCMScopeUtil;
import com.adventnet.ncm.api.NCMSelectQueryUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.devicemgmt.configlet.NCMConfigletGroupUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Every check is recomputed from the caller's user ID on each call, so no per-user result is
 * cached here.
 */
public class NCMScopeHandler {
	 private static final Logger LOGGER = Logger.getLogger(NCMScopeHandler.class.getName());

	 /**
	  * Parses the parameter as one Long resource ID and delegates the decision for the caller to
	  * NCMUserMgmtUtil. A value such as "abc" makes Long.valueOf throw NumberFormatException,
	  * which the catch turns into a refusal.
	  */
	 public boolean isResourceAvailableForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 // A null parameter means the request names nothing to scope, so it passes;
			 // admin-server users skip the check entirely.
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 Long resourceID = Long.valueOf(scopeData.getParamValue());
			 return NCMUserMgmtUtil.getInstance().isResourceAvailableForUser(APIUtil.getInstance().getUserId(), resourceID);
		 } catch (Exception e) {
			 // A failed lookup or parse in this method refuses rather than allows.
			 LOGGER.log(Level.SEVERE, "### Exception in isResourceAvailableForUser : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * All requested resource IDs must be among the keys of the caller's available-resources map.
	  * For example, requesting [3, 5, 7] when the user holds {3, 5} leaves [7] after removeAll, so
	  * the request is refused; requesting [3, 5] leaves an empty list and passes.
	  */
	 public boolean isResourcesAvailableForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 ArrayList resourceIds = (ArrayList)RESTApiQueryUtil.getInstance().getAsLongList(scopeData.getParamValue());
			 LinkedHashMap userResource = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(APIUtil.getInstance().getUserId());
			 // Only the map's keys take part in the test; its values are ignored.
			 ArrayList userResourceList = new ArrayList(userResource.keySet());
			 // A parameter that parses to a null list is refused rather than allowed.
			 if (resourceIds == null || userResourceList == null) {
				 return false;
			 }
			 // removeAll matches by equals, so the requested IDs and the map keys must be the same
			 // boxed type for a match to count.
			 resourceIds.removeAll(userResourceList);
			 if (resourceIds.size() <= 0) {
				 return true;
			 }           
			 else {
				 return false;
			 } 	
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isResourceAvailableForUser : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * The parameter is one execution ID that must appear in the caller's configlet-audit list
	  * from NCMScopeUtil. If that list is null, contains throws, and the catch ends it as a
	  * refusal.
	  */
	 public boolean isConfigletAuditAvailableForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 Long executionID = Long.valueOf(scopeData.getParamValue());
			 ArrayList execList = NCMScopeUtil.getInstance().getUserConfigletAudits(APIUtil.getInstance().getUserId());
			 if(execList.contains(executionID)){
				 return true;
			 }
			 else
				 return false;
		 }
		 catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception while checking configlet audits for user : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * Several execution IDs: a null or empty audit list refuses before the requested list is
	  * examined, while a requested list that parses to null is allowed.
	  */
	 public boolean isConfigletAuditsAvailableForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 ArrayList executionIdList = (ArrayList)RESTApiQueryUtil.getInstance().getAsLongList(scopeData.getParamValue());
			 ArrayList execList = NCMScopeUtil.getInstance().getUserConfigletAudits(APIUtil.getInstance().getUserId());
			 if(execList == null || execList.isEmpty()){
				 return false;
			 }
			 if(executionIdList == null){
				 return true;
			 }
			 // Subset test: for example, requested [10, 11] against audits [10, 11, 12] leaves
			 // nothing, so the request is allowed.
			 executionIdList.removeAll(execList);
			 if(executionIdList.size() <= 0){
				 return true;
			 }
			 else
				 return false;
		 }
		 catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception while checking configlet audits for user : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * Configlet IDs are checked against the configlets associated with the caller's login name,
	  * which is resolved from APIUtil's login ID rather than the user ID used elsewhere.
	  */
	 public boolean isConfigletsAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 ArrayList tempList = (ArrayList)RESTApiQueryUtil.getInstance().getAsLongList(scopeData.getParamValue());
			 ArrayList userConfigletList = RESTApiQueryUtil.getInstance().getAssociatedConfigletsForUser(NCMUserMgmtUtil.getInstance().getLoginName(APIUtil.getInstance().getLoginId()));
			 // If either list is null, the request is refused; otherwise every requested configlet
			 // must be associated with the user.
			 if(tempList == null || userConfigletList == null){
				 return false;
			 }
			 tempList.removeAll(userConfigletList);
			 if(tempList.size() <= 0){
				 return true;
			 }
			 else
				 return false;
		 }
		 catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception while checking configlet audits for user : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * Allowed when the configlet ID is in the user's associated list. A null associated list also
	  * allows the request, while the multi-ID variant refuses in that case.
	  */
	 public boolean isConfigletAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 Long configletID = Long.valueOf(scopeData.getParamValue());
			 ArrayList userConfigletList = RESTApiQueryUtil.getInstance().getAssociatedConfigletsForUser(NCMUserMgmtUtil.getInstance().getLoginName(APIUtil.getInstance().getLoginId()));
			 if(configletID == null || userConfigletList == null || userConfigletList.contains(configletID)){
				 return true;
			 }
			 else
				 return false;
		 }
		 catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception while checking configlet audits for user : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * Resolves a configlet name to its TEMPLATE_ID in NCMTemplate, then applies the same
	  * membership test as the ID-based single check.
	  */
	 public boolean isConfigletNameAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 String configletName = scopeData.getParamValue();
			 if (configletName == null) {
                return true;
		     }
			 // The query reads the ID and name columns of NCMTemplate rows whose TEMPLATE_NAME
			 // equals the parameter.
			 SelectQuery sq = new SelectQueryImpl(new Table("NCMTemplate"));
			 sq.addSelectColumn(new Column("NCMTemplate", "TEMPLATE_ID"));
			 sq.addSelectColumn(new Column("NCMTemplate", "TEMPLATE_NAME"));
			 // 0 is the equality comparator
			 Criteria cri = new Criteria(new Column("NCMTemplate", "TEMPLATE_NAME"), configletName, QueryConstants.EQUAL);
			 sq.setCriteria(cri);
			 Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
             DataObject dObj = persistence.get(sq);
             Long configletID = null;
             // When no template has this name, the request is allowed; if several rows match,
             // getFirstValue takes only the first ID.
             if (dObj != null && dObj.containsTable("NCMTemplate")) {
                 configletID = (Long) dObj.getFirstValue("NCMTemplate", "TEMPLATE_ID");
             }else {
			     return true;
		     }
			 ArrayList userConfigletList = RESTApiQueryUtil.getInstance().getAssociatedConfigletsForUser(NCMUserMgmtUtil.getInstance().getLoginName(APIUtil.getInstance().getLoginId()));
			 if(configletID == null || userConfigletList == null || userConfigletList.contains(configletID)){
				 return true;
			 }
			 else
				 return false;
		 }
		 catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception while checking configlet audits for user : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * Read access: the group ID must be a key of the map NCMConfigletGroupUtil returns for the
	  * user, whose ID is passed as a string. A null map throws on containsKey and ends as a
	  * refusal.
	  */
	 public boolean isConfigletGroupReadAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 Long groupId = Long.valueOf(scopeData.getParamValue());
			 Map configletGroupMap = NCMConfigletGroupUtil.getInstance().getConfigletGroupsForUser(String.valueOf(APIUtil.getInstance().getUserId()));
			 if(!configletGroupMap.containsKey(groupId)){
				 return false;
			 }
			 else
				 return true;
		 }
		 catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception while reading configlet group for user : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * Write access is stricter than read access. The group must appear in the user-scoped query
	  * from NCMSelectQueryUtil, and its OWNER_NAME must equal the user name carried in scopeData
	  * exactly, case included.
	  */
	 public boolean isConfigletGroupWriteAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 Long groupId = Long.valueOf(scopeData.getParamValue());
			 SelectQuery sq = NCMSelectQueryUtil.getConfigletGroupForUser(APIUtil.getInstance().getUserId());
			 // The criteria set here filter the user-scoped query to the requested group ID; no
			 // row means the request is refused.
			 sq.setCriteria(new Criteria(new Column("NCMConfigletGroup", "CONFIGLETGROUP_ID"), groupId, QueryConstants.EQUAL));
			 DataObject dObj = DataAccess.get(sq);
			 if(dObj == null || dObj.isEmpty()){
				 return false;
			 }
			 Row row = dObj.getFirstRow("NCMConfigletGroup");
			 // Only the first matching row is compared; a null OWNER_NAME throws on equals and is
			 // caught as a refusal.
			 String onwer_name = (String) row.get("OWNER_NAME");
			 if(!onwer_name.equals(scopeData.getUserName())){
				 return false;
			 }
			 else
				 return true;
		 }
		 catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception while editing / deleting configlet group for user : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * The admin check comes first. The literal value "new" is allowed like a missing value; any
	  * other value must parse as a Long found in the user's schedule list.
	  */
	 public boolean isScheduleAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if (isAdminServer) {
				 return true;
			 } else {
			     String scheduleIDStr = scopeData.getParamValue();
			     if (scheduleIDStr == null || scheduleIDStr.equals("new")) {
			         return true;
			     }
                 Long scheduleID = Long.valueOf(scheduleIDStr);
                 ArrayList userSchedules = NCMScopeUtil.getInstance().getSchedulesForUser(APIUtil.getInstance().getUserId());
                 if (userSchedules.contains(scheduleID)) {
                     return true;
                 } else {
                     return false;
                 }
			 }
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isScheduleAllowedForUser ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * Admin status is not consulted here, so every caller passes only if the rule ID is in their
	  * change-rule list from NCMScopeUtil; a null parameter is allowed.
	  */
	 public boolean isChangeRuleAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 String ruleIDStr = scopeData.getParamValue();
			 if (ruleIDStr == null) {
				 return true;
			 }
			 Long ruleID = Long.valueOf(ruleIDStr);
                 ArrayList userChangeRules = NCMScopeUtil.getInstance().getChangeRulesForUser(APIUtil.getInstance().getUserId());
                 if (userChangeRules.contains(ruleID)) {
                     return true;
                 } else {
                     return false;
                 }
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isScheduleAllowedForUser ", e);
			 return false;
		 } 
	 }
	 
	 /**
	  * Drafts are scoped through their device: the draft ID is mapped to its resource ID, and the
	  * caller must have access to that resource.
	  */
	 public boolean isDraftAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if (isAdminServer) {
				 return true;
			 } else {
				 String draftIDStr = scopeData.getParamValue();
				 if (draftIDStr == null) {
					 return true;
				 }
                 Long draftID = Long.valueOf(draftIDStr);
                 Long resourceID = NCMScopeUtil.getInstance().getResourceForDraft(draftID);
                 return NCMUserMgmtUtil.getInstance().isResourceAvailableForUser(APIUtil.getInstance().getUserId(), resourceID);
			 }
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isDraftAllowedForUser ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * The draft IDs become a long array and are mapped to their resource IDs; every resulting
	  * resource must be among the user's available resources. For example, drafts on resources [4,
	  * 4, 9] with user resources {4} leave [9] and are refused; removeAll drops every copy of 4,
	  * so duplicates never count against the user.
	  */
	 public boolean isDraftDeleteAllowed(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 long[] draftArr = RESTApiQueryUtil.getInstance().getAslongArray(scopeData.getParamValue());
			 ArrayList resList = NCMScopeUtil.getInstance().getResourcesForDrafts(draftArr);
			 LinkedHashMap userResource = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(APIUtil.getInstance().getUserId());
			 ArrayList userResourceList = new ArrayList(userResource.keySet());
			 if (resList == null || userResourceList == null) {
				 return false;
			 }
			 resList.removeAll(userResourceList);
			 if (resList.size() <= 0) {
				 return true;
			 }           
			 else {
				 return false;
			 } 
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isDraftAllowedForUser ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * There is no admin bypass here, and a null requested or user device list lets the request
	  * through; otherwise every requested device ID must be in the user's custom-terminal list.
	  */
	 public boolean isCustomDevicesAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 if (scopeData.getParamValue() == null) {
				 return true;
			 } else {
				 ArrayList devList = (ArrayList)RESTApiQueryUtil.getInstance().getAsLongList(scopeData.getParamValue());
				 ArrayList userDevList = NCMScopeUtil.getInstance().getCustomTerminalDevicesForUser(APIUtil.getInstance().getUserId());
				 if (devList == null || userDevList == null) {
					 return true;
				 }
				 devList.removeAll(userDevList);
				 if (devList.size() <= 0) {
					 return true;
				 }   
				 else {
					 return false;
				 }
			 }
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isCustomDeviceAllowedForUser ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * The admin bypass applies here, and a null user device list also allows the request;
	  * otherwise the device ID must be in that list.
	  */
	 public boolean isCustomDeviceAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 } else {
				 Long deviceID = Long.valueOf(scopeData.getParamValue());
				 ArrayList userDevList = NCMScopeUtil.getInstance().getCustomTerminalDevicesForUser(APIUtil.getInstance().getUserId());
				 if (deviceID == null || userDevList == null || userDevList.contains(deviceID)) {
					 return true;
				 }
				 else {
					 return false;
				 }
			 }
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isCustomDeviceAllowedForUser ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * Resolves a resource policy to its resource. A policy with no resource is allowed; otherwise
	  * the caller needs access to that resource.
	  */
	 public boolean isResPolicyAvailableForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 Long resPolicyID = Long.valueOf(scopeData.getParamValue());
			 Long resourceID = NCMScopeUtil.getInstance().getResourceFromResPolicy(resPolicyID);
			 if (resourceID == null) {
				 return true;
			 }
			 return NCMUserMgmtUtil.getInstance().isResourceAvailableForUser(APIUtil.getInstance().getUserId(), resourceID);
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isResPolicyAvailableForUser ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * Decided in a fixed order that matters: admin or a missing value allows; non-admin operators
	  * are refused; an unknown audit row allows; failed backups and script executions need only
	  * resource access; power users are refused for everything else; SSH and TELNET access need
	  * resource access; custom-terminal operations need the resource in the user's terminal list;
	  * any other operation is allowed.
	  */
	 public boolean isDevOperationApprovedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 if (NCMUserMgmtUtil.getInstance().isOperator(APIUtil.getInstance().getUserId())) {
				 return false;
			 }
			 Long operationID = Long.valueOf(scopeData.getParamValue());
			 // Looks up the audit record by OPERATION_AUDIT_ID using a template Row; an unknown ID
			 // yields no NCMOperationAudit table, and the request passes.
			 Row auditRow = new Row("NCMOperationAudit");
			 auditRow.set("OPERATION_AUDIT_ID", operationID);
			 DataObject auditDO = NCMLookupUtil.getInstance().getPersistence().get("NCMOperationAudit", auditRow);
			 if (auditDO == null || !auditDO.containsTable("NCMOperationAudit")) {
				 return true;
			 }
			 auditRow = auditDO.getFirstRow("NCMOperationAudit");
			 String operationName = (String)auditRow.get("OPERATIONNAME");
			 String operationStatus = (String)auditRow.get("OPERATIONSTATUS");
			 // RESOURCEID is converted through its string form; a null value becomes "null" and
			 // throws NumberFormatException, which refuses.
			 Long resourceID = Long.valueOf(String.valueOf(auditRow.get("RESOURCEID")));

			 // Name and status comparisons ignore case, so "backup" with "FAILURE" matches; a null
			 // operation name throws here and refuses. This branch sits before the power-user
			 // check, so power users can still be approved for these operations.
			 if ((operationName.equalsIgnoreCase("Backup") && operationStatus.equalsIgnoreCase("Failure")) || operationName.equalsIgnoreCase("Script Execution")) {
				 return NCMUserMgmtUtil.getInstance().isResourceAvailableForUser(APIUtil.getInstance().getUserId(), resourceID);
			 }
			 if (NCMUserMgmtUtil.getInstance().isPowerUser(APIUtil.getInstance().getUserId())) {
				 return false;
			 }
			 if (operationName.equalsIgnoreCase("SSH Access") || operationName.equalsIgnoreCase("TELNET Access")) {
				 return NCMUserMgmtUtil.getInstance().isResourceAvailableForUser(APIUtil.getInstance().getUserId(), resourceID);
			 } else if (operationName.contains("Custom Terminal Device")) {
				 ArrayList customResourceMap = RESTApiQueryUtil.getInstance().getUserResourcesForTerminal(APIUtil.getInstance().getUserId());
				 return customResourceMap.contains(resourceID);
			 } else {
				 return true;
			 }
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isDevOperationApprovedForUser : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * The version's resource ID must exist and must not be access-restricted for the user. A
	  * version with no resource is refused, while the policy check allows a missing resource.
	  */
	 public boolean isConfigVersionAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 Long userID = APIUtil.getInstance().getUserId();
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(userID);
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 Long versionID = Long.valueOf(scopeData.getParamValue());
			 Long resourceID = NCMScopeUtil.getInstance().getResourceIdFromVersion(versionID);
			 // isResourceAccessRestricted is negated, so a restricted resource refuses.
			 return resourceID == null ? false :!NCMUserMgmtUtil.getInstance().isResourceAccessRestricted(resourceID, userID);
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isDevOperationApprovedForUser : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * A user with no available resources is refused before any version lookup; otherwise every
	  * resource behind the versions must be among them. A null list from getResourceIdsFromVersion
	  * throws on removeAll and refuses.
	  */
	 public boolean isConfigVersionsAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 Long userID = APIUtil.getInstance().getUserId();
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(userID);
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 LinkedHashMap userResource = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(userID);
			 ArrayList userResourceList = new ArrayList(userResource.keySet());
			 if (userResourceList == null || userResourceList.isEmpty()) {
				 return false;
			 }
			 String versionIDs = scopeData.getParamValue();
			 ArrayList resList = NCMScopeUtil.getInstance().getResourceIdsFromVersion(RESTApiQueryUtil.getInstance().getAslongArray(versionIDs));
			 resList.removeAll(userResourceList);
			 if (resList.size() <= 0) {
				 return true;
			 }           
			 else {
				 return false;
			 } 
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isDevOperationApprovedForUser : ", e);
			 return false;
		 }
	 }
	 

	 
	 /**
	  * Any non-null value from a non-admin user is refused, whatever it contains.
	  */
	 public boolean isParamAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 return false;
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isParamAllowedForUser : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * Reports are matched by view name, not by ID; a user with a null or empty report list is
	  * allowed any view.
	  */
	 public boolean isReportAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 Long userID = APIUtil.getInstance().getUserId();
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(userID);
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 String viewName = scopeData.getParamValue();
			 ArrayList reportsList = NCMScopeUtil.getInstance().getAvailableReportsForUser(userID);
			 if(reportsList == null || reportsList.isEmpty()){
				 return true;
			 }
			 // contains uses String equals, so the view name must match exactly, case included.
			 return reportsList.contains(viewName);
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isDevOperationApprovedForUser : ", e);
			 return false;
		 }
	 }
	 
	 
	 /**
	  * Device-group IDs stay strings; the decision is delegated to NCMScopeUtil with the flag
	  * FALSE.
	  */
	 public boolean isDeviceGroupsAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 Long userID = APIUtil.getInstance().getUserId();
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(userID);
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 ArrayList<String> dgIDs = (ArrayList<String>)RESTApiQueryUtil.getInstance().getAsStringList(scopeData.getParamValue());
			 return NCMScopeUtil.getInstance().isDeviceGroupsAllowed(userID, dgIDs,Boolean.FALSE);
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isDeviceGroupsAllowedForUser : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * A single device group is delegated with the flag FALSE after the admin and missing-value
	  * bypass.
	  */
	 public boolean isDeviceGroupAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 Long userID = APIUtil.getInstance().getUserId();
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(userID);
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 String deviceGroupID = scopeData.getParamValue();
			 return NCMScopeUtil.getInstance().isDeviceGroupAllowed(userID, deviceGroupID,Boolean.FALSE);
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isDeviceGroupAllowedForUser : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * Same delegation as the single device-group check, but with the flag TRUE and no admin
	  * bypass; String.valueOf leaves the already-string ID unchanged.
	  */
	 public boolean isPublicDG(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 Long userID = APIUtil.getInstance().getUserId();
			 if (scopeData.getParamValue() == null) {
				 return true;
			 }
			 String deviceGroupID = scopeData.getParamValue();
			 return NCMScopeUtil.getInstance().isDeviceGroupAllowed(userID, String.valueOf(deviceGroupID),Boolean.TRUE);
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isPublicDG : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * List form with the flag TRUE; there is no admin bypass here either.
	  */
	 public boolean isPublicDGs(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 Long userID = APIUtil.getInstance().getUserId();
			 if (scopeData.getParamValue() == null) {
				 return true;
			 }
			 ArrayList<String> dgIDs = (ArrayList<String>)RESTApiQueryUtil.getInstance().getAsStringList(scopeData.getParamValue());
			 return NCMScopeUtil.getInstance().isDeviceGroupsAllowed(userID, dgIDs,Boolean.TRUE);
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isDeviceGroupAllowedForUser : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * Makes the same call as isPublicDG, except that admin-server users are let through first.
	  */
	 public boolean isUnAuthorizedPublicDeviceGroup(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
		         Long userID = APIUtil.getInstance().getUserId();
			     boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(userID);
			     if (scopeData.getParamValue() == null || isAdminServer) {
				     return true;
			     }
			 String deviceGroupID = scopeData.getParamValue();
			 return NCMScopeUtil.getInstance().isDeviceGroupAllowed(userID, String.valueOf(deviceGroupID),Boolean.TRUE);
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isPublicDG : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * The answer accumulates in result, which starts false, so an exception ends as false through
	  * the shared return rather than an early one.
	  */
	 public boolean isDGAllowedViaReport(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 boolean result = false;
		 try {
		         Long userID = APIUtil.getInstance().getUserId();
			     boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(userID);
			     if (scopeData.getParamValue() == null || isAdminServer) {
				     return true;
			     }
			     String deviceGroupID = scopeData.getParamValue();
			     // An empty string, or the text "null" in any case, counts as no device group and
			     // is allowed.
			     if("".equals(deviceGroupID) || "null".equalsIgnoreCase(deviceGroupID)){
			    	 result = true;
			     }
			     else{
			    	 // The request map carries the caller's ID under LoginId and sets
			    	 // SHOW_ONLY_PUBLIC_DEVICE_GROUP to FALSE before the lookup.
			    	 HashMap map = new HashMap();
			    	 map.put("LoginId", userID);
			    	 map.put("SHOW_ONLY_PUBLIC_DEVICE_GROUP", Boolean.FALSE);
			    
			    	 HashMap dg_map = RESTApiQueryUtil.getInstance().getAllDeviceGroupsForUser(map);
			    	 // If the lookup returns no device groups at all, the request is allowed.
			    	 if(dg_map == null || dg_map.isEmpty()){
			    		 result = true;
			    	 }
			    	 else{
			    		 HashMap userDGMap = (HashMap)map.get("DG_INFO");
			    		 // Without DG_INFO group data the request is refused; otherwise the
			    		 // requested ID, compared as a string, must be one of its keys, and every
			    		 // other case leaves result false.
			    		 if(userDGMap == null || userDGMap.isEmpty()){
			    			 result = false;
			    		 }
			    		 else{
			    			 ArrayList<String> userDGList = new ArrayList(userDGMap.keySet());
			    			 if(userDGList.contains(deviceGroupID)){
			    				 result = true;
			    			 }
			    		 }
			    	 }
			     }
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isDeviceGroupsAllowedForUser : ", e);
		 }
		 return result;
	 }
	 
	 /**
	  * Operators are refused even when no device is named; then admin or a missing value allows,
	  * and otherwise the device must be available to the user.
	  */
	 public boolean isParamAllowedForReportGen(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 Long userID = APIUtil.getInstance().getUserId();
			 if (NCMUserMgmtUtil.getInstance().isOperator(userID)) {
				 return false;
			 }
			 if (scopeData.getParamValue() == null || NCMUserMgmtUtil.getInstance().isAdminServer(userID)) {
				 return true;
			 }
			 Long deviceID = Long.valueOf(scopeData.getParamValue());
			 return NCMUserMgmtUtil.getInstance().isResourceAvailableForUser(APIUtil.getInstance().getUserId(), deviceID);
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isParamAllowedForReportGen : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * Only the DISASSOCIATE operation is scoped, and other operation names pass. The label and
	  * file IDs come from the LABEL_ID and FILE_ID request parameters, not from scopeData.
	  */
	 public boolean isLabelDissociateAllowed(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 Long userID = APIUtil.getInstance().getUserId();
			 if (NCMUserMgmtUtil.getInstance().isOperator(userID)) {
				 return false;
			 }
			 if (scopeData.getParamValue() == null || NCMUserMgmtUtil.getInstance().isAdminServer(userID)) {
				 return true;
			 }
			 String operationType = scopeData.getParamValue();
			 if(!operationType.equals("DISASSOCIATE")){
				 return true;
			 }
			 LinkedHashMap userResource = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(APIUtil.getInstance().getUserId());
			 ArrayList userResourceList = new ArrayList(userResource.keySet());
			 // A user with no available resources cannot dissociate anything.
			 if (userResourceList == null || userResourceList.isEmpty())
			 {
				 return false;
			 }
			 // A missing LABEL_ID makes Long.valueOf throw NumberFormatException, which refuses.
			 // Label 1 is allowed without a resource check; the comparison works by unboxing the
			 // Long.
			 Long labelID = Long.valueOf(request.getParameter("LABEL_ID"));
			 if(labelID == 1){
				 return true;
			 }
			 List fileIDList = RESTApiQueryUtil.getInstance().getAsLongList(request.getParameter("FILE_ID"));
			 // Resolves the resources affected by dissociating this label from the given files. If
			 // none are found, the request is refused; otherwise each must be available, for
			 // example resources [2, 8] with user resources {2, 8, 9} pass.
			 ArrayList resList = NCMScopeUtil.getInstance().getResIDsForLabelDissociate(labelID, fileIDList);
			 if(resList == null || resList.isEmpty()){
				 return false;
			 }
			 resList.removeAll(userResourceList);
			 if (resList.size() <= 0) {
				 return true;
			 }           
			 else {
				 return false;
			 }
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isParamAllowedForReportGen : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * The parameter value only gates the check; both sides of the diff come from the LEFT_ and
	  * RIGHT_ type and ID request parameters. A missing or non-numeric ID refuses through the
	  * catch.
	  */
	 public boolean isValidConflictDiffVersions(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 Long userID = APIUtil.getInstance().getUserId();
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(userID);
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 String leftConfigType = request.getParameter("LEFT_CONFIG_TYPE");
			 Long leftConfigID = Long.valueOf(request.getParameter("LEFT_CONFIG_ID"));
			 String rightConfigType = request.getParameter("RIGHT_CONFIG_TYPE");
			 Long rightConfigID = Long.valueOf(request.getParameter("RIGHT_CONFIG_ID"));
			 return NCMScopeUtil.getInstance().isDiffVersionsAllowedForUser(userID, leftConfigType, rightConfigType, leftConfigID, rightConfigID);
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isValidConflictDiffVersions : ", e);
			 return false;
		 }
	 }
	 
	 /**
	  * DIFF_TYPE holds both config types joined by an underscore: "X_Y" gives left type "X" and
	  * right type "Y", and further pieces are ignored. A value with no underscore throws
	  * ArrayIndexOutOfBoundsException and refuses; the version IDs come from FIRST_VERSION_ID and
	  * SECOND_VERSION_ID.
	  */
	 public boolean isDiffVersionsAllowedFromPDF(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 Long userID = APIUtil.getInstance().getUserId();
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(userID);
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 String diffType = request.getParameter("DIFF_TYPE");
			 String leftConfigType = diffType.split("_")[0];
			 String rightConfigType = diffType.split("_")[1];
			 Long leftConfigID = Long.valueOf(request.getParameter("FIRST_VERSION_ID"));
			 Long rightConfigID = Long.valueOf(request.getParameter("SECOND_VERSION_ID"));
			 return NCMScopeUtil.getInstance().isDiffVersionsAllowedForUser(userID, leftConfigType, rightConfigType, leftConfigID, rightConfigID);
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isDiffVersionsAllowedFromPDF : ", e);
			 return false;
		 }
	}
	
	 /**
	  * IP access depends on the build flags in NmsUtil, on whether the call comes from adding a
	  * device, and on whether the user's enabled-modules map turns on enableFWAModule.
	  */
	 public boolean isIPAvailableForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 Long userID = APIUtil.getInstance().getUserId();
			 // Boolean.valueOf gives false for a missing parameter, so only the text "true", in
			 // any case, marks the add-device path.
			 boolean fromAddDevice = Boolean.valueOf(request.getParameter("fromAddDevice"));
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(userID);
			 boolean isFWAEnabled = false;
			 // A failure to read the modules map is logged and treated as the module being off, so
			 // it does not by itself refuse; a missing key becomes "null" and also reads as off.
			 try {
				 Map enabledModulesMap = UserUtil.getInstance().getEnabledModules(APIUtil.getInstance().getUserId());
				 if (enabledModulesMap != null && !enabledModulesMap.isEmpty()) {
					 isFWAEnabled = String.valueOf(enabledModulesMap.get("enableFWAModule")).equalsIgnoreCase("true");
				 }
			} catch (Exception e) {
				 LOGGER.log(Level.SEVERE, "### Exception while fetching modules map : ", e);
			}
			 
			 // On an FWA build, only the add-device path can pass.
			 if (NmsUtil.isFWA && !fromAddDevice) {
				 return false;
			 }
			 // On a non-FWA build, a non-admin adding a device is refused unless the build is OPM
			 // or OPMPLUS and the module is enabled. For example, OPM with the module on passes
			 // this test and is then allowed by the next check.
			 if ((!NmsUtil.isFWA && (!(NmsUtil.isOPM || NmsUtil.isOPMPLUS) || !isFWAEnabled)) && fromAddDevice && !isAdminServer) {
				 return false;
			 }
			 // The add-device path is allowed without an IP lookup; otherwise the IP string must
			 // appear in the user's IP list, compared as an exact string.
			 if (scopeData.getParamValue() == null || fromAddDevice || isAdminServer) {
				 return true;
			 }
			 ArrayList userList = NCMScopeUtil.getInstance().getIPAddressForUser(userID);
			 if(userList==null){
				 return false;
			 }
			 String ipAddress = scopeData.getParamValue();
			 return userList.contains(ipAddress);
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isDiffVersionsAllowedFromPDF : ", e);
			 return false;
		 }
	}
	
	
	 /**
	  * The file ID is resolved to its resource and follows the same rule as a single config
	  * version, refusing when the file has no resource.
	  */
	 public boolean isConfigFileIdAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
		 try {
			 Long userID = APIUtil.getInstance().getUserId();
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(userID);
			 if (scopeData.getParamValue() == null || isAdminServer) {
				 return true;
			 }
			 Long fileId=Long.valueOf(scopeData.getParamValue());
			 Long resourceID = NCMScopeUtil.getInstance().getResourceIdFromFileId(fileId);
			 return resourceID == null ? false :!NCMUserMgmtUtil.getInstance().isResourceAccessRestricted(resourceID, userID);
		 } catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isDevOperationApprovedForUser : ", e);
			 return false;
		 }
	 }
	 
	    /**
	     * Dispatches on DOWNLOAD_TYPE: VERSION_BASED uses the config-version check and DRAFT_BASED
	     * the draft check, both with the same scopeData. Any other value falls through to a
	     * refusal, and a missing parameter throws on equals and also refuses.
	     */
	    public boolean isConfigOrDraftVersionAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        	 try {
        		 if(request.getParameter("DOWNLOAD_TYPE").equals("VERSION_BASED")){
        			return isConfigVersionAllowedForUser(scopeData, request, response); 
        		 }
        		 else if(request.getParameter("DOWNLOAD_TYPE").equals("DRAFT_BASED")){
        			 return isDraftAllowedForUser(scopeData, request, response); 
        		 }
        	} 
        	 catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isDevOperationApprovedForUser : ", e);
			 return false;
        	 }
        	 return false;
        }
	 
	 /**
	  * A null or empty filter ID, or an admin user, is allowed; otherwise the ID must parse as a
	  * Long, and NCMScopeUtil decides.
	  */
	 public boolean isFilterAllowedForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        	 try {
        		 Long userID = APIUtil.getInstance().getUserId();
    			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(userID);
    			 String filter_id = scopeData.getParamValue();
    			 if (filter_id == null || filter_id.isEmpty() || isAdminServer) {
    				 return true;
    			 }
    			 return NCMScopeUtil.getInstance().isFilterAllowedForUser(userID,Long.valueOf(filter_id));
        	} catch (Exception e) {
			 LOGGER.log(Level.SEVERE, "### Exception in isFilterAllowedForUser : ", e);
			 return false;
        	 }
        }
	 
}
