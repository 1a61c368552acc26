package com.aly.analysis.network.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.aly.analysis.core.AnalysisManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the analytics SDK's network monitor (the SDK is not served here). It listens for
 * connectivity changes on AnalysisManager's context, whose network state the channel SDK reads,
 * and tells its listeners. isFirstAvailable is true on the first change that finds the network up.
 */
public class NetworkStateMonitor {

    private static NetworkStateMonitor sInstance;
    private final List<NetworkStateListener> mListeners = new CopyOnWriteArrayList<NetworkStateListener>();
    private Context mContext;
    private boolean mWasAvailable;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean available = AnalysisManager.getInstance().isNetworkAvailable();
            boolean first = available && !mWasAvailable;
            mWasAvailable = mWasAvailable || available;
            for (NetworkStateListener listener : mListeners) {
                listener.onNetworkStateChanged(available, first);
            }
        }
    };

    public static synchronized NetworkStateMonitor getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkStateMonitor();
        }
        return sInstance;
    }

    public synchronized void addListener(NetworkStateListener listener) {
        // the receiver follows the context that the analysis SDK was last started with
        Context context = AnalysisManager.getInstance().getContext();
        if (context != mContext) {
            context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mContext = context;
        }
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(NetworkStateListener listener) {
        mListeners.remove(listener);
    }
}
