/*
 * Records whether the installed package is a promotion build and sends a single install report
 * through a shared ReferrerGetterTask. loadPromotionConfig parses the "pinfo" object from
 * hola.conf and passes its isPromotion flag to updatePromotionState, which stores the flag and
 * calls sendInstall when it is true. sendInstall creates or reuses the task, starts it when the
 * network is up, and registers a network listener. Once a 200 result sets is_send_install to "1",
 * both sendInstall and loadPromotionConfig return without doing anything.
 */
package com.calsario.install;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.aly.analysis.core.AnalysisManager;
import com.aly.analysis.network.monitor.NetworkStateListener;
import com.aly.analysis.network.monitor.NetworkStateMonitor;
import com.aly.analysis.request.RequestCallback;
import com.aly.analysis.sdk.api.LogConfig;
import com.aly.analysis.util.Logger;
import com.aly.analysis.util.store.PropertyStore;
import com.norbelor.sdk.HolaAnalysis;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.json.JSONObject;

public class PromotionTracker {
	
	/**
	 * Only a copy of the last value read or written, because isApkPromotion rereads PropertyStore
	 * on every call.
	 */
	private static boolean isPromotion;
	private static String promotionId;
	private static String promotionChannel;
	private static String advertisingId;
	
	private static void setPromotionId(String promotionId){
		PromotionTracker.promotionId = promotionId;
		PropertyStore.putString("promotion_id", promotionId);
	}
	
	public static String getPromotionId(){
		// A null or empty cached value sends every call back to the store, so an empty stored id
		// is read again each time.
		if(!TextUtils.isEmpty(promotionId))
			return promotionId;
		
		promotionId = PropertyStore.getString("promotion_id");
		return promotionId;
	}
	
	public static String getPromotionChannel(){
		if(!TextUtils.isEmpty(promotionChannel))
			return promotionChannel;
		
		promotionChannel = PropertyStore.getString("promotion_channel");
		return promotionChannel;
	}
	
	private static void setPromotionChannel(String promotionChannel){
		PromotionTracker.promotionChannel = promotionChannel;
		PropertyStore.putString("promotion_channel", promotionChannel);
	}
	
