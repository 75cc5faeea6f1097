/*
 * Static helper that writes a nullable Parcelable behind an int presence flag.
 */
package app.oblanex.internal;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelUtils {

    /**
     * Writes 1 then the object, or 0 alone for null, as the reading side expects.
     */
    public static void writeParcelable(Parcel parcel, Parcelable parcelable) {
        if (parcelable != null) {
            parcel.writeInt(1);
            // Flags 0 are passed, whatever flags the caller's own write used.
            parcelable.writeToParcel(parcel, 0);
        } else {
            parcel.writeInt(0);
        }
    }
}
