package com.adventnet.me.itom.framework.usermgmnt;

import java.util.LinkedHashSet;
import java.util.Set;

/** A permission (an AaaRole row implied by a role) and the permissions it implies in turn. */
public class Permission {

	private Long permissionId;
	private String permissionName;
	private Set<Permission> subPermissions;

	public Long getPermissionId() {
		return permissionId;
	}

	public void setPermissionId(Long permissionId) {
		this.permissionId = permissionId;
	}

	public String getPermissionName() {
		return permissionName;
	}

	public void setPermissionName(String permissionName) {
		this.permissionName = permissionName;
	}

	/** The implied permissions; null until one is added. */
	public Set<Permission> getSubPermissions() {
		return subPermissions;
	}

	/** Adds one implied permission. */
	public void setSubPermissions(Permission subPermission) {
		if (subPermissions == null) {
			// Insertion order is kept. Permission has no equals of its own, so two objects with
			// the same id both stay in the set.
			subPermissions = new LinkedHashSet<Permission>();
		}
		subPermissions.add(subPermission);
	}
}
