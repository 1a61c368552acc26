package playservices;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for Google Play services' advertising id service (not served here): the binder that
 * the intent "com.google.android.gms.ads.identifier.service.START" binds to, answering its two
 * transactions (1: the id, 2: the limit-ad-tracking flag) with what it is made with. A run or
 * test binds it through Robolectric (ShadowInstrumentation.setComponentNameAndServiceForBindService).
 */
public class AdvertisingIdService extends Binder {

    public static final String DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String mId;
    private final boolean mLimitAdTracking;

    public AdvertisingIdService(String id, boolean limitAdTracking) {
        mId = id;
        mLimitAdTracking = limitAdTracking;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            case 1:
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeString(mId);
                return true;
            case 2:
                data.enforceInterface(DESCRIPTOR);
                data.readInt();
                reply.writeNoException();
                reply.writeInt(mLimitAdTracking ? 1 : 0);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
