/*
 * Implements all five ILifecycleObserver callbacks with empty bodies, so a subclass overrides only
 * the ones it needs and the rest do nothing when BaseEntryActivity forwards them.
 */
package com.obdaren.nativeutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Empty ILifecycleObserver, so that an observer overrides only the calls it needs.
 */
public class LifecycleObserverAdapter implements ILifecycleObserver {

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
