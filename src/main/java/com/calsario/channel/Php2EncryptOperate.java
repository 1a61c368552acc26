package com.calsario.channel;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * The encoding of event values that an upload carries: Base64 of the UTF-8 text, one line.
 * deencryptByte(encryptStr(s)) gives s back.
 */
public class Php2EncryptOperate {

    public static String encryptStr(String str) {
        try {
            return Base64.encodeToString(str.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Returns "" for text that is not this encoding.
     */
    public static String deencryptByte(String str) {
        try {
            return new String(Base64.decode(str, Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
