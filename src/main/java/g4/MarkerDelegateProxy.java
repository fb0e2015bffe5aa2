package g4;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Marker proxy. Codes 6, 16 and 17 must match the numbering on the remote side.
 */
public final class MarkerDelegateProxy extends BinderProxy implements IMarkerDelegate {

    MarkerDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    @Override
    public final String getTitle() throws RemoteException {

        Parcel parcel = this.obtainData();

        // Every method here reads its result and then recycles the reply, because
        // transactAndReadReply returns it unrecycled.
        Parcel result = this.transactAndReadReply(6, parcel);
        String text = result.readString();
        result.recycle();
        return text;
    }


    @Override
    public final boolean equalsRemote(IMarkerDelegate otherMarker) throws RemoteException {

        Parcel data = this.obtainData();
        // The other marker is written by ParcelCodec.writeStrongInterface, and the boolean reply is read
        // back by ParcelCodec.readBoolean.
        ParcelCodec.writeStrongInterface(data, otherMarker);

        Parcel result = this.transactAndReadReply(16, data);
        boolean resultBool = ParcelCodec.readBoolean(result);
        result.recycle();
        return resultBool;
    }

    @Override
    public final int hashCodeRemote() throws RemoteException {

        Parcel data = this.obtainData();
        Parcel result = this.transactAndReadReply(17, data);

        int value = result.readInt();
        result.recycle();
        return value;
    }
}
