/*
 * Sends each report to the stats server as a synchronous form-encoded POST, so callers must not be
 * on the main thread. Each public method lists alternating name/value strings, taken from
 * ChannelS, stored ChannelSQL data, Util.getADWId or its own arguments, and post turns them into
 * the body. Only sendAppsflyer(Context, int[]) exposes the HTTP status, through a one-element
 * array that post fills in.
 */
package com.calsario.channel;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The requests to the stats server: plain form POSTs, each handing back the reply body, or null
 * when the request fails. The server address comes from the system property channel.stats.url,
 * by default the host of Constants.URL_ACTIVATE.
 */
public class HttpSender {

    private static final String TAG = "HttpSender";

    /**
     * Only the scheme and host of Constants.URL_ACTIVATE are kept, so any port or path in it is
     * dropped. A property value is used as is and must not end in a slash, because each path
     * already starts with one.
     */
    private static String getServer() {
        Uri uri = Uri.parse(Constants.URL_ACTIVATE);
        return System.getProperty("channel.stats.url", uri.getScheme() + "://" + uri.getHost());
    }

    /**
     * 获取用户标识: {"success":true,"userId":..,"statusCode":200 for a new user}
     */
    public static String getUserId(Context context) {
        ChannelS channel = ChannelS.getInstance();
        // versionCode goes as decimal text and deviceId as the ANDROID_ID.
        return post("/users/activate", null,
                "productId", channel.getProductId(context),
                "channelId", channel.getChannelId(context),
                "versionCode", String.valueOf(channel.getVersionCode(context)),
                "deviceId", Util.getADWId(context));
    }

    /**
     * 获取事件配置: {"config_ver":..,"keys":{event id: {"open","net","time"}}}
     */
    public static String getConfig(Context context, String productId, String channelId) {
        return post("/config", null,
                "productId", productId,
                "channelId", channelId,
                "versionCode", String.valueOf(ChannelS.getInstance().getVersionCode(context)));
    }

    /**
     * 上传数据: {"date": server ms, "content": "ok"}
     */
    public static String sendData(Context context, String data) {
        ChannelS channel = ChannelS.getInstance();
        // Stored values that were never set may come back null; post sends those as empty values.
        return post("/data", null,
                "productId", channel.getProductId(context),
                "channelId", channel.getChannelId(context),
                "userId", ChannelSQL.getFileData(context, Constants.SQL_KEY_USER_ID),
                "versionCode", String.valueOf(channel.getVersionCode(context)),
                "deviceId", Util.getADWId(context),
                "data", data);
    }

    /**
     * 安装上报: "ok"
     */
    public static String sendAppsflyer(Context context) {
        // A null status array makes post skip recording the code.
        return sendAppsflyer(context, null);
    }

    /**
     * As sendAppsflyer(Context); status[0] gets the HTTP status, -1 when the request fails.
     */
    public static String sendAppsflyer(Context context, int[] status) {
        ChannelS channel = ChannelS.getInstance();
        // The install fields come from stored file data, so any not saved yet go empty.
        return post("/install", status,
                "productId", channel.getProductId(context),
                "channelId", channel.getChannelId(context),
                "userId", ChannelSQL.getFileData(context, Constants.SQL_KEY_USER_ID),
                "versionCode", String.valueOf(channel.getVersionCode(context)),
                "deviceId", Util.getADWId(context),
                "advertisingId", ChannelSQL.getFileData(context, Constants.SQL_ADVERTISING_ID),
                "referrer", ChannelSQL.getFileData(context, Constants.SQL_REFFER),
                "promotionId", ChannelSQL.getFileData(context, Constants.SQL_PROMOTION_ID),
                "promotionChannel", ChannelSQL.getFileData(context, Constants.SQL_PROMOTION_CHANNEL));
    }

    /**
     * 账号登录: {"success","token","user":{"playerId","account","mobile","nickName","avatar","openId"}}
     */
    public static String sendAccountLogin(Context context, String type, String account,
            String mobile, String openId, String openToken, String playerId) {
        return post("/account/login", null,
                "productId", ChannelS.getInstance().getProductId(context),
                "deviceId", Util.getADWId(context),
                "type", type,
                "account", account,
                "mobile", mobile,
                "openId", openId,
                "openToken", openToken,
                "playerId", playerId);
    }

    /**
     * 账号绑定: {"success","gamePlayerId","noticeStatus","token","loginTime","playerId"}
     */
    public static String sendAccountBind(String type, String gameKey, String playerId,
            String gamePlayerId, String openId, String openToken) {
        // The only request built without a Context: no product or device fields, and openToken
        // travels under the name "token".
        return post("/account/bind", null,
                "type", type,
                "gameKey", gameKey,
                "playerId", playerId,
                "gamePlayerId", gamePlayerId,
                "openId", openId,
                "token", openToken);
    }

    /**
     * 支付上报; device is Device.toJson().
     */
    public static String sendPayment(Context context, String gameId, String orderId,
            String productId, String price, String device) {
        // productId here is the caller's store product, not the channel product id the other
        // requests send.
        return post("/payment", null,
                "userId", ChannelSQL.getFileData(context, Constants.SQL_KEY_USER_ID),
                "gameId", gameId,
                "orderId", orderId,
                "productId", productId,
                "price", price,
                "device", device);
    }

    /**
     * POSTs the name/value pairs as a form; a null value is sent as "".
     */
    private static String post(String path, int[] status, String... params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // The loop reads pairs, so an odd count drops the last name. With five strings, pairs
            // 0-1 and 2-3 are sent and the fifth is ignored. Only the values are encoded; names go
            // raw.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // For example, a value "a b&c" is sent as "a+b%26c", so it can't break the pair
                // separators.
                body.append(params[i]).append('=').append(
                        URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(getServer() + path).openConnection();
            // Each limit applies to one blocking step (connect, then each read), not to the whole
            // call.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // The status is stored before the 200 check, so callers see a non-OK code too.
            int code = connection.getResponseCode();
            if (status != null) {
                status[0] = code;
            }
            LogUtil.d(TAG, path + " " + code);
            // Only 200 counts as success; other 2xx codes also give null.
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                result.write(buffer, 0, len);
            }
            in.close();
            return result.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.w(TAG, path + " failed: " + e);
            if (status != null) {
                status[0] = -1;
            }
            return null;
        } finally {
            // Releases the connection on both the success and failure paths.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
