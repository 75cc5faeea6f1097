/*
 * A local Binder records each transaction as its code, a oneway mark and the bundles it carries,
 * so the test can check that AssetPackCallbackProxy sends every callback as its own one-way call,
 * with codes 2, 3 and 4.
 */
package app.oblanex.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AssetPackCallbackProxyTest {

    @Test
    public void eachEventIsItsOwnOneWayTransaction() {
        List<String> calls = new ArrayList<>();
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface throws unless the parcel starts with this token, the descriptor
                // obtainParcel writes.
                data.enforceInterface("com.google.android.play.core.oblanex.protocol.IAssetPackExtractionServiceCallback");
                StringBuilder call = new StringBuilder(code + (flags == IBinder.FLAG_ONEWAY ? " oneway" : ""));
                // Reads flag-and-bundle pairs, 1 then the bundle or 0 alone for null, until the
                // parcel is used up, so an extra or missing field shows in the string.
                while (data.dataAvail() > 0) {
                    call.append(data.readInt() == 0 ? " null" : " " + Bundle.CREATOR.createFromParcel(data).getString("pack"));
                }
                calls.add(call.toString());
                return true;
            }
        };
        AssetPackCallbackProxy proxy = new AssetPackCallbackProxy(service);
        proxy.onExtractionStarted(pack("first"), pack("second"));
        proxy.onExtractionProgress(pack("progress"));
        proxy.onExtractionDone(null);
        assertEquals(List.of("2 oneway first second", "3 oneway progress", "4 oneway null"), calls);
    }

    private static Bundle pack(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("pack", name);
        return bundle;
    }
}
