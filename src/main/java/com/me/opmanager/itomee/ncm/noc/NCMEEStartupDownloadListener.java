package com.me.opmanager.itomee.ncm.noc;

import com.me.opmanager.extranet.remote.communication.fw.StartupDownload;

/** On a probe's first start, asks the central server for its network configuration management data. */
public class NCMEEStartupDownloadListener extends StartupDownload {

	public static final int NCM_DO_DOWNLOAD_MODULE = 3020;

	private static NCMEEStartupDownloadListener instance = null;

	private NCMEEStartupDownloadListener() {
		// The module id and the request name are handed to StartupDownload once, by the single
		// instance.
		super(NCM_DO_DOWNLOAD_MODULE, "NCMDODownloadRequest");
	}

	public static synchronized NCMEEStartupDownloadListener getInstance() {
		if (instance == null) {
			instance = new NCMEEStartupDownloadListener();
		}
		return instance;
	}
}
