/*
 * Pairs a name with a version number for SafeParcel transport and keeps an older int version
 * beside the long one. getVersion decides which of the two counts, and equals, hashCode, toString
 * and writeToParcel all go through it. Two objects with the same name and the same resolved
 * version are therefore equal, even if their raw fields differ.
 */
package app.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class NamedVersion extends AbstractSafeParcelable {
    public static final Parcelable.Creator<NamedVersion> CREATOR = new NamedVersionCreator();
    private final String name;
    @Deprecated
    private final int legacyVersion;
    private final long version;

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof NamedVersion)) {
            return false;
        } else {
            NamedVersion namedVersion = (NamedVersion) obj;
            // Names match when both are null or when they are equal strings, and only then are the
            // resolved versions compared.
            return this.getName() != null && this.getName().equals(namedVersion.getName()) || this.getName() == null && namedVersion.getName() == null ? this.getVersion() == namedVersion.getVersion() : false;
        }
    }

    @Override
    public final String toString() {
        Objects.ToStringHelper toStringHelper = Objects.toStringHelper(this);
        toStringHelper.add("name", this.getName());
        toStringHelper.add("version", Long.valueOf(this.getVersion()));
        return toStringHelper.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int passedFlag) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.getName(), false);
            // Field 2 carries the raw legacy int and field 3 carries the resolved version. For
            // example, version -1 with legacyVersion 5 writes 5 to both fields.
            SafeParcelWriter.writeInt(parcel, 2, this.legacyVersion);
        SafeParcelWriter.writeLong(parcel, 3, this.getVersion());
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }

    public NamedVersion(String name, int legacyVersion, long version) {
        this.name = name;
        this.legacyVersion = legacyVersion;
        this.version = version;
    }

    public NamedVersion(String name, long version) {
        this.name = name;
        this.version = version;
        // Marks the legacy value as unset with -1.
        this.legacyVersion = -1;
    }

    public String getName() {
        return this.name;
    }

    // Falls back to the legacy int version when no long version was set
    public long getVersion() {
        return this.version == -1L ? this.legacyVersion : this.version;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.getName(), this.getVersion());
    }
}
