/*
 * Robolectric tests that run the analytics path end to end against StatsServer. launch() starts
 * AppActivity and the analytics as the scripts do; settle() drains the analytics threads and the
 * main looper and advances the channel SDK's thread; upload() sends a connectivity broadcast and
 * moves the channel clock past the provider's one-minute upload delay. has() then searches the
 * lines the server received. The server is cleared before each test, and the static access token
 * is reset after each one, so that no test depends on another's state.
 */
package com.norbelor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.aly.analysis.core.AnalysisManager;
import com.aly.analysis.sdk.api.GetUerIdListener;
import com.aly.analysis.util.store.PropertyStore;
import com.calsario.channel.ChannelSQL;
import com.calsario.channel.Php2EncryptOperate;
import com.calsario.channel.Util;
import com.dorsavia.casual.adventure.AppActivity;
import com.facebook.AccessToken;
import com.norbelor.account.HolaLogin;
import com.norbelor.pay.HolaPay;
import com.norbelor.sdk.HolaAnalysis;
import com.obdaren.lib.hola_analysis.HolaAnalysisUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import statsserver.StatsServer;

/**
 * The analytics jobs as the app joins them, against the stats server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisJobsTest {

    /**
     * Started before each test; received() lists the lines it got, and clear() empties them.
     */
    private StatsServer server;
    private ActivityController<AppActivity> app;

    @Before
    public void startServer() {
        server = StatsServer.start();
        // Cleared so each test sees only its own reports.
        server.clear();
    }

    @After
    public void signOut() {
        // The current token is static; without this reset, a token set by the logins test would
        // let Facebook logins in later tests send.
        AccessToken.setCurrentAccessToken(null);
    }

    /** The app starts and its scripts start the analytics. */
    private void launch() {
        app = Robolectric.buildActivity(AppActivity.class).setup();
        HolaAnalysisUtils.startHolaAnalysis();
        settle();
    }

    /** The newest looper whose thread has this name (earlier tests leave theirs behind). */
    private static Looper looper(String name) {
        // Loopers of earlier tests stay registered, so among the matches the thread with the
        // highest id, the newest, is chosen; endsWith lets a prefixed thread name still match.
        Looper found = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().endsWith(name)
                    && (found == null || looper.getThread().getId() > found.getThread().getId())) {
                found = looper;
            }
        }
        return found;
    }

    private static void idle(String name) {
        // The thread may not exist yet if nothing has started it, so a missing looper is skipped.
        if (looper(name) != null) {
            shadowOf(looper(name)).idle();
        }
    }

    /** Runs the background work and the provider's messages due within a second. */
    private static void settle() {
        // Two passes, so work that one looper posts to another already drained in the first pass
        // is still run.
        for (int i = 0; i < 2; i++) {
            idle("olaAnylysisThread");
            idle("AnalysisManager");
            // Only the channel thread is moved on in time, 500 ms per pass and a second in all,
            // enough for the provider's short delayed messages.
            shadowOf(looper("channelSDK")).idleFor(500, TimeUnit.MILLISECONDS);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** A connectivity change makes ChannelProvider upload a minute later. */
    private void upload() {
        // The broadcast is delivered on the main looper, which then schedules the upload on the
        // channel thread; 61 seconds passes the one-minute delay.
        app.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        shadowOf(looper("channelSDK")).idleFor(61, TimeUnit.SECONDS);
    }

    /**
     * True only when a single received line contains every part; parts spread over several lines
     * do not match.
     */
    private boolean has(String... parts) {
        for (String line : server.received()) {
            boolean all = true;
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void analyticsStartSendsP01() {
        // the channel is ALADIN_CHANNEL_ID, else UMENG_CHANNEL, else PlayStore
        Bundle metaData = new Bundle();
        // The spaces around the value are expected to be trimmed, since the server should see
        // "config 1001 amazon".
        metaData.putString("UMENG_CHANNEL", " amazon ");
        // The meta-data is written into the package info before launch, so the channel is read
        // from it at start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = metaData;
        launch(); // the first start fetches the key config
        assertTrue(has("config 1001 amazon"));
        // The second start, with the key config already fetched, records P01, which the upload
        // then sends.
        launch();
        upload();
        assertTrue(has("event P01 "));
        // 1001 is the product id that the key config gave.
        assertEquals("1001", HolaAnalysis.getProductId());
    }

    @Test
    public void gameEventsReachTheStatsServer() {
        launch();
        HolaAnalysis.setExtra(Collections.singletonMap("lv", "3"));
        HolaAnalysisUtils.log("T01");
        // keys that the key config has open
        HolaAnalysisUtils.logWithParam("D1", "v");
        // "a=1&b=2&c" is expected as [{"a":"1","b":"2"}]: the bare "c" is dropped, and the map is
        // sent inside a list.
        HolaAnalysisUtils.logWithParams("GIB", "a=1&b=2&c");
        HolaAnalysisUtils.log("C01"); // closed in the key config
        // Two counts of T03 add up to one stored value of 2, which is not uploaded yet.
        HolaAnalysisUtils.logCount("T03");
        HolaAnalysisUtils.logCount("T03");
        upload();
        assertTrue(has("event T01 ", "{\"lv\":\"3\"}")); // the extra goes with each event
        // Cleared only after the upload, so the events already sent still carried lv=3.
        HolaAnalysis.clearExtra();
        assertTrue(HolaAnalysis.getExtraMap().isEmpty());
        assertTrue(has("event D1 v"));
        assertTrue(has("event GIB [{\"a\":\"1\",\"b\":\"2\"}]"));
        assertFalse(has("C01"));
        // counts wait a day before they are sent
        Cursor cursor = app.get().getContentResolver().query(Util.getUri(app.get(), "EventTable"),
                new String[] {"value"}, "key=?", new String[] {"T03"}, null);
        assertTrue(cursor.moveToFirst());
        // The value column is stored encrypted; deencryptByte turns it back into "2".
        assertEquals("2", Php2EncryptOperate.deencryptByte(cursor.getString(0)));
        cursor.close();
    }

    @Test
    public void playTimeIsSentAtDestroy() {
        // the play time is wall-clock time between onResume and onStop
        long start = System.currentTimeMillis();
        launch();
        // Pause and stop end the play time; span is taken after stop from a start taken before
        // launch, so it bounds the play time from above.
        app.pause().stop();
        long span = System.currentTimeMillis() - start;
        app.destroy();
        upload();
        long playTime = -1;
        for (String line : server.received()) {
            if (line.startsWith("event P02 ")) {
                // "event P02 " is 10 characters, so the rest of the line is the play time in
                // milliseconds.
                playTime = Long.parseLong(line.substring(10));
            }
        }
        assertTrue(playTime > 0 && playTime <= span);
    }

    @Test
    public void loginsReachTheStatsServer() {
        launch();
        HolaAnalysisUtils.logGuestLogin("u1");
        settle();
        HolaAnalysisUtils.logFacebookLogin("u2"); // no token: nothing is sent
        settle();
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-id"));
        HolaAnalysisUtils.logFacebookLogin("u2");
        settle();
        HolaLogin.twitterLogin("u3", 42, "tw", "tw-token");
        settle();
        HolaLogin.portalLogin("u4", "portal-id");
        settle();
        upload();
        // The bind types expected are 0 for guest, 2 for Facebook, 3 for Twitter and 4 for portal.
        assertTrue(has("bind 0 u1 "));
        assertTrue(has("bind 2 u2 "));
        assertTrue(has("bind 3 u3 "));
        assertTrue(has("bind 4 u4 "));
        // Four login lines: u1, u2 with a token, u3 and u4; the first u2 attempt without a token
        // sends none.
        assertEquals(4, server.received().toString().split("login ").length - 1);
        // A guest login also sends a GIB event naming the user as G with S set to 1.
        assertTrue(has("event GIB ", "\"G\":\"u1\"", "\"S\":\"1\""));
        assertEquals("portal-id", HolaAnalysis.getOpenId());

        // reports posted just before the activity is destroyed are still sent
        server.clear();
        // The reports are queued before the activity is destroyed; once the lock is released,
        // settle and upload must still send them.
        synchronized (ChannelSQL.class) { // keeps the report thread at its first task
            HolaAnalysisUtils.logGuestLogin("u5");
            HolaAnalysisUtils.logFacebookLogin("u6");
            app.pause().stop().destroy();
        }
        settle();
        upload();
        assertTrue(has("bind 2 u6 "));
    }

    @Test
    public void paymentReports() throws Exception {
        Field manager = AnalysisManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        // The manager singleton is cleared by reflection, so it has no context; the call without a
        // context is then expected to throw IllegalArgumentException.
        manager.set(null, null);
        try {
            HolaPay.logPayment("o0", "gem", "1");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // not recorded before the key config opens PAY
        assertFalse(HolaPay.logPayment(RuntimeEnvironment.getApplication(), "o0", "gem", "1"));
        launch();
        // After launch the key config opens PAY, so payments are recorded.
        assertTrue(HolaPay.logPayment("o1", "gem", "0.99"));
        assertTrue(HolaPay.logPaymentWithServer("g1", "o2", "gem", "1.99"));
        settle();
        upload();
        // The server line lists order, product, price, then the id passed first to
        // logPaymentWithServer.
        assertTrue(has("pay o2 gem 1.99 g1 "));
        assertTrue(has("event PAY ", "\"orderId\":\"o1\"", "\"productId\":\"gem\"", "\"price\":\"0.99\""));
    }

    @Test
    public void userIdListenerHearsTheIdUntilUnregistered() {
        app = Robolectric.buildActivity(AppActivity.class).setup();
        // Unlike launch(), the listener is registered before settle, so it hears the id that the
        // start produces.
        HolaAnalysisUtils.startHolaAnalysis();
        final List<String> ids = new ArrayList<String>();
        GetUerIdListener listener = new GetUerIdListener() {
            @Override
            public void onGetUserId(String userId) {
                ids.add(userId);
            }
        };
        HolaAnalysis.registGetUserIdListener(listener);
        settle();
        assertEquals(1, ids.size());
        assertEquals(HolaAnalysis.getUserId(), ids.get(0));
        HolaAnalysis.unregistGetUserIdListener(listener);
        // A DEVICE_ID_CHANGE broadcast, aimed at the app's own package so that a receiver that is
        // not exported still gets it; after unregistering, the list must stay at one id.
        app.get().sendBroadcast(new Intent("com.norbelor.analysis.action.DEVICE_ID_CHANGE")
                .setPackage(app.get().getPackageName())
                .putExtra("com.norbelor.analysis.extra.DEVICE_ID", "other"));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ids.size());
    }

    @Test
    public void holaConfPromotionSendsTheInstallReport() {
        launch();
        assertTrue(has("install 1001 ", " adventure_launch "));
        // "1" marks the install report as sent.
        assertEquals("1", PropertyStore.getString("is_send_install"));
    }

    @Test
    public void failedInstallReportStartsAgainWhenTheNetworkReturns() {
        // Nothing listens on port 1 of the loopback address, so the install report fails and the
        // flag stays unset.
        System.setProperty("channel.stats.url", "http://127.0.0.1:1");
        launch();
        assertNotEquals("1", PropertyStore.getString("is_send_install"));
        StatsServer.start();
        // Once the server is up, a connectivity change restarts the install report; settle is
        // enough, since this report does not wait for the one-minute upload.
        app.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertTrue(has("install 1001 "));
        assertEquals("1", PropertyStore.getString("is_send_install"));
    }
}
