/*
 * Forwards the activity's lifecycle calls to a list of ILifecycleObserver objects and replays
 * onCreate and onResume to observers that register late. It also holds runnables until the
 * activity is resumed, and owns a background HandlerThread that starts on first use and is shut
 * down in onDestroy. mResumed is written under the mOnResumed lock, so runOnResumed and onResume
 * agree on whether a runnable runs now or waits. The handler thread is guarded by the activity's
 * own monitor.
 */
package com.obdaren.nativeutil;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's entry activity: passes its lifecycle on to the observers it holds. An observer added
 * after onCreate is brought to the activity's state at once.
 */
public class BaseEntryActivity extends Cocos2dxActivity {

    /**
     * The list is copy-on-write, so an observer may add another during a callback. The running
     * loop keeps its snapshot, and addObserver replays onCreate to the newcomer because mCreated
     * is already true, so it gets that call exactly once.
     */
    private final List<ILifecycleObserver> mObservers = new CopyOnWriteArrayList<ILifecycleObserver>();
    private final List<Runnable> mOnResumed = new ArrayList<Runnable>();
    private Bundle mSavedInstanceState;
    private boolean mCreated;
    private boolean mResumed;
    private HandlerThread mBGThread;
    private Handler mBGHandler;

    /**
     * Only onCreate and onResume are replayed. An observer added after onPause gets onCreate
     * alone.
     */
    public void addObserver(ILifecycleObserver observer) {
        mObservers.add(observer);
        if (mCreated) {
            observer.onCreate(this, mSavedInstanceState);
        }
        if (mResumed) {
            observer.onResume(this);
        }
    }

    /**
     * Runs the runnable at once while the activity is resumed, otherwise at its next onResume.
     */
    public void runOnResumed(Runnable runnable) {
        synchronized (mOnResumed) {
            // The check and the enqueue share a lock with onResume's drain. Without it, a runnable
            // could be queued just after the queue was emptied and wait a whole extra cycle.
            if (!mResumed) {
                mOnResumed.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    public synchronized Handler getBGThreadHandler() {
        if (mBGHandler == null) {
            mBGThread = new HandlerThread(getClass().getName() + ".bgThread");
            mBGThread.start();
            mBGHandler = new Handler(mBGThread.getLooper());
        }
        return mBGHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        mCreated = true;
        for (ILifecycleObserver observer : mObservers) {
            observer.onCreate(this, savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<Runnable> pending;
        synchronized (mOnResumed) {
            mResumed = true;
            // Copied and cleared under the lock, then run after every observer's onResume and
            // outside the lock. Anything posted in the meantime sees mResumed true and runs at
            // once.
            pending = new ArrayList<Runnable>(mOnResumed);
            mOnResumed.clear();
        }
        for (ILifecycleObserver observer : mObservers) {
            observer.onResume(this);
        }
        for (Runnable runnable : pending) {
            runnable.run();
        }
    }

    @Override
    protected void onPause() {
        synchronized (mOnResumed) {
            // Cleared before super.onPause, so runOnResumed queues from this point on.
            mResumed = false;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (ILifecycleObserver observer : mObservers) {
            observer.onStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        for (ILifecycleObserver observer : mObservers) {
            observer.onDestroy(this);
        }
        mObservers.clear();
        synchronized (this) {
            if (mBGThread != null) {
                // quitSafely lets messages already due finish and drops later ones. Nulling both
                // fields lets a later getBGThreadHandler start a fresh thread.
                mBGThread.quitSafely();
                mBGThread = null;
                mBGHandler = null;
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ILifecycleObserver observer : mObservers) {
            observer.onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
