package com.aly.analysis.util;

import com.calsario.channel.LogUtil;

/**
 * Stand-in for the analytics SDK's logger (the SDK is not served here): writes through the
 * project's own channel SDK's log.
 */
public class Logger {

    public static void log(String msg) {
        LogUtil.d("ALYAnalysis", msg);
    }
}
