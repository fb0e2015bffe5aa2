package g4;

import android.os.IBinder;
import android.os.IInterface;

import app.ipc.RemoteStub;

public abstract class i_2 extends RemoteStub implements b_2 {

    /**
     * A null binder gives null. A local object is returned as-is, and any other binder gets an h_2
     * proxy.
     */
    public static b_2 P(IBinder binder) {

        if (binder == null) {
            return null;
        }

        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
        return iInterface instanceof b_2 ? (b_2) iInterface : new h_2(binder);
    }

    protected i_2() {
        super("com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }
}
