package com.heyzap.internal;

/**
 * Stand-in for the Heyzap ad network's logger (the ad network is not served).
 */
public class Logger {

    static boolean sDebugLogging;

    public static void setDebugLogging(boolean debugLogging) {
        sDebugLogging = debugLogging;
    }
}
