package com.aly.analysis.sdk.api;

/**
 * Stand-in for the analytics SDK's init callback (the SDK is not served here; the stand-ins do
 * their work through the project's own channel SDK): initSdk starts the channel SDK, then calls
 * doBackgroundOnInting and doSomethingAfterInit on a background thread.
 */
public interface InitCallback {

    void doBackgroundOnInting(String appId, String appKey);

    boolean isApkPromotion();

    void doSomethingAfterInit();
}
