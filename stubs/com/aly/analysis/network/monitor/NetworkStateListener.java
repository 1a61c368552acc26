package com.aly.analysis.network.monitor;

/**
 * Stand-in for the analytics SDK's network listener (the SDK is not served here; the stand-ins do
 * their work through the project's own channel SDK): NetworkStateMonitor tells it of connectivity
 * changes.
 */
public interface NetworkStateListener {

    void onNetworkStateChanged(boolean networkAvailable, boolean isFirstAvailable);
}
