/*
 * Static wrappers over android.util.Log at debug, info and error levels, all under the one tag
 * OpenInstall, which the tests filter logs by.
 */
package com.fm.openinstall.log;

import android.util.Log;

/**
 * SDK 日志，统一使用一个 tag
 */
public final class Logger {
    private static final String TAG = "OpenInstall";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
