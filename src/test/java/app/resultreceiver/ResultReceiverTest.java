/*
 * Robolectric tests of the IResultReceiver binder pair and of ResultReceiver parcelling. The first
 * makes a Stub report no local interface, so asInterface wraps it in a proxy and every call goes
 * through a parcel and onTransact. The second parcels a receiver and its copies, checking that all
 * copies share one binder leading back to the first receiver's deliverResult.
 */
package app.resultreceiver;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {

    private final List<String> results = new ArrayList<>();

    private void record(int resultCode, Bundle resultData) {
        // A null bundle is recorded as the word null, so a lost or invented bundle shows up.
        results.add(resultCode + " " + (resultData == null ? null : resultData.getString("verse")));
    }

    private static Bundle verse(String text) {
        Bundle bundle = new Bundle();
        bundle.putString("verse", text);
        return bundle;
    }

    @Test
    public void aResultReachesTheStubThroughTheProxy() throws RemoteException {
        // As another process sees it: the binder has no local interface, so calls are parcelled.
        IResultReceiver.Stub remote = new IResultReceiver.Stub() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                record(resultCode, resultData);
            }

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }
        };
        IResultReceiver proxy = IResultReceiver.Stub.asInterface(remote);
        assertTrue(proxy != remote && proxy.asBinder() == remote);
        proxy.onReceiveResult(7, verse("Psalm 23"));
        // The null bundle arrives as null, not as an empty Bundle.
        proxy.onReceiveResult(-1, null);
        assertEquals(List.of("7 Psalm 23", "-1 null"), results);

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The interface transaction answers with the descriptor, which every caller's token must
        // match.
        remote.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0);
        assertEquals("android.support.v4.os.IResultReceiver", reply.readString());
        assertNull(IResultReceiver.Stub.asInterface(null));
    }

    @Test
    public void copiesFromAParcelReachTheOriginalReceiver() {
        // A parcel holding only a null binder yields a receiver with no binder yet; the asserts
        // below show writeToParcel makes one once and hands every later copy the same.
        Parcel empty = Parcel.obtain();
        empty.writeStrongBinder(null);
        empty.setDataPosition(0);
        ResultReceiver original = new ResultReceiver(empty) {
            @Override
            protected void deliverResult(int resultCode, Bundle resultData) {
                record(resultCode, resultData);
            }
        };
        ResultReceiver copy = roundTrip(original);
        ResultReceiver copyOfCopy = roundTrip(copy);
        assertSame(copy.binder, copyOfCopy.binder);
        assertSame(roundTrip(original).binder, copy.binder);
        // Calling the shared binder reaches the original's deliverResult, and results holds it
        // straight after.
        copyOfCopy.binder.onReceiveResult(1, verse("John 3"));
        assertEquals(List.of("1 John 3"), results);
    }

    private static ResultReceiver roundTrip(ResultReceiver receiver) {
        Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiver copy = ResultReceiver.CREATOR.createFromParcel(parcel);
        // Recycled only after createFromParcel has built the copy.
        parcel.recycle();
        return copy;
    }
}
