package g4;

import android.os.IBinder;
import android.os.IInterface;

import app.ipc.RemoteStub;

public abstract class BitmapDescriptorFactoryDelegateStub extends RemoteStub implements IBitmapDescriptorFactoryDelegate {

    /**
     * A null binder gives null. A same-process binder gives the local object itself, and any other
     * binder is wrapped in a BitmapDescriptorFactoryDelegateProxy.
     */
    public static IBitmapDescriptorFactoryDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
            return iInterface instanceof IBitmapDescriptorFactoryDelegate ? (IBitmapDescriptorFactoryDelegate) iInterface : new BitmapDescriptorFactoryDelegateProxy(binder);
        }
    }

    protected BitmapDescriptorFactoryDelegateStub() {
        super("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }
}
