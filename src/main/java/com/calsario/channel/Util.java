package com.calsario.channel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {

    private static final String TAG = "Util";

    /**
     * content://authority/tableName on ChannelProvider's authority; null when the package has no
     * such provider.
     */
    public static Uri getUri(Context context, String tableName) {
        String authority = getAuthority(context);
        if (TextUtils.isEmpty(authority)) {
            return null;
        }
        return Uri.parse("content://" + authority + "/" + tableName);
    }

    /**
     * The authority of ChannelProvider as the package declares it, or null.
     */
    public static String getAuthority(Context context) {
        try {
            ProviderInfo[] providers = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers != null) {
                for (ProviderInfo info : providers) {
                    if (ChannelProvider.class.getName().equals(info.name)) {
                        return info.authority;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "getAuthority: " + e);
        }
        return null;
    }

    /**
     * 0 for null or text that is not a number.
     */
    public static int parseInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 0;
        }
    }

    public static long parseLong(String str) {
        try {
            return Long.parseLong(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The start of today (local midnight) in ms: the day that the daily counters are kept by.
     */
    public static long getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Reads the key config, a JSON object of event id -> its settings, into event id -> the
     * settings' JSON text. Null or bad text gives an empty map.
     */
    public static HashMap<String, String> parserToHashMap(String keys) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (TextUtils.isEmpty(keys)) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(keys);
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                map.put(key, json.optString(key));
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "parserToHashMap: " + e);
        }
        return map;
    }

    /**
     * An event is open when its settings have "open": 1; no settings: not open.
     */
    public static boolean getOpen(String data) {
        JSONObject json = toJson(data);
        return json != null && json.optInt(Constants.JSON_KEY_CONFIG_KEY_OPEN) == 1;
    }

    /**
     * The send delay in ms after the event's date; Constants.DEFAULT_TIME without settings.
     */
    public static long getSendTime(String data) {
        JSONObject json = toJson(data);
        return json == null ? Constants.DEFAULT_TIME
                : json.optLong(Constants.JSON_KEY_CONFIG_KEY_TIME, Constants.DEFAULT_TIME);
    }

    /**
     * The network level needed to send (see Constants.NET_STATE); Constants.DEFAULT_NET without
     * settings.
     */
    public static int getNet(String data) {
        JSONObject json = toJson(data);
        return json == null ? Constants.DEFAULT_NET
                : json.optInt(Constants.JSON_KEY_CONFIG_KEY_NET, Constants.DEFAULT_NET);
    }

    private static JSONObject toJson(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            return new JSONObject(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The stored offset of the server clock from the local one, in ms.
     */
    public static long getCorrectionTime(Context context) {
        return parseLong(ChannelSQL.getFileData(context, Constants.SQL_KEY_OFFSET_TIME));
    }

    /**
     * An event's value text from one map: a JSON object.
     */
    public static String getStringByMap(Map<String, String> map) {
        if (map == null) {
            return "";
        }
        return new JSONObject(map).toString();
    }

    /**
     * An event's value text from a list of maps: a JSON array of objects.
     */
    public static String getStringByMaps(List<Map<String, String>> maps) {
        JSONArray array = new JSONArray();
        if (maps != null) {
            for (Map<String, String> map : maps) {
                if (map != null) {
                    array.put(new JSONObject(map));
                }
            }
        }
        return array.toString();
    }

    /**
     * The text of an assets file, or null when it can't be read.
     */
    public static String loadFromAssetsFile(String fileName, Resources resources) {
        InputStream in = null;
        try {
            in = resources.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.w(TAG, "loadFromAssetsFile: " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The current network as an index into Constants.NET_STATE: 0 none, 1 wifi, 2 2G, 3 3G, 4 4G.
     * A row is sent when NET_STATE at this index is at most the row's net level.
     */
    public static int getNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 4;
            default:
                return 3;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetwork(context) != 0;
    }

    /**
     * One record of an upload: its fields split by Constants.DATA_SPLIT, ended by a line break so
     * that appended records stay apart.
     */
    public static String getDataFormat(int eventNet, int type, long date, String key, String value,
            String ext) {
        return eventNet + Constants.DATA_SPLIT + type + Constants.DATA_SPLIT + date
                + Constants.DATA_SPLIT + key + Constants.DATA_SPLIT + value
                + Constants.DATA_SPLIT + (ext == null ? "" : ext) + "\n";
    }

    /**
     * The device's own id (Settings.Secure.ANDROID_ID).
     */
    public static String getADWId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
