/*
 * A buy runs getBuyIntent, then optionally markPaid, then finishBuy. Owned purchases stay in
 * memory until consumePurchase removes them, and a new getBuyIntent replaces any open buy.
 */
package playstore;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service (not served here), bound in-process through
 * Robolectric as COMPONENT. It sells the SKUs it is made with at their prices, keeps the owned
 * purchases and consumes them. It answers unpaid: a buy flow ends cancelled unless the caller's own
 * markPaid() has paid for it first. Purchase data is signed with a key pair of its own.
 */
public class BillingService extends IInAppBillingService.Stub {
    public static final ComponentName COMPONENT = new ComponentName("com.android.vending",
            "com.google.android.finsky.billing.iab.InAppBillingService");

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final String mCurrencyCode;
    private final Map<String, Long> mPriceMicros;
    private final KeyPair mKeyPair;
    // purchase data by purchase token
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
    private JSONObject mOpenBuy;
    private boolean mPaid;
    private int mCount;

    /** priceMicros: the price of each SKU in millionths of the currency. */
    public BillingService(Context context, String currencyCode, Map<String, Long> priceMicros) {
        mContext = context;
        mCurrencyCode = currencyCode;
        mPriceMicros = priceMicros;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            mKeyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" counts as supported here, while the real service at version 3 also supports
        // "subs".
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                Long micros = mPriceMicros.get(sku);
                if (micros == null) {
                    continue;
                }
                JSONObject o = new JSONObject();
                o.put("productId", sku);
                o.put("type", "inapp");
                // The price text is the currency code and the amount with two decimals: 990000
                // micros in USD gives "USD 0.99". The real service shows a localized price with
                // the currency symbol instead.
                o.put("price", String.format(Locale.US, "%s %.2f", mCurrencyCode, micros / 1000000.0));
                o.put("price_amount_micros", micros.longValue());
                o.put("price_currency_code", mCurrencyCode);
                o.put("title", sku);
                o.put("description", sku);
                details.add(o.toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle reply = new Bundle();
        if (!mPriceMicros.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return reply;
        }
        for (JSONObject owned : mOwned.values()) {
            if (sku.equals(owned.optString("productId"))) {
                reply.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return reply;
            }
        }
        mCount++;
        try {
            mOpenBuy = new JSONObject();
            mOpenBuy.put("orderId", String.format(Locale.US, "GPA.0000-0000-0000-%05d", mCount));
            mOpenBuy.put("packageName", packageName);
            mOpenBuy.put("productId", sku);
            mOpenBuy.put("purchaseTime", System.currentTimeMillis());
            mOpenBuy.put("purchaseState", 0);
            mOpenBuy.put("developerPayload", developerPayload);
            mOpenBuy.put("purchaseToken", "token-" + mCount);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mPaid = false;
        // This intent opens no purchase screen, unlike the real one, so finishBuy gives the result
        // that screen would.
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, mCount, buy, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    /** The caller pays for the open buy. */
    public synchronized void markPaid() {
        mPaid = true;
    }

    /**
     * Ends the open buy flow as the Play Store's purchase screen does: the result for the activity
     * that started it, RESULT_OK with the signed purchase data when paid, else cancelled.
     */
    public synchronized Instrumentation.ActivityResult finishBuy() {
        Intent data = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        if (mOpenBuy != null && mPaid) {
            String json = mOpenBuy.toString();
            mOwned.put(mOpenBuy.optString("purchaseToken"), mOpenBuy);
            data.putExtra("RESPONSE_CODE", RESULT_OK);
            data.putExtra("INAPP_PURCHASE_DATA", json);
            data.putExtra("INAPP_DATA_SIGNATURE", sign(json));
            resultCode = Activity.RESULT_OK;
        } else {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        mOpenBuy = null;
        mPaid = false;
        return new Instrumentation.ActivityResult(resultCode, data);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject owned : mOwned.values()) {
            skus.add(owned.optString("productId"));
            data.add(owned.toString());
            signatures.add(sign(owned.toString()));
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(mKeyPair.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
