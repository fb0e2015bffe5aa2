package app.dialog;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SessionOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel p) {
        boolean forceRefresh = false;
        IBinder extra = null;
        boolean allowAutoSignIn = false;
        int header = SafeParcelReader.validateObjectHeader(p);
        String accountName = null;
        boolean accountName1 = false;
        while (p.dataPosition() < header) {
            int parcel = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(parcel)) {
                case 1:
                    accountName = SafeParcelReader.createString(p, parcel);
                    break;
                case 2:
                    allowAutoSignIn = SafeParcelReader.readBoolean(p, parcel);
                    break;
                case 3:
                    forceRefresh = SafeParcelReader.readBoolean(p, parcel);
                    break;
                case 4:
                    extra = SafeParcelReader.readIBinder(p, parcel);
                    break;
                case 5:
                    accountName1 = SafeParcelReader.readBoolean(p, parcel);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(p, parcel);
            }
        }
        SafeParcelReader.ensureAtEnd(p, header);
        return new SessionOptions(accountName, allowAutoSignIn, forceRefresh, extra, accountName1);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SessionOptions[size];
    }
}
