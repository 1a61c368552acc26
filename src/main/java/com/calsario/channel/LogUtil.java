/*
 * Wraps android.util.Log so each call first checks Constants.sOpenLog, read anew every time, then
 * logs under the tag with Constants.TAG_PREFIX in front.
 */
package com.calsario.channel;

import android.util.Log;

/**
 * android.util.Log under Constants.TAG_PREFIX, printing only while Constants.sOpenLog is set.
 */
public class LogUtil {

    public static void v(String tag, String msg) {
        if (Constants.sOpenLog) {
            Log.v(Constants.TAG_PREFIX + tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (Constants.sOpenLog) {
            Log.d(Constants.TAG_PREFIX + tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (Constants.sOpenLog) {
            Log.w(Constants.TAG_PREFIX + tag, msg);
        }
    }

    /**
     * Logs the throwable with its stack trace instead of a message.
     */
    public static void w(String tag, Throwable tr) {
        if (Constants.sOpenLog) {
            Log.w(Constants.TAG_PREFIX + tag, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (Constants.sOpenLog) {
            Log.e(Constants.TAG_PREFIX + tag, msg);
        }
    }
}
