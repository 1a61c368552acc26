/*
 * Robolectric tests that start AppActivity and check what its start wires up: lifecycle observers
 * and deferred runOnResumed work, the channel content provider and its connectivity receiver,
 * rewarded-video events passed to JS, and AppsFlyer tracking. JS output is read by pointing
 * System.out at a buffer before each test and restoring it after, so assertions compare the exact
 * text the bridge printed. Work that runs off the main thread is driven by idling the looper named
 * "channelSDK", or by polling shared preferences until the tracker writes them.
 */
package com.dorsavia.casual.adventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.appsflyer.AppsFlyerProperties;
import com.calsario.channel.ChannelProvider;
import com.obdaren.lib.AppsFlyer;
import com.obdaren.lib.Fyber.FyberAdActivity;
import com.obdaren.nativeutil.LifecycleObserverAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Holds everything printed while a test runs; the rewarded-video test reads it as the JS that
     * was evaluated and resets it between phases.
     */
    private final ByteArrayOutputStream js = new ByteArrayOutputStream();
    /**
     * The real stdout, kept so restore can put it back after each test.
     */
    private PrintStream out;

    @Before
    public void captureJs() {
        out = System.out;
        // Autoflush is on, so each println is in the buffer before an assertion reads it.
        System.setOut(new PrintStream(js, true));
    }

    @After
    public void restore() {
        System.setOut(out);
    }

    @Test
    public void startRunsTheLifecycleAndTheChannelProvider() {
        // setup() leaves the activity resumed before the observer is added; the first assertion
        // expects a late observer to be replayed onCreate and onResume at once.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        final List<String> calls = new ArrayList<String>();
        controller.get().addObserver(new LifecycleObserverAdapter() {
            @Override
            public void onCreate(Activity activity, Bundle savedInstanceState) {
                calls.add("create");
            }

            @Override
            public void onResume(Activity activity) {
                calls.add("resume");
            }

            @Override
            public void onStop(Activity activity) {
                calls.add("stop");
            }

            @Override
            public void onDestroy(Activity activity) {
                calls.add("destroy");
            }
        });
        // While the activity is paused, the runnable is held rather than run, so the list is still
        // [create, resume].
        controller.pause();
        controller.get().runOnResumed(new Runnable() {
            @Override
            public void run() {
                calls.add("run");
            }
        });
        assertEquals("[create, resume]", calls.toString());
        // Expected trace: the observer's second resume, then the held runnable, then stop and
        // destroy; pause is not overridden, so it adds nothing.
        controller.resume().pause().stop().destroy();
        assertEquals("[create, resume, resume, run, stop, destroy]", calls.toString());

        assertTrue(RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.dorsavia.casual.adventure.channel")
                .getLocalContentProvider() instanceof ChannelProvider);
        // the provider's handler runs initSDK 50 ms after onCreate: it listens for connectivity then
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the channel SDK's own thread is advanced; one second easily passes the 50 ms
            // delay.
            if ("channelSDK".equals(looper.getThread().getName())) {
                shadowOf(looper).idleFor(1, TimeUnit.SECONDS);
            }
        }
        boolean listening = false;
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            // The match is on the name prefix, so a nested or anonymous class inside
            // ChannelProvider also counts; |= keeps a hit across all receivers.
            listening |= receiver.getClass().getName().startsWith(ChannelProvider.class.getName());
        }
        assertTrue(listening);
    }

    @Test
    public void rewardedVideoEventsReachJs() {
        Robolectric.buildActivity(AppActivity.class).setup();
        FyberAdActivity.init();
        assertFalse(FyberAdActivity.isAdPlayable());
        // With no ad ready, the first playAd only makes one playable: once the main looper idles,
        // JS has heard PLAYABLE_CHANGED exactly once.
        FyberAdActivity.playAd("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(event("PLAYABLE_CHANGED"), js.toString());
        assertTrue(FyberAdActivity.isAdPlayable());

        // The second call plays the ad; the buffer was not reset, so it now also holds START, END
        // and CLOSE in that order, and the ad is used up.
        FyberAdActivity.playAd("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(event("PLAYABLE_CHANGED") + event("START") + event("END") + event("CLOSE"), js.toString());
        assertFalse(FyberAdActivity.isAdPlayable());
        // Cleared so the next check sees only the un-reward event.
        js.reset();
        FyberAdActivity.callback("EVT_AD_VIDEO_UN_REWARD", Collections.<String, Object>singletonMap("reason", "closed early"));
        shadowOf(Looper.getMainLooper()).idle();
        // The map is JSON-encoded and then URI-encoded: {"reason":"closed early"} becomes
        // %7B%22reason%22%3A%22closed%20early%22%7D, with the space as %20.
        assertTrue(js.toString().contains("decodeURIComponent(\"%7B%22reason%22%3A%22closed%20early%22%7D\")"));

        FyberAdActivity.showDebugView();
        // The debug view is expected to write "test activity" as the newest entry under that log
        // tag.
        assertEquals("test activity", ShadowLog.getLogsForTag("HeyzapAds").get(ShadowLog.getLogsForTag("HeyzapAds").size() - 1).msg);
    }

    /**
     * The exact line printed for an ad event with no parameters: {} URI-encoded is %7B%7D, and
     * println ends it with the platform line separator.
     */
    private static String event(String name) {
        return "evalString: cc.eventManager.dispatchCustomEvent(\"EVT_AD_VIDEO_" + name
                + "\", JSON.parse(decodeURIComponent(\"%7B%7D\")));" + System.lineSeparator();
    }

    @Test
    public void appsFlyerStartsTrackingAndSendsEvents() throws InterruptedException {
        Robolectric.buildActivity(AppActivity.class).setup();
        AppsFlyer.startAppsFlyer();
        assertEquals("appsflyer-dev-key", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
        // The pair "bad" has no '=', so it is dropped; only level and coins reach the stored value
        // checked below.
        AppsFlyer.sendTrackEvent("level_up", "level=3&bad&coins=10");
        SharedPreferences tracked = RuntimeEnvironment.getApplication().getSharedPreferences("appsflyer-data", 0);
        // the SDK records the event on a thread of its own
        for (int i = 0; i < 100 && !tracked.contains("prev_event_name"); i++) {
            // Polls for at most 100 × 50 ms, about five seconds.
            Thread.sleep(50);
        }
        assertEquals("level_up", tracked.getString("prev_event_name", null));
        // The UID is expected to be two runs of digits joined by a hyphen.
        assertTrue(AppsFlyer.getAppsFlyerUID().matches("\\d+-\\d+"));
        assertEquals("{\"level\":\"3\",\"coins\":\"10\"}", tracked.getString("prev_event_value", null));
    }
}
