package com.norbelor.account;

import android.content.Context;

import com.aly.analysis.sdk.api.LogConfig;
import com.aly.analysis.util.Logger;
import com.norbelor.internal.account.LoginService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points that report logins to the shared LoginService. Every call goes through
 * LoginService.getInstance().
 */
public class HolaLogin {

  /*
   * Use guestLogin(String playerId) interface instead.
   */
  @Deprecated
  public static void guestLogin(Context context, String playerId) {
    // The context is not passed on. This overload only forwards to the context-free version.
    guestLogin(playerId);
  }

  /**
   * Report a guest login
   *
   * @param playerId Player's ID
   */
  public static void guestLogin(String playerId) {
    // The player ID is written to the log only when debug logging is enabled.
    if (LogConfig.debugEnabled) {
      Logger.log("===> guestLogin playerId:" + playerId);
    }
    LoginService.getInstance().guestLogin(playerId);
  }

  /*
   * Use facebookLogin(String playerId, String openId, String openToken) interface instead.
   */
  @Deprecated
  public static void facebookLogin(Context context, String playerId, String openId,
      String openToken) {
    facebookLogin(playerId, openId, openToken);
  }

  /**
   * Report a Facebook login
   *
   * @param playerId User's ID
   * @param openId Facebook Open ID
   * @param openToken Facebook Open Token
   */
  public static void facebookLogin(String playerId, String openId, String openToken) {
    if (LogConfig.debugEnabled) {
      // the token itself is kept out of the log
      Logger.log("===> facebookLogin playerId:" + playerId + ", openId:" + openId + ", openToken:"
          + "***");
    }
    LoginService.getInstance().facebookLogin(playerId, openId, openToken);
  }

  /*
   * Use twitterLogin(String playerId, long twitterId, String twitterUserName, String
   * twitterAuthToken) interface instead.
   */
  @Deprecated
  public static void twitterLogin(Context context, String playerId, long twitterId,
      String twitterUserName, String twitterAuthToken) {
    twitterLogin(playerId, twitterId, twitterUserName, twitterAuthToken);
  }

  /**
   * Report a Twitter login
   *
   * @param playerId User's ID
   * @param twitterId Twitter feed Id
   * @param twitterUserName Twitter Username
   * @param twitterAuthToken Twitter authentication Token
   */
  public static void twitterLogin(String playerId, long twitterId, String twitterUserName,
      String twitterAuthToken) {
    if (LogConfig.debugEnabled) {
      // the token itself is kept out of the log
      Logger.log("===> twitterLogin playerId:" + playerId + ", twitterId:" + twitterId
          + ", twitterUserName:" + twitterUserName + ", twitterAuthToken:" + "***");
    }
    // The Twitter fields travel to LoginService as one JSON string rather than as separate
    // arguments.
    JSONObject loginInfo = new JSONObject();
    // put throws only for a null key or a non-finite double. Here the keys are literals and the
    // values are a long and strings, so the catch is not expected to run. A null string value
    // removes its key.
    try {
      loginInfo.put("twitterId", twitterId);
      loginInfo.put("twitterUserName", twitterUserName);
      loginInfo.put("twitterAuthToken", twitterAuthToken);
    } catch (JSONException e) {}
    // This gives a string such as {"twitterId":42,"twitterUserName":"a","twitterAuthToken":"t"}.
    // Key order is not guaranteed.
    LoginService.getInstance().twitterLogin(playerId, loginInfo.toString());
  }

  /*
   * Use portalLogin(String playerId, String portalId) interface instead.
   */
  @Deprecated
  public static void portalLogin(Context context, String playerId, String portalId) {
    portalLogin(playerId, portalId);
  }

  /**
   * Report a portal login
   *
   * @param playerId User's ID
   * @param portalId User's portal ID
   */
  public static void portalLogin(String playerId, String portalId) {
    if (LogConfig.debugEnabled) {
      Logger.log("===> portalLogin playerId:" + playerId + " portalId:" + portalId);
    }
    LoginService.getInstance().portalLogin(playerId, portalId);
  }
}
