/*
 * Fixed codes and names for script monitoring: language and execution-location codes, protocol
 * name and id, threshold category and up/down event names.
 */
package com.adventnet.me.opmanager.server.script;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;

public class ScriptConstants {

	private ScriptConstants() {

	}

	public static final int PERL_SCRIPT = 0;
	public static final int VB_SCRIPT = 1;

	public static final int LOCAL_MACHINE = 0;
	public static final int REMOTE_MACHINE = 1;

	public static final String PROTOCOLNAME = "SCRIPT";
	/**
	 * Looked up in the database when the class initializes; reading the int and literal String
	 * constants does not trigger that lookup.
	 */
	public static final Long PROTOCOLID = OpManagerDBUtil.getInstance().getProtocolID(PROTOCOLNAME);
	public static final String CURRENT_VERSION = "1";
	public static final String THRESHOLD_CATEGORY = "SCRIPT_THRESHOLD";

	public static final String SCRIPT_UP_EVENT = "Script Up";
	public static final String SCRIPT_DOWN_EVENT = "Script Down";

}
