/*
 * Wraps the Play Store billing service for a Cocos2d-x game and reports every result through
 * static PurchaseServiceBridge calls. setup must run first: it drops any earlier binding, binds
 * anew, and on connect checks support and reports the owned purchases not yet consumed.
 * loadProductList, makePurchase and consume then use the bound service. A purchase's result
 * arrives through mResultObserver on the entry activity and is stored in mOwned so consume can
 * find it by order id. The shared maps and volatile fields are written from the connection
 * callback, callers' threads and the UI thread, and dispose resets them all.
 */
package com.obdaren.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.obdaren.iab.util.Purchase;
import com.obdaren.iab.util.SkuDetails;
import com.obdaren.nativeutil.BaseEntryActivity;
import com.obdaren.nativeutil.ILifecycleObserver;
import com.obdaren.nativeutil.LifecycleObserverAdapter;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Google Play in-app billing (version 3) through the Play Store's bound billing service. The game's
 * order id travels as the purchase's developer payload, so the owned purchases are kept by it.
 */
public class PurchaseService {
    private static final String TAG = PurchaseService.class.getSimpleName();

    /**
     * Every call uses API version 3 and the "inapp" item type; 0 is the service's OK response
     * code.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Request code matched by mResultObserver; other activity results are ignored.
     */
    private static final int RC_REQUEST = 10001;

    public interface IabCallback {
        void onPurchaseSucc(Purchase purchase, SkuDetails skuDetails);
    }

    private static PurchaseService instance = null;

    public static synchronized PurchaseService getInstance() {
        if (instance == null) {
            instance = new PurchaseService();
        }
        return instance;
    }

    /** The app's licence key (base64), from its resources at setup. */
    public String base64EncodedPublicKey;

    /**
     * Copy-on-write, so a callback can be added while handlePurchaseResult is iterating; adding
     * one twice makes it run twice.
     */
    private final List<IabCallback> mCallbacks = new CopyOnWriteArrayList<IabCallback>();
    /**
     * Filled as a side effect of querySkuDetails and read when a purchase completes; dispose
     * clears it.
     */
    private final Map<String, SkuDetails> mSkuDetails = new ConcurrentHashMap<String, SkuDetails>();
    // owned purchases not yet consumed, by the game's order id
    private final Map<String, Purchase> mOwned = new ConcurrentHashMap<String, Purchase>();

    /**
     * Application context set by setup. dispose uses it for unbinding, and it runs only with a
     * connection present.
     */
    private Context mContext;
    private volatile IInAppBillingService mService;
    /**
     * Compared by identity in delayDispose to tell whether a newer setup has replaced this
     * connection.
     */
    private volatile ServiceConnection mServiceConn;
    private volatile boolean mSetupDone;
    private volatile boolean mSupported;
    /**
     * The activity the observer was last added to, so it is not added to the same activity twice.
     */
    private Activity mObserved;

