/*
 * Robolectric tests for PurchaseServiceBridge with BillingService bound in place of the Play
 * Store's billing service. Each test starts AppActivity and points System.out at a buffer, because
 * the bridge reports to JS by printing callback calls. idle() runs the bridge's background thread
 * and then the main looper and returns the JS printed since its last call; buy() drives a purchase
 * through the activity result of the Play Store's purchase screen. The tests cover setup, the
 * product list, paid and unpaid purchases, delivery and consumption of owned items, and delayed
 * disposal of the connection.
 */
package com.obdaren.iab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;

import com.dorsavia.casual.adventure.AppActivity;
import com.obdaren.lib.AppsFlyer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Collections;

import playstore.BillingService;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Captures the JS that the bridge prints; idle() reads and empties it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private AppActivity act;
    private BillingService billing;

    @Before
    public void start() {
        act = Robolectric.buildActivity(AppActivity.class).setup().get();
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void end() {
        System.setOut(stdout);
    }

    /** Binds the Play Store stand-in, selling gem_10 at USD 0.99, and sets up through the bridge. */
    private String bindAndSetup() {
        // Prices are in micros: 990000 is USD 0.99.
        billing = new BillingService(act, "USD", Collections.singletonMap("gem_10", 990000L));
        // Until this, binding the billing component fails, which is why a setup without it
        // completes with false.
        shadowOf(act.getApplication()).setComponentNameAndServiceForBindService(BillingService.COMPONENT, billing);
        PurchaseServiceBridge.setup();
        return idle();
    }

    /** Runs the posted commands and returns what reached JS since the last call. */
    private String idle() {
        // The background thread goes first, since the commands run there and post their callbacks
        // to the main looper.
        shadowOf(act.getBGThreadHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        String js = out.toString();
        // Reset, so each call returns only new output.
        out.reset();
        return js;
    }

    /** Makes a purchase as the scripts do; the Play Store's screen ends it, paid by us or not. */
    private String buy(String orderId, boolean paid) {
        PurchaseServiceBridge.makePurchase("gem_10", orderId, "user-1");
        idle();
        if (paid) {
            // Paying must come before finishBuy, which decides the result that the screen returns.
            billing.markPaid();
        }
        Instrumentation.ActivityResult result = billing.finishBuy();
        // Hands the result to the activity as if the purchase screen returned, under the request
        // code of the last intent-sender request.
        shadowOf(act).callOnActivityResult(shadowOf(act).getLastIntentSenderRequest().requestCode,
                result.getResultCode(), result.getResultData());
        return idle();
    }

    @Test
    public void setupIsTrueOnlyWithTheBillingServiceBound() {
        PurchaseServiceBridge.setup();
        assertTrue(idle().contains("app.native.callbacks.onIabSetupComplete(false)"));
        // Setup counts as complete even when it failed, but billing is not supported.
        assertTrue(PurchaseServiceBridge.isSetupComplete());
        assertFalse(PurchaseServiceBridge.isSupported());

        assertTrue(bindAndSetup().contains("app.native.callbacks.onIabSetupComplete(true)"));
        assertTrue(PurchaseServiceBridge.isSupported());
    }

    @Test
    public void productListHasTheKnownSkusWithTheirPrices() {
        bindAndSetup();
        PurchaseServiceBridge.loadProductList("gem_10,gem_99");
        String js = idle();
        assertTrue(js, js.contains("app.native.callbacks.onIabLoadProductListComplete(true, [{"));
        assertTrue(js, js.contains("\"productId\":\"gem_10\"") && js.contains("\"price_amount_micros\":990000"));
        // gem_99 is unknown to the billing service, so it is left out of the list.
        assertFalse(js, js.contains("gem_99"));
    }

    @Test
    public void purchaseSucceedsOnlyWhenPaidAndIsValidatedByAppsFlyer() {
        // AppsFlyer is set up so the purchase validation shows in its log.
        AppsFlyer.getInstance().init(act);
        bindAndSetup();
        assertTrue(buy("order-1", false).contains("app.native.callbacks.onIabPurchaseComplete(false,null)"));
        // Cleared so the validation log checked below comes from the paid purchase only.
        ShadowLog.clear();

        String js = buy("order-2", true);
        assertTrue(js, js.contains("app.native.callbacks.onIabPurchaseComplete(true,{"));
        // The order id travels as the purchase's developerPayload.
        assertTrue(js, js.contains("\"developerPayload\":\"order-2\""));
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").toString().contains("validateAndTrackInAppPurchase"));
    }

    @Test
    public void ownedPurchaseIsDeliveredAtSetupAndConsumedOnce() {
        bindAndSetup();
        buy("order-3", true);
        // bought again before consume: the Play Store refuses an owned item
        assertTrue(buy("order-4", false).contains("onIabPurchaseComplete(false,null)"));

        // A new setup delivers the still-owned purchase of order-3 to JS.
        PurchaseServiceBridge.setup();
        String js = idle();
        assertTrue(js, js.contains("app.native.callbacks.onIabDelivery({") && js.contains("\"developerPayload\":\"order-3\""));

        PurchaseServiceBridge.consume("order-3");
        js = idle();
        assertTrue(js, js.contains("app.native.callbacks.onIabConsumeComplete(true,{") && js.contains("order-3"));
        // A second consume of the same order fails, since the item is no longer owned.
        PurchaseServiceBridge.consume("order-3");
        assertTrue(idle().contains("app.native.callbacks.onIabConsumeComplete(false,null)"));
    }

    @Test
    public void delayDisposeReleasesTheConnectionAfterTheDelay() {
        bindAndSetup();
        PurchaseServiceBridge.delayDispose(5);
        idle();
        // a setup within the delay keeps its new connection
        PurchaseServiceBridge.setup();
        idle();
        // Five full seconds pass and setup is still complete, so the pending release did not drop
        // the new connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(PurchaseServiceBridge.isSetupComplete());

        PurchaseServiceBridge.delayDispose(2);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(PurchaseServiceBridge.isSetupComplete());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With a two-second delay the connection lives through the first second and is released at
        // the second.
        assertFalse(PurchaseServiceBridge.isSetupComplete());
    }
}
