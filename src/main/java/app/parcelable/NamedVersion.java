/*
 * Holds an immutable name and version pair and writes it in the SafeParcel field format, which
 * NamedVersionCreator reads back. The reported version comes from the long field, or from the
 * deprecated int field when the long is -1. Equality, hashing, toString and field 3 of the parcel
 * all use that resolved value.
 */
package app.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class NamedVersion extends AbstractSafeParcelable {
    @RecentlyNonNull
    public static final Parcelable.Creator<NamedVersion> CREATOR = new NamedVersionCreator();
    private final String name;
    /**
     * Consulted only when version is -1; the two-argument constructor sets it to -1.
     */
    @Deprecated
    private final int fallbackVersion;
    private final long version;

    public NamedVersion(@RecentlyNonNull String name, int fallbackVersion, long version) {
        this.name = name;
        this.fallbackVersion = fallbackVersion;
        this.version = version;
    }

    public NamedVersion(@RecentlyNonNull String name, long version) {
        this.name = name;
        this.version = version;
        this.fallbackVersion = -1;
    }

    @RecentlyNonNull
    public String getName() {
        return this.name;
    }

    public long getVersion() {
        // -1 marks the long as unset, so new NamedVersion("a", 7, -1) reports 7.
        if (this.version == -1) {
            return this.fallbackVersion;
        } else {
            return this.version;
        }
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof NamedVersion) {
            NamedVersion namedVersion = (NamedVersion) object;
            // Names must match or both be null, and resolved versions must match, so ("a", 7, -1)
            // equals ("a", 0, 7).
            if (((this.getName() == null || !this.getName().equals(namedVersion.getName())) && (this.getName() != null || namedVersion.getName() != null)) || this.getVersion() != namedVersion.getVersion()) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same name and resolved version that equals compares, so the two stay
        // consistent.
        return Objects.hashCode(new Object[]{this.getName(), this.getVersion()});
    }

    @Override
    @RecentlyNonNull
    public final String toString() {
        Objects.ToStringHelper toStringHelper = Objects.toStringHelper(this);
        toStringHelper.add("name", this.getName());
        toStringHelper.add("version", this.getVersion());
        return toStringHelper.toString();
    }

    @Override
    public final void writeToParcel(@RecentlyNonNull Parcel parcel, int flags) {
        int startPos = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.getName(), false);
        SafeParcelWriter.writeInt(parcel, 2, this.fallbackVersion);
        // Field 3 holds the resolved version while field 2 keeps the raw fallback, so a copy read
        // back by NamedVersionCreator reports the same getVersion.
        SafeParcelWriter.writeLong(parcel, 3, this.getVersion());
        SafeParcelWriter.finishObjectHeader(parcel, startPos);
    }
}
