// Stand-in for Seamless org.seamless.android.FixedAndroidLogHandler (not served): a
// java.util.logging handler writing to android.util.Log, tagged with the logger's name.
package org.seamless.android;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class FixedAndroidLogHandler extends Handler {

    private static final int MAX_TAG_LENGTH = 23;

    public FixedAndroidLogHandler() {
        setFormatter(new SimpleFormatter());
    }

    @Override
    public void publish(LogRecord record) {
        int level = record.getLevel().intValue();
        int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
                : level >= Level.WARNING.intValue() ? Log.WARN
                : level >= Level.INFO.intValue() ? Log.INFO
                : Log.DEBUG;
        // Always keeps only the last dotted part, cut from its start; Seamless keeps names up to
        // 23 characters whole and tags null "null".
        String tag = record.getLoggerName() == null ? "" : record.getLoggerName();
        int lastDot = tag.lastIndexOf('.');
        if (lastDot >= 0) {
            tag = tag.substring(lastDot + 1);
        }
        if (tag.length() > MAX_TAG_LENGTH) {
            tag = tag.substring(0, MAX_TAG_LENGTH);
        }
        String message = getFormatter().formatMessage(record);
        if (record.getThrown() != null) {
            message = message + "\n" + Log.getStackTraceString(record.getThrown());
        }
        Log.println(priority, tag, message);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
