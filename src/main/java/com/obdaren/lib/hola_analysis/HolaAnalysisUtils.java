/*
 * Forwards game analytics events, guest and Facebook logins and purchase records to the
 * HolaAnalysis, HolaLogin and HolaPay SDKs, and registers itself as the lifecycle observer of the
 * entry activity. The observer is added through init, or through setAct followed by
 * startHolaAnalysis. Its onCreate reads the product id and channel, starts a background
 * HandlerThread, initializes the SDK and logs P01. The login and payment calls are posted to that
 * thread's handler, so they need onCreate to have run first. Time between onResume and onStop is
 * added up and sent with P02 in onDestroy.
 */
package com.obdaren.lib.hola_analysis;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.obdaren.nativeutil.BaseEntryActivity;
import com.obdaren.nativeutil.ILifecycleObserver;
import com.obdaren.nativeutil.LifecycleObserverAdapter;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.norbelor.account.HolaLogin;
import com.norbelor.pay.HolaPay;
import com.norbelor.sdk.HolaAnalysis;

import java.util.HashMap;
import java.util.Map;

public class HolaAnalysisUtils extends LifecycleObserverAdapter implements ILifecycleObserver {
	private static final String TAG = "HolaAnalysisUtils";
    /**
     * Single shared instance; the static log methods and the registered observer all use its
     * fields.
     */
    private static HolaAnalysisUtils _instance;

    private static BaseEntryActivity _activity;
    private String _uid;
    /**
     * Background thread whose handler runs the login and payment SDK calls in the order they were
     * posted.
     */
    private HandlerThread _handlerThread;
    private Handler _handler;
    private long startTime = 0;
    private long gameTime = 0 ;

    private HolaAnalysisUtils() {
    }
    
    private String _gameKey;

    /**
     * Creates the instance lazily; the second null check inside the lock stops two threads that
     * both passed the first check from each creating one.
     */
    private static HolaAnalysisUtils getInstance() {
    	if (_instance == null) {
    		synchronized (HolaAnalysisUtils.class) {
    			if (_instance == null) {
    				_instance = new HolaAnalysisUtils();
    			}
    		}
    	}
    	return _instance;
    }
    
    /**
     * Only startHolaAnalysis reads this activity.
     */
    public static void setAct(BaseEntryActivity activity) {
    	_activity = activity;
    }
    
    public static void startHolaAnalysis() {
        if (_activity != null) {
            _activity.addObserver(HolaAnalysisUtils.getInstance());
        }
    }
    
    public static void init(BaseEntryActivity activity) {
        if (activity != null) {
        	activity.addObserver(HolaAnalysisUtils.getInstance());
        }
    }
    
    public static void log(String event) {
		Log.d(TAG, "log => " + event);
    	try {
        	HolaAnalysis.log(BaseEntryActivity.getContext(), event);
    	} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
    }

