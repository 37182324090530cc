package com.me.opmanager.extranet.utils.server;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.nms.util.FileConstants;
import com.me.opmanager.itomee.SharedFolderConnectionChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A file of the server's state: under the state folder, which in a failover setup with a shared
 * folder lies in that shared folder, so that the file is reached by whichever server is active.
 */
public class FileHandler {

	private final File file;

	public FileHandler(String path) {
		this.file = new File(path);
	}

	/** The state folder: the shared folder's when a failover shared folder is in use. */
	private static String getStateFolder() {
		try {
			ITOMFosUtil fosUtil = ITOMFosUtil.getInstance();
			// The failover state folder is used only when failover is on and a shared folder is
			// set. Any exception from the failover utility falls back to the local state folder.
			if (fosUtil.isMickeyFosEnabled() && fosUtil.getSharedFolder() != null) {
				return fosUtil.getFOSStateFolder();
			}
		} catch (Exception e) {
			// no failover setup
		}
		return FileConstants.STATE_DIR;
	}

	/** The path of a file or folder given relative to the state folder. */
	public static String getFilePath(String relativePath) {
		// No separator is inserted between the state folder and relativePath.
		return getStateFolder() + relativePath;
	}

	/** True when the shared folder that holds the state cannot be used now. */
	public static boolean isNetworkShareDisconnected() {
		return SharedFolderConnectionChecker.isNetworkShareDisconnected();
	}

	/** The java.io.File of this file. */
	public Object getFile() {
		return file;
	}

	public boolean exists() {
		return file.exists();
	}

	/** The files of this folder (java.io.File objects); null when it is not a folder. */
	public Object[] listFiles() {
		return file.listFiles();
	}

	/** Deletes the file, or the folder with everything in it. */
	public boolean delete() {
		return delete(file);
	}

	private static boolean delete(File f) {
		// Children are deleted first because File.delete fails on a folder that is not empty. A
		// child that could not be deleted is not reported, but it makes the folder's own delete
		// return false.
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return f.delete();
	}

	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}

	public String getCanonicalPath() throws IOException {
		return file.getCanonicalPath();
	}

	/** A stream that writes the file, creating its folder when needed. */
	public OutputStream getOutputStream() throws IOException {
		File parent = file.getParentFile();
		// The result of mkdirs is not checked. If the folder is still missing, FileOutputStream
		// throws. An existing file is truncated.
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
		return new FileOutputStream(file);
	}
}
