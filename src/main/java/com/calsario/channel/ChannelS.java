/*
 * Keeps one shared ChannelS that stores product, channel, version, account and promotion settings
 * in ChannelSQL key-value storage and queues analytics events there. Each setter writes both a
 * field and the stored value. Most getters reread the store and replace the field only when the
 * stored value is non-empty, so the store wins over the field. Event methods look up a per-event
 * config string under SQL_KEY_CONFIG_KEY and skip the event unless that config says it is open;
 * otherwise they insert an encrypted payload with a corrected timestamp. Some steps hand work to a
 * content provider through ContentResolver.call on the FileDataTable URI.
 */
package com.calsario.channel;

import android.content.Context;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance creates the single instance lazily with no locking, and every caller then shares all
 * of these fields.
 */
public class ChannelS {
    private static final String TAG = "Channel_ChannelS";

    private static ChannelS sInstance;
    private int mVersionCode;
    private String mChannelId;
    private String mProductId;
    private String mCheckinKey;
    private String mAdvertisingId;
    private String mUserId;
    private String mPromotionId;
    private String mPromotionSubc;
    /**
     * Starting value that is used only until getOptOutEnabled first runs, because that call always
     * overwrites it with the parsed stored value.
     */
    private int mOptOutEnabled = -2;
    private boolean mIsPromotionPackage = false;

    /**
     * productId and channelId must be non-null, because their setters call equals on them. The
     * user-id request is sent only when no id is stored, but the key-config request is sent on
     * every call.
     */
    public void init(Context context, String productId, String channelId, int versionCode) {

        LogUtil.v(TAG, "init.....");
        setProductId(context, productId);
        setChannelId(context, channelId);
        setVersionCode(context, versionCode);
        if (TextUtils.isEmpty(ChannelSQL.getFileData(context, Constants.SQL_KEY_USER_ID))) {
            context.getContentResolver().call(Util.getUri(context, Constants.FileDataTable.TABLE_NAME),
                    Constants.CALL_USER_ID,
                    null, null);
        }
        context.getContentResolver().call(Util.getUri(context, Constants.FileDataTable.TABLE_NAME),
                Constants.CALL_GET_KEY_CONFIG,
                null, null);

    }

    public void setPromotion(Context context, boolean isPromotion, String promotionId,
            String promotionChannel) {
        // set first, so that its D1 event names the promotion id stored before this call
        setIsPromotionPackage(context, isPromotion);
        setPromotionId(context, promotionId);
        setPromotionSubc(context, promotionChannel);
    }

    public void setCheckinKey(Context context, String key) {
        mCheckinKey = key;
        ChannelSQL.setFileData(context, Constants.SQL_KEY_CHECKIN_KEY, key);
    }

    /**
     * Sets a static flag in Constants, so the change applies to the whole process and not just to
     * this instance.
     */
    public void setDebug(boolean open) {
        Constants.sOpenLog = open;
    }

    void setUserId(Context context, String userId) {
        mUserId = userId;
        // 保存userid
        ChannelSQL.setFileData(context, Constants.SQL_KEY_USER_ID, userId);
    }

    /**
     * The check is against the cached field, not the store, and the field starts at 0. So on a
     * fresh instance a versionCode of 0 is never written.
     */
    private void setVersionCode(Context context, int versionCode) {
        if (versionCode == mVersionCode)
            return;
        mVersionCode = versionCode;
        // 保存versionCode
        ChannelSQL.setFileData(context, Constants.SQL_KEY_VERSION_CODE, String.valueOf(versionCode));
    }

    /**
     * If nothing is stored, this returns the cached field, which is 0 when setVersionCode never
     * stored a value.
     */
    public int getVersionCode(Context context) {
        String versionCodeStr = ChannelSQL.getFileData(context, Constants.SQL_KEY_VERSION_CODE);
        if (!TextUtils.isEmpty(versionCodeStr)) {
            mVersionCode = Util.parseInt(versionCodeStr);
        }
        return mVersionCode;
    }

