package com.norbelor.internal.pay;

import android.content.Context;

import com.aly.analysis.core.AnalysisManager;
import com.calsario.channel.ChannelS;
import com.calsario.channel.ChannelSQL;
import com.calsario.channel.HttpSender;
import com.calsario.channel.Util;
import com.norbelor.pay.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * Payment reports: as a "PAY" analysis event through the channel SDK (its value the order id,
 * product id, price and game id), or sent with the device info to the stats server on a
 * background thread (the analysis SDK's).
 */
public class PayService {

    private static PayService sInstance;

    public static synchronized PayService getInstance() {
        if (sInstance == null) {
            sInstance = new PayService();
        }
        return sInstance;
    }

    public void logPaymentWithServer(final Context context, final String gameId, final String orderId,
            final String productId, final String price) {
        AnalysisManager.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                HttpSender.sendPayment(context, gameId, orderId, productId, price, new Device(context).toJson());
            }
        });
    }

    public boolean logPayment(Context context, String orderId, String productId, String price) {
        return logPayment(context, null, orderId, productId, price);
    }

    public boolean logPayment(Context context, String gameId, String orderId, String productId,
            String price) {
        Map<String, String> payment = new HashMap<String, String>();
        payment.put("orderId", orderId);
        payment.put("productId", productId);
        payment.put("price", price);
        if (gameId != null) {
            payment.put("gameId", gameId);
        }
        ChannelS.getInstance().onEvent(context, "PAY", payment);
        // the channel SDK records it only while the stats server's key config has PAY open
        return Util.getOpen(Util.parserToHashMap(ChannelSQL.getFileData(context, "sql_keys")).get("PAY"));
    }
}
