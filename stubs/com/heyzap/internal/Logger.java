package com.heyzap.internal;

/**
 * Stand-in for the Heyzap ad network's logger (the ad network is not served): the stand-ins log
 * through android.util.Log, so the switch has nothing to turn on.
 */
public class Logger {

    public static void setDebugLogging(boolean debugLogging) {
    }
}
