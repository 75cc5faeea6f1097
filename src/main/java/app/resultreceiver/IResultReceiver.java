/*
 * Binder interface that sends a result code and an optional Bundle across processes as a single
 * one-way call. Stub is the receiving side and unpacks transaction 1 into onReceiveResult; Proxy
 * is the sending side and packs the same fields; asInterface chooses between them. Both sides use
 * the same interface descriptor, which must match for enforceInterface to accept a call.
 */
package app.resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
    void onReceiveResult(int resultCode, Bundle resultData);

    public static abstract class Stub extends Binder implements IResultReceiver {

        private static class Proxy implements IResultReceiver {
            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            // Sends the result in the same form that onTransact reads it
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
                    data.writeInt(resultCode);
                    // A flag int of 1 or 0 tells the reader whether a Bundle follows, so a null
                    // Bundle arrives as null.
                    if (resultData != null) {
                        data.writeInt(1);
                        resultData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY returns without waiting for the receiver, which is why no reply
                    // parcel is passed.
                    this.binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    // The remote side is gone; the result is dropped.
                } finally {
                    data.recycle();
                }
            }
        }

        public static IResultReceiver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            // When the binder lives in this process, queryLocalInterface returns the Stub itself
            // and calls skip parceling; otherwise a Proxy wraps the remote binder.
            return (localInterface == null || !(localInterface instanceof IResultReceiver)) ? new Proxy(binder) : (IResultReceiver) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface("android.support.v4.os.IResultReceiver");
                // Fields are read in the order Proxy wrote them: the code, the flag, and then the
                // Bundle only when the flag is nonzero.
                onReceiveResult(data.readInt(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                return true;
            } else if (code != IBinder.INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // INTERFACE_TRANSACTION asks for the descriptor, which is written to the reply.
                reply.writeString("android.support.v4.os.IResultReceiver");
                return true;
            }
        }

        public Stub() {
            // Registering the descriptor is what lets asInterface find this Stub locally.
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }
    }
}
