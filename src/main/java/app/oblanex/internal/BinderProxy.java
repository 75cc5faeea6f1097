/*
 * Subclasses start each call with obtainParcel, write their arguments after the interface token,
 * then pass the parcel to transact with the method's code. Calls are one-way, so no reply parcel
 * is made and nothing comes back to the caller.
 */
package app.oblanex.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of the client-side proxies: each call is a one-way transaction to the remote binder,
 * opened with this interface's descriptor as its token.
 */
public class BinderProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BinderProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel obtainParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    protected final void transact(int code, Parcel data) {
        try {
            this.remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            // The remote side is gone; the call is dropped.
        } finally {
            // The parcel is recycled on every path, so a caller must not touch it after transact.
            data.recycle();
        }
    }
}
