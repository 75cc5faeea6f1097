/*
 * Rebuilds NamedVersion objects from parcels written by NamedVersion.writeToParcel.
 * createFromParcel reads header-tagged fields until the object's end offset. It maps ids 1, 2 and
 * 3 to name, fallbackVersion and version, and it skips any other id.
 */
package app.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class NamedVersionCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel src) {
        int end = SafeParcelReader.validateObjectHeader(src);
        String name = null;
        int fallbackVersion = 0;
        // Defaults to -1, so a parcel without field 3 makes getVersion fall back to field 2; a
        // missing name stays null, which equals accepts.
        long version = -1;

        while(src.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(src);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        SafeParcelReader.skipUnknownField(src, header);
                    } else {
                        version = SafeParcelReader.readLong(src, header);
                    }
                } else {
                    fallbackVersion = SafeParcelReader.readInt(src, header);
                }
            } else {
                name = SafeParcelReader.createString(src, header);
            }
        }

        // Checks that reading stopped exactly at the end offset from the header.
        SafeParcelReader.ensureAtEnd(src, end);
        return new NamedVersion(name, fallbackVersion, version);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NamedVersion[size];
    }
}
