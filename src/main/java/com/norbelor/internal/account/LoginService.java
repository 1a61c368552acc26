package com.norbelor.internal.account;

import android.content.Context;

import com.aly.analysis.core.AnalysisManager;
import com.calsario.channel.ChannelS;
import com.calsario.channel.ChannelSQL;
import com.calsario.channel.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands HolaLogin's reports to the channel SDK's account login, which ChannelProvider sends to the
 * stats server (login, then bind). The player id goes as the login's game key.
 */
public class LoginService {

    private static final String TYPE_TWITTER = "3";
    private static final String TYPE_PORTAL = "4";

    private static LoginService sInstance;

    public static synchronized LoginService getInstance() {
        if (sInstance == null) {
            sInstance = new LoginService();
        }
        return sInstance;
    }

    public void guestLogin(String playerId) {
        ChannelS.getInstance().guestLogin(AnalysisManager.getInstance().getContext(), playerId);
    }

    public void facebookLogin(String playerId, String openId, String openToken) {
        ChannelS.getInstance().facebookLogin(AnalysisManager.getInstance().getContext(), playerId, openId, openToken);
    }

    public void twitterLogin(String playerId, String loginInfo) {
        try {
            JSONObject info = new JSONObject(loginInfo);
            login(TYPE_TWITTER, playerId, info.optString("twitterId"), info.optString("twitterAuthToken"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void portalLogin(String playerId, String portalId) {
        login(TYPE_PORTAL, playerId, portalId, "");
    }

    /**
     * The same as ChannelS's guestLogin and facebookLogin, for the account types it has no call for.
     */
    private void login(String type, String gameKey, String openId, String openToken) {
        Context context = AnalysisManager.getInstance().getContext();
        ChannelSQL.setFileData(context, "sql_key_account_game_key", gameKey);
        ChannelSQL.setFileData(context, "sql_key_account_open_id", openId);
        ChannelSQL.setFileData(context, "sql_key_account_type", type);
        ChannelSQL.setFileData(context, "sql_key_account_open_token", openToken);
        context.getContentResolver().call(Util.getUri(context, "FileDataTable"), "call_account_login", null, null);
    }
}
