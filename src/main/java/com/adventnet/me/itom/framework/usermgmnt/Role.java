package com.adventnet.me.itom.framework.usermgmnt;

import java.util.LinkedHashSet;
import java.util.Set;

/** A user role (an AaaRole row with its ITOMRole details) and the permissions it grants. */
public class Role {

	private Long roleId;
	private String roleName;
	private String description;
	/**
	 * A primitive, so a role is never in an unknown editable state.
	 */
	private boolean editable;
	private Long modifiedTime;
	private String createdBy;
	private Set<Permission> permissions;

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isEditable() {
		return editable;
	}

	/** A null value (no ITOMRole value) counts as not editable. */
	public void setEditable(Boolean editable) {
		// Boolean.TRUE.equals avoids unboxing a null, which would throw a NullPointerException.
		this.editable = Boolean.TRUE.equals(editable);
	}

	public Long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(Long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	/** The granted permissions; null until one is added. */
	public Set<Permission> getPermissions() {
		return permissions;
	}

	/** Grants one more permission. */
	public void setPermissions(Permission permission) {
		if (permissions == null) {
			// Created on the first grant. Permissions are compared by identity, so the same id
			// added twice through two objects is kept twice.
			permissions = new LinkedHashSet<Permission>();
		}
		permissions.add(permission);
	}
}
