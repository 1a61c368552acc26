package com.aly.analysis.util.store;

import com.aly.analysis.core.AnalysisManager;
import com.calsario.channel.ChannelSQL;
import com.calsario.channel.Util;

/**
 * Stand-in for the analytics SDK's property store (the SDK is not served here): the values live in
 * the channel SDK's FileDataTable, whose keys are the same, so both SDKs see one store.
 */
public class PropertyStore {

    public static String getString(String key) {
        return ChannelSQL.getFileData(AnalysisManager.getInstance().getContext(), key);
    }

    public static void putString(String key, String value) {
        ChannelSQL.setFileData(AnalysisManager.getInstance().getContext(), key, value);
    }

    /**
     * A missing or unparsable value gives 0.
     */
    public static int getInt(String key) {
        return Util.parseInt(getString(key));
    }

    public static void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }
}
