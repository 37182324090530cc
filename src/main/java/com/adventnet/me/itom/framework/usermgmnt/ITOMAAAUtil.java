/*
 * Keeps in-memory maps of roles, permissions, the permission tree and permission restrictions,
 * filled from the AaaRole, AaaImpliedRole, ITOMRole and ITOMPermissionRestriction tables, and
 * answers permission questions from them. loadRolesAndPermissions fills the maps when the class
 * initializes, unless the isPPM system property is true; methods that read the maps fail on null
 * until a load has run. A user's effective permissions come from walking each role down its
 * implied-permission tree and then applying restriction permissions. Request-time checks instead
 * read the set stored under PERMISSIONS in the thread's APIThreadLocal properties. Role create,
 * update and delete write through persistence using a permission model of groups, modules and
 * access mappings, and on central servers they are also sent to probes, where synchNewRoleToProbe
 * applies them.
 */
package com.adventnet.me.itom.framework.usermgmnt;

import com.adventnet.authentication.callback.LoginCallbackHandler;
import com.adventnet.authentication.lm.Authenticator;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.MenuTabsUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ITOMAAAUtil {

	/**
	 * ITOM role name to Role, with insertion order kept from the load query; only roles that have
	 * an ITOMRole row and pass isRoleValidForProduct are present.
	 */
	private static Map<String, Role> rolesMap = null;
	/**
	 * Permission name to Permission. Holds every permission implied by a loaded role, plus any
	 * restriction or superadmin row that has no ITOMRole row.
	 */
	private static Map<String, Permission> permissionsMap = null;
	/**
	 * Root permissions only: each permission that appears as the implied side of a
	 * permission-to-permission link is removed during the load, so walking from these roots
	 * reaches every linked permission once.
	 */
	private static Set<Permission> permissionHierarchySet = null;
	/**
	 * Restriction permission name to the permission names it takes away, filled from
	 * ITOMPermissionRestriction rows for product 0 and the current product.
	 */
	private static Map<String, List<String>> restrictedPermissions = null;
	
	/**
	 * Names that act as restriction markers rather than roles; getAllPermissionsForRoles treats
	 * any of them found in a user's role list as a filter on the permissions that the other roles
	 * grant.
	 */
	public static final List<String> RESTRICTION_PERMISSIONS = Arrays.asList(new String[] { "bvRestricted", "ncmRestricted", "opuRestricted", "intfGroupRestricted" });
	public static final String SUPERADMIN_PERMISSION = "superadmin";
	private static String superadminUsername = null;
	/**
	 * Created lazily by getMSPProbeRoles and never cleared in this class.
	 */
	private static Map<String, String> mspProbeRoleMap = null;
	/**
	 * Set during each load to true when at least one loaded role is editable.
	 */
	private static boolean isCustomRoleAvailable = false;
	
	/**
	 * The complete permission set handed to a user who holds intfGroupRestricted together with
	 * Administrator or Operator; none of their other role permissions are computed.
	 */
	private static final List<String> INTF_USER_ALLOWED_PERMISSIONS = Arrays.asList(new String[] { "AccessAllTables", "AccessAllMethods", "intfGroupRestricted", "dashboardRead", "dashboardWrite"
	});
	
	/**
	 * Values of the TYPE column in ITOMPermissionModules: read/write modules offer write, read and
	 * noAccess choices, checked modules offer a single fullAccess choice.
	 */
	private static final int TYPE_READ_WRITE = 1;
	private static final int TYPE_CHECKED = 2;
	
	/**
	 * Set once by the static initializer; it stays null when the lookup fails or finds no user.
	 */
	private static final Long SUPERADMIN_ID; 
	
	/**
	 * Integer result codes returned by createNewRole, updateExistingRole and deleteRole instead of
	 * exceptions, so callers must compare the returned value.
	 */
	public static class APIResponseCode {
		private APIResponseCode() {
			
		}
		public static final int SUCCESS = 1;
		public static final int FAILED = 2;
		public static final int ROLE_IN_USE = 3;
		public static final int DEFAULT_ROLE = 4;
		public static final int SELF_ROLE = 5;
		public static final int EMPTY_ROLE = 6;
		public static final int PERMISSION_NOT_APPLICABLE = 7;
		public static final int ROLE_IN_USE_ADAUTH = 8;
	}
	
	static {
		// Locals hold the results so the final field is assigned exactly once even when a
		// DataAccessException skips the lookups.
		Long superadminID = null;
		String superadminName = null;
		try {
			if (!Boolean.getBoolean("isPPM")) {
				loadRolesAndPermissions();
			}
			// SUPERADMIN_ID has not been assigned yet while this initializer runs, so
			// getSuperAdminUserId reads it as null and performs the database query.
			superadminID = getSuperAdminUserId();
			superadminName = getSuperAdminUserName();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		SUPERADMIN_ID = superadminID;
		superadminUsername = superadminName;
	}
	
	/**
	 * Rebuilds all four caches. Roles are AaaRole rows that have an ITOMRole row; their implied
	 * AaaRole rows become Permissions. A second pass over every AaaImpliedRole row links
	 * permissions to sub-permissions. The new maps are assigned to the static fields only after
	 * they are complete, so readers see either the old or the new set.
	 */
	public static void loadRolesAndPermissions() throws DataAccessException{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaRole"));
		sq.addJoin(new Join("AaaRole", "AaaImpliedRole", new String[] {
				"ROLE_ID"
		}, new String[] {
				"ROLE_ID"
		}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaRole", "ITOMRole", new String[] {
				"ROLE_ID"
		}, new String[] {
				"ROLE_ID"
		}, Join.LEFT_JOIN));
		// The LEFT joins give one DataObject in which dObj.getRow and getRows can later follow a
		// role to its ITOMRole row and its AaaImpliedRole rows without more queries.
		sq.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dObj = DataAccess.get(sq);
		
		Map<Long, Role> rolesMap = new LinkedHashMap<Long, Role>();
		Map<String, Role> rolesNameMap = new LinkedHashMap<String, Role>();
		Map<Long, Permission> permissionsMap = new LinkedHashMap<Long, Permission>();
		Map<String, Permission> permissionsNameMap = new LinkedHashMap<String, Permission>();
		Row tempRow = null;
		Iterator<Row> roles = dObj.getRows("AaaRole");
		// Reset before the scan so a reload with no editable roles left reports false.
		isCustomRoleAvailable = false;
		while (roles.hasNext()) {
			Row aaaroleRow = roles.next();
			// An AaaRole row with an ITOMRole row is a role; without one it is kept only if it is
			// a restriction or superadmin permission, and every other such row is ignored.
			if ((tempRow = dObj.getRow("ITOMRole", aaaroleRow)) != null) {
				Role role = new Role();
				// The Role object is created before this check but is dropped when the role does
				// not apply to this product, so it never reaches the maps.
				if (!isRoleValidForProduct((String) aaaroleRow.get("NAME"))) {
					continue;
				}
				role.setRoleId((Long) aaaroleRow.get("ROLE_ID"));
				role.setRoleName((String) aaaroleRow.get("NAME"));
				role.setDescription(NmsUtil.GetString((String) aaaroleRow.get("DESCRIPTION")));
				role.setEditable((Boolean) tempRow.get("EDITABLE"));
				role.setModifiedTime((Long) tempRow.get("MODIFIEDTIME"));
				role.setCreatedBy((String) tempRow.get("CREATEDBY"));
				rolesMap.put(role.getRoleId(), role);
				rolesNameMap.put(role.getRoleName(), role);
				
				if(!isCustomRoleAvailable && role.isEditable()) {
					isCustomRoleAvailable = true;
				}
				
				Iterator<Row> permissions = dObj.getRows("AaaImpliedRole", aaaroleRow);
				while (permissions.hasNext()) {
					Long permissionId = (Long) permissions.next().get("IMPLIEDROLE_ID");
					// The implied row only carries the ID, so the name is read from the AaaRole
					// row with that ROLE_ID in the same DataObject.
					Row roleRow = dObj.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), permissionId, QueryConstants.EQUAL));
					Permission p = new Permission();
					p.setPermissionId((Long) roleRow.get("ROLE_ID"));
					p.setPermissionName((String) roleRow.get("NAME"));
					role.setPermissions(p);
					permissionsMap.put(p.getPermissionId(), p);
					permissionsNameMap.put(p.getPermissionName(), p);
				}
			} else if (RESTRICTION_PERMISSIONS.contains(aaaroleRow.get("NAME")) || SUPERADMIN_PERMISSION.equals(aaaroleRow.get("NAME"))) {
				Permission p = new Permission();
				p.setPermissionId((Long) aaaroleRow.get("ROLE_ID"));
				p.setPermissionName((String) aaaroleRow.get("NAME"));
				permissionsMap.put(p.getPermissionId(), p);
				permissionsNameMap.put(p.getPermissionName(), p);
			}
		}
		
		// Starts as every permission; the loop below removes each one that turns out to be a
		// child, leaving only roots.
		Set<Permission> permissionHierarchy = new LinkedHashSet<>(permissionsMap.values());
		
		// A separate unfiltered query is needed because the joined query above only returns
		// implied rows keyed by a role; this one also returns rows whose ROLE_ID is itself a
		// permission.
		SelectQuery impSq = new SelectQueryImpl(Table.getTable("AaaImpliedRole"));
		impSq.addSelectColumn(Column.getColumn(null, "*"));
		DataObject impPermDobj = DataAccess.get(impSq);
		Iterator<Row> impliedPermissions = impPermDobj.getRows("AaaImpliedRole");
		while(impliedPermissions.hasNext()){
			Row impliedRow = impliedPermissions.next();
			Long role = (Long)impliedRow.get("ROLE_ID");
			Long impliedRole = (Long)impliedRow.get("IMPLIEDROLE_ID");
			// A role-to-permission link adds the permission to the role again; a
			// permission-to-permission link is recorded only when both ends are known permissions,
			// and links from unknown IDs are skipped.
			if(rolesMap.containsKey(role)) {
				if(permissionsMap.containsKey(impliedRole)) {
					rolesMap.get(role).setPermissions(permissionsMap.get(impliedRole));
				}
			}
			else if(permissionsMap.containsKey(role) && permissionsMap.containsKey(impliedRole)){
				permissionsMap.get(role).setSubPermissions(permissionsMap.get(impliedRole));
				
				// Example: with links A to B and B to C, both B and C are removed, leaving A as
				// the only root of that tree.
				permissionHierarchy.remove(permissionsMap.get(impliedRole));
			}
		}
		
		ITOMAAAUtil.rolesMap = rolesNameMap;
		ITOMAAAUtil.permissionsMap = permissionsNameMap;
		ITOMAAAUtil.permissionHierarchySet = permissionHierarchy;
		
		Map<String, List<String>> restrictedPermissions = new HashMap<>();
		// Product 0 rows apply to every product, so they are loaded together with rows for the
		// current product ID.
		DataObject restrictionDO  = DataAccess.get("ITOMPermissionRestriction", 
				(new Criteria(Column.getColumn("ITOMPermissionRestriction", "PRODUCT_ID"), new Object[] { 0, FrameworkUtil.getProductId() }, QueryConstants.IN)));
		Iterator<Row> permissionItr = restrictionDO.getRows("ITOMPermissionRestriction");
		while(permissionItr.hasNext()) {
			Row permission = permissionItr.next();
			long permissionId = (long) permission.get("PERMISSION_ID");
			int productId = (int) permission.get("PRODUCT_ID");
			// Looked up in the first DataObject, which holds every AaaRole row, so both IDs
			// resolve to names.
			String permissionName = (String) dObj.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), permissionId, QueryConstants.EQUAL)).get("NAME");
			List<String> restrictions = new ArrayList<>();
			// Several rows can share one restriction permission; each row appends one restricted
			// name to that permission's list.
			if(restrictedPermissions.containsKey(permissionName)) {
				restrictions = restrictedPermissions.get(permissionName);
			}
			long restrictedPermissionId = (long) permission.get("RESTRICTED_PERMISSION_ID");
			String restrictedPermissionName = (String) dObj.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), restrictedPermissionId, QueryConstants.EQUAL)).get("NAME");
			restrictions.add(restrictedPermissionName);
			restrictedPermissions.put(permissionName, restrictions);
		}
		ITOMAAAUtil.restrictedPermissions = restrictedPermissions;
	}
	
	/**
	 * Guest is valid only for NetFlow and the customer roles only for MSP central; all other roles are always valid
	 */
	private static boolean isRoleValidForProduct(String roleName) {
		switch (roleName) {
			case "Guest":
				return NmsUtil.isNetFlow;
			case "Customer Administrator":
			case "Customer Operator":
				return NmsUtil.isMSPCentral;
			default:
				return true;
		}
	}

	/**
	 * Reads the user's permission set from the user ID cache and returns it read-only; the cache
	 * entry must exist for the user.
	 */
	public static Set<String> getPermissionsForUser(Long userId) {

		OpManagerAPICache userCache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
		
		return Collections.unmodifiableSet(userCache.getPermissions());
	}
	
	/**
	 * For each restriction permission the cached user holds, returns the part of its restricted
	 * list that the user's roles grant. Example: a user with bvRestricted whose roles grant X and
	 * Y, where bvRestricted restricts Y and Z, gets bvRestricted mapped to the set holding Y.
	 */
	public static Map<String, Set<String>> getRestrictedPermissions(Long userId) {
		OpManagerAPICache userCache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
		Set<String> userPermissions = userCache.getPermissions();
		Set<String> rolePermissions = getAllPermissionsForRoles(userCache.getUserRole());
		
		// Sized for the fixed restriction list, though keys come from whichever restriction
		// permissions were loaded.
		Map<String, Set<String>> restrictions = new HashMap<>(RESTRICTION_PERMISSIONS.size());
		for(String restrictionPermission : restrictedPermissions.keySet()) {
			if(userPermissions.contains(restrictionPermission)) {
				Collection<String> restricted = CollectionUtils.intersection(rolePermissions, restrictedPermissions.get(restrictionPermission));
				restrictions.put(restrictionPermission, new HashSet<String>(restricted));
			}
		}
		
		return restrictions;
	}
	
	/**
	 * Both overloads pass true for isAllCoreModulesEnabled, so the general and TPI settings
	 * permissions are only stripped when restrictions are present.
	 */
	public static Set<String> getAllPermissionsForRoles(Collection<String> roles) {
		return getAllPermissionsForRoles(roles, true, null);
	}

	public static Set<String> getAllPermissionsForRoles(Collection<String> roles, Map<String, Boolean> userModuleMap) {
		return getAllPermissionsForRoles(roles, true, userModuleMap);
	}
	
	/**
	 * @param roles
	 * All roles assigned to user (Custom + ITOM roles)
	 */
	public static Set<String> getAllPermissionsForRoles(Collection<String> roles, boolean isAllCoreModulesEnabled, Map<String, Boolean> userModuleMap) {
		Set<String> permissions = new HashSet<String>();
		Collection<String> itomRoles = new ArrayList<>(roles);
		Collection<String> restrictions = null;
		// The short cut returns before any role is walked: Administrator wins over Operator when
		// both are present, and a user with neither gets an empty set.
		if (roles.contains("intfGroupRestricted")) {
			if(roles.contains("Administrator")) {
				permissions.addAll(INTF_USER_ALLOWED_PERMISSIONS);
				permissions.add("adminAccess");
			}
			else if(roles.contains("Operator")) {
				permissions.addAll(INTF_USER_ALLOWED_PERMISSIONS);
				permissions.add("operatorAccess");
			}
			return permissions;
		}
		// retainAll returns true only when something was removed, which is the only case in which
		// restriction names can be present. Example: roles Operator and bvRestricted leave
		// itomRoles as Operator and restrictions as bvRestricted.
		if(itomRoles.retainAll(rolesMap.keySet())) {		//User also has entries that are not ITOM Roles
			restrictions = new ArrayList<>(roles);
			restrictions.retainAll(RESTRICTION_PERMISSIONS);
		}
		
		boolean isCustomRole = false;
		// isCustomRole is overwritten on each pass, so after the loop it reflects only the last
		// role iterated.
		for (String roleName : itomRoles) {
			// itomRoles now holds only keys of rolesMap, so role is never null here.
			Role role = rolesMap.get(roleName);
			isCustomRole = isCustomRole(roleName);
			// A queue makes this breadth-first: each permission's sub-permissions are queued after
			// it, so a role granting a parent also gets every descendant name.
			Queue<Permission> p = new LinkedList<>();
			if(role.getPermissions() != null) {
				p.addAll(role.getPermissions());
			}
			while (p.peek() != null) {
				Permission permission = p.poll();
				String permissionName = permission.getPermissionName();
				permissions.add(permissionName);
				if(permission.getSubPermissions() != null) {
					p.addAll(permission.getSubPermissions());
				}
			}
		}
		
		if(restrictions != null && !restrictions.isEmpty()) {
			// Restricted permissions are removed first and then the restriction names themselves
			// are added, so checks for bvRestricted and similar names succeed later.
			for(String restrictionPermission : restrictions) {
				if(restrictedPermissions.containsKey(restrictionPermission)) {
					permissions.removeAll(restrictedPermissions.get(restrictionPermission));
				}
			}
			permissions.addAll(restrictions);
		}
		
		// Built-in roles lose the general and TPI settings permissions when the user is restricted
		// or not every core module is on; when the last walked role is custom they are kept.
		if (!isCustomRole && ((restrictions != null && !restrictions.isEmpty()) || !isAllCoreModulesEnabled)) {
			permissions.remove("generalSettingsWrite");
			permissions.remove("generalSettingsRead");
			permissions.remove("tpiSettingsWrite");
			permissions.remove("tpiSettingsRead");
		}
		// Only on OPMPLUS, for an ncmRestricted user whose module map has NCM on and both OPM and
		// NFA off. All three keys must be present in the map, because each value is unboxed to a
		// boolean.
		if(NmsUtil.isOPMPLUS && permissions.contains("ncmRestricted") && userModuleMap != null && !userModuleMap.get("enableOPMModule") && !userModuleMap.get("enableNFAModule") && userModuleMap.get("enableNCMModule")) {
			permissions.remove("discoveryRead");
			permissions.remove("discoveryWrite");
		}
		// superadmin is never a key of rolesMap, so the walk above cannot produce it and it is
		// copied over directly.
		if (roles.contains(SUPERADMIN_PERMISSION)) {
			permissions.add(SUPERADMIN_PERMISSION);
		}
		// On NetFlow or FWA, or on OPMPLUS with the OPM module off, read access to notification
		// profiles is only kept when write access is also present.
		if((NmsUtil.isNetFlow || NmsUtil.isFWA  || (NmsUtil.isOPMPLUS && userModuleMap != null && !userModuleMap.get("enableOPMModule"))) &&
				permissions.contains("notificationProfileRead") && !permissions.contains("notificationProfileWrite")) {
			permissions.remove("notificationProfileRead");
		}
		
		return permissions;
	}

	/**
	 * Checks the permission set that request handling stored under PERMISSIONS in the thread-local
	 * properties; a thread with no user context gets false.
	 */
	public static boolean checkUserPermission(String permission) {

		Properties userProps = (Properties) APIThreadLocal.get();
		
		if(userProps == null) {
			return false;
		}
		return ((Set<String>)userProps.get("PERMISSIONS")).contains(permission);
	}
	
	/**
	 * True when the user holds at least one of the names; an empty collection gives false.
	 */
	public static boolean checkUserHasAnyPermission(Collection<String> permission) {

		Properties userProps = (Properties) APIThreadLocal.get();
		
		if(userProps == null) {
			return false;
		}
		return !Collections.disjoint(((Set<String>)userProps.get("PERMISSIONS")), permission);
	}
	
	/**
	 * True when the user holds every name; an empty collection gives true whenever a user context
	 * exists.
	 */
	public static boolean checkUserHasAllPermission(Collection<String> permission) {

		Properties userProps = (Properties) APIThreadLocal.get();
		
		if(userProps == null) {
			return false;
		}
		return ((Set<String>)userProps.get("PERMISSIONS")).containsAll(permission);
	}

	/**
	 * Unlike the thread-local checks, this reads the user ID cache, and a user missing from the
	 * cache gets false.
	 */
	public static boolean checkUserPermission(Long userId, String permission) {
	
		OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
		
		if(apicache == null) {
			return false;
		}
		return apicache.getPermissions().contains(permission);
	}

	/**
	 * Builds a row for each cached role for display, filtered by the current user's first role: an
	 * Operator sees only the Operator role and a Guest only the Guest role, while other users see
	 * all roles except NOC_ROLEDetails roles in product 2, context 2.
	 */
	public static List<Map<String, Object>> getAllRoles() {
		
		List<Map<String, Object>> roleData = new ArrayList<Map<String, Object>>();
		SimpleDateFormat df = ReportUtil.getInstance().getDefaultDateTimeformat();
		String curUserRole = CurrentUserDetails.getCurrentUser().getUserRole().get(0);
		for(Role role : rolesMap.values()) {
			// Holds up to seven entries, so the initial capacity of 3 only affects resizing.
			Map<String, Object> roleDetails = new HashMap<>(3);
			roleDetails.put("roleId", role.getRoleId());
			String roleName = role.getRoleName();

			if(FrameworkUtil.getProductId() == 2 && FrameworkUtil.getProductContext() == 2 && "NOC_ROLEDetails".equalsIgnoreCase(role.getDescription())) {
				continue;
			}
			if(curUserRole.equals("Operator") && (!roleName.equals("Operator"))) {
				continue;
			}
			if(curUserRole.equals("Guest") && !roleName.equals("Guest")) {
				continue;
			}

			// On MSP central the two built-in roles get an MSP prefix in both the stored name and
			// the localized display name.
			if(NmsUtil.isMSPCentral && (roleName.equals("Administrator") || roleName.equals("Operator"))) {
				roleDetails.put("roleName", "MSP " + roleName);
				roleDetails.put("displayName", "MSP " + NmsUtil.GetString("webclient.usermanagement.role."+role.getRoleName().toLowerCase()));
			}
			else {
				roleDetails.put("roleName", role.getRoleName());
					// Built-in roles use a localized label whose key is the lowercased name with
					// spaces turned into underscores; editable or custom roles show their stored
					// name.
					if(!role.isEditable()&& !isCustomRole(roleName)){
						roleDetails.put("displayName", NmsUtil.GetString("webclient.usermanagement.role."+role.getRoleName().toLowerCase().replaceAll(" ", "_")));
				}
				else {
					roleDetails.put("displayName", role.getRoleName());
				}
			}
			roleDetails.put("description", role.getDescription());
			roleDetails.put("editable", role.isEditable());
			// modifiedTime is stored as epoch milliseconds and sent formatted with the report
			// date-time format, or null when absent.
			roleDetails.put("modifiedTime", role.getModifiedTime()!=null ? df.format(new Date(role.getModifiedTime())) : null);
			roleDetails.put("createdBy", role.getCreatedBy());
			// Only probe-type servers report whether the role came from central; the same
			// condition is checked again inside isSynchedRoleInProbe.
			if((NmsUtil.isMSPProbe) || (NmsUtil.isNCMEE && NmsUtil.getServerRole() == 2) || NmsUtil.isOPMProbe) {
				roleDetails.put("isRoleFromCentral", isSynchedRoleInProbe(roleName));
			}
			roleData.add(roleDetails);
		}
		
		return roleData;
	}
	
	/**
	 * Returns the blank permission template for the role editor: each permission group with its
	 * applicable modules and access choices, nothing granted. Groups left with no modules are
	 * dropped, and a DataAccessException returns the groups built so far.
	 */
	public static List<Map<String, Object>> getAllPermissions() {
		List<Map<String, Object>> permissionGroups = new ArrayList<>();
		DataObject permissionModel = getRolePermissionModel();
		try {
			Iterator<Row> groups = permissionModel.getRows("ITOMPermissionGroup");
			while (groups.hasNext()) {
				Row groupRow = groups.next();
				Map<String, Object> group = new LinkedHashMap<>();
				group.put("productName", NmsUtil.GetString((String) groupRow.get("GROUP_NAME")));
				Iterator<Row> modules = permissionModel.getRows("ITOMPermissionModuleToGroup", groupRow);
				List<Map<String, Object>> modulesList = new ArrayList<>();
				while (modules.hasNext()) {
					Row moduleToGroupRow = modules.next();
					Row moduleRow = permissionModel.getRow("ITOMPermissionModules", moduleToGroupRow);
					// A row for product 0 is skipped when the same group and module also has a row
					// for the current product, so the product-specific row wins. A
					// product-specific row is skipped unless its CONTEXT string has '1' at the
					// index of the current product context; for example CONTEXT 0110 in context 2
					// keeps the module.
					if(0 == (int)moduleToGroupRow.get("PRODUCT_ID") ? 
							permissionModel.getRow("ITOMPermissionModuleToGroup",  
								new Criteria(Column.getColumn("ITOMPermissionModuleToGroup", "GROUP_ID"), moduleToGroupRow.get("GROUP_ID"), QueryConstants.EQUAL)
								.and(Column.getColumn("ITOMPermissionModuleToGroup", "MODULE_ID"), moduleToGroupRow.get("MODULE_ID"), QueryConstants.EQUAL)
								.and(Column.getColumn("ITOMPermissionModuleToGroup", "PRODUCT_ID"), FrameworkUtil.getProductId(), QueryConstants.EQUAL)
							) != null                                                
						: (((String)moduleToGroupRow.get("CONTEXT")).charAt(FrameworkUtil.getProductContext()) != '1')) {
						continue;																																																
					}
					Map<String, Object> module = new LinkedHashMap<>();
					module.put("moduleName", NmsUtil.GetString((String) moduleRow.get("MODULE_NAME")));
					module.put("moduleId", moduleRow.get("MODULE_ID"));
					List<Map<String, Object>> accessMap = new ArrayList<>();
					switch ((int) moduleRow.get("TYPE")) {
						case TYPE_READ_WRITE:
							// Read/write modules get three choices with only noAccess selected,
							// which is the starting state for a new role.
							for (String accessColumn : new String[] { "write", "read", "noAccess" }) {
								Map<String, Object> access = new HashMap<>(2);
								access.put("name", accessColumn);
								access.put("isChecked",  "noAccess".equals(accessColumn));
								accessMap.add(access);
							}
							break;
						case TYPE_CHECKED:
							Map<String, Object> access = new HashMap<>(2);
							access.put("name", "fullAccess");
							access.put("isChecked", false);
							accessMap.add(access);
							break;
						default:
							break;
					}
					module.put("accessMap", accessMap);
					modulesList.add(module);
				}
				if (modulesList.size() == 0) {
					continue;
				}
				group.put("modules", modulesList);
				permissionGroups.add(group);
			}
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		
		return permissionGroups;
	}

	/**
	 * Turns a permission and, recursively, all its sub-permissions into nested maps with localized
	 * names; subPermissions is only added when at least one child exists.
	 */
	private static Map<String, Object> getPermissionData(Permission permission) {

		Map<String, Object> permissionData = new HashMap<>(3);
		
		permissionData.put("permissionId", permission.getPermissionId());
		permissionData.put("permissionName", NmsUtil.GetString(permission.getPermissionName()));
		
		List<Map<String, Object>> subPermissions = new ArrayList<Map<String, Object>>();
		if(permission.getSubPermissions()!=null && !permission.getSubPermissions().isEmpty()) {
			for(Permission subPermission : permission.getSubPermissions()) {
				subPermissions.add(getPermissionData(subPermission));
			}
		}
		if(!subPermissions.isEmpty()) {
			permissionData.put("subPermissions", subPermissions);
		}
		return permissionData;
	}

	/**
	 * Creates an editable role owned by the current user and grants it the permission IDs chosen
	 * in permissionList, which holds groups whose modules carry moduleId and an accessMap in the
	 * shape built by getAllPermissions. Nothing is written when a module is not applicable or when
	 * no permission is chosen. The in-memory caches are not touched here.
	 */
	public static int createNewRole(String roleName, String description, JSONArray permissionList) throws DataAccessException {
		
		DataObject roleDataObj = MickeyLiteUtil.getPersistence().constructDataObject();
		Row aaaRoleRow = new Row("AaaRole");
		aaaRoleRow.set("NAME", roleName);
		aaaRoleRow.set("DESCRIPTION", description);
		aaaRoleRow.set("SERVICE_ID", AuthUtil.getServiceId("System"));
		Row itomRoleRow = new Row("ITOMRole");
		// Copies whatever ROLE_ID value the new AaaRole row carries, so the ITOMRole row and each
		// AaaImpliedRole row below refer to the same role when the whole data object is added in
		// one call.
		itomRoleRow.set("ROLE_ID", aaaRoleRow.get("ROLE_ID"));
		itomRoleRow.set("EDITABLE", true);
		// Requires thread-local user properties; without a USERNAME the role is recorded as
		// created by System, which makes isCustomRole treat it as built in.
		itomRoleRow.set("CREATEDBY", ((Properties) APIThreadLocal.get()).getProperty("USERNAME", "System"));
		itomRoleRow.set("MODIFIEDTIME", System.currentTimeMillis());
		roleDataObj.addRow(aaaRoleRow);
		roleDataObj.addRow(itomRoleRow);

		Set<Long> effectivePermissions = new HashSet<>();
		DataObject permissionModel = getRolePermissionModel();
		for	(int i = 0; i < permissionList.length(); i++) {
			JSONObject modulePermissions = permissionList.getJSONObject(i);
			JSONArray modules = modulePermissions.getJSONArray("modules");
			for (int n = 0; n < modules.length(); n++) {
				JSONObject module = modules.getJSONObject(n);
				JSONArray access = module.getJSONArray("accessMap");
				List<Long> permissions = getPermissionsForAccess(permissionModel, module.getLong("moduleId"), access);
				// getPermissionsForAccess signals a module that does not apply in this product
				// context with -1, and the method returns before anything is persisted.
				if(permissions.contains(-1L)) {
					return APIResponseCode.PERMISSION_NOT_APPLICABLE;
				}
				effectivePermissions.addAll(permissions);
			}
		}
		if(effectivePermissions.isEmpty()) {
			return APIResponseCode.EMPTY_ROLE;
		}
		// Every role created here also implies AccessAllTables and AccessAllMethods, added after
		// the empty check so they alone never make a role valid.
		effectivePermissions.add(AuthUtil.getRoleId("AccessAllTables"));
		effectivePermissions.add(AuthUtil.getRoleId("AccessAllMethods"));
		
		for(Long permission : effectivePermissions) {
			Row impliedRoleRow =  new Row("AaaImpliedRole");
			impliedRoleRow.set("ROLE_ID", aaaRoleRow.get("ROLE_ID"));
			impliedRoleRow.set("IMPLIEDROLE_ID", permission);
			roleDataObj.addRow(impliedRoleRow);
		}
		MickeyLiteUtil.getPersistence().add(roleDataObj);
		/**
		 * Sending the newly added role details to all the probe's
		 */
		if (
				(FrameworkUtil.getProductId() == 4 && FrameworkUtil.getProductContext() == 1) ||
				(NmsUtil.isMSPEdition && NmsUtil.getServerRole() == 1) || NmsUtil.isOPMCentral
		) {
			OpManagerLogger.printLog(4,"Sending new role creation request to probes for the role ::::" + roleName);
			GetModuleListener.getInstance().sendData("ADD", updateDOForProbe(roleDataObj), 407, null, 1);
		}
		
		return APIResponseCode.SUCCESS;
	}
	
	/**
	 * Linear scan of the cached roles by ID; null when the ID is not cached.
	 */
	public static String getRoleName(Long roleId) {
		
		for(Role role : rolesMap.values()) {
			if(role.getRoleId().equals(roleId)) {
				return role.getRoleName();
			}
		}
		return null;
	}

	/**
	 * Exact match first, then a case-insensitive scan, so Admin and admin are treated as the same
	 * name.
	 */
	public static boolean checkRoleExists(String roleName) {
		if(rolesMap.containsKey(roleName)) {
			return true;
		}
		else {
			for (String role : rolesMap.keySet()) {
				if (role.equalsIgnoreCase(roleName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static List<String> getRoleNamesList(){
		return new ArrayList<>(rolesMap.keySet());
	}

	/**
	 * Updates name, description and granted permissions of an editable role. A built-in role
	 * returns DEFAULT_ROLE, and users cannot edit the role that is their own first role unless the
	 * thread properties carry the CSRoleUpdate marker in product 2, context 2, in which case
	 * SELF_ROLE is not returned. The role ID must be cached, since its name is looked up in
	 * rolesMap.
	 */
	public static int updateExistingRole(Long roleId, String roleName, String description, JSONArray permissionList) throws Exception {
		if(!rolesMap.get(getRoleName(roleId)).isEditable()) {
			return APIResponseCode.DEFAULT_ROLE;
		}
		if ((FrameworkUtil.getProductId() == 2 && FrameworkUtil.getProductContext() == 2 && "CSRoleUpdate".equalsIgnoreCase(((Properties) APIThreadLocal.get()).getProperty("CS_ROLE_UPDATE")))	//If update comes from central
				|| !CurrentUserDetails.getCurrentUser().getUserRole().get(0).equals(getRoleName(roleId))) {	//Otherwise users can't update their own role
				DataObject roleDataObj = MickeyLiteUtil.getPersistence().constructDataObject();
				Row aaaRoleRow = new Row("AaaRole");
				aaaRoleRow.set("ROLE_ID", roleId);
				aaaRoleRow.set("NAME", roleName);
				aaaRoleRow.set("DESCRIPTION", description);
				aaaRoleRow.set("SERVICE_ID", AuthUtil.getServiceId("System"));
				// updateBlindly marks the rows for update without reading them first; the same
				// data object is reused below, so the second update writes these rows again along
				// with the new implied rows.
				roleDataObj.updateBlindly(aaaRoleRow);
				
				// The ITOMRole row is read back so that only MODIFIEDTIME changes and EDITABLE and
				// CREATEDBY keep their stored values.
				DataObject dObj = DataAccess.get("ITOMRole", new Criteria(Column.getColumn("ITOMRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
				Row itomRoleRow = dObj.getRow("ITOMRole");
				itomRoleRow.set("MODIFIEDTIME", System.currentTimeMillis());
				roleDataObj.updateBlindly(itomRoleRow);
				MickeyLiteUtil.getPersistence().update(roleDataObj);
				
				DataObject permissionModel = getRolePermissionModel();
				Set<Long> effectivePermissions = new HashSet<>();
				for	(int i = 0; i < permissionList.length(); i++) {
					JSONObject modulePermissions = permissionList.getJSONObject(i);
					JSONArray modules = modulePermissions.getJSONArray("modules");
					for (int n = 0; n < modules.length(); n++) {
						JSONObject module = modules.getJSONObject(n);
						JSONArray access = module.getJSONArray("accessMap");
						List<Long> permissions = getPermissionsForAccess(permissionModel, module.getLong("moduleId"), access);
						if(permissions.contains(-1L)) {
							return APIResponseCode.PERMISSION_NOT_APPLICABLE;
						}
						effectivePermissions.addAll(permissions);
					}
				}
				if(effectivePermissions.isEmpty()) {
					return APIResponseCode.EMPTY_ROLE;
				}
				// Old grants are deleted only after the new list is known to be non-empty and
				// applicable, and are then replaced in full.
				DataAccess.delete("AaaImpliedRole", new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
				
				effectivePermissions.add(AuthUtil.getRoleId("AccessAllTables"));
				effectivePermissions.add(AuthUtil.getRoleId("AccessAllMethods"));
				
				for(Long permission : effectivePermissions) {
					Row impliedRoleRow =  new Row("AaaImpliedRole");
					impliedRoleRow.set("ROLE_ID", aaaRoleRow.get("ROLE_ID"));
					impliedRoleRow.set("IMPLIEDROLE_ID", permission);
					roleDataObj.addRow(impliedRoleRow);
				}
				MickeyLiteUtil.getPersistence().update(roleDataObj);
				// Users holding the role are found after the update, so their menu tabs and
				// AaaUser description reflect the new role.
				List<Long> userIds = getUserIdsForRole(roleId);
				MenuTabsUtil.getInstance().userUpdated(userIds.toArray(new Long[0]));
				String roleNameTemp = roleName;
				// A central-originated update tags the users' description with NOC_USERDetails
				// instead of the role name.
				if (FrameworkUtil.getProductId() == 2 && FrameworkUtil.getProductContext() == 2 && "CSRoleUpdate".equalsIgnoreCase(((Properties) APIThreadLocal.get()).getProperty("CS_ROLE_UPDATE"))) {//If update comes from central					
					roleNameTemp = "NOC_USERDetails";
				} 
				UpdateQuery descUpdateQuery = new UpdateQueryImpl("AaaUser");
				descUpdateQuery.setUpdateColumn("DESCRIPTION", roleNameTemp);
				descUpdateQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds.toArray(), QueryConstants.IN));
				MickeyLiteUtil.getPersistence().update(descUpdateQuery);
	
				/**
				 * Sending the updated role details to all the probe's
				 */
				if (
						(FrameworkUtil.getProductId() == 4 && FrameworkUtil.getProductContext() == 1) ||
						(NmsUtil.isMSPEdition && NmsUtil.getServerRole() == 1) || NmsUtil.isOPMCentral
				) {
					OpManagerLogger.printLog(4, "Sending update role request to probes for the role ::::" + roleName);
					GetModuleListener.getInstance().sendData("UPDATE", updateDOForProbe(roleDataObj), 407, null, 1);
				}
				
				
				return APIResponseCode.SUCCESS;
		}
		return APIResponseCode.SELF_ROLE;
	}

	/**
	 * User IDs of every login whose account holds the role; the filter on AaaAuthorizedRole means
	 * logins with no matching account do not appear.
	 */
	public static List<Long> getUserIdsForRole(Long roleId) throws DataAccessException {
		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {
				"LOGIN_ID"
		}, new String[] {
				"LOGIN_ID"
		}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {
				"ACCOUNT_ID"
		}, new String[] {
				"ACCOUNT_ID"
		}, Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		DataObject usersdata = DataAccess.get(sq);

		Iterator<Row> loginRows = usersdata.getRows("AaaLogin");
		List<Long> userIds = new ArrayList<>();
		while(loginRows.hasNext()) {
			userIds.add((Long) loginRows.next().get("USER_ID"));
		}
		return userIds;
	}

	/**
	 * Returns the IDs on the path from the first root permission containing the named permission
	 * down to it, or an empty set when no tree contains it. Example: for a tree A, B, C searched
	 * for C, the result holds the IDs of A, B and C.
	 */
	private static Set<Long> getPermissionHierarchy(String permission) {
		Set<Long> hierarchy = new HashSet<Long>();
		for(Permission p : permissionHierarchySet) {
			if(checkPermissioninSub(p, permission, hierarchy)) {
				hierarchy.add(p.getPermissionId());
				break;
			}
		}
		return hierarchy;
	}

	public static int deleteRole(Long roleId) throws DataAccessException {
		return deleteRole(roleId, false);
	}
	
	/**
	 * isReqFromCentral skips only the built-in check; a role still assigned to any account returns
	 * ROLE_IN_USE, and one used as the all-user privilege of an ADInfo row returns
	 * ROLE_IN_USE_ADAUTH. Probes receive just the role ID with the DELETE request.
	 */
	public static int deleteRole(Long roleId, boolean isReqFromCentral) throws DataAccessException {
		if(!rolesMap.get(getRoleName(roleId)).isEditable() && !isReqFromCentral) {
			return APIResponseCode.DEFAULT_ROLE;
		}
		DataObject dObj = DataAccess.get("AaaAuthorizedRole", new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
		if(!dObj.isEmpty()) {
			return APIResponseCode.ROLE_IN_USE;
		}
		DataObject adInfoDObj = DataAccess.get("ADInfo", new Criteria(Column.getColumn("ADInfo", "ALLUSERPRIVILEGE"), roleId, QueryConstants.EQUAL));
		if(!adInfoDObj.isEmpty()) {
			return APIResponseCode.ROLE_IN_USE_ADAUTH;
		}
		DeleteQuery dq = new DeleteQueryImpl("AaaRole");
		dq.setCriteria(new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
		MickeyLiteUtil.getPersistence().delete(dq);

		if (
				(FrameworkUtil.getProductId() == 4 && FrameworkUtil.getProductContext() == 1) ||
				(NmsUtil.isMSPEdition && NmsUtil.getServerRole() == 1) || NmsUtil.isOPMCentral
		) {
			OpManagerLogger.printLog(4,"Sending new role delete request to probes");
			GetModuleListener.getInstance().sendData("DELETE", roleId, 407, null, 1);
		}
		return APIResponseCode.SUCCESS;
	}
	
	/**
	 * Depth-first search; on a match each level adds the ID of the child it descended into, so the
	 * full path except the root is collected and the caller adds the root. The matched
	 * permission's ID is added twice, which a set absorbs.
	 */
	private static boolean checkPermissioninSub(Permission p, String permission, Set<Long> hierarchy) {
		if(p.getPermissionName().equals(permission)) {
			hierarchy.add(p.getPermissionId());
			return true;
		}
		else if(p.getSubPermissions() != null){
			for(Permission subPerm : p.getSubPermissions()) {
				if(checkPermissioninSub(subPerm, permission, hierarchy)) {
					hierarchy.add(subPerm.getPermissionId());
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Role names resolve to role IDs and permission names to permission IDs; a name that is both
	 * is treated as a role, and unknown names are skipped.
	 */
	public static Set<Long> getPermissionAndRoleIds(Collection<String> permissions){
		
		Set<Long> ids = new HashSet<>();
		for(String permission : permissions) {
			if(rolesMap.containsKey(permission)) {
				ids.add(rolesMap.get(permission).getRoleId());
			}
			else if (permissionsMap.containsKey(permission)) {
				ids.add(permissionsMap.get(permission).getPermissionId());
			}
		}
		return ids;
	}
	
	/**
	 * Every name that is not a known permission must be a role name in rolesMap, otherwise the
	 * lookup yields null and fails.
	 */
	public static Set<Long> getPermissionsHierarchyForMenuTab(Set<String> permissions) {
		
		Set<Long> ids = new HashSet<>();
		for(String p : permissions) {
			if(permissionsMap.containsKey(p)) {
				ids.addAll(getPermissionHierarchy(p));
			}
			else {
				ids.add(rolesMap.get(p).getRoleId());
			}
		}
		
		return ids;
	}

	/**
	 * Same join and filter as getUserIdsForRole, but collects the login NAME of each user.
	 */
	public static List<String> getUsersInRole(Long roleId) throws DataAccessException {
		
		List<String> userNames = new ArrayList<>();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {
				"LOGIN_ID"
		}, new String[] {
				"LOGIN_ID"
		}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {
				"ACCOUNT_ID"
		}, new String[] {
				"ACCOUNT_ID"
		}, Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
		sq.addSelectColumn(Column.getColumn(null, "*"));

		DataObject dObj = DataAccess.get(sq);
		Iterator<Row> aaaLoginRows = dObj.getRows("AaaLogin");
		while(aaaLoginRows.hasNext()) {
			Row loginRow = aaaLoginRows.next();
			userNames.add((String) loginRow.get("NAME"));
		}
		return userNames;
	}

	/**
	 * Describes a stored role for the editor: its name, localized description and the permission
	 * model with each access choice marked as granted or not. The query is filtered by ROLE_ID, so
	 * every AaaImpliedRole row in dobj belongs to this role and only IMPLIEDROLE_ID needs
	 * matching. Any exception while building the model leaves products with the groups built so
	 * far.
	 */
	public static Map<String, Object> getRoleDefinition(Long roleId) throws DataAccessException {
		
		Map<String, Object> roleDetails = new HashMap<>();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaRole"));
		sq.addJoin(new Join("AaaRole", "ITOMRole", new String[] {
				"ROLE_ID"
		}, new String[] {
				"ROLE_ID"
		}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaRole", "AaaImpliedRole", new String[] {
				"ROLE_ID"
		}, new String[] {
				"ROLE_ID"
		}, Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dobj = DataAccess.get(sq);

		Row roleRow = dobj.getRow("AaaRole");
		roleDetails.put("roleId", roleId);
		roleDetails.put("roleName", roleRow.get("NAME"));
		roleDetails.put("description", NmsUtil.GetString((String) roleRow.get("DESCRIPTION")));

		DataObject permissionModel = getRolePermissionModel();
		List<Map<String, Object>> permissionGroups = new ArrayList<>();
		try {
			Iterator<Row> groups = permissionModel.getRows("ITOMPermissionGroup");
			while (groups.hasNext()) {
				Row groupRow = groups.next();
				Map<String, Object> group = new LinkedHashMap<>();
				group.put("productName", NmsUtil.GetString((String) groupRow.get("GROUP_NAME")));
				Iterator<Row> modules = permissionModel.getRows("ITOMPermissionModuleToGroup", groupRow);
				List<Map<String, Object>> modulesList = new ArrayList<>();
				while (modules.hasNext()) {
					Row moduleToGroupRow = modules.next();
					Row moduleRow = permissionModel.getRow("ITOMPermissionModules", moduleToGroupRow);
					// Same module filter as getAllPermissions: a generic row gives way to a
					// product-specific row, and a product-specific row needs '1' at the product
					// context index of CONTEXT.
					if(0 == (int)moduleToGroupRow.get("PRODUCT_ID") ? 
							permissionModel.getRow("ITOMPermissionModuleToGroup",  
								new Criteria(Column.getColumn("ITOMPermissionModuleToGroup", "GROUP_ID"), moduleToGroupRow.get("GROUP_ID"), QueryConstants.EQUAL)
								.and(Column.getColumn("ITOMPermissionModuleToGroup", "MODULE_ID"), moduleToGroupRow.get("MODULE_ID"), QueryConstants.EQUAL)
								.and(Column.getColumn("ITOMPermissionModuleToGroup", "PRODUCT_ID"), FrameworkUtil.getProductId(), QueryConstants.EQUAL)
							) != null                                                
						: (((String)moduleToGroupRow.get("CONTEXT")).charAt(FrameworkUtil.getProductContext()) != '1')) {
						continue;																																																
					}
					Map<String, Object> module = new LinkedHashMap<>();
					module.put("moduleName", NmsUtil.GetString((String) moduleRow.get("MODULE_NAME")));
					module.put("moduleId", moduleRow.get("MODULE_ID"));
					List<Map<String, Object>> accessMap = new ArrayList<>();
					switch ((int) moduleRow.get("TYPE")) {
					case TYPE_READ_WRITE:
						// Sorted by mapping type in descending string order, so WRITE comes before
						// READ in the list.
						permissionModel.sortRows("ITOMPermissionMapping", new SortColumn[] { new SortColumn(Column.getColumn("ITOMPermissionMapping", "MAPPING_TYPE"), false) });
						Iterator<Row> permissionsMapping = permissionModel.getRows("ITOMPermissionMapping", moduleRow);
						int count = 0;
						while (permissionsMapping.hasNext()) {
							Row permRow = permissionsMapping.next();
							Map<String, Object> access = new HashMap<>(2);
							access.put("name", ((String) permRow.get("MAPPING_TYPE")).toLowerCase());
							Row permAssignedRow = dobj.getRow("AaaImpliedRole", new Criteria(Column.getColumn("AaaImpliedRole", "IMPLIEDROLE_ID"), permRow.get("PERMISSION_ID"), QueryConstants.EQUAL));
							boolean checked = (permAssignedRow != null) ? true : false;
							access.put("isChecked", checked);
							if (checked) {
								count++;
							}
							accessMap.add(access);
						}
						Map<String, Object> noAccess = new HashMap<>(2);
						noAccess.put("name", "noAccess");
						// noAccess is selected only when none of the module's mappings is granted.
						noAccess.put("isChecked", count == 0);
						accessMap.add(noAccess);
						break;
					case TYPE_CHECKED:
						Map<String, Object> access = new HashMap<>(2);
						access.put("name", "fullAccess");
						// fullAccess is always sent unchecked here, whatever the role holds.
						access.put("isChecked", false);
						accessMap.add(access);
						break;
					default:
						break;
					}
					module.put("accessMap", accessMap);
					modulesList.add(module);
				}
				if (modulesList.size() == 0) {
					continue;
				}
				group.put("modules", modulesList);
				permissionGroups.add(group);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		roleDetails.put("products", permissionGroups);
		return roleDetails;
	}

	/**
	 * @return permission - Ids for the given array of access ids, or only -1 if the module
	 * is not applicable in the current product context
	 */
	private static List<Long> getPermissionsForAccess(DataObject permissionModel, Long moduleId, JSONArray access) throws DataAccessException {
		Set<String> permissionTypes = new HashSet<>(2);
		for(int j = 0; j < access.length(); j++) {
			JSONObject accessObj = access.getJSONObject(j);
			// A checked noAccess or an unchecked entry adds no type.
			if(accessObj.getBoolean("isChecked") && !accessObj.getString("name").equals("noAccess")) {
				switch (accessObj.getString("name")) {
					case "fullAccess":
						permissionTypes.add("FULL");
					case "write":
						permissionTypes.add("WRITE");
					case "read":
						permissionTypes.add("READ");
						break;
					default:
						break;
				}
			}
		}
		List<Long> permissions = new ArrayList<>(2);
		Iterator<Row> permissionRows = permissionModel.getRows("ITOMPermissionMapping",
					new Criteria(Column.getColumn("ITOMPermissionMapping", "MODULE_ID"), moduleId, QueryConstants.EQUAL)
						.and(Column.getColumn("ITOMPermissionMapping", "MAPPING_TYPE"),
								permissionTypes.toArray(new String[0]), QueryConstants.IN));
		// The first group row for the module under product 0 or the current product supplies its
		// CONTEXT string; a module with no such row is treated as applicable.
		Row moduleToGrp = permissionModel.getRow("ITOMPermissionModuleToGroup",
				new Criteria(Column.getColumn("ITOMPermissionModuleToGroup", "MODULE_ID"), moduleId, QueryConstants.EQUAL)
					.and(Column.getColumn("ITOMPermissionModuleToGroup", "PRODUCT_ID"), new Object[] { 0, FrameworkUtil.getProductId()}, QueryConstants.IN)
				);
		String context = null;
		if (moduleToGrp != null) {
			context = (String) moduleToGrp.get("CONTEXT");
		}
		// The context test only runs when at least one mapping matched, so a module with nothing
		// checked returns an empty list even if it is not applicable; otherwise the list becomes
		// just -1 and the IDs gathered so far are dropped.
		while(permissionRows.hasNext()) {
			if(context != null && context.charAt(FrameworkUtil.getProductContext()) != '1') {
				permissions.add(-1L);
				return permissions;
			}
			permissions.add((Long) permissionRows.next().get("PERMISSION_ID"));
		}
		return permissions;
	}

	/**
	 * This Method will return Full Permission Model DataObject
	 * @return DataObject
	 */
	private static DataObject getRolePermissionModel() {
		DataObject dobj = null;
		SelectQuery sq;
		try {
			sq = new SelectQueryImpl(Table.getTable("ITOMPermissionGroup"));
			sq.addJoin(new Join("ITOMPermissionGroup", "ITOMPermissionModuleToGroup", new String[] {
					"GROUP_ID"
			}, new String[] {
					"GROUP_ID"
			}, Join.LEFT_JOIN));
			sq.addJoin(new Join("ITOMPermissionModuleToGroup", "ITOMPermissionModules", new String[] {
					"MODULE_ID"
			}, new String[] {
					"MODULE_ID"
			}, Join.LEFT_JOIN));
			sq.addJoin(new Join("ITOMPermissionModules", "ITOMPermissionMapping", new String[] {
					"MODULE_ID"
			}, new String[] {
					"MODULE_ID"
			}, Join.LEFT_JOIN));
			sq.addJoin(new Join("ITOMPermissionModules", "ITOMPermissionModuleHierarchy", new String[] {
					"MODULE_ID"
			}, new String[] {
					"MODULE_ID"
			}, Join.LEFT_JOIN));
			sq.setCriteria(new Criteria(Column.getColumn("ITOMPermissionModules", "PRODUCT_ID"), getUserEnabledProductIds(), QueryConstants.IN)
					.and(Column.getColumn("ITOMPermissionModuleToGroup", "PRODUCT_ID"), new Object[] { 0, FrameworkUtil.getProductId()}, QueryConstants.IN));
			SortColumn groupSort = new SortColumn(Column.getColumn("ITOMPermissionGroup", "ORDER"), true);
			SortColumn moduleSort = new SortColumn(Column.getColumn("ITOMPermissionModuleToGroup", "ORDER"), true);
			sq.addSelectColumn(Column.getColumn(null, "*"));
			dobj = DataAccess.get(sq);
			dobj.sortRows("ITOMPermissionGroup", new SortColumn[] { groupSort });
			dobj.sortRows("ITOMPermissionModuleToGroup", new SortColumn[] { moduleSort });
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return dobj;
	}

	/**
	 * This method will return new DO for newly adding / Updated roles to be sent to probe
	 * @param dObj
	 * @return
	 */
	public static DataObject updateDOForProbe(DataObject dObj) {
		
		DataObject roleDataObj = null;
		try {
			roleDataObj = MickeyLiteUtil.getPersistence().constructDataObject();
			roleDataObj.append(dObj);
			
			SelectQueryImpl rolesSq = new SelectQueryImpl(Table.getTable("AAARole"));
			rolesSq.addSelectColumn(Column.getColumn(null, "*"));
			DataObject rolesDO = DataAccess.get(rolesSq);

			Iterator<Row> impliedRows = roleDataObj.getRows("AaaImpliedRole");
			while(impliedRows != null && impliedRows.hasNext()) {
				Row impliedRow = impliedRows.next();
				Long impliedRoleId = (Long) impliedRow.get("IMPLIEDROLE_ID");
				// Every implied ID must exist in AaaRole, otherwise getRow returns null and the
				// exception handler ends the conversion.
				impliedRow.set("IMPLIEDROLE_ID", rolesDO.getRow("AAARole", new Criteria(Column.getColumn("AAARole", "ROLE_ID"), impliedRoleId, QueryConstants.EQUAL)).get("NAME"));
			}
			
			Row roleRow =roleDataObj.getRow("AaaRole");
			String roleName = (String) roleRow.get("NAME");
			roleRow.set("NAME", roleName + "_noc");
			
			Row itomRole = roleDataObj.getRow("ITOMRole");
			// A non-editable role not created by System is what isSynchedRoleInProbe reports as
			// copied from central.
			itomRole.set("EDITABLE",false);
			String userName = (String) itomRole.get("CREATEDBY");
			itomRole.set("CREATEDBY", MickeyLiteUtil.getUserId(userName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return roleDataObj;
	}

	/**
	 * Adds or updates a role received from central in this server
	 * @param dObj
	 */
	public void synchNewRoleToProbe(DataObject dObj,String operation) {
		try {
			
			SelectQueryImpl rolesSq = new SelectQueryImpl(Table.getTable("AAARole"));
			rolesSq.addSelectColumn(Column.getColumn(null, "*"));
			
			DataObject rolesDO = DataAccess.get(rolesSq);
			
			DataObject roleDataObj = MickeyLiteUtil.getPersistence().constructDataObject();

			Row roleRow =dObj.getRow("AaaRole");
			Row itomRoleRow = dObj.getRow("ITOMRole");
			// CREATEDBY may arrive as a user ID or already as a name; any other type leaves it
			// empty.
			Object createdBy = itomRoleRow.get("CREATEDBY");
			String createdByValue="";
			if(createdBy instanceof Long) {
				createdByValue = MickeyLiteUtil.getUserNameById((Long) createdBy);
			} else if(createdBy instanceof String) {
				createdByValue = (String) createdBy;
			}
			itomRoleRow.set("CREATEDBY", createdByValue);
			if(operation.equals("UPDATE")) {
				roleDataObj.updateBlindly(roleRow);
				roleDataObj.updateBlindly(itomRoleRow);
			}
			else {
				roleDataObj.addRow(roleRow);
				roleDataObj.addRow(itomRoleRow);
			}
			String roleName = (String) roleRow.get("NAME");
			long roleId = (long) roleRow.get("ROLE_ID") ;
			// Set after the row was handed to roleDataObj, relying on the data object using this
			// same row instance.
			roleRow.set("SERVICE_ID",AuthUtil.getServiceId("System"));
			Iterator<Row> impliedRows = dObj.getRows("AaaImpliedRole");
			while(impliedRows != null && impliedRows.hasNext()) {
				Row impliedRow = impliedRows.next();
				// AuthUtil.getRoleId resolves the name sent by central to the permission's ID on
				// this server.
				Long impliedRoleId = AuthUtil.getRoleId((String)impliedRow.get("IMPLIEDROLE_ID"));
				impliedRow.set("IMPLIEDROLE_ID", impliedRoleId);
				roleDataObj.addRow(impliedRow);
			}
			
			if(operation.equals("UPDATE")) {
				
				// Existing implied rows are deleted before the update writes the new ones, so
				// grants removed on central disappear here too.
				DeleteQuery dq = new DeleteQueryImpl("AaaImpliedRole");
				dq.setCriteria((new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), Long.valueOf(roleId), QueryConstants.EQUAL)));
				MickeyLiteUtil.getPersistence().delete(dq);
				MickeyLiteUtil.getPersistence().update(roleDataObj);
				
				UpdateQuery descUpdateQuery = new UpdateQueryImpl("AaaUser");
				descUpdateQuery.setUpdateColumn("DESCRIPTION", roleName);
				descUpdateQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), getUserIdsForRole(Long.valueOf(roleId)).toArray(), QueryConstants.IN));
				MickeyLiteUtil.getPersistence().update(descUpdateQuery);
				List<Long> userIds = getUserIdsForRole(Long.valueOf(roleId));
				MenuTabsUtil.getInstance().userUpdated(userIds.toArray(new Long[0]));
			}
			else {
				MickeyLiteUtil.getPersistence().add(roleDataObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method will return Array of product ids based on enabled modules for the user
	 * @return Integer[]
	 */
	public static Integer[] getUserEnabledProductIds() {
		
		List<Integer> enabledProductIds = new ArrayList<>();
		/*
		 * Product 1 in context 4 only uses its own product id
		 */
		if(FrameworkUtil.getProductId() == 1 && FrameworkUtil.getProductContext() == 4) {
			enabledProductIds.add(1);
		}
		else if( (FrameworkUtil.getProductId() == 1 
					|| FrameworkUtil.getProductId() == 6) 
				&& !NmsUtil.isMSPEdition) {
			enabledProductIds.addAll(OpManagerServerUtil.getEnabledModuleIds());
		}
		/*
		 * For Remaining clients
		 */
		else {
			if (FrameworkUtil.getProductId() == 2) {
				/*
				 * Enabled modules, or a fixed set when the update comes from central,
				 * limited to products 2, 4 and 5
				 */
				if (
						(FrameworkUtil.getProductContext() != 1 && FrameworkUtil.getProductContext() != 2) ||
						!"CSRoleUpdate".equalsIgnoreCase(((Properties) APIThreadLocal.get()).getProperty("CS_ROLE_UPDATE"))
				) {
					enabledProductIds.addAll(OpManagerServerUtil.getEnabledModuleIds());
				} else {
					enabledProductIds.addAll(Arrays.asList(new Integer[] { 2, 4, 5 }));
				}
				enabledProductIds.retainAll(Arrays.asList(new Integer[] { 2, 4, 5 }));
			}
			else if(NmsUtil.isMSPEdition) {
				if(!NmsUtil.isRMMEdition) {
					enabledProductIds.add(1);
					enabledProductIds.add(4);
				}
				else {
					enabledProductIds.add(FrameworkUtil.getProductId());
				}
			}
			else {
				enabledProductIds.add(FrameworkUtil.getProductId());
			}
		}
		
		enabledProductIds.add(0);
		
		return enabledProductIds.toArray(new Integer[0]);
	}
	
	/**
	 * checks if the role was created by someone other than System.<br>
	 * This includes roles collected from central as well. 
	 * @param roleName
	 * @return
	 */
	public static boolean isCustomRole(String roleName) {
		// A role missing from the cache counts as not custom; a cached role must have a non-null
		// CREATEDBY.
		if (rolesMap.containsKey(roleName)) {
			Role role = rolesMap.get(roleName);
			if (!role.getCreatedBy().equals("System")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads the user ID cache, so the user must have a cache entry.
	 */
	public static boolean isSuperAdmin(Long userId) {
		return getPermissionsForUser(userId).contains(SUPERADMIN_PERMISSION);
	}
	/**
	 * Returns the cached ID once set; otherwise finds a user holding the superadmin permission who
	 * has no CENTRAL_USER property set to true, and returns the first match or null.
	 */
	public static Long getSuperAdminUserId() throws DataAccessException {
		if (SUPERADMIN_ID != null) {
			return SUPERADMIN_ID;
		}
		long superadminPermissionId = (Long) DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), SUPERADMIN_PERMISSION, QueryConstants.EQUAL)).getFirstValue("AaaRole", "ROLE_ID");
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser", "AaaLogin", new String[] {
				"USER_ID"
		}, new String[] {
				"USER_ID"
		}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {
				"LOGIN_ID"
		}, new String[] {
				"LOGIN_ID"
		}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {
				"ACCOUNT_ID"
		}, new String[] {
				"ACCOUNT_ID"
		}, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), Long.valueOf(superadminPermissionId), QueryConstants.EQUAL);
		// Users copied from central are excluded so the local superadmin is found. When no such
		// user exists the array is empty; how a NOT_IN filter with no values behaves depends on
		// the query library.
		criteria = criteria.and(Column.getColumn("AaaUser", "USER_ID"), getUsersWithProperty("CENTRAL_USER", "true"), QueryConstants.NOT_IN);
		sq.setCriteria(criteria);
		sq.addSelectColumn(Column.getColumn(null, "*"));
		Long superadminId = null;
		DataObject dobj = DataAccess.get(sq);
		superadminId= (Long) dobj.getFirstValue("AaaUser", "USER_ID");
		return superadminId;
	}
	
	/**
	 * Same query as getSuperAdminUserId but returns FIRST_NAME; the result is cached in
	 * superadminUsername only by the static initializer and superadminUserNameUpdated.
	 */
	public static String getSuperAdminUserName() throws DataAccessException{
		if (superadminUsername != null) {
			return superadminUsername;
		}
		long superadminPermissionId = (Long) DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), SUPERADMIN_PERMISSION, QueryConstants.EQUAL)).getFirstValue("AaaRole", "ROLE_ID");
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser", "AaaLogin", new String[] {
				"USER_ID"
		}, new String[] {
				"USER_ID"
		}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {
				"LOGIN_ID"
		}, new String[] {
				"LOGIN_ID"
		}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {
				"ACCOUNT_ID"
		}, new String[] {
				"ACCOUNT_ID"
		}, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), Long.valueOf(superadminPermissionId), QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("AaaUser", "USER_ID"), getUsersWithProperty("CENTRAL_USER", "true"), QueryConstants.NOT_IN);
		sq.setCriteria(criteria);
		sq.addSelectColumn(Column.getColumn(null, "*"));
		String superadminName = null;
		DataObject dobj = DataAccess.get(sq);
		superadminName= (String) dobj.getFirstValue("AaaUser", "FIRST_NAME");
		return superadminName;
	}
	
	public static void superadminUserNameUpdated() throws DataAccessException{
		// The getter returns the cached value while it is non-null, so it must be cleared first to
		// force a fresh query.
		superadminUsername = null;
		superadminUsername = getSuperAdminUserName();
	}
	
	
	
	/**
	 * This method will return list custom roles with all the permissions
	 * which are defined for the NetFlow collector and configured in Central server
	 * @return
	 * @throws DataAccessException 
	 */
	public static List<Map<String, Object>> getCustomRoleDefinitionListFromNFADECentral() throws DataAccessException {
		
		List<Map<String, Object>> customRoleList = new ArrayList<>();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaRole"));
		sq.addJoin(new Join("AaaRole", "ITOMRole", new String[] {
				"ROLE_ID"
		}, new String[] {
				"ROLE_ID"
		}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaRole", "AaaImpliedRole", new String[] {
				"ROLE_ID"
		}, new String[] {
				"ROLE_ID"
		}, Join.LEFT_JOIN));
		Criteria crit = new Criteria(Column.getColumn("ITOMRole", "CREATEDBY"), "System", QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn("ITOMRole", "EDITABLE"), Boolean.TRUE, QueryConstants.EQUAL));
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dobj = DataAccess.get(sq);
		Iterator<Row> roleIter = dobj.getRows("AaaRole");
		while(roleIter.hasNext()) {
			Row roleRow = roleIter.next();
			Map<String, Object> roleDetails = new HashMap<>();
			roleDetails.put("roleName", roleRow.get("NAME"));

			DataObject permissionModel = getRolePermissionModel();
			List<Map<String, Object>> permissionGroups = new ArrayList<>();
			try {
				Iterator<Row> groups = permissionModel.getRows("ITOMPermissionGroup");
				while (groups.hasNext()) {
					Row groupRow = groups.next();
					Map<String, Object> group = new LinkedHashMap<>();
					group.put("productName", (String) groupRow.get("GROUP_NAME"));
					Iterator<Row> modules = permissionModel.getRows("ITOMPermissionModuleToGroup", groupRow);
					List<Map<String, Object>> modulesList = new ArrayList<>();
					while (modules.hasNext()) {
						Row moduleToGroupRow = modules.next();
						Row moduleRow = permissionModel.getRow("ITOMPermissionModules", moduleToGroupRow);
						// Only the generic-row override applies here; product-specific rows are
						// always kept whatever their CONTEXT says.
						if(0 == (int)moduleToGroupRow.get("PRODUCT_ID") ? 
								permissionModel.getRow("ITOMPermissionModuleToGroup",  
										new Criteria(Column.getColumn("ITOMPermissionModuleToGroup", "GROUP_ID"), moduleToGroupRow.get("GROUP_ID"), QueryConstants.EQUAL)
										.and(Column.getColumn("ITOMPermissionModuleToGroup", "MODULE_ID"), moduleToGroupRow.get("MODULE_ID"), QueryConstants.EQUAL)
										.and(Column.getColumn("ITOMPermissionModuleToGroup", "PRODUCT_ID"), FrameworkUtil.getProductId(), QueryConstants.EQUAL)
										) != null                                                
								: false) {
							continue;																																																
						}
						Map<String, Object> module = new LinkedHashMap<>();
						module.put("moduleName", (String) moduleRow.get("MODULE_NAME"));
						module.put("moduleId", moduleRow.get("MODULE_ID"));
						List<Map<String, Object>> accessMap = new ArrayList<>();
						switch ((int) moduleRow.get("TYPE")) {
						case TYPE_READ_WRITE:
							permissionModel.sortRows("ITOMPermissionMapping", new SortColumn[] { new SortColumn(Column.getColumn("ITOMPermissionMapping", "MAPPING_TYPE"), false) });
							Iterator<Row> permissionsMapping = permissionModel.getRows("ITOMPermissionMapping", moduleRow);
							int count = 0;
							while (permissionsMapping.hasNext()) {
								Row permRow = permissionsMapping.next();
								Map<String, Object> access = new HashMap<>(2);
								access.put("name", ((String) permRow.get("MAPPING_TYPE")).toLowerCase());
								// dobj holds implied rows for every custom role, so the lookup
								// must match both ROLE_ID and IMPLIEDROLE_ID.
								Criteria crit1 = new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), roleRow.get("ROLE_ID"), QueryConstants.EQUAL);
								crit1 = crit1.and(new Criteria(
										Column.getColumn("AaaImpliedRole", "IMPLIEDROLE_ID"), permRow.get("PERMISSION_ID"), QueryConstants.EQUAL));
								Row permAssignedRow = dobj.getRow("AaaImpliedRole",crit1);
								boolean checked = (permAssignedRow != null) ? true : false;
								access.put("isChecked", checked);
								if (checked) {
									count++;
								}
								accessMap.add(access);
							}
							Map<String, Object> noAccess = new HashMap<>(2);
							noAccess.put("name", "noAccess");
							noAccess.put("isChecked", count == 0);
							accessMap.add(noAccess);
							break;
							case TYPE_CHECKED:
								Map<String, Object> access = new HashMap<>(2);
								access.put("name", "fullAccess");
								access.put("isChecked", false);
								accessMap.add(access);
								break;
								default:
									break;
						}
						module.put("accessMap", accessMap);
						modulesList.add(module);
					}
					group.put("modules", modulesList);
					permissionGroups.add(group);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			roleDetails.put("permissions", permissionGroups);

			customRoleList.add(roleDetails);

		}

		return customRoleList;
	}
	/**
	 * This method will return List of role ids of custom roles which are defined for the NetFlow collector
	 * These custom roles should be configured / removed from Central server
	 * @param customRoleNameList
	 * @param include
	 * @return
	 * @throws DataAccessException 
	 */
	public static List<Long> getCustomRoleIDForNFADECollector(List<String> customRoleNameList , boolean include) throws DataAccessException {
		
		List<Long> customRoleIdList = new ArrayList<>();
		
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaRole"));
			sq.addJoin(new Join("AaaRole", "ITOMRole", new String[] {
					"ROLE_ID"
			}, new String[] {
					"ROLE_ID"
			}, Join.INNER_JOIN));
			Criteria crit = new Criteria(Column.getColumn("ITOMRole", "CREATEDBY"), "System", QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn("ITOMRole", "EDITABLE"), Boolean.TRUE, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("AaaRole", "DESCRIPTION"), "NOC_ROLEDetails", QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("AaaRole", "NAME"), customRoleNameList.stream().toArray(), include ? 8 : 9));
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dobj = DataAccess.get(sq);
			Iterator<Row> roleIter = dobj.getRows("AaaRole");
			while(roleIter.hasNext()) {
				Row roleRow = roleIter.next();
					customRoleIdList.add((Long) roleRow.get("ROLE_ID"));
			}
		

		return customRoleIdList;
	}
	
	/**
	 * Customer Administrator and Customer Operator map to Administrator and Operator; custom roles
	 * and all other names come back unchanged.
	 */
	public static String getMSPProbeRoles(String roleName) {
		if (mspProbeRoleMap == null || mspProbeRoleMap.isEmpty()) {
			mspProbeRoleMap = new HashMap<String, String>();
			mspProbeRoleMap.put("Customer Administrator", "Administrator");
			mspProbeRoleMap.put("Customer Operator", "Operator");
		}
		if (!isCustomRole(roleName) && mspProbeRoleMap.containsKey(roleName)) {
			return mspProbeRoleMap.get(roleName);
		}
		return roleName;
	}
	
	/**
	 * User IDs whose AaaUserProperty row has this name and value; any exception yields the IDs
	 * collected so far, possibly none.
	 */
	private static Long[] getUsersWithProperty(String propName, String propVal) {
		List<Long> userIdsWithProp = new ArrayList<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaUserProperty"));
			selectQuery.addSelectColumn(new Column("AaaUserProperty", "*"));
			selectQuery.setCriteria(
					new Criteria(new Column("AaaUserProperty", "PROP_NAME"), propName, QueryConstants.EQUAL).and(
							new Criteria(new Column("AaaUserProperty", "PROP_VALUE"), propVal, QueryConstants.EQUAL)));
			DataObject dobj = DataAccess.get(selectQuery);
			Iterator<Row> propRows = dobj.getRows("AaaUserProperty");
			while (propRows.hasNext()) {
				Row propRow = propRows.next();
				userIdsWithProp.add((Long) propRow.get("USER_ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userIdsWithProp.toArray(new Long[0]);
	}
	
	public static boolean isSynchedRoleInProbe(String roleName) {
		/*
		 * In a probe, a role not created by System and not editable
		 * is a role copied from the central server
		 */
		if ((NmsUtil.isMSPProbe) || (NmsUtil.isNCMEE && NmsUtil.getServerRole() == 2) || (NmsUtil.isOPMProbe)) {
			// The role must be cached, since its CREATEDBY and EDITABLE values are read without a
			// null check.
			Role customRole = rolesMap.get(roleName);
			if (!customRole.getCreatedBy().equals("System") && !customRole.isEditable()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs a local login for the user name and password under the System service; a LoginException
	 * is logged with its message and cause and returns false.
	 */
	public static boolean verifyLocalAuth(String username, String password) {
		LoginCallbackHandler callbackHandler = new LoginCallbackHandler(username, password, "System", null, null);
		Authenticator auth = new Authenticator();
		auth.initialize(null, callbackHandler, null, null);
		try {
			return auth.login();
		} catch (LoginException e) {
			OpManagerLogger.printLog(4,
					"Error while verifying Local authentication for user: " + username + " :: " + e.getMessage()
							+ " :: " + e.getCause());
		}
		return false;
	}
	
	/**
	 * Reflects the last load, not roles created since.
	 */
	public static boolean isCustomRoleAvailable() {
		return isCustomRoleAvailable;
	}

	
}
