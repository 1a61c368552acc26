/*
 * Fetches the advertising id and the limit-ad-tracking flag by binding the Play services
 * advertising id service and waiting up to ten seconds for its binder. It then makes two raw
 * Binder transactions on that binder, first for the id and then for the flag, and unbinds
 * afterwards whatever the outcome. The connection callback passes the binder to the waiting thread
 * through a one-slot array, and a latch signals its arrival.
 */
package com.calsario.channel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks Google Play services' advertising id service for the advertising id and the
 * limit-ad-tracking flag. Blocks, so it must not run on the main thread.
 */
public class AdvertisingIdClient {

    /**
     * Interface token written at the head of each request parcel, naming the remote interface that
     * the transaction is addressed to.
     */
    private static final String DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static final class AdInfo {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    /**
     * Throws when called on the main thread or when the service can't be reached.
     */
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // Service connection callbacks arrive on the main thread, so waiting on the latch here
        // would only run out the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // The one-slot array lets the anonymous callback store the binder; the latch's countDown
        // makes that write visible once await returns.
        final IBinder[] binders = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage(Constants.GOOGLE_SERVICE_PACKAGENAME);
        // A false return means no service matched the intent; throwing here, before the try, skips
        // the unbind.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services not available");
        }
        try {
            // The boolean result is ignored: on a timeout the slot is still null, and the next
            // check reports that.
            connected.await(10, TimeUnit.SECONDS);
            IBinder binder = binders[0];
            if (binder == null) {
                throw new IOException("Google Play services did not connect");
            }
            return new AdInfo(getId(binder), isLimitAdTrackingEnabled(binder));
        } finally {
            // Runs after both transactions, whether they returned or threw, so the binder is never
            // used once unbound.
            context.unbindService(connection);
        }
    }

    private static String getId(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // Code 1, flags 0: a synchronous call. readException rethrows any error the remote
            // side wrote, before the string is read.
            binder.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean isLimitAdTrackingEnabled(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // A single int argument of 1 follows the token; any nonzero int in the reply means
            // tracking is limited.
            data.writeInt(1);
            binder.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
