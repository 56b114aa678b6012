/*
 * Thin wrappers over android.util.Log. Because shouldLogToLogcat returns false, the guarded calls
 * never run: v writes nothing, and d, i, w and e each write once through the unguarded call.
 */
package com.obronex.eco2.util;

import android.util.Log;

public class EcoLog {

    public static void v(String tag, String msg) {
        if(shouldLogToLogcat()) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if(shouldLogToLogcat()) Log.d(tag, msg);
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if(shouldLogToLogcat()) Log.i(tag, msg);
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if(shouldLogToLogcat()) Log.w(tag, msg);
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if(shouldLogToLogcat()) Log.e(tag, msg);
        Log.e(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        if(shouldLogToLogcat()) Log.v(tag, msg, tr);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if(shouldLogToLogcat()) Log.d(tag, msg, tr);
        Log.d(tag, combineMessageAndThrowable(msg, tr));
    }

    public static void i(String tag, String msg, Throwable tr) {
        if(shouldLogToLogcat()) Log.i(tag, msg, tr);
        Log.i(tag, combineMessageAndThrowable(msg, tr));
    }

    public static void w(String tag, String msg, Throwable tr) {
        if(shouldLogToLogcat()) Log.w(tag, msg, tr);
        Log.w(tag, combineMessageAndThrowable(msg, tr));
    }

    public static void e(String tag, String msg, Throwable tr) {
        if(shouldLogToLogcat()) Log.e(tag, msg, tr);
        Log.e(tag, combineMessageAndThrowable(msg, tr));
    }

    /**
     * Folds the throwable into the message text, putting the stack trace from
     * Log.getStackTraceString on the lines after msg.
     */
    private static String combineMessageAndThrowable(String msg, Throwable tr) {
        return msg + '\n' + Log.getStackTraceString(tr);
    }

    /**
     * Every guarded call in this class depends on this method. Returning true would make d, i, w
     * and e write each message twice and would enable v.
     */
    private static boolean shouldLogToLogcat() {
        return false;
    }
}
