package com.aly.analysis.sdk.api;

/**
 * Stand-in for the analytics SDK's user id listener (the SDK is not served here; the stand-ins do
 * their work through the project's own channel SDK): it hears the id that the channel SDK's
 * ChannelProvider broadcasts when it gets one from the stats server.
 */
public interface GetUerIdListener {

    void onGetUserId(String userId);
}
