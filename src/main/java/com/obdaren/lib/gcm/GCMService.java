package com.obdaren.lib.gcm;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Cloud messaging settings of the app.
 */
public class GCMService {

    /**
     * The sender ids in the app's string array gcm_sender_ids; null before the activity exists.
     */
    public static String[] getSenderIds() {
        Context context = Cocos2dxActivity.getContext();
        if (context == null) {
            return null;
        }
        int id = context.getResources().getIdentifier("gcm_sender_ids", "array", context.getPackageName());
        return id == 0 ? null : context.getResources().getStringArray(id);
    }
}
