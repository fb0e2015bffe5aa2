/*
 * Rebuilds SessionOptions from a parcel written by SessionOptions.writeToParcel. It reads fields
 * by id, so their order in the parcel does not matter.
 */
package app.dialog;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SessionOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel p) {
        // Each local keeps its default of false or null when its field is absent from the parcel.
        boolean forceRefresh = false;
        IBinder contextBinder = null;
        boolean allowAutoSignIn = false;
        // Returns the parcel position where this object's data ends, and the loop reads until it
        // reaches that point.
        int header = SafeParcelReader.validateObjectHeader(p);
        String accountName = null;
        boolean extra = false;
        while (p.dataPosition() < header) {
            int field = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(field)) {
                case 1:
                    accountName = SafeParcelReader.createString(p, field);
                    break;
                case 2:
                    allowAutoSignIn = SafeParcelReader.readBoolean(p, field);
                    break;
                case 3:
                    forceRefresh = SafeParcelReader.readBoolean(p, field);
                    break;
                case 4:
                    contextBinder = SafeParcelReader.readIBinder(p, field);
                    break;
                case 5:
                    extra = SafeParcelReader.readBoolean(p, field);
                    break;
                // Ids that this reader does not handle are skipped using the length in their
                // header, instead of failing.
                default:
                    SafeParcelReader.skipUnknownField(p, field);
            }
        }
        // Throws if reading went past the declared end, which marks the parcel as malformed.
        SafeParcelReader.ensureAtEnd(p, header);
        return new SessionOptions(accountName, allowAutoSignIn, forceRefresh, contextBinder, extra);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SessionOptions[size];
    }
}
