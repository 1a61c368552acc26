/*
 * Holds string key names as constants, grouped by area: account details, config version and
 * timing, channel and user ids, check-in, extras, version code, referrer, opt-out and promotion
 * flags. As interface fields, each one is implicitly public, static and final, and the interface
 * itself is visible only inside com.calsario.channel.
 */
package com.calsario.channel;

interface ISQLConstants {

    String SQL_ADVERTISING_ID = "advertising_id";
    /**
     * Every account key shares the "sql_key_account_" prefix, which keeps it distinct from the
     * keys in the other groups.
     */
    String SQL_KEY_ACCOUNT_OPEN_ID = "sql_key_account_open_id";
    String SQL_KEY_ACCOUNT_OPEN_TOKEN = "sql_key_account_open_token";
    String SQL_KEY_ACCOUNT_ACCOUNT = "sql_key_account_account";
    String SQL_KEY_ACCOUNT_MOBILE = "sql_key_account_mobile";
    String SQL_KEY_ACCOUNT_NICK_NAME = "sql_key_account_nick_name";
    String SQL_KEY_ACCOUNT_AVATAR = "sql_key_account_avatar";
    String SQL_KEY_ACCOUNT_TYPE = "sql_key_account_type";
    String SQL_KEY_ACCOUNT_TOKEN = "sql_key_account_token";
    String SQL_KEY_ACCOUNT_PLAYER_ID = "sql_key_account_player_id";
    String SQL_KEY_ACCOUNT_LOGIN_TIME = "sql_key_account_login_time";
    String SQL_KEY_ACCOUNT_GAME_TOKEN = "sql_key_account_game_token";
    String SQL_KEY_ACCOUNT_GAME_PLAYER_ID = "sql_key_account_game_player_id";
    String SQL_KEY_ACCOUNT_GAME_KEY = "sql_key_account_game_key";
    String SQL_KEY_ACCOUNT_NOTICE_STATUS = "sql_key_account_notice_status";

    /**
     * Each literal is the key itself, so changing a value changes the key and not just the
     * constant's label.
     */
    String SQL_KEY_CONFIG_KEY = "sql_keys";
    String SQL_KEY_CONFIG_VERSION = "sql_config_ver";
    String SQL_KEY_CONFIG_REQUEST_TIME = "configResquestTime";
    /**
     * Unlike its neighbours, this value ends in an underscore.
     */
    String SQL_KEY_CYCLE_TIME = "cycleTime_";
    String SQL_KEY_CONFIG_KEY_TIME_LIST = "sql_time_list";
    String SQL_KEY_OFFSET_TIME = "sql_offset_time";

    String SQL_KEY_CHANNEL_ID = "channelId";
    String SQL_KEY_USER_ID = "userId";


    String SQL_KEY_CHECKIN_KEY = "checkin_key";
    String SQL_KEY_CHECKIN_TIME = "checkin_time";

    String SQL_KEY_EXT = "ext_key";

    String SQL_KEY_VERSION_CODE = "version_code";

    String SQL_KEY_RECEIVE_REFFER = "receive_reffer";

    String SQL_KEY_PRODUCT_ID = "prodouctId";

    String SQL_REFFER = "reffer";
    String SQL_OPTOUTENABLED = "optoutenabled";
    //推广相关
    String SQL_PID_C = "pid_c";
    /**
     * The promotion keys drop the "sql_key_" prefix used by the account keys above.
     */
    String SQL_PROMOTION_ID = "promotion_id";
    String SQL_PROMOTION_CHANNEL = "promotion_channel";
    //是否参与了推广的标识
    String SQL_IS_PROMOTION_PACKAGE = "is_promotion_package";
    String SQL_IS_NEW_USER = "is_new_user";
    String SQL_IS_SEND_INSTALL = "is_send_install";
}
