/*
 * Connects the AppsFlyer SDK to the activity lifecycle and to the billing flow. setAct must store
 * the activity before startAppsFlyer, which creates the lazy singleton and calls init, because
 * init dereferences that activity. init registers the instance as a lifecycle observer and adds a
 * billing callback that sends each successful purchase, with its signature and price, to the SDK
 * for validation and tracking. The onCreate hook sets the push sender ID, starts tracking with a
 * key from resources and sends deep link data. sendTrackEvent turns a query-style string into
 * event values.
 */
package com.obdaren.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.obdaren.iab.PurchaseService;
import com.obdaren.iab.util.Purchase;
import com.obdaren.iab.util.SkuDetails;
import com.obdaren.lib.appsflyer.R;
import com.obdaren.lib.gcm.GCMService;
import com.obdaren.nativeutil.BaseEntryActivity;
import com.obdaren.nativeutil.ILifecycleObserver;
import com.obdaren.nativeutil.LifecycleObserverAdapter;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyer extends LifecycleObserverAdapter implements ILifecycleObserver {
	private final static String TAG = AppsFlyer.class.getSimpleName();


    /**
     * Set by setAct and read only by startAppsFlyer.
     */
    private static BaseEntryActivity _activity;
    public static void setAct(BaseEntryActivity act) {
        _activity = act;
    }


    public static void startAppsFlyer() {
        // init has no guard against repeats, so each call registers another observer and another
        // billing callback.
        getInstance().init(_activity);
    }

	private static AppsFlyer instance = null;
	
	public static AppsFlyer getInstance() {
		if(instance == null) {
			// The second null check inside the lock stops two threads that both saw null from each
			// creating an instance.
			synchronized (AppsFlyer.class) {
				if(instance == null) {
					instance = new AppsFlyer();
					// IMEI and Android ID collection is turned off on the SDK once, when the
					// singleton is first created.
					AppsFlyerLib.getInstance().setCollectIMEI(false);
					AppsFlyerLib.getInstance().setCollectAndroidID(false);
				}
			}
		}
		return instance;
	}
	
	private AppsFlyer() {
	}
	
	public static String getAppsFlyerUID() {
		return AppsFlyerLib.getInstance().getAppsFlyerUID(BaseEntryActivity.getContext());
	}
	
	/**
	 * This method should be use with attention；In particular, attention to the length of a string value
	 * @param eventName
	 * @param eventValues
	 */
	public static void sendTrackEvent(final String eventName, final String eventValues) {
		Log.i(TAG, "sendTrackEvent ===> " + eventName + ":" + eventValues);
		Map<String, Object> eventValue = new HashMap<String, Object>();
		// A null or blank eventValues still sends the event, with an empty map.
		if (eventValues != null && eventValues.trim().length() > 0) {
			String[] split = eventValues.split("&");
			for (int i = 0; i < split.length; i++) {
				// "level=3&coin=10" yields {level:"3", coin:"10"}, with values kept as strings.
				// "a=b=c" splits into three parts and "a=" into one, so both are skipped. A
				// repeated key keeps its last value.
				String[] keyValue = split[i].split("=");
				if (keyValue.length == 2) {
					String key = keyValue[0];
					String value = keyValue[1];
					Log.i(TAG, "    " + key + " -> " + value);
					eventValue.put(key, value);
				}
			}
		}
		AppsFlyerLib.getInstance().trackEvent(BaseEntryActivity.getContext(), eventName, eventValue);
	}
	
	public void init(BaseEntryActivity activity) {
		activity.addObserver(this);
		
		PurchaseService.getInstance().addIabCallback(new PurchaseService.IabCallback() {
			@Override
			public void onPurchaseSucc(Purchase purchase, SkuDetails skuDetails) {
				// If either object is missing, nothing is sent to the SDK for that purchase.
				if(purchase != null && skuDetails != null) {
					HashMap<String, String> additionalParameters = new HashMap<String, String>();
					additionalParameters.put("orderId", purchase.getOrderId());
					
					Log.d(TAG, "validateAndTrackInAppPurchase");
					// The service's public key and the purchase signature let the SDK validate the
					// receipt; the price is sent as text from getPriceNum with the currency from
					// getPriceCode, and the order ID goes as an extra parameter.
					AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(BaseEntryActivity.getContext(),
							PurchaseService.getInstance().base64EncodedPublicKey,
						    purchase.getSignature(),
						    purchase.getOriginalJson(),
						    String.valueOf(skuDetails.getPriceNum()),
						    skuDetails.getPriceCode(),
						    additionalParameters
						);
				}
			}
		});
		
		// Validation outcomes are only logged and are not passed on to the game.
		AppsFlyerLib.getInstance().registerValidatorListener(activity, new AppsFlyerInAppPurchaseValidatorListener() {
		    @Override
		    public void onValidateInApp() {
		    	Log.d(TAG, "Purchase validated successfully");
		    }

		    @Override
		    public void onValidateInAppFailure(String error) {
		    	Log.d(TAG, "onValidateInAppFailure called: " + error);
		    }
		});
	}
	
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		String[] senderIds = GCMService.getSenderIds();
		// Only the first sender ID is used.
		if(senderIds != null && senderIds.length > 0) {
			AppsFlyerLib.getInstance().setGCMProjectNumber(activity, senderIds[0]);
		}
		
        // The SDK key comes from the appsflyer_appkey string resource.
        String appsFlyerKey = activity.getResources().getString(R.string.appsflyer_appkey);
        
        Log.d(TAG, "init appsflyer");
		AppsFlyerLib.getInstance().startTracking(activity.getApplication(),appsFlyerKey);
		AppsFlyerLib.getInstance().sendDeepLinkData(activity);
	}
	
	
}
