/*
 * Robolectric tests of the channel SDK. Each test starts from a fresh ChannelS singleton, a
 * cleared local stats server and a stored key config, then drives the SDK's looper by hand through
 * the provider's handler. Assertions read stored rows and file data through ChannelSQL, along with
 * the request lines the server recorded. Some tests change static state, such as
 * Constants.sTimeCycle or the channel.stats.url property, to force failures.
 */
package com.calsario.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.aly.analysis.core.AnalysisManager;
import com.norbelor.pay.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import playservices.AdvertisingIdService;
import statsserver.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelSdkTest {

    /**
     * Per-key config in which open 1 lets a key store events. The tests expect B, whose time is
     * 86400000 ms (one day), to fall due only a day after it is stored, and W, with net 1, only on
     * Wi-Fi.
     */
    private static final String KEYS = "{\"A\":{\"open\":1,\"time\":0},\"B\":{\"open\":1,\"time\":86400000},"
            + "\"W\":{\"open\":1,\"net\":1,\"time\":0},\"D1\":{\"open\":1,\"time\":0},\"GIB\":{\"open\":1},"
            + "\"C01\":{\"open\":1}}";

    private Application app;
    private StatsServer server;
    private ChannelS channel;
    private Handler handler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = StatsServer.start();
        server.clear();
        // Nulling the static instance makes getInstance build a new ChannelS, so no state carries
        // over from the previous test.
        ReflectionHelpers.setStaticField(ChannelS.class, "sInstance", null);
        channel = ChannelS.getInstance();
        Constants.sOpenLog = true;
        AnalysisManager.getInstance().init(app, "1001", "key");
        // no Play services unless a test binds its stand-in; the binder arrives without the main looper
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        ContentProviderClient client = app.getContentResolver()
                .acquireContentProviderClient("com.dorsavia.casual.adventure.channel");
        // The content provider's mHandler is read by reflection, and its looper is the one run()
        // advances. The client is closed right away because only the handler is kept.
        handler = ReflectionHelpers.getField(client.getLocalContentProvider(), "mHandler");
        client.close();
        run(1000); // initSDK
        ChannelSQL.setFileData(app, "sql_keys", KEYS);
    }

    @After
    public void tearDown() {
        StatsServer.start(); // its address again, after the tests that point it elsewhere
    }

    /** Runs the provider's "channelSDK" looper for ms of the clock. */
    private void run(long ms) {
        // idleFor moves that looper's clock forward by ms and runs every message that falls due
        // within that window.
        shadowOf(handler.getLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private List<Event> rows(long cur, int net) {
        List<Event> list = ChannelSQL.getEventListCur(app, cur, net);
        // A null result becomes an empty list, so callers can iterate and index without checking.
        return list == null ? new ArrayList<Event>() : list;
    }

    /** key:type:value of every stored row, values decoded. */
    private String all() {
        StringBuilder s = new StringBuilder();
        // A far-off cut-off of half of Long.MAX_VALUE with net 0 returns every stored row; the
        // tests expect even W's Wi-Fi-only row here.
        for (Event e : rows(Long.MAX_VALUE / 2, 0)) {
            s.append(e.getKey()).append(':').append(e.getType()).append(':')
                    .append(Php2EncryptOperate.deencryptByte(e.getValue())).append(' ');
        }
        return s.toString().trim();
    }

    private void connectivityChange() {
        // Robolectric delivers broadcasts through the main looper, so nothing is received until
        // that looper is idled.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setNetwork(int type) {
        // A negative type means no active network (offline); any other type gives a connected
        // NetworkInfo of that type.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void userIdIsFetchedStoredAndBroadcast() {
        String device = "dev-" + System.nanoTime();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        channel.init(app, "1001", "PlayStore", 7);
        run(1000);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(server.received().contains("userid " + device + " new"));
        String userId = ChannelSQL.getFileData(app, "userId");
        assertEquals(userId, channel.getUserId(app));
        assertEquals("1", ChannelSQL.getFileData(app, "is_new_user"));
        // The first broadcast sent must be the device-id change, limited to this app's package and
        // carrying the stored user id.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.norbelor.analysis.action.DEVICE_ID_CHANGE", sent.getAction());
        assertEquals(userId, sent.getStringExtra("com.norbelor.analysis.extra.DEVICE_ID"));
        assertEquals(app.getPackageName(), sent.getPackage());
    }

    @Test
    public void keyConfigIsFetchedAndClosedKeysLoseTheirEvents() {
        channel.onEvent(app, "C01");
        channel.onEvent(app, "A");
        channel.init(app, "1001", "PlayStore", 7);
        run(1000);

        assertTrue(server.received().contains("config 1001 PlayStore"));
        assertEquals("1", ChannelSQL.getFileData(app, "sql_config_ver"));
        // C01 is closed in the server's config: its stored event is gone, new ones are not kept;
        // A is not in it and keeps its event
        channel.onEvent(app, "C01", "x");
        assertEquals("A:3:", all());
    }

    @Test
    public void eventsOfOpenKeysAndDailyCountersAreStored() {
        channel.onEvent(app, "A");
        channel.onEvent(app, "B", "lvl 3");
        Map<String, String> map = new HashMap<String, String>();
        map.put("k", "v");
        channel.onEvent(app, "W", map);
        channel.onEvent(app, "UNKNOWN", "x");
        channel.onCountEvent(app, "tap");
        channel.onCountEvent(app, "tap");
        channel.onCountEvent(app, "tap");

        // The three counter calls share one type-6 row whose value is 3. A bare event is type 3
        // with an empty value, a string value is type 4, and a map is type 5 as a one-element JSON
        // array. UNKNOWN, which is absent from KEYS, is not stored.
        assertEquals("tap:6:3 A:3: B:4:lvl 3 W:5:[{\"k\":\"v\"}]", all());
    }

    @Test
    public void connectivityChangeUploadsDueRowsWithCheckinAndKeepsServerOffset() {
        channel.onEvent(app, "A", "a1");
        channel.onEvent(app, "B", "b1");
        channel.setCheckinKey(app, "CHK");
        // A successful upload is expected to reset both the 5000 ms server offset (to under one
        // second) and the grown 72000 ms cycle (back to 60000).
        ChannelSQL.setFileData(app, "sql_offset_time", "5000");
        Constants.sTimeCycle = 72000;
        connectivityChange();
        run(61000);

        List<String> got = server.received();
        assertTrue(got.contains("event A a1"));
        // B is not due for a day, so it stays stored and unsent, while A goes out together with
        // the check-in key CHK.
        assertFalse(got.toString().contains("event B"));
        assertTrue(got.toString().contains("event CHK "));
        assertEquals("B:4:b1", all());
        assertEquals(0, Util.parseLong(ChannelSQL.getFileData(app, "sql_offset_time")) / 1000);
        assertTrue(Util.parseLong(ChannelSQL.getFileData(app, "checkin_time")) > 0);
        assertEquals(60000, Constants.sTimeCycle);
    }

    @Test
    public void failedUploadPutsRowsBackAndBacksOffUpToThirtyMinutes() {
        channel.onEvent(app, "A", "a1");
        System.setProperty("channel.stats.url", "http://127.0.0.1:1");
        connectivityChange();
        run(61000);

        // One failure grows the cycle from 60000 to 72000 ms. The row goes back with time
        // CHECKIN_TIME, and none is left in the sending state.
        assertEquals(72000, Constants.sTimeCycle);
        Event row = rows(Long.MAX_VALUE / 2, 0).get(0);
        assertEquals(Constants.CHECKIN_TIME, row.getTime());
        assertEquals(null, ChannelSQL.getEventListByeState(app, Constants.SQL_STATE_SEND));

        setNetwork(-1); // offline counts as failure too
        // Starting from 29 minutes, the next failure would pass 30 minutes, so 1800000 ms is
        // expected. run(72000) waits out the 72000 ms cycle left by the first failure.
        Constants.sTimeCycle = 29 * 60 * 1000;
        run(72000);
        assertEquals(30 * 60 * 1000, Constants.sTimeCycle);
    }

    @Test
    public void uploadAnsweredWithoutItsJsonPutsRowsBack() {
        channel.onEvent(app, "A", "a1");
        // /install's plain "ok" answers the upload
        System.setProperty("channel.stats.url", System.getProperty("channel.stats.url") + "/install?to=");
        connectivityChange();
        run(61000);

        assertEquals(Constants.CHECKIN_TIME, rows(Long.MAX_VALUE / 2, 0).get(0).getTime());
        assertEquals(null, ChannelSQL.getEventListByeState(app, Constants.SQL_STATE_SEND));
    }

    @Test
    public void dueRowsFollowDatePlusTimeAndTheNetworkLevel() {
        channel.onEvent(app, "A");
        channel.onEvent(app, "B");
        channel.onEvent(app, "W");
        long now = System.currentTimeMillis();
        // With no network set, only A is due now, because B waits a day and W needs Wi-Fi.
        assertEquals("A", keys(rows(now, Constants.NET_STATE[Util.getNetwork(app)])));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals("A W", keys(rows(now, Constants.NET_STATE[Util.getNetwork(app)])));
        assertEquals("A B W", keys(rows(now + 86400000L, Constants.NET_STATE[Util.getNetwork(app)])));
        setNetwork(-1);
        assertEquals("", keys(rows(now + 86400000L, Constants.NET_STATE[Util.getNetwork(app)])));
    }

    private static String keys(List<Event> list) {
        StringBuilder s = new StringBuilder();
        for (Event e : list) {
            s.append(e.getKey()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void storingPast12000RowsPrunesTheOldestEvents() {
        // Seeds 12000 rows straight into the table: one type-6 tap counter with date 0, and 11999
        // 'old' rows dated 1 to 11999.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("channelTable.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO EventTable (eventType, date, key, value) VALUES (6, 0, 'tap', '')");
        db.execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 11999)"
                + " INSERT INTO EventTable (eventType, date, key, value) SELECT 3, i, 'old', '' FROM n");
        db.close();
        channel.onEvent(app, "A");

        // Storing A pushes the table past 12000 rows. The 3000 oldest event rows (dates 1 to 3000)
        // are dropped while the counter stays, leaving 12000 - 3000 + 1 = 9001 rows, with 3001 as
        // the earliest old date.
        assertEquals(12000 - 3000 + 1, ChannelSQL.countRecord(app));
        List<Event> left = rows(Long.MAX_VALUE / 2, 0);
        assertEquals("tap", left.get(0).getKey());
        assertEquals(3001, left.get(1).getDate());
    }

    @Test
    public void holaConfSetsPromotionAndTheReferrerIsReported() {
        channel.getConfig(app);
        // Eleven seconds on the SDK looper are enough for the config and the install report.
        // is_send_install set to 1 marks the report as sent.
        run(11000);

        assertEquals("1001", channel.getProductId(app));
        assertEquals("PlayStore", channel.getChannelId(app));
        assertEquals("adventure_launch", channel.getPromotionId(app));
        assertEquals("fb", channel.getPromotionSubc(app));
        assertTrue(channel.isPromotionPackage(app));
        assertTrue(server.received().get(0).startsWith("install 1001 "));
        assertEquals("1", ChannelSQL.getFileData(app, "is_send_install"));
    }

    @Test
    public void referrerRetriesFollowTheScheduleAndEndAfterTheNinthTry() {
        System.setProperty("channel.stats.url", "http://127.0.0.1:1");
        channel.setPromotion(app, true, "pk", "fb");
        // These are the waits between the nine referrer tries. Message 500 must be pending before
        // each wait. After the last wait none is left, and is_send_install stays unset because
        // every try fails.
        long[] delays = {10000, 30000, 30000, 120000, 300000, 1200000, 3600000, 21600000, 86400000};
        for (long delay : delays) {
            assertTrue(handler.hasMessages(500));
            run(delay);
        }
        assertFalse(handler.hasMessages(500));
        assertEquals(null, ChannelSQL.getFileData(app, "is_send_install"));
    }

    @Test
    public void accountLoginAndBindAreRecordedInGib() throws Exception {
        channel.guestLogin(app, "game1");
        run(1000);

        String player = ChannelSQL.getFileData(app, "sql_key_account_player_id");
        String gamePlayer = ChannelSQL.getFileData(app, "sql_key_account_game_player_id");
        assertTrue(server.received().contains("bind 0 game1 " + player + " " + gamePlayer));
        assertTrue(server.received().get(0).startsWith("login 0 " + player + " "));
        // all() holds only the GIB row, whose value is a JSON array. The test checks the G, Y, M
        // and S fields of its first object.
        JSONObject gib = new JSONArray(all().substring("GIB:5:".length())).getJSONObject(0);
        assertEquals("game1 " + player + " 4 1", gib.getString("G") + " " + gib.getString("Y") + " "
                + gib.getString("M") + " " + gib.getString("S"));
        assertTrue(ChannelSQL.getFileData(app, "ext_key").contains("\"GPI\":\"" + gamePlayer + "\""));
    }

    @Test
    public void adIdAndOptOutComeFromPlayServices() throws Exception {
        final List<Thread> tasks = new ArrayList<Thread>();
        // AsyncTask work runs on real threads collected in tasks, so the test can join each one
        // rather than idle a paused looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                Thread thread = new Thread(command);
                tasks.add(thread);
                thread.start();
            }
        });
        run(60000);
        tasks.get(0).join(10000);
        assertEquals(-1, channel.getOptOutEnabled(app)); // no service

        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms", "AdvertisingIdService"),
                new AdvertisingIdService("ad-123", true));
        // Once the ad-id service is bound, a day on the looper brings a second lookup, which reads
        // the id and reports opt-out true as 1.
        run(86400000);
        tasks.get(1).join(10000);
        assertEquals("ad-123", channel.getAdvertisingId(app));
        assertEquals(1, channel.getOptOutEnabled(app));
    }

    @Test
    public void playReferrerRulesAndD1WhenThePromotionIsSwitchedOff() {
        // The percent-encoded organic referrer is decoded and is not a promotion, while a (not
        // set) source with a cpc medium is one.
        ChannelSQL.setFileData(app, "reffer", "utm_source%3Dgoogle-play%26utm_medium%3Dorganic");
        assertFalse(channel.isPromotionPackage(app));
        ChannelSQL.setFileData(app, "reffer", "utm_source=(not+set)&utm_medium=cpc");
        assertTrue(channel.isPromotionPackage(app));
        ChannelSQL.setFileData(app, "reffer", "utm_source=google-play&utm_medium=organic&rate=100%");
        assertFalse(channel.isPromotionPackage(app)); // a malformed escape: split as stored

        ChannelSQL.setFileData(app, "is_promotion_package", "1");
        ChannelSQL.setFileData(app, "promotion_id", "pk");
        // pid_c decodes to c1,sub7. Switching the promotion off records a D1 event made of the
        // promotion id and the part after the comma: pk_sub7.
        ChannelSQL.setFileData(app, "pid_c", "c1%2Csub7");
        channel.setPromotion(app, false, "", "");
        assertEquals("D1:4:pk_sub7", all()); // the promotion that is switched off
    }

    @Test
    public void deviceDescribesItself() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        Device device = new Device(app);

        // toJson must carry the ANDROID_ID and a WIDTHxHEIGHT resolution. toString must start with
        // the id and hold the resolution between dashes.
        JSONObject json = new JSONObject(device.toJson());
        assertEquals("dev1", json.getString("device_id"));
        assertTrue(json.getString("resolution").matches("\\d+x\\d+"));
        assertTrue(device.toString().startsWith("dev1-"));
        assertTrue(device.toString().contains("-" + json.getString("resolution") + "-"));
    }
}
