package com.me.opmanager.itomee;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The files of on-demand report requests a probe still has to send to the central, by file name
 * without extension (as kept in REPORTSFILETOTRANSFER).
 */
public class ProbeRequestFilesCache {

	private static ProbeRequestFilesCache instance = null;

	/**
	 * Keyed by base name. All files added in one call share one ProbeRequestFile.
	 */
	private final Map<String, ProbeRequestFile> cache = new ConcurrentHashMap<String, ProbeRequestFile>();

	private ProbeRequestFilesCache() {
	}

	public static synchronized ProbeRequestFilesCache getInstance() {
		if (instance == null) {
			instance = new ProbeRequestFilesCache();
		}
		return instance;
	}

	private static String baseName(String fileName) {
		// The name is cut at its first dot, so "report.part1.pdf" becomes "report". Two files with
		// the same base name share one key, and the later one wins.
		return fileName.split("\\.")[0];
	}

	/** Adds the files of a probe request: file type to the names of its files. */
	public void addIntoCache(Map<String, Vector<String>> fileTypeVsFileNames, long probeRequestId, long requestId) {
		ProbeRequestFile requestFile = new ProbeRequestFile(probeRequestId, requestId);
		for (Map.Entry<String, Vector<String>> entry : fileTypeVsFileNames.entrySet()) {
			for (String fileName : entry.getValue()) {
				String name = baseName(fileName);
				requestFile.addFile(name, entry.getKey());
				// Removing one file leaves the shared request reachable through its other files.
				cache.put(name, requestFile);
			}
		}
	}

	/** The request the file belongs to; null when it is not known. */
	public ProbeRequestFile getCacheData(String fileName) {
		// Expects the base name. A name with an extension is not found.
		return cache.get(fileName);
	}

	/** The file has been sent: it no longer counts among its request's files. */
	public void removeFromCache(String fileName) {
		// Only the caller whose remove finds the entry updates the request's file list.
		ProbeRequestFile requestFile = cache.remove(fileName);
		if (requestFile != null) {
			requestFile.removeFile(fileName);
		}
	}

	/** Deletes the REPORTSFILETOTRANSFER rows of the file; a failure is logged. */
	public void deleteFromDB(String fileName, ProbeRequestFile requestFile) {
		// STARTS_WITH lets a base name match the stored names. "report" matches "report.pdf", and
		// also any other name beginning with "report".
		Criteria criteria = new Criteria(new Column("REPORTSFILETOTRANSFER", "FILENAME"), fileName, QueryConstants.STARTS_WITH);
		if (requestFile != null) {
			// Without a request, matching rows of every request are deleted.
			criteria = criteria.and(new Criteria(new Column("REPORTSFILETOTRANSFER", "PROBEREQUESTID"), requestFile.getProbeRequestId(), QueryConstants.EQUAL));
		}
		try {
			DataAccess.delete("REPORTSFILETOTRANSFER", criteria);
		} catch (DataAccessException e) {
			// A failure is only logged, and the cache is left as it is.
			OpManagerLogger.printErr(1, "ProbeRequestFilesCache : could not delete the rows of the file " + fileName, e);
		}
	}
}
