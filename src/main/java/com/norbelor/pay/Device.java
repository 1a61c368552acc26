/*
 * Takes one snapshot of device, SIM, network, display, locale and time-zone details in the
 * constructor. The snapshot can be rendered as a dash-joined string or as a hand-built JSON
 * object. Missing values stay null and render as "null" in toString.
 */
package com.norbelor.pay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.calsario.channel.Util;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 设备信息
 */
public class Device implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized Device objects readable when the class is
     * recompiled.
     */
    private static final long serialVersionUID = 6052268655231655894L;

    private String mDeviceId; // 设备唯一标识
    private String mImei; // IMEI
    private String mImsi; // IMSI
    private String mLocalCountry; // 所在国家
    private String mSystemOsVersion; // OS版本
    private String mProductModel; // 机型
    private String mPhoneModel; // 手机制造商
    private String mNetStatus; // 网络状态
    private String mResolution; // 分辨率
    private String mLanguage; // 语言
    private String mTimeZone; // 时区

    private Device() {

    }

    public Device(Context context) {
        // The device id comes from Util.getADWId.
        mDeviceId = Util.getADWId(context);

        // Telephony 服务
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // All three reads share one try block, so if getDeviceId throws, the IMSI and the country
        // also stay null. Catching Throwable also covers a missing permission and a null
        // TelephonyManager.
        try {
            mImei = telephonyManager.getDeviceId(); // IMEI
            mImsi = telephonyManager.getSubscriberId(); // IMSI
            mLocalCountry = telephonyManager.getSimCountryIso(); // 所在国家
        } catch (Throwable e) {
        }

        // Joins the release name and the API level, for example "9:28".
        mSystemOsVersion = Build.VERSION.RELEASE + ":"
                + Build.VERSION.SDK_INT; // OS版本

        mProductModel = Build.MODEL; // 机型
        mPhoneModel = Build.BRAND; // 手机制造商

        // 网络状态
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Null when there is no active network, and the null then appears as "null" in toString
        // and as "" in toJson.
        mNetStatus = activeNetInfo != null ? activeNetInfo.getTypeName() : null;

        // 分辨率
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Width and height in pixels, for example "1080x1920", as reported for the current display
        // metrics.
        mResolution = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;

        mLanguage = Locale.getDefault().getLanguage(); // 语言
        // 时区
        TimeZone localTimeZone = TimeZone.getDefault();
        // Passing false to getDisplayName gives the standard-time short name even while daylight
        // saving time is in effect. The zone id is appended after it.
        mTimeZone = "TimeZone " + localTimeZone.getDisplayName(false, TimeZone.SHORT)
                + " Timezone id " + localTimeZone.getID();
    }

    @Override
    public String toString() {
        // The local country appears after the network status here, whereas toJson lists it in the
        // same position, so both forms keep one field order.
        return mDeviceId + "-" + mImei + "-" + mImsi
                + "-" + mSystemOsVersion + "-" + mProductModel
                + "-" + mPhoneModel + "-" + mNetStatus + "-" + mLocalCountry
                + "-" + mResolution + "-" + mLanguage + "-" + mTimeZone;
    }

    public String toJson() {
        // JSONObject.quote escapes each value, so quotes or backslashes in device strings cannot
        // break the JSON.
        return "{\"device_id\":" + JSONObject.quote(mDeviceId)
                + ",\"imei\":" + JSONObject.quote(mImei) + ",\"imsi\":" + JSONObject.quote(mImsi)
                + ",\"system_os\":" + JSONObject.quote(mSystemOsVersion) + ",\"product_model\":"
                + JSONObject.quote(mProductModel) + ",\"phone_model\":" + JSONObject.quote(mPhoneModel)
                + ",\"net_status\":" + JSONObject.quote(mNetStatus) + ",\"local_country\":"
                + JSONObject.quote(mLocalCountry) + ",\"resolution\":" + JSONObject.quote(mResolution)
                + ",\"language\":" + JSONObject.quote(mLanguage) + ",\"timezone\":"
                + JSONObject.quote(mTimeZone) + "}";
    }
}
