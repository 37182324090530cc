package com.adventnet.me.appmanager.install;

/** A failure of the silent download or installation of the APM plugin, with its error code. */
public class APMPluginInstallerException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public APMPluginInstallerException(int errorCode, String message) {
		// The message is kept by Exception; only the error code is held here, for callers to read
		// through getErrorCode.
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
