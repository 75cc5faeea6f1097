/*
 * Parcelable wrapper that carries a result callback across processes as a binder. Writing it
 * creates an IResultReceiver stub on first use and sends that stub's binder. A copy read back from
 * a parcel holds an IResultReceiver for that binder and has no handler. Results that reach the
 * stub go to deliverResult, posted to the handler when there is one.
 */
package app.resultreceiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class ResultReceiver implements Parcelable {
    public static final Creator<ResultReceiver> CREATOR;
    final Handler handler;
    IResultReceiver binder;

    static {
        CREATOR = new Creator<ResultReceiver>() {
            @Override
            public ResultReceiver createFromParcel(Parcel parcel) {
                return new ResultReceiver(parcel);
            }

            @Override
            public ResultReceiver[] newArray(int size) {
                return new ResultReceiver[size];
            }
        };
    }

    class ResultDelivery implements Runnable {
        final int code;
        final Bundle data;

        ResultDelivery(int code, Bundle data) {
            this.code = code;
            this.data = data;
        }

        @Override
        public void run() {
            ResultReceiver.this.deliverResult(this.code, this.data);
        }
    }

    class ResultReceiverStub extends IResultReceiver.Stub {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            ResultReceiver resultReceiver = ResultReceiver.this;
            Handler handler = resultReceiver.handler;
            // With a handler, the result is delivered on the handler's thread; without one, it
            // runs on whichever thread made the call.
            if (handler != null) {
                handler.post(resultReceiver.new ResultDelivery(resultCode, resultData));
            } else {
                resultReceiver.deliverResult(resultCode, resultData);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Does nothing here, so results are discarded unless a subclass overrides it.
     */
    protected void deliverResult(int resultCode, Bundle resultData) {
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The lock keeps two concurrent writes from creating two stubs, so every parcel written
        // carries the same binder.
        synchronized (this) {
            if (this.binder == null) {
                this.binder = new ResultReceiverStub();
            }
            parcel.writeStrongBinder(this.binder.asBinder());
        }
    }

    ResultReceiver(Parcel parcel) {
        this.handler = null;
        // Stub.asInterface returns null for a null binder, which leaves binder unset until
        // writeToParcel creates a stub.
        this.binder = IResultReceiver.Stub.asInterface(parcel.readStrongBinder());
    }
}
