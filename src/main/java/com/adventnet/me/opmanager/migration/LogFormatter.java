package com.adventnet.me.opmanager.migration;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * The format of the migration logs: one line per message, with its time and level, followed by
 * the stack trace of its exception when there is one.
 */
public class LogFormatter extends Formatter {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    @Override
    public String format(LogRecord record) {
        StringBuilder line = new StringBuilder();
        // A new SimpleDateFormat for each record, because it is not thread safe and records may be
        // formatted from several threads.
        line.append('[').append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis()))).append("] ");
        line.append('[').append(record.getLevel().getName()).append("] ");
        // formatMessage fills in the record's parameters.
        line.append(formatMessage(record)).append(LINE_SEPARATOR);
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            PrintWriter writer = new PrintWriter(trace);
            record.getThrown().printStackTrace(writer);
            // Flushed before the trace is read out of the buffer.
            writer.flush();
            line.append(trace).append(LINE_SEPARATOR);
        }
        return line.toString();
    }
}
