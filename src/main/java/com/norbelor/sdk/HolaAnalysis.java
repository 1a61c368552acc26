package com.norbelor.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.aly.analysis.sdk.api.ALYAnalysisApi;
import com.aly.analysis.sdk.api.GetUerIdListener;
import com.aly.analysis.sdk.api.InitCallback;
import com.calsario.install.PromotionTracker;

import java.util.List;
import java.util.Map;

/**
 * Static facade over ALYAnalysisApi. Overloads that take a Context only forward to the same API
 * call, and the context is never passed on.
 */
public class HolaAnalysis {

  ///////////////////////////////////// analysis interfaces
  ///////////////////////////////////// /////////////////////////////////////////////////////

  /**
   * Initialize the analysis data collector with appId and appKey from activity
   */
  public static void init(Context context, String appId, String appKey) {
    // The callback ties install reporting into SDK initialization through PromotionTracker.
    ALYAnalysisApi.initSdk(context, appId, appKey, new InitCallback() {
      @Override
      public void doBackgroundOnInting(final String appId, final String appKey) {
        // This must run first, because it may rewrite the stored promotion flag that
        // isApkPromotion reads just below.
        PromotionTracker.loadPromotionConfig();
        // An install report is attempted when the package is flagged as a promotion or appId is
        // exactly "1". It is attempted only with a non-empty appKey.
        if (PromotionTracker.isApkPromotion() || (!TextUtils.isEmpty(appId) && appId.equals("1"))) {
          if (!TextUtils.isEmpty(appKey)) {
            // sendInstall does nothing once an install has been recorded. loadPromotionConfig may
            // already have called it, and a task that is still running is not started twice.
            PromotionTracker.sendInstall();
          }
        }
      }

      @Override
      public boolean isApkPromotion() {
        return PromotionTracker.isApkPromotion();
      }

      @Override
      public void doSomethingAfterInit() {
        // fetch referrer data
        PromotionTracker.sendInstall();
      }
    });
  }

  /* Log records with item name */
  public static void log(String item) {
    ALYAnalysisApi.logEvent(item);
  }

  /* Upload records with item name and value */
  public static void log(String item, String value) {
    ALYAnalysisApi.logEvent(item, value);
  }

  /* Upload records with an item name and dictionary value */
  public static void log(String item, Map<String, String> map) {
    ALYAnalysisApi.logEvent(item, map);
  }

  /**
   * Upload records with an item name and dictionary value array
   *
   * @param item Item name
   * @param map Dictionary value array
   */
  public static void log(String item, List<Map<String, String>> map) {
    ALYAnalysisApi.logEvent(item, map);
  }

  /**
   * Upload records with an item name
   *
   * @param context
   * @param item Item name
   */
  @Deprecated
  public static void log(Context context, String item) {
    ALYAnalysisApi.logEvent(item);
  }

  /**
   * Upload records with an item name and value
   *
   * @param context
   * @param item Item name
   * @param value Item value
   */
  @Deprecated
  public static void log(Context context, String item, String value) {
    ALYAnalysisApi.logEvent(item, value);
  }

  /**
   * Upload records with an item name and dictionary value
   *
   * @param context
   * @param item Item name
   * @param map Dictionary value
   */
  @Deprecated
  public static void log(Context context, String item, Map<String, String> map) {
    ALYAnalysisApi.logEvent(item, map);
  }

  /**
   * Upload records with an item name and dictionary value array
   *
   * @param context
   * @param item Item name
   * @param map Dictionary value array
   */
  @Deprecated
  public static void log(Context context, String item, List<Map<String, String>> map) {
    ALYAnalysisApi.logEvent(item, map);
  }

  @Deprecated
  public static String getUserId(Context context) {
    return getUserId();
  }

  /**
   * Acquire UserId
   *
   * @return UserId
   */
  public static String getUserId() {
    return ALYAnalysisApi.getUserId();
  }

  public static String getProductId(Context context) {
    return ALYAnalysisApi.getProductId();
  }

  public static String getOpenId() {
    return ALYAnalysisApi.getOpenId();
  }

  public static String getProductId() {
    return ALYAnalysisApi.getProductId();
  }

  /* Register a listener for the userId */
  public static void registGetUserIdListener(GetUerIdListener listener) {
    ALYAnalysisApi.registGetUserIdListener(listener);
  }

  public static void unregistGetUserIdListener(GetUerIdListener listener) {
    ALYAnalysisApi.unregistGetUserIdListener(listener);
  }

  ///////////////////////////////////// analysis interfaces
  ///////////////////////////////////// /////////////////////////////////////////////////////

  ///////////////////////////////////// active interfaces
  ///////////////////////////////////// ///////////////////////////////////////////////////////

  public static void count(Context context, String action) {
    ALYAnalysisApi.count(action);
  }

  /* Count an action */
  public static void count(String action) {
    // This makes the same call as count(Context, String).
    ALYAnalysisApi.count(action);
  }

  ///////////////////////////////////// active interfaces
  ///////////////////////////////////// ///////////////////////////////////////////////////////

  ///////////////////////////////////// extra interfaces
  ///////////////////////////////////// //////////////////////////////////////////////////////

  @Deprecated
  public static void setExtra(Context context, Map<String, String> extra) {
    ALYAnalysisApi.setExtra(extra);
  }

  /* Set extra data */
  public static void setExtra(Map<String, String> extra) {
    ALYAnalysisApi.setExtra(extra);
  }

  public static Map<String, String> getExtraMap() {
    return ALYAnalysisApi.getExtraMap();
  }

  /* Clear extra data */
  public static void clearExtra() {
    ALYAnalysisApi.clearExtra();
  }
}
