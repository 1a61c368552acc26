package com.aly.analysis.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.calsario.channel.Util;

/**
 * Stand-in for the analytics SDK's manager (the SDK is not served here); it does its work through
 * the project's own channel SDK. It keeps the context and the config that initSdk was given, and
 * the SDK's background thread, on which its work runs in order.
 */
public class AnalysisManager {

    private static AnalysisManager sInstance;
    private Context mContext;
    private Config mConfig = new Config();
    private Handler mHandler;

    public static class Config {
        public String appId;
        public String appKey;
    }

    public static synchronized AnalysisManager getInstance() {
        if (sInstance == null) {
            sInstance = new AnalysisManager();
        }
        return sInstance;
    }

    public void init(Context context, String appId, String appKey) {
        mContext = context.getApplicationContext();
        Config config = new Config();
        config.appId = appId;
        config.appKey = appKey;
        mConfig = config;
    }

    public Context getContext() {
        return mContext;
    }

    public Config getConfig() {
        return mConfig;
    }

    public synchronized Handler getHandler() {
        if (mHandler == null) {
            HandlerThread thread = new HandlerThread("AnalysisManager");
            thread.start();
            mHandler = new Handler(thread.getLooper());
        }
        return mHandler;
    }

    public boolean isNetworkAvailable() {
        return Util.isNetworkAvailable(mContext);
    }
}