	/**
	 * Returns "unknow" when pid_c is missing or decoding throws; a stored "a%2Cb" decodes to
	 * "a,b".
	 */
	private static String getPidChannel(){
		String pidChannel = "unknow";
		
		try{
			String pid_c = PropertyStore.getString("pid_c");
			if(!TextUtils.isEmpty(pid_c)){
				pidChannel = URLDecoder.decode(pid_c);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return pidChannel;
	}
	
	/**
	 * Both channel checks accept "(not set)" and "(not+set)", so such a channel counts as both
	 * Google Play and organic; channel must not be null.
	 */
	static boolean isGooglePlayChannel(String channel) {
		return channel.equals("google-play")
				|| channel.equals("(not set)")
				|| channel.equals("(not+set)");
	}

	static boolean isOrganicChannel(String channel) {
		return channel.equals("organic")
				|| channel.equals("(not set)")
				|| channel.equals("(not+set)");
	}
	
	public static boolean isApkPromotion() {
		String isPromotionString = PropertyStore.getString("is_promotion_package");
		
		// A missing or empty value means not a promotion, and so does any value other than "1".
		if (isPromotionString == null || isPromotionString.isEmpty()) {
			isPromotion = false;
		} else {
			isPromotion = isPromotionString.equals("1");
		}
		return isPromotion;
	}

	private static void updatePromotionState(boolean isPromotion) {
		// The check reads the old stored flag, so D1 is logged only when the package was a
		// promotion and the new config says it is not. For example, pid_c "x,fb,y" and id "p7"
		// give "p7_fb", while "unknow" gives "p7_".
		if (isApkPromotion() && !isPromotion) {
			String pidChannel = getPidChannel();
			String[] strings = pidChannel.split(",");
			String channel = "";
			if (strings.length >= 2)
				channel = strings[1];
			// The promotion key is stored only after this method returns, so this is still the
			// previous id.
			String promotionId = getPromotionId();
			HolaAnalysis.log("D1", promotionId + "_" + channel);
		}

		// Written after the D1 check, so that check still sees the old stored state.
		PromotionTracker.isPromotion = isPromotion;
		PropertyStore.putString("is_promotion_package",
				isPromotion ? "1" : "0");
		
		if(PromotionTracker.isPromotion){
			sendInstall();
		}
	}
	
	public static void setOptOutState(int optOutState) {
		PropertyStore.putInt("optoutenabled", optOutState);
	}
	
	public static int getOptOutState(Context context) {
		return PropertyStore.getInt("optoutenabled");
	}
	
	public static String getAdvertisingId(){
		if(!TextUtils.isEmpty(advertisingId)){
			return advertisingId;
		}
		advertisingId = PropertyStore.getString("advertising_id");
		return advertisingId;
	}

	private static ReferrerGetterTask referrerTask;
	
	// restarts a stopped referrer task once the network is back
	private static NetworkStateListener networkListener = new NetworkStateListener() {
		@Override
		public void onNetworkStateChanged(boolean networkAvailable, boolean isFirstAvailable) {
			// The listener only restarts a task that exists. After a non-200 result the task is
			// kept, so it starts again here.
			// read once: the task's callback may clear the field on another thread
			ReferrerGetterTask task = referrerTask;
			// The task is only restarted when an app key is configured.
			if (networkAvailable && task!=null && !task.isRunning() && !TextUtils.isEmpty(AnalysisManager.getInstance().getConfig().appKey)) {
				if (LogConfig.infoEnabled) {
					Logger.log("===> Reffer GetterTask will restart after network ok.");
				}
				task.start();
			}
		}
	};
	
	public static void sendInstall() {
		// This is "1" only after a 200 result in the callback below.
		boolean isSend = "1".equals(PropertyStore.getString("is_send_install"));
		if(LogConfig.debugEnabled){ Logger.log("====> will sendInstall,isSend: " + isSend);}
		
		if (!isSend && !TextUtils.isEmpty(AnalysisManager.getInstance().getConfig().appKey)) {
			// read once: the task's callback may clear the field on another thread
			ReferrerGetterTask task = referrerTask;
			// A running task is left alone and keeps its existing callback.
			if (task == null || !task.isRunning()) {
				if (task == null) {
					// Creation is checked again under the class lock, so concurrent callers end up
					// sharing one task.
					synchronized (PromotionTracker.class) {
						if (referrerTask == null) {
							referrerTask = new ReferrerGetterTask();
						}
						task = referrerTask;
					}
				}
				// The callback is replaced on each call, so only the latest one receives the
				// result.
				task.setCallback(new RequestCallback() {
					@Override
					public void onResult(String result, int responseCode) {
						try {
							if (LogConfig.debugEnabled) {
								Logger.log("===> Reffer GetterTask result: " + result);
							}
							synchronized (PromotionTracker.class) {
								// The task is cleared once the install is sent; a failed one is
								// kept for the network listener to restart.
								if (responseCode == 200) {
									referrerTask = null;
								}
							}
							// Non-200 results leave the flags unset and the listener registered,
							// so a later network change starts the task again.
							if (responseCode == 200) {
								PropertyStore.putString("is_new_user", "0");
								PropertyStore.putString("receive_reffer", "0");
								PropertyStore.putString("is_send_install", "1");

								NetworkStateMonitor.getInstance().removeListener(networkListener);
							}
						} catch (Throwable tx) {
							tx.printStackTrace();
						}
					}
				});

				// Without network the task is not started here and waits for the listener.
				if (AnalysisManager.getInstance().isNetworkAvailable()) {
					task.start();
				}
				NetworkStateMonitor.getInstance().addListener(networkListener);
			}
		}
	}
	
	@SuppressWarnings("resource")
	public static void loadPromotionConfig() {
		if (AnalysisManager.getInstance().getContext() == null) {
			return;
		}

		// Once the install has been sent, hola.conf is not read again and the stored promotion
		// state stays fixed.
		if ("1".equals(PropertyStore.getString("is_send_install"))) {
			return;
		}

		String strConfig = readConfigFile("hola.conf", AnalysisManager.getInstance().getContext()
				.getResources());
		if (TextUtils.isEmpty(strConfig)) {
			return;
		}

		try {
			JSONObject config = new JSONObject(strConfig);
			String pinfo = config.optString("pinfo");
			if (!TextUtils.isEmpty(pinfo)) {
				JSONObject jsonObject = new JSONObject(pinfo);
				// optBoolean returns false when the key is missing, which clears a stored
				// promotion flag.
				boolean isPromotion = jsonObject.optBoolean("isPromotion");
				// When the flag is true, sendInstall can run before the new key and channel below
				// are stored.
				updatePromotionState(isPromotion);
				String promotionKey = jsonObject.optString("promotionKey");
				if (!TextUtils.isEmpty(promotionKey)) {
					PromotionTracker.setPromotionId(promotionKey);
				}
				String promotionSubC = jsonObject.optString("promotionSubC");
				if (!TextUtils.isEmpty(promotionSubC)) {
					PromotionTracker.setPromotionChannel(promotionSubC);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// absolute paths are read from the file system, anything else from the assets
	private static String readConfigFile(String fileName, Resources res) {
		InputStream in = null;
		try {
			boolean external = fileName.startsWith("/")
					|| fileName.startsWith("\\")
					|| fileName.startsWith(Environment
							.getExternalStorageDirectory().getAbsolutePath());
			if (external) {
				in = new FileInputStream(new File(fileName));
			} else {
				in = res.getAssets().open(fileName);
			}
			return readStreamAsString(in);
		} catch (Exception e) {
			Log.i("===>", "Configuration file does not exist.");
			return null;
		}
	}
	
	private static String readStreamAsString(InputStream is) {
		String ret = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			int b;
			// The stream is read one byte at a time and closed in the finally block whether
			// reading succeeds or fails; a failed read returns null.
			while ((b = is.read()) != -1) {
				baos.write(b);
			}
			byte[] data = baos.toByteArray();
			ret = new String(data, "UTF-8");

			// Converts CRLF line endings to LF, so files saved on Windows parse the same way.
			ret = ret.replaceAll("\\r\\n", "\n");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
}
