/*
 * Rebuilds a NamedVersion from a SafeParcel-layout Parcel. It loops over the tagged fields up to
 * the end position given by the object header and keeps fields 1 to 3 by id. Any other id is
 * skipped.
 */
package app.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/** Reads the fields NamedVersion.writeToParcel writes: 1 name, 2 legacy int version, 3 long version. */
public final class NamedVersionCreator implements Parcelable.Creator<NamedVersion> {
    @Override
    public NamedVersion createFromParcel(Parcel p) {
        int header = SafeParcelReader.validateObjectHeader(p);
        String name = null;
        int legacyVersion = 0;
        // If field 3 is absent, version stays -1 and legacyVersion stays 0, as set here.
        long version = -1L;
        while (p.dataPosition() < header) {
            int field = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(field)) {
                case 1:
                    name = SafeParcelReader.createString(p, field);
                    break;
                case 2:
                    legacyVersion = SafeParcelReader.readInt(p, field);
                    break;
                case 3:
                    version = SafeParcelReader.readLong(p, field);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(p, field);
            }
        }
        // Fails unless reading ended exactly at the end position from the header.
        SafeParcelReader.ensureAtEnd(p, header);
        return new NamedVersion(name, legacyVersion, version);
    }

    @Override
    public NamedVersion[] newArray(int size) {
        return new NamedVersion[size];
    }
}
