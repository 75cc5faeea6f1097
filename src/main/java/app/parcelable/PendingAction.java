/*
 * Safe-parcelable value of two ints, an optional PendingIntent and optional text, written as
 * fields 1 to 4 inside one object header; CREATOR rebuilds it on the reading side.
 */
package app.parcelable;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Two codes with an optional PendingIntent and text. The field ids written in writeToParcel must
 * match the ids PendingActionCreator reads.
 */
public class PendingAction extends AbstractSafeParcelable {
    @RecentlyNonNull
    public static final Parcelable.Creator<PendingAction> CREATOR = new PendingActionCreator();
    private final int firstCode;
    private final int secondCode;
    private final PendingIntent pendingIntent;
    private final String text;

    public PendingAction(int firstCode, int secondCode, PendingIntent pendingIntent, String text) {
        this.firstCode = firstCode;
        this.secondCode = secondCode;
        this.pendingIntent = pendingIntent;
        this.text = text;
    }

    @Override
    public final void writeToParcel(@RecentlyNonNull Parcel parcel, int flags) {
        // beginObjectHeader returns the position where the object's length goes, and
        // finishObjectHeader back-fills it from there, so every field write must sit between the
        // two.
        int startPos = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.firstCode);
        SafeParcelWriter.writeInt(parcel, 2, this.secondCode);
        // With the last argument false, a null PendingIntent or text is left out entirely instead
        // of written as null, so the reader keeps its own default for that id.
        SafeParcelWriter.writeParcelable(parcel, 3, this.pendingIntent, flags, false);
        SafeParcelWriter.writeString(parcel, 4, this.text, false);
        SafeParcelWriter.finishObjectHeader(parcel, startPos);
    }
}
