package com.aly.analysis.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.aly.analysis.core.AnalysisManager;
import com.calsario.channel.ChannelS;
import com.calsario.channel.ChannelSQL;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's API (the SDK is not served here). It does its work through the
 * project's own channel SDK: ChannelS stores the events and its ChannelProvider uploads them to the
 * stats server, fetches the user id and runs the account login.
 */
public class ALYAnalysisApi {

    private static final String ACTION_DEVICE_ID_CHANGE = "com.norbelor.analysis.action.DEVICE_ID_CHANGE";
    private static final String EXTRA_DEVICE_ID = "com.norbelor.analysis.extra.DEVICE_ID";

    private static final Map<String, String> sExtra = new HashMap<String, String>();
    private static final Map<GetUerIdListener, BroadcastReceiver> sUserIdReceivers =
            new HashMap<GetUerIdListener, BroadcastReceiver>();

    public static void initSdk(Context context, final String appId, final String appKey,
            final InitCallback callback) {
        AnalysisManager.getInstance().init(context, appId, appKey);
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ChannelS.getInstance().init(context(), appId, appKey, versionCode);
        AnalysisManager.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.doBackgroundOnInting(appId, appKey);
                callback.doSomethingAfterInit();
            }
        });
    }

    private static Context context() {
        return AnalysisManager.getInstance().getContext();
    }

    public static void logEvent(String item) {
        ChannelS.getInstance().onEvent(context(), item);
    }

    public static void logEvent(String item, String value) {
        ChannelS.getInstance().onEvent(context(), item, value);
    }

    public static void logEvent(String item, Map<String, String> map) {
        ChannelS.getInstance().onEvent(context(), item, map);
    }

    public static void logEvent(String item, List<Map<String, String>> map) {
        ChannelS.getInstance().onEvent(context(), item, map);
    }

    public static void count(String action) {
        ChannelS.getInstance().onCountEvent(context(), action);
    }

    /**
     * Adds to the extra map; the whole map goes to the channel SDK, which sends it with each event.
     */
    public static synchronized void setExtra(Map<String, String> extra) {
        sExtra.putAll(extra);
        ChannelS.getInstance().setExtra(context(), sExtra);
    }

    public static synchronized Map<String, String> getExtraMap() {
        return new HashMap<String, String>(sExtra);
    }

    public static synchronized void clearExtra() {
        sExtra.clear();
        ChannelS.getInstance().setExtra(context(), sExtra);
    }

    public static String getUserId() {
        return ChannelS.getInstance().getUserId(context());
    }

    public static String getProductId() {
        return ChannelS.getInstance().getProductId(context());
    }

    /**
     * The open id of the account that the channel SDK's login stored.
     */
    public static String getOpenId() {
        return ChannelSQL.getFileData(context(), "sql_key_account_open_id");
    }

    public static synchronized void registGetUserIdListener(final GetUerIdListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onGetUserId(intent.getStringExtra(EXTRA_DEVICE_ID));
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_DEVICE_ID_CHANGE);
        // apps that target Android 14 must say so for a broadcast that is not the system's
        if (Build.VERSION.SDK_INT >= 33) {
            context().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context().registerReceiver(receiver, filter);
        }
        sUserIdReceivers.put(listener, receiver);
    }

    public static synchronized void unregistGetUserIdListener(GetUerIdListener listener) {
        BroadcastReceiver receiver = sUserIdReceivers.remove(listener);
        if (receiver != null) {
            context().unregisterReceiver(receiver);
        }
    }
}
