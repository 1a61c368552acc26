/*
 * Entry activity that, after the base onCreate, passes itself to the static setters of the
 * analysis, install-tracking and ad helper classes.
 */
package com.dorsavia.casual.adventure;

import android.os.Bundle;

import com.obdaren.lib.AppsFlyer;
import com.obdaren.lib.Fyber.FyberAdActivity;
import com.obdaren.lib.hola_analysis.HolaAnalysisUtils;
import com.obdaren.nativeutil.BaseEntryActivity;

/**
 * The app's entry activity.
 */
public class AppActivity extends BaseEntryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HolaAnalysisUtils.setAct(this);
        AppsFlyer.setAct(this);
        FyberAdActivity.setActivity(this);
    }
}
