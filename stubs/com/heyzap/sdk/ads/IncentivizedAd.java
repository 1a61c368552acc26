/*
 * Fetch never fails here, and display shows nothing and completes even when no ad was fetched,
 * where the real SDK reports onFailedToShow.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Heyzap's rewarded ad (not served): fetch makes one ad available and reports
 * onAvailable; display shows it (onShow, onComplete, onHide) and uses it up.
 */
public class IncentivizedAd {

    private static final String TAG = "default";
    private static boolean sAvailable;
    private static HeyzapAds.OnStatusListener sStatusListener;
    private static HeyzapAds.OnIncentiveResultListener sIncentiveListener;

    public static void fetch() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sAvailable = true;
                if (sStatusListener != null) {
                    sStatusListener.onAvailable(TAG);
                }
            }
        });
    }

    public static boolean isAvailable() {
        return sAvailable;
    }

    public static void display(Activity activity) {
        sAvailable = false;
        if (sStatusListener != null) {
            sStatusListener.onShow(TAG);
        }
        if (sIncentiveListener != null) {
            sIncentiveListener.onComplete(TAG);
        }
        if (sStatusListener != null) {
            sStatusListener.onHide(TAG);
        }
    }

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        sStatusListener = listener;
    }

    public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener listener) {
        sIncentiveListener = listener;
    }
}