	//add-param
    public static void logWithParam(String event, String param) {
		Log.d(TAG, "logWithParam => " + event + "->" + param);
    	try {
    		HolaAnalysis.log(BaseEntryActivity.getContext(), event, param);
    	} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

    //add-params
	public static void logWithParams(String event, String params) {
		Log.d(TAG, "logWithParams => " + event + "->" + params);
		Map<String, String> param = new HashMap<String, String>();
		if (params != null && params.trim().length() > 0) {
			String []array = params.split("&");
			for (int i = 0; i < array.length; i++) {
				String [] val = array[i].split("=");   //开始分割，分割开各项元素;
				if (val.length == 2) {
					String key = val[0];
					String value = val[1];
					Log.i(TAG, "    " + key + " -> " + value);
					param.put(key, value);
				}
			}
		}
		try {
			HolaAnalysis.log(BaseEntryActivity.getContext(), event, param);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	//add-count
	public static void logCount(String event) {
		Log.d(TAG, "logCount => " + event	);
		try {
			HolaAnalysis.count(BaseEntryActivity.getContext(), event);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	//add-uid-login
	public static void logGuestLogin(String uid) {
		Log.d(TAG, "log guestLogin");
		// Stored on the instance so the payment task later sends this uid.
		getInstance()._uid = uid;
		getInstance()._handler.post(new Runnable() {
			
			@Override
			public void run() {
				Log.d(TAG, "do log guestLogin");
				HolaLogin.guestLogin(BaseEntryActivity.getContext(), getInstance()._uid);
			}
		});
	}
	
	public static void logFacebookLogin(String uid) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			final String openId = accessToken.getUserId();
			final String openToken = accessToken.getToken();
			Log.d(TAG, "logFacebookLogin(" + uid + ", " + openId + ")");
			getInstance()._uid = uid;
			getInstance()._handler.post(new Runnable() {
				
				@Override
				public void run() {
					Log.d(TAG, "do logFacebookLogin(" + openId + ")");
					HolaLogin.facebookLogin(BaseEntryActivity.getContext(), getInstance()._uid, openId, openToken);
				}
			});
		} else {
			Log.d(TAG, "log facebookLogin error: access_token is null");
		}
	}
	
	/**
	 * The posted task reads _uid when it runs, which is the uid from the latest login call.
	 */
	public static void logPayment(String uid, final String iabPurchaseOriginalJson, final String iabPurchaseSignature) {
		Log.d(TAG, "logPayment(" + uid + ", " + iabPurchaseOriginalJson + ")");
		getInstance()._handler.post(new Runnable() {
			
			@Override
			public void run() {
				Log.d(TAG, "do logPayment(" + getInstance()._uid + ", " + iabPurchaseOriginalJson + ")");
				HolaPay.logPayment(BaseEntryActivity.getContext(), getInstance()._uid, iabPurchaseOriginalJson, iabPurchaseSignature);
			}
		});
	}

	@Override
	public void onCreate(final Activity act, Bundle bundle) {

		final String productId;
		String channelName;

		_gameKey = act.getString(R.string.hola_analysis_game_key);
		productId = act.getString(R.string.hola_analysis_product_id);
        // Channel lookup order is ALADIN_CHANNEL_ID, then UMENG_CHANNEL, else "PlayStore"; any
        // exception while reading, including missing metadata, also yields "PlayStore".
        try {
        	ApplicationInfo appInfo = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA);
        	String channel = appInfo.metaData.getString("ALADIN_CHANNEL_ID");
        	if (channel != null) {
        		channelName = channel.trim();
        	} else {
        		channel = appInfo.metaData.getString("UMENG_CHANNEL");
        		if (channel != null) {
        			channelName = channel.trim();
        		} else {
        			channelName = "PlayStore";
        		}
        	}
        } catch (Exception e) {
        	Log.e(TAG, e.getMessage(), e);
        	channelName = "PlayStore";
        }
        // This subclass installs a process-wide default uncaught-exception handler when the thread
        // starts. That handler logs the error and then passes it to the previous default handler,
        // if there was one.
        _handlerThread = new HandlerThread(getClass().getName() + ".olaAnylysisThread"){
	    	
	    	@Override
	    	public void run() {
	    		final UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
	    		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
	    			
	    			@Override
	    			public void uncaughtException(Thread thread, Throwable ex) {
	    				Log.e(TAG, "thread(" + thread.getId() + ")[" + thread.getName() + "] uncaught error:" + ex.getMessage(), ex);
	    				if (handler != null) {
	    					handler.uncaughtException(thread, ex);
	    				}
	    			}
	    		});
	    		super.run();
	    	}
	    };
	    _handlerThread.start();
	    // getLooper waits until the started thread has created its looper, so the handler is ready
	    // to take posts.
	    _handler = new Handler(_handlerThread.getLooper());

		Log.d(TAG, "init(" + productId + ", " + channelName + ")");

		try {
			HolaAnalysis.init(act, productId, channelName);
			HolaAnalysis.getOpenId();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		// Runs outside the try block, so it is reached even when SDK init failed.
		AppsFlyerLib.getInstance().setCustomerUserId(HolaAnalysis.getOpenId());

		// Resets the accumulated time for each creation, as the instance outlives a single
		// activity.
		gameTime = 0;
		log("P01");
	}

	@Override
	public void onDestroy(Activity activity) {
		// quitSafely still runs the login or payment tasks posted before this.
		_handlerThread.quitSafely();
		// Sends the total foreground time in milliseconds as the P02 parameter.
		logWithParam("P02", String.valueOf(this.gameTime));
	}

	@Override
	public void onResume(Activity activity) {
		this.startTime = System.currentTimeMillis();
	}

	@Override
	public void onStop(Activity activity) {
		// Adds the elapsed foreground span, e.g. resumed at 1000 ms and stopped at 6000 ms adds
		// 5000; it relies on onResume having set startTime first.
		this.gameTime = this.gameTime + System.currentTimeMillis() - this.startTime;
	}

}
