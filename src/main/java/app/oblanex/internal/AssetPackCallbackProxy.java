/*
 * Client-side binder proxy for an extraction callback. Each callback method takes a Parcel from
 * the inherited obtainParcel, writes its Bundle arguments through ParcelUtils in argument order,
 * and hands the Parcel to the inherited transact with a fixed code: 2 for started, 3 for progress
 * and 4 for done. The IBinder and the descriptor string go to the superclass constructor.
 */
package app.oblanex.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

public final class AssetPackCallbackProxy extends BinderProxy implements AssetPackExtractionCallback {

    AssetPackCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.play.core.oblanex.protocol.IAssetPackExtractionServiceCallback");
    }

    @Override
    public final void onExtractionDone(Bundle bundle) {
        Parcel parcel = obtainParcel();
        ParcelUtils.writeParcelable(parcel, bundle);
        transact(4, parcel);
    }

    @Override
    public final void onExtractionProgress(Bundle bundle) {
        Parcel parcel = obtainParcel();
        ParcelUtils.writeParcelable(parcel, bundle);
        transact(3, parcel);
    }

    @Override
    public final void onExtractionStarted(Bundle bundle, Bundle bundle2) {
        Parcel parcel = obtainParcel();
        ParcelUtils.writeParcelable(parcel, bundle);
        // The two bundles are written one after the other, so the receiving side reads them back
        // in this same order.
        ParcelUtils.writeParcelable(parcel, bundle2);
        transact(2, parcel);
    }
}
