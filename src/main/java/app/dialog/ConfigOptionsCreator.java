/*
 * Rebuilds a ConfigOptions from a Parcel written in the SafeParcel layout. createFromParcel reads
 * the object header, then loops over tagged fields until the object's end, keeping each known
 * field by its id and skipping the rest. Any field that is absent keeps its default. The four
 * values then go to the ConfigOptions constructor.
 */
package app.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/** Reads the fields ConfigOptions.writeToParcel writes: 1 enabled, 2 label, 3 priority, 4 mode. */
public final class ConfigOptionsCreator implements Parcelable.Creator<ConfigOptions> {
    @Override
    public ConfigOptions createFromParcel(Parcel p) {
        // The returned value is the parcel position where this object ends, and the loop below
        // stops there.
        int header = SafeParcelReader.validateObjectHeader(p);
        boolean enabled = false;
        String label = null;
        int priorityCode = 0;
        int modeCode = 0;
        while (p.dataPosition() < header) {
            int field = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(field)) {
                case 1:
                    enabled = SafeParcelReader.readBoolean(p, field);
                    break;
                case 2:
                    label = SafeParcelReader.createString(p, field);
                    break;
                case 3:
                    priorityCode = SafeParcelReader.readInt(p, field);
                    break;
                case 4:
                    modeCode = SafeParcelReader.readInt(p, field);
                    break;
                default:
                    // Skipping an unknown id lets a parcel that carries extra fields still be
                    // read.
                    SafeParcelReader.skipUnknownField(p, field);
            }
        }
        // Throws if the reads did not stop exactly at the object's end.
        SafeParcelReader.ensureAtEnd(p, header);
        return new ConfigOptions(enabled, label, priorityCode, modeCode);
    }

    @Override
    public ConfigOptions[] newArray(int size) {
        return new ConfigOptions[size];
    }
}