    private void setProductId(Context context, String productId) {

        // A fresh instance has a null mProductId, so the first call always writes. A repeat of the
        // same id skips the store write.
        if (!productId.equals(mProductId)) {
            mProductId = productId;
            // 保存productId
            ChannelSQL.setFileData(context, Constants.SQL_KEY_PRODUCT_ID, productId);
        }
    }

    public String getProductId(Context context) {
        String productId = ChannelSQL.getFileData(context, Constants.SQL_KEY_PRODUCT_ID);
        if (!TextUtils.isEmpty(productId)) {
            mProductId = productId;
        }

        return mProductId;
    }

    private void setChannelId(Context context, String channelId) {
        if (!channelId.equals(mChannelId)) {
            mChannelId = channelId;
            // 保存channelId
            ChannelSQL.setFileData(context, Constants.SQL_KEY_CHANNEL_ID, channelId);
        }
    }

    /*
     * 登录游客账号
     */
    public void guestLogin(Context context, String gameKey) {
        // Account type "0" marks a guest. The open id and token are blanked so that values left by
        // an earlier Facebook login do not stay in the store.
        ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_GAME_KEY, gameKey);
        ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_TYPE, "0");
        ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_OPEN_ID, "");
        ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_OPEN_TOKEN, "");
        // All account keys are written before the login call, so the stored values are in place
        // when it runs.
        context.getContentResolver().call(Util.getUri(context, Constants.FileDataTable.TABLE_NAME),
                Constants.CALL_ACCOUNT_LOGIN,
                null, null);
    }

    /*
     * facebook登录,SDK内部并无相关接口,需CP自行实现
     * 
     * @param gameKey 游戏名
     * 
     * @param openToken facebook登录返回的token
     */
    public void facebookLogin(Context context, String gameKey, String openId, String openToken) {
        ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_GAME_KEY, gameKey);
        ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_OPEN_ID, openId);
        // Account type "2" marks a Facebook login, compared with "0" for a guest.
        ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_TYPE, "2");
        ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_OPEN_TOKEN, openToken);
        context.getContentResolver().call(Util.getUri(context, Constants.FileDataTable.TABLE_NAME),
                Constants.CALL_ACCOUNT_LOGIN,
                null, null);
    }

    String getChannelId(Context context) {
        String channelId = ChannelSQL.getFileData(context, Constants.SQL_KEY_CHANNEL_ID);
        if (!TextUtils.isEmpty(channelId)) {
            mChannelId = channelId;
        }
        return mChannelId;
    }

    public static ChannelS getInstance() {
        if (sInstance == null) {
            sInstance = new ChannelS();
        }
        return sInstance;
    }

    /**
     * Empty ids are ignored. Otherwise addCount receives the id together with the date value from
     * Util.getDate.
     */
    public void onCountEvent(Context context, String eventId) {
        LogUtil.d(TAG, "onCountEvent:" + eventId);
        if (!TextUtils.isEmpty(eventId)) {

            long date = Util.getDate();
            ChannelSQL.addCount(context, eventId, date);
        }
    }

    /**
     * Uses type 3 with an empty payload, so the private onEvent stores "" and does no encryption.
     */
    public void onEvent(Context context, String eventId) {
        onEvent(context, eventId, "", Constants.EVENT_TYPE_3);
    }

    public void onEvent(Context context, String eventId, String event) {
        // 单个事件eventType=4
        onEvent(context, eventId, event, Constants.EVENT_TYPE_4);
    }

    /**
     * Decrypts the string only to log it. Nothing is returned or stored.
     */
    public void deencryptByte(String str) {
        String event = Php2EncryptOperate.deencryptByte(str);
        LogUtil.d(TAG, "deencryptByte:" + event);
    }

    private void onEvent(Context context, String eventId, String event, int eventType) {
        LogUtil.d(TAG, "onEvent:" + eventId + "," + event + "," + eventType);
        if (!TextUtils.isEmpty(eventId)) {
            try {
                // Once the table holds 12000 or more records, deleteMoreData runs before the new
                // row is added, which caps the table's growth.
                if (ChannelSQL.countRecord(context) >= 12000) {
                    ChannelSQL.deleteMoreData(context);
                }
                // 取出事件配置中的open,send_pio,net
                String keyData = ChannelSQL.getFileData(context, Constants.SQL_KEY_CONFIG_KEY);
                HashMap<String, String> signKeys = Util.parserToHashMap(keyData);
                // data is null when the event id has no entry in the config. Util.getOpen then
                // decides whether the event is recorded.
                String data = signKeys.get(eventId);
                boolean open = Util.getOpen(data);

                if (open) {
                    long sendPio = Util.getSendTime(data);
                    int net = Util.getNet(data);
                    long offset = Util.getCorrectionTime(context);
                    // The stored time is the device clock shifted by the correction offset from
                    // Util.getCorrectionTime.
                    long time = System.currentTimeMillis() + offset;
                    ChannelSQL.insertEvent(context, time, eventId,
                            TextUtils.isEmpty(event) ? "" : Php2EncryptOperate.encryptStr(event), sendPio,
                            eventType, net);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the map in a list of one, so it follows the same type-5 path as the list overload.
     */
    public void onEvent(Context context, String eventId, Map<String, String> maps) {
        List<Map<String, String>> accumulateSet = new ArrayList<Map<String, String>>();
        accumulateSet.add(maps);
        onEvent(context, eventId, accumulateSet);
    }

    public void onEvent(Context context, String eventId, List<Map<String, String>> mapsList) {
        if (!TextUtils.isEmpty(eventId)) {
            long offset = Util.getCorrectionTime(context);
            // Unlike the private onEvent, the timestamp here is taken before the cap and the
            // config lookup. sendPio and net are also read even when the event is closed.
            long time = System.currentTimeMillis() + offset;

            try {
                if (ChannelSQL.countRecord(context) >= 12000) {
                    ChannelSQL.deleteMoreData(context);
                }

                // 取出事件配置中的open,send_pio,net
                String keyData = ChannelSQL.getFileData(context, Constants.SQL_KEY_CONFIG_KEY);

                HashMap<String, String> signKeys = Util.parserToHashMap(keyData);
                String data = signKeys.get(eventId);
                long sendPio = Util.getSendTime(data);
                int net = Util.getNet(data);
                boolean open = Util.getOpen(data);

                if (open) {
                    String event = Util.getStringByMaps(mapsList);
                    LogUtil.d(TAG, "onEvent:" + eventId + "," + event + "," + Constants.EVENT_TYPE_5);
                    // 日志加密处理
                    event = TextUtils.isEmpty(event) ? "" : Php2EncryptOperate.encryptStr(event);
                    ChannelSQL.insertEvent(context, time, eventId, event, sendPio, Constants.EVENT_TYPE_5, net);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * 设置用户的额外信息，可在规则中进行配置统计所需的空余字段
     */
    public void setExtra(Context context, Map<String, String> value) {
        // Replaces any earlier extra data, because the whole map is serialized and stored under
        // the single SQL_KEY_EXT key.
        String s = Util.getStringByMap(value);
        ChannelSQL.setFileData(context, Constants.SQL_KEY_EXT, s);

    }

    /**
     * Unlike the other getters, this reads the store only while the field is empty. After an id is
     * cached, later changes in the store are not seen here.
     */
    public String getUserId(Context context) {
        if (TextUtils.isEmpty(mUserId)) {
            mUserId = ChannelSQL.getFileData(context, Constants.SQL_KEY_USER_ID);
        }
        if (TextUtils.isEmpty(mUserId)) {
            // Asks the provider for a user id and still returns the current empty value. A later
            // call may find an id in the store.
            context.getContentResolver().call(Util.getUri(context, Constants.FileDataTable.TABLE_NAME),
                    Constants.CALL_USER_ID,
                    null, null);
        }
        return mUserId;
    }

    public int getSDKVersion() {
        return Constants.SDK_VERSION;
    }

    String getCheckinKey(Context context) {
        String key = ChannelSQL.getFileData(context, Constants.SQL_KEY_CHECKIN_KEY);
        if (!TextUtils.isEmpty(key)) {
            mCheckinKey = key;
        }
        return mCheckinKey;
    }

    /*
     * 保存tracking id
     */
    void setAdvertisingId(Context context, String trackingId) {
        mAdvertisingId = trackingId;
        ChannelSQL.setFileData(context, Constants.SQL_ADVERTISING_ID, trackingId);
    }

    public String getAdvertisingId(Context context) {
        String trackingId = ChannelSQL.getFileData(context, Constants.SQL_ADVERTISING_ID);
        if (!TextUtils.isEmpty(trackingId)) {
            mAdvertisingId = trackingId;
        }
        return mAdvertisingId;
    }

    /*
     * 保存OptOut信息
     */
    void setOptOutEnabled(Context context, int optOut) {
        mOptOutEnabled = optOut;
        ChannelSQL.setFileData(context, Constants.SQL_OPTOUTENABLED, String.valueOf(optOut));
    }

    /**
     * The field is always replaced, even when nothing is stored, so the result for an empty store
     * depends on Util.parseInt.
     */
    int getOptOutEnabled(Context context) {
        String str = ChannelSQL.getFileData(context, Constants.SQL_OPTOUTENABLED);
        mOptOutEnabled = Util.parseInt(str);
        return mOptOutEnabled;
    }

    /*
     * 保存promotion channel
     */
    private void setPromotionSubc(Context context, String promotionChannel) {
        mPromotionSubc = promotionChannel;
        ChannelSQL.setFileData(context, Constants.SQL_PROMOTION_CHANNEL, promotionChannel);
    }

    public String getPromotionSubc(Context context) {
        String promotionChannel = ChannelSQL.getFileData(context, Constants.SQL_PROMOTION_CHANNEL);
        if (!TextUtils.isEmpty(promotionChannel)) {
            mPromotionSubc = promotionChannel;
        }
        return mPromotionSubc;
    }

    /*
     * 保存promotion id
     */
    private void setPromotionId(Context context, String promotionId) {
        mPromotionId = promotionId;
        ChannelSQL.setFileData(context, Constants.SQL_PROMOTION_ID, promotionId);
    }

    public String getPromotionId(Context context) {
        String promotionId = ChannelSQL.getFileData(context, Constants.SQL_PROMOTION_ID);
        if (!TextUtils.isEmpty(promotionId)) {
            mPromotionId = promotionId;
        }
        return mPromotionId;
    }

    /*
     * 保存是否为推广包
     */
    private void setIsPromotionPackage(Context context, boolean isPromotion) {
        // Fires only when the stored flag was "1" and the new flag is false. For example, pid_c
        // "abc,xyz" gives sub_c "xyz", and with promotion id "P" the event text is "P_xyz". The
        // default "unknow" has no comma, so the text becomes "P_".
        if (isApkPromotion(context) && !isPromotion) {
            String pid_c = getPromoteSubClickId(context);
            String[] strs = pid_c.split(",");
            String sub_c = "";
            if (strs.length >= 2) {
                sub_c = strs[1];
            }
            onEvent(context, "D1", getPromotionId(context) + "_" + sub_c);
        }
        // isApkPromotion has already overwritten this field from the store, so it is set again
        // here to the new value.
        mIsPromotionPackage = isPromotion;
        ChannelSQL.setFileData(context, Constants.SQL_IS_PROMOTION_PACKAGE,
                isPromotion ? "1" : "0");
        // The CALL_APPSFLYER request is sent only when the new flag is true. Setting the flag to
        // false sends nothing.
        if (mIsPromotionPackage) {
            context.getContentResolver().call(Util.getUri(context, Constants.FileDataTable.TABLE_NAME),
                    Constants.CALL_APPSFLYER,
                    null, null);
        }
    }

    /**
     * Only a stored value that parses to 1 counts. Empty or other values give false.
     */
    boolean isApkPromotion(Context context) {
        int isPromotion = Util.parseInt(ChannelSQL.getFileData(context,
                Constants.SQL_IS_PROMOTION_PACKAGE));
        mIsPromotionPackage = isPromotion == 1;
        return mIsPromotionPackage;
    }

    /*
     * 判断是否为gp推广
     */
    static boolean isGpPromotion(Context context) {

        // An empty referrer means no GP promotion.
        boolean isPromotion = false;
        String referrer = ChannelSQL.getFileData(context, Constants.SQL_REFFER);
        if (!TextUtils.isEmpty(referrer)) {
            boolean isOrganicMedium = false;
            boolean isOrganicSource = false;
            // The referrer is decoded once before being split into & and = pairs; one with a
            // malformed escape is split as stored. Pairs that do not have exactly one "=" are
            // ignored.
            try {
                referrer = java.net.URLDecoder.decode(referrer);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            String[] referrerStrs = referrer.split("&");
            for (String keyValueStr : referrerStrs) {
                String[] keyValues = keyValueStr.split("=");
                if (keyValues.length == 2) {
                    String key = keyValues[0];
                    String value = keyValues[1];
                    if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
                        continue;
                    // Keys are trimmed and values are not. If a key appears more than once, the
                    // later pair decides.
                    if ("utm_source".equals(key.trim())) {
                        isOrganicSource = isGpOrganicSource(value);
                    } else if ("utm_medium".equals(key.trim())) {
                        isOrganicMedium = isGpOrganicMedium(value);
                    }
                }
            }
            // The referrer counts as organic only when both checks pass. For example,
            // "utm_source=google-play&utm_medium=organic" gives false, and a referrer without
            // utm_medium gives true.
            isPromotion = !(isOrganicMedium && isOrganicSource);
        }
        return isPromotion;
    }

    public boolean isPromotionPackage(Context context) {
        // The check short-circuits: isApkPromotion, and its update of mIsPromotionPackage, runs
        // only when the referrer is not a GP promotion.
        return isGpPromotion(context) || isApkPromotion(context);
    }

    /**
     * Comparisons are exact and case-sensitive. "Google-Play" is not treated as organic.
     */
    static boolean isGpOrganicSource(String value) {
        return value.equals("google-play") || value.equals("(not set)")
                || value.equals("(not+set)");
    }

    static boolean isGpOrganicMedium(String value) {
        return value.equals("organic") || value.equals("(not set)")
                || value.equals("(not+set)");
    }

    String getPromoteSubClickId(Context context) {
        // Returned when no value is stored or decoding throws. setIsPromotionPackage splits the
        // result on commas.
        String pid_c = "unknow";
        try {
            String pc = ChannelSQL.getFileData(context, Constants.SQL_PID_C);
            if (!TextUtils.isEmpty(pc)) {
                pid_c = URLDecoder.decode(pc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pid_c;
    }

    public void getConfig(Context context) {
        String json = Util.loadFromAssetsFile("hola.conf", context.getResources());
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String pinfo = jsonObject.optString("pinfo");
                if (!TextUtils.isEmpty(pinfo)) {
                    // pinfo holds a nested object, which is read as a string and then parsed
                    // again.
                    JSONObject pinfoJson = new JSONObject(pinfo);
                    String productId = pinfoJson.optString("productId");
                    if (!TextUtils.isEmpty(productId)) {
                        setProductId(context, productId);
                    }
                    String channelId = pinfoJson.optString("channelId");
                    if (!TextUtils.isEmpty(channelId)) {
                        setChannelId(context, channelId);
                    }
                    // optBoolean gives false when the key is missing, so setIsPromotionPackage
                    // always runs. A config without isPromotion clears a stored "1" and fires D1.
                    boolean isPromotion = pinfoJson.optBoolean("isPromotion");
                    // This runs before promotionKey is applied, so any D1 event names the
                    // promotion id that was stored earlier.
                    setIsPromotionPackage(context, isPromotion);

                    String promotionKey = pinfoJson.optString("promotionKey");
                    // An empty or missing promotionKey leaves the previously stored promotion id
                    // unchanged.
                    if (!TextUtils.isEmpty(promotionKey)) {
                        setPromotionId(context, promotionKey);
                    }

                    String promotionSubC = pinfoJson.optString("promotionSubC");
                    if (!TextUtils.isEmpty(promotionSubC)) {
                        setPromotionSubc(context, promotionSubC);
                    }

                }

            } catch (JSONException e) {
                // Parsing stops at the error, but any settings already applied before it stay in
                // place.
                e.printStackTrace();
            }

        }
    }
}
