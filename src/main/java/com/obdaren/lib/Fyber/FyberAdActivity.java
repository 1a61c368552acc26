/*
 * Wraps the Heyzap ads SDK for rewarded video and forwards its events to the Cocos2d-x JavaScript
 * layer as custom events. init falls back to the current context when setActivity was not called,
 * starts the SDK, requests an incentivized ad and installs status and reward listeners. Each
 * listener maps an SDK callback to one of the EVT_AD_VIDEO_* names and passes it to callback.
 * callback serializes optional arguments to JSON, embeds them URL-encoded in a script, and
 * evaluates that script on the GL thread once the activity is resumed. isAdPlayable and playAd
 * query and show the requested ad through the shared activity field.
 */
package com.obdaren.lib.Fyber;

import android.app.Activity;
import android.util.Log;

import com.obdaren.nativeutil.BaseEntryActivity;
import com.heyzap.internal.Logger;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class FyberAdActivity {

	/**
	 * These strings are the custom event names sent through cc.eventManager, so JavaScript
	 * listeners must use the same text.
	 */
	public static final String EVT_AD_VIDEO_START = "EVT_AD_VIDEO_START";
	public static final String EVT_AD_VIDEO_END = "EVT_AD_VIDEO_END";
	public static final String EVT_AD_VIDEO_FAIL = "EVT_AD_VIDEO_FAIL";
	public static final String EVT_AD_VIDEO_CLICK = "EVT_AD_VIDEO_CLICK";
	public static final String EVT_AD_VIDEO_VIEW = "EVT_AD_VIDEO_VIEW";
	public static final String EVT_AD_VIDEO_CLOSE = "EVT_AD_VIDEO_CLOSE";
	public static final String EVT_AD_VIDEO_PLAYABLE_CHANGED = "EVT_AD_VIDEO_PLAYABLE_CHANGED";
	public static final String EVT_AD_VIDEO_UN_REWARD = "EVT_AD_VIDEO_UN_REWARD";
	public static final String EVT_AD_VIDEO_UNAVAILABLE = "EVT_AD_VIDEO_UNAVAILABLE";

	private final static String TAG = FyberAdActivity.class.getSimpleName();

	/**
	 * Shared by init, showDebugView, isAdPlayable and playAd; it stays null until setActivity runs
	 * or init finds a context.
	 */
	private static Activity activity;

	public static void setActivity(Activity a) {
		Log.i(TAG, "setActivity");
		activity = a;
	}

	//Publisher ID for FYBER
	private static String FyberPublisherID = "YOUR_FYBER_PUBLISHER_ID";

	public static void init() {

		if (activity == null) {
			// The context must be a BaseEntryActivity for this cast; if it is still null, init
			// does nothing and no listeners are installed.
			activity = (BaseEntryActivity) BaseEntryActivity.getContext();
		}

		if (activity != null) {
			Logger.setDebugLogging(true);

			HeyzapAds.setGdprConsent(true, activity);
			//Fyber SDK initialized passing in the current activity and the publisher ID
			HeyzapAds.start(FyberPublisherID, activity);
			IncentivizedAd.fetch();
			IncentivizedAd.setOnStatusListener(new HeyzapAds.OnStatusListener() {

				@Override
				public void onShow(String tag) {
					Log.i(TAG, "onShow");
					Log.i(TAG, tag);
					callback(EVT_AD_VIDEO_START, null);
				}

				@Override
				public void onClick(String tag) {
					Log.i(TAG, "onClick");
					Log.i(TAG, tag);
					callback(EVT_AD_VIDEO_CLICK, null);
				}

				@Override
				public void onHide(String tag) {
					Log.i(TAG, "onHide");
					Log.i(TAG, tag);
					callback(EVT_AD_VIDEO_CLOSE, null);
				}

				@Override
				public void onFailedToShow(String tag) {
					Log.i(TAG, "onFailedToShow");
					Log.i(TAG, tag);
					callback(EVT_AD_VIDEO_FAIL, null);
				}

				@Override
				public void onAvailable(String tag) {
					Log.i(TAG, "onAvailable");
					Log.i(TAG, tag);
					// Availability is reported with no arguments, so the event carries no payload
					// about the new state.
					callback(EVT_AD_VIDEO_PLAYABLE_CHANGED, null);
				}

				@Override
				public void onFailedToFetch(String tag) {
					Log.i(TAG, "onFailedToFetch");
					Log.i(TAG, tag);
					callback(EVT_AD_VIDEO_UNAVAILABLE, null);
				}

				@Override
				public void onAudioStarted() {
					Log.i(TAG, "onAudioStarted");
				}

				@Override
				public void onAudioFinished() {
					Log.i(TAG, "onAudioFinished");
				}
			});

			IncentivizedAd.setOnIncentiveResultListener(new HeyzapAds.OnIncentiveResultListener() {

				@Override
				public void onComplete(String tag) {
					Log.i(TAG, "onComplete");
					Log.i(TAG, tag);
					callback(EVT_AD_VIDEO_END, null);
				}

				@Override
				public void onIncomplete(String reason) {
					Log.i(TAG, "onIncomplete");
					// Of all the listeners, only this one sends data, as {"reason": reason}.
					Map<String, Object> args = new HashMap<String, Object>();
					args.put("reason", reason);
					Log.i(TAG, reason);
					callback(EVT_AD_VIDEO_UN_REWARD, args);
				}
			});


		}
	}
	
	//OPENS THE SDK TEST ACTIVITY
	public static void showDebugView() {
		Log.i(TAG, "showDebugView");
		HeyzapAds.start(FyberPublisherID, activity);
		HeyzapAds.startTestActivity(activity);

	}
	
	//TELLS WHETHER A REWARDED AD IS READY TO BE SHOWN
	public static boolean isAdPlayable () {
		// Before any activity is known, this returns false without asking the SDK.
		if(activity != null) {
			return IncentivizedAd.isAvailable();
		}
		return false;
	}
	
	public static void playAd(String s) {
		// When no ad is available, nothing is shown and no event is sent.
		if(IncentivizedAd.isAvailable()) {
			IncentivizedAd.display(activity);
		}

	}
	
	//DISPATCHES THE EVENT TO JS ON THE GL THREAD
	public static void callback(String callMethod, Map<String, Object> args) {

		// The context is read before the script is built; if it is null, the script is built but
		// never run.
		BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();


		JSONObject jObj = new JSONObject();
		// Null or empty args produce "{}"; putOpt skips null values, so a null reason leaves the
		// object empty.
		if(args != null && !args.isEmpty()){
			for(Map.Entry<String, Object> entry: args.entrySet()) {
				try {
					jObj.putOpt(entry.getKey(), entry.getValue());
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage(), e);
				}
			}
		}
		StringBuilder builder = new StringBuilder();
		try {
			// callMethod goes between double quotes without escaping, so event names must not
			// contain quotes or backslashes; the EVT_* constants contain neither.
			builder.append("cc.eventManager.dispatchCustomEvent(\"").append(callMethod).append("\", ");
			// The JSON is URL-encoded and decoded in JS, so quotes and backslashes cannot end the
			// string literal early. For example {"a":1} is sent as %7B%22a%22%3A1%7D. A space goes
			// as %20, since decodeURIComponent leaves "+" as it is.
			builder.append("JSON.parse(decodeURIComponent(\"").append(URLEncoder.encode(jObj.toString(), "utf-8").replace("+", "%20")).append("\")));");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported on Java platforms, but if this branch ran, the builder
			// would hold only the unfinished prefix and that would be evaluated.
			Log.e(TAG, e.getMessage(), e);
		}

		final String script = builder.toString();

		if(act != null) {
			// The dispatch waits until the activity is resumed and then moves to the GL thread,
			// where the JavaScript engine runs.
			act.runOnResumed(new Runnable() {

				@Override
				public void run() {
					act.runOnGLThread(new Runnable() {

						@Override
						public void run() {
							try{
								// Any exception from evaluation is caught and logged, so a failing
								// script does not escape the GL runnable.
								Cocos2dxJavascriptJavaBridge.evalString(script);
							} catch(Exception e){
								Log.e(TAG, "Cocos2dxJavascriptJavaBridge evalString fail", e);
							}
						}
					});
				}
			});
		}
	}	

}
