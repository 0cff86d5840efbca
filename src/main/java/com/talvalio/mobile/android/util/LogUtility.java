package com.talvalio.mobile.android.util;

import android.util.Log;

/**
 * Thin wrapper around android.util.Log, shared by the whole app.
 */
public class LogUtility {

    private static LogUtility me = new LogUtility();

    private LogUtility() {
    }

    public static LogUtility getInstance() {
        return me;
    }

    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Logs the message with the throwable's stack trace.
     */
    public void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
