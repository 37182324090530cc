package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collects messages for one peer and, on close, writes them as one file into the peer's
 * communication folder (state/communication/&lt;peer&gt;), from where the communication transport
 * hands them over. The file is named &lt;bufferId&gt;_&lt;time&gt;_&lt;sequence&gt;.data and appears
 * only when complete.
 */
public class DataObjectBuffer {

	/**
	 * Shared by all buffers, so two closes with the same bufferId in the same millisecond still
	 * get distinct names, e.g. 3_<millis>_12.data.
	 */
	private static final AtomicLong SEQUENCE = new AtomicLong();

	private final File folder;
	private final int bufferId;
	private final List<DataObject> messages = new ArrayList<DataObject>();
	/**
	 * Once true, add throws and close does nothing.
	 */
	private boolean closed = false;

	public DataObjectBuffer(String folder, int bufferId) {
		this.folder = new File(folder);
		this.bufferId = bufferId;
	}

	public synchronized void add(DataObject dataObject) throws IOException {
		if (closed) {
			throw new IOException("The buffer of " + folder + " is closed");
		}
		messages.add(dataObject);
	}

	/** Writes the collected messages; nothing is written when none was added. */
	public synchronized void close() throws IOException {
		if (closed) {
			return;
		}
		// Marked closed before writing, so a failed write is not repeated by a second close.
		closed = true;
		if (messages.isEmpty()) {
			return;
		}
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Unable to create the communication folder " + folder);
		}
		String name = bufferId + "_" + System.currentTimeMillis() + "_" + SEQUENCE.incrementAndGet();
		// Written as .tmp and then renamed to .data, so a reader looking for .data never sees a
		// partly written file.
		File temp = new File(folder, name + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
			out.writeObject(new ArrayList<DataObject>(messages));
		}
		File target = new File(folder, name + ".data");
		if (!temp.renameTo(target)) {
			// On a failed rename the .tmp file is deleted and the messages are not written.
			temp.delete();
			throw new IOException("Unable to write " + target);
		}
		OpManagerLogger.printLog(4, "DataObjectBuffer : " + messages.size() + " messages written to " + target);
	}
}
