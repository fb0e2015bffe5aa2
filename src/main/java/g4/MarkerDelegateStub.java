package g4;

import android.os.IBinder;
import android.os.IInterface;

import app.ipc.RemoteStub;

public abstract class MarkerDelegateStub extends RemoteStub implements IMarkerDelegate {

    /**
     * A null binder gives null. A local object is returned as-is, and any other binder gets a
     * MarkerDelegateProxy.
     */
    public static IMarkerDelegate asInterface(IBinder binder) {

        if (binder == null) {
            return null;
        }

        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
        return iInterface instanceof IMarkerDelegate ? (IMarkerDelegate) iInterface : new MarkerDelegateProxy(binder);
    }

    protected MarkerDelegateStub() {
        super("com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }
}
