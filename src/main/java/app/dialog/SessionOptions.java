/*
 * Carries an account name, two sign-in flags, an extra flag and a Context across a binder call in
 * SafeParcel form. A Context cannot be parcelled directly, so writeToParcel wraps it with
 * ObjectWrapper and sends the binder. The package-private constructor, called by
 * SessionOptionsCreator, unwraps it again.
 */
package app.dialog;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SessionOptions extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SessionOptions> CREATOR = new SessionOptionsCreator();
    private final String accountName;
    private final boolean allowAutoSignIn;
    private final boolean forceRefresh;
    private final Context context;
    private final boolean extra;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.accountName, false);
        SafeParcelWriter.writeBoolean(parcel, 2, this.allowAutoSignIn);
        SafeParcelWriter.writeBoolean(parcel, 3, this.forceRefresh);
        // ObjectWrapper is itself a Binder, so its IObjectWrapper result can be cast to IBinder
        // for field 4.
        SafeParcelWriter.writeIBinder(parcel, 4, (IBinder) ObjectWrapper.wrap(this.context), false);
        SafeParcelWriter.writeBoolean(parcel, 5, this.extra);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }

    SessionOptions(String accountName, boolean allowAutoSignIn, boolean forceRefresh, IBinder contextBinder, boolean extra) {
        this.accountName = accountName;
        this.allowAutoSignIn = allowAutoSignIn;
        this.forceRefresh = forceRefresh;
        // asInterface turns the raw binder back into an IObjectWrapper, and unwrap then takes the
        // Context out of it.
        this.context = ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(contextBinder));
        this.extra = extra;
    }
}
