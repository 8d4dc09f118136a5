package com.syrovia.common;

import android.util.Log;

import com.syrovia.bitmatrix.ByteMatrix;

/**
 * Writes to android.util.Log. A message passes when its priority (Log.VERBOSE..Log.ERROR) is at
 * least the level of ByteMatrix.cachedLog, or Log.INFO when there are no settings.
 */
public final class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger create(String tag) {
        return new Logger(tag);
    }

    private static boolean isEnabled(int priority) {
        Notifier.LogSettings settings = ByteMatrix.cachedLog;
        return priority >= (settings == null ? Log.INFO : settings.level);
    }

    public boolean isVerboseEnabled() {
        return isEnabled(Log.VERBOSE);
    }

    public boolean isDebugEnabled() {
        return isEnabled(Log.DEBUG);
    }

    public boolean isInfoEnabled() {
        return isEnabled(Log.INFO);
    }

    public void verbose(String msg) {
        if (isEnabled(Log.VERBOSE)) {
            Log.v(tag, msg);
        }
    }

    public void debug(String msg) {
        if (isEnabled(Log.DEBUG)) {
            Log.d(tag, msg);
        }
    }

    public void info(String msg) {
        if (isEnabled(Log.INFO)) {
            Log.i(tag, msg);
        }
    }

    public void error(String msg) {
        if (isEnabled(Log.ERROR)) {
            Log.e(tag, msg);
        }
    }
}
