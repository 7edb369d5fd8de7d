package com.brarinex.connectsdk;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under one tag. Forced messages are written at info
 * level, the others at debug level. The forms without a message log the method that called them.
 */
final class Logger {

    static final String TAG = "ConnectSdk";

    static void log(String message) {
        log(message, false);
    }

    static void log(String message, boolean forced) {
        if (forced) {
            Log.i(TAG, message);
        } else {
            Log.d(TAG, message);
        }
    }

    static void debug() {
        Log.d(TAG, caller());
    }

    static void debug(String message) {
        Log.d(TAG, message);
    }

    static void debug(String message, boolean forced) {
        log(message, forced);
    }

    static void info(String message) {
        Log.i(TAG, message);
    }

    static void info(String message, boolean forced) {
        Log.i(TAG, message);
    }

    static void warn(String message, boolean forced) {
        Log.w(TAG, message);
    }

    static void error() {
        Log.e(TAG, caller());
    }

    static void error(String message) {
        Log.e(TAG, message);
    }

    static void error(String message, boolean forced) {
        Log.e(TAG, message);
    }

    static void trace() {
        Log.v(TAG, caller());
    }

    static void logTrace() {
        Log.v(TAG, caller());
    }

    static void printTrace() {
        Log.v(TAG, caller());
    }

    static void logException() {
        Log.e(TAG, "Exception in " + caller());
    }

    static void logSeparator() {
        Log.d(TAG, "----------------------------------------");
    }

    /**
     * The method that called the Logger method: frame 0 is getStackTrace, 1 this method, 2 the
     * Logger method.
     */
    private static String caller() {
        StackTraceElement frame = Thread.currentThread().getStackTrace()[3];
        return frame.getClassName() + "." + frame.getMethodName();
    }
}
