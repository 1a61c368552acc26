/*
 * Holds shared settings for the channel code: table and column names for the event and file-data
 * tables, send states, event type codes, timing intervals in milliseconds, handler message codes
 * and JSON keys. ChannelSQL reads the table, state, limit and delay values here to build its
 * queries.
 */
package com.calsario.channel;

import android.os.Environment;
import android.provider.BaseColumns;

/**
 * Interface constants from ISQLConstants are inherited and reachable through this class.
 */
public class Constants implements ISQLConstants {

    public static final String TAG_PREFIX = "Channel_";

    public static final String FACEBOOK_PACKAGENAME = "com.facebook.katana";
    static final String GOOGLE_PLAY_PACKAGENAME = "com.android.vending";
    static final String GOOGLE_SERVICE_PACKAGENAME = "com.google.android.gms";

    /* sdk版本 */
    static final short SDK_VERSION = 1022;
    /* 加密方式 */
    static final short ENCRYPTION_TYPE = 1;
    /**
     * A one-character string made of char code 1, used as a field separator.
     */
    static final String DATA_SPLIT = "" + (char)1;
    /**
     * Mutable, unlike most values here, so logging can be switched at runtime.
     */
    static boolean sOpenLog = true;
    /**
     * Read once when the class loads, by turning the storage directory File into a String.
     */
    static final String ExternalDir = Environment.getExternalStorageDirectory() + "";
    /* 每次最多上传包大小 */
    static final int NET_MAX_LEN = 500 * 1024;
    /* 默认网络状态 */
    static final int DEFAULT_NET = 9;
    /* 每次最多上传数 */
    static final int NET_MAX_COUNT = 1000;
    /* 默认轮询间隔 */
    static final long DEFAULT_TIME = 1000 * 60 * 10;
    /* Sqlite状态 */
    static final int SQL_STATE_NONE = 0;
    /**
     * Rows move from none to sending when picked for upload, and leave that state through
     * deleteSend, updateSendFail or updateSendToNone.
     */
    static final int SQL_STATE_SEND = 1;
    static final int SQL_STATE_SUCCESS = 2;
    /* 上报域名 */
    static final String URL_ACTIVATE = "http://a.channel-stats.example/users/activate";

    static final String URL_ACTIVATE_TEST = "http://a.test.channel-stats.example/users/activate";

    /* 获取配置频度 */
    static final int GET_CONFIG_CYCLE = 24 * 60 * 60 * 1000;

    /* 事件分类 */
    static final int EVENT_TYPE_3 = 3;
    static final int EVENT_TYPE_4 = 4;
    static final int EVENT_TYPE_5 = 5;

    /**
     * Type used by ChannelSQL.addCount for counter rows; types 3, 4 and 5 are the only ones
     * ChannelSQL.deleteMoreData prunes.
     */
    static final int EVENT_TYPE_6 = 6;

    /* 事件类型 */
    static final String CALL_ACCOUNT_LOGIN = "call_account_login";
    static final String CALL_USER_ID = "call_user_id";
    static final String CALL_APPSFLYER = "call_appsflyer";
    static final String CALL_GET_KEY_CONFIG = "call_get_key_config";

    static final String SEND_FAIL = "sendFail";

    /* 发送失败数据的重发延迟 */
    static final long CHECKIN_TIME = 1000 * 60 * 60 * 6;
    /**
     * Fixed default, while sTimeCycle below starts at the same 60,000 ms but can be reassigned.
     */
    static final int TIME_CYCLE = 60 * 1000;
    /* 重发间隔时间 */
    static int sTimeCycle = 60 * 1000;
    /* 获取用户标识间隔时间 */
    static final long GET_USER_CYCLE = 60 * 1000 * 60;
    /* JSON关键词 */
    static final String JSON_KEY_CONFIG_VERSION = "config_ver";
    static final String JSON_KEY_CONFIG_KEY = "keys";
    static final String JSON_KEY_CONFIG_KEY_NET = "net";
    static final String JSON_KEY_CONFIG_KEY_TIME = "time";
    static final String JSON_KEY_CONFIG_KEY_TIME_LIST = "time_list";
    static final String JSON_KEY_CONFIG_KEY_OPEN = "open";

    /* Appsflyers状态请求 */
    static final int HANDLER_CODE_APPSFLYERS = 500;
    /* 上传广告标示 */
    static final int HANDLER_CODE_ADINFO = 600;
    /* 登录状态上报 */
    static final int HANDLER_ACCOUNT_LOGIN = 700;
    /* 账号绑定 */
    static final int HANDLER_ACCOUNT_BIND = 800;
    /* 获取配置 */
    static final int HANDLER_GET_CONFIG = 300;
    /* 检测配置状态 */
    static final int HANDLER_TIME = 200;
    /* 获取用户唯一标示 */
    static final int HANDLER_GET_USER_ID = 400;

    /* 初始化 */
    static final int HANDLER_INIT = 100;

    /* 网络切换定义 */
    static final int NET_STATE[] = {
            99, 1, 9, 7, 4
    };

    /**************** 数据定义 ******************************/
    /* SQL */

    static final class EventTable implements BaseColumns {
        static final String TABLE_NAME = "EventTable";
        /**
         * Hides BaseColumns._ID, so EventTable._ID names the column "ID" and not the inherited
         * "_id".
         */
        static final String _ID = "ID";
        static final String EVENT_TYPE = "eventType";
        static final String DATE = "date";
        static final String KEY = "key";
        static final String VALUE = "value";
        /**
         * Column "time" stores a delay added to DATE when checking whether a row is due, not a
         * timestamp of its own.
         */
        static final String SEND_TIME = "time";
        static final String SEND_STATE = "sendState";
        /**
         * Lowest network level at which the row may be sent; queries match rows whose value is at
         * or above the requested level.
         */
        static final String SEND_NET = "net";
        /**
         * Network recorded by Util.getNetwork when the row was inserted.
         */
        static final String EVENT_NET = "eventNet";
    }

    /**
     * Declares no _ID of its own, so FileDataTable._ID is the inherited BaseColumns._ID; its rows
     * are addressed by KEY.
     */
    static final class FileDataTable implements BaseColumns {
        static final String TABLE_NAME = "FileDataTable";
        static final String KEY = "key";
        static final String VALUE = "value";
    }

    /* Debug */
    static final boolean DEBUG = false;
    static final boolean TEST = false;

}
