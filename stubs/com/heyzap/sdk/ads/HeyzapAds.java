/*
 * setGdprConsent is also only logged here, while the real SDK keeps the consent for its ad
 * requests.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Heyzap ad network (not served): start and the test activity are only logged.
 */
public class HeyzapAds {

    static final String TAG = "HeyzapAds";

    public interface OnStatusListener {
        void onShow(String tag);

        void onClick(String tag);

        void onHide(String tag);

        void onFailedToShow(String tag);

        void onAvailable(String tag);

        void onFailedToFetch(String tag);

        void onAudioStarted();

        void onAudioFinished();
    }

    public interface OnIncentiveResultListener {
        void onComplete(String tag);

        void onIncomplete(String tag);
    }

    public static void setGdprConsent(boolean consent, Activity activity) {
        Log.i(TAG, "gdpr consent: " + consent);
    }

    public static void start(String publisherId, Activity activity) {
        Log.i(TAG, "start: " + publisherId);
    }

    public static void startTestActivity(Activity activity) {
        Log.i(TAG, "test activity");
    }
}
