package com.adventnet.me.fileaccess;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Reads the product's own files, refusing any path outside the installation folder. */
public class FileAccessUtil {

	/** The properties in the file; empty when the file does not exist. */
	public static Properties readProperties(String filePath) throws IOException {
		File file = checkedFile(filePath);
		Properties props = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		}
		return props;
	}

	private static File checkedFile(String filePath) throws IOException {
		// The canonical form resolves ".." and symbolic links, so a path like root/conf/../../x is
		// judged by where it really points.
		File file = new File(filePath).getCanonicalFile();
		String root = new File(PureUtils.rootDir).getCanonicalPath();
		// The separator suffix keeps a sibling such as /opt/app2 from passing as inside /opt/app.
		// The root folder itself is allowed.
		if (!file.getPath().equals(root) && !file.getPath().startsWith(root + File.separator)) {
			throw new IOException("Access denied to a file outside the installation folder : " + filePath);
		}
		return file;
	}
}
