/*
 * Runs the app end to end inside Robolectric. The binding intents for billing and the
 * advertising-id service are mapped to local service objects, and a sticky connectivity broadcast
 * makes the device look online. The entry activity is built and resumed before the start calls.
 * The clock is then stepped one second at a time while every looper is idled, and the resulting
 * ids and flags are printed.
 */
package com.dorsavia.casual.adventure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.calsario.channel.ChannelS;
import com.norbelor.sdk.HolaAnalysis;
import com.obdaren.iab.PurchaseServiceBridge;
import com.obdaren.lib.AppsFlyer;
import com.obdaren.lib.Fyber.FyberAdActivity;
import com.obdaren.lib.hola_analysis.HolaAnalysisUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import playservices.AdvertisingIdService;
import playstore.BillingService;
import statsserver.StatsServer;

/**
 * The start (see README): Robolectric launches the entry activity on an online device, with the
 * stats server and the Play stand-ins, makes the game scripts' start calls and lets the app run
 * for two minutes of its clock. What reaches the engine and the stats server is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        StatsServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2c9a7d41e0b865");
        // The billing service offers one product, gem_10, at 990000 micros in USD, which
        // SkuDetails reads as 0.99.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                BillingService.COMPONENT, new BillingService(app, "USD", Collections.singletonMap("gem_10", 990000L)));
        // The advertising-id service answers with this id and with opt-out false.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"),
                new AdvertisingIdService("38400000-8cf0-11bd-b23e-10b96e40000d", false));
        // the system's sticky connectivity broadcast: the device is online
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // setup() drives create, start and resume, so the activity is resumed before the start
        // calls below.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        HolaAnalysisUtils.startHolaAnalysis();
        AppsFlyer.startAppsFlyer();
        FyberAdActivity.init();
        PurchaseServiceBridge.setup();

        // Each pass sleeps one second, which advances Robolectric's clock, then idles every looper
        // so any work that fell due runs. 120 passes make the two minutes.
        for (int second = 0; second < 120; second++) {
            SystemClock.sleep(1000);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
        System.out.println("user id: " + HolaAnalysis.getUserId()
                + ", advertising id: " + ChannelS.getInstance().getAdvertisingId(app)
                + ", ad playable: " + FyberAdActivity.isAdPlayable()
                + ", billing supported: " + PurchaseServiceBridge.isSupported());
        activity.finish();
    }
}
