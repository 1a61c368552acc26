package com.aly.analysis.sdk.api;

/**
 * Stand-in for the analytics SDK's log switches (the SDK is not served here; the stand-ins do
 * their work through the project's own channel SDK). Both are on: Logger writes through the
 * channel SDK's log, which ChannelS.setDebug switches.
 */
public class LogConfig {

    public static boolean debugEnabled = true;
    public static boolean infoEnabled = true;
}
