/*
 * Disk-backed EventLogBuffer. storeEvent writes each event as one escaped line to a per-device
 * file. initiateReading closes the writer and opens a reader positioned one line ahead, and
 * nextEvent returns the unescaped line while reading the next one. Synchronized methods guard the
 * shared writer, reader and look-ahead line, and cleanup closes both streams and deletes the file.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the events in a temporary file of the device (under temp/eventlog), for devices that
 * return many. An event may span lines; the newlines within it are kept escaped in the file.
 */
public class FileBasedEventBuffer implements EventLogBuffer {

    private final File file;
    private BufferedWriter writer = null;
    private BufferedReader reader = null;
    private String next = null;

    public FileBasedEventBuffer(String deviceKey) {
        File dir = new File(PureUtils.rootDir + File.separator + "temp" + File.separator + "eventlog");
        dir.mkdirs();
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // the key "host:1" maps to EventLog_host_1.txt; different keys can therefore share a file.
        file = new File(dir, "EventLog_" + deviceKey.replaceAll("[^A-Za-z0-9._-]", "_") + ".txt");
    }

    public synchronized void storeEvent(String event) {
        try {
            if (writer == null) {
                // Any store while no writer is open truncates the file, so storing again after
                // initiateReading starts a fresh file.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8));
            }
            // Backslashes are doubled first so that unescape can tell an escaped line break from a
            // literal backslash followed by n: a line break is written as backslash-n, and a real
            // backslash as two backslashes.
            writer.write(event.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"));
            writer.newLine();
        } catch (Exception e) {
            // A failed write is logged and that event is lost without telling the caller.
            OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("FileBasedEventBuffer :: could not store an event in " + file + " : " + e.getMessage(), 2);
        }
    }

    public synchronized void initiateReading() throws Exception {
        // Closing the writer flushes buffered events to disk before the file is reopened for
        // reading.
        if (writer != null) {
            writer.close();
            writer = null;
        }
        if (reader != null) {
            reader.close();
        }
        // When nothing was stored the file does not exist, and the buffer reads as empty.
        if (!file.exists()) {
            reader = null;
            next = null;
            return;
        }
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        // The first line is read ahead so hasMoreEvents can answer without touching the stream.
        next = reader.readLine();
    }

    public synchronized boolean hasMoreEvents() {
        return next != null;
    }

    public synchronized String nextEvent() throws Exception {
        String line = next;
        // The look-ahead moves on before the current line is returned, keeping the reader one line
        // past the event handed out.
        next = reader == null ? null : reader.readLine();
        return line == null ? null : unescape(line);
    }

    private static String unescape(String line) {
        StringBuilder sb = new StringBuilder(line.length());
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A lone trailing backslash is kept as is; any other escaped character is emitted
            // without its backslash, and n or r become a line break or carriage return.
            if (c == '\\' && i + 1 < line.length()) {
                char n = line.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public synchronized void cleanup() {
        try {
            if (writer != null) {
                writer.close();
            }
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) {
        }
        writer = null;
        reader = null;
        next = null;
        // The file is removed after the streams are closed; the result of delete is ignored.
        file.delete();
    }
}
