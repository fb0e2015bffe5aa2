package g4;

import android.os.IBinder;
import android.os.IInterface;

import app.ipc.RemoteStub;

public abstract class f_2 extends RemoteStub implements g_2 {

    /**
     * A null binder gives null. A same-process binder gives the local object itself, and any other
     * binder is wrapped in an e_2 proxy.
     */
    public static g_2 P(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
            return iInterface instanceof g_2 ? (g_2) iInterface : new e_2(binder);
        }
    }

    protected f_2() {
        super("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }
}
