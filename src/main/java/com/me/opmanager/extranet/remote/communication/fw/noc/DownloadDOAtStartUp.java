package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.StartupDownload;

/**
 * On a probe's first start, asks the central server for the configuration data that a probe takes
 * from it (templates, profiles, settings) and applies what the central sends back.
 */
public class DownloadDOAtStartUp extends StartupDownload {

	/**
	 * Requests and answers use this module id. A second listener registered under it replaces this
	 * one.
	 */
	public static final int DO_DOWNLOAD_MODULE = 3000;

	private static DownloadDOAtStartUp instance = null;

	private DownloadDOAtStartUp() {
		super(DO_DOWNLOAD_MODULE, "DODownloadRequest");
	}

	public static synchronized DownloadDOAtStartUp getInstance() {
		if (instance == null) {
			instance = new DownloadDOAtStartUp();
		}
		return instance;
	}
}
