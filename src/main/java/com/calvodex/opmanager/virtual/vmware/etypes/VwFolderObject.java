/*
 * Wraps a folder with only the base identity, parent and status; its property map stays empty.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.mo.ManagedEntity;

public class VwFolderObject extends VwEntityObject {

	public VwFolderObject() {
	}

	public VwFolderObject(ManagedEntity mEntity) {
		super(mEntity);
	}

	public void setMObjectProperties(ManagedEntity mEntity) {
	}

}
