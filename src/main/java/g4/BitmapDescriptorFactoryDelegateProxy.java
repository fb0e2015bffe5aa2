package g4;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class BitmapDescriptorFactoryDelegateProxy extends BinderProxy implements IBitmapDescriptorFactoryDelegate {

    BitmapDescriptorFactoryDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    @Override
    public final IObjectWrapper defaultMarkerWithHue(float value) throws RemoteException {

        // Transaction code 5 with a single float argument. The reply carries a strong binder, and
        // the reply is recycled here because transactAndReadReply leaves that to the caller.
        Parcel data = this.obtainData();
        data.writeFloat(value);

        Parcel reply = this.transactAndReadReply(5, data);

        IObjectWrapper delegate = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return delegate;
    }


}
