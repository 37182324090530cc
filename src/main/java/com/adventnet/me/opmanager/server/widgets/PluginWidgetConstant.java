/*
 * Holds the locations of database_params.conf for several installed products, resolved against the
 * working directory (user.dir) when the class loads. It also holds plugin_dbprops, a shared
 * mutable map for plugin database properties.
 */
package com.adventnet.me.opmanager.server.widgets;

import java.io.File;
import java.util.HashMap;

public class PluginWidgetConstant {
	public static final String FS=File.separator;
	public static final String OPM_HOME=System.getProperty("user.dir");
	public static final File OPUTILS_DB_PARAMS = new File(OPM_HOME+FS+"OpUtils"+FS+"conf"+FS+"database_params.conf");	
	public static final File OPSTOR_DB_PARAMS = new File(OPM_HOME+FS+"OpStor"+FS+"conf"+FS+"database_params.conf");
	public static final File OPM_DB_PARAMS = new File(OPM_HOME+FS+"conf"+FS+"database_params.conf");
	public static final File APM_DB_PARAMS = new File(OPM_HOME+FS+"AppManager"+FS+"working"+FS+"conf"+FS+"database_params.conf");
	public static HashMap<String, Object> plugin_dbprops=  new HashMap<String, Object>();
}
