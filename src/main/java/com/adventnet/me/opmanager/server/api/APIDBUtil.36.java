package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.policydb.NmsPolicyAPI;
import com.adventnet.management.policydb.PolicyEvent;
import com.adventnet.management.policydb.PolicyObject;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.policy.AlarmEscalation;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.FoundFilterList;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.OpmeeHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers behind the API controllers. Escalation rules are kept as NmsPolicyAPI policies named
 * "EscalationPolicy_" plus the rule name, and interface template edits are stored through
 * DataAccess. Public operations report their outcome as an int status code rather than throwing.
 */
public class APIDBUtil {
	private static APIDBUtil dbUtil = null;

	/**
	 * Returns the CRITERIAID of the profile's association, or -1 when nothing matches or the query
	 * fails.
	 */
	public long getCriteriaID(long profileID) {
		DataObject obj;
		Row r;
		long criteriaID = -1;
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(
					new Table("ProfileAssociation"));
			sqi.addSelectColumn(new Column("ProfileAssociation", "*"));
			sqi.addSelectColumn(new Column("ProfileCriteria", "*"));
			sqi.addJoin(new Join("ProfileAssociation", "ProfileCriteria",
					new String[] { "CRITERIAID" },
					new String[] { "CRITERIAID" }, 1));
			// profile's own association, excluding the global URL/path and IPSLA criteria
			Criteria crit = new Criteria(new Column("ProfileAssociation",
					"PROFILEID"), profileID, 0);
			Criteria crit1 = new Criteria(new Column("ProfileCriteria",
					"CRITERIANAME"), new String[] { "GLOBAL_URL",
					"GLOBAL_NETWORKPATH", "DEVICE_IPSLA" }, 9);
			sqi.setCriteria(crit.and(crit1));
			obj = DataAccess.get(sqi);
			if (!obj.isEmpty()) {
				// Only the first ProfileAssociation row is read; if several match, the rest are
				// ignored.
				r = obj.getRow("ProfileAssociation");
				criteriaID = (Long) r.get("CRITERIAID");
			}

		} catch (DataAccessException e) {
			OpManagerLogger.printErr(1,
					"Exception occured while getting criteria id", e);
		}
		return criteriaID;
	}

	/**
	 * API for Alarm Escalation Rules
	 */

	/*
	 * This method will accept the input from controller and add the
	 * escalation rule
	 */

	public int addAlarmEscalationRules(HttpServletRequest request) {

		Properties auditProps = new Properties();
		String ruleName = request.getParameter("rulename");
		try {
			NmsPolicyAPI policyAPI = (NmsPolicyAPI) NmsUtil
					.getAPI("NmsPolicyAPI");
			if (ruleName != null) {
				// The same prefix is used by view, update and delete, so changing it here would
				// stop those from finding rules added here.
				String policyName = "EscalationPolicy_" + ruleName;
				// check whether this policy name is already present
				PolicyObject polObject = policyAPI.getPolicy(policyName);

				auditProps.put("TIME", System.currentTimeMillis() + "");
				if (polObject == null) {
					// addEscalationPolicy catches its own exceptions, so this path records success
					// whether or not the policy was stored.
					addEscalationPolicy(request, policyAPI, policyName);
					auditProps.put("DESCRIPTION", ruleName
							+ " - "
							+ NmsUtil
									.GetString("webclient.admin.alarmesc.addedsuccessfully"));
					auditProps.put("LEVEL", 3);
					return 3023;
				}
				auditProps.put("DESCRIPTION",
						ruleName
								+ " - "
								+ NmsUtil
										.GetString("webclient.admin.alarmesc.failure"));
				auditProps.put("LEVEL", 2);
				return 3026;

			}
			// The finally block still runs on this path, so an audit entry is written without TIME
			// or DESCRIPTION.
			return 3039;
		} catch (Exception e) {
			e.printStackTrace();
			auditProps.put(
					"DESCRIPTION",
					ruleName
							+ " - "
							+ NmsUtil
									.GetString("webclient.admin.alarmesc.failure"));
			auditProps.put("LEVEL", 1);
			return 3025;
		} finally {
			// Runs after every return above, so each outcome shares the same OPERATIONID and MOID
			// in its audit entry.
			auditProps
					.put("OPERATIONID",
							OpManagerServerUtil.auditOperations
									.get("webclient.audit.addescalation")
									+ "");
			auditProps.put("MOID", -1);
			AuditUtil.getInstance().auditEntry(auditProps);
		}
	}

	/**
	 * Add escalation policy *
	 */
	public void addEscalationPolicy(HttpServletRequest request,
			NmsPolicyAPI policyAPI, String policyName) {
		try {
			AlarmEscalation escalationPolicy = new AlarmEscalation();
			escalationPolicy.setName(policyName);
			escalationPolicy.setProperties(getEscalationProps(request));
			// The interval parameter is multiplied by 60, e.g. "5" gives 300. A non-numeric value
			// throws here, and the policy is not added.
			escalationPolicy.setPeriod(Integer.parseInt(request
					.getParameter("interval")) * 60);
			if (policyAPI.addPolicy(escalationPolicy)) {
				// The policy is executed only when addPolicy reports that it added it.
				policyAPI.executePolicy(new PolicyEvent("source"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Return viewing escalation properties *
	 */
	public Properties viewEscalationRules(String ruleName) {
		try {
			NmsPolicyAPI policyAPI = (NmsPolicyAPI) NmsUtil
					.getAPI("NmsPolicyAPI");
			PolicyObject po = policyAPI.getPolicy("EscalationPolicy_"
					+ ruleName);
			// For an unknown rule po is null, and the resulting exception makes this method return
			// null.
			Properties prop = po.getProperties();

			String alarmLifeUnit = prop.getProperty("alarmLifeUnit");
			List unitslist = new ArrayList();
			// Any unit other than "hours" marks minutes as selected. The list is always hours
			// first, then minutes.
			if (alarmLifeUnit.equals("hours")) {
				Properties unitsProp = new Properties();
				unitsProp.setProperty("name", "hours");
				unitsProp.setProperty("selected", "true");
				unitslist.add(unitsProp);

				unitsProp = new Properties();
				unitsProp.setProperty("name", "minutes");
				unitsProp.setProperty("selected", "");
				unitslist.add(unitsProp);
			} else {
				Properties unitsProp = new Properties();
				unitsProp.setProperty("name", "hours");
				unitsProp.setProperty("selected", "");
				unitslist.add(unitsProp);

				unitsProp = new Properties();
				unitsProp.setProperty("name", "minutes");
				unitsProp.setProperty("selected", "true");
				unitslist.add(unitsProp);
			}
			prop.put("unitsList", unitslist);

			String category = prop.getProperty("category");
			List catlist = new ArrayList();
			Properties catProp = new Properties();
			for (Iterator itr = getCategories().values().iterator(); itr
					.hasNext();) {
				catProp = new Properties();
				String catName = (String) itr.next();
				// The stored category is a resource key, so it is compared through GetString with
				// the display names from getCategories.
				if (catName.trim().equals(NmsUtil.GetString(category.trim()))) {
					catProp.setProperty("name", catName);
					catProp.setProperty("selected", "true");
					catlist.add(catProp);
				} else {
					catProp.setProperty("name", catName);
					catProp.setProperty("selected", "");
					catlist.add(catProp);
				}
			}
			// Any, URL and None are always appended after the real categories, in that order.
			if (category.equals("Any")) {
				catProp = new Properties();
				catProp.setProperty("name", "Any");
				catProp.setProperty("selected", "true");
				catlist.add(catProp);
			} else {
				catProp = new Properties();
				catProp.setProperty("name", "Any");
				catProp.setProperty("selected", "");
				catlist.add(catProp);
			}
			if (category.equals("URL")) {
				catProp = new Properties();
				catProp.setProperty("name", "URL");
				catProp.setProperty("selected", "true");
				catlist.add(catProp);
			} else {
				catProp = new Properties();
				catProp.setProperty("name", "URL");
				catProp.setProperty("selected", "");
				catlist.add(catProp);
			}
			if (category.equals("None")) {
				catProp = new Properties();
				catProp.setProperty("name", "None");
				catProp.setProperty("selected", "true");
				catlist.add(catProp);
			} else {
				catProp = new Properties();
				catProp.setProperty("name", "None");
				catProp.setProperty("selected", "");
				catlist.add(catProp);
			}
			prop.put("categoryMap", catlist);

			List list = new ArrayList();
			list.add("Critical");
			list.add("Trouble");
			list.add("Attention");
			list.add("Service down");
			// Stays Critical when the stored severity is not "1" to "4".
			String severity = "Critical";

			if (((String) prop.getProperty("severity")).equals("1")) {
				severity = "Critical";
			} else if (((String) prop.getProperty("severity")).equals("2")) {
				severity = "Trouble";
			} else if (((String) prop.getProperty("severity")).equals("3")) {
				severity = "Attention";
			} else if (((String) prop.getProperty("severity")).equals("4")) {
				severity = "Service down";
			}

			List sevlist = new ArrayList();
			Properties sevProp = new Properties();
			for (Iterator itr = list.iterator(); itr.hasNext();) {
				sevProp = new Properties();
				String severityName = (String) itr.next();
				if (severityName.equals(severity)) {
					sevProp.setProperty("name", severityName);
					sevProp.setProperty("selected", "true");
					sevlist.add(sevProp);
				} else {
					sevProp.setProperty("name", severityName);
					sevProp.setProperty("selected", "");
					sevlist.add(sevProp);
				}
			}
			prop.put("severityList", sevlist);

			// Without mapsRead the bvList key is left out, not set to an empty list.
			if(ITOMAAAUtil.checkUserPermission("mapsRead")){
				String bvSelected = (String) prop.getProperty("selectedBV");
				List bvlist = new ArrayList();
				Properties bvProp = new Properties();
				HashMap bvMap = getBviewList();
				List bvDispList = (ArrayList) (bvMap.get("bvList"));
				List bvList = (ArrayList) (bvMap.get("bvNameList"));
				ListIterator itr = bvList.listIterator();
				while (itr.hasNext()) {
					bvProp = new Properties();
					// nextIndex is read before next(), so the display name and the name come from
					// the same position. bvList and bvNameList must be parallel lists.
					bvProp.setProperty("displayName",
							"" + bvDispList.get(itr.nextIndex()));
					String bvName = (String) itr.next();
					if (bvName.equals(bvSelected)) {
						bvProp.setProperty("name", bvName);
						bvProp.setProperty("selected", "true");
						bvlist.add(bvProp);
					} else {
						bvProp.setProperty("name", bvName);
						bvProp.setProperty("selected", "");
						bvlist.add(bvProp);
					}
				}
				prop.put("bvList", bvlist);
			}
			
			if(ITOMAAAUtil.checkUserPermission("deviceAndInterfaceGroupsRead")){
				String groupSelected =  (String)prop.getProperty("selectedLogicalGroup");
				List logicalGroupList = new ArrayList();
				HashMap deviceGroupsList = LogicalGroupUtil.getInstance().getTypeBasedGroupsList("device");
				Set entrySet = deviceGroupsList.entrySet();
				Iterator it = entrySet.iterator();
				Map.Entry me;
				while(it.hasNext()){
					me = (Map.Entry)it.next();
					Properties groupProp = new Properties();
					String groupName = (String)me.getKey();
					groupProp.setProperty("name", groupName);
					groupProp.setProperty("displayName", (String)me.getValue());
					if(groupName.equals(groupSelected)){
						groupProp.setProperty("selected", "true");
						logicalGroupList.add(groupProp);
					}else {
						groupProp.setProperty("selected", "");
						logicalGroupList.add(groupProp);
					}
				}
				prop.put("logicalGroupList", logicalGroupList);
			}
			
			if (NmsUtil.getServerRole() == 1) {
				prop.getProperty("selectedSite");
				Map customerMap = OpmeeHandler.getInstance().getCustomerMapForWidget();
				prop.put("allSites", customerMap);
			}

			return prop;
		} catch (Exception e) {

			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returning the escalation properties to add escalation properties *
	 */

	public Properties showEscalationRules() {
		try {
			Properties prop = new Properties();
			// A TreeSet sorts the names and drops duplicates, so URL, Any and None are sorted in
			// with the others. The view method appends them instead.
			Set catset = new TreeSet();
			for (Iterator itr = categoryList().iterator(); itr.hasNext();) {
				String catName = (String) itr.next();
				catset.add(catName);
			}
			catset.add("URL");
			catset.add("Any");
			catset.add("None");

			prop.put("categoryMap", catset);
			String[] severity = new String[] { "Critical", "Trouble",
					"Attention", "Service down" };
			prop.put("severityList", severity);
			if(ITOMAAAUtil.checkUserPermission("mapsRead")){
				// Copies the bvList and bvNameList entries directly into the top level of the
				// result.
				prop.putAll(getBviewList());
			}
			if(ITOMAAAUtil.checkUserPermission("deviceAndInterfaceGroupsRead")){
				prop.put("groupNameList",LogicalGroupUtil.getInstance().getGroupNamesbasedOnType("device"));
				prop.put("groupDisplayNameList",LogicalGroupUtil.getInstance().getDisplayNamebasedTypeList("device"));
			}
			if (NmsUtil.getServerRole() == 1) {
				Map customerMap = OpmeeHandler.getInstance().getCustomerMapForWidget();
				prop.put("allSites",customerMap);
			}
			return prop;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/*
	 * This method will update the escalation rule details
	 */

	public int updateAlarmEscalationRules(HttpServletRequest request) {
		Properties auditProps = new Properties();
		String ruleName = request.getParameter("rulename");
		try {
			NmsPolicyAPI policyAPI = (NmsPolicyAPI) NmsUtil
					.getAPI("NmsPolicyAPI");
			String policyName = "EscalationPolicy_" + ruleName;
			// check whether this policy name is already present
			PolicyObject polObject = policyAPI.getPolicy(policyName);

			auditProps.put("TIME", System.currentTimeMillis() + "");
			if (polObject != null) {

				// Replaces the stored properties with a set rebuilt entirely from this request.
				policyAPI.updatePolicy(policyName, getEscalationProps(request));
				auditProps
						.put("DESCRIPTION",
								ruleName
										+ " - "
										+ NmsUtil
												.GetString("webclient.admin.alarmesc.modifiedsuccessfully"));
				auditProps.put("LEVEL", 3);
				return 3024;
			}
			auditProps.put("DESCRIPTION", ruleName + " - "
					+ NmsUtil.GetString("webclient.admin.alarmesc.failure"));
			auditProps.put("LEVEL", 2);
			return 3028;
		} catch (Exception e) {
			e.printStackTrace();
			auditProps.put("DESCRIPTION", ruleName + " - "
					+ NmsUtil.GetString("webclient.admin.alarmesc.failure"));
			auditProps.put("LEVEL", 1);
			return 3027;
		} finally {
			auditProps
					.put("OPERATIONID",
							OpManagerServerUtil.auditOperations
									.get("webclient.audit.modifyescalation")
									+ "");
			auditProps.put("MOID", -1);
			AuditUtil.getInstance().auditEntry(auditProps);
		}
	}

	/*
	 * This method will remove the escalation rule
	 */

	public int deleteAlarmEscalationRules(String ruleName) {
		Properties auditProps = new Properties();
		try {
			NmsPolicyAPI policyAPI = (NmsPolicyAPI) NmsUtil
					.getAPI("NmsPolicyAPI");
			auditProps.put("TIME", System.currentTimeMillis() + "");

			if (policyAPI.deletePolicy("EscalationPolicy_" + ruleName)) {
				auditProps
						.put("DESCRIPTION",
								ruleName
										+ " - "
										+ NmsUtil
												.GetString("webclient.admin.alarmEsc.Success"));
				auditProps.put("LEVEL", 3);
				return 3030;
			}
			auditProps.put("DESCRIPTION", ruleName + " - "
					+ NmsUtil.GetString("webclient.admin.alarmEsc.failure"));
			auditProps.put("LEVEL", 1);

		} catch (Exception e) {
			auditProps.put("DESCRIPTION", ruleName + " - "
					+ NmsUtil.GetString("webclient.admin.alarmEsc.failure"));
			auditProps.put("LEVEL", 1);
			e.printStackTrace();
			return 3029;
		} finally {
			auditProps.put("OPERATIONID",
					OpManagerServerUtil.auditOperations
							.get("webclient.audit.deleteescalation")
							+ "");
			auditProps.put("MOID", -1);
			AuditUtil.getInstance().auditEntry(auditProps);
		}
		// Reached when deletePolicy returns false. The finally block has already written a level 1
		// audit entry by then.
		return 3029;
	}

	/*
	 * It will get the parameters from controller and set the parameters in
	 * property object *
	 */

	public Properties getEscalationProps(HttpServletRequest request) {
		// Properties rejects null values, so every parameter copied here unguarded must be present
		// in the request or this method throws. It has no catch, so the caller gets the exception.
		Properties escalationProps = new Properties();

		escalationProps.setProperty("alarmLife", request
				.getParameter("alarmlife"));
		escalationProps.setProperty("alarmLifeUnit", request
				.getParameter("units"));
		// Uses the same minutes-to-value conversion as setPeriod, e.g. "5" gives "300".
		escalationProps.setProperty("period", (Integer.parseInt(request
				.getParameter("interval")) * 60)
				+ "");
		// Stored as SeverityInfo's numeric value. viewEscalationRules maps "1" to "4" back to
		// names.
		escalationProps.setProperty("severity", SeverityInfo.getInstance()
				.getValue(request.getParameter("severity"))
				+ "");

		escalationProps
				.setProperty("category", request.getParameter("category"));
		String bView = request.getParameter("selectedBV");

		// A missing value and "None" are both stored as "None".
		escalationProps.setProperty("selectedBV",
				((bView != null) ? (("None".equals(bView)) ? "None" : bView)
						: "None"));
		
		String logicalGroup = request.getParameter("selectedLogicalGroup");
		if(logicalGroup != null && !"None".equals(logicalGroup)){
			escalationProps.setProperty("selectedLogicalGroup", logicalGroup);
		}else{
			escalationProps.setProperty("selectedLogicalGroup", "None");
		}
		
		// smsNotify and emailNotify must be present. A missing one throws NullPointerException
		// here.
		if (request.getParameter("smsNotify").equals("true")) {
			escalationProps
					.setProperty("toNumber", request.getParameter("number"));
			escalationProps.setProperty("smsMessage", request
					.getParameter("smsMessage"));
		}
		if (request.getParameter("emailNotify").equals("true")) {
			escalationProps.setProperty("fromAddress", request
					.getParameter("fromemailid"));
			escalationProps.setProperty("toAddress", request
					.getParameter("toemailid"));
			escalationProps
					.setProperty("subject", request.getParameter("subject"));
			escalationProps
					.setProperty("message", request.getParameter("message"));
		}
		String ackStatus = request.getParameter("ackStatus");
		if (ackStatus != null && ackStatus.equals("disable")) {
			// Only the exact value "disable" gives "33". Anything else, including a missing
			// parameter, gives "34".
			escalationProps.setProperty("ackstatus", "33");
		} else {
			escalationProps.setProperty("ackstatus", "34");
		}
		String status = request.getParameter("status");
		if (status != null && status.equals("disable")) {
			escalationProps.setProperty("status", "33");
		} else {
			escalationProps.setProperty("status", "34");
		}
		
		if (NmsUtil.getServerRole() == 1) {
			String siteId = request.getParameter("selectedSite");
			Map customerMap = OpmeeHandler.getInstance().getCustomerMapForWidget();
			// siteName is null when the site id is not in the customer map, and setProperty then
			// throws.
			String siteName = (String)customerMap.get(siteId);
			escalationProps.setProperty("selectedSite", request.getParameter("selectedSite"));
			escalationProps.setProperty("siteName", siteName);
		}
		return escalationProps;
	}

	/*
	 * This method will edit the interface template complete details
	 */
	public int editInterfaceTemplate(HttpServletRequest request) {
		try {
			String typeName = request.getParameter("typeName");
			Long typeId = dbUtil.getintfTemplateID(typeName);
			request.getParameter("intfEnabled").equals("on");
			compareAndSaveFormData(typeId, request);
			return 3031;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 3032;

	}

	/**
	 * Threshold changes are applied to the DataObject first, then written in one update. The OID
	 * data is refreshed only after that write succeeds. Errors are printed and swallowed, so the
	 * caller cannot tell that the save failed.
	 */
	public void compareAndSaveFormData(Long typeId, HttpServletRequest request) {
		try {
			DataObject dataObj = IntfTemplatesDBUtil.getInstance()
					.getInterfaceTemplatesDOForTypeId(typeId);
			compareAndSaveThresholdValues(dataObj, request, typeId);

			DataAccess.update(dataObj);
			new FoundFilterList().refreshOIDData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void compareAndSaveIntervalData(DataObject dataObj,
			HttpServletRequest request, Long typeId) {
		try {
			Row pollRow = dataObj.getRow("IntfMonitorValues");
			// All request values are parsed before any row is touched, so a bad number leaves
			// dataObj unchanged.
			Long pollInterval = new Long(request.getParameter("pollInterval")
					.trim());
			Long failureThreshold = new Long(request.getParameter(
					"failureThreshold").trim());
			int statusPollFT = Integer.parseInt(request
					.getParameter("statusPollFT"));

			boolean intfEnabled = request.getParameter("intfEnabled").equals(
					"on");
			/*************** CHECKING THE TABLE FOR POLL INTERVAL **********/
			if (!intfEnabled) {
				if (pollRow != null) {
					dataObj.deleteRow(pollRow);
				}
			}
			// A new IntfMonitorValues row keyed by the template id is added only when none exists
			// yet.
			if (pollRow == null) {
				Row rowToAdd = new Row("IntfMonitorValues");
				rowToAdd.set("ID", typeId);
				rowToAdd.set("POLLINTERVAL", pollInterval);
				rowToAdd.set("FAILURETHRESHOLD", failureThreshold);
				dataObj.addRow(rowToAdd);
			}
			// Values are written only when they differ from the stored Long.
			if (pollRow != null && !(pollRow.get("POLLINTERVAL").equals(pollInterval))) {
				pollRow.set("POLLINTERVAL", pollInterval);
				dataObj.updateRow(pollRow);
			}
			if (pollRow != null && !(pollRow.get("FAILURETHRESHOLD").equals(failureThreshold))) {
				pollRow.set("FAILURETHRESHOLD", failureThreshold);
				dataObj.updateRow(pollRow);
			}
			Row intfRow = dataObj.getRow("InterfaceDefinitionTemplate");
			if (intfRow != null) {
				intfRow.set("STATUSPOLLFT", new Integer(statusPollFT));
				dataObj.updateRow(intfRow);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each table is deleted in its own call and exceptions propagate. If a later delete fails, the
	 * earlier tables stay deleted.
	 */
	public void removeAllFormData(Long typeId) throws Exception {
		
			DataAccess.delete("IntfStatusPollEntry", new Criteria(new Column(
					"IntfStatusPollEntry", "ID"), typeId, 0));
			DataAccess.delete("IntfUtilThreshold", new Criteria(new Column(
					"IntfUtilThreshold", "ID"), typeId, 0));
			DataAccess.delete("IntfErrorThreshold", new Criteria(new Column(
					"IntfErrorThreshold", "ID"), typeId, 0));
			DataAccess.delete("IntfDiscThreshold", new Criteria(new Column(
					"IntfDiscThreshold", "ID"), typeId, 0));
			DataAccess.delete("IntfMonitorValues", new Criteria(new Column(
					"IntfMonitorValues", "ID"), typeId, 0));
		
	}
}
