package com.norbelor.pay;

import android.content.Context;

import com.aly.analysis.core.AnalysisManager;
import com.aly.analysis.sdk.api.LogConfig;
import com.aly.analysis.util.Logger;
import com.norbelor.internal.pay.PayService;

/**
 * Payment reporting facade. The context-free overloads take their context from AnalysisManager, so
 * the analysis SDK must be initialized before they are called.
 */
public class HolaPay {

  /*
   * Send payment info to the server
   *
   * @param context
   * @param gameId Game ID
   * @param orderId Order ID
   * @param productId ProductId
   * @param price Price
   * @return false if the context is null, true otherwise
   */
  @Deprecated
  public static boolean logPaymentWithServer(Context context, String gameId, String orderId,
      String productId, String price) {
    // A null context is reported as a false result rather than thrown, unlike in the context-free
    // overloads.
    if (context == null) {
      if (LogConfig.debugEnabled) {
        Logger.log("logPaymentWithServer can't run normally, because the context is null.");
      }
      return false;
    }
    PayService.getInstance().logPaymentWithServer(context, gameId, orderId, productId, price);
    // True only means the request was handed to PayService, not that the server accepted it.
    return true;
  }

  /*
   * Send payment info to the server, using the context of the initialized analysis sdk
   */
  public static boolean logPaymentWithServer(String gameId, String orderId, String productId,
      String price) {
    Context context = AnalysisManager.getInstance().getContext();
    // A null context here means init has not run yet. That is signalled with an exception instead
    // of a false result.
    if (context == null) {
      throw new IllegalArgumentException(
          "The analysis sdk is not inited, the context can't be null.");
    }
    PayService.getInstance().logPaymentWithServer(context, gameId, orderId, productId, price);
    return true;
  }

  /*
   * Log a payment
   *
   * @param context
   * @param gameId Game's ID
   * @param orderId Order ID
   * @param productId Product ID
   * @param price Price
   * @return false if the context is null, otherwise the result of the payment log
   */
  @Deprecated
  public static boolean logPayment(Context context, String gameId, String orderId, String productId,
      String price) {
    if (context == null) {
      if (LogConfig.debugEnabled) {
        Logger.log("logPayment can't run normally, because the context is null.");
      }
      return false;
    }

    if (LogConfig.infoEnabled) {
      Logger.log("Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
    }
    // gameId is still passed through on this path. The result is whatever PayService.logPayment
    // returns.
    return PayService.getInstance().logPayment(context, gameId, orderId, productId, price);
  }

  /*
   * Log a payment
   *
   * @param context
   * @param orderId Order ID
   * @param productId Product ID
   * @param price Price
   * @return false if the context is null, otherwise the result of the payment log
   */
  @Deprecated
  public static boolean logPayment(Context context, String orderId, String productId, String price) {
    if (context == null) {
      if (LogConfig.debugEnabled) {
        Logger.log("logPayment can't run normally, because the context is null.");
      }
      return false;
    }

    if (LogConfig.infoEnabled) {
      Logger.log("Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
    }
    return PayService.getInstance().logPayment(context, orderId, productId, price);
  }

  /*
   * Log a payment, using the context of the initialized analysis sdk
   *
   * @param orderId Order ID
   * @param productId Product ID
   * @param price Price
   * @return the result of the payment log
   */
  public static boolean logPayment(String orderId, String productId, String price) {
    // This overload has no false-for-null path. It either throws or returns the PayService result.
    Context context = AnalysisManager.getInstance().getContext();
    if (context == null) {
      throw new IllegalArgumentException(
          "The analysis sdk is not inited, the context can't be null.");
    }

    if (LogConfig.infoEnabled) {
      Logger.log("Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
    }
    return PayService.getInstance().logPayment(context, orderId, productId, price);
  }
}
