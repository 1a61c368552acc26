package com.obdaren.nativeutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * What a BaseEntryActivity passes on to the observers it holds.
 */
public interface ILifecycleObserver {

    void onCreate(Activity activity, Bundle savedInstanceState);

    void onResume(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
