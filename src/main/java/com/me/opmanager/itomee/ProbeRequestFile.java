package com.me.opmanager.itomee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The files a probe sends to the central for one probe request (an on-demand report): their
 * types by file name, how many are still to be sent and how many the request had.
 */
public class ProbeRequestFile {

	private final Long probeRequestId;
	private final Long requestId;
	/**
	 * A concurrent map, so files can be removed as they are sent while others are looked up.
	 */
	private final Map<String, String> fileTypes = new ConcurrentHashMap<String, String>();
	/**
	 * Counts names added and is never decreased by removeFile. Example: three files added and one
	 * sent give 2 remaining and 3 in the request.
	 */
	private int totalFilesToSendInRequest = 0;

	ProbeRequestFile(long probeRequestId, long requestId) {
		this.probeRequestId = probeRequestId;
		this.requestId = requestId;
	}

	public Long getProbeRequestId() {
		return probeRequestId;
	}

	public Long getRequestId() {
		return requestId;
	}

	/** The type of the file (its name without extension); null when it is not part of the request. */
	public String getFileType(String fileName) {
		return fileTypes.get(fileName);
	}

	/** The files of the request still to be sent. */
	public int getTotalNumberOfFiles() {
		return fileTypes.size();
	}

	/** The files the request had when it was made. */
	public int getTotalFilesToSendInRequest() {
		return totalFilesToSendInRequest;
	}

	/**
	 * Synchronized so the put and the count change together.
	 */
	synchronized void addFile(String fileName, String fileType) {
		// Adding a name already present only replaces its type and is not counted again. A name
		// added again after removal is counted again.
		if (fileTypes.put(fileName, fileType) == null) {
			totalFilesToSendInRequest++;
		}
	}

	void removeFile(String fileName) {
		fileTypes.remove(fileName);
	}
}
