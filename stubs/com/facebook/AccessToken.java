package com.facebook;

/**
 * Stand-in for Facebook's access token (sign-in is not rebuilt here): there is no current token
 * until a run or test sets one.
 */
public class AccessToken {

    private static AccessToken sCurrent;
    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
