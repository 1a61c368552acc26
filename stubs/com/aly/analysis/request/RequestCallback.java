package com.aly.analysis.request;

/**
 * Stand-in for the analytics SDK's request callback (the SDK is not served here; the requests go
 * through the project's own channel SDK, HttpSender): it hears the reply body (null when the
 * request failed) and the HTTP status.
 */
public interface RequestCallback {

    void onResult(String result, int responseCode);
}
