// Stands in for org.slf4j.impl.HandroidLoggerAdapter of slf4j-handroid 1.x (the served 2.0.4 has no
// LOG_TO_CRASHLYTICS and needs slf4j 2): an slf4j 1.7 logger writing to android.util.Log, set up through
// its static fields. StaticLoggerBinder beside it binds slf4j-api 1.7 to it.
package org.slf4j.impl;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

public class HandroidLoggerAdapter extends MarkerIgnoringBase {
    /** When false, trace and debug messages are dropped. */
    public static boolean DEBUG = false;
    /** The log tag for every logger; the logger's name then starts each message. Null: the name is the tag. */
    public static String APP_NAME = null;
    /** When true, each logged message is also handed to Crashlytics.log. */
    public static boolean LOG_TO_CRASHLYTICS = false;

    HandroidLoggerAdapter(String name) {
        this.name = name;
    }

    private boolean enabled(int priority) {
        return DEBUG || priority > Log.DEBUG;
    }

    private void log(int priority, String message, Throwable t) {
        if (!enabled(priority)) {
            return;
        }
        String tag = APP_NAME != null ? APP_NAME : name;
        String text = APP_NAME != null ? name + ": " + message : message;
        if (t != null) {
            text = text + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, tag.length() > 23 ? tag.substring(tag.length() - 23) : tag, text);
        if (LOG_TO_CRASHLYTICS) {
            Crashlytics.log(text);
        }
    }

    private void format(int priority, String format, Object... args) {
        if (enabled(priority)) {
            FormattingTuple tuple = MessageFormatter.arrayFormat(format, args);
            log(priority, tuple.getMessage(), tuple.getThrowable());
        }
    }

    @Override public boolean isTraceEnabled() { return enabled(Log.VERBOSE); }
    @Override public void trace(String msg) { log(Log.VERBOSE, msg, null); }
    @Override public void trace(String format, Object arg) { format(Log.VERBOSE, format, arg); }
    @Override public void trace(String format, Object arg1, Object arg2) { format(Log.VERBOSE, format, arg1, arg2); }
    @Override public void trace(String format, Object... args) { format(Log.VERBOSE, format, args); }
    @Override public void trace(String msg, Throwable t) { log(Log.VERBOSE, msg, t); }

    @Override public boolean isDebugEnabled() { return enabled(Log.DEBUG); }
    @Override public void debug(String msg) { log(Log.DEBUG, msg, null); }
    @Override public void debug(String format, Object arg) { format(Log.DEBUG, format, arg); }
    @Override public void debug(String format, Object arg1, Object arg2) { format(Log.DEBUG, format, arg1, arg2); }
    @Override public void debug(String format, Object... args) { format(Log.DEBUG, format, args); }
    @Override public void debug(String msg, Throwable t) { log(Log.DEBUG, msg, t); }

    @Override public boolean isInfoEnabled() { return enabled(Log.INFO); }
    @Override public void info(String msg) { log(Log.INFO, msg, null); }
    @Override public void info(String format, Object arg) { format(Log.INFO, format, arg); }
    @Override public void info(String format, Object arg1, Object arg2) { format(Log.INFO, format, arg1, arg2); }
    @Override public void info(String format, Object... args) { format(Log.INFO, format, args); }
    @Override public void info(String msg, Throwable t) { log(Log.INFO, msg, t); }

    @Override public boolean isWarnEnabled() { return enabled(Log.WARN); }
    @Override public void warn(String msg) { log(Log.WARN, msg, null); }
    @Override public void warn(String format, Object arg) { format(Log.WARN, format, arg); }
    @Override public void warn(String format, Object arg1, Object arg2) { format(Log.WARN, format, arg1, arg2); }
    @Override public void warn(String format, Object... args) { format(Log.WARN, format, args); }
    @Override public void warn(String msg, Throwable t) { log(Log.WARN, msg, t); }

    @Override public boolean isErrorEnabled() { return enabled(Log.ERROR); }
    @Override public void error(String msg) { log(Log.ERROR, msg, null); }
    @Override public void error(String format, Object arg) { format(Log.ERROR, format, arg); }
    @Override public void error(String format, Object arg1, Object arg2) { format(Log.ERROR, format, arg1, arg2); }
    @Override public void error(String format, Object... args) { format(Log.ERROR, format, args); }
    @Override public void error(String msg, Throwable t) { log(Log.ERROR, msg, t); }
}
