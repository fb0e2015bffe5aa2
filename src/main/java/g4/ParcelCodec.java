package g4;

import android.os.IInterface;
import android.os.Parcel;

/**
 * Parcel helpers for the marker proxy: an interface goes over as its binder, a boolean comes back
 * as an int.
 */
public final class ParcelCodec {

    private ParcelCodec() {
    }

    static void writeStrongInterface(Parcel parcel, IInterface value) {
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }

    static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
