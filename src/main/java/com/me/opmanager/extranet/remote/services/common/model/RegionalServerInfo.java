package com.me.opmanager.extranet.remote.services.common.model;

import com.adventnet.nms.topodb.ManagedObject;

/** The managed object of a probe (type Region) in the central's topology. */
public class RegionalServerInfo extends ManagedObject {

	/**
	 * Fixed so that serialized topology objects stay readable after this class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