    // the buy flow's result comes back through the entry activity
    private final ILifecycleObserver mResultObserver = new LifecycleObserverAdapter() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode == RC_REQUEST) {
                handlePurchaseResult(resultCode, data);
            }
        }
    };

    private PurchaseService() {
    }

    public void addIabCallback(IabCallback callback) {
        mCallbacks.add(callback);
    }

    /** True once setup has finished, whether or not billing is supported. */
    public boolean isSetupComplete() {
        return mSetupDone;
    }

    public boolean isSupported() {
        return mSupported;
    }

    /**
     * Binds the Play Store's billing service (again, if bound before). When it is connected and
     * supports billing, the owned purchases not yet consumed go to JS for delivery.
     */
    public void setup() {
        // Unbinds any earlier connection and clears its state first, so isSetupComplete stays
        // false until the new callback runs.
        dispose();
        mContext = Cocos2dxActivity.getContext().getApplicationContext();
        Resources res = mContext.getResources();
        // getIdentifier returns 0 when the app has no such string, and getString(0) then throws,
        // ending setup before any binding.
        base64EncodedPublicKey = res.getString(res.getIdentifier("iab_public_key", "string", mContext.getPackageName()));

        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                List<Purchase> owned = new ArrayList<Purchase>();
                try {
                    // mService is null when asInterface gets a null binder; support also needs an
                    // OK answer for "inapp" items.
                    mSupported = mService != null && mService.isBillingSupported(API_VERSION,
                            mContext.getPackageName(), ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
                    if (mSupported) {
                        owned = queryPurchases();
                    }
                } catch (RemoteException | JSONException e) {
                    Log.w(TAG, "setup", e);
                    mSupported = false;
                }
                // Set before the bridge call, so isSetupComplete is already true inside the JS
                // callback.
                mSetupDone = true;
                PurchaseServiceBridge.callSetupCompleteCallback(mSupported);
                // Each owned purchase is delivered once, after the setup callback.
                for (Purchase purchase : owned) {
                    PurchaseServiceBridge.callDelivery(purchase.getOriginalJson());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service is cleared; mSetupDone and mSupported keep their values, and
                // later calls fail as unbound until setup runs again.
                mService = null;
            }
        };
        mServiceConn = conn;
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // With the bind refused, no callback will come, so setup is reported here as done and
        // unsupported.
        if (!mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            mSetupDone = true;
            PurchaseServiceBridge.callSetupCompleteCallback(false);
        }
    }

    private List<Purchase> queryPurchases() throws RemoteException, JSONException {
        List<Purchase> owned = new ArrayList<Purchase>();
        String continueToken = null;
        // Pages through results: the loop stops when no continuation token comes back, or on a
        // non-OK code, which returns what was gathered so far.
        do {
            Bundle items = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            if (items.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
                break;
            }
            ArrayList<String> dataList = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = items.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < dataList.size(); i++) {
                Purchase purchase = new Purchase(dataList.get(i), signatureList.get(i));
                // Keyed by developer payload, i.e. the order id; a later purchase with the same
                // payload replaces the earlier one.
                mOwned.put(purchase.getDeveloperPayload(), purchase);
                owned.add(purchase);
            }
            continueToken = items.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null);
        return owned;
    }

    /**
     * Returns null on a non-OK code, and as a side effect caches each result by sku.
     */
    private List<SkuDetails> querySkuDetails(String[] skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(skus)));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        if (details.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
            return null;
        }
        List<SkuDetails> list = new ArrayList<SkuDetails>();
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            SkuDetails sku = new SkuDetails(json);
            mSkuDetails.put(sku.getSku(), sku);
            list.add(sku);
        }
        return list;
    }

    public void loadProductList(String[] skus) {
        List<SkuDetails> list = null;
        JSONArray array = new JSONArray();
        try {
            // With no service, list stays null and the bridge is told the load failed.
            if (mService != null) {
                list = querySkuDetails(skus);
            }
            if (list != null) {
                for (SkuDetails sku : list) {
                    array.put(new JSONObject(sku.getJson()));
                }
            }
        } catch (RemoteException | JSONException e) {
            Log.w(TAG, "loadProductList", e);
            list = null;
        }
        // On success the bridge gets the raw details as a JSON array; on any failure it gets false
        // and null.
        PurchaseServiceBridge.callLoadProductListComplete(list != null, list != null ? array.toString() : null);
    }

    /**
     * Starts the Play Store's buy flow from the entry activity, with the game's order id as the
     * developer payload (userId and payload are not sent); the flow's result comes back through
     * the activity's onActivityResult.
     */
    public void makePurchase(String orderId, String skuId, String userId, String payload) {
        // The Cocos context must be the BaseEntryActivity, since the observer is added to it and
        // the buy flow starts from it.
        final BaseEntryActivity act = (BaseEntryActivity) Cocos2dxActivity.getContext();
        try {
            if (mService == null) {
                PurchaseServiceBridge.callPurchaseCompleteCallback(false, null);
                return;
            }
            // the details go with the purchase to the IabCallbacks
            if (!mSkuDetails.containsKey(skuId)) {
                // The result is ignored; if this query fails, the IabCallbacks later get null
                // details for this sku.
                querySkuDetails(new String[] { skuId });
            }
            // orderId goes as the developer payload, which is how mOwned and consume find the
            // purchase later.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), skuId,
                    ITEM_TYPE_INAPP, orderId);
            if (buyIntentBundle.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
                Log.w(TAG, "getBuyIntent: " + buyIntentBundle.getInt("RESPONSE_CODE"));
                PurchaseServiceBridge.callPurchaseCompleteCallback(false, null);
                return;
            }
            final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // A different entry activity instance gets the observer added again; the same one does
            // not.
            if (mObserved != act) {
                act.addObserver(mResultObserver);
                mObserved = act;
            }
            // Posted to the UI thread, so makePurchase returns before the buy flow starts, and a
            // send failure is reported from there.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // RC_REQUEST ties the result back to mResultObserver; the fill-in intent
                        // is empty and no flags are changed.
                        act.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_REQUEST, new Intent(), 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        Log.w(TAG, "makePurchase", e);
                        PurchaseServiceBridge.callPurchaseCompleteCallback(false, null);
                    }
                }
            });
        } catch (RemoteException | JSONException e) {
            Log.w(TAG, "makePurchase", e);
            PurchaseServiceBridge.callPurchaseCompleteCallback(false, null);
        }
    }

    /**
     * A missing result intent, a cancel, or a non-OK code in the extras all end as a failed
     * purchase.
     */
    private void handlePurchaseResult(int resultCode, Intent data) {
        // no RESPONSE_CODE extra means OK, as the billing docs say
        if (data == null || resultCode != Activity.RESULT_OK
                || data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
            PurchaseServiceBridge.callPurchaseCompleteCallback(false, null);
            return;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        Purchase purchase;
        try {
            purchase = new Purchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } catch (JSONException e) {
            Log.w(TAG, "purchase data", e);
            PurchaseServiceBridge.callPurchaseCompleteCallback(false, null);
            return;
        }
        // Stored before the callbacks run, so consume can find it by order id at once.
        mOwned.put(purchase.getDeveloperPayload(), purchase);
        // Null when this sku was never queried successfully.
        SkuDetails skuDetails = mSkuDetails.get(purchase.getSku());
        for (IabCallback callback : mCallbacks) {
            callback.onPurchaseSucc(purchase, skuDetails);
        }
        // The bridge receives the purchase's raw JSON as returned by the Play Store.
        PurchaseServiceBridge.callPurchaseCompleteCallback(true, purchaseData);
    }

    /** Consumes the owned purchase made for the game's order id. */
    public void consume(String orderId) {
        // Looks the purchase up by the game's order id, the payload it was bought with.
        Purchase purchase = mOwned.get(orderId);
        if (mService == null || purchase == null) {
            PurchaseServiceBridge.callConsumeCompleteCallback(false, null);
            return;
        }
        boolean success = false;
        try {
            success = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken())
                    == BILLING_RESPONSE_RESULT_OK;
        } catch (RemoteException e) {
            Log.w(TAG, "consume", e);
        }
        // A failed consume leaves the purchase in mOwned, so it can be tried again.
        if (success) {
            mOwned.remove(orderId);
        }
        // The purchase JSON is passed even when consuming failed.
        PurchaseServiceBridge.callConsumeCompleteCallback(success, purchase.getOriginalJson());
    }

    /** Releases the billing connection after the delay, unless a setup has made a new one since. */
    public void delayDispose(int seconds) {
        // Captures the current connection. For example, after delayDispose(5), a setup within
        // those 5 s puts a new connection in mServiceConn, so the check fails and nothing is
        // released.
        final ServiceConnection conn = mServiceConn;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (conn == mServiceConn) {
                    dispose();
                }
            }
        }, seconds * 1000L);
    }

    /**
     * Synchronized so overlapping calls don't unbind the same connection twice; it unbinds only
     * when a connection exists, then resets every field and clears both maps.
     */
    private synchronized void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        mSupported = false;
        mOwned.clear();
        mSkuDetails.clear();
    }
}
