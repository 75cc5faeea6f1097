/*
 * Rebuilds PendingAction objects from SafeParcel data by reading header-tagged fields up to the
 * object's end offset. Ids 1 and 2 are ints, id 3 is a nested PendingIntent, and id 4 is a string.
 * Other ids are skipped.
 */
package app.parcelable;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PendingActionCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel src) {
        int end = SafeParcelReader.validateObjectHeader(src);
        PendingIntent pendingIntent = null;
        String text = null;
        // Fields absent from the parcel keep these defaults: 0 for both codes and null for the
        // intent and the text.
        int firstCode = 0;
        int secondCode = 0;

        while(src.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(src);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            SafeParcelReader.skipUnknownField(src, header);
                        } else {
                            text = SafeParcelReader.createString(src, header);
                        }
                    } else {
                        // The nested PendingIntent is unpacked from this field's bytes with
                        // PendingIntent.CREATOR.
                        pendingIntent = SafeParcelReader.createParcelable(src, header, PendingIntent.CREATOR);
                    }
                } else {
                    secondCode = SafeParcelReader.readInt(src, header);
                }
            } else {
                firstCode = SafeParcelReader.readInt(src, header);
            }
        }

        SafeParcelReader.ensureAtEnd(src, end);
        // Arguments follow field order 1, 2, 3, 4, not the order the locals are declared in.
        return new PendingAction(firstCode, secondCode, pendingIntent, text);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PendingAction[size];
    }
}
