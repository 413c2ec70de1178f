/*
 * Routes log calls to android.util.Log under the tag adroicore, gating each call by a fixed
 * threshold under which only INFO and above pass, so debug calls return -1 without logging. A call
 * that passes also goes through writeLine, and the Throwable variants first render the stack trace
 * into the text via writeThrowable. Each logging method returns Log's result, or -1 when its level
 * is filtered out.
 */
package com.fenvezo.sdk.util;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

public final class AdLog {

    private static final SimpleDateFormat dateFormat;

    static {
        dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        init();
    }

    public static void init(){
    }
    private static synchronized void writeLine(final String tag, final String message) {
    }

    /**
     * Captures printStackTrace output into a string so message and trace reach writeLine as one
     * text joined by a newline; a null t or message throws NullPointerException here.
     */
    private static void writeThrowable(final String tag, final String message, final Throwable t){
        StringWriter wt = new StringWriter();
        PrintWriter wp = new PrintWriter(wt);
        t.printStackTrace(wp);
        writeLine(tag, new StringBuilder(message).append("\n").append(wt.toString()).toString());
        wp.close();
        try {
            wt.close();
        } catch (IOException e) {
            Log.w("Log.debug","",e);
        }
    }

    /**
     * The tag is ignored and only level decides: against Log.INFO (4), Log.DEBUG (3) fails and
     * Log.WARN (5) passes.
     */
    public static boolean isLoggable(String tag, int level) {
        return level >= Log.INFO;
    }

    public static boolean isLevelEnabled(int level) {
        return AdLog.isLoggable("adroicore", level);
    }

    /**
     * Each argument goes through StringBuilder.append(Object), which writes null as "null",
     * followed by a space, so the args "a", 1 give "a 1 " with a trailing space.
     */
    private static String joinArgs(final Object[] args) {
        StringBuilder sb = new StringBuilder();
        for (final Object i : args) {
            sb.append(i);
            sb.append(' ');
        }

        return sb.toString();
    }

    /**
     * Checking the level here as well skips the join when debug output is off.
     */
    public static int debug(final Object... args) {
        if (!isLevelEnabled(Log.DEBUG))
            return -1;

        return debug(joinArgs(args));
    }

    public static int debug(String msg) {
        if (!isLevelEnabled(Log.DEBUG))
            return -1;

        writeLine("adroicore", msg);
        return Log.d("adroicore", msg);
    }

    /**
     * Delegates with an empty message, so the text passed to writeLine is just a newline followed
     * by the stack trace.
     */
    public static int debug(Throwable tr) {
        return debug("", tr);
    }

    public static int debug(String msg, Throwable tr) {
        if (!isLevelEnabled(Log.DEBUG))
            return -1;

        writeThrowable("adroicore", msg, tr);
        return Log.d("adroicore", msg, tr);
    }

    public static int warn(String msg) {
        if (!isLevelEnabled(Log.WARN))
            return -1;

        writeLine("adroicore", msg);
        return Log.w("adroicore", msg);
    }

    public static int warn(String msg, Throwable tr) {
        if (!isLevelEnabled(Log.WARN))
            return -1;

        writeThrowable("adroicore", msg, tr);
        return Log.w("adroicore", msg, tr);
    }

    public static int warn(Throwable tr) {
        return warn("", tr);
    }

    public static int error(String msg) {
        if (!isLevelEnabled(Log.ERROR))
            return -1;

        writeLine("adroicore", msg);
        return Log.e("adroicore", msg);
    }

    /**
     * Same as debug(Throwable), but passes the ERROR level check.
     */
    public static int error(Throwable tr) {
        return error("", tr);
    }

    public static int error(String msg, Throwable tr) {
        if (!isLevelEnabled(Log.ERROR))
            return -1;

        writeThrowable("adroicore", msg, tr);
        return Log.e("adroicore", msg, tr);
    }
}
